/*
 * Reads a head-to-head row of three result counts through MapStoredEntity; getMatchesCount derives
 * the total from them.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** Head-to-head record of two teams. */
public class MatchPairingStats extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "winCount", "remisCount", "lostCount" };

	public MatchPairingStats(Map<String, String> values) {
		super(values);
	}

	public int getWinCount() {
		return getInt("winCount");
	}

	public int getRemisCount() {
		return getInt("remisCount");
	}

	public int getLostCount() {
		return getInt("lostCount");
	}

	/**
	 * Sums the three counts, each 0 when missing: 3 wins, 2 remis and 1 loss give 6 matches.
	 */
	public int getMatchesCount() {
		return getWinCount() + getRemisCount() + getLostCount();
	}
}
