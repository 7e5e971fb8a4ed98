package de.elvevio.android.kickitout;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.ServerTestBase;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen tests: the server stand-in runs for the test class (see ServerTestBase); these helpers
 * let the main looper run while the program's background threads talk to it, and follow the
 * activities that a screen starts, as the host would.
 */
public abstract class AppTestBase extends ServerTestBase {
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Robolectric keeps the program's static fields from one test to the next, where a real start is
	 * a new process on a new install: no login token, and no team, other teams, squad, inventory,
	 * messages, clans, shown events, match, friendly offer or league kept from the test before.
	 */
	@Before
	public void newStartOfTheProgram() {
		logInWithToken("");
		GameState.getInstance().setCurrentlyOfferingFriendly(false);
		NotificationHandler.getShownEvents().clear();
		ClansHolder.getInstance().reset();
		TransactionsHolder.getInstance().reset();
		ShopHolder.getInstance().reset();
		ReflectionHelpers.setStaticField(CachedInventory.class, "instance", null);
		TeamsCache.getInstance().freeMem();
	}

	/** registers a team through the client and logs it in */
	protected static String registerAndLogIn(String name) {
		String token = logInWithToken(register(name));
		CachedInventory.getInstance().updateInventoryFromServer();
		return token;
	}

	/** as the program's login and logout do: what it holds of the last team goes, the token is stored */
	private static String logInWithToken(String token) {
		Robolectric.buildActivity(MainMenuActivity.class).get().clearInternalTeamData();
		LoginTokenProvider.saveLoginToken(token);
		return token;
	}

	/** the team's players on the server */
	protected static List<Player> squad(String token) {
		return TeamCsvWebservice.getInstance().getTeamPlayers(token);
	}

	/** the team's player with that id on the server, or null */
	protected static Player onServer(String token, int playerId) {
		for (Player p : squad(token))
			if (p.getId() == playerId) return p;
		return null;
	}

	/** how many items of that type the team has on the server */
	protected static int count(String token, String pet) {
		int n = 0;
		for (InventoryEntity e : TeamCsvWebservice.getInstance().getInventory(token))
			if (pet.equals(e.getPhysicalEntityType())) n += e.getCount();
		return n;
	}

	/** the stand-in gives the team items of that type; the cached inventory is read anew */
	protected static void give(String team, String pet, int count) {
		world.giveItem(team, pet, count);
		CachedInventory.getInstance().updateInventoryFromServer();
	}

	/** buys the shop item of that name, as the shop does; the cached inventory is read anew */
	protected static void buy(String token, String item) {
		for (ShopItem s : ShopCsvWebservice.getInstance().getShop(token, "en"))
			if (s.getName().equals(item))
				assertTrue(ShopCsvWebservice.getInstance().buyShopItem(token, s.getId()) > 0);
		CachedInventory.getInstance().updateInventoryFromServer();
	}

	/** the team joins a league that is then played to its end; the name of its winner */
	protected static String playedLeagueWinner(String token) {
		TournamentCsvWebservice leagues = TournamentCsvWebservice.getInstance();
		// the first group of the lowest division that is still open (another test may have started one)
		int signedUp = -1;
		for (int group = 1; group <= 4 && signedUp <= 0; group++)
			signedUp = leagues.signupForLeague(token, leagues.findLeagueIdByDefinition("europe", 3, 0, group));
		assertTrue(signedUp > 0);
		// the sign-up ends (computer teams fill the league), then its six rounds are played
		world.advance(11 * 60_000L);
		world.advance(60 * 60_000L);
		// the program that ran meanwhile handled the matches' events: a new start finds none left
		long lastEvent = EventsCsvWebService.getInstance().getEventsNewerThan(token, 0).stream().mapToLong(TeamMessage::getId).max().getAsLong();
		RuntimeEnvironment.getApplication().getSharedPreferences("KickItOutPrefs", 0).edit().putLong("LAST_HANDLED_EVENT_ID", lastEvent).commit();
		long winner = leagues.getLeagues(token, "", TournamentCsvWebservice.LEAGUES_OF_TEAM, 1, 0).get(0).getWinner();
		return TeamCsvWebservice.getInstance().getTeamsInfo(new Long[] { winner }, "").get(0).getName();
	}

	/** the buyer offers for one of the seller's players and the seller counters */
	protected static void counterOffer(String seller, String buyer) throws Exception {
		Player player = squad(seller).get(15);
		assertEquals(1, TransferCsvWebservice.getInstance().sendOffer(buyer, player.getId(), 2 * player.getTransferFee()));
		assertEquals(1, TransferCsvWebservice.getInstance().placeCounterOffer(seller, player.getId(), team(buyer).getId(),
				3 * player.getTransferFee()));
	}

