/*
 * Supplies the own team's achievements through a lazily created singleton cache, whose fetch step
 * asks the web service by team id.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.util.Collections;
import java.util.List;

/**
 * The own team's achievements. Without a loaded team there are none to fetch.
 */
public class AchievementsHolder extends CacheableObjectHolder<List<Achievement>> {

	protected static AchievementsHolder instance;

	public static AchievementsHolder getInstance() {
		if (instance == null) {
			instance = new AchievementsHolder();
		}
		return instance;
	}

	@Override
	protected List<Achievement> fetchObject() {
		// Only the already cached team is read; when none is loaded, an empty list is returned
		// without a request.
		Team team = MyTeamHolder.getInstance().getCachedTeam();
		if (team == null)
			return Collections.emptyList();
		return TeamCsvWebservice.getInstance().getAchievements(team.getId());
	}
}
