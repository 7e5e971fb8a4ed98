/*
 * Immutable holder for one event-box entry. The two-argument constructor delegates with a null
 * listener, so entries without an action report null from getOnClickListener.
 */
package de.elvevio.android.kickitout.model;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/** An entry of the event box: icon, HTML text and an optional click action. */
public class ShownEvent {
	private final Drawable drawable;
	private final String text;
	private final OnClickListener onClickListener;

	public ShownEvent(Drawable drawable, String text) {
		this(drawable, text, null);
	}

	public ShownEvent(Drawable drawable, String text, OnClickListener onClickListener) {
		this.drawable = drawable;
		this.text = text;
		this.onClickListener = onClickListener;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public String getText() {
		return text;
	}

	/**
	 * Null when the entry was built with the two-argument constructor.
	 */
	public OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
