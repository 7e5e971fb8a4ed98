package kioserver;

import com.google.gson.Gson;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import kioserver.KioServer.Forbidden;
import kioserver.KioServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): the calls of
 * TeamCsvWebservice, one method per call name.
 */
public class TeamCalls extends Calls {
	static final int MAX_TEAMS_PER_DEVICE = 5;

	TeamCalls(World w) {
		super(w);
	}

	public String registerTeam(Req r) {
		String name = r.s("teamName").trim();
		if (name.length() < 3)
			return "error:invalid_name";
		if (w.teamByName(name) != null)
			return "error:name_taken";
		if (countOnDevice(r.s("androidId")) >= MAX_TEAMS_PER_DEVICE)
			return "TOOMANYTEAMS";
		List<String> colors = Arrays.asList(Settings.COLORS);
		String c1 = colors.contains(r.s("color1")) ? r.s("color1") : "white";
		String c2 = colors.contains(r.s("color2")) ? r.s("color2") : "black";
		String country = r.s("country").isEmpty() ? "de" : r.s("country").toLowerCase();
		Row t = w.createTeam(name, c1, c2, country, false, 250_000L * Math.max(1, r.i("difficulty")), 45);
		t.set("androidId", r.s("androidId")).set("bonusCode", r.s("bonusCode"))
				.set("password", w.token().substring(0, 8));
		if (!r.s("scenario").isEmpty())
			t.set("scenario", r.s("scenario"));
		w.news("New team", name + " joins the game");
		return t.s("token");
	}

	private int countOnDevice(String androidId) {
		return World.select(w.teams.values(), t -> !androidId.isEmpty() && t.s("androidId").equals(androidId)).size();
	}

	public String login(Req r) {
		Row t = w.teamByName(r.s("teamName"));
		if (t == null || t.b("ai"))
			return "error:unknown_team";
		if (!t.s("password").equals(r.s("password")))
			return "error:wrong_password";
		t.set("androidId", r.s("androidId"));
		return t.s("token");
	}

	public String getTeam(Req r) {
		Row t = w.teamByToken(r.token());
		if (t == null)
			return null;
		if (r.i("clientVersion") < w.minClientVersion)
			return TeamCsvWebservice.CLIENT_OUTDATED;
		if (!t.s("banned").isEmpty())
			return TeamCsvWebservice.TEAM_BANNED + ":" + t.s("banned");
		if (t.l("acceptedAgbDate") < w.termsDate)
			return TeamCsvWebservice.AGB_NOT_ACCEPTED;
		t.set("lastSeen", w.now());
		return w.teamLine(t);
	}

	public String acceptAgb(Req r) {
		me(r).set("acceptedAgbDate", w.now());
		return "ok";
	}

	List<String> players(List<Row> list) {
		for (Row p : list)
			p.set("inDays", (w.now() - p.l("joined")) / World.DAY);
		return lines(list, Player.KEYS);
	}

	public List<String> getTeamPlayers(Req r) {
		return players(w.squad(me(r).i("id")));
	}

	/** a valid setup has eleven own, fit players on the field; an invalid one is answered empty */
	public List<String> saveSquad(Req r) {
		Row t = me(r);
		Map<Row, String[]> placed = new LinkedHashMap<>();
		int onField = 0;
		for (String entry : r.s("squad").split(",")) {
			String[] v = entry.split(":");
			if (v.length < 4)
				continue;
			Row p = w.players.get(Integer.parseInt(v[0]));
			if (p == null || p.i("teamId") != t.i("id"))
				return Collections.emptyList();
			if ("0".equals(v[3])) {
				onField++;
				if (p.i("health") < World.INJURED_BELOW)
					return Collections.emptyList();
			}
			placed.put(p, v);
		}
		if (onField != World.MIN_SQUAD)
			return Collections.emptyList();
		for (Row p : w.squad(t.i("id"))) {
			String[] v = placed.get(p);
			p.set("setup", v != null && "0".equals(v[3]));
			if (v == null) {
				p.remove("posX");
				p.remove("posY");
				p.remove("posZ");
			} else
				p.set("posX", v[1]).set("posY", v[2]).set("posZ", v[3]);
		}
		t.set("tactics", r.s("scheme"));
		return getTeamPlayers(r);
	}

