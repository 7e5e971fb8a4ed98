package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * An action the coach can use in a match: action points it costs (planned before the match or
 * live), the coach XP and the action it requires.
 */
public class CoachAction extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "description", "cost", "costPlanned", "requiresXp",
			"requiresCA", "usable" };

	public CoachAction(Map<String, String> values) {
		super(values);
	}

	public String getId() {
		return get("id");
	}

	public String getDescription() {
		return get("description");
	}

	public int getCost(boolean planned) {
		return planned ? getInt("costPlanned") : getInt("cost");
	}

	public int getRequiresXp() {
		return getInt("requiresXp");
	}

	public String getRequiresCA() {
		String ca = get("requiresCA");
		return ca == null || "null".equals(ca) ? "" : ca;
	}

	public boolean isUsable() {
		return getBoolean("usable");
	}

	public void setUnusable() {
		set("usable", false);
	}
}
