/*
 * Wraps a tournament's string map and reads typed fields from it. The comma-separated columns go
 * through the shared split helper. Countdowns are derived by secondsUntil, which compares a stored
 * server-time deadline with GameState's current timestamp. setCountdown does the reverse and
 * stores a deadline computed from seconds, so getCountdown then reads back that value or less.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.game.GameState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A tournament. Types: "KO", "KO_REMATCH", "LEAGUE" (with rematch), "LEAGUE_SINGLE_MATCH".
 * "countdownEnd" and "registrationOpens" are server times in ms; the countdowns count to them on
 * the server's clock. "teamIds" and "lounges" are comma-separated lists.
 */
public class Tournament extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "type", "rule", "trophyName", "teamCount",
			"teamIds", "rounds", "minQ", "maxQ", "maxLevel", "minPrestige", "entryFee", "payout",
			"payoutSecond", "bonus", "reward1", "tactical", "winner", "played", "cancelled",
			"free2Play", "needsPass", "lounges", "countdownEnd", "registrationOpens", "startDate" };

	public Tournament(Map<String, String> values) {
		super(values);
	}

	/** seconds from now on the server's clock until the given server time, never below 0 */
	static int secondsUntil(long serverTime) {
		// Takes now from GameState.currectTimestamp, so the difference is measured on the same
		// clock as the stored server times.
		long now = GameState.getInstance().currectTimestamp(System.currentTimeMillis());
		// Integer division truncates, so 2500 ms left gives 2. A deadline in the past gives a
		// negative difference, which Math.max clamps to 0 before the cast.
		return (int) Math.max(0, (serverTime - now) / 1000);
	}

	static List<String> split(String list) {
		List<String> result = new ArrayList<String>();
		// An absent value, an empty string or the literal text "null" each yield an empty,
		// modifiable list, so callers can iterate without null checks. Elements are not trimmed
		// here.
		if (list != null && list.length() > 0 && !"null".equals(list))
			result.addAll(Arrays.asList(list.split(",")));
		return result;
	}

	public int getId() {
		return getInt("id");
	}

	public String getName() {
		return get("name");
	}

	public String getType() {
		return get("type");
	}

	/**
	 * Only the plain "KO" type counts; a "KO_REMATCH" tournament returns false here and true from
	 * isKORematch.
	 */
	public boolean isKO() {
		return "KO".equals(getType());
	}

	public boolean isKORematch() {
		return "KO_REMATCH".equals(getType());
	}

	public String getRule() {
		return get("rule");
	}

	public String getTrophyName() {
		return get("trophyName");
	}

	public int getTeamCount() {
		return getInt("teamCount");
	}

	public List<Long> getTeamIds() {
		List<Long> ids = new ArrayList<Long>();
		// Each id is trimmed before parsing, so "3, 7" gives [3, 7]. A non-numeric element makes
		// Long.valueOf throw NumberFormatException.
		for (String id : split(get("teamIds")))
			ids.add(Long.valueOf(id.trim()));
		return ids;
	}

	public int getRounds() {
		return getInt("rounds");
	}

	public int getMinQ() {
		return getInt("minQ");
	}

	public int getMaxQ() {
		return getInt("maxQ");
	}

	public int getMaxLevel() {
		return getInt("maxLevel");
	}

	public int getMinPrestige() {
		return getInt("minPrestige");
	}

	public long getEntryFee() {
		return getLong("entryFee");
	}

	public long getPayout() {
		return getLong("payout");
	}

	public long getPayoutSecond() {
		return getLong("payoutSecond");
	}

	public int getBonus() {
		return getInt("bonus");
	}

	public int getTactical() {
		return getInt("tactical");
	}

	public int getWinner() {
		return getInt("winner");
	}

	public boolean isPlayed() {
		return getBoolean("played");
	}

	public boolean isCancelled() {
		return getBoolean("cancelled");
	}

	public void cancel() {
		set("cancelled", true);
	}

	public boolean isFree2Play() {
		return getBoolean("free2Play");
	}

	public boolean needsPass() {
		return getBoolean("needsPass");
	}

	public boolean isInLounge(String lounge) {
		// Exact, case-sensitive match against the comma-separated elements. A null lounge or an
		// empty lounges column gives false.
		return split(get("lounges")).contains(lounge);
	}

	/** seconds until the registration closes and the tournament starts; 0 once running */
	public int getCountdown() {
		return secondsUntil(getLong("countdownEnd"));
	}

	/**
	 * Stores now plus seconds as a server-time deadline. Multiplying by 1000L keeps the product in
	 * long arithmetic, so large values do not overflow int. For example, 90 stores now + 90000.
	 */
	public void setCountdown(int seconds) {
		set("countdownEnd", GameState.getInstance().currectTimestamp(System.currentTimeMillis()) + seconds * 1000L);
	}

	/** seconds until the sign-up opens; 0 once open */
	public int getRegistrationOpenCountdown() {
		return secondsUntil(getLong("registrationOpens"));
	}

	public Date getStartDate() {
		return getDate("startDate");
	}
}
