/*
 * Lists shop items by category and lets the player buy them. update() pulls the item list and the
 * ICU inventory count from shared holders, and updateUI() rebuilds the item views for the current
 * category, switching first to the item named by the "focus" argument if there is one. Filter
 * buttons and buy buttons both route to onClick. A purchase runs in the background through the
 * synchronized buyShopItem(int), which on success refreshes the shop, inventory and team holders
 * before the fragment redraws.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.ui.ShopItemViewProvider;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the shop.
 *
 */
public class ShopFragment extends BaseKickitoutFragment implements View.OnClickListener {
    /**
     * Replaced wholesale by update(); it starts empty, so a redraw before the first load shows no
     * items.
     */
    private List<ShopItem> shopItems = new ArrayList<>();
    private String currentFilter = "infrastructure";
    /**
     * Number of inventory entities of type "ICU", handed to every item view built in updateUI().
     */
    private int icu = 0;

    /**
     * Filter buttons and filter names are matched through each button's tag, never by array
     * position, so the two arrays need not share an order.
     */
    private static final int FILTER_BUTTONS[] = {R.id.filter_infrastructure, R.id.filter_stadium, R.id.filter_icu, R.id.filter_personell, R.id.filter_other };
    private static final String FILTERS[] = {"infrastructure", "stadium", "personell", "icu", "other" };

    /**
     * Item id to highlight and pin to the top of the list, read from the "focus" argument in
     * updateUI(); focusApplied stops the category switch from repeating once that item has been
     * found.
     */
    private int focusShopitem;
    private boolean focusApplied;


    public ShopFragment() {
    }

    /**
     * A positive result means success and triggers a refresh of the shop list, the inventory and
     * the team holder, so the following update() reads new data. A connectivity failure shows a
     * warning and returns 0, which callers treat like any failed purchase; synchronized keeps
     * purchases from this fragment one at a time.
     */
    private synchronized int buyShopItem(int id) {
        try {
            int result = ShopCsvWebservice.getInstance().buyShopItem(LoginTokenProvider.get(), id);

            if (result > 0) {
                ShopHolder.getInstance().update();
                CachedInventory.getInstance().updateInventoryFromServer();
                MyTeamHolder.getInstance().expire();
            }
            return result;
        } catch (ConnectivityException e) {
            showError(R.string.warn_connectivity);
        }
        return 0;
    }

