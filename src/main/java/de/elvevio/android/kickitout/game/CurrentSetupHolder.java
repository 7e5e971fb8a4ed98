/*
 * Holds the current line-up as global static state: eleven player-id slots, where slot i belongs
 * to the i-th position of the active tactics scheme and 0 marks an empty slot.
 * loadSetupFromPlayers first picks the scheme from the players' positions, then fills the slots.
 * The other methods read or change slots by matching positions against TacticsSchemeProvider's
 * list for tacticsScheme.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentSetupHolder {

	private static int[] currentSetupPlayers = new int[11];
	public static String tacticsScheme = "";

	public static void clearCurrentSetup() {
		for (int i = 0; i < 11; i++) {
			currentSetupPlayers[i] = 0;
		}
	}

	public static int countSetupSuperstars(Collection<Player> players) {
		int count = 0;
		for (Player p : players) {
			if (isPlayerSetup(p.getId()) && p.isSuperstar())
				count++;
		}
		return count;
	}

	public static int countSetupU21Players(Collection<Player> players) {
		int count = 0;
		for (Player p : players) {
			if (isPlayerSetup(p.getId()) && p.getAge() <= 21)
				count++;
		}
		return count;
	}

	public static int findPlayerOnPos(Vector2 pos) {
		for (int i = 0; i < 11; i++) {
			if (TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[i].equals(pos)) {
				return currentSetupPlayers[i];
			}
		}
		return 0;
	}

	/**
	 * Picks the first scheme in which at least 7 position matches are counted over all given
	 * players, set up or not, and otherwise falls back to 4-4-2. Either way, it also stores the
	 * result in tacticsScheme.
	 */
	public static String findTacticsScheme(List<Player> players) {
		for (String tacticsScheme : TacticsSchemeProvider.getTacticsSchemes()) {
			int fits = 0;
			for (Player p : players) {
				for (Vector2 pos : TacticsSchemeProvider.getPlayerPositions(tacticsScheme)) {
					if (pos.equals(p.getPositionOnField()))
						fits++;
				}
			}
			if (fits >= 7) {
				CurrentSetupHolder.tacticsScheme = tacticsScheme;
				return tacticsScheme;
			}
		}
		CurrentSetupHolder.tacticsScheme = "4-4-2";
		return CurrentSetupHolder.tacticsScheme;
	}

	public static Map<Integer, Vector2> getCurrentSetup() {
		Map<Integer, Vector2> result = new HashMap<Integer, Vector2>();
		for (int i = 0; i < 11; i++) {
			// Empty slots all share key 0, so at most one of them survives in the map. Eleven
			// distinct ids yield 11 entries.
			result.put(currentSetupPlayers[i], TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[i]);
		}
		return result;
	}

	public static int getPlayerOnPosNo(int i) {
		return currentSetupPlayers[i];
	}

	public static boolean hasScheme() {
		// An empty scheme gives false and "4-4-2" gives true.
		return tacticsScheme.length() > 3;
	}

	public static boolean hasSetup() {
		int count = 0;
		for (int i = 0; i < 11; i++) {
			if (currentSetupPlayers[i] != 0)
				count++;
		}

		return count == 11;
	}

	public static boolean isPlayerSetup(int id) {
		for (int i = 0; i < 11; i++) {
			if (currentSetupPlayers[i] == id)
				return true;
		}
		return false;
	}

	public static void loadSetupFromPlayers(List<Player> players) {
		clearCurrentSetup();
		// If the player list changes during the fill, the exception is swallowed and the slots set
		// so far remain.
		try {
			findTacticsScheme(players);

			for (Player p : players) {
				for (Vector2 pos : TacticsSchemeProvider.getPlayerPositions(tacticsScheme)) {
					if (pos.equals(p.getPositionOnField()) && p.isSetup()) {
						setupPlayerOnPos(p.getId(), pos);
					}
				}
			}
		}
		catch (ConcurrentModificationException ignored) {

		}
	}

	public static void removePlayerFrom(int id) {
		for (int i = 0; i < 11; i++) {
			if (currentSetupPlayers[i] == id)
				currentSetupPlayers[i] = 0;
		}
	}

	/**
	 * Overwrites the first slot whose position equals pos without clearing the id elsewhere. The
	 * same id can end up in two slots unless removePlayerFrom is also called.
	 */
	public static boolean setupPlayerOnPos(int id, Vector2 pos) {
		for (int i = 0; i < 11; i++) {
			if (TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[i].equals(pos)) {
				currentSetupPlayers[i] = id;
				return true;
			}
		}
		Log.d("KiO", "position not found in current tactics scheme " + tacticsScheme + ": " + pos);
		return false;
	}
}
