/*
 * Each test registers and logs in a team, then drives one economy screen as a user would: it opens
 * the screen from the main menu, taps list rows, and fills in and confirms dialogs. It then reads
 * the outcome through the webservice singletons, the test's world or the views. Items reach a team
 * from the world (giveItem, startBuilding, wearStadium) or by being bought with the token.
 * CachedInventory is reloaded wherever the world changed the inventory outside the app. Results
 * are awaited with waitFor and a time limit rather than checked at once, and views found inside
 * those lambdas are kept in one-element arrays.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.tools.GUITools;

import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The economy jobs (items, shop, stadium, finances, packs, promotion, messages, profile, feedback),
 * each opened from the main menu of a registered team as the program opens it, checked on the
 * server stand-in or on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EconomyJobsTest extends AppTestBase {

	@Test
	public void usesAnItemFromTheInventory() throws Exception {
		String token = registerAndLogIn("Inventory Testers");
		give("Inventory Testers", "Energydrink", 1);
		// Uses the single Energydrink just given, from the inventory's "other" tab. The count on
		// the server falling to zero shows the use reached it.
		use(openInventoryAt("other"), "Energydrink");

		assertTrue(waitFor(() -> count(token, "Energydrink") == 0, 10000));
	}

	@Test
	public void renamesRelocatesAndDressesTheTeamWithItems() throws Exception {
		String token = registerAndLogIn("Plain Team");
		// Two Rename items let both names in the loop be tried. The first name takes the count
		// from 2 to 1, and the second name "Abc" leaves it at 1. The name check below then shows
		// that only "Renamed United" was kept.
		for (String item : new String[] { "Rename", "Rename", "Relocation", "Kit Design" })
			buy(token, item);
		InventoryActivity inventory = openInventoryAt("other");
		for (String name : new String[] { "Renamed United", "Abc" }) {
			use(inventory, "Rename");
			Dialog rename = dialogWith(R.id.textentry);
			((EditText) rename.findViewById(R.id.textentry)).setText(name);
			rename.findViewById(R.id.ButtonOkay).performClick();
			assertTrue(waitFor(() -> count(token, "Rename") == 1, 10000));
		}
		assertEquals("Renamed United", team(token).getName());

		use(inventory, "Relocation");
		Dialog relocation = dialogWith(R.id.ButtonSaveCountry);
		// One step right on the country spinner, which the check below expects to land on
		// Settings.COUNTRIES[1].
		relocation.findViewById(R.id.spinnerCountry).findViewById(R.id.FBButtonRight).performClick();
		relocation.findViewById(R.id.ButtonSaveCountry).performClick();
		assertTrue(waitFor(() -> count(token, "Relocation") == 0, 10000));
		assertEquals(Settings.COUNTRIES[1], team(token).getCountryCode());

		use(inventory, "Kit Design");
		Dialog kit = dialogWith(R.id.ButtonSaveEmblem);
		// One step right on the top colour spinner. The check only requires that color1 is no
		// longer "red", not any particular new colour.
		kit.findViewById(R.id.spinnerColorTop).findViewById(R.id.FBButtonRight).performClick();
		kit.findViewById(R.id.ButtonSaveEmblem).performClick();
		assertTrue(waitFor(() -> count(token, "Kit Design") == 0, 10000));
		assertFalse("red".equals(team(token).get("color1")));
	}

	/** picks the first player that the item's choose-player dialog offers */
	private static Player choosePlayer() throws Exception {
		// The dialog is found by its list id. The first row's view is built from the adapter and
		// clicked, and the same adapter item is returned so the caller can look that player up on
		// the server by id.
		ListView players = dialogWith(R.id.list).findViewById(R.id.list);
		players.getAdapter().getView(0, null, players).performClick();
		return (Player) players.getAdapter().getItem(0);
	}

	@Test
	public void trainsAndErasesASpecialistAndGivesMagicShoesWithItems() throws Exception {
		String token = registerAndLogIn("Player Item Users");
		for (String item : new String[] { "Specialist Training", "Specialist Eraser", "Magic Shoes" })
			buy(token, item);
		// Counts squad players whose specialist is anything but "NONE". Specialist Training must
		// raise this count by exactly one.
		long specialists = squad(token).stream().filter(p -> !"NONE".equals(p.getSpecialist())).count();
		InventoryActivity inventory = openInventoryAt("rare");
		use(inventory, "Specialist Training");
		assertTrue(waitFor(() -> count(token, "Specialist Training") == 0, 10000));
		assertEquals(specialists + 1, squad(token).stream().filter(p -> !"NONE".equals(p.getSpecialist())).count());
		MyPlayersHolder.getInstance().getPlayers(); // the squad read anew, as the main menu does

		use(inventory, "Specialist Eraser");
		// Eraser and Magic Shoes both ask for a player, so the first offered one is picked. On the
		// server that player must then show specialist "NONE" after the eraser, and foot "BOTH"
		// after the shoes.
		Player erased = choosePlayer();
		assertTrue(waitFor(() -> count(token, "Specialist Eraser") == 0, 10000));
		assertEquals("NONE", onServer(token, erased.getId()).getSpecialist());

		use(inventory, "Magic Shoes");
		Player shod = choosePlayer();
		assertTrue(waitFor(() -> count(token, "Magic Shoes") == 0, 10000));
		assertEquals("BOTH", onServer(token, shod.getId()).getFoot());
	}

	@Test
	public void recyclesAnItemForItsRecyclingCash() throws Exception {
		String token = registerAndLogIn("Recycle Testers");
		give("Recycle Testers", "Restaurant", 1);
		// Cash is read before recycling, so the gain can be compared with
		// Settings.findRecyclingCashForPet for a Restaurant.
		long cash = cash(token);
		tapItem(openInventoryAt("stadium"), "Restaurant");
		// Tapping the item opens its detail dialog. Recycle there asks for a confirmation, which
		// confirm() accepts.
		dialogWith(R.id.ButtonRecycle).findViewById(R.id.ButtonRecycle).performClick();
		confirm();

		assertTrue(waitFor(() -> count(token, "Restaurant") == 0, 10000));
		assertEquals(cash + Settings.findRecyclingCashForPet("Restaurant", ""), cash(token));
	}

	@Test
	public void donatesAnItemToTheClan() throws Exception {
		String token = registerAndLogIn("Donors");
		// Joins clan "KIO" first, because the donation below goes to that clan's inventory, read
		// by the same tag.
		assertTrue(TeamCsvWebservice.getInstance().applyForMembership(token, "KIO", 0, 0, "Donors", 0));
		tapItem(openInventoryAt("other"), "Coach Action Point");
		dialogWith(R.id.ButtonDonate).findViewById(R.id.ButtonDonate).performClick();
		Dialog donate = dialogWith(R.id.donate1);
		// three points: one can be given, ten can't
		assertFalse(donate.findViewById(R.id.donate10).isEnabled());
		donate.findViewById(R.id.donate1).performClick();

		// 3 points minus the 1 donated leaves 2 with the team, and the clan's inventory then holds
		// a count of 1.
		assertTrue(waitFor(() -> count(token, "Coach Action Point") == 2, 10000));
		assertEquals(1, TeamCsvWebservice.getInstance().getInventory(token, "KIO").get(0).getCount());
	}

	@Test
	public void acceleratesABuildingSiteWithIcu() throws Exception {
		String token = registerAndLogIn("Builders");
		// The world starts a Training Center build for the team. Since this changes the inventory
		// outside the app, CachedInventory is reloaded before the inventory screen reads it.
		world.startBuilding("Builders", "Training Center", 8);
		CachedInventory.getInstance().updateInventoryFromServer();
		tapItem(openInventoryAt("infrastructure"), "Building Site");
		dialogWith(R.id.ButtonAccelerateWithIcu).findViewById(R.id.ButtonAccelerateWithIcu).performClick();

		// After acceleration the site is gone, the Training Center exists, and ICU falls from 20
		// by Settings.calcIcuAccelerationCost(8).
		assertTrue(waitFor(() -> count(token, "Training Center") == 1, 10000));
		assertEquals(0, count(token, "Building Site"));
		assertEquals(20 - Settings.calcIcuAccelerationCost(8), count(token, "ICU"));
	}

	@Test
	public void buysAShopItemWithItsButton() throws Exception {
		String token = registerAndLogIn("Shop Testers");
		long cash = cash(token);
		ShopActivity shop = openFromMenu(R.string.shop, ShopActivity.class);

		// The Boost row is found by its name text. Its ShopItem is read back from the list at that
		// row's position, so the expected price comes from the same data the screen shows.
		View row = waitForRow(shop, R.id.TextViewShopItemName, "Boost");
		ListView list = (ListView) row.getParent();
		ShopItem boost = (ShopItem) list.getItemAtPosition(list.getPositionForView(row));
		row.findViewById(R.id.ButtonBuyShopItem).performClick();

		assertTrue(waitFor(() -> count(token, "Boost") == 1, 10000));
		assertEquals(cash - boost.getPrice(), cash(token));
	}

	@Test
	public void savesTicketPricesInTheStadium() throws Exception {
		String token = registerAndLogIn("Stadium Testers");
		StadiumActivity stadium = openFromMenu(R.string.stadium, StadiumActivity.class);
		FBSpinner seats = stadium.findViewById(R.id.spinnerPriceSeat), stands = stadium.findViewById(R.id.spinnerPriceStand);
		// The test acts only once the seat spinner shows selection 2 and the save button has a
		// listener.
		assertTrue(waitFor(() -> seats.getSelection() == 2 && stadium.findViewById(R.id.ButtonSaveTicketPrices).hasOnClickListeners(), 15000));

		// One step right on seats (2 to 3) and one step left on stands. The saved entity must then
		// hold priceSeats 3 and priceStances 1, and the screen finishes after saving.
		seats.findViewById(R.id.FBButtonRight).performClick();
		stands.findViewById(R.id.FBButtonLeft).performClick();
		stadium.findViewById(R.id.ButtonSaveTicketPrices).performClick();

		assertTrue(waitFor(stadium::isFinishing, 10000));
		InventoryEntity saved = null;
		// Picks the team's inventory entity whose physical type is "Stadium". If several match,
		// the last one wins.
		for (InventoryEntity e : TeamCsvWebservice.getInstance().getInventory(token))
			if ("Stadium".equals(e.getPhysicalEntityType())) saved = e;
		assertEquals(3, saved.getInt("priceSeats"));
		assertEquals(1, saved.getInt("priceStances"));
		// A freshly opened screen must show seat selection 3, so the saved price is read back, not
		// just kept in the old screen.
		StadiumActivity again = open(StadiumActivity.class);
		assertTrue(waitFor(() -> ((FBSpinner) again.findViewById(R.id.spinnerPriceSeat)).getSelection() == 3, 15000));
	}

	@Test
	public void refurbishesTheWornStadiumForItsPrice() throws Exception {
		String token = registerAndLogIn("Refurbishers");
		// The world wears the team's stadium, and the cache reload lets the stadium screen see the
		// worn state.
		world.wearStadium("Refurbishers", 100, 300);
		CachedInventory.getInstance().updateInventoryFromServer();
		long cash = cash(token);
		StadiumActivity stadium = openFromMenu(R.string.stadium, StadiumActivity.class);
		View refurbish = stadium.findViewById(R.id.ButtonRefurbish);
		// The button is clicked only once it is shown, enabled and has a listener.
		assertTrue(waitFor(() -> refurbish.isShown() && refurbish.isEnabled() && refurbish.hasOnClickListeners(), 15000));
		refurbish.performClick();
		confirm();

		// A finished refurbishment hides the button again and costs exactly 1_000_000 of cash.
		assertTrue(waitFor(() -> !refurbish.isShown(), 10000));
		assertEquals(cash - 1_000_000, cash(token));
	}

	@Test
	public void listsTheTransactionsOfTheTeam() throws Exception {
		String token = registerAndLogIn("Finance Testers");
		// Buys shop item 8 directly through the webservice so the team has a transaction, and
		// requires a positive result. Cash is read after the purchase, so the "bought Boost" row
		// must show that balance formatted by GUITools.formatPrice.
		assertTrue(ShopCsvWebservice.getInstance().buyShopItem(token, 8) > 0);
		long cash = cash(token);
		TransactionsActivity finances = openFromMenu(R.string.transactions, TransactionsActivity.class);

		View row = waitForRow(finances, R.id.TextViewName, "bought Boost");
		assertEquals(GUITools.formatPrice(cash), ((TextView) row.findViewById(R.id.TextViewCash)).getText().toString());
	}

	@Test
	public void buyingAPackStaysUnpaid() throws Exception {
		String token = registerAndLogIn("Pack Testers");
		GetPacksActivity packs = openFromMenu(R.string.getPacks, GetPacksActivity.class);

		// With no purchase completing, the market button only produces a toast. Nothing is
		// credited, so ICU stays at 20 and no Extension appears.
		View row = waitForRow(packs, R.id.pack_name, "30 ICU");
		row.findViewById(R.id.ButtonGetFromMarket).performClick();

		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(0, count(token, "Extension"));
		assertEquals(20, count(token, "ICU"));
	}

	@Test
	public void aPaidAndConfirmedPackIsCreditedOnceAndAnUnconfirmedOneNot() throws Exception {
		String token = registerAndLogIn("Paying Testers");
		GetPacksActivity packs = openFromMenu(R.string.getPacks, GetPacksActivity.class);
		// the test's own calls: the store confirms order GPA.1 to the server and hands the app its paid purchase
		world.confirmOrder("GPA.1");
		((PaymentManager) packs.getPaymentManager()).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
				Collections.singletonList(new Purchase("{orderId:'GPA.1',purchaseToken:'t1',purchaseState:1,productIds:['101']}", "")));
		// The confirmed, paid purchase brings ICU to 50.
		assertTrue(waitFor(() -> count(token, "ICU") == 50, 10000));

		// Finishing GPA.1 again is refused, so it is not credited twice. GPA.2 was never
		// confirmed, so it is refused as well. ICU therefore stays at 50 and the team holds a
		// single Extension.
		assertFalse(packs.finishPaymentOnServer("GPA.1", "101", "android market"));
		assertFalse(packs.finishPaymentOnServer("GPA.2", "101", "android market"));
		assertEquals(50, count(token, "ICU"));
		assertEquals(1, count(token, "Extension"));
	}

	/** the screen's list shows the server's campaign; its start button opens the campaign's page */
	static void assertOpensTheCampaign(BaseKickitoutActivity screen, View list) throws InterruptedException {
		// Takes the first campaign the screen received and waits for the row holding its
		// description and a start button. That button must fire an ACTION_VIEW intent whose data
		// is the campaign's URL.
		PromotionCampaign campaign = screen.getAvailablePromotionCampaigns().get(0);
		View[] row = new View[1];
		assertTrue(waitFor(() -> (row[0] = findGroupWithText(list, R.id.text, campaign.getDescription(), R.id.start)) != null, 10000));
		row[0].findViewById(R.id.start).performClick();
		Intent page = nextStartedActivity(screen, 5000);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(campaign.getUrl(), page.getDataString());
	}

	@Test
	public void promoCodeGivesItsIcuOnceAndAnUnknownOneIsRefused() throws Exception {
		String token = registerAndLogIn("Promo Testers");
		PromotionActivity promotion = openFromMenu(R.string.promotion, PromotionActivity.class);
		assertFalse(promotion.findViewById(R.id.startRewardedVideo).isEnabled());
		assertOpensTheCampaign(promotion, promotion.findViewById(R.id.container));

		((EditText) promotion.findViewById(R.id.promocode)).setText("KIOSTART");
		promotion.findViewById(R.id.send).performClick();
		assertTrue(waitFor(() -> promotion.getString(R.string.extinstallsuccess).equals(latestDialogText()), 10000));
		assertEquals(30, count(token, "ICU"));

		((EditText) promotion.findViewById(R.id.promocode)).setText("NOSUCHCODE");
		promotion.findViewById(R.id.send).performClick();
		assertTrue(waitFor(() -> promotion.getString(R.string.warn_promocode).equals(latestDialogText()), 10000));
		assertEquals(30, count(token, "ICU"));
	}

	@Test
	public void deletesAllMessagesOfTheInbox() throws Exception {
		// The second team is registered without logging in and only acts as sender. sendMessage
		// with its token must report 1.
		String sender = register("Message Senders");
		String token = registerAndLogIn("Message Readers");
		long me = team(token).getId();
		assertEquals(1, EventsCsvWebService.getInstance().sendMessage(sender, me, "Hello", "A friendly"));
		MessagesActivity messages = openFromMenu(R.string.messages, MessagesActivity.class);
		ViewGroup container = messages.findViewById(R.id.container);
		// The container holds one child per message shown. One message gives one child, and Delete
		// all with confirmation must empty both the screen and the server's non-generic messages.
		assertTrue(waitFor(() -> container.getChildCount() == 1, 15000));

		messages.findViewById(R.id.ButtonDeleteAll).performClick();
		confirm();

		assertTrue(waitFor(() -> container.getChildCount() == 0, 10000));
		assertTrue(EventsCsvWebService.getInstance().getAllNonGenericMessages(token).isEmpty());
	}

	@Test
	public void aMessageFilterShowsOnlyItsKind() throws Exception {
		String buyer = register("Filter Bidders");
		String token = registerAndLogIn("Filter Readers");
		assertEquals(1, EventsCsvWebService.getInstance().sendMessage(buyer, team(token).getId(), "Hello", "A friendly"));
		// The other team offers twice the transfer fee for the squad player at index 15. The inbox
		// then holds one plain message and one offer, two children in all.
		Player player = squad(token).get(15);
		assertEquals(1, TransferCsvWebservice.getInstance().sendOffer(buyer, player.getId(), 2 * player.getTransferFee()));
		MessagesActivity messages = openFromMenu(R.string.messages, MessagesActivity.class);
		ViewGroup container = messages.findViewById(R.id.container);
		assertTrue(waitFor(() -> container.getChildCount() == 2, 15000));

		// The offer filter leaves only the offer, and the challenge filter leaves nothing, since
		// no challenge was sent.
		messages.findViewById(R.id.messagefilter_offer).performClick();
		assertTrue(waitFor(() -> container.getChildCount() == 1, 5000));
		messages.findViewById(R.id.messagefilter_challenge).performClick();
		assertTrue(waitFor(() -> container.getChildCount() == 0, 5000));
	}

	@Test
	public void profileRegistersTheEmailAndSendsThePassword() throws Exception {
		registerAndLogIn("Profile Testers");
		ProfileActivity profile = openFromMenu(R.string.profile, ProfileActivity.class);

		((EditText) profile.findViewById(R.id.EditTextEmail)).setText("coach@example.org");
		profile.findViewById(R.id.ButtonLogin).performClick();

		assertTrue(waitFor(() -> world.sentMails().stream().anyMatch(m -> m.startsWith("coach@example.org: password of Profile Testers")), 10000));
	}

	@Test
	public void sendsABugReport() throws Exception {
		registerAndLogIn("Feedback Testers");
		FeedbackActivity feedback = openFromMenu(R.string.faq, FeedbackActivity.class);

		// In bug-report mode, the received feedback must start with the team name and "[bug" and
		// end with the typed text.
		feedback.findViewById(R.id.ButtonBugreport).performClick();
		((EditText) feedback.findViewById(R.id.EditTextFeedback)).setText("The ball is square");
		feedback.findViewById(R.id.ButtonSend).performClick();

		assertTrue(waitFor(() -> world.receivedFeedback().stream().anyMatch(f -> f.startsWith("Feedback Testers [bug")
				&& f.endsWith("The ball is square")), 10000));
	}

	@Test
	public void opensTheFacebookPageFromTheMenuBar() throws Exception {
		registerAndLogIn("Facebook Testers");
		MainMenuActivity main = open(MainMenuActivity.class);
		// The menu bar may be empty at first, so the test waits until it exists and has children
		// before searching it for the Facebook entry's image button.
		assertTrue(waitFor(() -> main.findViewById(R.id.hmenu) != null && ((ViewGroup) main.findViewById(R.id.hmenu)).getChildCount() > 0, 15000));
		ViewGroup bar = main.findViewById(R.id.hmenu);
		View entry = findGroupWithText(bar, R.id.MenuText, main.getString(R.string.facebook), R.id.MenuText);
		find(entry, v -> v instanceof ImageButton).performClick();
		// The hub must start FacebookActivity. Built by hand from that intent, it starts an
		// ACTION_VIEW to a facebook.com address and finishes itself.
		Intent next = nextStartedActivity(main, 5000);
		assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());

		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, next).create().get();
		Intent page = shadowOf(facebook).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().contains("facebook.com"));
		assertTrue(facebook.isFinishing());
	}

	/** the first list row on screen that shows this text in the view textId */
	private static View waitForRow(Activity activity, int textId, String text) throws Exception {
		View[] found = new View[1];
		// The search covers the whole window. If waitFor times out, assertNotNull reports it with
		// the missing text as message.
		waitFor(() -> (found[0] = findGroupWithText(activity.getWindow().getDecorView(), textId, text, textId)) != null, 15000);
		assertNotNull(text, found[0]);
		View row = found[0];
		// The hit is the text view, so the loop climbs parents up to the direct child of a
		// ListView, which is the row.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		return row;
	}
}
