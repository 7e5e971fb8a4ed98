/*
 * Checks the calendar's day arithmetic against a TournamentState stub whose current tournament for
 * each type comes from a map the test controls. Days are plain ints: day 8 is weekday 1 and the
 * first league day, and earlier days are pre-season. The stub reads the map on every call, so
 * clearing the map partway through a test changes what the calendar sees from then on.
 */
package de.elvevio.android.kickitout.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.model.Tournament;

import org.junit.Test;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class KngCalendarTest {

	private static final int ME = 7;

	/**
	 * teamIds is a comma-separated list. With the league's "7,8", team ME gets the league and team
	 * 9 does not.
	 */
	private static Tournament tournament(String type, int rounds, String teamIds) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("type", type);
		values.put("rounds", Integer.toString(rounds));
		values.put("teamIds", teamIds);
		return new Tournament(values);
	}

	/**
	 * Only getMyCurrentTournament is overridden, and it looks the type up in the live map rather
	 * than in a copy.
	 */
	private static KngCalendar calendar(final Map<TournamentState.TournamentType, Tournament> mine) {
		return new KngCalendar(new TournamentState() {
			@Override
			public synchronized Tournament getMyCurrentTournament(TournamentType type) {
				return mine.get(type);
			}
		});
	}

	@Test
	public void daysAfterThePreSeasonGoToLeagueAndCups() {
		Map<TournamentState.TournamentType, Tournament> mine = new EnumMap<>(TournamentState.TournamentType.class);
		Tournament league = tournament("LEAGUE", 10, "7,8");
		Tournament cup = tournament("KO", 1, "");
		mine.put(TournamentState.TournamentType.LEAGUE, league);
		mine.put(TournamentState.TournamentType.CUP, cup);
		KngCalendar cal = calendar(mine);

		assertEquals(1, KngCalendar.calcWeekday(8));
		// Day 1 is seven days before the first league day, day 8. On day 8 itself the count is 0.
		assertEquals(7, cal.calcDaysUntilFirstLeagueMatch(1));
		assertEquals(0, cal.calcDaysUntilFirstLeagueMatch(8));
		assertNull("pre-season", cal.getTodaysTournament(7, ME));
		assertSame(league, cal.getTodaysTournament(8, ME));
		assertNull("not my league", cal.getTodaysTournament(8, 9));
		// Day 10 is the first Wednesday after day 8, which is weekday 1, so it falls to the cup.
		// Day 17 is a week later, and the cup has no second round to play then.
		assertSame("first Wednesday", cup, cal.getTodaysTournament(10, ME));
		assertNull("cup has one round", cal.getTodaysTournament(17, ME));
		assertFalse("no euro cup on Friday", cal.hasAnyScheduledMatchOnDay(12));
		// From day 8 the cup on day 10 is within 4 days. From day 11 the next Wednesday, day 17,
		// is out of reach.
		assertTrue(cal.hasLeagueCupInNextDays(8, 4));
		assertFalse(cal.hasLeagueCupInNextDays(11, 4));
	}

	@Test
	public void seasonEndsWithTheLastLeagueRound() {
		Map<TournamentState.TournamentType, Tournament> mine = new EnumMap<>(TournamentState.TournamentType.class);
		mine.put(TournamentState.TournamentType.LEAGUE, tournament("LEAGUE", 10, ""));
		KngCalendar cal = calendar(mine);
		// five league days a week from day 8: round 10 on day 21
		assertTrue(cal.isLastDayOfSeason(21));
		assertFalse(cal.isLastDayOfSeason(20));
		// The season counts as near its end from day 19, two days before the last league day, but
		// not on day 18.
		assertTrue(cal.isNearEndOfSeason(19));
		assertFalse(cal.isNearEndOfSeason(18));
		mine.clear();
		assertFalse("no league, no season end", cal.isLastDayOfSeason(21));
	}
}
