package kioserver;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): the whole game state, in
 * memory, and the rules that change it on their own as time passes (matches kick off and are
 * played from the two teams' strength, tournaments and leagues fill, advance and pay out,
 * players recover). The calls in the *Calls classes read and change it.
 */
public class World {
	static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
	/** MAX_SQUAD: the client's MyPlayersHolder lets a team hold 40 players */
	static final int SQUAD_SIZE = 16, MAX_SQUAD = 40, MIN_SQUAD = 11, INJURED_BELOW = 29;
	static final String[] SQUAD_POSITIONS = { "GOAL", "GOAL", "CENTERBACK", "CENTERBACK", "CENTERBACK", "WINGBACK",
			"WINGBACK", "WINGBACK", "DEFMIDFIELD", "DEFMIDFIELD", "OFFMIDFIELD", "OFFMIDFIELD", "OFFMIDFIELD",
			"ATTACKER", "ATTACKER", "ATTACKER" };
	/** field slots of the starting 4-4-2 (TacticsSchemeProvider's places), by the index in SQUAD_POSITIONS */
	static final double[][] START_SLOTS = { { 0, -0.875 }, null, { -0.25, -0.625 }, { 0.25, -0.625 }, null, { -0.625, -0.5 },
			{ 0.625, -0.5 }, null, { -0.25, -0.25 }, { 0.25, -0.25 }, { -0.625, 0 }, { 0.625, 0 }, null, { -0.25, 0.375 },
			{ 0.25, 0.375 }, null };
	private static final String SYLLABLES = "ba be bo da de di fa fe ka ke ko la le lo ma me mi na ne no ra re ri sa se so ta te to va vo";

	final Random rnd;
	/** added to the clock: tests let time pass without waiting */
	long offset;
	/** how long after pairing a match kicks off */
	static final long KICKOFF_DELAY = MINUTE;
	/** clients below this version get CLIENT_OUTDATED */
	int minClientVersion;
	/** when the current terms were published; teams that accepted earlier get AGB_NOT_ACCEPTED */
	long termsDate;
	private int seq = 1000;

	final Map<Integer, Row> teams = new LinkedHashMap<>();
	final Map<Integer, Row> players = new LinkedHashMap<>();
	/** inventory entities; "owner" is a team id, or "clan" a clan's abbreviation */
	final Map<Integer, Row> items = new LinkedHashMap<>();
	final Map<Integer, Row> matches = new LinkedHashMap<>();
	/** tournaments ("kind" T), leagues (L) and league cups (P) */
	final Map<Integer, Row> tournaments = new LinkedHashMap<>();
	/** events ("kind" E) and messages (M) of the teams ("to") */
	final List<Row> inbox = new ArrayList<>();
	final Map<String, Row> clans = new LinkedHashMap<>();
	final List<Row> chats = new ArrayList<>();
	final List<Row> transactions = new ArrayList<>();
	final List<Row> news = new ArrayList<>();
	/** open transfer offers by message id */
	final Map<Long, Row> offers = new LinkedHashMap<>();
	/** buddy pairs "a:b" (a < b) with the time they became buddies */
	final Map<String, Long> buddies = new LinkedHashMap<>();
	/** "from:to" buddy and friendly invitations */
	final Set<String> buddyInvitations = new HashSet<>(), friendlyInvitations = new HashSet<>();
	final Map<Integer, Long> bumps = new LinkedHashMap<>();
	/** clan applications "clan:teamId" */
	final Set<String> applications = new HashSet<>();
	final List<Row> lounges = new ArrayList<>(), loungeOffers = new ArrayList<>();
	final List<Row> shop = new ArrayList<>(), extensionInfos = new ArrayList<>(), coachActions = new ArrayList<>();
	final List<Row> leagueDefinitions = new ArrayList<>(), specials = new ArrayList<>(), campaigns = new ArrayList<>();
	/** promotion codes and the ICU they give */
	final Map<String, Integer> promocodes = new LinkedHashMap<>();
	final Set<String> usedCodes = new HashSet<>();
	/** orders that the store confirmed paid, not yet credited */
	final Set<String> confirmedOrders = new HashSet<>();
	/** mails the server "sent" and feedback it got */
	final List<String> outbox = new ArrayList<>(), feedback = new ArrayList<>();

