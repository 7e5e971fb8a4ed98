/*
 * Base for time-limited caches. get refetches through the subclass's fetchObject when nothing is
 * held, nothing was ever fetched, or the value is older than getTtlSec (30 s by default).
 * getCached never fetches, and reset forces the next get to fetch.
 */
package de.elvevio.android.kickitout.game;

import java.util.Collections;

public abstract class CacheableObjectHolder<T> {

	protected T cachedObject;
	private long lastUpdate = 0L;
	protected static int UPDATE_INTERVAL_SEC = 30;

	protected abstract T fetchObject();

	public synchronized T get() {
		if (cachedObject == null || lastUpdate == 0L
				|| (System.currentTimeMillis() - lastUpdate) > getTtlSec() * 1000) {
			update();
		}
		return cachedObject;
	}

	public synchronized T getCached() {
		return cachedObject==null?(T)Collections.emptyList():cachedObject;
	}

	protected int getTtlSec() {
		return UPDATE_INTERVAL_SEC;
	}

	public synchronized void reset() {
		lastUpdate = 0;
		cachedObject = null;
	}

	public synchronized void update() {
		cachedObject = fetchObject();
		lastUpdate = System.currentTimeMillis();
	}
}
