package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.InventoryEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An empty inventory for the landscape views' layout constructors, and single made-up entities
 * for showing the content of a pack.
 */
public class DummyInventory extends Inventory {

	public DummyInventory() {
		inventory = new ArrayList<>();
	}

	public static InventoryEntity createDummy(String type, String subtype, int count) {
		Map<String, String> map = new HashMap<>();
		map.put("id", "0");
		map.put("pet", type);
		map.put("name", type);
		map.put("subtype", subtype);
		map.put("opt1", "0");
		map.put("opt2", "0");
		map.put("opt3", "0");
		map.put("opt4", "0");
		map.put("opt5", "0");
		map.put("count", Integer.toString(count));
		return new InventoryEntity(map);
	}
}
