/*
 * Shows the team's finances in a swipeable pager, with pages for the transaction list, season
 * finances (non-Kng only), sponsoring inventory and sponsoring offers (Kng only). update() pulls
 * transactions, inventory, shop items and the ICU count from the shared holder singletons into
 * fields. updateUI() then pushes those fields into the adapters and fills the summary labels and
 * the cash graph. Sponsoring items open a detail dialog, and using an item goes through
 * InventoryEntityActivator; a positive result triggers an immediate refresh. Inventory and shop
 * reload events also start a fresh asynchronous update.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jjoe64.graphview.GraphView;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.adapter.ListPagerAdapter;
import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.adapter.TransactionsAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.storage.StatisticsStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class TransactionsActivity extends BaseKickitoutActivity {
	/**
	 * Types of pets that constitute sponsoring. Sponsoring has its own tab.
	 */
	private static final String[] SPONSORING_PETS = { "Campaign",
			"Sponsor Contract", "Sponsor Event" };

	/**
	 * Start as empty lists so the adapters have something to show before the first update() has
	 * filled them.
	 */
	private List<Transaction> transactions = Collections.emptyList();
	private List<Transaction> seasonFinances = Collections.emptyList();
	/**
	 * Number of ICU inventory entities, counted in update() and passed to the shop adapter so
	 * offers can be judged against it.
	 */
	private int icu;
	private List<ShopItem> shopItems;
	private ShopItemAdapter shopAdapter;
	private TransactionsAdapter transactionsAdapter;
	private TransactionsAdapter seasonFinancesAdapter;
	private InventoryAdapter inventoryAdapter;
	private List<InventoryEntity> inventory;
	private String shopItemCategory;
	private ViewPager pager;
	private ListPagerAdapter pagerAdapter;
	private InventoryEntityActivator activator;
	private GraphView graphView;
	/**
	 * Refresh callback returned by the inventory detail dialog; updateUI() runs it so an open
	 * dialog reflects reloaded data.
	 */
	private Runnable updateDlgRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transactions);

		pager = (ViewPager) findViewById(R.id.pager);
		transactionsAdapter = new TransactionsAdapter(this,
				R.layout.transactionsrow, new ArrayList<Transaction>());
		seasonFinancesAdapter = new TransactionsAdapter(this,
				R.layout.financerow, new ArrayList<Transaction>());
		graphView = (GraphView) findViewById(R.id.graph);

		pagerAdapter = new ListPagerAdapter(this, this);
		pagerAdapter.addPage(transactionsAdapter, getString(R.string.transactions), null);

		// Page order depends on the mode: non-Kng gives transactions, season and sponsors, while
		// Kng gives transactions, sponsors and offers.
		if (!isKng()) {
			vanishView(R.id.TextViewTotalPlayerSalary);
			vanishView(R.id.TextViewTotalSponsoring);
			pagerAdapter.addPage(seasonFinancesAdapter,
					getString(R.string.season), null);
		}

		// show only sponsoring pets
		inventoryAdapter = new InventoryAdapter(this, R.layout.inventoryrow,
				new ArrayList<InventoryEntity>());
		// Only the entity type is matched against SPONSORING_PETS; subtype and extra are ignored,
		// so every subtype of a campaign or sponsor type is listed.
		inventoryAdapter.setInventoryFilter((type, subtype, extra) ->
				Arrays.asList(SPONSORING_PETS).contains(type));
		pagerAdapter.addPage(inventoryAdapter, getString(R.string.sponsors), null);

		if (isKng()) {
			shopAdapter = new ShopItemAdapter(this, R.layout.shoprow,
					new ArrayList<ShopItem>());
			shopAdapter.setBuyStringResId(R.string.signup);
			pagerAdapter.addPage(shopAdapter, getString(R.string.offers), null);
			// Category key used by filterShopItems in updateUI() to keep only sponsoring offers on
			// the offers page.
			shopItemCategory = "sponsoring";
			vanishView(R.id.TextViewMainMenuCashPerMatch);
		}

		activator = new InventoryEntityActivator(this);

		pager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position,
			long id) {
		// Only rows carrying an inventory entity in their tag open the detail dialog; clicks on
		// other rows are ignored.
		InventoryEntity item = (InventoryEntity) v.getTag(R.id.TAGKEY_ITEM);
		if (item != null) {
			updateDlgRunnable = DialogTools.showInventoryDetailDialog(this, item, listener );
		}
	}

	@Override
	protected void onNotificationMessage(
			final Message message) {
		// Either reload event triggers the same full asynchronous update, since update() refetches
		// inventory and shop data together.
		if (message.what == EventType.RELOAD_INVENTORY) {
			updateAsync();
		}
		if (message.what == EventType.RELOAD_SHOP) {
			updateAsync();
		}
		super.onNotificationMessage(message);
	}

	private InventoryEntityUseListener listener = new InventoryEntityUseListener() {
		@Override
		public int use(final InventoryEntity entity, int amount, String itemName,
				final Runnable onAfterUse) {
			// Activation reports back through the callback; only a positive result polls pending
			// events and reloads data, but onAfterUse runs on the UI thread in every case.
			activator.activate(entity, (usedEntity, result) -> {
				if (result > 0) {
					pollAndHandleEventsNow();
					update();
				}
				runOnUiThread(onAfterUse);
			}, amount, itemName);
			// Returns 1 immediately, before activation has finished, whatever its outcome.
			return 1;
		}
	};

	@Override
	protected void update() {
		try {
			// If any call here throws ConnectivityException, the fields after it keep their
			// previous values and a warning is shown instead.
			transactions = TransactionsHolder.getInstance().get();
			inventory = CachedInventory.getInstance().getInventory();
			shopItems = ShopHolder.getInstance().get();
			icu = CachedInventory.getInstance().countInventoryEntityByType(
					"ICU");
			// Season totals are derived from the transactions just fetched, so this must come
			// after the transactions assignment.
			seasonFinances = Tools.collectSeasonFinances(transactions);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		transactionsAdapter.setTransactions(transactions);
		seasonFinancesAdapter.setTransactions(seasonFinances);
		inventoryAdapter.setInventoryEntities(inventory);
		if (isKng()) {
			shopAdapter.setShopItems(filterShopItems(shopItems, shopItemCategory));
			shopAdapter.setIcu(icu);

			//neue grafik des kontoverlaufes
			StatisticsStorage storage = new StatisticsStorage(this, team
					.getScenario());
			DataPoint[] arr = storage.readAsDataPoints("cash");
			// The graph is filled only when at least three data points exist; otherwise its
			// visibility and series are left unchanged.
			if (arr.length > 2) {
				LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(
						arr);
				graphView.setVisibility(View.VISIBLE);
				graphView.removeAllSeries();
				graphView.addSeries(series);
				// Manual bounds with the maximum set to the last x value stop the viewport from
				// extending past the recorded data.
				graphView.getViewport().setXAxisBoundsManual(true);
				graphView.getViewport().setMaxX(series.getHighestValueX());
			}
		}
		// mein geld - links oben
		final TextView tvCash = (TextView) findViewById(R.id.TextViewMainMenuCash);
		// The balance is coloured with KIO_TEXTCOLOR_INT when the inventory reports debt and with
		// the highlight colour otherwise.
		tvCash.setText(getString(R.string.balance) + ": "
				+ GUITools.formatPrice(team.getCash()));
		tvCash.setTextColor(CachedInventory.getInstance().hasDebt() ? GUITools.KIO_TEXTCOLOR_INT
				: GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
		// mein salaere - links unten
		final TextView tvSalary = (TextView) findViewById(R.id.TextViewTotalPlayerSalary);
		long lSalary = CachedInventory.getInstance().calcTotalSalary();
		// Html.fromHtml is needed because the GUITools helpers wrap the amount in font tags.
		tvSalary.setText(Html
				.fromHtml(getString(R.string.transaction_salary)
						+ ": "
						+ GUITools.addFontTagRed(
								'-' + GUITools.formatPrice(lSalary))
						+ " /"
						+ (isKng() ? getString(R.string.season) : getString(R.string.match))));

		// infra - mitte oben
		InventoryItemVisualizer visualizer = new InventoryItemVisualizer(null, null);
		final TextView tvInfra = (TextView) findViewById(R.id.TextViewTotalInfrastructure);
		// Upkeep is summed only over entities that the visualizer accepts for the "infra" filter;
		// the personnel total below uses the same call with "personell".
		long infra = CachedInventory.getInstance().calcUpkeep(entity ->
				visualizer.acceptsPhysicalEntityType(entity.getPhysicalEntityType(), entity.getSubtype(), "infra"));
		tvInfra.setText(Html.fromHtml(getString(R.string.inventoryfilter_infrastructure)
				+ ": "
				+ GUITools.addFontTagRed('-' + GUITools.formatPrice(infra))
				+ " /" + getString(R.string.season)));

		// personelle sachen - mitte
		final TextView tvPersonell = (TextView) findViewById(R.id.TextViewTotalPersonell);
		long personell = CachedInventory.getInstance().calcUpkeep(entity ->
				visualizer.acceptsPhysicalEntityType(entity.getPhysicalEntityType(), entity.getSubtype(), "personell"));
		tvPersonell.setText(Html.fromHtml(getString(R.string.inventoryfilter_personell)
				+ ": "
				+ GUITools.addFontTagRed('-' + GUITools.formatPrice(personell))
				+ " /" + getString(R.string.season)));

		// sponsoren - rechts oben
		final TextView tvSponsoring = (TextView) findViewById(R.id.TextViewTotalSponsoring);
		long sponsor = CachedInventory.getInstance().calcTotalCampaignIncome();
		tvSponsoring.setText(Html.fromHtml(getString(R.string.transaction_sponsoring)
				+ ":  "
				+ GUITools.addFontTagGreen(" +" + GUITools.formatPrice(sponsor))
				+ " /" + getString(R.string.season)));

		final TextView tvUpkeep = (TextView) findViewById(R.id.TextViewTotalUpkeep);
		long upkeep = CachedInventory.getInstance().calcTotalUpkeep();
		// The displayed net is sponsoring minus personnel, infrastructure and salary; for example
		// 1000 − 300 − 200 − 400 gives 100, shown as "+100", and the colour flag is true only for
		// negative values.
		upkeep = sponsor - personell - infra - lSalary;
		tvUpkeep.setText(Html.fromHtml(getString(R.string.total_upkeep)
				+ ": "
				+ GUITools.addFontTagRedOrGreen(
						(upkeep > 0 ? "+" : "") + GUITools.formatPrice(upkeep),
						upkeep < 0)));

		// biz rechts unten
		TextView tvCpm = (TextView) findViewById(R.id.TextViewMainMenuCashPerMatch);
		long cpm = TransactionsHolder.getInstance().calcCashPerMatch();
		// Only positive amounts get an explicit "+"; zero and negative values are shown in red
		// without a sign.
		if (cpm > 0) {
			tvCpm.setText("+" + GUITools.formatPrice(cpm)
					+ "/" + getString(R.string.match));
		} else
			tvCpm.setText(Html.fromHtml(GUITools.addFontTagRed(GUITools.formatPrice(cpm)
					+ "/" + getString(R.string.match))));

		// Refreshes an open inventory detail dialog with the newly loaded data.
		if(updateDlgRunnable != null)
			runOnUiThread( updateDlgRunnable );

		super.updateUI();
	}

}
