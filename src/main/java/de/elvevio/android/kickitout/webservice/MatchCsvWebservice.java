package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Client of the match calls: single matches, histories, friendlies and coach actions. Rows
 * follow {@link Match#KEYS}.
 */
public class MatchCsvWebservice extends BaseCsvWebservice {
	static final Function<Map<String, String>, Match> MATCH = m -> new Match(new HashMap<String, Object>(m));
	private static final MatchCsvWebservice INSTANCE = new MatchCsvWebservice();

	public static MatchCsvWebservice getInstance() {
		return INSTANCE;
	}

	/** the match, with its events when asked for; null when unknown */
	public Match get(long matchId, boolean withEvents, boolean withResult) {
		return first("getMatch", Match.KEYS, MATCH, "matchId", matchId, "withEvents", withEvents, "withResult", withResult);
	}

	/** the own match that is about to start or running, or null */
	public Match getCurrentMatch(String loginToken) {
		return first("getCurrentMatch", Match.KEYS, MATCH, TOKEN, loginToken);
	}

	public List<Match> getHistory(String loginToken, int max) {
		return list("getHistory", Match.KEYS, MATCH, TOKEN, loginToken, "max", max);
	}

	/** matches of a team against an opponent, latest first; opponent 0 = against anyone */
	public List<Match> getHistoryAgainst(int teamId, int opponentId, int max) {
		return list("getHistoryAgainst", Match.KEYS, MATCH, "teamId", teamId, "opponentId", opponentId, "max", max);
	}

	public List<Match> getHomeMatchHistory(String loginToken, int max) {
		return list("getHomeMatchHistory", Match.KEYS, MATCH, TOKEN, loginToken, "max", max);
	}

	public List<Match> getNextLeagueMatches(String loginToken, int max) {
		return list("getNextLeagueMatches", Match.KEYS, MATCH, TOKEN, loginToken, "max", max);
	}

	/** head-to-head counts of two teams */
	public MatchPairingStats getPairingStats(int team1Id, int team2Id) {
		return first("getPairingStats", MatchPairingStats.KEYS, MatchPairingStats::new, "team1Id", team1Id, "team2Id", team2Id);
	}

	public List<FriendlyLounge> getFriendlyLounges() {
		return list("getFriendlyLounges", FriendlyLounge.KEYS, FriendlyLounge::new);
	}

	/**
	 * Places the own team's offer in a lounge (homeOrAway null = either side). When another offer
	 * waits there, the two are paired into a match. >0 when the offer is placed or paired.
	 */
	public int offerLoungeFriendly(FriendlyLounge lounge, Boolean homeOrAway, int teamQ, int prestige, String countryCode) {
		return number("offerLoungeFriendly", TOKEN, LoginTokenProvider.get(), "loungeId", lounge.get("id"),
				"homeOrAway", homeOrAway == null ? "" : homeOrAway, "teamQ", teamQ, "prestige", prestige, "country", countryCode);
	}

	/** invites a buddy to a friendly; >0 when invited */
	public int inviteBuddy(String loginToken, long buddyId) {
		return number("inviteBuddy", TOKEN, loginToken, "buddyId", buddyId);
	}

	/** accepts a buddy's friendly invitation (or a lounge's, by id); the match or null */
	public Match registerForFriendly(String loginToken, int loungeId, int buddyId) {
		return first("registerForFriendly", Match.KEYS, MATCH, TOKEN, loginToken, "loungeId", loungeId, "buddyId", buddyId);
	}

	/** the team says it is (or is not) ready for the match; the match as it stands */
	public Match notifyReady(String loginToken, long matchId, boolean ready) {
		return first("notifyReadyForMatch", Match.KEYS, MATCH, TOKEN, loginToken, "matchId", matchId, "ready", ready);
	}

	/** >0 on success */
	public int activateCoachAction(String loginToken, String coachActionId, int matchId, boolean planned) {
		return number("activateCoachAction", TOKEN, loginToken, "coachActionId", coachActionId, "matchId", matchId,
				"planned", planned);
	}
}
