package kioserver;

import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import kioserver.KioServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): the calls of
 * MatchCsvWebservice and TournamentCsvWebservice.
 */
public class GameCalls extends Calls {
	GameCalls(World w) {
		super(w);
	}

	static String matchLine(Row m, boolean withEvents) {
		Row copy = new Row();
		copy.putAll(m);
		if (!withEvents)
			copy.set("events", "");
		return copy.line(Match.KEYS);
	}

	static List<String> matchLines(List<Row> list) {
		List<String> lines = new ArrayList<>();
		for (Row m : list)
			lines.add(matchLine(m, false));
		return lines;
	}

	static String[] keysOf(Row t) {
		return "L".equals(t.s("kind")) ? League.KEYS : "P".equals(t.s("kind")) ? LeagueCup.KEYS : Tournament.KEYS;
	}

	static List<String> competitionLines(List<Row> list) {
		List<String> lines = new ArrayList<>();
		for (Row t : list)
			lines.add(t.line(keysOf(t)));
		return lines;
	}

	boolean isOwn(Row m, Row t) {
		return m.i("team1Id") == t.i("id") || m.i("team2Id") == t.i("id");
	}

	public String getMatch(Req r) {
		Row m = w.matches.get(r.i("matchId"));
		return m == null ? null : matchLine(m, r.b("withEvents"));
	}

	public String getCurrentMatch(Req r) {
		Row t = me(r);
		List<Row> open = World.select(w.teamMatches(t.i("id")), m -> !m.b("played"));
		open.sort(Comparator.comparingLong(m -> m.l("kickoff")));
		return open.isEmpty() ? null : matchLine(open.get(0), false);
	}

	public List<String> getHistory(Req r) {
		return matchLines(World.limit(World.select(w.teamMatches(me(r).i("id")), m -> m.b("played")), 0, r.i("max")));
	}

	public List<String> getHistoryAgainst(Req r) {
		int opponent = r.i("opponentId");
		return matchLines(World.limit(World.select(w.teamMatches(r.i("teamId")), m -> m.b("played")
				&& (opponent == 0 || m.i("team1Id") == opponent || m.i("team2Id") == opponent)), 0, r.i("max")));
	}

	public List<String> getHomeMatchHistory(Req r) {
		int id = me(r).i("id");
		return matchLines(World.limit(World.select(w.teamMatches(id), m -> m.b("played") && m.i("team1Id") == id), 0, r.i("max")));
	}

	public List<String> getNextLeagueMatches(Req r) {
		List<Row> list = World.select(w.teamMatches(me(r).i("id")), m -> !m.b("played") && "L".equals(m.s("matchType")));
		list.sort(Comparator.comparingLong(m -> m.l("kickoff")));
		return matchLines(World.limit(list, 0, r.i("max")));
	}

	public String getPairingStats(Req r) {
		int a = r.i("team1Id"), b = r.i("team2Id");
		Row stats = new Row().set("winCount", 0).set("remisCount", 0).set("lostCount", 0);
		for (Row m : World.select(w.teamMatches(a), m -> m.b("played") && (m.i("team1Id") == b || m.i("team2Id") == b))) {
			int own = m.i(m.i("team1Id") == a ? "goals1" : "goals2"), other = m.i(m.i("team1Id") == a ? "goals2" : "goals1");
			stats.add(own > other ? "winCount" : own == other ? "remisCount" : "lostCount", 1);
		}
		return stats.line(MatchPairingStats.KEYS);
	}

	public List<String> getFriendlyLounges(Req r) {
		for (Row l : w.lounges) {
			for (String side : new String[] { "Home", "Away" }) {
				List<Row> waiting = World.select(w.loungeOffers,
						o -> o.i("loungeId") == l.i("id") && !o.s("side").equals(side.equals("Home") ? "away" : "home"));
				l.set("offerCount" + side, waiting.size()).set("waitTime" + side,
						waiting.isEmpty() ? 0 : (w.now() - waiting.get(0).l("time")) / 1000);
			}
		}
		return lines(w.lounges, FriendlyLounge.KEYS);
	}

	/** a friendly between two teams, kicking off after the delay; both are told */
	Row friendly(Row home, Row away) {
		Row m = w.createMatch("F", home.i("id"), away.i("id"), 0, 1, w.now() + World.KICKOFF_DELAY);
		w.event(home.i("id"), "FOUND_FRIENDLY_OPPONENT", m.s("id"));
		w.event(away.i("id"), "FOUND_FRIENDLY_OPPONENT", m.s("id"));
		return m;
	}

