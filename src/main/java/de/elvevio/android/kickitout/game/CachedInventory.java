/*
 * Lazily created singleton holding the inherited inventory list. It loads from the server on
 * creation and again in getInventory when the list is missing, empty or older than two minutes.
 * removeLocally adjusts counts without a server call, so the local list can differ from the server
 * until the next reload.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CachedInventory extends Inventory {

	private static final String LOG_TAG = "CachedInventory";
	private static CachedInventory instance;
	private static final long MIN_INVENTORY_UPDATE_INTERVAL_SECONDS = 2*60;
	private Date lastUpdateInventory;

	private CachedInventory() {
		Log.d(LOG_TAG, "initializing InventoryCache");
		updateInventoryFromServer();
	}

	public static CachedInventory getInstance() {
		if (instance == null) {
			instance = new CachedInventory();
		}
		return instance;
	}


	@Override
	public List<InventoryEntity> getInventory() {
		// An empty inventory counts as stale, so while the server returns nothing, every call
		// fetches again.
		if (inventory==null ||
				lastUpdateInventory==null ||
				inventory.isEmpty() ||
				(new Date().getTime()-lastUpdateInventory.getTime()) > MIN_INVENTORY_UPDATE_INTERVAL_SECONDS*1000) {
			updateInventoryFromServer();
		}

		return inventory;
	}

	public void removeLocally(InventoryEntity inventoryEntity) {
		for (InventoryEntity ie: inventory) {
			// Matches by identity, so only the exact object from this list is affected. Breaking
			// right after the removal stops the loop from continuing over the changed list.
			if (ie==inventoryEntity) {
				int count = ie.getCount();
				if (count == 1) {
					inventory.remove(inventoryEntity);
				} else {
					ie.decCount(1);
				}
				break;
			}
		}

	}

	public void updateInventoryFromServer() {
		try {
			String token = LoginTokenProvider.get();
			// Without a login token nothing is fetched, and the held list and timestamp stay as
			// they are.
			if (TextUtils.isEmpty(token)) {
				return;
			}
			List<InventoryEntity> inventoryRaw = TeamCsvWebservice.getInstance().getInventory(token);
			inventory = Collections.synchronizedList(new ArrayList<>(inventoryRaw));
			lastUpdateInventory = new Date();
		} catch (ConnectivityException e) {
			if (inventory==null)
				inventory = Collections.synchronizedList(new ArrayList<>());
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
			Log.e("KiO", "could not get inventory");
		}
	}
}
