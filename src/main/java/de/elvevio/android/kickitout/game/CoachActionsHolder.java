/*
 * Cached list of available coach actions, fetched from the web service with argument 0.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.util.List;

public class CoachActionsHolder extends CacheableObjectHolder<List<CoachAction>> {

	protected static CoachActionsHolder instance;

	public static CoachActionsHolder getInstance() {
		if (instance == null) {
			instance = new CoachActionsHolder();
		}
		return instance;
	}

	@Override
	protected List<CoachAction> fetchObject() {
		return TeamCsvWebservice.getInstance().getAvailableCoachActions(
				LoginTokenProvider.get(), 0);
	}

	/**
	 * Works only on the cached list and never fetches. It is true when at least one action reports
	 * itself usable, and false for a missing or empty list.
	 */
	public boolean hasAnyAllowed() {
		if (getCached()==null || getCached().isEmpty())
			return false;
		for (CoachAction ca : getCached()) {
			if (ca.isUsable())
				return true;
		}
		return false;
	}

}
