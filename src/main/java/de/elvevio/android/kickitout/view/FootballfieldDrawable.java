/*
 * Opaque drawable that paints a football pitch with goals at the top and bottom. It fills a green
 * background, then draws white 4 dp lines inset 10 dp from the bounds: outline, halfway line,
 * centre circle, and at each end a penalty box, an arc and a goal box. Every size is a fraction of
 * the inset rectangle, so the pitch scales with the bounds. Density is read once in the
 * constructor from the application's resources.
 */
package de.elvevio.android.kickitout.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.util.Random;

public class FootballfieldDrawable extends Drawable {
	
	private static final int GRASS_COUNT = 0;
	private float scale;
	private Paint lines, grass;

	public FootballfieldDrawable() {
		scale = KickItOutApplication.getInstance().getResources().getDisplayMetrics().density;
		
		lines = new Paint();
		lines.setARGB(255, 240, 240, 240);
		lines.setStyle(Paint.Style.STROKE);
		lines.setStrokeWidth(4*scale);
		lines.setAntiAlias(true);
		
		grass = new Paint();
		grass.setARGB(255, 130, 160, 30);
		grass.setStyle(Paint.Style.STROKE);
		grass.setStrokeWidth(1*scale);
		grass.setAntiAlias(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		Random rnd = new Random(42);
		// The fill covers the whole canvas clip, not only the bounds.
		canvas.drawARGB(255, 140, 179, 26);
		
		// copyBounds returns a copy, so the insets below leave the drawable's own bounds
		// unchanged.
		Rect rect = copyBounds();
		
		// The float inset is truncated into the int field; at density 1.5 each side moves in by 15
		// px.
		rect.top+=10*scale;
		rect.bottom-=10*scale;
		rect.left+=10*scale;
		rect.right-=10*scale;
		
		//spielfeldumgrenzung
		canvas.drawRect(rect, lines);
		
		//mittellinie
		canvas.drawLine(rect.left, (rect.top+rect.bottom)/2, rect.right, (rect.top+rect.bottom)/2, lines);
		
		//mittelpunkt
		canvas.drawCircle((rect.left+rect.right)/2, (rect.top+rect.bottom)/2, rect.width()/6, lines);
		
		// The penalty box is two thirds of the width wide and one sixth of the height deep. An
		// inset rectangle of 300x600 gives a box 200 wide and 100 deep.
		canvas.drawRect((rect.left+rect.right)/2-rect.width()/3, rect.top, (rect.left+rect.right)/2+rect.width()/3, rect.top+rect.height()/6, lines);
		// The arc's oval is a third of the width wide and spans from height/5 above the penalty
		// line to height/16 below it. For a height of 600 that is y = -20 to 137 from the top.
		// Sweeping 30 to 150 degrees draws the lower part, which shows below the box.
		float height=rect.height()/5;
		float oHeight=rect.height()/16;
		float bottom = rect.height()/6+oHeight;
		float top = rect.height()/6-height;
		RectF rf = new RectF((rect.left+rect.right)/2-rect.width()/6, rect.top+top, (rect.left+rect.right)/2+rect.width()/6, rect.top+bottom);
		canvas.drawArc(rf, 30, 120, false, lines);
			
		canvas.drawRect((rect.left+rect.right)/2-rect.width()/3, rect.bottom-rect.height()/6, (rect.left+rect.right)/2+rect.width()/3, rect.bottom, lines);	
		// The same oval is mirrored to the bottom end. Sweeping 210 to 330 degrees draws its upper
		// part.
		rf.top=rect.bottom-bottom;
		rf.bottom=rect.bottom-top;
		canvas.drawArc(rf, 180+30, 120, false, lines);
		
		// Goal boxes are 2/9 of the width wide and 1/12 of the width deep; with a width of 300
		// they are 66 by 25.
		canvas.drawRect((rect.left+rect.right)/2-rect.width()/9, rect.top,(rect.left+rect.right)/2+rect.width()/9, rect.top+rect.width()/12, lines);
		canvas.drawRect((rect.left+rect.right)/2-rect.width()/9, rect.bottom-rect.width()/12,(rect.left+rect.right)/2+rect.width()/9, rect.bottom, lines);
	}

	@Override
	public int getOpacity() {
		// Opaque is correct because the background fill covers every pixel.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
