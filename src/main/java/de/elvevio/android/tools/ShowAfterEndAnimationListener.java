package de.elvevio.android.tools;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the view visible once the animation has ended.
 */
public class ShowAfterEndAnimationListener extends SimpleAnimationListener {

	private final View view;

	public ShowAfterEndAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.VISIBLE);
	}
}