	/** pairs the offer with a waiting one (or the lounge's computer team): 2; waits: 1; refused: 0, as the client reads it */
	public int offerLoungeFriendly(Req r) {
		Row t = me(r);
		Row lounge = null;
		for (Row l : w.lounges)
			if (l.i("id") == r.i("loungeId"))
				lounge = l;
		if (lounge == null || (lounge.i("minPrestige") > 0 && r.i("prestige") < lounge.i("minPrestige"))
				|| (lounge.i("maxPrestige") > 0 && r.i("prestige") > lounge.i("maxPrestige"))
				|| r.i("teamQ") < lounge.i("minQ") || (lounge.i("maxQ") > 0 && r.i("teamQ") > lounge.i("maxQ"))
				|| ("CLAN".equals(lounge.s("clanPolicy")) && t.s("clan").isEmpty())
				|| !World.select(w.teamMatches(t.i("id")), m -> !m.b("played")).isEmpty())
			return 0;
		w.loungeOffers.removeIf(o -> o.i("teamId") == t.i("id"));
		String side = r.s("homeOrAway").isEmpty() ? "any" : r.b("homeOrAway") ? "home" : "away";
		for (Row o : w.loungeOffers) {
			if (o.i("loungeId") != lounge.i("id") || (!side.equals("any") && side.equals(o.s("side"))))
				continue;
			Row other = w.team(o.i("teamId"));
			if (!"CLAN".equals(lounge.s("clanPolicy")) || other.s("clan").equals(t.s("clan"))) {
				w.loungeOffers.remove(o);
				boolean homeHere = side.equals("home") || o.s("side").equals("away");
				friendly(homeHere ? t : other, homeHere ? other : t);
				return 2;
			}
		}
		if (!lounge.s("botType").isEmpty()) {
			Row bot = null;
			for (Row ai : w.teams.values())
				if (ai.b("ai") && (bot == null || Math.abs(w.teamQ(ai.i("id")) - r.i("teamQ")) < Math.abs(w.teamQ(bot.i("id")) - r.i("teamQ"))))
					bot = ai;
			boolean away = side.equals("away");
			friendly(away ? bot : t, away ? t : bot);
			return 2;
		}
		w.loungeOffers.add(new Row().set("loungeId", lounge.s("id")).set("teamId", t.s("id")).set("side", side)
				.set("time", w.now()));
		return 1;
	}

	public int inviteBuddy(Req r) {
		Row t = me(r);
		Row buddy = w.team((int) r.l("buddyId"));
		if (buddy == null || !w.areBuddies(t.i("id"), buddy.i("id")))
			return -1;
		if (buddy.b("ai")) {
			friendly(t, buddy);
			return 2;
		}
		w.friendlyInvitations.add(t.s("id") + ":" + buddy.s("id"));
		w.event(buddy.i("id"), "BUDDY_FRIENDLY", t.s("id"));
		return 1;
	}

	public String registerForFriendly(Req r) {
		Row t = me(r);
		Row inviter = w.team(r.i("buddyId"));
		if (inviter == null || !w.friendlyInvitations.remove(inviter.s("id") + ":" + t.s("id")))
			return null;
		return matchLine(friendly(inviter, t), false);
	}

	/** both sides ready (computer teams always are): the match kicks off now */
	Row ready(Row m, Row t, boolean ready) {
		m.set(m.i("team1Id") == t.i("id") ? "ready1" : "ready2", ready);
		if ((m.b("ready1") || w.team(m.i("team1Id")).b("ai")) && (m.b("ready2") || w.team(m.i("team2Id")).b("ai")))
			m.set("kickoff", Math.min(m.l("kickoff"), w.now()));
		return m;
	}

	public String notifyReadyForMatch(Req r) {
		Row t = me(r);
		Row m = w.matches.get(r.i("matchId"));
		if (m == null || !isOwn(m, t) || m.b("played"))
			return null;
		return matchLine(ready(m, t, r.b("ready")), false);
	}

