package de.elvevio.android.kickitout.model;

import java.util.Map;

/** An achievement: its counter and the count of the next status ("", silver, gold, platinum). */
public class Achievement extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "status", "description", "counter", "next" };

	public Achievement(Map<String, String> values) {
		super(values);
	}

	public long getCounter() {
		return getLong("counter");
	}

	public long getNext() {
		return getLong("next");
	}
}