	public World(long seed) {
		rnd = new Random(seed);
		Setup.populate(this);
	}

	public long now() {
		return System.currentTimeMillis() + offset;
	}

	/** lets game time pass: due matches are played, tournaments advance */
	public synchronized void advance(long ms) {
		offset += ms;
		tick();
	}

	/** bans a team: its getTeam is answered TEAM_BANNED with the reason */
	public synchronized void ban(String teamName, String reason) {
		teamByName(teamName).set("banned", reason);
	}

	/** new terms: every team must accept them (acceptAgb) before its team is answered again */
	public synchronized void publishNewTerms() {
		termsDate = now() + 1;
		offset++;
	}

	/** clients below that version are answered CLIENT_OUTDATED */
	public synchronized void requireClientVersion(int version) {
		minClientVersion = version;
	}

	/** the mails the server sent, e.g. passwords */
	public synchronized List<String> sentMails() {
		return new ArrayList<>(outbox);
	}

	/** gives a team n of an item, e.g. one that no shop sells */
	public synchronized void giveItem(String teamName, String pet, int n) {
		giveItem(teamName, pet, "", n);
	}

	/** gives a team n of an item of that subtype, e.g. a silver Rookie Contract */
	public synchronized void giveItem(String teamName, String pet, String subtype, int n) {
		addItem(teamByName(teamName).i("id"), pet, subtype, pet, n);
	}

	/** starts building that type for a team: a building site with the hours left */
	public synchronized void startBuilding(String teamName, String pet, int hours) {
		addItem(teamByName(teamName).i("id"), "Building Site", "", pet.toLowerCase().replace(' ', '_'), 1)
				.set("buildingtime", hours * 3600).set("workers", 5).set("builds", pet);
	}

	/** wears a team's stadium: that many seats and standing places are unusable until it is refurbished */
	public synchronized void wearStadium(String teamName, int seats, int stands) {
		item(teamByName(teamName).i("id"), "Stadium").set("buildingtime", seats).set("workers", stands);
	}

	/**
	 * the store's confirmation that this order was paid; the stand-in can't ask a store, so only a
	 * test's own call gives it, and finishPayment credits that order once
	 */
	public synchronized void confirmOrder(String orderId) {
		confirmedOrders.add(orderId);
	}

	/** the feedback the server got */
	public synchronized List<String> receivedFeedback() {
		return new ArrayList<>(feedback);
	}

	int nextId() {
		return ++seq;
	}

	/** the client's season number (Tools.calcSeason): weeks since 1970 less 2129 */
	int season() {
		return (int) (now() / (7 * DAY) - 2129L);
	}

	// ------------------------------------------------------------------ teams and players

	Row team(int id) {
		return teams.get(id);
	}

	Row teamByName(String name) {
		for (Row t : teams.values())
			if (t.s("name").equalsIgnoreCase(name.trim()))
				return t;
		return null;
	}

	Row teamByToken(String token) {
		for (Row t : teams.values())
			if (t.s("token").length() > 0 && t.s("token").equals(token))
				return t;
		return null;
	}

