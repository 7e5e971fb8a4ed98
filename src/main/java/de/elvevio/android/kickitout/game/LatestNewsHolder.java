package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.webservice.EventsCsvWebService;

import java.util.List;

/**
 * The news ticker text: the text field of the latest news line, "" when there is none.
 */
public class LatestNewsHolder extends CacheableObjectHolder<String> {

	protected static LatestNewsHolder instance;

	public static LatestNewsHolder getInstance() {
		if (instance == null) {
			instance = new LatestNewsHolder();
		}
		return instance;
	}

	@Override
	protected String fetchObject() {
		List<String> news = EventsCsvWebService.getInstance().getLatestNewsExt();
		if (news == null || news.isEmpty())
			return "";
		String line = news.get(0);
		int end = line.indexOf('|');
		return end < 0 ? line : line.substring(0, end);
	}

	@Override
	public synchronized String getCached() {
		return cachedObject == null ? "" : cachedObject;
	}
}
