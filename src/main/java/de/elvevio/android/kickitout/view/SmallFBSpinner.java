/*
 * Shrinks the two arrow buttons of the inherited spinner layout to a fixed dp size. The protected
 * constructor lets subclasses pass their own size.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.R;

/**
 * An FBSpinner with smaller arrow buttons, for dialogs with several spinners.
 */
public class SmallFBSpinner extends FBSpinner {

	/** arrow size in dp */
	private static final int ARROW_SIZE = 28;

	public SmallFBSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, ARROW_SIZE);
	}

	protected SmallFBSpinner(Context context, AttributeSet attrs, int arrowSize) {
		super(context, attrs);
		// For example, 28 dp at density 1.5 gives 42 px.
		int px = Math.round(arrowSize * getResources().getDisplayMetrics().density);
		// The super constructor must already have created views with these ids. Otherwise
		// findViewById returns null.
		resize(findViewById(R.id.FBButtonLeft), px);
		resize(findViewById(R.id.FBButtonRight), px);
	}

	private static void resize(View arrow, int px) {
		ViewGroup.LayoutParams lp = arrow.getLayoutParams();
		lp.width = px;
		lp.height = px;
		arrow.setLayoutParams(lp);
	}
}
