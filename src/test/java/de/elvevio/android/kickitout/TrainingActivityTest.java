package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.net.ServerSocket;
import java.net.URI;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the training screen from the main menu's popup, picks a player of the squad, plays the
 * training game to the end and checks on the server stand-in that the player was trained.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TrainingActivityTest {

	private static KioServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// URLSettings keeps the first URL it reads, and the stand-in's start already reads it; so
		// the URL is set before the start, on a free port, or on the port of a stand-in that an
		// earlier test stopped.
		String url = System.getProperty("kio.server.url");
		int port;
		if (url != null) {
			port = URI.create(url).getPort();
		} else {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			System.setProperty("kio.server.url", "http://127.0.0.1:" + port + "/kio/csv");
		}
		try {
			server = KioServer.start(port);
		} catch (IllegalStateException stillRunning) {
			if (url == null) throw stillRunning;
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void trainsAPlayerFromTheMainMenu() throws Exception {
		String token = TeamCsvWebservice.getInstance().registerTeam("Training Testers", "red", "white", "de", "en",
				"", "secret", 1, "", "");
		LoginTokenProvider.saveLoginToken(token);

		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertTrue(waitFor(() -> main.getTeam() != null && main.findViewById(R.id.moreMenu).getVisibility() == View.VISIBLE, 15000));
		main.findViewById(R.id.moreMenu).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		View trainingIcon = findIcon(menu.findViewById(R.id.PopupTable), main.getString(R.string.training));
		assertNotNull(trainingIcon);
		trainingIcon.findViewById(R.id.Button).performClick();
		Intent next = nextStartedActivity(main, 5000);
		assertNotNull(next);
		assertEquals(TrainingActivity.class.getName(), next.getComponent().getClassName());

		TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, next).setup().get();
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

	/** the menu icon with that text: the innermost view holding both the text and the button */
	private static View findIcon(View view, String text) {
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = findIcon(group.getChildAt(i), text);
			if (found != null) return found;
		}
		TextView label = group.findViewById(R.id.MenuText);
		boolean match = label != null && group.findViewById(R.id.Button) != null && text.contentEquals(label.getText());
		return match ? group : null;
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
