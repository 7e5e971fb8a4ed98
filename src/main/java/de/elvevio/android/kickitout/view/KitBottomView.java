/*
 * Draws the bottom part of a kit as a bitmap tinted with a chosen color. The shared constructor
 * helper sets the padding, a bitmap-filtering paint and a scale of density times 2.2, then looks
 * up the kit_bottom drawable by name and decodes it once. onMeasure sizes the view from that
 * scale, and onDraw stretches the bitmap into the padded area inset vertically by 3 scaled units,
 * multiplying its colors by the current RGB. setColor stores a new color and requests a redraw.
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

public class KitBottomView extends ImageView  {

	/**
	 * Decoded once in the constructor helper; it stays null when the kit_bottom drawable name
	 * cannot be resolved.
	 */
	private Bitmap bitmap;
	private Paint p;
	private float scale = 1;
	/**
	 * Tint applied in onDraw; white multiplies each channel by full intensity, leaving the
	 * bitmap's colors as they are.
	 */
	private RGB color = new RGB("white");

	public KitBottomView(Context context) {
		super(context);
		commonConstructor();
	}

	public KitBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public KitBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}

	private void commonConstructor() {
		setPadding(6, 6, 6, 6);
		
		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		// The extra 2.2 factor enlarges every size derived from scale; at density 2 scale is 4.4.
		scale = getContext().getResources().getDisplayMetrics().density * 2.2f;

		// load kit bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = GUITools.preferredBitmapOptions();
		options.inInputShareable = true;
		// The sample size depends on the current width; a larger sample size decodes a smaller
		// bitmap, so 4 keeps a quarter of each dimension.
		if (getWidth()>0 && getWidth()<=50)
			options.inSampleSize = 2;
		else if (getWidth()>50 && getWidth()<=100)
			options.inSampleSize = 4;
		// The drawable is resolved by name in the fixed package; getIdentifier returns 0 when no
		// such drawable exists, and the decode is then skipped.
		int id = getResources().getIdentifier("kit_bottom", "drawable", "de.elvevio.android.kickitout");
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

		// Width follows the same rule with 25 scaled units: at density 2 that is 110 + 12 = 122
		// px.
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
		// The ImageView draws its own content first; the kit bitmap is then stretched in full
		// (null source rect) over a target inset by 3 scaled units at the top and bottom beyond
		// the padding.
		super.onDraw(canvas);
	
		// draw
		Rect r = new Rect(getPaddingLeft(), Math.round(getPaddingTop() + 3 * scale), getWidth() - getPaddingRight() - 1, Math.round(getHeight()
				- getPaddingBottom() - 1 - 3 * scale));
		
		// apply color filter
		if (color != null) {
			// LightingColorFilter multiplies each channel by the color and adds nothing, so a pure
			// red RGB keeps only the bitmap's red channel.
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
	 * A null color leaves the paint's previous filter in place, since onDraw only sets a filter
	 * for a non-null color.
	 */
	public void setColor(RGB color) {
		this.color = color;
		invalidate();
	}

}