	String token() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 24)
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		return sb.toString();
	}

	String name(int syllables) {
		String[] s = SYLLABLES.split(" ");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < syllables; i++)
			sb.append(s[rnd.nextInt(s.length)]);
		return Character.toUpperCase(sb.charAt(0)) + sb.substring(1);
	}

	Row createTeam(String name, String color1, String color2, String country, boolean ai, long cash, int strength) {
		Row t = new Row().set("id", nextId()).set("name", name).set("countryCode", country).set("color1", color1)
				.set("color2", color2).set("emblemType", 1 + rnd.nextInt(9)).set("cash", cash).set("prestige", 0)
				.set("matches", 0).set("morale", 0).set("clan", "").set("scenario", "career").set("stadiumType", "stadium_1")
				.set("stadiumName", "").set("tactics", "4-4-2").set("ai", ai).set("nextTraining", 0)
				.set("registrationDate", now()).set("acceptedAgbDate", now()).set("token", ai ? "" : token());
		teams.put(t.i("id"), t);
		for (int i = 0; i < SQUAD_SIZE; i++) {
			Row p = createPlayer(t, SQUAD_POSITIONS[i], strength - 5 + rnd.nextInt(11));
			double[] slot = START_SLOTS[i];
			if (slot != null)
				p.set("setup", true).set("posX", slot[0]).set("posY", slot[1]).set("posZ", 0);
		}
		addItem(t.i("id"), "ICU", "", "ICU", 20);
		addItem(t.i("id"), "Stadium", "1", "Stadium", 1).set("opt1", 2000).set("opt2", 5000).set("priceSeats", 2)
				.set("priceStances", 2).set("upkeep", 500);
		addItem(t.i("id"), "Training Field", "1", "Training Field", 1).set("upkeep", 200);
		addItem(t.i("id"), "Coach", "", "Coach", 1).set("opt2", 0);
		addItem(t.i("id"), "Coach Action Point", "", "Coach Action Point", 3);
		addItem(t.i("id"), "League License", "", "*", 1).set("opt3", lowestDivision());
		return t;
	}

	int lowestDivision() {
		int lowest = 1;
		for (Row d : leagueDefinitions)
			lowest = Math.max(lowest, d.i("lowestDivision"));
		return lowest;
	}

	Row createPlayer(Row team, String position, int q) {
		q = Math.max(20, Math.min(95, q));
		int age = 18 + rnd.nextInt(15);
		int id = nextId();
		Row p = new PlayerRow().set("id", id).set("teamId", team == null ? 0 : team.i("id"))
				.set("teamName", team == null ? "null" : team.s("name")).set("name", name(2 + rnd.nextInt(2)))
				.set("firstname", name(2)).set("age", age).set("countryCode", team == null ? "de" : team.s("countryCode"))
				.set("playerPosition", position).set("specialist", rnd.nextInt(6) == 0 ? specialistFor(position) : "NONE")
				.set("playerClass", playerClass(q)).set("foot", new String[] { "LEFT", "RIGHT", "BOTH" }[rnd.nextInt(3)])
				.set("personality", "").set("face", "dummy,hair" + (id % 5)).set("q", q)
				.set("maxQ", Math.min(100, q + (age < 24 ? 10 : age < 29 ? 5 : 0))).set("health", 100)
				.set("healthAt", now()).set("salary", 100 * q).set("contractLength", 1 + rnd.nextInt(3)).set("goals", 0)
				.set("matches", 0).set("joined", now()).set("transferFee", marketValue(q, age))
				.set("currentTransferFee", 0).set("auctionFactor", 0).set("notForSale", false).set("setup", false);
		players.put(id, p);
		return p;
	}

	/** a player: strength "q" and reachable "maxQ" are answered as the "quality" column, e.g. "45++" */
	class PlayerRow extends Row {
		private static final long serialVersionUID = 1L;

		@Override
		String line(String[] keys) {
			// a player wears the colours of the team, a free player none ("null", as the client reads it)
			Row t = team(i("teamId"));
			set("color1", t == null ? "null" : t.s("color1")).set("color2", t == null ? "null" : t.s("color2"));
			int open = Math.max(0, i("maxQ") - i("q"));
			set("quality", i("q") + "+".repeat((open + Player.Q_PER_PLUS_SIGN - 1) / Player.Q_PER_PLUS_SIGN));
			set("superstitious", "SUPERSTITIOUS".equals(s("specialist")));
			return super.line(keys);
		}
	}

	String specialistFor(String position) {
		List<String> fitting = new ArrayList<>();
		for (String sp : Settings.SPECIALIST_POSITIONS)
			if (sp.startsWith(position + "/"))
				fitting.add(sp.substring(position.length() + 1));
		return fitting.isEmpty() ? "NONE" : fitting.get(rnd.nextInt(fitting.size()));
	}

	static String playerClass(int q) {
		for (int i = 0; i < Settings.PLAYER_CLASSES.length; i++)
			if (q <= Settings.PLAYER_CLASS_MAX_Q[i])
				return Settings.PLAYER_CLASSES[i];
		return "superstar";
	}

	static long marketValue(int q, int age) {
		return Math.max(1000, (long) q * q * 40 * (age < 30 ? 2 : 1));
	}

	List<Row> squad(int teamId) {
		return select(players.values(), p -> p.i("teamId") == teamId && !p.b("scout"));
	}

	static <T> List<T> select(Collection<T> all, Predicate<T> filter) {
		List<T> result = new ArrayList<>();
		for (T t : all)
			if (filter.test(t))
				result.add(t);
		return result;
	}

	static <T> List<T> limit(List<T> list, int offset, int max) {
		if (max <= 0)
			max = Integer.MAX_VALUE;
		return list.subList(Math.min(offset, list.size()), (int) Math.min(list.size(), (long) offset + max));
	}

	/** the strength of the eleven on the field (the best eleven when the setup is incomplete) */
	int teamQ(int teamId) {
		List<Row> field = select(squad(teamId), p -> p.b("setup") && p.i("posZ") == 0);
		if (field.size() != MIN_SQUAD) {
			field = squad(teamId);
			field.sort(Comparator.comparingInt((Row p) -> -p.i("q")));
			field = limit(field, 0, MIN_SQUAD);
		}
		if (field.isEmpty())
			return 0;
		int sum = 0;
		for (Row p : field)
			sum += p.i("q") + (p.l("boostValidity") > now() ? p.i("boost") : 0)
					- (p.i("health") < INJURED_BELOW ? p.i("q") / 2 : 0);
		return sum / field.size();
	}

	/** the team row as answered: computed columns brought up to date */
	String teamLine(Row t) {
		int won = select(tournaments.values(), x -> x.i("winner") == t.i("id")).size();
		long days = (now() - t.l("registrationDate")) / DAY;
		t.set("q", teamQ(t.i("id"))).set("season", season()).set("day", 1 + days % 28).set("stars", Math.min(5, won))
				.set("premium", !select(items.values(), i -> i.i("owner") == t.i("id") && "Extension".equals(i.s("pet"))).isEmpty());
		Row stadium = item(t.i("id"), "Stadium");
		if (stadium != null)
			t.set("stadiumType", "stadium_" + stadium.s("subtype")).set("stadiumSize", stadium.i("opt1") + stadium.i("opt2"));
		return t.line(Team.KEYS);
	}

	String teamLevelCheck(Row t, int q) {
		int level = new Team(t).calcLevel();
		return Settings.calcMinLevelForPurchaseOfPlayerStrength(q) > level ? "level_too_low" : null;
	}

	// ------------------------------------------------------------------ inventory and money

	List<Row> inventory(int teamId) {
		return select(items.values(), i -> i.i("owner") == teamId && i.s("clan").isEmpty());
	}

	Row item(int teamId, String pet) {
		for (Row i : inventory(teamId))
			if (i.s("pet").equals(pet))
				return i;
		return null;
	}

	/** adds count to the stack of that type and subtype, or a new entity */
	Row addItem(int teamId, String pet, String subtype, String name, int count) {
		for (Row i : inventory(teamId))
			if (i.s("pet").equals(pet) && i.s("subtype").equals(subtype) && i.s("name").equals(name))
				return i.add("count", count);
		Row i = new Row().set("id", nextId()).set("owner", teamId).set("clan", "").set("pet", pet).set("subtype", subtype)
				.set("name", name).set("count", count).set("opt1", 0).set("opt2", 0).set("opt3", 0).set("validity", 0);
		items.put(i.i("id"), i);
		return i;
	}

	int count(int teamId, String pet) {
		int n = 0;
		for (Row i : inventory(teamId))
			if (i.s("pet").equals(pet))
				n += i.i("count");
		return n;
	}

	/** takes n of that type; false (and nothing taken) when there are fewer */
	boolean take(int teamId, String pet, int n) {
		if (count(teamId, pet) < n)
			return false;
		for (Row i : inventory(teamId)) {
			if (n == 0)
				break;
			if (!i.s("pet").equals(pet))
				continue;
			int t = Math.min(n, i.i("count"));
			use(i, t);
			n -= t;
		}
		return true;
	}

	void use(Row item, int n) {
		item.add("count", -n);
		if (item.i("count") <= 0)
			items.remove(item.i("id"));
	}

	/** books an amount (negative = payment) with a transaction line */
	void book(Row team, long amount, String descr) {
		if (team == null || amount == 0)
			return;
		team.add("cash", amount);
		transactions.add(new Row().set("teamId", team.i("id")).set("date", now()).set("descr", descr)
				.set("amount", amount).set("cashAfter", team.l("cash")).set("optStr", ""));
	}

	// ------------------------------------------------------------------ events, messages, news

	void event(int teamId, String type, Object info) {
		Row t = team(teamId);
		if (t == null || t.b("ai"))
			return;
		Row e = new Row().set("id", nextId()).set("to", teamId).set("kind", "E").set("sender", 0).set("subject", type)
				.set("message", info).set("sentDate", now());
		inbox.add(e);
	}

	Row message(int to, int from, String subject, String body, String tags) {
		Row m = new Row().set("id", nextId()).set("to", to).set("kind", "M").set("sender", from).set("subject", subject)
				.set("message", body).set("tags", tags).set("highPrio", false).set("sentDate", now()).set("readDate", "");
		inbox.add(m);
		event(to, "UPDATE_MESSAGES", subject);
		return m;
	}

	void news(String title, String text) {
		news.add(new Row().set("id", nextId()).set("date", now()).set("priority", news.size() % 3).set("title", title)
				.set("excerpt", text).set("content", text));
	}

	// ------------------------------------------------------------------ matches

	Row createMatch(String type, int team1, int team2, int tournamentId, int round, long kickoff) {
		Row m = new Row().set("id", nextId()).set("matchType", type).set("round", round).set("team1Id", team1)
				.set("team2Id", team2).set("goals1", 0).set("goals2", 0).set("played", false).set("kickoff", kickoff)
				.set("tournamentId", tournamentId).set("tactics1", team(team1).s("tactics"))
				.set("tactics2", team(team2).s("tactics")).set("visitors", 0).set("events", "");
		matches.put(m.i("id"), m);
		return m;
	}

	/** plays every due match and advances the competitions; runs before each call */
	void tick() {
		for (Row p : players.values()) {
			long points = (now() - p.l("healthAt")) / (Math.max(1, 3 * MINUTE));
			if (points > 0)
				p.set("health", Math.min(100, p.i("health") + points)).set("healthAt", now());
		}
		for (Row i : items.values())
			if ("Scout".equals(i.s("pet")) && i.l("opt1") > 0 && i.l("opt1") <= now())
				i.set("opt1", 0);
		for (Row o : new ArrayList<>(loungeOffers))
			if (now() - o.l("time") > 10 * MINUTE) {
				loungeOffers.remove(o);
				event(o.i("teamId"), "NO_FRIENDLY_OPPONENT", o.s("loungeId"));
			}
		for (Row t : new ArrayList<>(tournaments.values()))
			if (!t.b("started") && !t.b("cancelled") && t.l("countdownEnd") <= now())
				Competitions.start(this, t);
		boolean played = true;
		while (played) {
			played = false;
			for (Row m : new ArrayList<>(matches.values())) {
				if (!m.b("played") && m.l("kickoff") <= now()) {
					play(m);
					Competitions.afterMatch(this, m);
					played = true;
				}
			}
		}
	}

	/**
	 * The result follows the strength of the two elevens (plus home advantage and coach actions):
	 * each side's goals are drawn from a Poisson law whose mean is its share of the strength.
	 */
	void play(Row m) {
		Row t1 = team(m.i("team1Id")), t2 = team(m.i("team2Id"));
		int q1 = teamQ(t1.i("id")) + 2 + 2 * m.i("coachActions1"), q2 = teamQ(t2.i("id")) + 2 * m.i("coachActions2");
		Random r = new Random(m.l("id") * 31 + q1 * 7L + q2);
		double share = q1 / (double) Math.max(1, q1 + q2);
		int g1 = poisson(r, 2.6 * share), g2 = poisson(r, 2.6 * (1 - share));
		List<String> events = new ArrayList<>();
		scorers(r, m, t1, 1, g1, events);
		scorers(r, m, t2, 2, g2, events);
		events.sort(Comparator.comparingInt(e -> Integer.parseInt(e.substring(0, e.indexOf(':')))));
		events.add("90:END:" + g1 + ":" + g2);
		String analysis = "";
		int weaker = q1 < q2 ? 1 : 2, diff = Math.abs(q1 - q2);
		if (diff >= 10 && (weaker == 1 ? g1 > g2 : g2 > g1))
			analysis = diff >= 20 ? "SENSATION" : "SURPRISE";
		Row stadium = item(t1.i("id"), "Stadium");
		int capacity = stadium == null ? 1000 : stadium.i("opt1") + stadium.i("opt2");
		int visitors = (int) (capacity * Math.min(1.0, (t1.i("prestige") + t2.i("prestige") + 500) / 3000.0));
		m.set("goals1", g1).set("goals2", g2).set("played", true).set("events", String.join(";", events))
				.set("analysis", analysis).set("visitors", visitors).set("tactics1", t1.s("tactics"))
				.set("tactics2", t2.s("tactics"));
		if (stadium != null)
			book(t1, (long) visitors * (5 + 5 * stadium.i("priceSeats")) / 2, "tickets");
		result(t1, g1, g2, m);
		result(t2, g2, g1, m);
		news("Result", t1.s("name") + " - " + t2.s("name") + " " + g1 + ":" + g2);
	}

	private void result(Row t, int own, int other, Row m) {
		int delta = own > other ? 3 : own == other ? 1 : 0;
		t.add("matches", 1).add("matchesSeason", 1).add("prestige", delta).add("prestigeSeason", delta)
				.set("morale", Math.max(-20, Math.min(20, t.i("morale") + (own > other ? 2 : own < other ? -2 : 0))))
				.set("nextTraining", Math.max(0, t.i("nextTraining") - 1));
		if (delta > 0)
			book(t, 1000L * delta, "match bonus");
		for (Row p : select(squad(t.i("id")), p -> p.b("setup") && p.i("posZ") == 0))
			p.add("matches", 1).set("health", Math.max(0, p.i("health") - 8 - (int) (m.l("id") + p.l("id")) % 8))
					.set("healthAt", now());
		event(t.i("id"), "MATCH_PLAYED", m.s("id"));
	}

	private void scorers(Random r, Row m, Row team, int side, int goals, List<String> events) {
		List<Row> field = select(squad(team.i("id")), p -> p.b("setup") && !"GOAL".equals(p.s("playerPosition")));
		if (field.isEmpty())
			field = squad(team.i("id"));
		for (int g = 0; g < goals && !field.isEmpty(); g++) {
			Row p = field.get(r.nextInt(field.size()));
			if (!"ATTACKER".equals(p.s("playerPosition")))
				p = field.get(r.nextInt(field.size()));
			p.add("goals", 1);
			m.set("scorers", m.s("scorers") + (m.s("scorers").isEmpty() ? "" : ",") + p.s("id"));
			events.add((1 + r.nextInt(89)) + ":GOAL:" + side + ":" + p.s("name"));
		}
	}

	static int poisson(Random r, double mean) {
		double l = Math.exp(-mean), p = 1;
		int k = 0;
		do {
			k++;
			p *= r.nextDouble();
		} while (p > l);
		return k - 1;
	}

	/** the team that goes on from a drawn knock-out match: the stronger, by a coin weighted by strength */
	int koWinner(Row m) {
		if (m.i("goals1") != m.i("goals2"))
			return m.i("goals1") > m.i("goals2") ? m.i("team1Id") : m.i("team2Id");
		int q1 = teamQ(m.i("team1Id")), q2 = teamQ(m.i("team2Id"));
		return new Random(m.l("id")).nextInt(Math.max(1, q1 + q2)) < q1 ? m.i("team1Id") : m.i("team2Id");
	}

	List<Row> teamMatches(int teamId) {
		List<Row> list = select(matches.values(), m -> m.i("team1Id") == teamId || m.i("team2Id") == teamId);
		list.sort(Comparator.comparingLong((Row m) -> -m.l("kickoff")));
		return list;
	}

	// ------------------------------------------------------------------ buddies

	static String pair(long a, long b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
	}

	boolean areBuddies(long a, long b) {
		return buddies.containsKey(pair(a, b));
	}

	void makeBuddies(int a, int b) {
		buddies.put(pair(a, b), now());
		buddyInvitations.remove(a + ":" + b);
		buddyInvitations.remove(b + ":" + a);
		event(a, "RELOAD_BUDDIES", b);
		event(b, "RELOAD_BUDDIES", a);
	}

	List<Integer> buddiesOf(int teamId) {
		List<Integer> result = new ArrayList<>();
		for (String p : buddies.keySet()) {
			String[] ab = p.split(":");
			if (Integer.parseInt(ab[0]) == teamId)
				result.add(Integer.parseInt(ab[1]));
			else if (Integer.parseInt(ab[1]) == teamId)
				result.add(Integer.parseInt(ab[0]));
		}
		Collections.sort(result);
		return result;
	}
}
