/*
 * Shows the cached inventory as one swipeable list page per entry of Settings.INVENTORY_TYPES and
 * lets the user open, and then use, an item. update() reads the item list, the Academy entity and
 * the Rookie Point count from CachedInventory before calling the base update. updateUI() rebuilds
 * the pager, refills every list adapter still tracked in the adapters map and refreshes the empty
 * hint and total upkeep. Using an item goes through InventoryEntityActivator. On success it polls
 * events, reloads the data and, for a Tournament Ticket, opens the tournament organizer.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.RookieContractDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventoryActivity extends BaseKickitoutActivity  implements ViewPager.OnPageChangeListener {

	/**
	 * Sets the adapter's filter string and a new visualizer, then notifies the list so it redraws
	 * with the filter applied.
	 */
	protected void applyInventoryFilter(InventoryAdapter a, String filter) {
		a.setCurrentFilter(filter);
		a.setInventoryFilter(new InventoryItemVisualizer(null, null));
		a.notifyDataSetChanged();
	}

	/**
	 * Setting key for the last selected pager position. onPageSelected writes it and updateUI
	 * restores it.
	 */
	public static final String SETTING_LAST_INVENTORY_PAGE = "INVENTORY_FILTER";
	private InventoryEntityActivator activator;

	
	private List<InventoryEntity> inventory;
    private InventoryEntity academy;
	private int rookieTalents;

    private ViewPager pager;
	private InventoryPagerAdapter pagerAdapter;
	/**
	 * Maps each list adapter that is attached to a live pager page to that page's index in
	 * Settings.INVENTORY_TYPES. instantiateItem adds entries and destroyItem removes them, so
	 * updateUI only refreshes pages that exist.
	 */
	private Map<InventoryAdapter,Integer> adapters = new HashMap<>();
	/**
	 * Runnable returned by the detail dialog. It is run on the UI thread at the end of every
	 * updateUI once a detail dialog has been opened.
	 */
	private Runnable updateDlgRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);
		PagerTabStrip tabStrip = ((PagerTabStrip) findViewById(R.id.pagerTabStrip));
		tabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
		activator = new InventoryEntityActivator(this);
	}

	/**
	 * Passed to the detail dialog. use() hands the item to the activator and returns 1 at once,
	 * before activation ends; the real result arrives later in onActivated.
	 */
	private InventoryEntityUseListener listener = new InventoryEntityUseListener() {
		
		@Override
		public int use(InventoryEntity inventoryEntityActuallyUsed, int choiceId, String choiceStr, Runnable onFinish) {
			activator.activate(inventoryEntityActuallyUsed, new InventoryEntityActivator.ActivationListener() {

				@Override
				public void onActivated(InventoryEntity entity, int result) {
					// A positive result counts as success. Events are polled and the data reloaded
					// on the calling thread before any UI work is posted. onFinish is posted
					// whatever the result.
					if (result > 0) {
						pollAndHandleEventsNow();
						update(); // call on this thread
						runOnUiThread(() -> {
                            if (entity.getPhysicalEntityType().equals("Tournament Ticket")) {
                                Intent intent = new Intent(InventoryActivity.this, OrganizeTournamentActivity.class);
                                startActivity(intent);
                            }
                        });
					}
					runOnUiThread(onFinish);
				}
			}, choiceId, choiceStr);
			return 1;
		}
	};

	@Override
	protected void onNotificationMessage(Message m) {
		super.onNotificationMessage(m);
		EventType what = m.what;
		if (what == EventType.NEW_ITEM || what == EventType.NEW_ITEM_EXT || what == EventType.RELOAD_TEAM
				|| what == EventType.RELOAD_INVENTORY) {
			updateAsync();
		}
	}

	@Override
	protected void onListItemClick(final ListView l, View view, int position, long id) {

		// Rows carry their item as a view tag; clicks on views without that tag are ignored.
		InventoryEntity item = (InventoryEntity) view.getTag(R.id.TAGKEY_ITEM);
		if (item != null) {
			// A Rookie Contract only gets its own dialog when an Academy exists. Without one, the
			// chain falls through and the generic detail dialog opens instead.
			if ("Rookie Contract".equals(item.get("pet")) && academy != null) { // Rookie Contract
				RookieContractDialog.showRookieContractDialog(InventoryActivity.this, item, rookieTalents, this::updateAsync, getTeam().getPrestige());
            } else if (isKng() && "Scout".equals(item.get("pet")) && item.getOpt3() < 0L) {
                DialogTools.showScoutsPlayerOfferList(InventoryActivity.this, item);
            } else {
				updateDlgRunnable = DialogTools.showInventoryDetailDialog(InventoryActivity.this, item, listener);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		setIntSetting(SETTING_LAST_INVENTORY_PAGE, position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void update() {
        // Fields must be filled before super.update(), since updateUI reads inventory and the
        // adapters read it through setInventoryEntities.
        inventory = CachedInventory.getInstance().getInventory();
        academy = CachedInventory.getInstance().findInventoryEntityByType("Academy");
		rookieTalents = CachedInventory.getInstance().countInventoryEntityByType("Rookie Point");
		super.update();
	}

	@Override
	protected void updateUI() {

		// A new pager adapter is built on each refresh, and the saved page index is restored on
		// it.
		pagerAdapter = new InventoryPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(getIntSetting(SETTING_LAST_INVENTORY_PAGE));
		pager.setOnPageChangeListener(this);

		for (InventoryAdapter a : adapters.keySet()) {
			a.setInventoryEntities(inventory);
			// The map value is the page index, which selects that page's inventory type as the
			// filter.
			applyInventoryFilter(a, Settings.INVENTORY_TYPES[adapters.get(a)]);
			a.notifyDataSetChanged();
		}
		((TextView)findViewById(R.id.TextViewInventoryEmpty)).setVisibility(inventory.size() == 0 ? View.VISIBLE : View.GONE);

		((TextView)findViewById(R.id.TextViewTotalUpkeep)).setText(getString(R.string.total_upkeep)+": "+GUITools.formatPrice(CachedInventory.getInstance().calcTotalUpkeep()));

		if (updateDlgRunnable != null) {
			runOnUiThread(updateDlgRunnable);
		}
	}

	/**
	 * Builds one ListView page per inventory type. Pages are matched to views by identity, and no
	 * pager state is saved.
	 */
	private class InventoryPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
			// Dropping the list's adapter from the map keeps updateUI from refreshing pages that
			// are gone.
			adapters.remove(((ListView) view).getAdapter());
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return Settings.INVENTORY_TYPES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title comes from a string resource named after the lower-cased type.
			// Locale.ENGLISH keeps the case mapping the same on devices with other locales.
			return getString("inventoryfilter_"+Settings.INVENTORY_TYPES[position].toLowerCase(Locale.ENGLISH));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListView v = new ListView(InventoryActivity.this);
			v.setCacheColorHint(0);
			v.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			v.setOnItemClickListener(InventoryActivity.this);
			// The adapter starts with an empty list, then gets the shared inventory and this
			// page's filter before it is registered in the map.
			InventoryAdapter a = new InventoryAdapter(InventoryActivity.this, R.layout.inventoryrow, new ArrayList<>());
			a.setInventoryEntities(inventory);
			applyInventoryFilter(a, Settings.INVENTORY_TYPES[position]);
			adapters.put(a, position);
			v.setAdapter(a);
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}
	}
}
