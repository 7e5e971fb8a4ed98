package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
		KickitoutActivity start = follow(register, KickitoutActivity.class);
		assertTrue(register.isFinishing());

		// The start screen loads the new team and goes on to the main menu.
		MainMenuActivity main = follow(start, MainMenuActivity.class);
		assertEquals("Kickers United", main.getTeam().getName());
	}
}
