package de.elvevio.android.kickitout.simulation;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.Map;

/**
 * Whether a specialist's skill counts where he is set up.
 */
public class SpecialistRating {

	/**
	 * The specialist rating of a setup: the number of players whose specialist skill counts.
	 */
	public static int calculate(Map<Player, Vector2> playersOnField, String scheme) {
		int rating = 0;
		for (Map.Entry<Player, Vector2> entry : playersOnField.entrySet()) {
			if (isSpecialistEffective(playersOnField, scheme, entry.getKey(), entry.getValue())) {
				rating++;
			}
		}
		return rating;
	}

	/**
	 * A specialist counts only on a slot of his own position. The superstitious one counts there
	 * always, the man-to-man marker in defence and defensive midfield, and the counter ace in a
	 * formation with at least four defenders.
	 */
	public static boolean isSpecialistEffective(Map<Player, Vector2> playersOnField, String scheme, Player p,
			Vector2 pos) {
		if (pos == null || p.getSpecialist() == null
				|| !TacticsSchemeProvider.getPositionKey(pos).equals(p.getPlayerPosition())) {
			return false;
		}
		String position = p.getPlayerPosition();
		switch (p.getSpecialist()) {
		case "SUPERSTITIOUS":
			return true;
		case "MAN_TO_MAN_MARKER":
			return "CENTERBACK".equals(position) || "WINGBACK".equals(position) || "DEFMIDFIELD".equals(position);
		case "COUNTER_ACE":
			return scheme != null && (scheme.startsWith("4") || scheme.startsWith("5"));
		default:
			return false;
		}
	}
}
