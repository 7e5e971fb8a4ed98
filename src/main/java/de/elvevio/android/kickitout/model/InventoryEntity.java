package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * One inventory item, building or contract. "pet" is its physical entity type; the meaning of
 * opt1..opt3 depends on it. "buildingtime" is the remaining building time in seconds,
 * "validity" an epoch-ms end (0 = unlimited).
 */
public class InventoryEntity extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "pet", "subtype", "name", "count", "opt1", "opt2",
			"opt3", "opt4", "buildingtime", "workers", "upkeep", "validity", "priceSeats", "priceStances" };

	public InventoryEntity(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	public String getPhysicalEntityType() {
		return get("pet");
	}

	public String getSubtype() {
		return get("subtype");
	}

	public String getName() {
		return get("name");
	}

	public int getCount() {
		return getInt("count");
	}

	public void decCount(int n) {
		set("count", getCount() - n);
	}

	public long getOpt1() {
		return getLong("opt1");
	}

	public long getOpt2() {
		return getLong("opt2");
	}

	public long getOpt3() {
		return getLong("opt3");
	}

	public int getBuildingTime() {
		return getInt("buildingtime");
	}

	/** remaining building time in started hours */
	public int getBuildingTimeHours() {
		return (getBuildingTime() + 3599) / 3600;
	}

	public long getUpkeep() {
		return getLong("upkeep");
	}

	public long getValidity() {
		return getLong("validity");
	}
}
