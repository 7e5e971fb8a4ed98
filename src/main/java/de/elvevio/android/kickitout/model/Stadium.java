package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * The stadium inventory entry: opt1 = seats, opt2 = standing places; the subtype starts with
 * the level digit.
 */
public class Stadium extends InventoryEntity {
	private static final long serialVersionUID = 1L;

	public Stadium(Map<String, String> values) {
		super(values);
	}

	/** resource key of the stadium type, e.g. "stadium_3" */
	public String getIdentifier() {
		return "stadium_" + getSubtype();
	}

	public int getLevel() {
		String subtype = getSubtype();
		return subtype == null || subtype.isEmpty() ? 0 : Character.digit(subtype.charAt(0), 10);
	}

	public int getSeats() {
		return getInt("opt1");
	}

	public int getStances() {
		return getInt("opt2");
	}

	public int getPriceSeats() {
		return getInt("priceSeats");
	}

	public int getPriceStances() {
		return getInt("priceStances");
	}
}
