/*
 * Reads one news article row through MapStoredEntity's typed getters.
 */
package de.elvevio.android.kickitout.model;

import java.util.Date;
import java.util.Map;

/** A news article. */
public class KioNews extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "date", "priority", "title", "excerpt", "content" };

	public KioNews(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	/**
	 * The date column is parsed as epoch milliseconds; a missing, blank or zero value gives null
	 * rather than a 1970 date, so callers must check for null.
	 */
	public Date getDate() {
		return getDate("date");
	}

	public int getPriority() {
		return getInt("priority");
	}

	public String getTitle() {
		return get("title");
	}

	public String getExcerpt() {
		return get("excerpt");
	}

	public String getContent() {
		return get("content");
	}
}
