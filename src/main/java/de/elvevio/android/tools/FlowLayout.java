/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule. A child starts a
 * new row when the row already holds something and the child would run past the inner width.
 * onMeasure reports the widest row and the summed row heights, each plus padding, resolved against
 * the specs. onLayout then places every child at its measured size, using the width it was finally
 * given.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 */
public class FlowLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width the spec size carries no limit, so onMeasure keeps all
		// children on one row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height));
			int w = child.getMeasuredWidth();
			// The x > 0 test puts a child wider than the whole width on a row of its own rather
			// than leaving an empty row. Example: inner width 300 and children 120, 120, 120; the
			// third gives 360 > 300, so x resets and y grows by the tallest child of row one.
			if (bounded && x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += w;
			usedWidth = Math.max(usedWidth, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// This wraps against the final width r - l and has none of onMeasure's UNSPECIFIED
			// case.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any non-null params pass, so children keep the plain ViewGroup params that
		// generateLayoutParams builds.
		return p != null;
	}
}
