/*
 * Draws the top part of a kit, tinted with a chosen RGB color. It works like the bottom-kit view:
 * the constructor helper sets the padding, a filtering paint and a density-times-2.2 scale, and
 * decodes the kit_top drawable once. Unlike the bottom view, onDraw fills the whole padded area
 * without a vertical inset. setColor replaces the tint and triggers a redraw through invalidate.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RGB;

public class KitTopView extends ImageView {

	/**
	 * Holds the decoded kit_top image; it remains null if getIdentifier finds no drawable of that
	 * name.
	 */
	private Bitmap bitmap;
	private Paint p;

	private float scale = 1;
	/**
	 * Starts as white, which under the multiplying filter leaves the bitmap's colors unchanged.
	 */
	private RGB color = new RGB("white");

	public KitTopView(Context context) {
		super(context);
		commonConstructor();
	}

	public KitTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public KitTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}

	private void commonConstructor() {
		setPadding(6, 6, 6, 6);
		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		// At density 3 this gives a scale of 6.6, which the measure methods multiply by 15 and 25.
		scale = getContext().getResources().getDisplayMetrics().density * 2.2f;

		// load kit bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = GUITools.preferredBitmapOptions();
		options.inInputShareable = true;
		// The width is read here to choose a sample size of 2 or 4; a larger value decodes a
		// proportionally smaller bitmap.
		if (getWidth()>0 && getWidth()<=50)
			options.inSampleSize = 2;
		else if (getWidth()>50 && getWidth()<=100)
			options.inSampleSize = 4;
		int id = getResources().getIdentifier("kit_top", "drawable", "de.elvevio.android.kickitout");
		// A result of 0 means the drawable was not found, so decoding is skipped.
		if (id != 0)
			bitmap = BitmapFactory.decodeResource(getResources(), id, options);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		else {
			// Calculate result from padding and scale
			result = (int) (15 * scale + getPaddingTop() + getPaddingBottom());
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for
				// by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		else {
			// Calculate result from padding and scale
			result = (int) (25 * scale + getPaddingLeft() + getPaddingRight());

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for
				// by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	public RGB getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The target rectangle spans the padded area, ending one pixel before the right and bottom
		// padding.
		super.onDraw(canvas);
		// draw
		Rect r = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() - 1, getHeight() - getPaddingBottom() - 1);
		
		// apply color filter
		if (color != null) {
			// Each bitmap channel is multiplied by the matching channel of color, with nothing
			// added, so the kit takes on the tint.
			LightingColorFilter f = new LightingColorFilter(color.toInt(), 0);
			p.setColorFilter(f);
		}
		canvas.drawBitmap(bitmap, null, r, p);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measure Width
		int measuredWidth = measureWidth(widthMeasureSpec);

		// Measure Height
		int measuredHeight = measureHeight(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Storing null keeps the last filter on the paint, because onDraw only replaces it for a
	 * non-null color.
	 */
	public void setColor(RGB color) {
		this.color = color;
		invalidate();
	}

}
