package de.elvevio.android.tools;

/**
 * Decides by physical entity type and subtype whether an item belongs to the category tag.
 */
public interface InventoryFilter {
	boolean acceptsPhysicalEntityType(String entityType, String subtype, String tag);
}
