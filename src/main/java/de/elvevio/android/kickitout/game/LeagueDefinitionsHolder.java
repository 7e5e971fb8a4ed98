package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;

import java.util.List;

/**
 * The league definitions offered by the league chooser. They change rarely, so they are kept for
 * an hour.
 */
public class LeagueDefinitionsHolder extends CacheableObjectHolder<List<LeagueDefinition>> {

	protected static LeagueDefinitionsHolder instance;

	public static LeagueDefinitionsHolder getInstance() {
		if (instance == null) {
			instance = new LeagueDefinitionsHolder();
		}
		return instance;
	}

	@Override
	protected List<LeagueDefinition> fetchObject() {
		return TournamentCsvWebservice.getInstance().getLeagueDefinitions();
	}

	@Override
	protected int getTtlSec() {
		return 60 * 60;
	}
}
