/*
 * Draws two centred lines in one cell, the position above the specialist, with the text sized from
 * the cell height. The setters replace null with "" but do not invalidate, so new values appear on
 * the next draw.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.elvevio.android.kickitout.R;

/**
 * Spinner cell with a position name above a specialist name.
 */
public class SpecialistAndPositionView extends android.view.View {

	private final Paint paint = new Paint();
	private String position = "";
	private String specialist = "";

	public SpecialistAndPositionView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Keeps the cell at least 40 dp high.
		setMinimumHeight(Math.round(40 * getResources().getDisplayMetrics().density));
	}

	public void setPosition(String position) {
		this.position = position == null ? "" : position;
	}

	public void setSpecialist(String specialist) {
		this.specialist = specialist == null ? "" : specialist;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		// For h 40, the text size is 14 and the two baselines sit at 16.8 and 35.2, the second
		// line in the highlight colour.
		paint.setTextSize(h * 0.35f);
		paint.setColor(getResources().getColor(R.color.kio_text));
		canvas.drawText(position, getWidth() / 2f, h * 0.42f, paint);
		paint.setColor(getResources().getColor(R.color.kio_highlight));
		canvas.drawText(specialist, getWidth() / 2f, h * 0.88f, paint);
	}
}
