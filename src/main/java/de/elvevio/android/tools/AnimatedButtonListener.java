package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;

import de.elvevio.android.kickitout.R;

/**
 * An AnimatedClickListener that plays the button-press animation and then hands the clicked view
 * on to a View.OnClickListener.
 */
public class AnimatedButtonListener extends AnimatedClickListener {

	private final View[] clicked;

	public AnimatedButtonListener(Context context, View.OnClickListener listener) {
		this(context, listener, new View[1]);
	}

	private AnimatedButtonListener(Context context, View.OnClickListener listener, View[] clicked) {
		super(context, R.anim.buttonpress, () -> listener.onClick(clicked[0]));
		this.clicked = clicked;
	}

	@Override
	public void onClick(View v) {
		clicked[0] = v;
		super.onClick(v);
	}
}
