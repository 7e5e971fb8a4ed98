package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.InventoryEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fixed sample inventory for the landscape preview, and single made-up entities for showing
 * the content of a pack.
 */
public class DummyInventory extends Inventory {

	public DummyInventory() {
		inventory = new ArrayList<>();
		inventory.add(createDummy("Stadium", "1", 1));
		inventory.add(createDummy("Training Field", "1", 1));
		inventory.add(createDummy("Office", "1", 1));
		inventory.add(createDummy("Carpark", "1", 1));
		inventory.add(createDummy("Academy", "", 1));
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
