package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens the training screen from the main menu's popup, picks a player of the squad, plays the
 * training game to the end and checks on the server stand-in that the player was trained.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TrainingActivityTest extends AppTestBase {

	@Test
	public void trainsAPlayerFromTheMainMenu() throws Exception {
		String token = registerAndLogIn("Training Testers");

		TrainingActivity training = openFromMenu(R.string.training, TrainingActivity.class);
		ListView players = training.findViewById(R.id.container_players);
		assertTrue(waitFor(() -> players.getChildCount() > 0
				&& players.getChildAt(0).findViewById(R.id.training).getVisibility() == View.VISIBLE, 15000));
		View trainButton = players.getChildAt(0).findViewById(R.id.training);
		Player player = (Player) trainButton.getTag(R.id.TAGKEY_PLAYER);
		int q = player.getQ();
		trainButton.performClick();
		View start = training.findViewById(R.id.ButtonTraining);
		assertTrue(waitFor(start::isEnabled, 15000));
		start.performClick();

		// Every ball is caught; twenty of them end the game and send the training.
		FrameLayout field = training.findViewById(R.id.training_field);
		ViewGroup chosen = training.findViewById(R.id.training_player);
		assertTrue(waitFor(() -> {
			for (int i = 0; i < field.getChildCount(); i++) {
				if (field.getChildAt(i) instanceof ImageView) field.getChildAt(i).performClick();
			}
			return chosen.getChildCount() == 0;
		}, 20000));

		assertEquals(q + 1, onServer(token, player.getId()).getQ());

		// a second training inside the interval of two matches: the screen warns, the server refuses
		TextView interval = training.findViewById(R.id.TextViewTrainingInfo2);
		assertTrue(waitFor(() -> training.getString(R.string.trainingInterval).replace("$m", "2").replace("$n", "2")
				.contentEquals(interval.getText()), 15000));
		assertEquals(-1, TeamCsvWebservice.getInstance().training(token, player, 100, false, 0));
	}
}