	/** a coach action on the own side of an open match: costs action points, adds strength */
	public int activateCoachAction(Req r) {
		Row t = me(r);
		Row m = w.matches.get(r.i("matchId"));
		if (m == null || !isOwn(m, t) || m.b("played"))
			return -1;
		for (Row a : new TeamCalls(w).coachActions(t)) {
			if (!a.s("id").equals(r.s("coachActionId")))
				continue;
			if (!a.b("usable") || !w.take(t.i("id"), "Coach Action Point", a.i(r.b("planned") ? "costPlanned" : "cost")))
				return -1;
			int side = m.i("team1Id") == t.i("id") ? 1 : 2;
			m.add("coachActions" + side, 1);
			t.set("usedCA", (t.s("usedCA").isEmpty() ? "," : t.s("usedCA")) + a.s("id") + ",");
			Row coach = w.item(t.i("id"), "Coach");
			coach.add("opt2", 1);
			w.event(m.i("team" + (3 - side) + "Id"), "OPPONENT_COACH_ACTION", a.s("id"));
			return 1;
		}
		return -1;
	}

	List<Row> kind(String kind) {
		return World.select(w.tournaments.values(), t -> kind.equals(t.s("kind")));
	}

	public List<String> getTournaments(Req r) {
		Row me = me(r);
		List<Row> list = World.select(kind("T"), t -> (!r.b("onlyOwn") || Competitions.teamIds(t).contains(me.i("id")))
				&& (!r.b("onlyOpen") || (!t.b("started") && !t.b("cancelled"))) && (!r.b("onlyFree2Play") || t.b("free2Play")));
		list.sort(Comparator.comparingLong(t -> t.l("countdownEnd")));
		return competitionLines(World.limit(list, 0, r.i("max")));
	}

	public String getTournamentById(Req r) {
		Row t = w.tournaments.get(r.i("tournamentId"));
		return t == null ? null : t.line(keysOf(t));
	}

	public List<String> getSpecialTournaments(Req r) {
		List<Row> list = World.select(kind("T"), t -> t.b("played") && t.s("trophyName").equals(r.s("filter")));
		list.sort(Comparator.comparingLong(t -> -t.l("id")));
		return competitionLines(World.limit(list, r.i("offset"), r.i("max")));
	}

	public List<String> getWonTournaments(Req r) {
		List<Row> list = World.select(w.tournaments.values(), t -> t.b("played") && t.i("winner") == r.i("teamId"));
		list.sort(Comparator.comparingLong(t -> -t.l("id")));
		return competitionLines(World.limit(list, 0, r.i("max")));
	}

	public List<String> getTournamentMatches(Req r) {
		Row t = w.tournaments.get(r.i("tournamentId"));
		return t == null ? new ArrayList<>() : matchLines(Competitions.matchesOf(w, t));
	}

	/** refusals: -1 unknown, -2 closed, -3 already in, -4 full, -5 strength, -6 one a day, -7 money */
	public int registerForTournament(Req r) {
		Row me = me(r);
		Row t = w.tournaments.get(r.i("tournamentId"));
		if (t == null || !"T".equals(t.s("kind")))
			return -1;
		List<Integer> ids = Competitions.teamIds(t);
		int q = w.teamQ(me.i("id"));
		if (t.b("started") || t.b("cancelled"))
			return -2;
		if (ids.contains(me.i("id")))
			return -3;
		if (ids.size() >= t.i("teamCount"))
			return -4;
		if (q < t.i("minQ") || q > t.i("maxQ"))
			return -5;
		if ("private".equals(t.s("lounges")) && !Competitions.ids(t.s("invited")).contains(me.i("id")))
			return -1;
		w.teamLine(me);
		if (!t.b("free2Play") && !me.b("premium") && w.now() - me.l("lastTournamentDate") < World.DAY)
			return -6;
		if (me.l("cash") < t.l("entryFee"))
			return -7;
		w.book(me, -t.l("entryFee"), "entry fee " + t.s("name"));
		Competitions.addTeam(t, me.i("id"));
		me.set("lastTournamentDate", w.now());
		if (ids.size() + 1 >= t.i("teamCount"))
			Competitions.start(w, t);
		return 1;
	}

	public String notifyReady(Req r) {
		Row me = me(r);
		Row t = w.tournaments.get(r.i("tournamentId"));
		if (t == null)
			return null;
		for (Row m : Competitions.matchesOf(w, t))
			if (!m.b("played") && isOwn(m, me))
				return matchLine(ready(m, me, true), false);
		return null;
	}

	public List<String> getTable(Req r) {
		Row t = w.tournaments.get(r.i("tournamentId"));
		return t == null ? new ArrayList<>() : lines(Competitions.table(w, t), TableEntry.KEYS);
	}

