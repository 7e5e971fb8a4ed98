/*
 * Rounded box that shrinks to a narrow strip when tapped and expands on the next tap. A click
 * first plays the collapse or collapse_back animation, and only when it ends are the layout params
 * and child visibility changed. Collapsed, the box is right-aligned and COLLAPSED_WIDTH dp wide,
 * its children are GONE, and a left-pointing triangle fills it. Expanded, it is centred and full
 * width with children VISIBLE, and a strip with a right-pointing triangle is drawn over its left
 * edge. The collapsed flag picks both the next animation and how onDraw paints.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.R;

public class CollapseRoundBoxFrameLayout extends RoundBoxFrameLayout implements View.OnClickListener {

	/**
	 * A colour resource id, resolved through getResources().getColor when drawing.
	 */
	private static final int COLOR = R.color.kio_text;
	/**
	 * Both widths are in dp and are multiplied by display density. At density 2 the collapsed
	 * width is 46 px and the arrow inset and corner radius are 12 px.
	 */
	private static final float COLLAPSED_WIDTH = 23;
	private static final float ARROW_WIDTH = 6;
	boolean collapsed = false;
	
	public CollapseRoundBoxFrameLayout(Context context, AttributeSet attr) {
		super(context,attr);
		
		// The box listens to its own clicks; onClick acts only when the clicked view is this box.
		this.setOnClickListener(this);
	}

	private void toggleCollapse() {		
		
		Animation.AnimationListener a;
	    Animation anim;
		
		if (collapsed) {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.collapse_back);
		    a = new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					unCollapse();					
				}
			};
		} else {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.collapse);
		    a = new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					collapse();					
				}
			};
		}
		// Layout and visibility changes wait for onAnimationEnd, so the animation plays on the
		// box's current shape.
		anim.setAnimationListener(a);
		this.startAnimation(anim);
		
	}
	
	public void collapse() {
		
		// Only LinearLayout and FrameLayout params are resized. With other params, children are
		// still hidden and the flag is still set.
		if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
			float scale = getResources().getDisplayMetrics().density;
			LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) getLayoutParams();
			p.gravity = Gravity.RIGHT;
	    	// For example, density 1.5 gives Math.round(34.5) = 35 px.
	    	p.width = Math.round(scale * COLLAPSED_WIDTH);
	    	setLayoutParams(p);
		}
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			float scale = getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) getLayoutParams();
			p.gravity = Gravity.RIGHT;
	    	p.width =  Math.round(scale * COLLAPSED_WIDTH);
	    	setLayoutParams(p);
		}
		
		for (int i=0;i<getChildCount();i++) {
			getChildAt(i).setVisibility(View.GONE);
		}
		// Once this is set, onDraw paints the collapsed strip instead of the normal content.
		collapsed = true;
	}

	public boolean isCollapsed() {
		return collapsed;
	}
	
	@Override
	public void onClick(View v) {
		if (v == this) {
    		toggleCollapse();
    	}		
	}

	@Override
    protected void onDraw(Canvas canvas) {
		float scale = getContext().getResources().getDisplayMetrics().density;
        
        Paint paint;
        Path path;
        
        // The whole box is filled with a rounded rectangle. The triangle is inset by w on each
        // side, with its tip at the left edge, half-way down.
        if (collapsed) {
        	
        	paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.black_trans2));
            paint.setStyle(Paint.Style.FILL);
        	
        	RectF r = new RectF(0,0,getWidth(),getHeight());
        	float w = ARROW_WIDTH * scale;
        	canvas.drawRoundRect(r, w, w, paint);
        	paint.setColor(getResources().getColor(COLOR));
        	
        	path = new Path();
        	path.moveTo(getWidth()-w, w);
        	path.lineTo(w, getHeight()/2);
        	path.lineTo(getWidth()-w, getHeight()-w);
        	path.close();
        	
        	canvas.drawPath(path, paint); 
        	
        } else {
        	// The superclass draws first, so the strip and triangle appear on top of its output.
        	super.onDraw(canvas);
        	
        	paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.black_trans2));
            paint.setStyle(Paint.Style.FILL);
        	
        	// The strip is COLLAPSED_WIDTH dp wide at the left edge. At density 2 it is 46 px
        	// wide, and the triangle runs from x=12 to its tip at x=34, pointing right.
        	RectF r = new RectF(0,0,COLLAPSED_WIDTH*scale,getHeight());
        	float w = ARROW_WIDTH * scale;
        	canvas.drawRoundRect(r, w, w, paint);
        	paint.setColor(getResources().getColor(COLOR));
        	
        	path = new Path();
        	path.moveTo(w, w);
        	path.lineTo(COLLAPSED_WIDTH*scale-w, getHeight()/2);
        	path.lineTo(w, getHeight()-w);
        	path.close();
        	
        	canvas.drawPath(path, paint); 
        }
	}

	public void unCollapse() {
		// The flag is cleared before the params change, so the next draw already uses the expanded
		// form.
		collapsed = false;
		if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) getLayoutParams();
			p.gravity = Gravity.CENTER_HORIZONTAL;
	    	p.width = LayoutParams.MATCH_PARENT;
	    	setLayoutParams(p);
		}
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) getLayoutParams();
			p.gravity = Gravity.CENTER_HORIZONTAL;
	    	p.width = LayoutParams.MATCH_PARENT;
	    	setLayoutParams(p);
		}

		
		// Every child is made VISIBLE, whatever its visibility was before collapsing.
		for (int i=0;i<getChildCount();i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
	}

}
