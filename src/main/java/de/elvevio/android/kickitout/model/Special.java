package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * A time-limited special: types "SHOPITEM_DISCOUNT_PERCENT", "SHOPITEM_AVAILABILITY",
 * "PACK_PURCHASE_REWARD", "SPECIAL_TOURNAMENT". "start" and "end" are server times in ms.
 */
public class Special extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "type", "opt", "description", "priority", "start",
			"end" };

	public Special(Map<String, String> values) {
		super(values);
	}

	public String getType() {
		return get("type");
	}

	public String getOpt() {
		return get("opt");
	}

	public String getDescription() {
		return get("description");
	}

	public int getPriority() {
		return getInt("priority");
	}

	public boolean isUpcoming() {
		return Tournament.secondsUntil(getLong("start")) > 0;
	}

	public boolean isCurrentlyActive() {
		return !isUpcoming() && Tournament.secondsUntil(getLong("end")) > 0;
	}

	/** seconds until the start while upcoming, else until the end */
	public int getRemainingSeconds() {
		return isUpcoming() ? Tournament.secondsUntil(getLong("start")) : Tournament.secondsUntil(getLong("end"));
	}
}
