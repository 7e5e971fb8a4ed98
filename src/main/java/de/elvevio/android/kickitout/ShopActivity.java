/*
 * Shows the shop as swipeable tabs, one list per page name in pages; the page set depends on
 * whether the current scenario allows ICU. ShopPagerAdapter builds each page's list and adapter,
 * loads the shop items in a background task, and then, back on the handler, configures the adapter
 * and registers it in adapters under its page name. RELOAD_SHOP notifications reload the items and
 * reconfigure every registered adapter, and payment info updates redraw only the packs adapters.
 * The index of the selected tab is saved as a setting on each selection and restored in updateUI.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import de.elvevio.android.kickitout.adapter.PacksAdapter;
import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener, BasePaymentManager.OnUpdatePaymentInfoListener {

    /**
     * Set from the inventory cache in update(); updateUI reads it to colour the cash red and show
     * the debt row.
     */
    private boolean hasDebt;
    private ViewPager pager;
    /**
     * Created while the activity is constructed, so posted tasks run on the UI thread; background
     * loads use it to touch adapters and views.
     */
    private Handler handler = new Handler();
    private ShopPagerAdapter pagerAdapter;
    private String[] pages;
    /**
     * Keyed by page name, and filled only once a page's background load has finished, so a reload
     * skips pages that are not loaded yet.
     */
    private Map<String, ArrayAdapter> adapters = new HashMap<>();
    private List<Extension> yourExtensions;
    /**
     * Number of inventory entities of type "ICU", refreshed in update() and on RELOAD_SHOP; it is
     * shown in TextViewIcu and passed to each ShopItemAdapter.
     */
    private int icu = 0;
    private static final String SETTING_LAST_SHOP_PAGE = "last_shop_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);

        pages = currentScenarioAllowsIcu() ? Settings.SHOP_PAGES : Settings.SHOP_PAGES_NON_PREMIUM;

        pagerAdapter = new ShopPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Registered so that onPageSelected can persist the chosen tab.
        pager.setOnPageChangeListener(this);

        PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);

        this.bindActivity(this.findViewById(R.id.getFreeICU), PromotionActivity.class);

        // The payment manager is prepared and listened to only in this mode; onUpdatePaymentInfo
        // depends on this registration.
        if(isKng()) {
            this.paymentManager.prepare();
            this.paymentManager.setOnUpdatePaymentInfoListener(this);
        }
    }

    /**
     * In a scenario without ICU the packs page gets two empty lists and shows nothing; otherwise
     * it uses extensionInfos and yourExtensions as last fetched in instantiateItem.
     */
    private void configurePacksAdapter(PacksAdapter panAdapter) {
        if(currentScenarioAllowsIcu()) {
            panAdapter.setExtensions(extensionInfos, yourExtensions);
            panAdapter.setPaymentManager(this.paymentManager);
            Log.d("KiO", "extension count " + extensionInfos.size());
            this.paymentManager.setAvailableExtensionsIds(extensionInfos);
        } else {
            panAdapter.setExtensions(Collections.emptyList(),  Collections.<Extension>emptyList());
        }
    }

    private void configureShopItemAdapter(ShopItemAdapter adapter, List<ShopItem> items, String filter) {
        // The page name doubles as the filter, so each shop tab shows only its own subset of the
        // shared item list.
        adapter.setShopItems(filterShopItems(items, filter));
        adapter.setIcu(icu);
    }

    @Override
    protected void onNotificationMessage(Message o) {
        // The cash and prestige labels refresh at once, while the item list and ICU count are
        // fetched off the UI thread and handed to one posted task per page.
        if (o.what == EventType.RELOAD_SHOP) {
            this.updateUI();
            Log.d("KiO", "reloading shop...");
            hideTutorialOverlay();
            executeInBackground(() -> {
                try {

                    final List<ShopItem> items = ShopHolder.getInstance().get();
                icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
                for (int i=0; i<pages.length; i++) {
                    final String page = pages[i];
                    handler.post(() -> {
                        final ArrayAdapter adapter = adapters.get(page);
                        // A page whose load has not finished is skipped here; its own
                        // instantiateItem load will configure it.
                        if(adapter == null)
                            return;
                        if(adapter instanceof ShopItemAdapter)
                            configureShopItemAdapter((ShopItemAdapter)adapter, items, page);
                        else if(adapter instanceof PacksAdapter)
                            configurePacksAdapter((PacksAdapter)adapter);
                        // Repeated for every page, but it always writes the same ICU count
                        // computed above.
                        fillTextView(R.id.TextViewIcu, Integer.toString(icu));
                    });
                }
                }catch (ConnectivityException e){
                    // Runs inside the background task, so the warning has to go through the
                    // handler variant.
                    showConnectivityWarningUsingHandler();
                }
            });
        }
        // Inventory changes, including new extension items, reach the shop through the generic
        // asynchronous refresh.
        if (o.what == EventType.RELOAD_INVENTORY) {
            updateAsync();
        }
        if (o.what == EventType.NEW_ITEM_EXT) {
            updateAsync();
        }
        super.onNotificationMessage(o);
    }

    @Override
    public void updateUI() {
        TextView TextViewMainMenuCash = (TextView) findViewById(R.id.TextViewMainMenuCash);
        TextViewMainMenuCash.setText(GUITools.formatPrice(team.getCash()));
        if (hasDebt) {
            TextViewMainMenuCash.setTextColor(GUITools.KIO_RED_INT);
            showView(R.id.llDebt);
        } else {
            TextViewMainMenuCash.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
            vanishView(R.id.llDebt);
        }
        TextView TextViewMainMenuPrestige = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
        TextViewMainMenuPrestige.setText(Integer.toString(team.getPrestige()));

        fillTextView(R.id.TextViewIcu, Integer.toString(icu));

        // Runs on every updateUI, including each RELOAD_SHOP, so the pager returns to the saved
        // tab; index 3 is used when no tab was saved yet.
        pager.setCurrentItem(getIntSettingDefault(SETTING_LAST_SHOP_PAGE, 3));
        super.updateUI();
    }

    /**
     * Creates a fresh ListView and adapter for each page instance and saves no pager state.
     */
    private class ShopPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The list is added empty; its adapter is attached only after the background load
            // posts back, so a failed load leaves the page blank.
            ListView lv = new ListView(ShopActivity.this);
            // A zero cache colour hint keeps the list background transparent while it scrolls.
            lv.setCacheColorHint(0);
            lv.setSelector(ShopActivity.this.getResources().getDrawable(R.drawable.list_selector_background));
            final ArrayAdapter adapter = createAdapter(pages[position]);
            executeInBackground(() -> {
                try {
                    List<ShopItem> items = ShopHolder.getInstance().get();
                    // Extension data is refreshed only in this mode, so configurePacksAdapter
                    // otherwise works with whatever extensionInfos already held.
                    if(isKng()) {
                        extensionInfos = getExtensionInfos();
                        yourExtensions = getYourExtensions();
                    }
                    handler.post(() -> {
                            if(adapter instanceof ShopItemAdapter)
                                configureShopItemAdapter((ShopItemAdapter)adapter, items, pages[position] );
                            else if(adapter instanceof PacksAdapter)
                                configurePacksAdapter((PacksAdapter)adapter);
                            lv.setAdapter(adapter);
                            // Replaces any adapter stored earlier under the same page name, so
                            // reloads and payment updates reach the page's newest list.
                            adapters.put(pages[position], adapter);
                        });
            }catch (ConnectivityException e){
                showConnectivityWarningUsingHandler();
            }
            });
            // The ListView itself is the page key, which isViewFromObject checks by identity.
            container.addView(lv, 0);

            return lv;
        }

        private ArrayAdapter createAdapter(String page) {
            ArrayAdapter a;
            // Only the page named "packs" (in any case) lists extension packs; every other page is
            // a shop item list that starts empty.
            if("packs".equalsIgnoreCase(page)) {
                    a = new PacksAdapter(ShopActivity.this, R.layout.getpacks_row);
            } else {
                a = new ShopItemAdapter(ShopActivity.this, R.layout.shoprow, new ArrayList<ShopItem>());
            }
            return a;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Looks up a string named after the page, e.g. "Packs" becomes
            // "inventoryfilter_packs".
            return getString("inventoryfilter_" + pages[position].toLowerCase());
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager restores nothing, and every page is rebuilt and
            // reloaded.
            return null;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setIntSetting(SETTING_LAST_SHOP_PAGE, position);
    }


    @Override
    public void onUpdatePaymentInfo() {
        // Only packs adapters show payment data, so only they are redrawn; pages not yet
        // registered are skipped.
        for (int i=0; i<pages.length; i++) {
            final String page = pages[i];
            final ArrayAdapter adapter = adapters.get(page);
            if(adapter instanceof PacksAdapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void update() {
        // Runs before the superclass update, so hasDebt and icu are current when updateUI later
        // reads them.
        hasDebt = CachedInventory.getInstance().hasDebt();
        icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        super.update();
    }

}
