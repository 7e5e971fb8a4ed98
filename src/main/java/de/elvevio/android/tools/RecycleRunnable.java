/*
 * Asks the user to confirm recycling one inventory item for cash and, on yes, sends the recycle
 * request in the background and then closes the given dialog.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.view.View;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

public class RecycleRunnable implements Runnable {
	private InventoryEntity inventoryEntity;
	/**
	 * Optional dialog closed after the request; may be null.
	 */
	private Dialog dialog;
	private BaseKickitoutActivity activity;

	public RecycleRunnable(final BaseKickitoutActivity activity, final InventoryEntity i, final Dialog dialog) {
		this.inventoryEntity = i;
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public void run() {
		final int price = Settings.findRecyclingCashForPet(inventoryEntity.getPhysicalEntityType(), inventoryEntity.getSubtype());

		// The template gets $n as 1, $t as the item type's name and $c as the formatted price.
		final String string = activity.getString(R.string.really_recycle).replace("$n", "1").replace("$t", InventoryItemVisualizer.getName(activity, inventoryEntity.getPhysicalEntityType()))
				.replace("$c", GUITools.formatPrice(price));
		DialogTools.showYesNoDialog(activity, string,
				v -> activity.executeInBackground(() -> {
					try {
						TeamCsvWebservice.getInstance().recycle(LoginTokenProvider.get(), inventoryEntity.getId(), price);
					} catch (final ConnectivityException e1) {
						activity.showConnectivityWarningUsingHandler();
					}
					// Runs even after a ConnectivityException, so the dialog closes whether or not
					// the request went through.
					if (dialog != null) {
						try {
							dialog.dismiss();
						} catch (final Exception ignored) {
						}
					}
				}), null);
	}

}
