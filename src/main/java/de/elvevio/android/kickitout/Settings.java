package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game's constants: the keys the server and the resources share, the page lists of the
 * screens, and the few rules the client works out by itself. Parallel arrays must keep the same
 * length and order.
 */
public class Settings {

	/**
	 * Why a player on the transfer list cannot be bought: his strength is above what the team's
	 * level allows, the squad is full, the team has debts, or its cash does not cover the price.
	 * Each reason is shown with the string "warn_" + its lower-cased name.
	 */
	public enum BuyPlayerLockReason {
		LEVEL, PLAYERMAX, DEBT, CASH
	}

	/**
	 * The pages of the phone's main screen.
	 */
	public enum MainPage {
		LANDSCAPE, MENU, MAGAZINE, PAGER
	}

	/**
	 * An upgrade of a rookie contract from one subtype to another, for ICU. Horizontal upgrades
	 * keep the class and add a specialist; the others raise the class.
	 */
	public static class RookieContractUpgradeDescriptor {
		private final String from;
		private final String to;
		private final int cost;
		private final int minPrestige;
		private final boolean horizontal;

		public RookieContractUpgradeDescriptor(String from, String to, int cost, int minPrestige, boolean horizontal) {
			this.from = from;
			this.to = to;
			this.cost = cost;
			this.minPrestige = minPrestige;
			this.horizontal = horizontal;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public int getCost() {
			return cost;
		}

		public int getMinPrestige() {
			return minPrestige;
		}

		public boolean isHorizontal() {
			return horizontal;
		}
	}

	/**
	 * The image web service: the CSV service's address with its last "/csv" turned into "/img".
	 */
	public static final String IMG_WS_URL = URLSettings.BASE_URL.replaceAll("/csv$", "/img");

	/**
	 * Values of Player.getPlayerPosition: goalkeeper, centre back, wing back, defensive midfield,
	 * offensive midfield, attacker, and last the "any position" of the search forms. The first two
	 * letters name the "playerposition_XX" string.
	 */
	public static final String[] PLAYER_POSITIONS = { "GOAL", "CENTERBACK", "WINGBACK", "DEFMIDFIELD",
			"OFFMIDFIELD", "ATTACKER", "ANY" };

	/**
	 * Specialist keys of Player.getSpecialist, parallel to the three *_RESIDS arrays below.
	 */
	public static final String[] SPECIALISTS = { "SUPERSTITIOUS", "MAN_TO_MAN_MARKER", "COUNTER_ACE" };
	public static final int[] SPECIALIST_RESIDS = { R.string.superstitious, R.string.manToManMarkerSpecialist,
			R.string.counterAceSpecialist };
	public static final int[] SPECIALIST_ABBR_RESIDS = { R.string.specabbr_su, R.string.specabbr_ma,
			R.string.specabbr_co };
	public static final int[] SPECIALIST_DESCR_RESIDS = { R.string.superstitious_descr,
			R.string.man_to_man_marker_descr, R.string.counter_ace_descr };

	/**
	 * The specialists a player of a position can be trained to, as "position/specialist".
	 */
	public static final String[] SPECIALIST_POSITIONS = { "GOAL/SUPERSTITIOUS", "CENTERBACK/MAN_TO_MAN_MARKER",
			"CENTERBACK/SUPERSTITIOUS", "WINGBACK/MAN_TO_MAN_MARKER", "WINGBACK/SUPERSTITIOUS",
			"DEFMIDFIELD/MAN_TO_MAN_MARKER", "DEFMIDFIELD/SUPERSTITIOUS", "OFFMIDFIELD/COUNTER_ACE",
			"OFFMIDFIELD/SUPERSTITIOUS", "ATTACKER/COUNTER_ACE", "ATTACKER/SUPERSTITIOUS" };

	/**
	 * The specialist choices of the player search, "ANY" first; parallel to
	 * SPECIALIST_STRING_RESIDS.
	 */
	public static final List<String> SPECIALIST_SEARCHPARAM = Collections.unmodifiableList(Arrays.asList("ANY",
			"SUPERSTITIOUS", "MAN_TO_MAN_MARKER", "COUNTER_ACE"));
	public static final int[] SPECIALIST_STRING_RESIDS = { R.string.any_specialist, R.string.superstitious,
			R.string.manToManMarkerSpecialist, R.string.counterAceSpecialist };

	/**
	 * Shirt and shorts colours, as the names RGB knows; "face_shirt_" + colour is the shirt
	 * drawable.
	 */
	public static final String[] COLORS = { "white", "black", "grey", "red", "darkred", "lightred", "orange",
			"yellow", "green", "darkgreen", "blue", "lightblue", "purple" };

	/**
	 * Lower-case country codes, in the order of the country spinners.
	 */
	public static final String[] COUNTRIES = { "de", "at", "ch", "gb", "fr", "it", "es", "nl", "pl", "tr", "br",
			"us" };

	/**
	 * The registration spinner lists these but is read back through COUNTRIES, so both are one.
	 */
	public static final String[] TEAM_REGISTRATION_COUNTRIES = COUNTRIES;