	/** creates, starts and resumes the activity that the intent names */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return open(type, null);
	}

	/**
	 * the screens a test opened are closed after it, as the host closes them when the program
	 * ends: their refresh loops and event polling stop and don't reach into the next test
	 */
	@After
	public void closeScreens() {
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
				// finished by the program itself
			}
		}
		opened.clear();
	}

	/** the next activity that the program started, waiting for background threads */
	protected static Intent nextStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (found[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		return found[0];
	}

	/** the activity that the program started next, which must be of that type, opened */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
		Intent next = nextStartedActivity(from, 15000);
		assertNotNull(type.getName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return open(type, next);
	}

	/**
	 * opens the main menu, waits until its menu button works (the team is shown), taps the popup
	 * menu's entry with that label and opens the screen it starts, which must be of that type
	 */
	protected static <T extends Activity> T openFromMenu(int label, Class<T> type) throws InterruptedException {
		MainMenuActivity main = open(MainMenuActivity.class);
		assertTrue(waitFor(() -> main.getTeam() != null && main.findViewById(R.id.moreMenu).hasOnClickListeners(), 15000));
		popupMenuButton(main, label).performClick();
		return follow(main, type);
	}

	/** taps the main menu's menu button: the button of the popup menu's entry with that label */
	protected static View popupMenuButton(MainMenuActivity main, int label) throws InterruptedException {
		main.findViewById(R.id.moreMenu).performClick();
		View icon = findGroupWithText(dialogWith(R.id.PopupTable).findViewById(R.id.PopupTable), R.id.MenuText,
				main.getString(label), R.id.Button);
		assertNotNull(main.getString(label), icon);
		return icon.findViewById(R.id.Button);
	}

	/** the newest showing dialog that holds a view with that id, waiting for it a while */
	protected static Dialog dialogWith(int id) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		assertTrue(waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
			return found[0] != null;
		}, 10000));
		return found[0];
	}

	/** taps the yes button of the dialog that asks */
	protected static void confirm() throws InterruptedException {
		dialogWith(R.id.ButtonY).findViewById(R.id.ButtonY).performClick();
	}

	/** the text of the latest dialog's message, if it has one */
	protected static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	/** the first view under the view, itself included, that the test picks */
	protected static View find(View view, Predicate<View> test) {
		if (test.test(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) return found;
			}
		return null;
	}

	/** opens the inventory from the main menu and turns to the page of that item type */
	protected static InventoryActivity openInventoryAt(String type) throws InterruptedException {
		InventoryActivity inventory = openFromMenu(R.string.inventory, InventoryActivity.class);
		ViewPager pager = inventory.findViewById(R.id.pager);
		assertTrue(waitFor(() -> pager.getAdapter() != null, 15000));
		pager.setCurrentItem(Arrays.asList(Settings.INVENTORY_TYPES).indexOf(type), false);
		return inventory;
	}

	/** taps the inventory row on the screen that shows an item of that type, once it shows */
	protected static void tapItem(Activity activity, String pet) throws InterruptedException {
		Predicate<View> item = v -> v.getParent() instanceof ListView && v.getTag(R.id.TAGKEY_ITEM) instanceof InventoryEntity
				&& pet.equals(((InventoryEntity) v.getTag(R.id.TAGKEY_ITEM)).getPhysicalEntityType());
		View[] row = new View[1];
		waitFor(() -> (row[0] = find(activity.getWindow().getDecorView(), item)) != null, 15000);
		assertNotNull(pet, row[0]);
		ListView list = (ListView) row[0].getParent();
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
	}

	/** taps the item on the screen and its detail dialog's Use button, which shows */
	protected static void use(Activity screen, String pet) throws InterruptedException {
		tapItem(screen, pet);
		View use = dialogWith(R.id.ButtonUse).findViewById(R.id.ButtonUse);
		assertTrue(pet, use.isShown());
		use.performClick();
	}

	/** runs the main looper while background threads talk to the server, until the condition holds */
	protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * the innermost view group under the view that holds a view with the id textViewId showing
	 * this text and a view with the id otherId (a row or icon and its button)
	 */
	protected static ViewGroup findGroupWithText(View view, int textViewId, String text, int otherId) {
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			ViewGroup found = findGroupWithText(group.getChildAt(i), textViewId, text, otherId);
			if (found != null) return found;
		}
		View label = group.findViewById(textViewId);
		boolean match = label instanceof TextView && text.contentEquals(((TextView) label).getText());
		return match && group.findViewById(otherId) != null ? group : null;
	}
}
