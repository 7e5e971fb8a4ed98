/*
 * Exposes one shop article held as a string map. Each getter reads one column through the
 * inherited get, getInt, getLong or getBoolean accessor, and the class adds no instance state
 * beyond the map given to the constructor.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** An article of the shop; "image" is a drawable name. */
public class ShopItem extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Column names of an article, in this order. Every getter below reads one of them.
	 */
	public static final String[] KEYS = { "id", "name", "description", "category", "image", "price",
			"priceICU", "upkeep", "buildingTimeHours", "available" };

	public ShopItem(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	public String getName() {
		return get("name");
	}

	public String getDescription() {
		return get("description");
	}

	public String getCategory() {
		return get("category");
	}

	public String getImage() {
		return get("image");
	}

	public long getPrice() {
		return getLong("price");
	}

	public long getPriceICU() {
		return getLong("priceICU");
	}

	public int getUpkeep() {
		return getInt("upkeep");
	}

	public int getBuildingTimeHours() {
		return getInt("buildingTimeHours");
	}

	public boolean isAvailable() {
		return getBoolean("available");
	}
}