	/**
	 * Lower-case country codes of the locales that are shown ads.
	 */
	public static final List<String> AD_COUNTRIES = Collections.unmodifiableList(Arrays.asList("us", "gb", "ca",
			"au"));

	public static final String[] TRANSFERLIST_MODES = { "tlist_type_all", "tlist_type_auctions_only",
			"tlist_type_without_auctions", "tlist_type_premium" };

	/**
	 * The inventory filters, equal to the tags of the filter buttons; titles "inventoryfilter_" +
	 * lower-cased name.
	 */
	public static final String[] INVENTORY_TYPES = { "infrastructure", "stadium", "personell", "trophies",
			"paperwork", "rare", "boosts", "other" };

	/**
	 * Shop pages: item categories, and "packs" for the ICU packs.
	 */
	public static final String[] SHOP_PAGES = { "infrastructure", "stadium", "personell", "other", "icu", "packs" };
	public static final String[] SHOP_PAGES_NON_PREMIUM = { "infrastructure", "stadium", "personell", "other" };

	/**
	 * Clan list modes, in the order of the tablet's clan lists; titles "clanlisttype_" +
	 * lower-cased mode.
	 */
	public static final String[] CLAN_LIST_TYPES = { "season11", "lastseason11", "newcomer11", "champions11",
			"clan_master_cup", "champions" };

	/**
	 * Top list types, in the order of the tablet's top lists; titles "toplisttype_" + type.
	 */
	public static final String[] TOP_LIST_TYPES = { "prestige", "matches", "prestige_season", "matches_season",
			"last_strength", "platinum_achievements", "weeklycupwinners", "solarcupwinners", "galaxycupwinners",
			"lastchampions", "lastcupwinners", "won_clan_cups", "won_u21_cups", "champions", "cupwinners",
			"worldleaguechampions", "stars", "veterans", "wintercupwinners", "worldcupwinners" };

	/**
	 * The archivist's statistics pages, by title.
	 */
	public static final int[] ARCHIVIST_PAGES = { R.string.team, R.string.lastMatches, R.string.highest_results,
			R.string.leagues, R.string.league_cups, R.string.cup_clan_master_cup, R.string.galaxy_cup,
			R.string.solar_cup, R.string.regional_cup, R.string.universe_cup, R.string.wintercup_qualifiers,
			R.string.worldcup_group, R.string.worldcup_qualifier, R.string.worldcup_finals,
			R.string.won_tournaments };

	/**
	 * Layouts of the other team's pages: team, our matches, trophies, achievements.
	 */
	public static final int[] OTHERTEAM_PAGES = { R.layout.otherteam_page_team, R.layout.otherteam_page_ourmatches,
			R.layout.otherteam_page_trophies, R.layout.otherteam_page_achievements };

	/**
	 * The main screen's pages in swipe order: it opens on the second (the landscape), and the
	 * news ticker leads to the last (the newspaper).
	 */
	public static final MainPage[] PAGES = { MainPage.PAGER, MainPage.LANDSCAPE, MainPage.MENU, MainPage.MAGAZINE };

	/**
	 * Player classes by strength, with the highest Q of each and the stadium level a team needs
	 * for it.
	 */
	public static final String[] PLAYER_CLASSES = { "bronze", "silver", "gold", "platinum" };
	public static final int[] PLAYER_CLASS_MAX_Q = { 50, 65, 80, 100 };
	public static final int[] STADIUM_LEVEL_FOR_PLAYER_CLASSES = { 0, 2, 4, 6 };

	/**
	 * Shares of a league's payout and prestige bonus by final rank.
	 */
	public static final double[] LEAGUE_PAYOUT_FACTOR = { 0.3, 0.2, 0.15, 0.1, 0.08, 0.06, 0.04, 0.03, 0.02, 0.02,
			0, 0, 0, 0, 0, 0 };
	public static final double[] LEAGUE_BONUS_FACTOR = { 0.4, 0.25, 0.15, 0.1, 0.05, 0.05, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };

	/**
	 * Payout choices for a tournament a team organises.
	 */
	public static final int[] TOURNAMENT_PAYOUTS = { 0, 10000, 50000, 100000, 500000 };

	public static final Scenario[] SCENARIOS = { new Scenario("career", R.string.scenario_career,
			R.drawable.bg_scenario_career, 0, true, true, true) };

	public static final RookieContractUpgradeDescriptor[] ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS = {
			new RookieContractUpgradeDescriptor("silver", "gold", 5, 0, false),
			new RookieContractUpgradeDescriptor("gold", "platinum", 10, 1000, false),
			new RookieContractUpgradeDescriptor("silver", "silver_specialist_top", 5, 0, true),
			new RookieContractUpgradeDescriptor("gold", "gold_specialist_top", 8, 0, true),
			new RookieContractUpgradeDescriptor("platinum", "platinum_specialist_top", 12, 2000, true),
			new RookieContractUpgradeDescriptor("silver_specialist_top", "gold_specialist_top", 6, 0, false),
			new RookieContractUpgradeDescriptor("gold_specialist_top", "platinum_specialist_top", 12, 1000, false) };

