/*
 * Shows tutorial HTML text in a translucent full-screen window added through the window manager.
 * An optional animated arrow points at the center of a target view. The window is neither
 * focusable nor touchable, so input reaches the views beneath it. show first removes any earlier
 * overlay from this instance. hide detaches the overlay and clears any animation on the target.
 * show should run after the target is laid out, because the arrow position comes from its
 * on-screen location and size.
 */
package de.elvevio.android.kickitout.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

public class TutorialOverlay {
    private final WindowManager wm;
    private View overlay;
    /**
     * Set once in the constructor and reused on every show.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    private Context context;
    private String html;
    private View root,target;

    public TutorialOverlay(Context context, String html, View root, View target) {
        this.context = context;
        this.html = html;
        this.root = root;
        this.target = target;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
    }

    public void hide() {
        if (overlay!=null) {
            // Removed from the window manager only if it is still attached.
            if (overlay.getParent()!=null) {
                wm.removeView(overlay);
            }
            if (target!=null) {
                target.clearAnimation();
            }
            overlay = null;
        }
    }

    public void show() {

        hide(); // hide a previous overlay first
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        overlay = mInflater.inflate(R.layout.overlay_tutorial, null);

        TextView mTV = (TextView)overlay.findViewById(R.id.text);
        mTV.setText(Html.fromHtml(html));
        GUITools.setTypefaceRegular(mTV, context.getAssets());

        GUITools.scaleViewAndChildren(overlay);

        View arrow_l = overlay.findViewById(R.id.arrow_l);
        View arrow_r = overlay.findViewById(R.id.arrow_r);

        arrow_l.setVisibility(View.GONE);
        arrow_r.setVisibility(View.GONE);

        if (target != null) {
            int[] xy = new int[2];
            target.getLocationOnScreen(xy);
            int x = xy[0] + (target.getWidth()/2);
            int y = xy[1] + (target.getHeight()/2);

            // The arrow side depends on which half of the screen the target's center lies in.
            boolean fromRight = x>(context.getResources().getDisplayMetrics().widthPixels/2);

            View arrowToUse = fromRight?arrow_r:arrow_l;

            FrameLayout.LayoutParams fllp = ((FrameLayout.LayoutParams) arrowToUse.getLayoutParams());
            // Margins are pixels derived from dp. With density 2 and a center at x 800 on a 1080
            // px screen, the right arrow gets a left margin of 800 - 200 = 600. A center at x 200
            // gets the left arrow with a margin of 200 + 40 = 240. In both cases the top margin is
            // the center y minus 100 dp.
            fllp.leftMargin = (x - (fromRight ? Math.round(100 * context.getResources().getDisplayMetrics().density) : 0) + (fromRight ? 0 : Math.round(20 * context.getResources().getDisplayMetrics().density)));
            fllp.topMargin = (y - Math.round(100 * context.getResources().getDisplayMetrics().density));

            arrowToUse.setLayoutParams(fllp);
            arrowToUse.startAnimation(AnimationUtils.loadAnimation(context, fromRight ? R.anim.arrow_r_pointing : R.anim.arrow_l_pointing));
            arrowToUse.setVisibility(View.VISIBLE);
        }

        // Added last, after the text, scaling and arrow are set up.
        wm.addView(overlay, layoutParams);
    }

}
