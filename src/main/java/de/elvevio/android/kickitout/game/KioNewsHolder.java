/*
 * Feeds the inherited cache with the news list from the events web service; one shared instance is
 * created on first use.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;

import java.util.List;

/**
 * The news articles in the app's language.
 */
public class KioNewsHolder extends CacheableObjectHolder<List<KioNews>> {

	protected static KioNewsHolder instance;

	public static KioNewsHolder getInstance() {
		if (instance == null) {
			instance = new KioNewsHolder();
		}
		return instance;
	}

	@Override
	protected List<KioNews> fetchObject() {
		// The language is read anew on each fetch.
		return EventsCsvWebService.getInstance().getNews(KickItOutApplication.getInstance().getLanguage());
	}
}
