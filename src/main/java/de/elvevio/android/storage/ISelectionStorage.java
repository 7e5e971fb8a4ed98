package de.elvevio.android.storage;

import de.elvevio.android.kickitout.model.SelectionInfo;

import java.util.Collection;

/**
 * The squad slots the assistant coach saves: per slot number the players' field positions and
 * the formation.
 */
public interface ISelectionStorage {

	void close();

	boolean isPlayerInAnySavedSetup(long playerId);

	Collection<SelectionInfo> loadSelectionInfo(int selectionKey);

	String loadSelectionScheme(int selectionKey);

	void removeSelectionInfo(int selectionKey);

	void saveSelectionInfo(int selectionKey, Collection<SelectionInfo> infos, String scheme);
}
