package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.game.TournamentFilter;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Tournament;

import java.util.List;

/**
 * Client of the tournament and league calls. Rows follow the KEYS of Tournament, League,
 * LeagueCup, TableEntry, Scorer, LeagueDefinition and Match.
 */
public class TournamentCsvWebservice extends BaseCsvWebservice {
	/** getLeagues mode: the leagues the team plays in, the current one first */
	public static final int LEAGUES_OF_TEAM = 2;

	private static final TournamentCsvWebservice INSTANCE = new TournamentCsvWebservice();

	public static TournamentCsvWebservice getInstance() {
		return INSTANCE;
	}

	/** open and running tournaments; the flags narrow the list (see the server for their meaning) */
	public List<Tournament> getTournaments(String loginToken, int max, boolean onlyOwn, boolean onlyOpen,
			boolean onlyFree2Play, boolean tablet) {
		return list("getTournaments", Tournament.KEYS, Tournament::new, TOKEN, loginToken, "max", max, "onlyOwn",
				onlyOwn, "onlyOpen", onlyOpen, "onlyFree2Play", onlyFree2Play, "tablet", tablet);
	}

	public Tournament getTournamentById(int tournamentId) {
		return first("getTournamentById", Tournament.KEYS, Tournament::new, "tournamentId", tournamentId);
	}

	/** the last finished tournaments of a special kind (trophy name = filter name), latest first */
	public List<Tournament> getSpecialTournaments(int max, int offset, TournamentFilter filter) {
		return list("getSpecialTournaments", Tournament.KEYS, Tournament::new, "max", max, "offset", offset, "filter",
				filter.name());
	}

	/** tournaments a team has won, latest first */
	public List<Tournament> getWonTournaments(int teamId, int max) {
		return list("getWonTournaments", Tournament.KEYS, Tournament::new, "teamId", teamId, "max", max);
	}

	public List<Match> getTournamentMatches(int tournamentId, boolean refresh) {
		return list("getTournamentMatches", Match.KEYS, MatchCsvWebservice.MATCH, "tournamentId", tournamentId,
				"refresh", refresh);
	}

	/** >0 when registered */
	public int registerForTournament(String loginToken, int tournamentId) {
		return number("registerForTournament", TOKEN, loginToken, "tournamentId", tournamentId);
	}

	/** the team is ready for its next match of the tournament; that match or null */
	public Match notifyReady(String loginToken, int tournamentId) {
		return first("notifyReady", Match.KEYS, MatchCsvWebservice.MATCH, TOKEN, loginToken, "tournamentId",
				tournamentId);
	}

	public List<TableEntry> getTable(int tournamentId) {
		return list("getTable", TableEntry.KEYS, TableEntry::new, "tournamentId", tournamentId);
	}

	public List<Scorer> getScorer(int tournamentId) {
		return list("getScorer", Scorer.KEYS, Scorer::new, "tournamentId", tournamentId);
	}

	/** the leagues a team plays in, the current first */
	public List<League> getLeague(int teamId) {
		return list("getLeague", League.KEYS, League::new, "teamId", teamId);
	}

	public League getLeagueById(int leagueId) {
		return first("getLeagueById", League.KEYS, League::new, "leagueId", leagueId);
	}

	/** leagues by mode (0 all leagues of a country, {@link #LEAGUES_OF_TEAM}) */
	public List<League> getLeagues(String loginToken, String country, int mode, int max, int offset) {
		return list("getLeagues", League.KEYS, League::new, TOKEN, loginToken, "country", country, "mode", mode,
				"max", max, "offset", offset);
	}

	public List<LeagueDefinition> getLeagueDefinitions() {
		return list("getLeagueDefinitions", LeagueDefinition.KEYS, LeagueDefinition::new);
	}

	/** the id of the league of that definition, division and season; <=0 when there is none */
	public int findLeagueIdByDefinition(String definition, int division, int season, int group) {
		return number("findLeagueIdByDefinition", "definition", definition, "division", division, "season", season,
				"group", group);
	}

	/** joins a league; the team id on success, <=0 on refusal */
	public int signupForLeague(String loginToken, int leagueId) {
		return number("signupForLeague", TOKEN, loginToken, "leagueId", leagueId);
	}

	/** league cups, latest first */
	public List<LeagueCup> getLeagueCups(String loginToken, int offset, int max) {
		return list("getLeagueCups", LeagueCup.KEYS, LeagueCup::new, TOKEN, loginToken, "offset", offset, "max", max);
	}

	public List<LeagueCup> getLeagueCupsForLeague(int leagueId) {
		return list("getLeagueCupsForLeague", LeagueCup.KEYS, LeagueCup::new, "leagueId", leagueId);
	}

	public League getLeagueForLeagueCup(int leagueCupId) {
		return first("getLeagueForLeagueCup", League.KEYS, League::new, "leagueCupId", leagueCupId);
	}
}
