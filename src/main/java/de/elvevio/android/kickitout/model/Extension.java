/*
 * Reads one owned-extension row through MapStoredEntity; isMonthCountExceeded compares this
 * month's purchases with a limit that the caller supplies.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** An extension pack the team owns: how many, and how many bought this month. */
public class Extension extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "count", "maxAllowed", "monthCount" };

	public Extension(Map<String, String> values) {
		super(values);
	}

	public long getId() {
		return getLong("id");
	}

	public String getName() {
		return get("name");
	}

	public int getCount() {
		return getInt("count");
	}

	public int getMaxAllowed() {
		return getInt("maxAllowed");
	}

	public int getMonthCount() {
		return getInt("monthCount");
	}

	/**
	 * True once the limit is reached, not only when it is passed: with maxPerMonth 3, a monthCount
	 * of 3 already counts as exceeded.
	 */
	public boolean isMonthCountExceeded(int maxPerMonth) {
		return getMonthCount() >= maxPerMonth;
	}
}
