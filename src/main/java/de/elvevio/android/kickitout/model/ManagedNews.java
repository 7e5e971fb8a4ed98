/*
 * Reads the server-managed banner row; banner, img and news come back as the stored text, or as
 * null when a column is missing.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** The news banner managed on the server. */
public class ManagedNews extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "banner", "img", "news" };

	public ManagedNews(Map<String, String> values) {
		super(values);
	}

	public String getBanner() {
		return get("banner");
	}

	public String getImg() {
		return get("img");
	}

	public String getNews() {
		return get("news");
	}
}
