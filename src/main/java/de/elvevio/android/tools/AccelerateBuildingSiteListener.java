/*
 * Click listener that hands a fixed inventory entity, numeric value, text value and follow-up
 * runnable to an InventoryEntityUseListener.
 */
package de.elvevio.android.tools;

import android.view.View;

import de.elvevio.android.kickitout.model.InventoryEntity;

public class AccelerateBuildingSiteListener implements View.OnClickListener {

	private final InventoryEntityUseListener useHandler;
	private final InventoryEntity ie;
	private int value;
	private String strValue;
	private Runnable postRunnable;
	
	/**
	 * Numeric variant; the text value defaults to the empty string.
	 */
	public AccelerateBuildingSiteListener(InventoryEntityUseListener useHandler, InventoryEntity ie, int value, Runnable postRunnable) {
		this.useHandler = useHandler;
		this.ie = ie;
		this.value = value;
		this.strValue = "";
		this.postRunnable = postRunnable;
	}
	
	/**
	 * Text variant; the numeric value defaults to 0.
	 */
	public AccelerateBuildingSiteListener(InventoryEntityUseListener useHandler, InventoryEntity ie, String strValue, Runnable postRunnable) {
		this.value = 0;
		this.useHandler = useHandler;
		this.ie = ie;
		this.strValue = strValue;
		this.postRunnable = postRunnable;
	}
	
	@Override
	public void onClick(View v) {
		// All four values are passed unchanged on every click.
		this.useHandler.use(ie, value, strValue, postRunnable);
	}

}
