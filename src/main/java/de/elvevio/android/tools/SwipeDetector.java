package de.elvevio.android.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a view into swipes and taps. It consumes the touches, so a tap is
 * reported through tap() rather than as a click.
 */
public class SwipeDetector implements View.OnTouchListener {

	public interface SwipeInterface {
		void top2bottom(View v);

		void bottom2top(View v);

		void left2right(View v);

		void right2left(View v);

		void tap(View v);
	}

	/** shortest move, in dp, that counts as a swipe */
	static final int MIN_DISTANCE_DP = 50;

	private final SwipeInterface activity;
	private float downX;
	private float downY;

	public SwipeDetector(SwipeInterface activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float minDistance = MIN_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) > minDistance) {
				if (deltaX > 0)
					activity.left2right(v);
				else
					activity.right2left(v);
			} else if (Math.abs(deltaY) > minDistance) {
				if (deltaY > 0)
					activity.top2bottom(v);
				else
					activity.bottom2top(v);
			} else {
				activity.tap(v);
			}
			return true;
		default:
			return true;
		}
	}
}