	/**
	 * A successful session (code >= 50) adds one point, two with one-on-one (Wondersocks); answers
	 * the new strength. Without a Training Center or a Training Field of level 2 the next session
	 * is two matches later ("nextTraining", as the client's GameState reads it). Wondersocks and
	 * the beers drunk ("colour") are used up.
	 */
	public int training(Req r) {
		Row t = me(r);
		Row p = w.players.get(r.i("playerId"));
		boolean interval = w.count(t.i("id"), "Training Center") == 0
				&& World.select(w.inventory(t.i("id")), i -> "Training Field".equals(i.s("pet")) && "2".equals(i.s("subtype"))).isEmpty();
		if (p == null || p.i("teamId") != t.i("id") || p.i("health") < Player.MIN_HEALTH_FOR_TRAINING
				|| p.i("q") >= p.i("maxQ") || w.count(t.i("id"), "Training Field") + w.count(t.i("id"), "Training Center") == 0
				|| (interval && t.i("nextTraining") > 0) || (r.b("oneOnOne") && !w.take(t.i("id"), "Wondersocks", 1)))
			return -1;
		if (r.i("colour") > 0)
			w.take(t.i("id"), "Beer", Math.min(r.i("colour"), w.count(t.i("id"), "Beer")));
		if (interval)
			t.set("nextTraining", 2);
		p.set("health", Math.max(0, p.i("health") - 10 - 2 * r.i("colour"))).set("healthAt", w.now());
		if (r.i("trainingCode") < 50)
			return 0;
		p.add("q", Math.min(p.i("maxQ") - p.i("q"), r.b("oneOnOne") ? 2 : 1)).set("playerClass", World.playerClass(p.i("q")))
				.set("transferFee", World.marketValue(p.i("q"), p.i("age")));
		w.event(t.i("id"), "PLAYER_IMPROVED", p.s("id") + "," + p.s("maxQ"));
		return p.i("q");
	}

	public String getTeamScorer(Req r) {
		List<Row> squad = w.squad(r.i("teamId"));
		squad.sort(Comparator.comparingInt((Row p) -> -p.i("goals")));
		return squad.isEmpty() || squad.get(0).i("goals") == 0 ? null : squad.get(0).line(Player.KEYS);
	}

	public List<String> getTeamsInfo(Req r) {
		List<String> lines = new ArrayList<>();
		if (r.s("teamIds").isEmpty() && "mentoring".equals(r.s("mode"))) {
			List<Row> mentors = World.select(w.teams.values(), t -> !t.b("ai") && t.i("matches") >= 10);
			mentors.sort(Comparator.comparingInt((Row t) -> -t.i("prestige")));
			for (Row t : World.limit(mentors, 0, 5))
				lines.add(w.teamLine(t));
			return lines;
		}
		for (String id : r.s("teamIds").split(","))
			if (!id.isEmpty() && w.team(Integer.parseInt(id)) != null)
				lines.add(w.teamLine(w.team(Integer.parseInt(id))));
		return lines;
	}

	public String findTeamByName(Req r) {
		Row t = w.teamByName(r.s("teamName"));
		return t == null ? null : w.teamLine(t);
	}

	/** teams by the list's measure, best first */
	public List<String> getTopList(Req r) {
		String type = r.s("type");
		List<Row> list = new ArrayList<>(w.teams.values());
		for (Row t : list)
			w.teamLine(t);
		Comparator<Row> by;
		if (Arrays.asList("prestige", "matches", "stars").contains(type))
			by = Comparator.comparingLong(t -> -t.l(type));
		else if (type.endsWith("_season"))
			by = Comparator.comparingLong(t -> -t.l(type.equals("prestige_season") ? "prestigeSeason" : "matchesSeason"));
		else if ("last_strength".equals(type))
			by = Comparator.comparingLong(t -> -t.l("q"));
		else if ("veterans".equals(type))
			by = Comparator.comparingLong(t -> t.l("registrationDate"));
		else if ("platinum_achievements".equals(type))
			by = Comparator.comparingLong(t -> -World.select(achievements(t), a -> "platinum".equals(a.s("status"))).size());
		else {
			String trophy = type.startsWith("galaxy") ? "GC" : type.startsWith("weekly") ? "weeklycup"
					: type.contains("champions") ? "champions" : type.contains("cupwinners") ? "lastcupwinners" : "";
			by = Comparator.comparingLong(t -> -World.select(w.tournaments.values(),
					x -> x.i("winner") == t.i("id") && (trophy.isEmpty() || trophy.equals(x.s("trophyName")))).size());
		}
		list.sort(by);
		List<String> lines = new ArrayList<>();
		for (Row t : World.limit(list, 0, 50))
			lines.add(w.teamLine(t));
		return lines;
	}

	public int countTeamsRegisteredOnDevice(Req r) {
		return countOnDevice(r.s("androidId"));
	}

