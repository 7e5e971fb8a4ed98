package de.elvevio.android.kickitout.game;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.elvevio.android.kickitout.R;

import java.util.Random;

/**
 * The training game: balls appear one after another at random places of the field and must be
 * tapped before they vanish. A caught ball sends message 4, a missed one 5 (while any were
 * caught). GOAL caught balls end the game with message 2; running out of balls ends it with 3.
 * Each catch shortens the time a ball stays by the acceleration.
 */
public class TrainingMinigame {

	public static final int MSG_SUCCESS = 2;
	public static final int MSG_FAILURE = 3;
	public static final int MSG_CAUGHT = 4;
	public static final int MSG_MISSED = 5;
	static final int GOAL = 20;
	static final int MIN_BALL_DELAY_MS = 250;

	private static final Random rnd = new Random();

	private final FrameLayout field;
	private final Handler resultHandler;
	private final Handler timer = new Handler(Looper.getMainLooper());
	private final int extraDelay;
	private final int ballSizeDp;
	private final int maxBalls;
	private final int accel;
	private int ballDelay;
	private int caught;
	private int thrown;
	private boolean running;
	private ImageView ball;
	private final Runnable missed = this::onMissed;

	/**
	 * @param ballInitialDelay ms a ball stays at first
	 * @param extraDelay       time added to every ball by a beer, in 10 ms steps (0 without one)
	 * @param ballSizeDp       size of a ball
	 * @param maxBalls         balls thrown at most
	 * @param caught           balls already caught at the start (wonder socks)
	 * @param accel            ms less per caught ball
	 */
	public TrainingMinigame(FrameLayout field, int ballInitialDelay, Handler resultHandler, int extraDelay,
			int ballSizeDp, int maxBalls, int caught, int accel) {
		this.field = field;
		this.ballDelay = ballInitialDelay;
		this.resultHandler = resultHandler;
		this.extraDelay = extraDelay;
		this.ballSizeDp = ballSizeDp;
		this.maxBalls = maxBalls;
		this.caught = caught;
		this.accel = accel;
	}

	/**
	 * Stronger players are trained with faster balls: 1500 ms at Q 0, 10 ms less per Q point,
	 * never below MIN_BALL_DELAY_MS.
	 */
	public static int calcInitialBallDelay(int q) {
		return Math.max(MIN_BALL_DELAY_MS, 1500 - 10 * q);
	}

	public static int calcAccel(int q) {
		return 5 + q / 10;
	}

	public void start() {
		running = true;
		timer.post(this::throwBall);
	}

	public void stop() {
		running = false;
		timer.removeCallbacksAndMessages(null);
		removeBall();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * A beer was drunk when it lengthened the balls' time.
	 */
	public int getDrunkBeer() {
		return extraDelay > 0 ? 1 : 0;
	}

	private void removeBall() {
		if (ball != null) {
			field.removeView(ball);
			ball = null;
		}
	}

	private void throwBall() {
		if (!running)
			return;
		if (caught >= GOAL) {
			finish(MSG_SUCCESS);
			return;
		}
		if (thrown >= maxBalls) {
			finish(MSG_FAILURE);
			return;
		}
		thrown++;
		int size = Math.round(ballSizeDp * field.getResources().getDisplayMetrics().density);
		ball = new ImageView(field.getContext());
		ball.setImageResource(R.drawable.trainingball);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		lp.leftMargin = rnd.nextInt(Math.max(1, field.getWidth() - size));
		lp.topMargin = rnd.nextInt(Math.max(1, field.getHeight() - size));
		ball.setOnClickListener(this::onCaught);
		field.addView(ball, lp);
		timer.postDelayed(missed, ballDelay + extraDelay * 10);
	}

	private void onCaught(View v) {
		if (!running || v != ball)
			return;
		timer.removeCallbacks(missed);
		removeBall();
		caught++;
		ballDelay = Math.max(MIN_BALL_DELAY_MS, ballDelay - accel);
		resultHandler.sendEmptyMessage(MSG_CAUGHT);
		timer.post(this::throwBall);
	}

	private void onMissed() {
		if (!running)
			return;
		removeBall();
		if (caught > 0) {
			caught--;
			resultHandler.sendEmptyMessage(MSG_MISSED);
		}
		timer.post(this::throwBall);
	}

	private void finish(int what) {
		running = false;
		removeBall();
		resultHandler.sendEmptyMessage(what);
	}
}
