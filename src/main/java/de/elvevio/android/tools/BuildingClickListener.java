/*
 * Callback that is handed the inventory entity of a clicked building.
 */
package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

public interface BuildingClickListener {
	void onBuildingClicked(InventoryEntity building);
}
