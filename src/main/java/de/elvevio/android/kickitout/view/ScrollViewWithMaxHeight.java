/*
 * Caps the height offered to the ScrollView at 160 dp, or at the parent's size if that is smaller.
 * Content that is shorter still measures smaller.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to a maximum height, then scrolls.
 */
public class ScrollViewWithMaxHeight extends ScrollView {

	/** in dp */
	private static final int MAX_HEIGHT = 160;

	public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = Math.round(MAX_HEIGHT * getResources().getDisplayMetrics().density);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// An UNSPECIFIED spec gives no real size, so only the dp cap applies. For example, at
		// density 2 the cap is 320 px, and a parent offering 200 lowers it to 200.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			maxHeight = Math.min(maxHeight, size);
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	}
}
