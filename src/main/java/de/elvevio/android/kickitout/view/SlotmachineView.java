package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * Slot machine shown while waiting for a match: start() spins three reels for a few seconds on a
 * thread of its own; they stop one after the other. Three equal symbols win that symbol, which is
 * handed to the listener; otherwise the listener gets null.
 */
public class SlotmachineView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnFinishedListener {
		/** called on the spinning thread; result is the won symbol or null */
		void onFinished(String result);
	}

	/** the symbols on each reel; a win hands the symbol on as the slot machine's value */
	public static final String[] SYMBOLS = { "cash", "xp", "prestige" };
	private static final int[] SYMBOL_COLORS = { 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825 };
	private static final int REELS = 3;
	private static final long SPIN_MS = 2500;
	private static final long REEL_DELAY_MS = 600;
	private static final long FRAME_MS = 40;

	private final Random rnd = new Random();
	private final Paint paint = new Paint();
	private OnFinishedListener finishedListener;
	private volatile Thread spinThread;
	private volatile boolean blocked = false;
	private volatile boolean surfaceReady = false;

	public SlotmachineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		paint.setAntiAlias(true);
	}

	public void setFinishedListener(OnFinishedListener finishedListener) {
		this.finishedListener = finishedListener;
	}

	public boolean isRunning() {
		return spinThread != null;
	}

	/** no spin starts after this; a running spin still ends normally */
	public void block() {
		blocked = true;
	}

	public synchronized void start() {
		if (blocked || spinThread != null)
			return;
		final int[] result = new int[REELS];
		for (int i = 0; i < REELS; i++)
			result[i] = rnd.nextInt(SYMBOLS.length);
		spinThread = new Thread(() -> spin(result), "slotmachine");
		spinThread.start();
	}

	/** stops a running spin without calling the listener */
	public void cleanup() {
		Thread t = spinThread;
		spinThread = null;
		if (t != null)
			t.interrupt();
	}

	private void spin(int[] result) {
		long startTime = System.currentTimeMillis();
		int[] shown = new int[REELS];
		try {
			while (true) {
				long elapsed = System.currentTimeMillis() - startTime;
				boolean allStopped = true;
				for (int i = 0; i < REELS; i++) {
					if (elapsed < SPIN_MS + i * REEL_DELAY_MS) {
						shown[i] = (shown[i] + 1) % SYMBOLS.length;
						allStopped = false;
					} else {
						shown[i] = result[i];
					}
				}
				drawReels(shown);
				if (allStopped)
					break;
				Thread.sleep(FRAME_MS);
			}
		} catch (InterruptedException e) {
			return;
		}
		if (spinThread != Thread.currentThread())
			return;
		spinThread = null;
		boolean won = true;
		for (int i = 1; i < REELS; i++)
			won &= result[i] == result[0];
		if (finishedListener != null)
			finishedListener.onFinished(won ? SYMBOLS[result[0]] : null);
	}

	private void drawReels(int[] shown) {
		if (!surfaceReady)
			return;
		SurfaceHolder holder = getHolder();
		Canvas c = holder.lockCanvas();
		if (c == null)
			return;
		try {
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			float w = c.getWidth() / (float) REELS;
			float h = c.getHeight();
			for (int i = 0; i < REELS; i++) {
				RectF r = new RectF(i * w + w * 0.1f, h * 0.1f, (i + 1) * w - w * 0.1f, h * 0.9f);
				paint.setColor(Color.WHITE);
				c.drawRoundRect(r, w * 0.1f, w * 0.1f, paint);
				paint.setColor(SYMBOL_COLORS[shown[i]]);
				c.drawCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) * 0.35f, paint);
			}
		} finally {
			holder.unlockCanvasAndPost(c);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		drawReels(new int[REELS]);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