	/**
	 * Inventory types that InventoryEntityActivator uses, one at a time: their detail shows Use and
	 * their count (a building site keeps its accelerate buttons instead).
	 */
	public static final Set<String> ACTIVATABLE_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			GUITools.PET_BOOST, GUITools.PET_ENERGYDRINK, GUITools.PET_BEER, GUITools.PET_CONCENTRATED_FEED,
			GUITools.PET_TEAM_EVENT, GUITools.PET_COACH_ACTION_POINT, GUITools.PET_CLAN_FOUNDATION,
			GUITools.PET_KIT_DESIGN, GUITools.PET_RELOCATION, GUITools.PET_RENAME, GUITools.PET_RENAME_STADIUM,
			GUITools.PET_SECRETARY, GUITools.PET_TOURNAMENT_TICKET, GUITools.PET_BUILDING_SITE, GUITools.PET_CRYSTAL_BALL,
			GUITools.PET_SPECIALIST_ERASER, GUITools.PET_PROLONGATION, GUITools.PET_MAGIC_SHOES, GUITools.PET_HAIRDRESSER,
			GUITools.PET_RENAME_PLAYER, GUITools.PET_SPECIALIST_TRAINING)));

	/**
	 * Achievement ids that the team info box does not announce.
	 */
	public static final String[] ACHIEVEMENTS_EXCLUDED_FROM_TEAMINFO_BOX = {};

	/**
	 * Packages of in-app purchase crackers; a purchase is not started while one is installed.
	 */
	public static final String[] FRAUD_APP_PACKAGE_NAMES = { "com.chelpus.lackypatch",
			"com.dimonvideo.luckypatcher", "com.forpda.lp" };

	/**
	 * Cash paid for recycling an item, by type, or by "type_subtype" where the subtype matters.
	 */
	private static final Map<String, Integer> RECYCLING_CASH = new HashMap<String, Integer>();
	static {
		RECYCLING_CASH.put(GUITools.PET_SAUSAGESTAND, 5000);
		RECYCLING_CASH.put(GUITools.PET_CHIPSSTAND, 5000);
		RECYCLING_CASH.put(GUITools.PET_BEERSTAND, 10000);
		RECYCLING_CASH.put(GUITools.PET_SLOTMACHINE, 10000);
		RECYCLING_CASH.put(GUITools.PET_CATERING, 15000);
		RECYCLING_CASH.put(GUITools.PET_FANSHOP, 20000);
		RECYCLING_CASH.put(GUITools.PET_RESTAURANT, 30000);
		RECYCLING_CASH.put(GUITools.PET_VIP_BOX, 50000);
	}

	/**
	 * Item types that can be given to the clan, counted items only.
	 */
	private static final List<String> DONATABLE_TYPES = Arrays.asList(GUITools.PET_ENERGYDRINK, GUITools.PET_BEER,
			GUITools.PET_COACH_ACTION_POINT, GUITools.PET_COLLECTIBLE);

	/**
	 * The formation that best answers a formation, by its code.
	 */
	private static final Map<String, String> COUNTER_TACTICS = new HashMap<String, String>();
	static {
		COUNTER_TACTICS.put("4-4-2", "3-5-2");
		COUNTER_TACTICS.put("4-3-3", "5-4-1");
		COUNTER_TACTICS.put("4-2-4", "5-4-1");
		COUNTER_TACTICS.put("3-5-2", "3-4-3");
		COUNTER_TACTICS.put("3-4-3", "4-4-2");
		COUNTER_TACTICS.put("4-2-3-1", "4-4-2");
		COUNTER_TACTICS.put("5-4-1", "4-2-4");
	}

	/**
	 * ICU it costs to finish a building site now: one per started four hours of building time
	 * left, at least one.
	 */
	public static int calcIcuAccelerationCost(int hours) {
		return Math.max(1, (hours + 3) / 4);
	}

	/**
	 * The lowest team level that may buy a player of strength q: level 1 up to Q 60, then one
	 * more level per 3 points.
	 */
	public static int calcMinLevelForPurchaseOfPlayerStrength(int q) {
		return Math.max(1, (q - 55) / 3);
	}

	/**
	 * Cash for recycling an item; 0 when the item cannot be recycled.
	 */
	public static int findRecyclingCashForPet(String pet, String subtype) {
		Integer cash = RECYCLING_CASH.get(pet + "_" + subtype);
		if (cash == null) {
			cash = RECYCLING_CASH.get(pet);
		}
		return cash == null ? 0 : cash;
	}

	public static boolean mayDonatePet(String pet) {
		return DONATABLE_TYPES.contains(pet);
	}

	/**
	 * The formation recommended against the given one; 4-4-2 for a formation not known.
	 */
	public static String getCounterTactics(String formationCode) {
		String counter = COUNTER_TACTICS.get(formationCode);
		return counter == null ? "4-4-2" : counter;
	}
}
