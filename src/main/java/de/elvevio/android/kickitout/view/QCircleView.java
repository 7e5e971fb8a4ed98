package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import de.elvevio.android.kickitout.R;

/**
 * A circle with a player's match Q in its middle; the ring shows the match Q as a share of the
 * player's own Q (green when complete, orange or red when the position or health costs).
 */
public class QCircleView extends android.view.View {

	private final Paint paint = new Paint();
	private int q = 0;
	private int playerQ = 0;

	public QCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	public void setQ(int q) {
		this.q = q;
		invalidate();
	}

	public int getQ() {
		return q;
	}

	public void setPlayerQ(int playerQ) {
		this.playerQ = playerQ;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		RectF r = new RectF(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.black_trans2));
		canvas.drawOval(r, paint);

		float share = playerQ > 0 ? Math.min(1f, (float) q / playerQ) : 1f;
		int color = share >= 0.99f ? R.color.kio_health_green : share >= 0.8f ? R.color.kio_health_orange : R.color.kio_health_red;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(getResources().getColor(color));
		canvas.drawArc(r, -90, 360 * share, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.kio_text));
		paint.setTextSize(size * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(Integer.toString(q), size / 2, size / 2 - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
