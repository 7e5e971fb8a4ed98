package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The smallest FBSpinner, e.g. for the ticket prices in the stadium box.
 */
public class TinyFBSpinner extends SmallFBSpinner {

	/** arrow size in dp */
	private static final int ARROW_SIZE = 18;

	public TinyFBSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, ARROW_SIZE);
	}
}
