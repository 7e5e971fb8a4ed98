/*
 * Persists team selections through Paper, a key-value store, with one book per generic name:
 * player positions go under "selection_<key>" and the formation scheme under "scheme_<key>".
 * Saving writes both entries, loading reads each with a default, and the player check scans every
 * stored selection.
 */
package de.elvevio.android.storage;

import android.content.Context;

import de.elvevio.android.kickitout.model.SelectionInfo;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Collections;

public class SelectionStoragePaper implements ISelectionStorage {

    private final Context context;
    private final String book;

    public SelectionStoragePaper(Context context, String genericName) {
        this.context = context;
        // Null, empty or "career" (any case) share the base book "selectionStorage"; any other
        // name gets its own, e.g. "cup" maps to "selectionStoragecup".
        if (genericName == null || genericName.length() == 0 || genericName.equalsIgnoreCase("career")) {
            this.book = "selectionStorage";
        } else {
            this.book = "selectionStorage" + genericName;
        }
        // Paper must be initialised before any book is read or written.
        Paper.init(context);
    }

    /**
     * Paper keeps no open handle here, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isPlayerInAnySavedSetup(long playerId) {
        // Only "selection_" keys are checked, so scheme entries are skipped; the scan stops at the
        // first match.
        for (String key: Paper.book(book).getAllKeys()) {
            if (key.startsWith("selection_")) {
                Collection<SelectionInfo> collection = Paper.book(book).read(key);
                for (SelectionInfo selectionInfo: collection) {
                    if (selectionInfo.getPlayerId() == playerId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Collection<SelectionInfo> loadSelectionInfo(int selectionKey) {
        return Paper.book(book).read("selection_" + selectionKey, Collections.emptySet());
    }

    @Override
    public String loadSelectionScheme(int selectionKey) {
        return Paper.book(book).read("scheme_" + selectionKey, "4-4-2");
    }

    @Override
    public void removeSelectionInfo(int selectionKey) {
        Paper.book(book).delete("selection_" + selectionKey);
    }

    @Override
    public void saveSelectionInfo(int selectionKey, Collection<SelectionInfo> infos, String scheme) {
        Paper.book(book).write("selection_" + selectionKey, infos);
        Paper.book(book).write("scheme_" + selectionKey, scheme);
    }
}
