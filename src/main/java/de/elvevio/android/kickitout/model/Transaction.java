package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A booking on the team account; "date" is epoch ms. "bg" is set on the device only. */
public class Transaction extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "date", "descr", "amount", "cashAfter", "optStr" };

	public Transaction(Map<String, String> values) {
		super(values);
	}

	public long getDate() {
		return getLong("date");
	}

	public String getDescr() {
		return get("descr");
	}

	public long getAmount() {
		return getLong("amount");
	}

	public long getCashAfter() {
		return getLong("cashAfter");
	}

	public String getOptStr() {
		return get("optStr");
	}

	public String getBg() {
		return get("bg");
	}

	public void setBg(String bg) {
		set("bg", bg);
	}
}
