/*
 * Wraps one server challenge row and reads its columns through the MapStoredEntity accessors;
 * setValue replaces the stored progress text that calcPercentage later reads.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A challenge: reach "target" in "property" before "timeout" (epoch ms, 0 = none). */
public class Challenge extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "property", "description", "awardDescr", "value",
			"target", "timeout" };

	public Challenge(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	public String getProperty() {
		return get("property");
	}

	public String getAwardDescr() {
		return get("awardDescr");
	}

	public int getValue() {
		return getInt("value");
	}

	public void setValue(int value) {
		set("value", value);
	}

	public int getTarget() {
		return getInt("target");
	}

	public long getTimeout() {
		return getLong("timeout");
	}

	/** progress in percent, at most 100 */
	public int calcPercentage() {
		if (getTarget() <= 0)
			return 100;
		// Integer division truncates: value 30 of target 40 gives 3000 / 40 = 75, while value 50
		// of target 40 gives 125, which is capped to 100.
		return Math.min(100, getValue() * 100 / getTarget());
	}
}