	/** achievements follow the team's record: silver, gold and platinum at three marks each */
	List<Row> achievements(Row t) {
		long goals = 0;
		for (Row p : w.squad(t.i("id")))
			goals += p.l("goals");
		long trophies = World.select(w.tournaments.values(), x -> x.i("winner") == t.i("id")).size();
		Object[][] kinds = { { "MATCHES", t.l("matches"), 10, 50, 200 }, { "PRESTIGE", t.l("prestige"), 100, 500, 2000 },
				{ "GOALS", goals, 20, 100, 500 }, { "TROPHIES", trophies, 1, 5, 20 } };
		List<Row> list = new ArrayList<>();
		for (Object[] k : kinds) {
			long counter = (Long) k[1];
			String status = "";
			int next = (Integer) k[2];
			for (int i = 2; i <= 4; i++)
				if (counter >= (Integer) k[i]) {
					status = new String[] { "silver", "gold", "platinum" }[i - 2];
					next = (Integer) k[Math.min(4, i + 1)];
				}
			list.add(new Row().set("id", k[0]).set("status", status).set("description", k[0]).set("counter", counter)
					.set("next", next));
		}
		return list;
	}

	public List<String> getAchievements(Req r) {
		Row t = w.team(r.i("teamId"));
		return t == null ? Collections.emptyList() : lines(achievements(t), Achievement.KEYS);
	}

	/** the weekly challenge: wins within seven days of the week's start */
	public List<String> getChallenges(Req r) {
		Row t = me(r);
		long weekStart = t.l("registrationDate") + (w.now() - t.l("registrationDate")) / (7 * World.DAY) * 7 * World.DAY;
		int wins = 0;
		for (Row m : w.teamMatches(t.i("id")))
			if (m.b("played") && m.l("kickoff") >= weekStart
					&& m.i("goals" + (m.i("team1Id") == t.i("id") ? 1 : 2)) > m.i("goals" + (m.i("team1Id") == t.i("id") ? 2 : 1)))
				wins++;
		return lines(List.of(new Row().set("id", 1).set("property", "wins").set("description", "Win 3 matches this week")
				.set("awardDescr", "ICU:5").set("value", Math.min(3, wins)).set("target", 3)
				.set("timeout", weekStart + 7 * World.DAY)), Challenge.KEYS);
	}

	public List<String> getTransactions(Req r) {
		int id = me(r).i("id");
		List<Row> list = World.select(w.transactions, x -> x.i("teamId") == id);
		Collections.reverse(list);
		return lines(list, Transaction.KEYS);
	}

	public List<String> getSpecials(Req r) {
		me(r);
		return lines(World.select(w.specials, s -> s.l("end") > w.now()), Special.KEYS);
	}

	List<Row> coachActions(Row t) {
		Row coach = w.item(t.i("id"), "Coach");
		int points = w.count(t.i("id"), "Coach Action Point");
		List<Row> list = new ArrayList<>();
		for (Row a : w.coachActions) {
			boolean usable = coach != null && coach.l("opt2") >= a.l("requiresXp") && points >= a.i("cost")
					&& (a.s("requiresCA").isEmpty() || t.s("usedCA").contains("," + a.s("requiresCA") + ","));
			list.add(new Row().set("usable", usable).set("id", a.s("id")).set("description", a.s("description"))
					.set("cost", a.s("cost")).set("costPlanned", a.s("costPlanned")).set("requiresXp", a.s("requiresXp"))
					.set("requiresCA", a.s("requiresCA")));
		}
		return list;
	}

	public List<String> getAvailableCoachActions(Req r) {
		return lines(World.select(coachActions(me(r)), a -> a.b("usable")), CoachAction.KEYS);
	}

	public List<String> getAllCoachActions(Req r) {
		return lines(coachActions(me(r)), CoachAction.KEYS);
	}

	public List<String> getPromotionCampaigns(Req r) {
		me(r);
		return lines(w.campaigns, PromotionCampaign.KEYS);
	}

	/** a code gives its ICU once per team */
	public int activatePromocode(Req r) {
		Row t = me(r);
		String code = r.s("code").trim().toUpperCase();
		Integer icu = w.promocodes.get(code);
		if (icu == null || !w.usedCodes.add(t.s("id") + ":" + code))
			return 0;
		w.addItem(t.i("id"), "ICU", "", "ICU", icu);
		w.event(t.i("id"), "RELOAD_INVENTORY", "");
		return 1;
	}

	public List<String> getInventory(Req r) {
		return lines(w.inventory(me(r).i("id")), InventoryEntity.KEYS);
	}

	public List<String> getClanInventory(Req r) {
		me(r);
		return lines(World.select(w.items.values(), i -> i.s("clan").equals(r.s("clan"))), InventoryEntity.KEYS);
	}

