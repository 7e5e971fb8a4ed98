package de.elvevio.android.kickitout.model;

import java.util.List;
import java.util.Map;

/** A league: a tournament of a division level, a group and the countries allowed in it. */
public class League extends Tournament {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = concat(Tournament.KEYS, "level", "group", "season",
			"countries", "lastMinuteRegistration");

	public League(Map<String, String> values) {
		super(values);
	}

	public int getLevel() {
		return getInt("level");
	}

	/** the group as the callers append it to the league's name: " 2", as the chooser numbers them */
	public String getGroupName() {
		String group = get("group");
		return group == null || "null".equals(group) ? "" : " " + group;
	}

	public List<String> getCountries() {
		return split(get("countries"));
	}

	public boolean isLastMinuteRegistration() {
		return getBoolean("lastMinuteRegistration");
	}
}
