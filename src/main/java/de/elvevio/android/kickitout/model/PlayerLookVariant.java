package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A look the hairdresser offers; "face" lists the face parts, comma separated. */
public class PlayerLookVariant extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "variant", "face" };

	public PlayerLookVariant(Map<String, String> values) {
		super(values);
	}

	public int getVariant() {
		return getInt("variant");
	}

	public String[] getFace() {
		return get("face") == null ? null : get("face").split(",");
	}
}
