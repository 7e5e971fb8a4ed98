/*
 * Keeps a process-wide static list of up to 100 matches and derives a team's results from it.
 * get() refills the list from the match webservice when it is missing or older than twenty
 * minutes, and insertMatch and addMatch add single matches without a fetch. The count methods and
 * calcStats only read whatever list is present, returning zero or an empty map when nothing has
 * been loaded, so callers wanting fresh data call get() first.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * holds a list of a team's match history 
 *
 */
public class MatchHistoryHolder {

	private static final String LOG_TAG = "MatchHistory";
	public static final int MAX_SIZE = 100;
	
	/**
	 * Null until the first add or load; loadMatches assigns a new synchronized list instead of
	 * clearing the old one, so a reader still holding the previous list keeps it as it was.
	 */
	private static List<Match> matches;
	/**
	 * Set only after a successful fetch, so a failed fetch leaves it old and the next get() tries
	 * again.
	 */
	private static long lastUpdate;
	
	private static final int UPDATE_INTERVAL_SEC = 20*60;
	
	public synchronized static void addMatch(Match m) {
		if(matches==null)
			matches  = Collections.synchronizedList(new ArrayList<Match>(MAX_SIZE));
		// contains compares through Match.equals, so adding an equal match a second time changes
		// nothing.
		if(matches.contains(m))
			return; // match is already contained
		
		matches.add(m); // add at end
		if(matches.size()>MAX_SIZE)
			matches.remove(matches.size()-1); 
	}
	
