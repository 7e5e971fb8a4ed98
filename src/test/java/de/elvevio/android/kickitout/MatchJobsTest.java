package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Matches: a friendly offered by two teams in a lounge, the countdown and "ready", the result as
 * the server computed it, and the head-to-head list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MatchJobsTest extends AppTestBase {

	/** the other team, registered and waiting in the open lounge (its client offers as the screen does) */
	private static String opponentWaitingInTheLounge(String name) {
		String other = register(name);
		LoginTokenProvider.saveLoginToken(other);
		assertEquals(1, MatchCsvWebservice.getInstance().offerLoungeFriendly(openLounge(), null, 50, 0, "de"));
		return other;
	}

	private static FriendlyLounge openLounge() {
		for (FriendlyLounge l : MatchCsvWebservice.getInstance().getFriendlyLounges())
			if ("open".equals(l.get("name"))) return l;
		return null;
	}

	/** the lounge row's "home or away" button (each button carries its lounge) */
	private static View offerButton(ViewGroup list, String lounge) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View b = list.getChildAt(i).findViewById(R.id.ButtonHomeOrAway);
			if (b.getVisibility() == View.VISIBLE && lounge.equals(((FriendlyLounge) b.getTag()).get("name"))) return b;
		}
		return null;
	}

	@Test
	public void offersAFriendlyInALounge() throws Exception {
		opponentWaitingInTheLounge("Waiting Testers");
		String token = registerAndLogIn("Lounge Testers");
		FriendlyLounges2Activity lounges = openFromMenu(R.string.friendly_lounges, FriendlyLounges2Activity.class);
		ViewGroup list = lounges.findViewById(R.id.list);
		View[] either = new View[1];
		assertTrue(waitFor(() -> (either[0] = offerButton(list, "open")) != null, 15000));
		either[0].performClick();

		// paired with the waiting team: the box of the coming match leads to the countdown
		View box = lounges.findViewById(R.id.beforeMatchBox);
		assertTrue(waitFor(() -> box.getVisibility() == View.VISIBLE, 15000));
		Match match = MatchCsvWebservice.getInstance().getCurrentMatch(token);
		String names = ((TextView) lounges.findViewById(R.id.TextViewBeforeMatchTeam1)).getText() + " - "
				+ ((TextView) lounges.findViewById(R.id.TextViewBeforeMatchTeam2)).getText();
		assertTrue(names, names.contains("Lounge Testers") && names.contains("Waiting Testers"));
		lounges.findViewById(R.id.ButtonBeforeMatch).performClick();
		Intent next = nextStartedActivity(lounges, 5000);
		assertEquals(BeforeMatchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(match.getId(), next.getIntExtra("matchId", 0));
	}

	/** the team's match was arranged meanwhile (from its other device): the server refuses the offer, and the screen says so */
	@Test
	public void aRefusedLoungeOfferIsTold() throws Exception {
		opponentWaitingInTheLounge("Arranged Opponents");
		registerAndLogIn("Refused Testers");
		FriendlyLounges2Activity lounges = openFromMenu(R.string.friendly_lounges, FriendlyLounges2Activity.class);
		View[] either = new View[1];
		assertTrue(waitFor(() -> (either[0] = offerButton(lounges.findViewById(R.id.list), "open")) != null, 15000));
		assertEquals(2, MatchCsvWebservice.getInstance().offerLoungeFriendly(openLounge(), null, 50, 0, "de"));
		either[0].performClick();
		assertTrue(waitFor(() -> lounges.getString(R.string.warn_connectivity).equals(latestDialogText()), 15000));
		assertTrue(!GameState.getInstance().isCurrentlyOfferingFriendly());
	}

	/** nobody else offers in the lounge: the server takes the offer back after ten minutes, and the screen says so */
	@Test
	public void aLoungeOfferWithNoOpponentIsTold() throws Exception {
		registerAndLogIn("Lonely Testers");
		FriendlyLounges2Activity lounges = openFromMenu(R.string.friendly_lounges, FriendlyLounges2Activity.class);
		View[] either = new View[1];
		assertTrue(waitFor(() -> (either[0] = offerButton(lounges.findViewById(R.id.list), "open")) != null, 15000));
		either[0].performClick();
		assertTrue(waitFor(GameState.getInstance()::isCurrentlyOfferingFriendly, 15000));
		world.advance(11 * 60_000L);
		lounges.pollAndHandleEventsNow();
		TextView info = lounges.findViewById(R.id.TextViewOfferInfo);
		assertTrue(waitFor(() -> info.isShown() && lounges.getString(R.string.noFriendlyOpponent).equals(info.getText().toString()), 15000));
	}

	/** both teams offer in the open lounge (each client as the lounge screen does); the team logs in */
	private static Match friendly(String team, String other) {
		LoginTokenProvider.saveLoginToken(other);
		assertEquals(1, MatchCsvWebservice.getInstance().offerLoungeFriendly(openLounge(), null, 50, 0, "de"));
		LoginTokenProvider.saveLoginToken(team);
		assertEquals(2, MatchCsvWebservice.getInstance().offerLoungeFriendly(openLounge(), null, 50, 0, "de"));
		return MatchCsvWebservice.getInstance().getCurrentMatch(team);
	}

	/** a friendly both teams declared ready for: the server plays it at once */
	private static Match playedFriendly(String team, String other) {
		Match m = friendly(team, other);
		MatchCsvWebservice.getInstance().notifyReady(other, m.getId(), true);
		MatchCsvWebservice.getInstance().notifyReady(team, m.getId(), true);
		Match played = MatchCsvWebservice.getInstance().get(m.getId(), false, true);
		assertTrue(played.isPlayed());
		return played;
	}

	@Test
	public void readyForTheMatchLeadsToItsResult() throws Exception {
		String other = register("Ready Opponents");
		String token = register("Ready Testers");
		Match match = friendly(token, other);
		MatchCsvWebservice.getInstance().notifyReady(other, match.getId(), true);
		// as the pairing event does: the match becomes current and the countdown opens
		GameState.getInstance().setCurrentMatch(match);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeforeMatchActivity.class);
		intent.putExtra("matchId", match.getId());
		BeforeMatchActivity before = open(BeforeMatchActivity.class, intent);
		View ready = before.findViewById(R.id.ButtonReady);
		assertTrue(waitFor(() -> ready.getVisibility() == View.VISIBLE && ready.hasOnClickListeners(), 15000));
		ready.performClick();

		Intent next = nextStartedActivity(before, 20000);
		assertEquals(MatchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(match.getId(), next.getLongExtra("match", 0));
		assertTrue(MatchCsvWebservice.getInstance().get(match.getId(), false, true).isPlayed());
	}

	@Test
	public void resultScreenShowsTheServersScore() throws Exception {
		Match match = playedFriendly(register("Result Testers"), register("Result Opponents"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchResultActivity.class);
		intent.putExtra("match", (long) match.getId());
		MatchResultActivity result = open(MatchResultActivity.class, intent);
		String score = " " + match.getGoals1() + ":" + match.getGoals2() + " ";
		assertTrue(waitFor(() -> result.findViewById(R.id.result) != null
				&& score.contentEquals(((TextView) result.findViewById(R.id.result)).getText())
				&& result.findViewById(R.id.back).getVisibility() == View.VISIBLE, 20000));
	}

	@Test
	public void headToHeadListOpensTheMatch() throws Exception {
		String other = register("History Opponents");
		String token = register("History Testers");
		Match match = playedFriendly(token, other);
		playedFriendly(token, register("Other Opponents"));
		// as after the main menu: our own team is held when another team's page opens
		MyTeamHolder.getInstance().getTeam();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherTeamActivity.class);
		intent.putExtra("teamId", match.getTeam1Id() == team(token).getId() ? match.getTeam2Id() : match.getTeam1Id());
		OtherTeamActivity team = open(OtherTeamActivity.class, intent);
		ViewPager pager = team.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ViewGroup[] list = new ViewGroup[1];
		assertTrue(waitFor(() -> (list[0] = team.findViewById(R.id.container_matches_against)) != null && list[0].getChildCount() > 0, 15000));
		assertEquals(1, list[0].getChildCount());
		list[0].getChildAt(0).performClick();
		Intent next = nextStartedActivity(team, 5000);
		assertEquals(MatchResultActivity.class.getName(), next.getComponent().getClassName());
	}
}
