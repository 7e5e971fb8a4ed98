/*
 * Checks that countdowns in Match, Tournament and Special are measured on the server's clock.
 * Before each test the server time given to GameState is set one hour ahead, and afterwards it is
 * set back. GameState is a single shared instance, so without the reset later tests would inherit
 * the offset. Timestamps are built relative to serverNow, so a countdown taken from the device
 * clock would be off by 3600 seconds.
 */
package de.elvevio.android.kickitout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.game.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Countdowns run on the server's clock: here the server is one hour ahead of the device. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
	private static final long HOUR = 3600 * 1000L;

	private long serverNow;

	@Before
	public void serverClockAhead() {
		GameState.getInstance().notifyServerTimestamp(System.currentTimeMillis() + HOUR);
		// Taken just after notifying GameState, so serverNow is at or slightly after the server
		// time GameState was given.
		serverNow = System.currentTimeMillis() + HOUR;
	}

	@After
	public void serverClockBack() {
		GameState.getInstance().notifyServerTimestamp(System.currentTimeMillis());
	}

	private static boolean about(int expected, int actual) {
		// Allows up to 2 seconds below the expected value, for the time that passes between
		// building an object and reading it, but never above.
		return actual <= expected && actual >= expected - 2;
	}

	@Test
	public void matchCountsDownToKickoffOnServerTime() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", "7");
		values.put("kickoff", Long.toString(serverNow + 120000));
		Match match = new Match(values);
		assertTrue("" + match.getCountdownSeconds(), about(120, match.getCountdownSeconds()));

		// The same map is changed after the Match is built, and the test expects the Match to see
		// the new kickoff. A kickoff in the past gives 0, not a negative count.
		values.put("kickoff", Long.toString(serverNow - 5000));
		assertEquals(0, match.getCountdownSeconds());
	}

	@Test
	public void tournamentCountdownsUseServerTime() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("countdownEnd", Long.toString(serverNow + 600000));
		values.put("registrationOpens", Long.toString(serverNow - 1000));
		Tournament t = new Tournament(values);
		assertTrue(about(600, t.getCountdown()));
		assertEquals(0, t.getRegistrationOpenCountdown());

		// EventProcessor sets the countdown to 0 once the matches arrive
		t.setCountdown(0);
		assertEquals(0, t.getCountdown());
		// A countdown set in seconds runs from the moment it is set, so 30 reads as about 30.
		t.setCountdown(30);
		assertTrue(about(30, t.getCountdown()));
	}

	@Test
	public void specialIsUpcomingThenActive() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("start", Long.toString(serverNow + 60000));
		values.put("end", Long.toString(serverNow + HOUR));
		Special upcoming = new Special(values);
		// The start is 60 seconds away, so the special is upcoming and the remaining seconds count
		// down to the start.
		assertTrue(upcoming.isUpcoming());
		assertFalse(upcoming.isCurrentlyActive());
		assertTrue(about(60, upcoming.getRemainingSeconds()));

		values.put("start", Long.toString(serverNow - 60000));
		Special active = new Special(values);
		assertFalse(active.isUpcoming());
		assertTrue(active.isCurrentlyActive());
		// Once the start has passed, the remaining seconds count to the end, one hour ahead: about
		// 3600.
		assertTrue(about(3600, active.getRemainingSeconds()));
	}

	@Test
	public void matchesAreEqualById() {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("id", "7");
		a.put("goals1", "1");
		// b copies a, so the two maps differ only in goals1. The list finds the second Match
		// anyway, so equality depends on the id alone.
		Map<String, Object> b = new HashMap<String, Object>(a);
		b.put("goals1", "2");
		List<Match> history = new ArrayList<Match>();
		history.add(new Match(a));
		assertTrue(history.contains(new Match(b)));
		b.put("id", "8");
		assertFalse(history.contains(new Match(b)));
	}
}