	public List<String> getOtherTeamInventory(Req r) {
		return lines(World.select(w.inventory(r.i("teamId")),
				i -> !i.s("pet").equals("ICU") && !i.s("pet").equals("Coach Action Point")), InventoryEntity.KEYS);
	}

	/** uses one of an own entity, on an own player where it needs one */
	public int activateInventoryEntity(Req r) {
		Row t = me(r);
		Row i = w.items.get(r.i("inventoryEntityId"));
		if (i == null || i.i("owner") != t.i("id") || !i.s("clan").isEmpty())
			return -1;
		Row p = w.players.get((int) r.l("playerId"));
		boolean ownPlayer = p != null && p.i("teamId") == t.i("id");
		switch (i.s("pet")) {
		case "Energydrink":
			// on the chosen player, or on the whole squad
			for (Row q : ownPlayer ? List.of(p) : w.squad(t.i("id")))
				q.set("health", 100).set("healthAt", w.now());
			break;
		case "Boost":
			if (!ownPlayer)
				return -1;
			p.set("boost", 5).set("boostValidity", w.now() + World.DAY);
			break;
		case "Crystal Ball":
			if (!ownPlayer)
				return -1;
			w.event(t.i("id"), "career".equals(i.s("subtype")) ? "CRYSTAL_BALL_CAREER" : "CRYSTAL_BALL",
					p.s("id") + "," + p.s("maxQ") + "," + World.playerClass(p.i("maxQ")));
			break;
		case "Prolongation":
			// one more year of contract, up to the age the client offers it
			if (!ownPlayer || p.i("age") > Player.MAX_PROLONGATION_AGE)
				return -1;
			p.add("contractLength", 1);
			break;
		case "Rename Player":
			// "first,last" as the rename dialog writes it
			String[] names = r.s("value").split(",", 2);
			if (!ownPlayer || names.length < 2 || names[1].trim().isEmpty() || r.s("value").replace(",", "").trim().length() < 5)
				return -1;
			p.set("firstname", names[0].trim()).set("name", names[1].trim());
			break;
		case "Hairdresser":
			// the look variant that getPlayerLookVariants offered
			if (!ownPlayer || !r.s("value").matches("\\d+"))
				return -1;
			p.set("face", MarketCalls.withHair(p.s("face"), Integer.parseInt(r.s("value"))));
			break;
		case "Academy":
			// a visit: one Rookie Point for each day since the academy was last visited
			long days = i.l("opt1") == 0 ? 0 : (w.now() - i.l("opt1")) / World.DAY;
			i.set("opt1", i.l("opt1") + (i.l("opt1") == 0 ? w.now() : days * World.DAY));
			if (days > 0) {
				w.addItem(t.i("id"), "Rookie Point", "", "Rookie Point", (int) days);
				w.event(t.i("id"), "RELOAD_INVENTORY", "");
			}
			return 1;
		case "Rookie Contract":
			return rookieContract(t, i, r);
		case "Coach":
			// a visit: the coach is at work
			return 1;
		case "Coach Course":
			// the coach learns the action that value names, if he may (experience, the action it requires)
			Row coach = w.item(t.i("id"), "Coach");
			Row action = null;
			for (Row a : w.coachActions)
				if (a.s("id").equals(r.s("value")))
					action = a;
			String learned = coach == null ? "" : coach.s("opt3");
			if (action == null || ("," + learned + ",").contains("," + action.s("id") + ",") || coach.l("opt2") < action.l("requiresXp")
					|| !(action.s("requiresCA").isEmpty() || ("," + learned + ",").contains("," + action.s("requiresCA") + ",")))
				return -1;
			coach.set("opt3", learned + "," + action.s("id"));
			break;
		case "Stadium":
			// refurbished: the decayed seats and stands are usable again, for the 1,000,000 the client quotes
			if (i.i("buildingtime") + i.i("workers") == 0 || t.l("cash") < 1_000_000)
				return -1;
			w.book(t, -1_000_000, "stadium refurbished");
			i.set("buildingtime", 0).set("workers", 0);
			return 1;
		case "Rename":
		case "Rename Stadium":
			// five letters at least, as the client asks; a team name no other team has
			String name = r.s("value").trim();
			boolean team = i.s("pet").equals("Rename");
			if (name.length() < 5 || (team && w.teamByName(name) != null))
				return -1;
			t.set(team ? "name" : "stadiumName", name);
			for (Row q : team ? w.squad(t.i("id")) : List.<Row>of())
				q.set("teamName", name);
			break;
		case "Relocation":
			if (!Arrays.asList(Settings.COUNTRIES).contains(r.s("value")))
				return -1;
			t.set("countryCode", r.s("value"));
			break;
		case "Secretary":
			// she works in the own restaurant that playerId names
			Row restaurant = w.items.get((int) r.l("playerId"));
			if (restaurant == null || restaurant.i("owner") != t.i("id") || !restaurant.s("pet").equals("Restaurant"))
				return -1;
			restaurant.add("workers", 1);
			break;
		case "Specialist Eraser":
			if (!ownPlayer || "NONE".equals(p.s("specialist")))
				return -1;
			p.set("specialist", "NONE");
			break;
		case "Specialist Training":
			// "select": the chosen player learns the specialist that value names; else a player of
			// the squad without one learns one of his position
			Row learner = ownPlayer ? p
					: World.select(w.squad(t.i("id")), q -> "NONE".equals(q.s("specialist"))).stream().findFirst().orElse(null);
			String specialist = learner == null ? "" : ownPlayer ? r.s("value") : w.specialistFor(learner.s("playerPosition"));
			if (learner == null || !"NONE".equals(learner.s("specialist"))
					|| !Arrays.asList(Settings.SPECIALIST_POSITIONS).contains(learner.s("playerPosition") + "/" + specialist))
				return -1;
			learner.set("specialist", specialist);
			break;
		case "Magic Shoes":
			if (!ownPlayer || "BOTH".equals(p.s("foot")))
				return -1;
			p.set("foot", "BOTH");
			break;
		case "Building Site":
			// accelerated to the end: with the ICU its remaining hours cost (value names them), else with 1,000,000 cash
			if (r.s("value").trim().isEmpty() ? t.l("cash") < 1_000_000
					: !w.take(t.i("id"), "ICU", Settings.calcIcuAccelerationCost((i.i("buildingtime") + 3599) / 3600)))
				return -1;
			if (r.s("value").trim().isEmpty())
				w.book(t, -1_000_000, "building site accelerated");
			w.addItem(t.i("id"), i.s("builds"), "", i.s("builds"), 1);
			w.event(t.i("id"), "BUILDING_SITE_ACCELERATED", i.s("name"));
			w.event(t.i("id"), "RELOAD_INVENTORY", "");
			break;
		case "Tournament Ticket":
			// without settings it only opens the organizer; with them it organizes the tournament
			if (r.s("value").trim().isEmpty())
				return 1;
			if (Competitions.organize(w, t, r.s("value")) == null)
				return -1;
			break;
		case "Clan Foundation":
			// "name|description|ABBR|colour|image|" as the foundation dialog writes it
			String[] def = r.s("value").split("\\|");
			if (def.length < 5 || !t.s("clan").isEmpty() || w.clans.containsKey(def[2]))
				return -1;
			w.clans.put(def[2], new Row().set("abbreviation", def[2]).set("name", def[0]).set("description", def[1])
					.set("image", def[4] + ".png").set("homepage", "").set("founder", t.i("id")).set("foundation", w.now())
					.set("season", w.season()).set("active", true).set("open", true));
			t.set("clan", def[2]);
			w.event(t.i("id"), "NEW_ITEMS", "");
			break;
		default:
			return -1;
		}
		w.use(i, 1);
		return 1;
	}

