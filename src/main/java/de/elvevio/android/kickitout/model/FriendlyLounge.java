/*
 * Holds one friendly-lounge row with no typed getters; callers read its columns by name through
 * get, getInt, getLong or getBoolean inherited from MapStoredEntity.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A lounge where friendlies are offered; read through its columns. */
public class FriendlyLounge extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "clanPolicy", "botType", "minPrestige",
			"maxPrestige", "minQ", "maxQ", "cost", "reward", "onlyHome", "onlyAway", "waitTimeHome",
			"waitTimeAway", "offerCountHome", "offerCountAway" };

	public FriendlyLounge(Map<String, String> values) {
		super(values);
	}
}
