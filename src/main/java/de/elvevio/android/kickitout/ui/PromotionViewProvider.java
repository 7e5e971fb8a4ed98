/*
 * Builds a list row for one promotion campaign: createView inflates and scales the promotionrow
 * layout, then fillView, which also refills an existing row, sets the icon, description and a
 * start button for the shared click listener.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.tools.GUITools;

public class PromotionViewProvider extends ViewProvider {

    private PromotionCampaign campaign;
    private View.OnClickListener listener;

    public PromotionViewProvider(View.OnClickListener listener, PromotionCampaign campaign) {
        this.listener = listener;
        this.campaign = campaign;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.promotionrow, null);
        GUITools.scaleViewAndChildren(v);
        fillView(v);
        return v;
    }

    @Override
    public void fillView(View v) {
        GUITools.setTypefaceByTag(v);

        ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(ViewProvider.getDrawable("promo_" + campaign.getId().substring(0, campaign.getId().indexOf("4kio"))));
        ((TextView) v.findViewById(R.id.text)).setText(campaign.getDescription());
        Button start = (Button) v.findViewById(R.id.start);
        // The listener reads the campaign URL back from this tag, so one listener serves every
        // promotion row.
        start.setTag(R.id.TAGKEY_ACTION, campaign.getUrl());
        start.setOnClickListener(listener);
    }
}
