package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;

/**
 * The season calendar of the KnG mode. Day 1 is a Monday. The first PRE_SEASON_DAYS days have no
 * competitive matches; after them the cup plays on Wednesdays, the euro cup on Fridays, and the
 * league on the other days, one round a day. The season ends with the last league round.
 */
public class KngCalendar {

	static final int PRE_SEASON_DAYS = 7;
	static final int CUP_WEEKDAY = 3;
	static final int EUROCUP_WEEKDAY = 5;
	/** the last days of a season count as its end */
	static final int NEAR_END_DAYS = 3;

	private static KngCalendar instance;

	private final TournamentState tournamentState;

	public KngCalendar(TournamentState tournamentState) {
		this.tournamentState = tournamentState;
	}

	public static synchronized KngCalendar getInstance() {
		if (instance == null) {
			instance = new KngCalendar(TournamentState.getInstance());
		}
		return instance;
	}

	/**
	 * Monday = 1 ... Sunday = 7.
	 */
	public static int calcWeekday(int day) {
		return (day - 1) % 7 + 1;
	}

	/**
	 * Reloads the team's league and cups from the server.
	 */
	public void update() {
		Team team = MyTeamHolder.getInstance().getCachedTeam();
		if (team != null)
			tournamentState.updateMyTournaments(team.getId());
	}

	public Tournament getMyCurrentLeague() {
		return tournamentState.getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
	}

	public Tournament getMyCurrentLeagueCup() {
		return tournamentState.getMyCurrentTournament(TournamentState.TournamentType.CUP);
	}

	private static TournamentState.TournamentType typeOfDay(int day) {
		switch (calcWeekday(day)) {
		case CUP_WEEKDAY:
			return TournamentState.TournamentType.CUP;
		case EUROCUP_WEEKDAY:
			return TournamentState.TournamentType.EUROCUP;
		default:
			return TournamentState.TournamentType.LEAGUE;
		}
	}

	/**
	 * The round of the day's competition: how many days of its kind since the pre-season, this
	 * one included; 0 in the pre-season.
	 */
	static int calcRound(int day) {
		if (day <= PRE_SEASON_DAYS)
			return 0;
		TournamentState.TournamentType type = typeOfDay(day);
		int round = 0;
		for (int d = PRE_SEASON_DAYS + 1; d <= day; d++) {
			if (typeOfDay(d) == type)
				round++;
		}
		return round;
	}

	/**
	 * The league, cup or euro cup that plays on the day, if the team is in it and it still has
	 * that round; null otherwise.
	 */
	public Tournament getTodaysTournament(int day, int teamId) {
		Tournament t = getScheduledTournament(day);
		if (t == null)
			return null;
		if (!t.getTeamIds().isEmpty() && !t.getTeamIds().contains((long) teamId))
			return null;
		return t;
	}

	private Tournament getScheduledTournament(int day) {
		int round = calcRound(day);
		Tournament t = round == 0 ? null : tournamentState.getMyCurrentTournament(typeOfDay(day));
		return t != null && round <= t.getRounds() ? t : null;
	}

	public boolean hasAnyScheduledMatchOnDay(int day) {
		return getScheduledTournament(day) != null;
	}

	/**
	 * Whether the cup plays on one of the days from day on, day included.
	 */
	public boolean hasLeagueCupInNextDays(int day, int days) {
		for (int d = day; d < day + days; d++) {
			if (typeOfDay(d) == TournamentState.TournamentType.CUP && getScheduledTournament(d) != null)
				return true;
		}
		return false;
	}

	/**
	 * The day of the last league round; 0 while the team has no league.
	 */
	public int getSeasonDays() {
		Tournament league = getMyCurrentLeague();
		if (league == null || league.getRounds() <= 0)
			return 0;
		int day = PRE_SEASON_DAYS;
		int rounds = 0;
		while (rounds < league.getRounds()) {
			day++;
			if (typeOfDay(day) == TournamentState.TournamentType.LEAGUE)
				rounds++;
		}
		return day;
	}

	public boolean isLastDayOfSeason(int day) {
		int seasonDays = getSeasonDays();
		return seasonDays > 0 && day >= seasonDays;
	}

	public boolean isNearEndOfSeason(int day) {
		int seasonDays = getSeasonDays();
		return seasonDays > 0 && day > seasonDays - NEAR_END_DAYS;
	}

	/**
	 * Days left in the pre-season; 0 once the league has started.
	 */
	public int calcDaysUntilFirstLeagueMatch(int day) {
		int first = PRE_SEASON_DAYS + 1;
		while (typeOfDay(first) != TournamentState.TournamentType.LEAGUE)
			first++;
		return Math.max(0, first - day);
	}
}
