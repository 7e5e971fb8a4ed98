package de.elvevio.android.kickitout.model;

import java.util.Map;

/** The cup played beside a league; a tournament of its own. */
public class LeagueCup extends Tournament {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = Tournament.KEYS;

	public LeagueCup(Map<String, String> values) {
		super(values);
	}
}
