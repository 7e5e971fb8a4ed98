package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.InventoryEntity;

/**
 * Uses an inventory item, e.g. from a detail dialog or an accelerate button. onFinish runs once
 * the use is done.
 */
public interface InventoryEntityUseListener {
	int use(InventoryEntity entity, int amount, String value, Runnable onFinish);
}
