/*
 * Drives the transfer list, player detail, messages and scout screens at a fixed phone size, using
 * helpers inherited from AppTestBase. The tests then compare what the screens did with what the
 * server answers: cash, squad, ICU count, player lookups and messages. Each test registers fresh
 * teams and taps the screen as a user would. Because loading and replies arrive asynchronously,
 * every check polls with a 15-second limit. Offers sent straight through TransferCsvWebservice act
 * as other teams. welcomesAndHearsOffersFor forces event polls to see the dialog and notification
 * that follow.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.PlayerSearchListAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Transfers and scouting, each opened from the main menu's popup and checked on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MarketJobsTest extends AppTestBase {

	/** the list of the "all" tab */
	private static ListView firstList(Activity a) {
		// The pager holds one ListView per mode, and child order isn't relied on.
		ViewPager pager = a.findViewById(R.id.pager);
		// Each page's adapter mode is compared with the first mode, so the right page is found
		// wherever it sits.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((TransferListAdapter) ((ListView) pager.getChildAt(i)).getAdapter()).getMode().equals(Settings.TRANSFERLIST_MODES[0]))
				return (ListView) pager.getChildAt(i);
		// Null means the pages aren't built yet; entries treats that as an empty list.
		return null;
	}

	/** the players that the list shows (its last row may be "show more") */
	/** the transfer list's first page once it has entries, laid out so that its rows exist */
	private static ListView laidOut(TransferlistActivity tl) throws InterruptedException {
		// firstList is called again on each poll, since the pages may not exist when the activity
		// opens.
		assertTrue(waitFor(() -> entries(firstList(tl)) > 0, 15000));
		ListView list = firstList(tl);
		// A ListView creates row views only during layout, so measuring and laying out make
		// getChildAt and row clicks work; the tall box leaves room for many rows.
		list.measure(0, 0);
		list.layout(0, 0, 800, 8000);
		return list;
	}

	private static int entries(ListView list) {
		if (list == null) return 0;
		TransferListAdapter adapter = (TransferListAdapter) list.getAdapter();
		// The adapter appends one "show more" row while isThereMore is true, so it is subtracted:
		// 21 items with more pending count as 20 entries.
		return adapter.getCount() - (adapter.isThereMore() ? 1 : 0);
	}

	@Test
	public void searchesTheTransferList() throws Exception {
		registerAndLogIn("Search Testers");
		TransferlistActivity tl = openFromMenu(R.string.transferlist, TransferlistActivity.class);
		// The search runs only after the unfiltered list has loaded.
		assertTrue(waitFor(() -> entries(firstList(tl)) > 0, 15000));

		tl.findViewById(R.id.buttonSearch).performClick();
		// qmin identifies the search dialog among the shown dialogs.
		Dialog search = dialogWith(R.id.qmin);
		((EditText) search.findViewById(R.id.qmin)).setText("50");
		((EditText) search.findViewById(R.id.qmax)).setText("");
		// With a min of 50 and an empty max, the search is bounded from below only.
		search.findViewById(R.id.buttonGo).performClick();
		ListView list = firstList(tl);
		// The list reloads asynchronously; waiting until the first item meets the bound keeps the
		// old, unfiltered page from being checked.
		assertTrue(waitFor(() -> entries(list) > 0 && ((TransferlistEntry) list.getAdapter().getItem(0)).getQ() >= 50, 15000));
		// Every entry, not only the first, must have Q of at least 50.
		for (int i = 0; i < entries(list); i++)
			assertTrue(((TransferlistEntry) list.getAdapter().getItem(i)).getQ() >= 50);
	}

	@Test
	public void buysAPlayerFromTheTransferList() throws Exception {
		String token = registerAndLogIn("Buying Testers");
		// The balance is read before buying so that the exact deduction can be checked.
		long cash = cash(token);
		TransferlistActivity tl = openFromMenu(R.string.transferlist, TransferlistActivity.class);
		ListView list = laidOut(tl);
		View row = list.getChildAt(0);
		// Child 0 and item 0 match because the freshly laid-out list shows its first item in its
		// first row.
		TransferlistEntry entry = (TransferlistEntry) list.getAdapter().getItem(0);
		row.findViewById(R.id.ButtonBuyPlayer).performClick();
		// The buy button asks for confirmation before it sends anything.
		confirm();

		assertTrue(waitFor(() -> onServer(token, entry.getId()) != null, 15000));
		// The fee is deducted exactly: 10000 cash and a fee of 2500 must leave 7500.
		assertEquals(cash - entry.getCurrentTransferFee(), cash(token));
		// The server's Player is passed, so the id and name match the server's record.
		welcomesAndHearsOffersFor(tl, onServer(token, entry.getId()), "Late Bidders");
	}

	/** the bought player's new-player dialog shows, and the program hears of another team's later offer for him */
	private static void welcomesAndHearsOffersFor(BaseKickitoutActivity screen, Player player, String bidder) throws Exception {
		// Forces an event poll so that the purchase's event is handled now.
		screen.pollAndHandleEventsNow();
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& d.findViewById(R.id.to_player) != null && d.findViewById(R.id.to_player).hasOnClickListeners()), 15000));
		// The bidder is a freshly registered team, and sendOffer must answer 1.
		assertEquals(1, TransferCsvWebservice.getInstance().sendOffer(register(bidder), player.getId(), 1000));
		screen.pollAndHandleEventsNow();
		// The expected text is the offer label, ": ", the name, ", " and the amount, for example
		// "<offer>: Name, 1000".
		String told = screen.getString(R.string.offer) + ": " + player.getName() + ", 1000";
		// Robolectric's NotificationManager shadow keeps every posted notification, so the poll
		// can search all of them.
		NotificationManager bar = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(bar).getAllNotifications().stream()
				.anyMatch(n -> told.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 15000));
	}

	@Test
	public void offersForAComputerTeamsPlayer() throws Exception {
		String token = registerAndLogIn("Offering Testers");
		long cash = cash(token);
		TransferlistActivity tl = openFromMenu(R.string.transferlist, TransferlistActivity.class);
		ListView list = laidOut(tl);
		View row = null;
		// The loop stops at the first laid-out row whose entry has a nonzero team id, because of
		// the row == null condition.
		for (int i = 0; i < list.getChildCount() && row == null; i++)
			if (((TransferlistEntry) list.getAdapter().getItem(i)).getTeamId() != 0) row = list.getChildAt(i);
		// The Player comes from the row's tag, so it matches the row that is clicked.
		Player player = (Player) row.getTag(R.id.TAGKEY_PLAYER);
		row.performClick();
		PlayerDetailActivity detail = follow(tl, PlayerDetailActivity.class);
		View offer = detail.findViewById(R.id.ButtonPlayerDetailOffer);
		// The offer button is usable only once the details screen has loaded and set its listener.
		assertTrue(waitFor(() -> offer.getVisibility() == View.VISIBLE && offer.hasOnClickListeners(), 15000));
		offer.performClick();
		// the slider opens at the listed fee, which a computer team accepts at once
		dialogWith(R.id.seekBar).findViewById(R.id.ButtonY).performClick();

		assertTrue(waitFor(() -> onServer(token, player.getId()) != null, 15000));
		// The cost equals the player's transfer fee, because the slider opens at that fee.
		assertEquals(cash - player.getTransferFee(), cash(token));
		welcomesAndHearsOffersFor(detail, player, "Second Bidders");
	}

	/** the buyer offers twice the player's value; the messages opened from the menu show the offer's button with that label */
	private static Button offerButton(String buyer, Player player, int label) throws Exception {
		// The offer is twice the value: a fee of 3000 gives an offer of 6000.
		assertEquals(1, TransferCsvWebservice.getInstance().sendOffer(buyer, player.getId(), 2 * player.getTransferFee()));
		MessagesActivity messages = openFromMenu(R.string.messages, MessagesActivity.class);
		ViewGroup container = messages.findViewById(R.id.container);
		// A one-element array lets the lambda keep the found button, since a lambda can't assign a
		// local variable.
		Button[] button = new Button[1];
		assertTrue(waitFor(() -> (button[0] = (Button) find(container, v -> v instanceof Button
				&& messages.getString(label).contentEquals(((Button) v).getText()))) != null, 15000));
		return button[0];
	}

	@Test
	public void acceptsAnOfferFromTheMessages() throws Exception {
		String buyer = register("Bidding Testers");
		String token = registerAndLogIn("Selling Testers");
		long cash = cash(token);
		// get(15) needs at least 16 players; the exclusive-buy test shows that a new squad reaches
		// 17 after one purchase.
		Player player = squad(token).get(15);
		offerButton(buyer, player, R.string.accept).performClick();
		confirm();

		assertTrue(waitFor(() -> onServer(buyer, player.getId()) != null, 15000));
		// The seller gains the full bid, twice the fee.
		assertEquals(cash + 2 * player.getTransferFee(), cash(token));
	}

	@Test
	public void countersAnOfferWithTheSlidersAmount() throws Exception {
		String buyer = register("Countered Bidders");
		String token = registerAndLogIn("Countering Sellers");
		Player player = squad(token).get(15);
		offerButton(buyer, player, R.string.counteroffer).performClick();
		Dialog counter = dialogWith(R.id.seekBar);
		// the slider starts at the bid, 200 % of the value; 30 steps more ask 230 %
		((SeekBar) counter.findViewById(R.id.seekBar)).setProgress(30);
		counter.findViewById(R.id.ButtonY).performClick();

		// With a fee of 1000, the expected body starts "id,2300,". The long literal keeps the
		// product out of int overflow before the division, and the trailing comma stops 2300
		// matching 23000.
		assertCountered(buyer, player.getId() + "," + 230L * player.getTransferFee() / 100 + ",");
	}

	/** the buyer holds the seller's counter-offer, whose body starts so */
	private static void assertCountered(String buyer, String body) throws InterruptedException {
		// Only messages with subject COUNTEROFFER and a matching body prefix count.
		assertTrue(waitFor(() -> EventsCsvWebService.getInstance().getAllNonGenericMessages(buyer).stream()
				.anyMatch(m -> "COUNTEROFFER".equals(m.get("subject")) && m.get("message").startsWith(body)), 15000));
	}

	@Test
	public void countersAtTheBidWhenTheSliderIsNotMoved() throws Exception {
		String buyer = register("Unmoved Bidders");
		String token = registerAndLogIn("Unmoved Sellers");
		Player player = squad(token).get(15);
		offerButton(buyer, player, R.string.counteroffer).performClick();
		dialogWith(R.id.seekBar).findViewById(R.id.ButtonY).performClick();

		// If the slider is not moved, the counter-offer is the bid itself, 2 × fee.
		assertCountered(buyer, player.getId() + "," + 2L * player.getTransferFee() + ",");
	}

	@Test
	public void deniesAnOfferFromTheMessages() throws Exception {
		String buyer = register("Denied Bidders");
		String token = registerAndLogIn("Denying Sellers");
		offerButton(buyer, squad(token).get(15), R.string.deny).performClick();
		confirm();

		// The denial reaches the buyer as a message with subject OFFER_DENIED.
		assertTrue(waitFor(() -> EventsCsvWebService.getInstance().getAllNonGenericMessages(buyer).stream()
				.anyMatch(m -> "OFFER_DENIED".equals(m.get("subject"))), 15000));
	}

	@Test
	public void aCounterOfferNamesTheTeamThatSentItAfterANewStart() throws Exception {
		counterOffer(register("Counter Senders"), registerAndLogIn("Countered Buyers"));
		MessagesActivity messages = openFromMenu(R.string.messages, MessagesActivity.class);
		// The message text must begin with the sending team's name.
		assertTrue(waitFor(() -> find(messages.findViewById(R.id.container), v -> v.getId() == R.id.TextViewMessage
				&& ((TextView) v).getText().toString().startsWith("Counter Senders")) != null, 15000));
	}

	/** buys a scout in the shop, opens the scout list from the menu and sends him to search Q min..max */
	private static ScoutListActivity scoutSearch(String token, String minQ, String maxQ) throws Exception {
		// Buying shop item 1 must answer a positive number before the scout screen opens.
		assertTrue(ShopCsvWebservice.getInstance().buyShopItem(token, 1) > 0);
		ScoutListActivity scout = openFromMenu(R.string.scout, ScoutListActivity.class);
		View search = scout.findViewById(R.id.buttonSearch);
		// The button is usable only once the screen has loaded and set its listener.
		assertTrue(waitFor(() -> search.getVisibility() == View.VISIBLE && search.hasOnClickListeners(), 15000));
		search.performClick();
		// paramsScout identifies the scout's search dialog.
		Dialog dlg = dialogWith(R.id.paramsScout);
		((EditText) dlg.findViewById(R.id.qmin)).setText(minQ);
		((EditText) dlg.findViewById(R.id.qmax)).setText(maxQ);
		dlg.findViewById(R.id.buttonGo).performClick();
		return scout;
	}

	@Test
	public void scoutFindsPlayersOfTheSearchedStrength() throws Exception {
		String token = registerAndLogIn("Scouting Testers");
		ScoutListActivity scout = scoutSearch(token, "50", "60");
		ListView list = scout.findViewById(R.id.ListViewScoutList);
		// Exactly three finds are expected.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3, 15000));
		for (int i = 0; i < 3; i++) {
			int q = ((PlayerSearchListAdapter) list.getAdapter()).getPlayer(i).getQ();
			// Both bounds are inclusive: Q 50 and Q 60 both pass.
			assertTrue(q >= 50 && q <= 60);
		}
		// he is away now: the search button is hidden and the screen says for how long
		assertEquals(View.VISIBLE, scout.findViewById(R.id.TextViewScoutListInfo).getVisibility());
		assertEquals(View.INVISIBLE, scout.findViewById(R.id.buttonSearch).getVisibility());

		// a find opens its player page
		list.measure(0, 0);
		// Laying out creates the rows so that the first one can be clicked.
		list.layout(0, 0, 800, 4000);
		list.getChildAt(0).performClick();
		// The detail screen's playerId extra must equal the first find's id; a missing extra reads
		// as 0.
		assertEquals(((PlayerSearchListAdapter) list.getAdapter()).getPlayer(0).getId(),
				follow(scout, PlayerDetailActivity.class).getIntent().getIntExtra("playerId", 0));
	}

	@Test
	public void scoutSearchesWithAnEmptyBound() throws Exception {
		ListView list = scoutSearch(registerAndLogIn("Open Scouts"), "50", "").findViewById(R.id.ListViewScoutList);
		// An empty upper bound still yields finds.
		assertTrue(waitFor(() -> list.getAdapter().getCount() > 0, 15000));
	}

	@Test
	public void buysAnExclusiveScoutedPlayerForIcu() throws Exception {
		String token = registerAndLogIn("Exclusive Testers");
		ScoutListActivity scout = scoutSearch(token, "50", "50");
		View icuOnly = scout.findViewById(R.id.ButtonBuyPlayerIcuOnly);
		assertTrue(waitFor(() -> scout.findViewById(R.id.LayoutExclusiveOffers).getVisibility() == View.VISIBLE
				&& icuOnly.isEnabled(), 15000));
		// The balance and the price are read as shown and must parse as plain integers.
		int icu = Integer.parseInt(((TextView) scout.findViewById(R.id.TextViewIcu)).getText().toString());
		int price = Integer.parseInt(((TextView) scout.findViewById(R.id.playerPriceIcuOnly)).getText().toString());
		icuOnly.performClick();
		confirm();

		// The scout screen finishing marks the end of the purchase.
		assertTrue(waitFor(scout::isFinishing, 15000));
		// A new squad of 16 plus the bought player makes 17.
		assertEquals(17, squad(token).size());
		// The ICU balance drops by the price: 50 ICU and a price of 20 leave 30.
		assertEquals(icu - price, count(token, "ICU"));
	}
}
