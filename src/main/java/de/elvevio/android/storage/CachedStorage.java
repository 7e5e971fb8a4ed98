package de.elvevio.android.storage;

import android.content.Context;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps values in memory and writes the changed ones to the Paper book "cachedStorage" on flush().
 */
public class CachedStorage implements MapStorage {

	private static final String BOOK = "cachedStorage";

	private final Map<String, Object> cache = new HashMap<String, Object>();
	private final Set<String> changed = new HashSet<String>();

	public CachedStorage(Context context) {
		Paper.init(context);
	}

	@Override
	public synchronized Object get(String key) {
		// A key read for the first time comes from the book; null is kept too, so it is read once.
		if (!cache.containsKey(key)) {
			cache.put(key, Paper.book(BOOK).read(key));
		}
		return cache.get(key);
	}

	@Override
	public synchronized void put(String key, Object value) {
		cache.put(key, value);
		changed.add(key);
	}

	@Override
	public synchronized void remove(String key) {
		cache.put(key, null);
		changed.add(key);
	}

	@Override
	public synchronized void flush() {
		for (String key : changed) {
			Object value = cache.get(key);
			if (value == null) {
				Paper.book(BOOK).delete(key);
			} else {
				Paper.book(BOOK).write(key, value);
			}
		}
		changed.clear();
	}
}
