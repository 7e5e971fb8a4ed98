/*
 * Sets up and animates a short burst of square particles. confetti() and fireworks() size the
 * particle arrays through init, give each particle a start position and velocity, and call
 * invalidate. onDraw then moves every particle by the real time since the previous frame, fades
 * all of them by the same alpha, and asks for the next frame until the lifetime has run out.
 * Colours and start speeds are read only when a burst starts; lifetime is read on every frame.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;

import java.util.Random;

/**
 * Confetti or fireworks in two colours for success dialogs and toasts. Particles start with a
 * random speed, fall under gravity and fade out over the lifetime.
 */
public class ParticleView extends android.view.View {

	private static final int CONFETTI_COUNT = 80;
	private static final int FIREWORKS_COUNT = 60;
	/** px per second squared, before density */
	private static final float GRAVITY = 300;

	private final Random rnd = new Random();
	private final Paint paint = new Paint();
	private int color1 = 0xFFFFFFFF;
	private int color2 = 0xFFFFD700;
	private int lifetime = 2500;
	private int randomStartV = 200;
	private int startVY = 0;

	/**
	 * These are parallel arrays indexed by particle. They stay empty until the first burst, so
	 * onDraw draws nothing before that.
	 */
	private float[] x = new float[0], y = new float[0], vx = new float[0], vy = new float[0];
	private int[] colors = new int[0];
	private float size;
	private long startTime;
	private long lastFrame;

	public ParticleView(Context context) {
		super(context);
		paint.setAntiAlias(true);
	}

	public ParticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	public void setColor1(int color1) {
		this.color1 = color1;
	}

	public void setColor2(int color2) {
		this.color2 = color2;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public void setRandomStartV(int randomStartV) {
		this.randomStartV = randomStartV;
	}

	public void setStartVY(int startVY) {
		this.startVY = startVY;
	}

	/** particles from the top edge drifting down across the whole width */
	public void confetti() {
		// The setup is posted to the UI thread's queue, the same thread that runs onDraw. That way
		// the arrays are never replaced in the middle of a frame.
		post(() -> {
			init(CONFETTI_COUNT);
			for (int i = 0; i < x.length; i++) {
				x[i] = rnd.nextFloat() * getWidth();
				y[i] = 0;
				vx[i] = (rnd.nextFloat() - 0.5f) * randomStartV;
				// Screen y grows downward. With randomStartV 200 and startVY 0, each particle
				// starts falling at 0 to 100 px/s and drifts sideways at -100 to 100 px/s.
				vy[i] = startVY + rnd.nextFloat() * randomStartV / 2;
			}
			invalidate();
		});
	}

	/** one burst from a point in the upper half */
	public void fireworks() {
		post(() -> {
			init(FIREWORKS_COUNT);
			// The burst centre lies between 25% and 75% of the width and between 20% and 45% of
			// the height.
			float cx = getWidth() * (0.25f + rnd.nextFloat() / 2);
			float cy = getHeight() * (0.2f + rnd.nextFloat() / 4);
			for (int i = 0; i < x.length; i++) {
				double angle = rnd.nextDouble() * 2 * Math.PI;
				// Each particle's speed is 0.5 to 1.5 times randomStartV, so 100 to 300 px/s for
				// 200.
				float v = randomStartV * (0.5f + rnd.nextFloat());
				x[i] = cx;
				y[i] = cy;
				vx[i] = (float) (Math.cos(angle) * v);
				// startVY is subtracted here, so a positive value lifts the burst upward. In
				// confetti() the same value is added and pushes particles down.
				vy[i] = (float) (Math.sin(angle) * v) - startVY;
			}
			invalidate();
		});
	}

	private void init(int count) {
		float density = getResources().getDisplayMetrics().density;
		size = 3 * density;
		x = new float[count];
		y = new float[count];
		vx = new float[count];
		vy = new float[count];
		colors = new int[count];
		for (int i = 0; i < count; i++)
			colors[i] = rnd.nextBoolean() ? color1 : color2;
		startTime = SystemClock.uptimeMillis();
		// Setting lastFrame to startTime makes the first frame's dt measure the time since the
		// burst started.
		lastFrame = startTime;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long now = SystemClock.uptimeMillis();
		long age = now - startTime;
		// Returning without postInvalidateOnAnimation ends the animation loop. Once the lifetime
		// is over, the particles are no longer drawn.
		if (x.length == 0 || age > lifetime)
			return;
		float dt = (now - lastFrame) / 1000f;
		lastFrame = now;
		float g = GRAVITY * getResources().getDisplayMetrics().density;
		// Alpha falls linearly from 255 to 0. For example, with lifetime 2500 and age 1250, alpha
		// is 127.
		int alpha = (int) (255 * (1 - (float) age / lifetime));
		for (int i = 0; i < x.length; i++) {
			// Velocity is updated before position, so gravity already acts on this frame's
			// movement.
			vy[i] += g * dt;
			x[i] += vx[i] * dt;
			y[i] += vy[i] * dt;
			paint.setColor(colors[i]);
			paint.setAlpha(alpha);
			canvas.drawRect(x[i] - size, y[i] - size, x[i] + size, y[i] + size, paint);
		}
		postInvalidateOnAnimation();
	}
}
