/*
 * setQuality splits the quality string at its first '+'. The part before it becomes the text, and
 * every char from that '+' to the end counts as one star. onDraw sizes everything from the view
 * height: the text on the left, then a row of filled circles.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import de.elvevio.android.kickitout.R;

/**
 * Draws a player's quality string, e.g. "75++": the strength as text, then one star per "+" (a
 * point still to gain).
 */
public class QualityView extends android.view.View {

	private final Paint textPaint = new Paint();
	private final Paint plusPaint = new Paint();
	private String q = "";
	private int plusSigns = 0;

	public QualityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.kio_text));
		plusPaint.setAntiAlias(true);
		plusPaint.setColor(getResources().getColor(R.color.kio_highlight));
	}

	public void setQuality(String qualityString) {
		if (qualityString == null)
			qualityString = "";
		int firstPlus = qualityString.indexOf('+');
		q = firstPlus < 0 ? qualityString : qualityString.substring(0, firstPlus);
		// For "75++", firstPlus is 2 and the length is 4, which gives 2 stars. A string without
		// '+' gives none.
		plusSigns = firstPlus < 0 ? 0 : qualityString.length() - firstPlus;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		textPaint.setTextSize(h * 0.9f);
		canvas.drawText(q, 0, h * 0.85f, textPaint);
		// The stars start 0.3h after the text. Each has radius 0.3h and they step 2.5r apart,
		// which leaves a gap of 0.5r between circles.
		float x = textPaint.measureText(q) + h * 0.3f;
		float r = h * 0.3f;
		for (int i = 0; i < plusSigns; i++) {
			canvas.drawCircle(x + r, h / 2, r, plusPaint);
			x += 2.5f * r;
		}
	}
}