	public List<String> getScorer(Req r) {
		Row t = w.tournaments.get(r.i("tournamentId"));
		Map<Integer, Integer> goals = new LinkedHashMap<>();
		if (t != null)
			for (Row m : Competitions.matchesOf(w, t))
				for (String id : m.s("scorers").split(","))
					if (!id.isEmpty())
						goals.merge(Integer.parseInt(id), 1, Integer::sum);
		List<Row> list = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : goals.entrySet()) {
			Row p = w.new PlayerRow();
			p.putAll(w.players.get(e.getKey()));
			list.add(p.set("scorergoals", e.getValue()));
		}
		list.sort(Comparator.comparingInt(p -> -p.i("scorergoals")));
		return lines(list, Scorer.KEYS);
	}

	List<Row> leaguesOf(int teamId) {
		List<Row> list = World.select(kind("L"), t -> Competitions.teamIds(t).contains(teamId));
		list.sort(Comparator.comparingLong(t -> -t.l("season")));
		return list;
	}

	public List<String> getLeague(Req r) {
		return lines(leaguesOf(r.i("teamId")), League.KEYS);
	}

	public String getLeagueById(Req r) {
		Row t = w.tournaments.get(r.i("leagueId"));
		return t == null || !"L".equals(t.s("kind")) ? null : t.line(League.KEYS);
	}

	public List<String> getLeagues(Req r) {
		Row me = me(r);
		List<Row> list;
		if (r.i("mode") == TournamentCsvWebservice.LEAGUES_OF_TEAM)
			list = leaguesOf(me.i("id"));
		else {
			// each division of the season (groups 1 to 2^(division-1)) has a group open for sign-up while one is left
			for (Row d : w.leagueDefinitions)
				for (int division = 1; division <= d.i("lowestDivision"); division++)
					for (int group = 1; Competitions.league(w, d.s("id"), division, w.season(), group).b("started")
							&& group < 1 << (division - 1); group++)
						;
			list = World.select(kind("L"), t -> t.i("season") == w.season()
					&& (r.s("country").isEmpty() || Competitions.inCountries(t, r.s("country"))));
			list.sort(Comparator.comparingInt(t -> t.i("level")));
		}
		return lines(World.limit(list, r.i("offset"), r.i("max")), League.KEYS);
	}

	public List<String> getLeagueDefinitions(Req r) {
		return lines(w.leagueDefinitions, LeagueDefinition.KEYS);
	}

	public int findLeagueIdByDefinition(Req r) {
		Row t = Competitions.league(w, r.s("definition"), r.i("division"), r.i("season") == 0 ? w.season() : r.i("season"),
				r.i("group"));
		return t == null ? -1 : t.i("id");
	}

	/** the team id on success; -1 unknown, -2 started, -3 in a league already, -4 country, -5 full, -6 licence */
	public int signupForLeague(Req r) {
		Row me = me(r);
		Row l = w.tournaments.get(r.i("leagueId"));
		if (l == null || !"L".equals(l.s("kind")))
			return -1;
		if (l.b("started"))
			return -2;
		if (Competitions.leagueOf(w, me.i("id"), l.i("season")) != null)
			return -3;
		if (!Competitions.inCountries(l, me.s("countryCode")))
			return -4;
		if (Competitions.teamIds(l).size() >= l.i("teamCount"))
			return -5;
		if (l.b("needsPass") && World.select(w.inventory(me.i("id")), i -> "League License".equals(i.s("pet")) && i.i("opt3") == l.i("level")
				&& ("*".equals(i.s("name")) || i.s("name").equalsIgnoreCase(l.s("name")))).isEmpty())
			return -6;
		Competitions.addTeam(l, me.i("id"));
		if (Competitions.teamIds(l).size() >= l.i("teamCount"))
			Competitions.start(w, l);
		return me.i("id");
	}

	public List<String> getLeagueCups(Req r) {
		me(r);
		List<Row> list = kind("P");
		list.sort(Comparator.comparingLong(t -> -t.l("id")));
		return lines(World.limit(list, r.i("offset"), r.i("max")), LeagueCup.KEYS);
	}

	public List<String> getLeagueCupsForLeague(Req r) {
		return lines(World.select(kind("P"), t -> t.i("leagueId") == r.i("leagueId")), LeagueCup.KEYS);
	}

	public String getLeagueForLeagueCup(Req r) {
		Row cup = w.tournaments.get(r.i("leagueCupId"));
		Row l = cup == null ? null : w.tournaments.get(cup.i("leagueId"));
		return l == null ? null : l.line(League.KEYS);
	}
}
