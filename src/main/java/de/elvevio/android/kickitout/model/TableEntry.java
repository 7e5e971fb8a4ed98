package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A row of a league or tournament table; "placeType" marks promotion and relegation places. */
public class TableEntry extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "teamId", "matches", "points", "goals", "goalsTaken",
			"placeType" };

	public TableEntry(Map<String, String> values) {
		super(values);
	}

	public int getTeamId() {
		return getInt("teamId");
	}
}
