package de.elvevio.android.kickitout.simulation;

import android.content.Context;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.Arrays;
import java.util.List;

/**
 * A player's quality in a match: strength plus boost, scaled by health, and lowered when he plays
 * out of his position.
 */
public class PlayerQCalculator {

	/**
	 * Share of the quality kept by a goalkeeper in the field or a field player in goal.
	 */
	private static final double WRONG_KEEPER_FACTOR = 0.3;

	/**
	 * Share of the quality lost per step between two field positions (centre back, wing back,
	 * defensive midfield, offensive midfield, attacker).
	 */
	private static final double STEP_PENALTY = 0.1;

	/**
	 * The quality at a field position; without a position (pos null) only health counts.
	 */
	public static double calculatePlayerGameQuality(Context context, Player player, Vector2 pos) {
		double quality = (player.getQ() + player.getEffBoost()) * player.getHealth() / 100.0;
		if (pos == null) {
			return quality;
		}
		return quality * positionFactor(player.getPlayerPosition(), TacticsSchemeProvider.getPositionKey(pos));
	}

	private static double positionFactor(String playerPosition, String slotPosition) {
		List<String> positions = Arrays.asList(Settings.PLAYER_POSITIONS);
		int own = positions.indexOf(playerPosition);
		int slot = positions.indexOf(slotPosition);
		// A position the client does not know is not judged.
		if (own < 0 || own == slot) {
			return 1.0;
		}
		if (own == 0 || slot == 0) {
			return WRONG_KEEPER_FACTOR;
		}
		return 1.0 - STEP_PENALTY * Math.abs(own - slot);
	}
}