	/**
	 * A rookie contract is upgraded for Rookie Points (playerId 1: its horizontal upgrade, 2: the
	 * other) or exchanged (flag) for a young player of its class: of any position (playerId -1), or
	 * for seven points, five more for one from abroad, of the chosen one (playerId the index in
	 * Settings.PLAYER_POSITIONS and value ",country"; for specialist contracts value
	 * "POSITION/SPECIALIST,country").
	 */
	int rookieContract(Row t, Row i, Req r) {
		if (!r.b("flag")) {
			for (Settings.RookieContractUpgradeDescriptor d : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS)
				if (d.getFrom().equals(i.s("subtype")) && d.isHorizontal() == (r.l("playerId") == 1)) {
					if (!"upgrade".equals(r.s("value")) || t.i("prestige") < d.getMinPrestige()
							|| !w.take(t.i("id"), "Rookie Point", d.getCost()))
						return -1;
					w.use(i, 1);
					w.addItem(t.i("id"), "Rookie Contract", d.getTo(), i.s("name"), 1);
					return 1;
				}
			return -1;
		}
		if (w.squad(t.i("id")).size() >= World.MAX_SQUAD)
			return -1;
		String[] v = r.s("value").split(",", -1);
		String position = World.SQUAD_POSITIONS[w.rnd.nextInt(World.SQUAD_POSITIONS.length)], specialist = null;
		String country = v.length > 1 && !v[1].isEmpty() ? v[1] : t.s("countryCode");
		boolean chosen = r.l("playerId") >= 0 || v[0].contains("/");
		if (v[0].contains("/")) {
			position = v[0].substring(0, v[0].indexOf('/'));
			specialist = v[0].substring(v[0].indexOf('/') + 1);
		} else if (r.l("playerId") >= 0 && r.l("playerId") < Settings.PLAYER_POSITIONS.length - 1)
			position = Settings.PLAYER_POSITIONS[(int) r.l("playerId")];
		if (chosen && !w.take(t.i("id"), "Rookie Point", 7 + (country.equals(t.s("countryCode")) ? 0 : 5)))
			return -1;
		String subtype = i.s("subtype");
		int c = Math.max(0, Arrays.asList(Settings.PLAYER_CLASSES).indexOf(subtype.replaceAll("_.*", "")));
		int min = c == 0 ? 35 : Settings.PLAYER_CLASS_MAX_Q[c - 1] + 1, max = Settings.PLAYER_CLASS_MAX_Q[c];
		Row p = w.createPlayer(t, position, min + w.rnd.nextInt(max - min + 1));
		p.set("age", 17 + w.rnd.nextInt(subtype.contains("_u19") ? 2 : 3)).set("countryCode", country)
				.set("maxQ", Math.min(100, p.i("q") + 15)).set("contractLength", 3);
		if (specialist != null || subtype.contains("_specialist"))
			p.set("specialist", specialist != null ? specialist : w.specialistFor(position));
		w.use(i, 1);
		w.event(t.i("id"), "RELOAD_SQUAD", "Rookie Contract," + p.s("id"));
		return 1;
	}

