/*
 * Paints a rounded, translucent box over the whole view before the normal drawing. The children
 * are drawn on top of it afterwards.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.elvevio.android.kickitout.R;

/**
 * FrameLayout drawn on a translucent box with rounded corners.
 */
public class RoundBoxFrameLayout extends FrameLayout {

	private static final float CORNER_RADIUS = 6;
	private final Paint paint = new Paint();

	public RoundBoxFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw unless told otherwise.
		setWillNotDraw(false);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.black_trans2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is 6 dp converted to px, so 12 px at density 2.
		float r = CORNER_RADIUS * getResources().getDisplayMetrics().density;
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
		super.onDraw(canvas);
	}
}
