/*
 * Exposes one clan row as typed getters over MapStoredEntity's column map; when a column is
 * missing, text comes back as null, numbers as 0 and flags as false.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A clan; "abbreviation" is its key (Team.getClan()), "foundation" epoch ms. */
public class Clan extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Column names in line order, matching the map keys that the getters read.
	 */
	public static final String[] KEYS = { "abbreviation", "name", "description", "image",
			"homepage", "founder", "foundation", "prestige", "prestigePreviousSeason", "score",
			"scorePrevious", "season", "active", "open" };

	public Clan(Map<String, String> values) {
		super(values);
	}

	public String getAbbreviation() {
		return get("abbreviation");
	}

	public String getName() {
		return get("name");
	}

	public String getDescription() {
		return get("description");
	}

	public String getImage() {
		return get("image");
	}

	public String getHomepage() {
		return get("homepage");
	}

	public int getFounder() {
		return getInt("founder");
	}

	public long getFoundation() {
		return getLong("foundation");
	}

	public int getPrestige() {
		return getInt("prestige");
	}

	public int getPrestigePreviousSeason() {
		return getInt("prestigePreviousSeason");
	}

	public int getScore() {
		return getInt("score");
	}

	public int getScorePrevious() {
		return getInt("scorePrevious");
	}

	public int getSeason() {
		return getInt("season");
	}

	/**
	 * True only for the text "true" in any case or for "1"; any other text or a missing column
	 * reads as false.
	 */
	public boolean isActive() {
		return getBoolean("active");
	}

	public boolean isOpen() {
		return getBoolean("open");
	}
}