	protected static void addMatchStats(Map<String, Integer> stats, Match m, long teamId) {
		// TODO add stats only for relevant? 
		String analysis = m.getAnalysis();
		m.getTactics1();
		m.getTactics2();
		// Matches without analysis text are skipped entirely; every other match bumps "matches",
		// even when teamId is on neither side, because that count comes before the team check.
		if(!TextUtils.isEmpty(analysis)) {
			incStats(stats,"matches");
			if(m.getTeam1Id()==teamId) {
				// team1 -> count team 1 items
				incStats(stats,"goals",m.getGoals1());
				incStats(stats,"goals_taken",m.getGoals2());
				// The key starts with this team's tactics: tactics1 "A", tactics2 "B" and a 2:1
				// score give "A_B_won".
				String tacticsDescription = m.getTactics1()+"_"+m.getTactics2()+"_";
				if(m.getGoals1()>m.getGoals2()) {
					incStats(stats,"matches_won");
					incStats(stats,tacticsDescription+"won");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_won");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_won");
				}
				if(m.getGoals1()==m.getGoals2()) {
					incStats(stats,"matches_tied");
					incStats(stats,tacticsDescription+"tied");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_tied");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_tied");
				}
				if(m.getGoals1()<m.getGoals2()) {
					incStats(stats,"matches_lost");
					incStats(stats,tacticsDescription+"lost");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_lost");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_lost");
				}
			} else if(m.getTeam2Id()==teamId) {
				// team 2 -> count team 2 items
				incStats(stats,"goals",m.getGoals2());
				incStats(stats,"goals_taken",m.getGoals1());
				// The order is swapped so the key still begins with this team's tactics, and won
				// and lost are mirrored because goals2 are this team's goals.
				String tacticsDescription = m.getTactics2()+"_"+m.getTactics1()+"_";
				if(m.getGoals1()>m.getGoals2()) {
					incStats(stats,"matches_lost");
					incStats(stats,tacticsDescription+"lost");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_lost");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_lost");
				}
				if(m.getGoals1()==m.getGoals2()) {
					incStats(stats,"matches_tied");
					incStats(stats,tacticsDescription+"tied");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_tied");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_tied");
				}
				if(m.getGoals1()<m.getGoals2()) {
					incStats(stats,"matches_won");
					incStats(stats,tacticsDescription+"won");
					if(analysis.contains("SURPRISE"))
						incStats(stats,"surprises_won");
					if(analysis.contains("SENSATION"))
						incStats(stats,"sensations_won");
				}
			}
		}
		
		
	}

	private static void addMatches(List<Match> matches2) {
		for(Match m:matches2)
			addMatch(m);
	}

	public static Map<String,Integer> calcStats(int teamId) {
		if(matches==null)
			return Collections.emptyMap();
		
		Map<String,Integer> stats = new HashMap<String, Integer>();
		
		for(Match m:matches) {
			addMatchStats(stats, m, teamId);
		}
		
		// stats.get("matches") is null when no match had an analysis, so the log then reads "null
		// matches".
		Log.d(LOG_TAG, "stats over  "+stats.get("matches")+" matches");
		
		return stats;
	}
	

	public static int countGoals(int historyCount, int teamId) {
		int count = 0;
		int goals = 0;
		if(matches==null)
			return 0;
		// Only the first historyCount entries are examined; the limit is checked after counting,
		// so a historyCount of 0 or less still examines the first entry.
		for(Match m:matches) {
			if(m.getTeam1Id()==teamId) 
				goals += m.getGoals1();
			if(m.getTeam2Id()==teamId) 
				goals += m.getGoals2();
			count++;
			if(count>=historyCount)
				break;
		}
		return goals;
	}

	public static int countLostMatches(int historyCount, int teamId) {
		int count = 0;
		int matchesLost = 0;
		if(matches==null)
			return 0;
		for(Match m:matches) {
			if(m.getTeam1Id()==teamId && m.getGoals1()<m.getGoals2())
				matchesLost++;
			if(m.getTeam2Id()==teamId && m.getGoals2()<m.getGoals1())
				matchesLost++;
			count++;
			if(count>=historyCount)
				break;
		}
		return matchesLost;
	}

	public static int countTaken(int historyCount, int teamId) {
		int count = 0;
		int goalsTaken = 0;
		if(matches==null)
			return 0;
		for(Match m:matches) {
			if(m.getTeam1Id()==teamId) 
				goalsTaken += m.getGoals2();
			if(m.getTeam2Id()==teamId) 
				goalsTaken += m.getGoals1();
			count++;
			if(count>=historyCount)
				break;
		}
		return goalsTaken;
	}

	public static int countWonMatches(int historyCount, int teamId) {
		int count = 0;
		int matchesWon = 0;
		if(matches==null)
			return 0;
		for(Match m:matches) {
			if(m.getTeam1Id()==teamId && m.getGoals1()>m.getGoals2())
				matchesWon++;
			if(m.getTeam2Id()==teamId && m.getGoals2()>m.getGoals1())
				matchesWon++;
			count++;
			if(count>=historyCount)
				break;
		}
		return matchesWon;
	}

	public static List<Match> get() {
		// Refresh when never loaded or when lastUpdate is more than 1,200,000 ms (20 × 60 × 1000)
		// old; the long literal makes the product long arithmetic.
		if(matches==null || lastUpdate+(UPDATE_INTERVAL_SEC*1000l)<System.currentTimeMillis())
			loadMatches();
		return matches;
	}
	
	public static List<Match> getMax(int count) {
		if(matches==null || matches.isEmpty())
			return Collections.emptyList();
		// Returns a copy of the first min(count, size) entries, so later list changes do not show
		// in it; count 150 with 100 stored yields all 100.
		return new ArrayList<Match>(matches.subList(0, Math.min(count,matches.size())));
	}

	public static int getSize(int count) {
		if(matches==null)
			return 0;
		return matches.size()<count ? matches.size() : count;
	}

	protected static void incStats(Map<String, Integer> stats, String attrName) {
		incStats(stats, attrName, 1);
	}

	protected static void incStats(Map<String, Integer> stats, String attrName, int value) {
		// A missing key starts at value, so a first call with value 1 stores 1 and a second stores
		// 2.
		stats.put(attrName, stats.get(attrName)==null ? value : stats.get(attrName)+value);
	}

	public synchronized static void insertMatch(Match m) {
		if(matches==null)
			matches  = Collections.synchronizedList(new ArrayList<Match>(MAX_SIZE));
		if(matches.contains(m))
			return; // match is already contained
		
		// Inserting at index 0 keeps the newest first; when this makes the size 101, removing the
		// last entry drops the oldest.
		matches.add(0,m); // add at start!
		if(matches.size()>MAX_SIZE)
			matches.remove(matches.size()-1); 
	}

	private static void loadMatches() {
		// The list is replaced before the fetch, so if the fetch fails get() returns an empty list
		// instead of null.
		matches = Collections.synchronizedList(new ArrayList<Match>(MAX_SIZE));
		try {
			Log.d("KiO","fetching match history...");
			List<Match> matches2 = MatchCsvWebservice.getInstance().getHistory(LoginTokenProvider.get(),MAX_SIZE);
			// Each fetched match goes through addMatch, which skips duplicates and keeps server
			// order.
			addMatches(matches2);
			Log.d("KiO","now having "+matches.size()+" matches in history");
			
			lastUpdate = System.currentTimeMillis();
		} catch(ConnectivityException e) {
			Log.d("KiO","could not fetch match history: "+e.getLocalizedMessage());
		}
		
	}

	
}
