/*
 * Reads one purchasable extension pack row through MapStoredEntity; the limits getMaxOwn and
 * getMaxPerMonth read as 0 when a column is missing, blank or not a number.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A purchasable extension pack; "id" is the product id. */
public class ExtensionInfo extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "description", "maxOwn", "maxPerMonth" };

	public ExtensionInfo(Map<String, String> values) {
		super(values);
	}

	public String getId() {
		return get("id");
	}

	public int getMaxOwn() {
		return getInt("maxOwn");
	}

	public int getMaxPerMonth() {
		return getInt("maxPerMonth");
	}
}
