/*
 * Click listener that plays an animation on the clicked view and runs the given action once the
 * animation ends, ignoring clicks while one is running.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimatedClickListener implements View.OnClickListener {
	
	private int animResId;
	private Runnable r;
	private Context context;
	private boolean blocked = false;
	private boolean ended = false;
	
	public AnimatedClickListener(Context context, int animResId, Runnable r) {
		this.animResId = animResId;
		this.r = r;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		// blocked stays set until onAnimationEnd, so repeated taps cannot start overlapping
		// animations or run the action twice.
		if (blocked)
			return;
		blocked = true;
		Animation a = AnimationUtils.loadAnimation(context, animResId);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				ended = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// ended lets the action run once per started animation even if the end callback
				// fires again.
				if (ended)
					return;
				ended = true;
				blocked = false;
				r.run();
			}
		});
		v.startAnimation(a);
	}

}
