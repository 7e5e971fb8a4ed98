package de.elvevio.android.kickitout.model;

import java.util.HashMap;
import java.util.Map;

/** A contract offer of a player in negotiation; {@link #NO_OFFERS} stands for an empty list. */
public class NegotiationOffer extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "playerId", "salary", "contractLength" };

	public static final NegotiationOffer NO_OFFERS = new NegotiationOffer(new HashMap<String, String>());

	public NegotiationOffer(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	public int getPlayerId() {
		return getInt("playerId");
	}
}
