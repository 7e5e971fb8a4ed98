/*
 * Reads one campaign row of id, description and url as text through MapStoredEntity; each getter
 * returns null when the server left that column out.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A promotion campaign. */
public class PromotionCampaign extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "description", "url" };

	public PromotionCampaign(Map<String, String> values) {
		super(values);
	}

	public String getId() {
		return get("id");
	}

	public String getDescription() {
		return get("description");
	}

	public String getUrl() {
		return get("url");
	}
}
