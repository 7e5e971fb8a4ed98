package de.elvevio.android.kickitout.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A match, kept as its map so that it can be stored as is. "kickoff" is the server time of the
 * kickoff in ms; "events" holds the match events separated by ';'. Matches are equal by id.
 * Match types: "L" league, "P" league cup, "T" tournament, "F" friendly.
 */
public class Match {
	public static final String[] KEYS = { "id", "matchType", "round", "team1Id", "team2Id",
			"goals1", "goals2", "played", "kickoff", "tactics1", "tactics2", "analysis", "visitors",
			"events" };

	private final Map<String, Object> map;

	public Match(Map<String, Object> map) {
		this.map = map != null ? map : new HashMap<String, Object>();
	}

	public Map<String, Object> getMap() {
		return map;
	}

	private String get(String key) {
		Object v = map.get(key);
		return v == null ? null : v.toString();
	}

	private long getLong(String key) {
		String v = get(key);
		if (v == null || v.length() == 0 || "null".equals(v))
			return 0;
		return Long.parseLong(v.trim());
	}

	public int getId() {
		return (int) getLong("id");
	}

	public String getMatchType() {
		return get("matchType");
	}

	public boolean isLeague() {
		return "L".equals(getMatchType()) || "P".equals(getMatchType());
	}

	public boolean isFriendly() {
		return "F".equals(getMatchType());
	}

	public int getRound() {
		return (int) getLong("round");
	}

	public int getTeam1Id() {
		return (int) getLong("team1Id");
	}

	public int getTeam2Id() {
		return (int) getLong("team2Id");
	}

	public int getGoals1() {
		return (int) getLong("goals1");
	}

	public int getGoals2() {
		return (int) getLong("goals2");
	}

	public boolean isPlayed() {
		return "true".equalsIgnoreCase(get("played"));
	}

	public String getResult() {
		return getGoals1() + ":" + getGoals2();
	}

	/** seconds until kickoff on the server's clock, 0 once it has passed */
	public int getCountdownSeconds() {
		return Tournament.secondsUntil(getLong("kickoff"));
	}

	public String getTactics1() {
		return get("tactics1");
	}

	public String getTactics2() {
		return get("tactics2");
	}

	public String getAnalysis() {
		return get("analysis");
	}

	public boolean hasSurpriseOrSensation() {
		String analysis = getAnalysis();
		return analysis != null && (analysis.contains("SURPRISE") || analysis.contains("SENSATION"));
	}

	public int getVisitors() {
		return (int) getLong("visitors");
	}

	/** the match events; null when they were not fetched */
	public List<String> getEvents() {
		String events = get("events");
		if (events == null || events.length() == 0 || "null".equals(events))
			return null;
		return new ArrayList<String>(Arrays.asList(events.split(";")));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Match && ((Match) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public String toString() {
		return "Match" + map;
	}
}
