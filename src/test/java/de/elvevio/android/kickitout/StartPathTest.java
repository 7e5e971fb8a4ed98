/*
 * Drives the app's start path under Robolectric as a player would. Each test opens the launcher
 * through launch(), then moves from screen to screen with follow(), clicking buttons and filling
 * fields along the way. Results are checked in three places: the UI, the stored login token from
 * LoginTokenProvider, and the server's recorded state (sent mails, bans, required client version,
 * terms, notifications). Tests run on the class's phone configuration unless they carry the TABLET
 * qualifiers. There the expected main screen is TabletActivity, and the register screen's login
 * opens as a dialog.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start path as a player meets it, from the launcher (KickitoutActivity) through the screens
 * that the program starts, against the server stand-in; on a phone, and on a tablet where its UI
 * differs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartPathTest extends AppTestBase {
	/**
	 * Resource qualifiers for a large landscape screen with smallest width 800dp. A test annotated
	 * with them overrides the class's phone configuration.
	 */
	private static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi";

	/**
	 * A device with no token goes from the launcher to the welcome screen, and the launcher is
	 * finishing, so it is not left on the back stack. Auto-registering stores a token of exactly
	 * LOGIN_TOKEN_LENGTH characters and starts the launcher again. The second launcher pass then
	 * reaches the main menu with FIRST_START set and a team whose name is not empty.
	 */
	@Test
	public void newPlayerAutoRegistersAndReachesMainMenu() throws Exception {
		Activity start = launch();
		WelcomeActivity welcome = follow(start, WelcomeActivity.class);
		assertTrue(start.isFinishing());

		welcome.findViewById(R.id.ButtonAutoRegister).performClick();
		KickitoutActivity again = follow(welcome, KickitoutActivity.class);
		assertEquals(KickItOutApplication.LOGIN_TOKEN_LENGTH, LoginTokenProvider.get().length());
		MainMenuActivity main = follow(again, MainMenuActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("FIRST_START", false));
		assertTrue(main.getTeam().getName().length() > 0);
	}

	/**
	 * Register and Login each start an activity, and each start is checked right after its click,
	 * before the next click. Credits opens a dialog instead, recognised by the particles view it
	 * contains.
	 */
	@Test
	public void welcomeOffersRegisterLoginAndCredits() throws Exception {
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.ButtonRegister).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStartedActivity(welcome, 3000).getComponent().getClassName());
		welcome.findViewById(R.id.ButtonLogin).performClick();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity(welcome, 3000).getComponent().getClassName());

		welcome.findViewById(R.id.ButtonCredits).performClick();
		dialogWith(R.id.particles);
	}

	/**
	 * registerAndLogIn leaves a stored token behind, so the launcher skips the welcome screen and
	 * opens the main menu loaded with that team.
	 */
	@Test
	public void returningPlayerGoesStraightToMainMenu() throws Exception {
		registerAndLogIn("Returning Rovers");
		assertEquals("Returning Rovers", follow(launch(), MainMenuActivity.class).getTeam().getName());
	}

	/**
	 * Same path under the tablet qualifiers, where the launcher's target is TabletActivity instead
	 * of MainMenuActivity.
	 */
	@Test
	@Config(qualifiers = TABLET)
	public void returningPlayerGoesStraightToTabletMainMenu() throws Exception {
		registerAndLogIn("Tablet Rovers");
		assertEquals("Tablet Rovers", follow(launch(), TabletActivity.class).getTeam().getName());
	}

	/**
	 * The team is registered without logging in on this device, and its password is read from a
	 * mail, so the welcome screen appears. The name is typed with a leading and a trailing space,
	 * yet the team loaded afterwards is named without them.
	 */
	@Test
	public void playerOnNewDeviceLogsIn() throws Exception {
		String password = passwordOf("Travelling Team");
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.ButtonLogin).performClick();
		LoginActivity login = follow(welcome, LoginActivity.class);
		((EditText) login.findViewById(R.id.EditTextTeamName)).setText(" Travelling Team ");
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();

		MainMenuActivity main = follow(follow(login, KickitoutActivity.class), MainMenuActivity.class);
		assertEquals("Travelling Team", main.getTeam().getName());
		// The default passed here is true, so a false result shows that the login path stored the
		// setting as false.
		assertFalse(main.getBooleanSetting("SHOW_TUTORIAL", true));
	}

	/** on a phone, the Login button of the register screen opens the login screen */
	@Test
	public void wrongPasswordShowsLoginProblem() throws Exception {
		// Only the team's existence matters here; the returned password is dropped because a wrong
		// one is typed.
		passwordOf("Forgetful Eleven");
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.ButtonRegister).performClick();
		RegisterActivity register = follow(welcome, RegisterActivity.class);
		register.findViewById(R.id.ButtonLogin).performClick();
		LoginActivity login = follow(register, LoginActivity.class);
		((EditText) login.findViewById(R.id.EditTextTeamName)).setText("Forgetful Eleven");
		((EditText) login.findViewById(R.id.EditTextPassword)).setText("not-it");
		login.findViewById(R.id.ButtonLogin).performClick();

		TextView result = login.findViewById(R.id.TextViewLoginResult);
		// The failure keeps the login screen open, shows the problem text and stores no token.
		assertTrue(waitFor(() -> login.getString(R.string.problem).contentEquals(result.getText()), 10000));
		assertEquals("", LoginTokenProvider.get());
		assertFalse(login.isFinishing());
	}

	/** on a tablet, the Login button of the register screen opens the login dialog */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletLogsInThroughRegisterLoginDialog() throws Exception {
		String password = passwordOf("Tablet Travellers");
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.ButtonRegister).performClick();
		RegisterActivity register = follow(welcome, RegisterActivity.class);
		register.findViewById(R.id.ButtonLogin).performClick();
		// The dialog is found by its password field, and the name and password fields inside the
		// dialog are filled, not any in the activity.
		Dialog dialog = dialogWith(R.id.EditTextPassword);
		((EditText) dialog.findViewById(R.id.EditTextTeamName)).setText("Tablet Travellers");
		((EditText) dialog.findViewById(R.id.EditTextPassword)).setText(password);
		dialog.findViewById(R.id.ButtonLogin).performClick();

		// A successful dialog login sends the register screen back to the launcher, which then
		// opens the tablet main screen.
		TabletActivity main = follow(follow(register, KickitoutActivity.class), TabletActivity.class);
		assertEquals("Tablet Travellers", main.getTeam().getName());
	}

	/**
	 * passwordOf gives the team an e-mail address, which resending needs. The mail count taken
	 * before the clicks keeps the checks relative to earlier mails.
	 */
	@Test
	public void passwordIsResentToTheTeamsAddress() throws Exception {
		passwordOf("Mailing Masters");
		int mails = world.sentMails().size();
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		// The send-password button on the welcome screen opens LoginActivity, where
		// EditTextTeamName2 is the name field of the resend form.
		welcome.findViewById(R.id.ButtonSendPasswort).performClick();
		LoginActivity login = follow(welcome, LoginActivity.class);
		TextView result = login.findViewById(R.id.TextViewLoginResult);
		EditText name = login.findViewById(R.id.EditTextTeamName2);

		name.setText("Mailing Masters");
		login.findViewById(R.id.ButtonSend).performClick();
		assertTrue(waitFor(() -> login.getString(R.string.passwordSent).contentEquals(result.getText()), 10000));
		// A known name adds exactly one mail and shows passwordSent.
		assertEquals(mails + 1, world.sentMails().size());

		name.setText("Nobody Known Here");
		login.findViewById(R.id.ButtonSend).performClick();
		assertTrue(waitFor(() -> login.getString(R.string.passwordNotSent).contentEquals(result.getText()), 10000));
		// An unknown name shows passwordNotSent, and the count stays at mails + 1.
		assertEquals(mails + 1, world.sentMails().size());
	}

	/** a token stored, no team loaded yet (as after a login), and no server: the retry button */
	@Test
	public void unreachableServerShowsRetryButton() throws Exception {
		registerAndLogIn("Offline Eleven");
		KickitoutActivity start;
		// The server stops only after the token is stored, so the launcher has a login but cannot
		// load the team.
		server.stop();
		try {
			start = launch();
			View retry = start.findViewById(R.id.ButtonTryAgain);
			assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE, 10000));
		} finally {
			// The finally block starts a server again even when the wait above fails, so a running
			// server is in place afterwards.
			startServer();
		}
		// The server is back (a new one, so the team is registered anew); trying again goes on.
		registerAndLogIn("Offline Eleven");
		start.findViewById(R.id.ButtonTryAgain).performClick();
		// The retry click hides the button at once, as INVISIBLE rather than GONE, before the
		// launcher carries on to the main menu.
		assertEquals(View.INVISIBLE, start.findViewById(R.id.ButtonTryAgain).getVisibility());
		follow(start, MainMenuActivity.class);
	}

	/**
	 * The ban reason is appended after the banned text with one space, giving banned + " cheating"
	 * for this ban.
	 */
	@Test
	public void bannedTeamAndOutdatedClientAreStopped() throws Exception {
		registerAndLogIn("Banned Bandits");
		world.ban("Banned Bandits", "cheating");
		Activity start = launch();
		String banned = start.getString(R.string.banned) + " cheating";
		assertTrue(waitFor(() -> banned.equals(latestDialogText()), 10000));

		// The server then demands a version one above the client's own code, so launching shows
		// must_update. The finally block sets the requirement back to 0.
		world.requireClientVersion(KickItOutApplication.getInstance().getClientVersionCode() + 1);
		try {
			start = launch();
			String mustUpdate = start.getString(R.string.must_update);
			assertTrue(waitFor(() -> mustUpdate.equals(latestDialogText()), 10000));
		} finally {
			world.requireClientVersion(0);
		}
	}

	/**
	 * New terms send an existing team's launch to AgbActivity.
	 */
	@Test
	public void outdatedTermsAreAcceptedOnTermsScreen() throws Exception {
		registerAndLogIn("Terms Takers");
		world.publishNewTerms();
		AgbActivity agb = follow(launch(), AgbActivity.class);
		Button accept = agb.findViewById(R.id.ButtonAccept);
		// Accept stays disabled until both checkboxes are ticked, and one alone is not enough.
		// Accepting returns to the launcher, which then reaches the main menu.
		assertFalse(accept.isEnabled());
		agb.findViewById(R.id.CheckBox01).performClick();
		assertFalse(accept.isEnabled());
		agb.findViewById(R.id.CheckBox02).performClick();
		assertTrue(accept.isEnabled());
		accept.performClick();
		MainMenuActivity main = follow(follow(agb, KickitoutActivity.class), MainMenuActivity.class);
		assertEquals("Terms Takers", main.getTeam().getName());
	}

	/** "Play now" on a device that holds its limit of teams leads to the register screen, which says so */
	@Test
	public void fullDeviceIsToldItHasTooManyTeams() throws Exception {
		// Fixing the device id makes the five teams registered below count for this same device.
		// The teams go straight to the server through TeamCsvWebservice, not through the app.
		Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "full-device");
		for (int i = 0; i < 5; i++)
			TeamCsvWebservice.getInstance().registerTeam("Full House " + i, "red", "white", "de", "en", "full-device", "", 4, "", "");
		WelcomeActivity welcome = follow(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.ButtonAutoRegister).performClick();
		RegisterActivity register = follow(welcome, RegisterActivity.class);
		// "Play now" already says so on its way to the register screen
		String tooMany = register.getString(R.string.registration_error_too_many_teams);
		assertEquals(tooMany, latestDialogText());
		// The first dialog is kept so the wait below can tell a new dialog from it. The register
		// click must raise its own too-many-teams dialog, and storing no token shows the
		// registration failed.
		Dialog told = ShadowDialog.getLatestDialog();
		((CheckBox) register.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) register.findViewById(R.id.CheckBox02)).setChecked(true);
		((EditText) register.findViewById(R.id.EditTextTeamName)).setText("One Team Too Many");
		register.findViewById(R.id.ButtonRegister).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != told && tooMany.equals(latestDialogText()), 10000));
		assertEquals("", LoginTokenProvider.get());
	}

	/** a player sold on the server: the event reaches the status bar, and its tap opens the main menu */
	@Test
	public void soldPlayerEventIsPostedToStatusBar() throws Exception {
		// The seller offers its first squad player at that player's transfer fee. A second team,
		// registered on the server only, buys the player at the same fee and gets "success".
		String seller = registerAndLogIn("Selling Side");
		Player player = squad(seller).get(0);
		assertTrue(TransferCsvWebservice.getInstance().offerPlayer(seller, player.getId(), player.getTransferFee(), 0) > 0);
		assertEquals("success", TransferCsvWebservice.getInstance().buyPlayer(register("Buying Side"), player.getId(),
				player.getTransferFee()));
		// Launching then reaches the seller's main menu, and a sale notification is expected
		// within 15 seconds.
		follow(launch(), MainMenuActivity.class);

		// Robolectric's shadow of the notification manager keeps every posted notification. The
		// first one must read the sold_player text, ": " and the player's name, and its tap intent
		// must name MainMenuActivity.
		ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(waitFor(() -> bar.size() > 0, 15000));
		Notification n = bar.getAllNotifications().get(0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sold_player) + ": " + player.getName(),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** registers a team on another device, gives it an e-mail address, and answers its password from the mail */
	private static String passwordOf(String name) {
		// The team is registered without a login on this device, and the mail address is set
		// through the token from register. The expected reply is "ok".
		String token = register(name);
		assertEquals("ok", TeamCsvWebservice.getInstance().sendPasswordToEmail(token, "coach@example.org", ""));
		List<String> mails = world.sentMails();
		// The last recorded mail is taken as the password mail, and the password is whatever
		// follows its last space. For example, a body ending "is pw42" yields "pw42".
		String mail = mails.get(mails.size() - 1);
		return mail.substring(mail.lastIndexOf(' ') + 1);
	}

	/** the launcher activity, started as the host starts it */
	private static KickitoutActivity launch() {
		// The intent comes from the package manager's launch intent for the package, so the
		// manifest's launcher entry is checked too. It must target KickitoutActivity before the
		// activity is opened with it.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(KickitoutActivity.class.getName(), intent.getComponent().getClassName());
		return open(KickitoutActivity.class, intent);
	}
}
