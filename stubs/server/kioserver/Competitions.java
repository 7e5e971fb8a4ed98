package kioserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): tournaments (knock-out),
 * leagues (double round robin, table) and league cups (knock-out of a league's teams). When the
 * registration time is over, free places are filled with computer teams and the first round is
 * drawn; each finished round draws the next; the end pays out and opens the next edition.
 */
final class Competitions {
	static final long REGISTRATION_TIME = 10 * World.MINUTE, ROUND_INTERVAL = 5 * World.MINUTE;
	static final int LEAGUE_SIZE = 4;

	private Competitions() {
	}

	static Row openTournament(World w, String name, String trophy, int teamCount, long fee, long payout, boolean free2Play) {
		Row t = new Row().set("id", w.nextId()).set("kind", "T").set("name", name).set("type", "KO").set("rule", "")
				.set("trophyName", trophy).set("teamCount", teamCount).set("teamIds", "")
				.set("rounds", Integer.numberOfTrailingZeros(teamCount)).set("minQ", 0).set("maxQ", 100)
				.set("maxLevel", 0).set("minPrestige", 0).set("entryFee", fee).set("payout", payout)
				.set("payoutSecond", payout / 4).set("bonus", 10 * teamCount).set("tactical", 0).set("winner", 0)
				.set("played", false).set("cancelled", false).set("free2Play", free2Play).set("needsPass", false)
				.set("lounges", "default").set("countdownEnd", w.now() + REGISTRATION_TIME).set("registrationOpens", 0)
				.set("startDate", w.now() + REGISTRATION_TIME);
		w.tournaments.put(t.i("id"), t);
		return t;
	}

	static List<Integer> teamIds(Row t) {
		return ids(t.s("teamIds"));
	}

	/** the team ids of a comma-separated list */
	static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<>();
		for (String s : list.split(","))
			if (!s.trim().isEmpty())
				ids.add(Integer.parseInt(s.trim()));
		return ids;
	}

	static void addTeam(Row t, int teamId) {
		t.set("teamIds", t.s("teamIds").isEmpty() ? "" + teamId : t.s("teamIds") + "," + teamId);
	}

	/** registration is over: fill with computer teams and draw the first round */
	static void start(World w, Row t) {
		List<Integer> ids = teamIds(t);
		if (ids.isEmpty()) {
			t.set("countdownEnd", w.now() + REGISTRATION_TIME).set("startDate", w.now() + REGISTRATION_TIME);
			return;
		}
		for (Row ai : w.teams.values())
			if (ids.size() < t.i("teamCount") && ai.b("ai") && !ids.contains(ai.i("id"))
					&& (!"L".equals(t.s("kind")) || leagueOf(w, ai.i("id"), t.i("season")) == null)) {
				ids.add(ai.i("id"));
				addTeam(t, ai.i("id"));
			}
		if (ids.size() < 2) {
			t.set("cancelled", true);
			for (int id : ids)
				w.event(id, "TOURNAMENT_CANCEL", t.s("id"));
			return;
		}
		t.set("started", true).set("countdownEnd", w.now());
		for (int id : ids)
			w.event(id, "TOURNAMENT_START", t.s("id"));
		if ("L".equals(t.s("kind"))) {
			scheduleLeague(w, t, ids);
			Row cup = openTournament(w, t.s("name") + " Cup", "lastcupwinners", Integer.highestOneBit(ids.size()), 0,
					t.l("payout") / 4, true);
			cup.set("kind", "P").set("leagueId", t.s("id")).set("countdownEnd", w.now());
			for (int id : ids.subList(0, cup.i("teamCount")))
				addTeam(cup, id);
			start(w, cup);
		} else if ("LEAGUE".equals(t.s("type"))) {
			scheduleLeague(w, t, ids);
		} else {
			Collections.shuffle(ids, new Random(t.l("id")));
			drawRound(w, t, ids, 1);
		}
	}

	/**
	 * A tournament that a team organizes with a Tournament Ticket, from the organizer's settings
	 * "key=value ..." (mode, size, type, buddies, qmin, qmax, pmin, payout, start, tactical, self);
	 * null when they don't hold. The entry fee is the payout over 60 % of the teams' fees.
	 */
	static Row organize(World w, Row team, String settings) {
		Map<String, String> s = new HashMap<>();
		for (String pair : settings.trim().split("\\s+"))
			s.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
		boolean league = "league".equals(s.get("mode")), self = "1".equals(s.get("self"));
		int size = Integer.parseInt(s.getOrDefault("size", "0"));
		long payout = Long.parseLong(s.getOrDefault("payout", "0"));
		if (league ? size < 4 || size > 8 || size % 2 != 0 : size < 4 || size > 32 || Integer.bitCount(size) != 1)
			return null;
		long fee = Math.round(payout / 0.6 / size);
		if (self && team.l("cash") < fee)
			return null;
		Row t = openTournament(w, team.s("name") + " Cup", "organized", size, fee, payout, false);
		long start = w.now() + Long.parseLong(s.getOrDefault("start", "5")) * World.MINUTE;
		t.set("type", league ? "LEAGUE" : "KO").set("rounds", league ? 2 * (size - 1) : Integer.numberOfTrailingZeros(size))
				.set("minQ", s.getOrDefault("qmin", "0")).set("maxQ", s.getOrDefault("qmax", "100"))
				.set("minPrestige", s.getOrDefault("pmin", "0")).set("tactical", s.getOrDefault("tactical", "0"))
				.set("lounges", "buddies".equals(s.get("type")) ? "private" : "organized").set("organizer", team.i("id"))
				.set("invited", s.getOrDefault("buddies", "")).set("countdownEnd", start).set("startDate", start);
		for (int id : ids(t.s("invited")))
			w.message(id, team.i("id"), "Tournament invitation", team.s("name") + " invites you to " + t.s("name"), "");
		if (self) {
			w.book(team, -fee, "entry fee " + t.s("name"));
			addTeam(t, team.i("id"));
		}
		return t;
	}

	static void drawRound(World w, Row t, List<Integer> ids, int round) {
		String type = "P".equals(t.s("kind")) ? "P" : "T";
		for (int i = 0; i + 1 < ids.size(); i += 2)
			w.createMatch(type, ids.get(i), ids.get(i + 1), t.i("id"), round, w.now() + World.KICKOFF_DELAY);
	}

	/** double round robin by the circle method; -1 is the bye of an odd count */
	static void scheduleLeague(World w, Row league, List<Integer> ids) {
		List<Integer> rot = new ArrayList<>(ids);
		if (rot.size() % 2 == 1)
			rot.add(-1);
		int n = rot.size(), round = 1;
		for (int leg = 0; leg < 2; leg++)
			for (int r = 0; r < n - 1; r++, round++) {
				for (int i = 0; i < n / 2; i++) {
					int a = rot.get(i), b = rot.get(n - 1 - i);
					if (a > 0 && b > 0)
						w.createMatch("L", leg == 0 ? a : b, leg == 0 ? b : a, league.i("id"), round,
								w.now() + World.KICKOFF_DELAY + (round - 1) * ROUND_INTERVAL);
				}
				rot.add(1, rot.remove(n - 1));
			}
	}

	static List<Row> matchesOf(World w, Row t) {
		List<Row> list = World.select(w.matches.values(), m -> m.i("tournamentId") == t.i("id"));
		list.sort(Comparator.comparingInt((Row m) -> m.i("round")).thenComparingLong(m -> m.l("id")));
		return list;
	}

	/** after a match: the next round, or the end of its competition */
	static void afterMatch(World w, Row m) {
		Row t = w.tournaments.get(m.i("tournamentId"));
		if (t == null || t.b("played"))
			return;
		List<Row> all = matchesOf(w, t);
		if (!World.select(all, x -> !x.b("played")).isEmpty())
			return;
		if ("L".equals(t.s("kind")) || "LEAGUE".equals(t.s("type"))) {
			List<Row> table = table(w, t);
			finish(w, t, table.get(0).i("teamId"), table.get(table.size() - 1).i("teamId"));
			return;
		}
		List<Row> last = World.select(all, x -> x.i("round") == m.i("round"));
		List<Integer> winners = new ArrayList<>();
		for (Row x : last)
			winners.add(w.koWinner(x));
		if (winners.size() == 1) {
			Row fin = last.get(0);
			finish(w, t, winners.get(0), winners.get(0) == fin.i("team1Id") ? fin.i("team2Id") : fin.i("team1Id"));
		} else
			drawRound(w, t, winners, m.i("round") + 1);
	}

	static void finish(World w, Row t, int winner, int second) {
		t.set("played", true).set("winner", winner);
		w.book(w.team(winner), t.l("payout"), "won " + t.s("name"));
		w.book(w.team(second), t.l("payoutSecond"), "second in " + t.s("name"));
		w.team(winner).add("prestige", t.i("bonus")).add("prestigeSeason", t.i("bonus"));
		w.event(winner, "TOURNAMENT_WINNER", t.s("id"));
		w.news(t.s("name"), w.team(winner).s("name") + " wins " + t.s("name"));
		if ("T".equals(t.s("kind")) && t.s("organizer").isEmpty())
			openTournament(w, t.s("name"), t.s("trophyName"), t.i("teamCount"), t.l("entryFee"), t.l("payout"),
					t.b("free2Play"));
	}

	/** the league table: points, then goal difference, then goals */
	static List<Row> table(World w, Row t) {
		List<Row> table = new ArrayList<>();
		for (int id : teamIds(t))
			table.add(new Row().set("teamId", id).set("matches", 0).set("points", 0).set("goals", 0).set("goalsTaken", 0));
		for (Row m : matchesOf(w, t)) {
			if (!m.b("played"))
				continue;
			for (Row e : table) {
				int side = e.i("teamId") == m.i("team1Id") ? 1 : e.i("teamId") == m.i("team2Id") ? 2 : 0;
				if (side == 0)
					continue;
				int own = m.i("goals" + side), other = m.i("goals" + (3 - side));
				e.add("matches", 1).add("goals", own).add("goalsTaken", other).add("points", own > other ? 3 : own == other ? 1 : 0);
			}
		}
		table.sort(Comparator.comparingInt((Row e) -> -e.i("points"))
				.thenComparingInt(e -> e.i("goalsTaken") - e.i("goals")).thenComparingInt(e -> -e.i("goals")));
		for (int i = 0; i < table.size(); i++)
			table.get(i).set("placeType", i == 0 && t.i("level") > 1 ? "UP"
					: i == table.size() - 1 && t.i("level") < w.lowestDivision() && "L".equals(t.s("kind")) ? "DOWN" : "");
		return table;
	}

	static Row leagueOf(World w, int teamId, int season) {
		for (Row t : w.tournaments.values())
			if ("L".equals(t.s("kind")) && t.i("season") == season && teamIds(t).contains(teamId))
				return t;
		return null;
	}

	/** the league of that definition, division, season and group, opened when asked for the first time */
	static Row league(World w, String definition, int division, int season, int group) {
		Row def = null;
		for (Row d : w.leagueDefinitions)
			if (d.s("id").equals(definition) || d.s("name").equals(definition))
				def = d;
		if (def == null || division < 1 || division > def.i("lowestDivision") || season != w.season() || group < 1
				|| group > 1 << (division - 1))
			return null;
		for (Row t : w.tournaments.values())
			if ("L".equals(t.s("kind")) && t.s("definition").equals(def.s("id")) && t.i("level") == division
					&& t.i("season") == season && t.i("group") == group)
				return t;
		Row t = openTournament(w, def.s("name"), "champions", LEAGUE_SIZE, 0, 100_000L * (def.i("lowestDivision") - division + 1), true);
		t.set("kind", "L").set("type", "LEAGUE").set("definition", def.s("id")).set("level", division)
				.set("group", group).set("season", season).set("countries", def.s("countries"))
				.set("needsPass", true).set("rounds", 2 * (LEAGUE_SIZE - 1)); // a licence always: no last-minute registration
		return t;
	}

	static boolean inCountries(Row league, String country) {
		return Arrays.asList(league.s("countries").split(",")).contains(country);
	}
}
