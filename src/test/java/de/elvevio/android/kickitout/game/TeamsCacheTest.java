/*
 * Checks when TeamsCache goes back to the server. fetchTeams is overridden to record every id it
 * is asked for and to answer from a list, or to throw ConnectivityException while the server is
 * away. Tests fill the cache's teams and fetchedAt maps directly with a chosen age, so a team is
 * fresh or expired depending on how that age compares with TTL_SEC.
 */
package de.elvevio.android.kickitout.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.transport.ConnectivityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamsCacheTest {

	/**
	 * One second past the TTL, so a team back-dated by this much counts as expired, with margin
	 * for the time that passes during the test.
	 */
	private static final long EXPIRED_MS = TeamsCache.TTL_SEC * 1000L + 1000;

	/** answers with the teams in serverTeams whose ids are asked for, or fails while the server is away */
	private static class FakeServerCache extends TeamsCache {
		final List<Long> asked = new ArrayList<Long>();
		final List<Team> serverTeams = new ArrayList<Team>();
		boolean away;

		@Override
		List<Team> fetchTeams(Long[] ids) {
			// Ids are recorded before the away check, so requests that fail are counted as well.
			Collections.addAll(asked, ids);
			if (away)
				throw new ConnectivityException("away");
			List<Team> answer = new ArrayList<Team>();
			for (Team team : serverTeams)
				if (Arrays.asList(ids).contains((long) team.getId()))
					answer.add(team);
			return answer;
		}
	}

	private static Team team(long id) {
		return new Team(Collections.singletonMap("id", Long.toString(id)));
	}

	private static Team cached(TeamsCache cache, long id, long ageMs) {
		Team team = team(id);
		cache.teams.put(id, team);
		// Back-dates the fetch time by ageMs, which is how the tests control whether the entry has
		// expired.
		cache.fetchedAt.put(id, System.currentTimeMillis() - ageMs);
		return team;
	}

	@Test
	public void onlyMissingOrExpiredTeamsAreFetched() {
		FakeServerCache cache = new FakeServerCache();
		Team fresh = cached(cache, 3, 1000);
		cached(cache, 4, EXPIRED_MS);
		Team reloaded = team(4);
		cache.serverTeams.add(reloaded);

		assertSame(fresh, cache.getTeamNow(3));
		assertSame(reloaded, cache.getTeamNow(4));
		// Team 3 is within its TTL and is served without a request; only the expired team 4 is
		// fetched.
		assertEquals(Collections.singletonList(4L), cache.asked);
		assertSame("reloaded team is fresh again", reloaded, cache.getTeamNow(4));
		// The reload resets team 4's age, so the third lookup makes no second request.
		assertEquals(1, cache.asked.size());
	}

	@Test
	public void expiredTeamIsKeptWhileTheServerIsAway() {
		FakeServerCache cache = new FakeServerCache();
		Team old = cached(cache, 3, EXPIRED_MS);
		cache.away = true;
		// An expired entry is still served when the refetch fails. A team that was never loaded
		// has nothing to fall back on, so the exception reaches the caller.
		assertSame(old, cache.getTeamNow(3));
		try {
			cache.getTeamNow(5);
			fail("a team never loaded cannot be served");
		} catch (ConnectivityException expected) {
		}

		cache.freeMem();
		assertNull(cache.getCachedTeam(3));
	}
}
