package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registers a new team through RegisterActivity's own button against the server stand-in and
 * follows the program from there to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends AppTestBase {

	@Test
	public void registersTeamAndReachesMainMenu() throws Exception {
		RegisterActivity register = open(RegisterActivity.class);
		((CheckBox) register.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) register.findViewById(R.id.CheckBox02)).setChecked(true);
		EditText name = register.findViewById(R.id.EditTextTeamName);
		Button button = register.findViewById(R.id.ButtonRegister);
		assertTrue(button.isEnabled());

		// Seven letters are too few: a warning, no registration.
		name.setText("Kickers");
		button.performClick();
		Dialog warning = dialogWith(R.id.text);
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
		Activity start = open(KickitoutActivity.class, next);
		next = nextStartedActivity(start, 15000);
		assertNotNull(next);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		MainMenuActivity main = open(MainMenuActivity.class, next);
		assertEquals("Kickers United", main.getTeam().getName());
	}
}
