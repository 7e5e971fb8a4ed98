/*
 * Lists players on the transfer market in a pager with one list page per transfer-list mode,
 * dropping the last mode when the scenario does not allow ICU. onCreate builds one adapter per
 * mode and stores it in a map keyed to its page position, which the pager adapter then reuses. The
 * search dialog and the first updateUI() call updateTransferlist, which resets paging, saves the
 * search parameters and starts an asynchronous load. The loader fills the shared master list
 * through addPlayer/clear and calls notifyChanged and notifyThereIsMore to push results into every
 * adapter. "Show more" clicks raise the offset by LOAD_TL_COUNT and load the next chunk with the
 * same parameters.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TransferlistSearchDialog;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransferlistActivity extends BaseKickitoutActivity implements
		PlayerlistUpdater, View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Creates one ListView per page on demand and attaches the adapter registered for that
	 * position; it keeps no state of its own to save or restore.
	 */
	private class TransferListPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		private final boolean withPremium;

		public TransferListPagerAdapter(boolean withPremium) {
			this.withPremium = withPremium;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			// Without premium the count is one smaller, so the last entry of TRANSFERLIST_MODES
			// never gets a page.
			return Settings.TRANSFERLIST_MODES.length - (withPremium ? 0 : 1);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The mode string, lower-cased with a fixed locale, is the key used to look up the
			// page title.
			return getString(Settings.TRANSFERLIST_MODES[position]
					.toLowerCase(Locale.ENGLISH));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListView lv = new ListView(TransferlistActivity.this);
			lv.setCacheColorHint(0);
			lv.setSelector(getResources().getDrawable(
					R.drawable.list_selector_background));
			ArrayAdapter adapter = null;
			// Looks up the adapter already mapped to this position; a fresh one is created only
			// when none is found.
			for (Map.Entry<ArrayAdapter, Integer> e : adapters.entrySet()) {
				if (e.getValue() == position) {
					adapter = e.getKey();
				}
			}
			if (adapter == null) {
				if ("tlist_type_premium"
						.equalsIgnoreCase(Settings.TRANSFERLIST_MODES[position]))
					adapter = new TransferListAdapter(TransferlistActivity.this, 0, 0, true);
				else
					adapter = new TransferListAdapter(TransferlistActivity.this, 0, 0, false);
			}
			if (adapter instanceof TransferListAdapter) {
				final TransferListAdapter tla = (TransferListAdapter) adapter;
				setTransferlistMode(
						tla,
						Settings.TRANSFERLIST_MODES[position]);
				tla.setDetailClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.showmore) {
							// Paging: the offset grows by LOAD_TL_COUNT per click, so after two
							// clicks the next load starts at 40.
							offset += LOAD_TL_COUNT;
							showView(R.id.progress1);
							loadTransferlistAsync(params, LOAD_TL_COUNT,
									offset, TransferlistActivity.this);
						} else {
							Player p = (Player) v.getTag(R.id.TAGKEY_PLAYER);
							Intent intent = new Intent(
									TransferlistActivity.this,
									PlayerDetailActivity.class);
							intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER
									.name());
							intent.putExtra("playerId", p.getId());
							intent.putExtra("playerAuctionFactor",
									p.getAuctionFactor());
							startActivity(intent);
						}
					}
				});

				lv.setOnItemClickListener(TransferlistActivity.this);
			}
			// Records the adapter under its position so later lookups and notifyChanged reach the
			// same adapter the ListView uses.
			adapters.put(adapter, position);
			lv.setAdapter(adapter);
			container.addView(lv, 0);
			return lv;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Number of entries requested per load, and the step by which the offset advances.
	 */
	private static final int LOAD_TL_COUNT = 20;

	private boolean hasDebt;

	private int icu;

	/**
	 * Start index of the next chunk; updateTransferlist resets it to 0 for every new search.
	 */
	private int offset = 0;

	private ViewPager pager;
	private TransferListPagerAdapter pagerAdapter;

	PlayerSearchParams params = new PlayerSearchParams();

	/**
	 * Shared result list filled by the loader; every TransferListAdapter is handed this same list
	 * in notifyChanged.
	 */
	private List<TransferlistEntry> masterTransferlistPart = new ArrayList<TransferlistEntry>();
	/**
	 * Maps each list adapter to its pager position; filled in onCreate and again whenever a page
	 * is instantiated.
	 */
	private Map<ArrayAdapter, Integer> adapters = new HashMap<ArrayAdapter, Integer>();

	/**
	 * Set when the screen is created or a NEW_PLAYER event arrives, so the next updateUI() runs
	 * exactly one search.
	 */
	private boolean firstRun = false;

	@Override
	public void addPlayer(TransferlistEntry entry) {
		masterTransferlistPart.add(entry);
	}

	@Override
	public void clear() {
		masterTransferlistPart.clear();
	}

	@Override
	public void notifyChanged() {
		// The loader may call in from another thread, so adapter changes and hiding the progress
		// view are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ArrayAdapter ta : adapters.keySet()) {
					if (ta instanceof TransferListAdapter) {
						((TransferListAdapter) ta)
								.setMasterTransferlistPart(masterTransferlistPart);
					}
					ta.notifyDataSetChanged();
				}
				vanishView(R.id.progress1);
			}
		});
	}

	@Override
	public void notifyThereIsMore(boolean thereIsMore, boolean isPremium) {
		for (ArrayAdapter a : adapters.keySet()) {
			if (a instanceof TransferListAdapter) {
				TransferListAdapter tla = (TransferListAdapter) a;
				// Only adapters whose premium flag matches the loaded list get the "there is more"
				// state.
				if (tla.isPremium() == isPremium)
					tla.setThereIsMore(thereIsMore);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSearch) {
			TransferlistSearchDialog.createAndShow(this, params,
					this::updateTransferlist);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transferlist);

		pagerAdapter = new TransferListPagerAdapter(currentScenarioAllowsIcu());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		PagerTabStrip pts = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		pts.setTabIndicatorColorResource(R.color.kio_highlight);
		// Opens on the last selected tab, which onPageSelected stores under the same setting key.
		pager.setCurrentItem(getIntSetting("TRANSFERLIST_TYPE"));
		pager.setOnPageChangeListener(this);

		findViewById(R.id.progress1).setVisibility(View.GONE);

		findViewById(R.id.buttonSearch).setOnClickListener(
				new AnimatedButtonListener(this, this));
		// Pre-creates an adapter per mode, including the premium one even when its page is hidden,
		// so notifications have targets before any page is shown.
		for (int i = 0; i < Settings.TRANSFERLIST_MODES.length; i++) {
			boolean premium = "tlist_type_premium"
					.equalsIgnoreCase(Settings.TRANSFERLIST_MODES[i]);
			TransferListAdapter adapter = new TransferListAdapter(this, 0, 0, premium);
			setTransferlistMode(adapter, Settings.TRANSFERLIST_MODES[i]);
			adapters.put(adapter, i);
		}
		// Restores the saved search parameters before the first search that updateUI() triggers.
		loadSearchParams("", params, null);
		firstRun = true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (v.getId() == R.id.showmore) {
			offset += LOAD_TL_COUNT;
			showView(R.id.progress1);
			loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
		}
	}

	@Override
	protected void onNotificationMessage(
			final Message message) {
		if (message.what == EventType.NEW_PLAYER) {
			// A new player causes the list to be searched again on the next UI update.
			firstRun = true;
			updateAsync();
		}
		super.onNotificationMessage(message);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// we do nothing here
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// we do nothing here
	}

	@Override
	public void onPageSelected(int arg0) {
		setIntSetting("TRANSFERLIST_TYPE", arg0);
	}

	protected void setTransferlistMode(TransferListAdapter trAdapter,
			String mode) {
		trAdapter.setMode(mode);
		trAdapter.notifyDataSetChanged();
	}

	@Override
	protected void update() {
		// Debt and ICU state are read from the cached inventory, and the shop data is fetched so
		// that getCached() in updateTransferlist has data; connectivity errors here are ignored.
		hasDebt = CachedInventory.getInstance().hasDebt();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
		try {
			ShopHolder.getInstance().get();
		} catch (ConnectivityException e) {
		}
		super.update();
	}

	/**
	 * Starts a new search: the offset returns to 0, the parameters are saved, the transfer lists
	 * are cleared and the first LOAD_TL_COUNT entries are requested. The return value is always 1.
	 */
	protected Integer updateTransferlist(
			PlayerSearchParams aParams) {
		offset = 0;
		params = aParams;
		saveSearchParams("", params);
		for (ArrayAdapter a : adapters.keySet()) {
			if (a instanceof TransferListAdapter) {
				TransferListAdapter ta = (TransferListAdapter) a;
				ta.clear();
			} else if (a instanceof ShopItemAdapter) {
				ShopItemAdapter sia = (ShopItemAdapter) a;
				sia.setShopItems(filterShopItems(ShopHolder.getInstance()
						.getCached(), "player"));
				sia.setIcu(icu);
			}
		}

		showView(R.id.progress1);
		loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
		return 1;
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		((TextView) findViewById(R.id.TextViewTransferlistCash))
				.setText(GUITools.formatPrice(team.getCash()));
		((TextView) findViewById(R.id.TextViewTransferlistIcu)).setText(Integer
				.toString(icu));
		String tip = "";
		if (isKng()) {
			tip = getString(R.string.transferlistMaxStrengthInfo);
			// Both $q and $r are replaced by the average player quality and $p by 0; with an
			// average of 45 they become 45, 0 and 45.
			int buyMax = 0 + MyPlayersHolder.getInstance().calcAveragePlayerQ();
			int playMax = 0;
			int buyReserve = MyPlayersHolder.getInstance().calcAveragePlayerQ()+0;
			tip = tip.replace("$q", Integer.toString(buyMax));
			tip = tip.replace("$p", Integer.toString(playMax));
			tip = tip.replace("$r", Integer.toString(buyReserve));

			showView(R.id.containerPersonalities);
			fillPersonalitiesInfo(findViewById(R.id.containerPersonalities));
		}

		((TextView) findViewById(R.id.TextViewTransferlistInfo)).setText(tip);

		if (hasDebt) {
			showView(R.id.llDebt);
		} else {
			vanishView(R.id.llDebt);
		}
		// The extra is removed before opening the dialog, so it appears once per intent; in that
		// case the first-run search is not started here.
		if (getIntent().getBooleanExtra("SHOW_DIALOG", false)) {
			getIntent().removeExtra("SHOW_DIALOG");
			TransferlistSearchDialog.createAndShow(this, params,
					this::updateTransferlist);
		} else {
			if (firstRun) {
				updateTransferlist(params);
				firstRun = false;
			}
		}
	}

}