	/** uses up one Kit Design item */
	public int changeKitDesign(Req r) {
		Row t = me(r);
		List<String> colors = Arrays.asList(Settings.COLORS);
		if (!colors.contains(r.s("kit")) || !colors.contains(r.s("shorts")) || !w.take(t.i("id"), "Kit Design", 1))
			return -1;
		t.set("color1", r.s("kit")).set("color2", r.s("shorts")).set("emblemType", r.i("emblem") % 100);
		w.event(t.i("id"), "PURGE_EMBLEM", t.s("id"));
		return 1;
	}

	public int saveTicketPrices(Req r) {
		Row stadium = w.item(me(r).i("id"), "Stadium");
		if (stadium == null || r.i("seat") < 0 || r.i("stand") < 0 || r.i("seat") > 16 || r.i("stand") > 12)
			return -1;
		stadium.set("priceSeats", r.i("seat")).set("priceStances", r.i("stand"));
		return 1;
	}

	/** moves an amount of an own entity into the clan's inventory */
	public int donate(Req r) {
		Row t = me(r);
		Row i = w.items.get(r.i("inventoryEntityId"));
		int amount = r.i("amount");
		if (t.s("clan").isEmpty() || i == null || i.i("owner") != t.i("id") || amount <= 0 || i.i("count") < amount)
			return -1;
		Row target = null;
		for (Row c : w.items.values())
			if (c.s("clan").equals(t.s("clan")) && c.s("pet").equals(i.s("pet")) && c.s("subtype").equals(i.s("subtype")))
				target = c;
		if (target == null) {
			target = new Row();
			target.putAll(i);
			target.set("id", w.nextId()).set("owner", 0).set("clan", t.s("clan")).set("count", 0);
			w.items.put(target.i("id"), target);
		}
		target.add("count", amount);
		w.use(i, amount);
		return amount;
	}

	/** the recycling value of one of the entity, as Settings gives it */
	public String recycle(Req r) {
		Row t = me(r);
		Row i = w.items.get(r.i("inventoryEntityId"));
		if (i == null || i.i("owner") != t.i("id"))
			return "error";
		int cash = Settings.findRecyclingCashForPet(i.s("pet"), i.s("subtype"));
		if (cash <= 0)
			return "error:not_recyclable";
		w.use(i, 1);
		w.book(t, cash, "recycled " + i.s("name"));
		return "ok";
	}

	List<Row> members(String clan) {
		List<Row> list = World.select(w.teams.values(), t -> !clan.isEmpty() && t.s("clan").equals(clan));
		for (Row t : list)
			t.set("clanScore", t.i("prestigeSeason"));
		list.sort(Comparator.comparingInt((Row t) -> -t.i("clanScore")));
		return list;
	}

	public List<String> getClans(Req r) {
		me(r);
		for (Row c : w.clans.values()) {
			int score = 0, prestige = 0;
			for (Row t : members(c.s("abbreviation"))) {
				score += t.i("clanScore");
				prestige += t.i("prestige");
			}
			c.set("score", score).set("prestige", prestige);
		}
		String order = r.s("order");
		List<Row> list = new ArrayList<>(w.clans.values());
		list.sort(Comparator.comparingLong(c -> order.startsWith("lastseason") ? -c.l("scorePrevious")
				: order.startsWith("newcomer") ? -c.l("foundation") : order.startsWith("season") ? -c.l("score") : -c.l("prestige")));
		return lines(list, Clan.KEYS);
	}

