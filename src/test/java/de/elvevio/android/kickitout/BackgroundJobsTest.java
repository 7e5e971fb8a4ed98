package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.GameService;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.ShownEvent;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The background jobs: the game service, the event polling thread, the event processor, the UI
 * message dispatcher, the home-screen widget, the link receiver and the application object, each
 * run as the program runs it against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = BackgroundJobsTest.HomeScreen.class)
public class BackgroundJobsTest extends AppTestBase {

	/** the home screen's part that Robolectric leaves out: an update by provider reaches its widgets */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Passes the provider-wide update to every widget id that the provider holds, so
		 * getViewFor on a single id sees views that were sent for the whole provider.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the main menu, once it shows the team of that name */
	private static MainMenuActivity mainMenu(String name) throws InterruptedException {
		MainMenuActivity main = open(MainMenuActivity.class);
		// Checking the name, and not only a non-null team, confirms the screen loaded the team
		// that was just logged in.
		assertTrue(waitFor(() -> main.getTeam() != null && name.equals(main.getTeam().getName()), 15000));
		return main;
	}

	@Test
	public void gameServiceStartedAtLaunchFollowsConnectivity() throws Exception {
		registerAndLogIn("Service Testers");
		// Opening the entry screen is what requests the game service; the test only catches that
		// start request and then runs the service itself.
		open(KickitoutActivity.class);
		Intent[] started = new Intent[1];
		assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null, 10000));
		assertEquals(GameService.class.getName(), started[0].getComponent().getClassName());

		// startCommand is given no flags and start id 1.
		ServiceController<GameService> service = Robolectric.buildService(GameService.class, started[0]).create().startCommand(0, 1);
		// A WiFi network reported as DISCONNECTED. The service's log line under the tag KiO is the
		// effect the test checks.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED));
		app().sendBroadcast(change);
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag("KiO").stream()
				.anyMatch(l -> l.msg.equals("Connectivity changed: connected=false")), 2000));
		service.destroy();
		// Once the service is destroyed, no receiver may still match the connectivity intent, so
		// the service must have unregistered what it registered.
		assertTrue(shadowOf(app()).getReceiversForIntent(change).isEmpty());
	}

	@Test
	public void pollingThreadOfTheScreenBringsAnotherTeamsMessage() throws Exception {
		String token = registerAndLogIn("Polling Testers");
		MainMenuActivity main = mainMenu("Polling Testers");
		String sender = register("Polling Senders");

		// The message is sent with the other team's token to this team's id. A positive return is
		// taken as success.
		assertTrue(EventsCsvWebService.getInstance().sendMessage(sender, team(token).getId(), "Hello", "A friendly?") > 0);

		// no call of this test polls: the thread that the screen started does, within its interval
		String text = main.getString(R.string.newMessages).replace("$n", "1");
		assertTrue(waitFor(() -> NotificationHandler.getShownEvents().stream().map(ShownEvent::getText)
				.anyMatch(text::equals), 15000));
		// A stored last handled event id above 0 shows that the polling thread also marked the
		// event as handled.
		assertTrue(app().getSharedPreferences(KickItOutApplication.PREFS_NAME, 0).getLong("LAST_HANDLED_EVENT_ID", 0) > 0);
	}

	/** the info of the server's player events is read field by field: a short one stopped all polling */
	@Test
	public void playerEventsWithTheirInfoReachTheScreen() throws Exception {
		String token = registerAndLogIn("Crystal Testers");
		MainMenuActivity main = mainMenu("Crystal Testers");
		// A player that canImprove is picked, so the training can raise quality by one, as the
		// expected text below assumes.
		Player player = squad(token).stream().filter(Player::canImprove).findFirst().get();
		assertTrue(TeamCsvWebservice.getInstance().training(token, player, 90, false, 0) > 0);
		int ball = 0;
		for (ShopItem item : ShopCsvWebservice.getInstance().getShop(token, "en")) {
			if ("Crystal Ball".equals(item.getName())) ball = ShopCsvWebservice.getInstance().buyShopItem(token, item.getId());
		}
		// The value returned by buyShopItem is used as the inventory entity id that
		// activateInventoryEntity applies to the player.
		assertTrue(TeamCsvWebservice.getInstance().activateInventoryEntity(token, ball, player.getId(), false, "") > 0);

		// Polls at once rather than waiting for the thread's interval.
		main.pollAndHandleEventsNow();
		// The expected start of the event text: the player's name, the quality label, "+1" and the
		// up_to label, spaced as the screen builds it.
		String improved = player.getName() + ": " + main.getString(R.string.quality) + "  +1 " + main.getString(R.string.up_to);
		assertTrue(waitFor(() -> NotificationHandler.getShownEvents().stream().anyMatch(e -> e.getText().startsWith(improved)), 10000));
		// Keeps crystal_ball_info only up to its first $1 placeholder, so the check matches
		// whatever value the program puts there.
		String foretold = main.getString(R.string.crystal_ball_info).replaceAll("\\$1.*", "");
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().map(d -> d.findViewById(R.id.text))
				.anyMatch(t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(foretold)), 5000));
	}

	@Test
	public void playedMatchOpensItsResult() throws Exception {
		registerAndLogIn("Result Testers");
		MainMenuActivity main = mainMenu("Result Testers");
		FriendlyLounge training = null;
		for (FriendlyLounge l : MatchCsvWebservice.getInstance().getFriendlyLounges()) {
			if ("AI".equals(l.get("botType"))) training = l;
		}
		assertEquals(2, MatchCsvWebservice.getInstance().offerLoungeFriendly(training, null, 50, 0, "de"));
		world.advance(2 * 60_000L);

		main.pollAndHandleEventsNow();
		Intent[] result = new Intent[1];
		// Started activities of other types are taken and dropped until the result screen's intent
		// arrives.
		assertTrue(waitFor(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(MatchResultActivity.class.getName())) result[0] = next;
			return result[0] != null;
		}, 15000));
		// The match id travels in the long extra "match"; the default 0 stands for a missing
		// extra.
		long matchId = result[0].getLongExtra("match", 0);
		assertTrue(MatchCsvWebservice.getInstance().get(matchId, false, true).isPlayed());
	}

	@Test
	public void widgetShowsTheTeam() throws Exception {
		String token = registerAndLogIn("Widget Testers");
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// Creating the widget must make the provider request WidgetUpdateService, and the test
		// then runs that start intent by hand.
		int widgetId = shadowOf(manager).createWidget(KioAppWidgetProvider.class, R.layout.kiowidget);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
		View widget = shadowOf(manager).getViewFor(widgetId);
		TextView name = widget.findViewById(R.id.teamname);
		// The name appears once the service's background work has pushed views to the widget.
		assertTrue(waitFor(() -> "Widget Testers".contentEquals(name.getText()), 15000));
		Team team = team(token);
		// The prestige text is "L", then the computed level, then the prestige in brackets, for
		// example level 3 with prestige 120 gives "L3 (120)".
		assertEquals("L" + team.calcLevel() + " (" + team.getPrestige() + ")",
				((TextView) widget.findViewById(R.id.prestige)).getText().toString());

		// after a match, the result screen's broadcast asks for an update too
		app().sendBroadcast(new Intent("de.elvevio.android.kickitout.widget.update").setPackage(app().getPackageName()));
		// peekNextStartedService leaves the intent in place, so the next line can still take it
		// and check it.
		assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedService() != null, 15000));
		assertEquals(WidgetUpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	/** the server refuses this version: the widget asks for an update in place of the team name */
	@Test
	public void widgetAsksAnOutdatedClientToUpdate() throws Exception {
		registerAndLogIn("Outdated Testers");
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		int widgetId = shadowOf(manager).createWidget(KioAppWidgetProvider.class, R.layout.kiowidget);
		world.requireClientVersion(KickItOutApplication.getInstance().getClientVersionCode() + 1);
		try {
			Robolectric.buildService(WidgetUpdateService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
			TextView name = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.teamname);
			assertTrue(waitFor(() -> app().getString(R.string.must_update).contentEquals(name.getText()), 10000));
		} finally {
			world.requireClientVersion(0);
		}
	}

	@Test
	public void buddyLinkInvitesTheTeamOnTheServer() throws Exception {
		String token = registerAndLogIn("Link Testers");
		String friend = register("Link Friends");
		int friendId = team(friend).getId();

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kio://buddy/" + friendId));
		UriReceiverActivity receiver = Robolectric.buildActivity(UriReceiverActivity.class, link).create().get();
		// The receiver finishes at once and passes the link on to the main menu as the next
		// activity.
		assertTrue(receiver.isFinishing());
		Intent next = shadowOf(receiver).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

		open(MainMenuActivity.class, next);
		Dialog[] ask = new Dialog[1];
		// The confirmation dialog is found by a text that names the friend team.
		assertTrue(waitFor(() -> (ask[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.text) instanceof TextView
				&& ((TextView) d.findViewById(R.id.text)).getText().toString().contains("Link Friends")).findFirst().orElse(null)) != null, 15000));
		ask[0].findViewById(R.id.ButtonY).performClick();

		int myId = team(token).getId();
		// The invitation is checked from the friend's side: a BUDDY_INVITATION event whose message
		// starts with the inviter's id and a comma.
		assertTrue(waitFor(() -> {
			List<TeamMessage> events = EventsCsvWebService.getInstance().getEventsNewerThan(friend, 0);
			return events.stream().anyMatch(e -> "BUDDY_INVITATION".equals(e.get("subject"))
					&& e.get("message").startsWith(myId + ","));
		}, 10000));
	}

	@Test
	@Config(qualifiers = "de-w411dp-h891dp-xhdpi")
	public void applicationKeepsOneListenerAndFreesOnLowMemory() throws Exception {
		KickItOutApplication app = (KickItOutApplication) app();
		assertSame(app, KickItOutApplication.getInstance());
		// The de qualifier on this test makes the application report "de" as its language.
		assertEquals("de", app.getLanguage());

		EventListener listener = app.getEventListener();
		// getEventListener hands back the same listener each time, and onTerminate puts that same
		// listener to sleep.
		assertSame(listener, app.getEventListener());
		assertTrue(!listener.isSleeping());
		app.onTerminate();
		assertTrue(listener.isSleeping());

		String token = registerAndLogIn("Memory Testers");
		int id = team(token).getId();
		// getTeamNow loads the team into the cache, so onLowMemory has something to free.
		TeamsCache.getInstance().getTeamNow(id);
		assertTrue(TeamsCache.getInstance().isInTeamCache(id));
		app.onLowMemory();
		assertTrue(!TeamsCache.getInstance().isInTeamCache(id));
	}
}
