package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Other teams' data by team id. Entries older than TTL_SEC are fetched again: at once by
 * getTeamNow, in the background by getTeam. Background fills announce themselves with
 * OTHER_TEAMS_CACHE_UPDATED.
 */
public class TeamsCache {

	private static final String LOG_TAG = "KiO/TeamsCache";
	static final int TTL_SEC = 10 * 60;

	private static TeamsCache instance;

	final Map<Long, Team> teams = new ConcurrentHashMap<>();
	final Map<Long, Long> fetchedAt = new ConcurrentHashMap<>();
	private final Set<Long> pending = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized TeamsCache getInstance() {
		if (instance == null) {
			instance = new TeamsCache();
		}
		return instance;
	}

	/**
	 * Never fetches; null when the team is not cached.
	 */
	public Team getCachedTeam(long teamId) {
		return teams.get(teamId);
	}

	public boolean isInTeamCache(long teamId) {
		return teams.containsKey(teamId);
	}

	private boolean isExpired(long teamId) {
		Long at = fetchedAt.get(teamId);
		return at == null || System.currentTimeMillis() - at > TTL_SEC * 1000L;
	}

	/**
	 * Returns the cached team, which may be null or expired; a missing or expired team is fetched
	 * in the background.
	 */
	public Team getTeam(long teamId) {
		if (isExpired(teamId)) {
			putTeamInfoIntoCacheLater(teamId);
		}
		return teams.get(teamId);
	}

	/**
	 * Fetches a missing or expired team at once; blocks, so only for background threads. When the
	 * server cannot be reached, an expired team is still returned.
	 */
	public Team getTeamNow(long teamId) {
		if (isExpired(teamId)) {
			try {
				fetch(Collections.singletonList(teamId));
			} catch (ConnectivityException e) {
				if (!teams.containsKey(teamId))
					throw e;
				Log.d(LOG_TAG, "using expired team " + teamId);
			}
		}
		return teams.get(teamId);
	}

	public void putTeamInfoIntoCacheLater(long teamId) {
		putTeamsInfosIntoCacheLater(Collections.singletonList(teamId));
	}

	/**
	 * Fetches the missing and expired ones of the teams in one background call; ids already being
	 * fetched are left out.
	 */
	public void putTeamsInfosIntoCacheLater(List<Long> teamIds) {
		final List<Long> ids = new ArrayList<>();
		for (Long id : teamIds) {
			if (isExpired(id) && pending.add(id))
				ids.add(id);
		}
		if (ids.isEmpty())
			return;
		executor.execute(() -> {
			try {
				fetch(ids);
				EventMessageQueue.getInstance().enqueue(EventType.OTHER_TEAMS_CACHE_UPDATED);
			} catch (ConnectivityException e) {
				Log.w(LOG_TAG, "could not load teams " + ids);
			} finally {
				pending.removeAll(ids);
			}
		});
	}

	List<Team> fetchTeams(Long[] ids) {
		return TeamCsvWebservice.getInstance().getTeamsInfo(ids, "");
	}

	private void fetch(List<Long> ids) {
		List<Team> result = fetchTeams(ids.toArray(new Long[0]));
		if (result == null)
			return;
		long now = System.currentTimeMillis();
		for (Team t : result) {
			teams.put((long) t.getId(), t);
			fetchedAt.put((long) t.getId(), now);
		}
	}

	/**
	 * Drops every cached team; they are fetched again when asked for.
	 */
	public void freeMem() {
		teams.clear();
		fetchedAt.clear();
	}
}
