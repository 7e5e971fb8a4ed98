package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.TransferlistEntry;

/**
 * Receives the pages of the transfer list that BaseKickitoutActivity.loadTransferlistAsync loads.
 */
public interface PlayerlistUpdater {
	void addPlayer(TransferlistEntry entry);

	void clear();

	void notifyChanged();

	void notifyThereIsMore(boolean thereIsMore, boolean isPremium);
}
