package de.elvevio.android.kickitout.model;

import java.util.List;
import java.util.Map;

/** A league system that a team may join: its countries and its deepest division. */
public class LeagueDefinition extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "countries", "lowestDivision" };

	public LeagueDefinition(Map<String, String> values) {
		super(values);
	}

	public List<String> getCountries() {
		return Tournament.split(get("countries"));
	}

	public int getLowestDivision() {
		return getInt("lowestDivision");
	}
}
