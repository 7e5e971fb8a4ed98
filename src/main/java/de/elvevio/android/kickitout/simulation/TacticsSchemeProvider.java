package de.elvevio.android.kickitout.simulation;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The formations and their eleven field positions. x runs from -1 (left) to 1 (right), y from about -1
 * (own goal) up to the attack; slot 0 is the goalkeeper. A player's saved position is one of
 * these points and is compared with them by value.
 */
public class TacticsSchemeProvider {

	private static final String DEFAULT_SCHEME = "4-4-2";

	/**
	 * Two formations share at most five places (the keeper and the back four), so a saved setup
	 * matches its own formation with seven or more players and no other.
	 */
	private static final Map<String, Vector2[]> SCHEMES = new LinkedHashMap<String, Vector2[]>();
	static {
		SCHEMES.put("4-4-2", positions(-0.25, -0.625, 0.25, -0.625, -0.625, -0.5, 0.625, -0.5,
				-0.25, -0.25, 0.25, -0.25, -0.625, 0.0, 0.625, 0.0, -0.25, 0.375, 0.25, 0.375));
		SCHEMES.put("4-3-3", positions(-0.25, -0.625, 0.25, -0.625, -0.625, -0.5, 0.625, -0.5,
				0.0, -0.25, -0.375, 0.0, 0.375, 0.0, -0.5, 0.3125, 0.0, 0.375, 0.5, 0.3125));
		SCHEMES.put("4-2-4", positions(-0.25, -0.625, 0.25, -0.625, -0.625, -0.5, 0.625, -0.5,
				-0.1875, -0.1875, 0.1875, -0.1875, -0.625, 0.3125, -0.1875, 0.4375, 0.1875, 0.4375, 0.625, 0.3125));
		SCHEMES.put("3-5-2", positions(-0.375, -0.625, 0.0, -0.625, 0.375, -0.625, -0.25, -0.3125,
				0.25, -0.3125, -0.625, 0.0625, 0.0, 0.125, 0.625, 0.0625, -0.3125, 0.375, 0.3125, 0.375));
		SCHEMES.put("3-4-3", positions(-0.375, -0.625, 0.0, -0.625, 0.375, -0.625, -0.1875, -0.25,
				0.1875, -0.25, -0.625, -0.0625, 0.625, -0.0625, -0.5, 0.375, 0.0, 0.5, 0.5, 0.375));
		SCHEMES.put("4-2-3-1", positions(-0.25, -0.625, 0.25, -0.625, -0.625, -0.5, 0.625, -0.5,
				-0.3125, -0.25, 0.3125, -0.25, -0.5, 0.0625, 0.0, 0.0625, 0.5, 0.0625, 0.0, 0.4375));
		SCHEMES.put("5-4-1", positions(-0.3125, -0.625, 0.0, -0.625, 0.3125, -0.625, -0.625, -0.5,
				0.625, -0.5, -0.25, -0.1875, 0.25, -0.1875, -0.5, 0.0, 0.5, 0.0, 0.0, 0.3125));
	}

	/**
	 * The goalkeeper's position followed by the ten field players' x, y pairs. All coordinates are
	 * sums of powers of two, so they stay equal after a trip through a float column.
	 */
	private static Vector2[] positions(double... xy) {
		Vector2[] result = new Vector2[11];
		result[0] = new Vector2(0.0, -0.875);
		for (int i = 1; i < 11; i++) {
			result[i] = new Vector2(xy[2 * i - 2], xy[2 * i - 1]);
		}
		return result;
	}

	public static String[] getTacticsSchemes() {
		return SCHEMES.keySet().toArray(new String[0]);
	}

	/**
	 * The index of a scheme in getTacticsSchemes; 0 (4-4-2) for an unknown name.
	 */
	public static int getTacticsSchemeIndex(String scheme) {
		int index = new ArrayList<String>(SCHEMES.keySet()).indexOf(scheme);
		return index < 0 ? 0 : index;
	}

	/**
	 * The eleven positions of a scheme, the same instances on each call; those of 4-4-2 for an
	 * unknown or empty name.
	 */
	public static Vector2[] getPlayerPositions(String scheme) {
		Vector2[] positions = SCHEMES.get(scheme);
		return positions != null ? positions : SCHEMES.get(DEFAULT_SCHEME);
	}

	/**
	 * Moves the players of the current setup (player id -> position in the old scheme) into the
	 * new scheme: the goalkeeper stays in goal and each other player takes the nearest slot still
	 * free. Empty slots (id 0) stay empty.
	 */
	public static void switchScheme(String from, String to, Map<Integer, Vector2> currentSetup) {
		final List<Vector2> oldPositions = Arrays.asList(getPlayerPositions(from));
		Vector2[] newPositions = getPlayerPositions(to);
		boolean[] taken = new boolean[newPositions.length];

		// Players are placed in the order of their old slots, so the goalkeeper goes first.
		List<Map.Entry<Integer, Vector2>> players = new ArrayList<Map.Entry<Integer, Vector2>>();
		for (Map.Entry<Integer, Vector2> entry : currentSetup.entrySet()) {
			if (entry.getKey() != 0 && entry.getValue() != null) {
				players.add(entry);
			}
		}
		Collections.sort(players, new Comparator<Map.Entry<Integer, Vector2>>() {
			@Override
			public int compare(Map.Entry<Integer, Vector2> a, Map.Entry<Integer, Vector2> b) {
				return slot(oldPositions, a.getValue()) - slot(oldPositions, b.getValue());
			}
		});

		CurrentSetupHolder.clearCurrentSetup();
		CurrentSetupHolder.tacticsScheme = to;
		for (Map.Entry<Integer, Vector2> player : players) {
			int nearest = -1;
			for (int i = 0; i < newPositions.length; i++) {
				if (!taken[i] && (nearest < 0 || distance(player.getValue(), newPositions[i])
						< distance(player.getValue(), newPositions[nearest]))) {
					nearest = i;
				}
			}
			if (nearest >= 0) {
				taken[nearest] = true;
				CurrentSetupHolder.setupPlayerOnPos(player.getKey(), newPositions[nearest]);
			}
		}
	}

	private static int slot(List<Vector2> positions, Vector2 pos) {
		int index = positions.indexOf(pos);
		return index < 0 ? positions.size() : index;
	}

	/**
	 * The PLAYER_POSITIONS entry that a field position asks for, read from its place on the
	 * field.
	 */
	static String getPositionKey(Vector2 pos) {
		String[] keys = Settings.PLAYER_POSITIONS;
		if (pos.y < -0.75) {
			return keys[0];
		} else if (pos.y < -0.375) {
			return Math.abs(pos.x) >= 0.5 ? keys[2] : keys[1];
		} else if (pos.y < -0.125) {
			return keys[3];
		} else if (pos.y < 0.1875) {
			return keys[4];
		}
		return keys[5];
	}

	private static double distance(Vector2 a, Vector2 b) {
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