    /**
     * Linear search over the current list by id; returns an empty string when no item has that id.
     */
    private String getShopItemName(int id) {
        for (ShopItem si : shopItems) {
            if (si.getId() == id) {
                return si.getName();
            }
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupLayout(inflater, R.layout.fragment_shop, container);
    }

    /**
     * Gives the button whose tag equals currentFilter the selected background and all others the
     * plain one, and registers this fragment as their click listener; runs on resume and after
     * every filter change.
     */
    private void setButtons() {
        for(int i=0; i<FILTER_BUTTONS.length; i++) {
            Button b = (Button) getFragmentView().findViewById(FILTER_BUTTONS[i]);

            b.setBackgroundResource(!currentFilter.equals(b.getTag())?R.drawable.tabbg1:R.drawable.tabbg1sel);

            b.setOnClickListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setButtons();
    }

    /**
     * Runs the purchase off the UI thread. On failure the hidden buy button is made visible again
     * through v.post, because views may only be changed on the UI thread. On success "$n" in the
     * message is replaced by the highlighted item name, then the activity reloads the team and
     * this fragment updates.
     */
    public void buyShopItem(final View v, final Integer item) {
        executeInBackground(new Runnable() {

            @Override
            public void run() {
                int result = buyShopItem(item);
                if (result <= 0) {
                    showError(R.string.couldnotbuy);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    String text = v.getResources().getString(R.string.shopmessage);
                    text = text.replace("$n", GUITools.addFontTagHighlight(getShopItemName(item)));
                    showTextEvent(text);

                    myActivity.loadTeam();
                    myActivity.update();

                    update();
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        // A tap on the filter that is already selected does not return here; it falls through to
        // the buy check below, which ignores it because the view id is not the buy button's.
        for (String filter : FILTERS) {

            if (filter.equals(v.getTag())) {
                if (!currentFilter.equals(filter)) {

                    currentFilter = filter;

                    updateUI();
                    setButtons();
                    return;
                }

            }
        }
        if (R.id.ButtonBuyShopItem == v.getId()) {
            // Hidden at once so it cannot be tapped again while the purchase is pending;
            // buyShopItem shows it again on failure.
            v.setVisibility(View.INVISIBLE);
            Integer shopItem = (Integer) v.getTag(R.id.TAGKEY_ITEM);
            if (shopItem != null) {

                // Only the first item with this id and a positive upkeep counts; items without
                // upkeep are bought without a prompt.
                int upkeep = 0;
                for (ShopItem i : shopItems) {
                    if (shopItem == i.getId() && i.getUpkeep()>0) {
                        upkeep = i.getUpkeep();
                        break;
                    }
                }
                // Items with upkeep need confirmation, with "$u" replaced by the formatted upkeep.
                // No handler is passed for No, so declining leaves the button visible.
                if (upkeep>0) {
                    String message = myActivity.getString(R.string.shop_upkeep_sure).replace("$u", GUITools.formatPrice(upkeep));
                    final Integer shopItemId = shopItem;
                    final View buyButton = v;
                    // Shown while the dialog asks; hidden again once the purchase is confirmed.
                    buyButton.setVisibility(View.VISIBLE);
                    DialogTools.showYesNoDialog(myActivity,message, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            buyButton.setVisibility(View.INVISIBLE);
                            buyShopItem(buyButton, shopItemId);

                        }
                    },null);
                } else {
                    buyShopItem(v, shopItem);
                }
            }
        }
    }

    @Override
    protected void update() {
        try {
            // If a fetch throws, any value not yet fetched keeps its previous contents and the
            // base update still runs.
            shopItems = ShopHolder.getInstance().get();

            icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        } catch (ConnectivityException e) {
            showError(R.string.warn_connectivity);
        }


        super.update();
    }


    @Override
    public void onNotificationMessage(Message message) {
        if (myActivity == null)
            return;

        // Shop reloads start a full asynchronous update; every other message goes to the base
        // class.
        if (message.what == EventType.RELOAD_SHOP) {
            updateAsync();
        } else {
            super.onNotificationMessage(message);
        }
    }
    @Override
    protected void updateUI() {
        // getInt returns 0 when "focus" is absent. The first redraw that finds the focused item
        // switches to its category.
        Bundle args = getArguments();
        // Until a matching item is found, focusShopitem is read again from the arguments on each
        // redraw, so a focus id that matches no item is retried every time.
        if (args != null && !focusApplied) {
            int focus = args.getInt("focus");
            focusShopitem = focus;
            for (ShopItem item : shopItems) {
                if (item.getId() == focusShopitem) {
                    currentFilter = item.getCategory();
                    focusApplied = true;
                    break;
                }
            }
        }
        ViewGroup v = (ViewGroup) getFragmentView().findViewById(R.id.container1);

        v.removeAllViews();

        // Each shown item fades in 50 ms after the one before: the third shown item (i = 2) starts
        // after 100 ms.
        int i = 0;
        for (ShopItem item : shopItems) {
            if (item.getCategory().equals(currentFilter)) {
                ShopItemViewProvider p = new ShopItemViewProvider(myActivity, icu, item, new AnimatedButtonListener(myActivity, this));
                View view = p.createView(getInflater());

                Animation fadeIn = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
                fadeIn.setStartOffset(i * 50);
                i++;
                view.startAnimation(fadeIn);

                // The focused item goes to index 0 with an orange frame, while its fade offset
                // still follows list order.
                if (item.getId() == focusShopitem) {
                    v.addView(view,0);
                    view.setBackgroundResource(R.drawable.round_box_background_frame_orange_opaque);
                } else {
                    v.addView(view);
                }
            }

        }

        super.updateUI();
    }

}
