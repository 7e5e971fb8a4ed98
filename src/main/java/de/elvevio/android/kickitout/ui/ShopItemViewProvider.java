/*
 * Renders one shop item tile: createView inflates and scales shopitem_tile, and fillView, which
 * can also refill an existing tile, sets name, description, price, image and the buy button.
 * Prices come in two currencies: cash is compared against the activity's team cash, and ICU
 * against the icu count given to the constructor. The buy button then either forwards to the
 * shared listener with the item id as its tag, opens a not-enough-ICU dialog, or is disabled.
 */
package de.elvevio.android.kickitout.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.GetPacksActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TabletActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class ShopItemViewProvider extends ViewProvider {

    private ShopItem shopItem;
    private View.OnClickListener listener;
    private BaseKickitoutActivity activity;
    /**
     * ICU balance captured when the provider is built; fillView never re-reads it, so a new
     * provider is needed after it changes.
     */
    private int icu;

    public ShopItemViewProvider(BaseKickitoutActivity activity, int icu, ShopItem si, View.OnClickListener listener) {
        this.shopItem = si;
        this.listener = listener;
        this.activity = activity;
        this.icu = icu;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.shopitem_tile, null);

        GUITools.scaleViewAndChildren(v);
        fillView(v);

        return v;

    }

    @Override
    public void fillView(View v) {
        GUITools.setTypefaceByTag(v);

        TextView title = (TextView) v.findViewById(R.id.TextViewShopItemName);
        String name = shopItem.getName();
        // A trailing " new" marks a new item: "Boots new" shows as "Boots" with the is_new badge;
        // otherwise the badge is hidden, which matters when a tile is refilled.
        if (name.endsWith(" new")) {
            name = name.substring(0, name.lastIndexOf(" new"));
            setVisibility(v.findViewById(R.id.is_new), View.VISIBLE);
        } else {
            setVisibility(v.findViewById(R.id.is_new), View.GONE);
        }

        title.setText(name);

        String desc = GUITools.getDescription(v.getContext(), shopItem);

        ((TextView) v.findViewById(R.id.TextViewShopItemDescription)).setText(desc);

        TextView price = (TextView) v.findViewById(R.id.TextViewShopItemPrice);

        // A positive cash price takes precedence over an ICU price, and only the matching currency
        // icon stays visible.
        if (shopItem.getPrice() > 0) {
            v.findViewById(R.id.icu).setVisibility(View.GONE);
            v.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
            price.setText(GUITools.formatPrice(shopItem.getPrice()));
        } else if (shopItem.getPriceICU() > 0) {
            v.findViewById(R.id.icu).setVisibility(View.VISIBLE);
            v.findViewById(R.id.kdollar).setVisibility(View.GONE);
            price.setText(GUITools.formatPrice(shopItem.getPriceICU()));
        }

        Button button = (Button) v.findViewById(R.id.ButtonBuyShopItem);

        ImageView image = (ImageView) v.findViewById(R.id.ImageViewShopItem);
        image.setImageDrawable(ViewProvider.getDrawable(shopItem.getImage()));

        // Affordable means a positive cash price within team cash, or a positive ICU price within
        // icu; e.g. cash price 0, ICU price 50 and icu 40 gives false.
        boolean canAfford = (shopItem.getPrice() <= activity.getTeam().getCash() && shopItem.getPrice() > 0) || (shopItem.getPriceICU() > 0 & icu >= shopItem.getPriceICU());
        // Buying also needs the item to be available and the cached inventory to carry no debt.
        boolean buyAction = shopItem.isAvailable() && canAfford && !CachedInventory.getInstance().hasDebt();

        if (buyAction) {
            button.setEnabled(true);
            button.setTag(R.id.TAGKEY_ITEM, shopItem.getId());
            button.setOnClickListener(listener);
        } else if (shopItem.getPriceICU() > 0 && icu < shopItem.getPriceICU() && !activity.isKng()) {
            button.setEnabled(true);
            button.setOnClickListener(new AnimatedButtonListener(activity, view ->
                    DialogTools.showDialog(activity, R.string.not_enough_icu, R.drawable.icu, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!(activity instanceof TabletActivity)) {
                                Intent intent = new Intent(activity, GetPacksActivity.class);
                                activity.startActivity(intent);
                            }
                        }
                    })));
        } else {

            // Remaining cases, such as too little cash, an unavailable item or debt without an ICU
            // shortfall, leave the button disabled.
            button.setEnabled(false);
        }


    }
}
