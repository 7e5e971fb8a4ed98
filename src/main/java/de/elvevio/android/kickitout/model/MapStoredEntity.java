package de.elvevio.android.kickitout.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the models read from the game server: one CSV row as a map from column name to text.
 * Each subclass lists its columns, in line order, in {@code KEYS}. Absent keys read as null
 * (or 0 / false for the numeric accessors); timestamps are epoch milliseconds.
 */
public class MapStoredEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final HashMap<String, String> values = new HashMap<String, String>();

	/** the columns of a subclass: its parent's followed by its own */
	protected static String[] concat(String[] keys, String... more) {
		String[] all = new String[keys.length + more.length];
		System.arraycopy(keys, 0, all, 0, keys.length);
		System.arraycopy(more, 0, all, keys.length, more.length);
		return all;
	}

	public MapStoredEntity(Map<String, String> values) {
		if (values != null)
			this.values.putAll(values);
	}

	public String get(String key) {
		return values.get(key);
	}

	protected void set(String key, Object value) {
		values.put(key, String.valueOf(value));
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		String v = values.get(key);
		if (v == null || v.trim().length() == 0 || "null".equals(v))
			return 0;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public boolean getBoolean(String key) {
		String v = values.get(key);
		return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
	}

	/** null when the column is missing or 0 */
	protected Date getDate(String key) {
		long ms = getLong(key);
		return ms == 0 ? null : new Date(ms);
	}

	public Map<String, String> getMapCopy() {
		return new HashMap<String, String>(values);
	}
}
