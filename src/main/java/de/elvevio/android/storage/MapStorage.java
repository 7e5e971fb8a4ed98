package de.elvevio.android.storage;

/**
 * A key-value store whose changes are kept once flush() has run.
 */
public interface MapStorage {

	Object get(String key);

	void put(String key, Object value);

	void remove(String key);

	void flush();
}
