package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.Player;

/**
 * Chooses the players offered for an item: visible players are listed, available ones can be
 * picked.
 */
public interface PlayerFilter {
	boolean visible(Player p);

	boolean available(Player p);
}
