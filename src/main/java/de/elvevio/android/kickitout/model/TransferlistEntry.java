package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A player on the transfer list; "icuPrice" > 0 marks a premium listing. */
public class TransferlistEntry extends Player {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = concat(Player.KEYS, "icuPrice");

	public TransferlistEntry(Map<String, String> values) {
		super(values);
	}

	public int getIcuPrice() {
		return getInt("icuPrice");
	}
}
