package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kioserver.KioServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registers a new team through RegisterActivity's own button against the server stand-in and
 * follows the program from there to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private static KioServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = KioServer.startForTests();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void registersTeamAndReachesMainMenu() throws Exception {
		LoginTokenProvider.saveLoginToken("");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((CheckBox) register.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) register.findViewById(R.id.CheckBox02)).setChecked(true);
		EditText name = register.findViewById(R.id.EditTextTeamName);
		Button button = register.findViewById(R.id.ButtonRegister);
		assertTrue(button.isEnabled());

		// Seven letters are too few: a warning, no registration.
		name.setText("Kickers");
		button.performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 3000));
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(register.getString(R.string.warn_minletters), ((TextView) warning.findViewById(R.id.text)).getText().toString());
		assertEquals("", LoginTokenProvider.get());
		assertTrue(button.isEnabled());

		name.setText("Kickers United");
		button.performClick();
		assertTrue(waitFor(() -> LoginTokenProvider.get().length() == KickItOutApplication.LOGIN_TOKEN_LENGTH, 10000));
		Intent next = nextStartedActivity(register, 5000);
		assertNotNull(next);
		assertEquals(KickitoutActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(register.isFinishing());

		// The start screen loads the new team and goes on to the main menu.
		Activity start = Robolectric.buildActivity(KickitoutActivity.class, next).setup().get();
		next = nextStartedActivity(start, 15000);
		assertNotNull(next);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		assertEquals("Kickers United", main.getTeam().getName());
	}

	private static Intent nextStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (found[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		return found[0];
	}

	/**
	 * Runs the main looper while background threads talk to the server, until the condition holds.
	 */
	private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
