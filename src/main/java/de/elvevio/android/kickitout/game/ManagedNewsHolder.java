package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;

/**
 * The app news banner in the app's language; null when there is none.
 */
public class ManagedNewsHolder {

	private static final int TTL_SEC = 30 * 60;
	protected static ManagedNewsHolder instance;

	private ManagedNews news;
	private long lastUpdate = 0L;

	public static ManagedNewsHolder getInstance() {
		if (instance == null) {
			instance = new ManagedNewsHolder();
		}
		return instance;
	}

	/**
	 * Fetches when nothing was fetched yet or the last fetch is older than TTL_SEC; "no news" is
	 * kept as well.
	 */
	public synchronized ManagedNews get() {
		if (lastUpdate == 0L || System.currentTimeMillis() - lastUpdate > TTL_SEC * 1000L) {
			news = EventsCsvWebService.getInstance().getManagedNews(KickItOutApplication.getInstance().getLanguage());
			lastUpdate = System.currentTimeMillis();
		}
		return news;
	}
}
