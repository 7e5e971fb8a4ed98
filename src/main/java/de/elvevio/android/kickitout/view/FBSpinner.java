/*
 * Horizontal spinner inflated from R.layout.fbspinner. Left and right arrow buttons step a
 * selection index through a BaseAdapter, and the adapter's view for that index replaces the middle
 * view. selection starts at -1 and becomes 0 when an adapter with items is set. Clicks wrap around
 * at both ends, then notify the optional spin listener with the spinner as the clicked view.
 * setCurrentView swaps the new view into the parent at the old view's position and copies the old
 * view's background onto it.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.R;

public class FBSpinner extends LinearLayout implements View.OnClickListener {

	private ImageView bLeft = null, bRight = null;
	private LinearLayout myView = null;
	private View vImage = null;
	private BaseAdapter adapter;
	private int selection = -1;
	private Animation pressAnimation;
	private OnClickListener onSpinListener = null;
	
	public FBSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor(context);
	}

	public FBSpinner(Context context) {
		super(context);
		commonConstructor(context);
	}

	private void commonConstructor(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout's children to this spinner and returns
		// the root, so myView is this spinner.
		myView = (LinearLayout) inflater.inflate(R.layout.fbspinner, this);
		
		bLeft = (ImageView) myView.findViewById(R.id.FBButtonLeft);
		// In the layout editor the arrow drawables are skipped.
		if (!isInEditMode()) bLeft.setImageDrawable(new ArrowDrawable('W'));
		bRight = (ImageView) myView.findViewById(R.id.FBButtonRight);
		if (!isInEditMode()) bRight.setImageDrawable(new ArrowDrawable('E'));
		vImage = myView.findViewById(R.id.FBImage);
		
		bLeft.setOnClickListener(this);
		bRight.setOnClickListener(this);
		
		// One animation instance is shared by both buttons.
		pressAnimation = AnimationUtils.loadAnimation(context, R.anim.buttonpress);
	}
	
	private void setCurrentView() {
		Drawable d = vImage.getBackground();
		// The current view is passed as convertView. If the adapter returns that same view, no
		// layout change is needed.
		View newView = adapter.getView(selection, vImage, this);
		if (vImage != newView) {
			ViewGroup parent = (ViewGroup) vImage.getParent();
			int index = parent.indexOfChild(vImage);
			// If vImage is not a child of its parent, the new view is tracked but never added to
			// the layout.
			if (index != -1) {
				// The old view's params are copied, then set to fill the parent and centre the
				// view.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vImage.getLayoutParams());
				lp.gravity = Gravity.CENTER;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				parent.removeViewAt(index);
				parent.addView(newView,index, lp);
			}
			vImage = newView;
		}
		// The background is copied so the frame around the middle view survives the swap.
		vImage.setBackgroundDrawable(d);
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public int getCount() {
		if (adapter == null) return 0;
		return adapter.getCount();
	}

	public View getSelectedView() {
		return vImage;
	}

	public int getSelection() {
		return selection;
	}

	@Override
	public void onClick(View v) {
		// Without an adapter or items, clicks do nothing and the listener is not called.
		if (adapter == null || adapter.getCount() == 0) return;
		if (v == bLeft) {
			bLeft.startAnimation(pressAnimation);
			selection--;
			// Wraps backwards: with 3 items, 0 becomes -1 and then 2.
			if (selection < 0) selection = adapter.getCount()-1;
			setCurrentView();
			if (onSpinListener != null) {
				onSpinListener.onClick(this);
			}
		}
		if (v == bRight) {
			bRight.startAnimation(pressAnimation);
			selection++;
			// Wraps forwards: with 3 items, 2 becomes 3 and then 0.
			if (selection >= adapter.getCount()) selection = 0;
			setCurrentView();
			if (onSpinListener != null) {
				onSpinListener.onClick(this);
			}
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		// The adapter must be non-null. An empty adapter leaves the selection and the displayed
		// view unchanged.
		if (adapter.getCount()>0) {
			selection = 0;
			setCurrentView();
		}
	}

	public void setOnSpinListener(OnClickListener clickListener) {
		onSpinListener = clickListener;
	}

	public void setSelection(int selection) {
		// No range check and no listener call here, so the caller must pass an index the adapter
		// accepts.
		this.selection = selection; 
		setCurrentView();
	}
	
	
}
