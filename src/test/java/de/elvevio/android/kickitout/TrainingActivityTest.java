package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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

		MainMenuActivity main = open(MainMenuActivity.class);
		assertTrue(waitFor(() -> main.getTeam() != null && main.findViewById(R.id.moreMenu).hasOnClickListeners(), 15000));
		main.findViewById(R.id.moreMenu).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		View trainingIcon = findGroupWithText(menu.findViewById(R.id.PopupTable), R.id.MenuText, main.getString(R.string.training),
				R.id.Button);
		assertNotNull(trainingIcon);
		trainingIcon.findViewById(R.id.Button).performClick();
		Intent next = nextStartedActivity(main, 5000);
		assertNotNull(next);
		assertEquals(TrainingActivity.class.getName(), next.getComponent().getClassName());

		TrainingActivity training = open(TrainingActivity.class, next);
		ListView players = training.findViewById(R.id.container_players);
		assertTrue(waitFor(() -> players.getChildCount() > 0
				&& players.getChildAt(0).findViewById(R.id.training).getVisibility() == View.VISIBLE, 15000));
		View trainButton = players.getChildAt(0).findViewById(R.id.training);
		Player player = (Player) trainButton.getTag(R.id.TAGKEY_PLAYER);
		int q = player.getQ();
		trainButton.performClick();
		View start = training.findViewById(R.id.ButtonTraining);
		assertTrue(waitFor(start::isEnabled, 3000));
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

		Player trained = null;
		for (Player p : TeamCsvWebservice.getInstance().getTeamPlayers(token)) {
			if (p.getId() == player.getId()) trained = p;
		}
		assertEquals(q + 1, trained.getQ());
	}
}
