/*
 * Caches Match objects in a CachedStorage under string keys, with a lifetime of five minutes.
 * putMatch stamps the match's own map with the current time under a reserved key and then flushes.
 * getMatch treats missing, unstamped or expired entries as absent and returns null. getInstance
 * lazily creates one shared instance.
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.storage.CachedStorage;
import de.elvevio.android.storage.MapStorage;

import java.util.Map;

public class PersistedGameState {
	private static final String MODIFIED = "__modified";
	private static final long TTL_MS = 300000;
	private Context context; 
	private MapStorage storage;
	
	private static PersistedGameState instance;
	
	public static synchronized PersistedGameState getInstance() {
		if (instance==null) {
			instance = new PersistedGameState();
		}
		return instance;
	}
	
	public PersistedGameState() {
		context = KickItOutApplication.getInstance().getContext();
		storage = new CachedStorage(context);
	}
	
	public void close() {
		
	}
	
	public Match getMatch(String key) {
		Map<String,Object> map = (Map<String, Object>) storage.get(key);
		if (map==null) return null;
		String modified = (String) map.get(MODIFIED);
		if (modified==null) return null;
		// Expired entries are only ignored here, not removed; remove or a later putMatch replaces
		// them.
		if (System.currentTimeMillis()>Long.parseLong(modified)+TTL_MS) return null;
		
		return new Match(map);
	}
	
	public void putMatch(String key, Match match) {
		// The timestamp is written into the caller's map, so the passed Match carries the
		// "__modified" key afterwards.
		match.getMap().put(MODIFIED, Long.toString(System.currentTimeMillis()));
		storage.put(key, match.getMap());
		storage.flush();
	}

	public void remove(String key) {
		storage.remove(key);
		storage.flush();		
	}
	
}
