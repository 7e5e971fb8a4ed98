/*
 * Cached list of the user's challenges, fetched from the web service and refreshed under the base
 * class's time limit.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.util.List;

public class ChallengesHolder extends CacheableObjectHolder<List<Challenge>> {

	protected static ChallengesHolder instance;

	public static ChallengesHolder getInstance() {
		if (instance == null) {
			instance = new ChallengesHolder();
		}
		return instance;
	}

	@Override
	protected List<Challenge> fetchObject() {
		return TeamCsvWebservice.getInstance().getChallenges(
				LoginTokenProvider.get());
	}

	/**
	 * Looks only at the first cached challenge and never fetches. That challenge counts as active
	 * when its timeout is 0 or still later than the current time in milliseconds.
	 */
	public Challenge getFirstActiveChallenge() {
		List<Challenge> challenges = getCached();
		if (challenges != null && challenges.size() > 0) {
			Challenge challenge = challenges.get(0);
			if (challenge.getTimeout() == 0
					|| challenge.getTimeout() > System.currentTimeMillis()) {
				return challenge;
			}
		}
		return null;
	}

}
