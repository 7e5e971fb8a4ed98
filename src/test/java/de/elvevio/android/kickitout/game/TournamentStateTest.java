/*
 * Checks whether team ME is still in the current tournament, by tournament type, and how switching
 * tournaments resets state. Each state holds tournament 1 of the given type together with matches
 * from match(). KO ends with the first own match lost. KO_REMATCH is decided on aggregate once
 * both legs are played. A LEAGUE ends only by dropping out.
 */
package de.elvevio.android.kickitout.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Tournament;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentStateTest {

	private static final int ME = 7;

	private static Tournament tournament(int id, String type) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", Integer.toString(id));
		values.put("type", type);
		return new Tournament(values);
	}

	/** a match of round; goals null = not played */
	private static Match match(int round, int team1, int team2, Integer goals1, Integer goals2) {
		// round and the team ids are stored as Integers, while played is the string "true". goals2
		// is stored only when goals1 is set, so pass both goals or neither.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("round", round);
		map.put("team1Id", team1);
		map.put("team2Id", team2);
		if (goals1 != null) {
			map.put("played", "true");
			map.put("goals1", goals1);
			map.put("goals2", goals2);
		}
		return new Match(map);
	}

	private static TournamentState state(String type, Match... matches) {
		TournamentState ts = new TournamentState();
		ts.setCurrentTournament(tournament(1, type));
		ts.setCurrentTournamentMatches(new ArrayList<Match>(Arrays.asList(matches)));
		return ts;
	}

	@Test
	public void knockOutEndsWithTheFirstLostMatch() {
		// Round 1 was won 2:1 and round 2 is unplayed, so ME is still in. When ME loses round 2
		// 0:1 as team2, ME is out.
		assertTrue(state("KO", match(1, ME, 2, 2, 1), match(2, 3, ME, null, null)).stillInTournament(ME));
		assertFalse(state("KO", match(1, ME, 2, 2, 1), match(2, 3, ME, 1, 0)).stillInTournament(ME));
		assertTrue("others' results do not count", state("KO", match(1, 3, 4, 0, 5)).stillInTournament(ME));
	}

	@Test
	public void rematchIsDecidedOnAggregateAfterBothLegs() {
		// Aggregate over both legs: 0:1 plus 3:0 away makes 3:1, so ME is through. 0:1 plus 1:1
		// makes 1:2, so ME is out.
		assertTrue("first leg lost, tie open", state("KO_REMATCH", match(1, ME, 2, 0, 1)).stillInTournament(ME));
		assertTrue(state("KO_REMATCH", match(1, ME, 2, 0, 1), match(2, 2, ME, 0, 3)).stillInTournament(ME));
		assertFalse(state("KO_REMATCH", match(1, ME, 2, 0, 1), match(2, 2, ME, 1, 1)).stillInTournament(ME));
	}

	@Test
	public void leagueIsPlayedToTheEndUnlessDroppedOut() {
		// Losing both league matches does not remove ME; only the dropout flag does.
		TournamentState ts = state("LEAGUE", match(1, ME, 2, 0, 4), match(2, 3, ME, 5, 0));
		assertTrue(ts.stillInTournament(ME));
		ts.setDropoutStatus(true);
		assertFalse(ts.stillInTournament(ME));
		assertFalse("no tournament", new TournamentState().stillInTournament(ME));
	}

	@Test
	public void anotherTournamentStartsAfreshAndIsAnnounced() {
		final List<Long> heard = new ArrayList<Long>();
		TournamentState ts = state("KO", match(1, ME, 2, 0, 1), match(1, 3, 4, null, null));
		// The listener is added after state() has already set tournament 1, so that first call is
		// not heard.
		ts.setTournamentStatusChangeListener(heard::add);
		ts.setDropoutStatus(true);

		ts.setCurrentTournament(tournament(1, "KO"));
		// Setting a tournament with the same id keeps its two round-1 matches. The call is still
		// announced, which is why 1 opens the heard list.
		assertEquals("same tournament keeps its matches", 2, ts.countMatchesInCurrentTournamentRound(1));

		ts.setCurrentTournament(tournament(5, "LEAGUE"));
		assertTrue(ts.getCurrentTournamentMatches().isEmpty());
		// A tournament with a new id clears the matches and the dropout flag. Setting null is
		// announced as 0.
		assertTrue("dropout was the old tournament's", ts.stillInTournament(ME));

		ts.addCurrentAsRecentlyLeftTournament();
		ts.setCurrentTournament(null);
		assertEquals(Arrays.asList(1L, 5L, 0L), heard);
		assertEquals(5, ts.getLastTournamentId());
		// Only a tournament added with addCurrentAsRecentlyLeftTournament counts as recently left,
		// so tournament 5 does and tournament 1 does not.
		assertTrue(ts.isRecentlyLeftTournament(5));
		assertFalse(ts.isRecentlyLeftTournament(1));
	}
}
