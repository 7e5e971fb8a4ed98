package de.elvevio.android.kickitout.view;

import de.elvevio.android.kickitout.model.InventoryEntity;

/**
 * Circular hit area of a building in the landscape: a tap within radius of (x, y) hits ie.
 */
public class ClickableArea {

	public float x;
	public float y;
	public float radius;
	public InventoryEntity ie;

	public ClickableArea(float x, float y, float radius, InventoryEntity ie) {
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.ie = ie;
	}
}
