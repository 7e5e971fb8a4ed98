package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tournament the team currently plays in, its matches and whether the team is still in it.
 * In the KnG mode it also keeps the team's league and cups.
 */
public class TournamentState {

	public enum TournamentType {
		LEAGUE, CUP, EUROCUP
	}

	private static TournamentState instance;

	private Tournament currentTournament;
	private List<Match> currentTournamentMatches = new ArrayList<>();
	private boolean dropout = false;
	private int lastTournamentId = 0;
	private final Set<Integer> recentlyLeftTournaments = new HashSet<>();
	private final Map<TournamentType, Tournament> myTournaments = new EnumMap<>(TournamentType.class);
	private OnLongChangeListener tournamentStatusChangeListener;

	public static synchronized TournamentState getInstance() {
		if (instance == null) {
			instance = new TournamentState();
		}
		return instance;
	}

	public synchronized Tournament getCurrentTournament() {
		return currentTournament;
	}

	/**
	 * A different tournament starts with no matches and no dropout; its id becomes the last
	 * tournament id. The listener hears the new id, or 0 when the team left.
	 */
	public void setCurrentTournament(Tournament tournament) {
		OnLongChangeListener listener;
		synchronized (this) {
			boolean other = tournament == null || currentTournament == null
					|| currentTournament.getId() != tournament.getId();
			currentTournament = tournament;
			if (other) {
				currentTournamentMatches = new ArrayList<>();
				dropout = false;
			}
			if (tournament != null)
				lastTournamentId = tournament.getId();
			listener = tournamentStatusChangeListener;
		}
		if (listener != null)
			listener.onChangeLong(tournament == null ? 0 : tournament.getId());
	}

	/**
	 * Never null.
	 */
	public synchronized List<Match> getCurrentTournamentMatches() {
		return currentTournamentMatches;
	}

	public synchronized void setCurrentTournamentMatches(List<Match> matches) {
		currentTournamentMatches = matches == null ? new ArrayList<Match>() : matches;
	}

	public synchronized void setDropoutStatus(boolean dropout) {
		this.dropout = dropout;
	}

	/**
	 * Out after a dropout, and in a knock-out tournament after losing a tie: a single match, or
	 * both legs on aggregate goals when the tie has a rematch. A league is played to the end.
	 */
	public synchronized boolean stillInTournament(int teamId) {
		if (currentTournament == null || dropout)
			return false;
		if (!currentTournament.isKO() && !currentTournament.isKORematch())
			return true;
		int legs = currentTournament.isKORematch() ? 2 : 1;
		// opponent id -> goals for, goals against, played legs
		Map<Integer, int[]> ties = new HashMap<>();
		for (Match m : currentTournamentMatches) {
			if (!m.isPlayed())
				continue;
			int[] tie;
			if (m.getTeam1Id() == teamId) {
				tie = tieOf(ties, m.getTeam2Id());
				tie[0] += m.getGoals1();
				tie[1] += m.getGoals2();
			} else if (m.getTeam2Id() == teamId) {
				tie = tieOf(ties, m.getTeam1Id());
				tie[0] += m.getGoals2();
				tie[1] += m.getGoals1();
			} else {
				continue;
			}
			tie[2]++;
		}
		for (int[] tie : ties.values()) {
			if (tie[2] >= legs && tie[0] < tie[1])
				return false;
		}
		return true;
	}

	private static int[] tieOf(Map<Integer, int[]> ties, int opponentId) {
		int[] tie = ties.get(opponentId);
		if (tie == null) {
			tie = new int[3];
			ties.put(opponentId, tie);
		}
		return tie;
	}

	public synchronized int countMatchesInCurrentTournamentRound(int round) {
		int count = 0;
		for (Match m : currentTournamentMatches) {
			if (m.getRound() == round)
				count++;
		}
		return count;
	}

	/**
	 * Makes the team's next unplayed match of the tournament (lowest round) the current match.
	 */
	public void startTournamentMatch(long teamId) {
		Match next = null;
		synchronized (this) {
			for (Match m : currentTournamentMatches) {
				if (!m.isPlayed() && (m.getTeam1Id() == teamId || m.getTeam2Id() == teamId)
						&& (next == null || m.getRound() < next.getRound()))
					next = m;
			}
		}
		if (next != null)
			GameState.getInstance().setCurrentMatch(next);
	}

	/**
	 * Reloads the current tournament; on a connectivity failure the old one stays.
	 */
	public void refreshTournament() {
		Tournament current = getCurrentTournament();
		if (current == null)
			return;
		try {
			Tournament fresh = TournamentCsvWebservice.getInstance().getTournamentById(current.getId());
			if (fresh != null) {
				synchronized (this) {
					if (currentTournament != null && currentTournament.getId() == fresh.getId())
						currentTournament = fresh;
				}
			}
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not refresh tournament " + current.getId());
		}
	}

	/**
	 * Id of the current tournament or, after leaving, of the last one; 0 if there was none.
	 */
	public synchronized int getLastTournamentId() {
		return lastTournamentId;
	}

	public synchronized void addCurrentAsRecentlyLeftTournament() {
		if (currentTournament != null)
			recentlyLeftTournaments.add(currentTournament.getId());
	}

	/**
	 * True for a tournament the team left by itself; it should not be rejoined automatically.
	 */
	public synchronized boolean isRecentlyLeftTournament(int tournamentId) {
		return recentlyLeftTournaments.contains(tournamentId);
	}

	public synchronized void setTournamentStatusChangeListener(OnLongChangeListener listener) {
		this.tournamentStatusChangeListener = listener;
	}

	/**
	 * The team's league or cup as last loaded by updateMyTournaments; never fetches.
	 */
	public synchronized Tournament getMyCurrentTournament(TournamentType type) {
		return myTournaments.get(type);
	}

	/**
	 * Loads the leagues and cups the team plays in: a knock-out one is the cup, or the euro cup
	 * when its rule says "eurocup"; any other is the league.
	 */
	public void updateMyTournaments(int teamId) {
		List<League> leagues = TournamentCsvWebservice.getInstance().getLeague(teamId);
		Map<TournamentType, Tournament> found = new EnumMap<>(TournamentType.class);
		for (League l : leagues == null ? Collections.<League>emptyList() : leagues) {
			TournamentType type = classify(l);
			if (!found.containsKey(type))
				found.put(type, l);
		}
		synchronized (this) {
			myTournaments.clear();
			myTournaments.putAll(found);
		}
	}

	static TournamentType classify(Tournament t) {
		if (!t.isKO() && !t.isKORematch())
			return TournamentType.LEAGUE;
		String rule = t.getRule();
		return rule != null && rule.toLowerCase().contains("eurocup") ? TournamentType.EUROCUP : TournamentType.CUP;
	}
}
