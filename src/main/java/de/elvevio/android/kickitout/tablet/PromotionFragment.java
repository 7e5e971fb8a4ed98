/*
 * Lets the user enter a promo code and lists the available promotion campaigns. update() loads the
 * campaigns and updateUI() rebuilds one view per campaign, except the rewarded-ads entry, which
 * only enables a fixed button. Sending a code runs the activation in the background and posts the
 * result dialog through handler. Clicks on views with id start open the URL stored in their tag.
 */
package de.elvevio.android.kickitout.tablet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.ui.PromotionViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;

import java.util.List;

public class PromotionFragment extends BaseKickitoutFragment implements View.OnClickListener {

    /**
     * Filled by update() and read by updateUI().
     */
    private List<PromotionCampaign> campaigns;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = setupLayout(inflater, R.layout.fragment_promotion, container);
        v.findViewById(R.id.send).setOnClickListener(new AnimatedButtonListener(myActivity, this));

        Bundle extras=getArguments();
        // A code passed in the arguments is filled in ahead of time, so the user only has to press
        // send.
        if (extras != null && extras.containsKey("promocode")) {
            fillTextView(R.id.promocode, extras.get("promocode").toString());
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.start) {
            String url=(String)v.getTag(R.id.TAGKEY_ACTION);
            // A start view with no URL in its tag is ignored.
            if (url!=null) {
                Intent i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Log.d("KiO","opening: "+url);
                startActivity(i);
            }
        }
        if (v.getId()== R.id.send) {
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) getFragmentView().findViewById(R.id.promocode);
                    // A result above 0 counts as success; 0 or a negative value shows the
                    // promo-code warning.
                    final int res=myActivity.activatePromocode(tv.getText().toString());
                    // The dialog is posted through handler rather than shown from inside the
                    // background runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogTools.showDialog(myActivity, res > 0 ? R.string.extinstallsuccess : R.string.warn_promocode, R.drawable.menuicon_promotion);
                        }
                    });
                }
            });

        }
    }

    @Override
    protected void update() {
        campaigns =myActivity.getAvailablePromotionCampaigns();
        super.update();
    }

    @Override
    protected void updateUI() {
        ViewGroup parent = getFragmentView().findViewById(R.id.container);
        // Clearing first keeps repeated refreshes from stacking duplicate campaign views.
        parent.removeAllViews();
        for (PromotionCampaign c :campaigns) {
            // The rewarded-ads campaign has no view of its own; it only turns on the existing
            // startRewardedVideo button.
            if (c.getId().equals("rewarded_ads"))
                getFragmentView().findViewById(R.id.startRewardedVideo).setEnabled(true);
            else
                parent.addView(new PromotionViewProvider(this, c).createView(getLayoutInflater()));
        }
        super.updateUI();
    }
}
