/*
 * Scrolls a single line of text leftward across the view on a background thread. Each setText call
 * wraps the string in an inner Text that keeps its own Paint and x offset, then startMove stops
 * any running thread and starts a new one. That thread repeatedly posts an invalidate, sleeps 4 ms
 * and shifts the text; onDraw only asks Text to paint itself. stopMove sets threadKill and polls
 * until run clears thread.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeView extends TextView implements Runnable {

	/**
	 * Set by startMove and cleared by the worker at the end of run; volatile so the polling in
	 * stopMove sees the clear.
	 */
	private volatile Thread thread;
	private Text text;
	private volatile boolean threadKill;
	private float scale = 1;

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
		text = new Text(getText().toString(), 0.1f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		text.draw(canvas);
	}

	@Override
	public void run() {
		try {
			while (!threadKill) {
				postInvalidate();
				Thread.sleep(4);

				text.move();
			}
		}
		catch (Exception ex) {
		}
		// Clearing the reference releases the wait loop in stopMove.
		thread = null;
	}

	public void setText(Text text) {
		this.text = text;
		startMove();
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text,type);
		// Each text change builds a new Text with a 0.1 step, so scrolling restarts from x = 0.
		setText(new Text(text.toString(), 0.1f));
	}

	public synchronized void startMove() {
		stopMove();
		threadKill = false;
		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public synchronized void stopMove() {
		if (thread != null && thread.isAlive()) {
			threadKill = true;
			// wait until the running thread has cleared its reference
			while (thread != null) {
				try {
					Thread.sleep(30);
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	

	class Text {

		private String content;
		private Paint paint;

		private float stepX;
		private float contentWidth;

		private float x = 0;

		
		private int mAscent;
		
		public Text(String text, float stepX) {
			paint = new Paint();
			paint.setColor(getCurrentTextColor());
			paint.setTextSize(getTextSize());
			paint.setTypeface(getTypeface());
			paint.setAntiAlias(true);
			contentWidth = paint.measureText(text);
			content = text;
			this.stepX = stepX * scale;
			// Ascent is negative, so subtracting it in draw places the baseline one ascent below
			// the top padding.
			mAscent = (int) paint.ascent();
		}

		public void draw(Canvas canvas) {
			// draw x,y
			canvas.drawText(content, MarqueeView.this.getPaddingLeft() + x, getPaddingTop() - mAscent, paint);
		}

		public void move() {
			x -= stepX;

			// Once the text has moved fully past the left edge it restarts 10 scaled units to the
			// right; at density 2 with a 0.2 px step, a 200 px text restarts after about 1000
			// moves.
			if (x < -contentWidth) {
				x = scale * 10;
			}
		}
	}

}
