/*
 * Plays a friendly end to end against the server started by ServerTestBase. Two registered teams
 * offer into the same open lounge, and the second offer pairs them. Both then receive the
 * opponent-found event with the match id. After the server clock is moved on, the match is played
 * and appears in the history.
 */
package de.elvevio.android.kickitout.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.TeamMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchCsvWebserviceTest extends ServerTestBase {
	private final MatchCsvWebservice ws = MatchCsvWebservice.getInstance();

	private int offer(String token, FriendlyLounge lounge, Boolean home) {
		// offerLoungeFriendly takes no token, so the offering team is chosen by saving its token
		// first. 1 answers a waiting offer and 2 a paired one.
		LoginTokenProvider.saveLoginToken(token);
		return ws.offerLoungeFriendly(lounge, home, 50, 0, "de");
	}

	/**
	 * Walks every event since time 0 and keeps the message of the last one with that subject, or
	 * null if none matches.
	 */
	private static String lastEvent(String token, String type) {
		String info = null;
		for (TeamMessage e : EventsCsvWebService.getInstance().getEventsNewerThan(token, 0))
			if (type.equals(e.get("subject")))
				info = e.get("message");
		return info;
	}

	@Test
	public void friendlyPairedInALoungeIsPlayedAndItsResultDelivered() throws Exception {
		String home = register("Lounge Home"), away = register("Lounge Away");
		FriendlyLounge open = null;
		// Picks a lounge with no clan rule and no bot type, so the two test teams are paired with
		// each other.
		for (FriendlyLounge l : ws.getFriendlyLounges())
			if ("NONE".equals(l.get("clanPolicy")) && l.get("botType").isEmpty())
				open = l;

		assertEquals(1, offer(home, open, true));
		assertEquals(2, offer(away, open, false));
		String matchId = lastEvent(away, "FOUND_FRIENDLY_OPPONENT");
		assertEquals(matchId, lastEvent(home, "FOUND_FRIENDLY_OPPONENT"));
		Match match = ws.get(Long.parseLong(matchId), true, true);
		assertFalse(match.isPlayed());
		// The team that offered as home is team 1 of the match.
		assertEquals(team(home).getId(), match.getTeam1Id());

		// Moves the server clock ten minutes on, after which the match counts as played and its
		// events are present.
		world.advance(10 * 60_000L);
		assertEquals(matchId, lastEvent(home, "MATCH_PLAYED"));
		match = ws.get(Long.parseLong(matchId), true, true);
		assertTrue(match.isPlayed());
		assertNotNull(match.getEvents());
		List<Match> history = ws.getHistory(away, 5);
		assertEquals(match, history.get(0));
		assertEquals(match.getGoals1(), history.get(0).getGoals1());
	}
}