	public List<String> getClanMembers(Req r) {
		me(r);
		List<String> lines = new ArrayList<>();
		for (Row t : members(r.s("clan")))
			lines.add(w.teamLine(t));
		return lines;
	}

	/** a computer founder takes the applicant at once; a team founder gets a message */
	public String applyForMembership(Req r) {
		Row t = me(r);
		Row clan = w.clans.get(r.s("clan"));
		if (!t.s("clan").isEmpty())
			return "error:already_in_clan";
		if (clan == null || !clan.b("open"))
			return "error:clan_closed";
		Row founder = w.team(clan.i("founder"));
		if (founder == null || founder.b("ai")) {
			t.set("clan", clan.s("abbreviation"));
			w.event(t.i("id"), "NEW_ITEMS", ""); // the client reloads its team on this one
			return "ok";
		}
		w.applications.add(clan.s("abbreviation") + ":" + t.s("id"));
		w.message(founder.i("id"), t.i("id"), "APPLY",
				String.join(",", clan.s("abbreviation"), t.s("name"), t.s("id"), t.s("prestige")), "clan_application");
		return "ok";
	}

	public int addToClan(Req r) {
		Row t = me(r);
		Row applicant = w.team(r.i("teamId"));
		Row clan = w.clans.get(t.s("clan"));
		if (clan == null || clan.i("founder") != t.i("id") || applicant == null
				|| !w.applications.remove(clan.s("abbreviation") + ":" + applicant.s("id")) || !applicant.s("clan").isEmpty())
			return -1;
		applicant.set("clan", clan.s("abbreviation"));
		w.event(applicant.i("id"), "NEW_ITEMS", "");
		w.message(applicant.i("id"), t.i("id"), "CLAN_ACCEPTED", clan.s("name"), "");
		return 1;
	}

	public String denyApply(Req r) {
		Row t = me(r);
		if (!w.applications.remove(t.s("clan") + ":" + r.i("teamId")))
			return "error";
		w.message(r.i("teamId"), t.i("id"), "CLAN_DENIED", t.s("clan"), "");
		return "ok";
	}

	public String leaveClan(Req r) {
		Row t = me(r);
		if (t.s("clan").isEmpty())
			return "error:not_in_clan";
		t.set("clan", "");
		w.event(t.i("id"), "NEW_ITEMS", "");
		return "ok";
	}

	public List<String> getBuddies(Req r) {
		Row me = me(r);
		List<Row> list = new ArrayList<>();
		for (int id : w.buddiesOf(me.i("id"))) {
			Row b = w.team(id);
			boolean playing = !World.select(w.teamMatches(id), m -> !m.b("played")).isEmpty();
			list.add(new Row().set("teamIdFriend", id).set("started", w.buddies.get(World.pair(me.i("id"), id)))
					.set("friendOnline", w.now() - b.l("lastSeen") < 5 * World.MINUTE).set("playing", playing)
					.set("teamName", b.s("name")).set("countryCode", b.s("countryCode")));
		}
		return lines(World.limit(list, 0, r.i("max")), TeamBuddy.KEYS);
	}

	/** a computer team accepts at once, a team gets a BUDDY_INVITATION event */
	public String sendBuddyInvitation(Req r) {
		Row me = me(r);
		Row friend = w.team((int) r.l("teamIdFriend"));
		if (friend == null || friend == me || w.areBuddies(me.i("id"), friend.i("id")))
			return "error";
		if (friend.b("ai"))
			w.makeBuddies(me.i("id"), friend.i("id"));
		else {
			w.buddyInvitations.add(me.s("id") + ":" + friend.s("id"));
			w.event(friend.i("id"), "BUDDY_INVITATION", me.s("id") + "," + me.s("name"));
			w.message(friend.i("id"), me.i("id"), "BUDDY_INVITATION", me.s("id") + "," + me.s("name"), "");
		}
		return "ok";
	}

	public String confirmBuddyInvitation(Req r) {
		Row me = me(r);
		int friend = (int) r.l("teamIdFriend");
		if (!w.buddyInvitations.contains(friend + ":" + me.s("id")))
			return "error:no_invitation";
		w.makeBuddies(me.i("id"), friend);
		return "ok";
	}

