/*
 * Renders a club emblem bitmap by layering drawable resources found by name: a shadow, a
 * background tinted with the first color, a foreground tinted with the second, then a row of
 * stars. The emblem type encodes a shape in its hundreds and a foreground variant in its
 * remainder. createEmblemDef chooses the bitmap size from the heap situation and calls
 * createBitmap.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;

public class EmblemProducer {

    private Context mContext;
    private int emblemType;
    private int stars;
    private RGB color1, color2;
	private int width;
	private int height;
	
	public EmblemProducer(Context context, int emblemType, int stars, RGB color1, RGB color2, int width, int height) {
        mContext = context;
		this.emblemType = emblemType;
		this.stars = stars;
		this.color1 = color1;
		this.color2 = color2;
		this.width = width;
		this.height = height;
	}
	
	public static Bitmap createEmblemDef(Context context, int emblemType, int stars, RGB c1, RGB c2) {
		boolean lowHeap = KickItOutApplication.hasLowHeap();
		// Low-heap devices get 50x60 instead of 100x120.
		int wh = lowHeap ? 50 : 100;
		int ht = lowHeap ? 60 : 120;
		EmblemProducer pem = new EmblemProducer(context, emblemType, stars, c1, c2, wh, ht);
		return pem.createBitmap();
	}

    private void loadAndDrawBitmap(Canvas canvas, String resName, RGB colorFilter, Rect rect) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Smaller targets decode the resource downsampled: a width up to 50 decodes at half
            // size, up to 100 at a quarter, and anything wider at full size.
            if (width <= 50) {
                options.inSampleSize = 2;
            } else if (width <= 100) {
                options.inSampleSize = 4;
            }

			int resourceId = mContext.getResources().getIdentifier(resName, "drawable", "de.elvevio.android.kickitout");
			if (resourceId != 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId, options);
				if (colorFilter != null) {
					// LightingColorFilter multiplies each channel by the color, tinting the layer;
					// without a color the layer keeps its own colors.
					paint.setColorFilter(new LightingColorFilter(colorFilter.toInt(), 0));
				}
				canvas.drawBitmap(bitmap, null, rect, paint);
				// The decoded bitmap is needed only for this draw, so its memory is released at
				// once.
				bitmap.recycle();
			} else {
				Log.d("EmblemView", "not found: " + resName);
			}
        } catch (OutOfMemoryError e) {
            Log.w("EmblemView", "out of memory, cannot draw currently");
        }
    }

	public Bitmap createBitmap() {
		if (emblemType == -1) return null;
		// For type 215, eT is 200 and eI is 15, so the layers are emblem_200_shadow, emblem_200_bg
		// and emblem_200_15_fg.
		int eT = (emblemType / 100) * 100;
		int eI = emblemType % 100;

        Bitmap bump = Bitmap.createBitmap(width, height, GUITools.preferredBitmapOptions());
        Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix mirrorM = new Matrix();
		mirrorM.setScale(-1, 1);
		mirrorM.postTranslate(width, 0);
		
		Canvas canvas = new Canvas(bump);
		Rect rect = new Rect(0, 0, width - 1, height - 1);

		loadAndDrawBitmap(canvas, "emblem_" + eT + "_shadow", null, rect);
		loadAndDrawBitmap(canvas, "emblem_" + eT + "_bg", color1, rect);
		loadAndDrawBitmap(canvas, "emblem_" + eT + "_" + eI + "_fg", color2, rect);
		
		if (this.stars > 0) {
			// Stars shrink as their number grows: width/6 for up to three, width/7 for four and
			// width/8 for five.
			int step = width / 6;
			if (stars == 4) step = width / 7;
			if (stars == 5) step = width / 8;
			int starWidth = width / 6;
			if (stars == 4) starWidth = width / 7;
			if (stars == 5) starWidth = width / 8;
			int stY = height / 5;
			if (eT == 200 || eT == 300) {
				stY = 1 * height / 5;
			}
			int xShift = - width / 45;
			if (eT == 400)
				xShift = - width / 30;
			if (eT == 100) {
				xShift += starWidth / 3; 
			}
			for (int i = 0; i < this.stars; i++) {
				// Centres the row: with width 100, 3 stars, step 16 and xShift -2, the stars start
				// at x 24, 40 and 56.
				int stX = width / 2 - (step * this.stars)/2 + i * step + xShift;
				int addY = 0;
				if (eT == 200 || eT == 300) {
					// Shapes 200 and 300 lower the outer stars into an arc: with 3 stars of width
					// 16, the outer ones drop 6 pixels and the middle one stays put.
					addY = (int)Math.round(Math.abs(i - (stars * 1.0 - 1.0) / 2.0) * starWidth * 0.4);
				}
				Rect rectStar = new Rect(stX, stY + addY, stX + starWidth - 1, stY + addY + starWidth - 1);
                loadAndDrawBitmap(canvas, "emblem_star", null, rectStar);
			}
		}
		
		return bump;
	}
}
