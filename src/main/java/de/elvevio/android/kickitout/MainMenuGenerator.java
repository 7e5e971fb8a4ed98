package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.List;

/**
 * Source of the main menu's entries.
 */
public interface MainMenuGenerator {
	List<PopupMenuEntry> getEntries();
}