	/** two bumps within five seconds make buddies */
	public String bumpBuddy(Req r) {
		Row me = me(r);
		for (Map.Entry<Integer, Long> b : w.bumps.entrySet())
			if (b.getKey() != me.i("id") && Math.abs(b.getValue() - r.l("time")) <= 5000) {
				w.bumps.remove(b.getKey());
				w.makeBuddies(me.i("id"), b.getKey());
				return "ok";
			}
		w.bumps.put(me.i("id"), r.l("time"));
		return "waiting";
	}

	/** id 0 removes the inactive buddies: teams without a call for a week (computer teams make none) */
	public String removeBuddy(Req r) {
		Row me = me(r);
		for (int id : w.buddiesOf(me.i("id")))
			if (r.l("buddyId") == 0 ? w.now() - w.team(id).l("lastSeen") > 7 * World.DAY : r.l("buddyId") == id)
				w.buddies.remove(World.pair(me.i("id"), id));
		return "ok";
	}

	/** writes the message (if any) to the chat room of the target and answers the room as JSON */
	public String chat(Req r) {
		Row me = me(r);
		String target = r.s("target"), room;
		if (r.b("matchChat") && !w.clans.containsKey(target)) // the clan screen sends its clan with this flag
			room = "match:" + target;
		else if (r.b("leagueChat"))
			room = "league:" + target;
		else if (!target.isEmpty() && target.chars().allMatch(Character::isDigit)) {
			if (!w.areBuddies(me.i("id"), Long.parseLong(target)))
				throw new Forbidden();
			room = "buddy:" + World.pair(me.i("id"), Long.parseLong(target));
		} else if (!me.s("clan").isEmpty())
			room = "clan:" + me.s("clan");
		else
			return "[]";
		String text = r.s("message").trim();
		if (!text.isEmpty()) {
			w.chats.add(new Row().set("room", room).set("senderId", me.s("id")).set("nickname", me.s("name"))
					.set("clan", me.s("clan")).set("message", text).set("timestamp", w.now()));
			if (room.startsWith("buddy:"))
				w.event(Integer.parseInt(target), "NEW_CHAT_MESSAGE", me.s("id"));
			for (Row m : room.startsWith("clan:") ? members(me.s("clan")) : List.<Row>of())
				if (m != me)
					w.event(m.i("id"), "NEW_CHAT_MESSAGE", me.s("clan"));
		}
		List<Map<String, Object>> json = new ArrayList<>();
		for (Row c : World.select(w.chats, c -> c.s("room").equals(room))) {
			Map<String, Object> m = new HashMap<>();
			m.put("senderId", c.i("senderId"));
			m.put("nickname", c.s("nickname"));
			m.put("clan", c.s("clan"));
			m.put("message", c.s("message"));
			m.put("timestamp", c.l("timestamp"));
			json.add(m);
		}
		return new Gson().toJson(World.limit(json, Math.max(0, json.size() - 50), 50));
	}

	public String getTeamSetting(Req r) {
		return me(r).s("setting." + r.s("key"));
	}

	public String saveTeamSetting(Req r) {
		Row t = me(r);
		String key = r.s("key"), value = r.s("value").trim();
		if (("email".equals(key) && !value.contains("@")) || ("birthday".equals(key) && !value.matches("-?\\d+")))
			return "error:invalid_value";
		t.set("setting." + key, value);
		return "ok";
	}

	/** with a token: to the given address (kept as the team's email); without: by team name to the stored one */
	public String sendPasswordToEmail(Req r) {
		Row t = r.token().isEmpty() ? w.teamByName(r.s("teamName")) : me(r);
		if (t == null || t.b("ai"))
			return "error:unknown_team";
		if (!r.token().isEmpty()) {
			if (!r.s("email").contains("@"))
				return "error:invalid_email";
			t.set("setting.email", r.s("email").trim());
		}
		if (t.s("setting.email").isEmpty())
			return "error:no_email";
		w.outbox.add(t.s("setting.email") + ": password of " + t.s("name") + " is " + t.s("password"));
		return "ok";
	}

	public String sendFeedback(Req r) {
		Row t = me(r);
		w.feedback.add(t.s("name") + " [" + r.s("topic") + ", " + r.s("platform") + " " + r.s("clientVersion") + "]: " + r.s("text"));
		return "ok";
	}

	/** a key for one purchase of the pack, unless the team owns as many as allowed */
	public String getPaymentKey(Req r) {
		Row t = me(r);
		for (Row e : w.extensionInfos)
			if (e.s("id").equals(r.s("extensionId"))) {
				if (e.i("maxOwn") > 0 && MarketCalls.owned(w, t, e.s("id")) >= e.i("maxOwn"))
					return "error";
				return w.token();
			}
		return "error";
	}

	public String ping(Req r) {
		me(r);
		return "ok";
	}
}
