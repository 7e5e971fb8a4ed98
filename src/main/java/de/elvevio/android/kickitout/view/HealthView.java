/*
 * Draws a horizontal health bar whose filled width follows the stored health percentage, with a
 * frame and a text label on top. setHealth stores the value and invalidates, so onDraw later calls
 * drawHealthBar, which uses calcQX to turn health into the fill's right edge. The padding and
 * density scale set in the shared constructor helper feed both the measuring and the drawing
 * geometry. In edit mode the gradient and custom typeface are skipped.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

/**
 * View for team health
 */
public class HealthView extends View {
	/**
	 * Screen density taken from the display metrics; it multiplies the offsets, corner radii and
	 * text size used when drawing.
	 */
	private float scale = 1;
	/**
	 * Percentage shown by the bar, starting at 100; calcQX and the label use whatever value
	 * setHealth stored, without clamping.
	 */
	protected int health = 100;

	public HealthView(Context context) {
		super(context);
		commonConstructor();
	}

	public HealthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public HealthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}

	/**
	 * Maps health to the x coordinate of the bar's right edge. 100 reaches the right padding and 0
	 * the left. With getWidth() 160 and padding 1, health 75 gives 159 - 158*25/100 = 159 - 39 =
	 * 120; the integer division truncates.
	 */
	private int calcQX(int health) {
		// from new health -> get pixels left

		return getWidth() - getPaddingRight() - (getWidth() - getPaddingLeft() - getPaddingRight()) * (100 - health) / 100;
	}

	/**
	 * Shared by all three constructors: sets a one-pixel padding on each side, which calcQX and
	 * the measure methods read, and caches the density.
	 */
	private void commonConstructor() {
		setPadding(1, 1, 1, 1);
		scale = getContext().getResources().getDisplayMetrics().density;
	}

	private void drawHealthBar(Canvas canvas) {
		// shading
		Paint p = new Paint();
		p.setAntiAlias(true);
		// The gradient runs vertically from the middle of the view to its bottom, from the
		// health-dependent color to the light theme color; CLAMP keeps the upper half at the start
		// color.
		if (!isInEditMode()) {
			Shader shader = new LinearGradient(0, getHeight() / 2, 0, getHeight(), GUITools.getHealthColor(health), getResources()
					.getColor(R.color.kio_light), Shader.TileMode.CLAMP);
			p.setShader(shader);
		}
		p.setStyle(Paint.Style.FILL);

		// The fill's right edge is calcQX minus 3 scaled units, so the fill stays inside the frame
		// drawn next, which ends 4 scaled units before the right padding.
		RectF rec = new RectF(getPaddingLeft(), getPaddingTop() + 1.5f * scale, calcQX(health) - 3 * scale, getHeight() - getPaddingBottom()
				- 3 * scale);
		canvas.drawRoundRect(rec, 3 * scale, 3 * scale, p);

		// The same Paint is reused for the frame, so the shader must be cleared or the stroke
		// would keep the gradient.
		p.setShader(null);
		p.setColor(getResources().getColor(R.color.kio_bar_frame));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);

		rec = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() - 4 * scale, getHeight() - getPaddingBottom() - 2
				* scale);

		canvas.drawRoundRect(rec, 3 * scale, 3 * scale, p);

		// Adding 0.5 rounds the scaled text size; at density 2 this gives 24.5.
		p.setTextSize(12 * scale + 0.5f);
		p.setStyle(Paint.Style.FILL);
		p.setColor(getResources().getColor(R.color.black));
		if (!isInEditMode()) p.setTypeface(GUITools.typefaceRegular);

		String healthStr = "";

		// Thresholds pick the suffix: 29 or below shows the no-energy-drinks note, 30 to 80 the
		// increased-loss note, and above 80 nothing.
		if (health <= 29) {
			healthStr = "(" + getResources().getString(R.string.no_energydrinks) + ")";
		} else if (health <= 80) {
			healthStr = "(" + getResources().getString(R.string.increased_loss) + ")";
		}

		// The baseline sits 2 px above the frame's bottom and 2 px right of its left edge; health
		// 75 yields the health label, then "75% " and the increased-loss note.
		canvas.drawText(getResources().getString(R.string.health) + " " + Integer.toString(health) + "% " + healthStr, rec.left + 2, rec.bottom - 2, p);

	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY returns the parent's size. Otherwise a 15 px content height plus padding is
		// wanted (17 with the one-pixel padding), capped by AT_MOST and left unchanged for
		// UNSPECIFIED.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Calculate result from padding and text height
			result = 15 + getPaddingTop() + getPaddingBottom();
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

		// Same scheme as measureHeight with a 150 px content width, giving 152 with the padding;
		// an AT_MOST limit of 100 would yield 100.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Calculate result from padding and text width
			result = 150 + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for
				// by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	public int getHealth() {
		return health;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawHealthBar(canvas);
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
	 * Invalidating schedules onDraw, which recomputes the fill width and the label from the new
	 * value.
	 */
	public void setHealth(int health) {
		this.health = health;
		invalidate();
	}

}
