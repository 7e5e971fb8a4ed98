/*
 * Drawable that paints a filled, anti-aliased triangle in the button text colour. It points west
 * by default and is rotated about the bounds' centre for the letters E, N and S.
 */
package de.elvevio.android.kickitout.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import de.elvevio.android.tools.GUITools;

public class ArrowDrawable extends Drawable {

	private final Paint paint;
	private char direction = 'W';

	public ArrowDrawable(char direction) {
		paint = new Paint();
		paint.setColor(GUITools.KIO_TEXTCOLOR_BUTTON_INT);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		this.direction = direction;
	}

	@Override
	public void draw(Canvas canvas) {

		// Saving and restoring keeps the rotation from affecting later drawing on the same canvas.
		canvas.save();
		
		Path path = new Path();
		// The tip sits at a quarter of the width and half the height; the base is at three
		// quarters of the width, from 1/8 to 7/8 of the height. With 80x40 bounds the tip is
		// (20,20) and the base runs from (60,5) to (60,35).
		path.moveTo(getBounds().width()/4, getBounds().height()/2); // Move to middle of left side
		path.lineTo(getBounds().width()*3/4, getBounds().height()/8); // Line to near top border
		path.lineTo(getBounds().width()*3/4, getBounds().height()-getBounds().height()/8); // Line to near bottom border
		path.close();
		
		// Canvas rotation is clockwise, so 180 points the arrow right, 90 up and 270 down. W and
		// any other letter leave it pointing left.
		if (direction == 'E') {
			canvas.rotate(180F,getBounds().width()/2,getBounds().height()/2);
		}
		if (direction == 'N') {
			canvas.rotate(90F,getBounds().width()/2,getBounds().height()/2);
		}
		if (direction == 'S') {
			canvas.rotate(270F,getBounds().width()/2,getBounds().height()/2);
		}
		
		canvas.drawPath(path, paint);
		
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public void setDirection(char direction) {
		this.direction = direction;
	}
}
