package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.List;

/**
 * Client of the team calls: registration, login, the own team, squad, inventory, clan, buddies,
 * chat and settings. Each method names its call; rows follow the KEYS of the model built.
 */
public class TeamCsvWebservice extends BaseCsvWebservice {
	/** first line of a getTeam answer when the client version is no longer accepted */
	public static final String CLIENT_OUTDATED = "error:client_outdated";
	/** first line of a getTeam answer for a banned team, followed by ":" and the reason */
	public static final String TEAM_BANNED = "error:banned";
	/** first line of a getTeam answer when the current terms are not accepted */
	public static final String AGB_NOT_ACCEPTED = "error:agb_not_accepted";

	private static final TeamCsvWebservice INSTANCE = new TeamCsvWebservice();

	public static TeamCsvWebservice getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a new team; the server makes its password (sent by sendPasswordToEmail). The old
	 * token is the device's current team when a scenario starts another one. Answers the login
	 * token (24 chars), TOOMANYTEAMS when the device holds its limit of teams, or an answer starting
	 * with "error".
	 */
	public String registerTeam(String teamName, String color1, String color2, String country, String language,
			String androidId, String bonusCode, int difficulty, String scenario, String oldTeamLoginToken) {
		return single("registerTeam", "teamName", teamName, "color1", color1, "color2", color2, "country", country,
				"language", language, "androidId", androidId, "bonusCode", bonusCode, "difficulty", difficulty,
				"scenario", scenario, "oldTeamLoginToken", oldTeamLoginToken);
	}

	/** the login token or an answer starting with "error" */
	public String login(String teamName, String password, String androidId) {
		return single("login", "teamName", teamName, "password", password, "androidId", androidId);
	}

	public Team getTeam(String loginToken, int clientVersion, String androidId, boolean tablet, String opt1,
			String opt2) throws AgbNotAcceptedException, ClientOutdatedException, TeamBannedException {
		List<String> answer = lines("getTeam", TOKEN, loginToken, "clientVersion", clientVersion, "androidId",
				androidId, "tablet", tablet, "opt1", opt1, "opt2", opt2);
		if (answer.isEmpty())
			return null;
		String first = answer.get(0);
		if (first.startsWith(CLIENT_OUTDATED))
			throw new ClientOutdatedException(first);
		if (first.startsWith(TEAM_BANNED))
			throw new TeamBannedException(first.length() > TEAM_BANNED.length() ? first.substring(TEAM_BANNED.length() + 1) : "");
		if (first.startsWith(AGB_NOT_ACCEPTED))
			throw new AgbNotAcceptedException(first);
		List<Team> teams = toList(answer, Team.KEYS, Team::new);
		return teams.isEmpty() ? null : teams.get(0);
	}

	public boolean acceptAgb(String loginToken) {
		return ok("acceptAgb", TOKEN, loginToken);
	}

	public List<Player> getTeamPlayers(String loginToken) {
		return list("getTeamPlayers", Player.KEYS, Player::new, TOKEN, loginToken);
	}

	/**
	 * Sends the field positions of the squad ("id:x:y:z" per placed player, comma separated) and
	 * answers the squad as saved; empty when the server refused the setup.
	 */
	public List<Player> saveSquad(String loginToken, List<Player> players, String scheme) {
		StringBuilder squad = new StringBuilder();
		for (Player p : players) {
			Vector2 pos = p.getPositionOnField();
			if (pos == null)
				continue;
			if (squad.length() > 0)
				squad.append(',');
			squad.append(p.getId()).append(':').append(pos.x).append(':').append(pos.y).append(':').append(p.getPositionZ());
		}
		return list("saveSquad", Player.KEYS, Player::new, TOKEN, loginToken, "squad", squad, "scheme", scheme);
	}

	/** >0 on success */
	public int training(String loginToken, Player player, int trainingCode, boolean oneOnOne, int colour) {
		return number("training", TOKEN, loginToken, "playerId", player.getId(), "trainingCode", trainingCode,
				"oneOnOne", oneOnOne, "colour", colour);
	}

	public Player getTeamScorer(String loginToken, int teamId) {
		return first("getTeamScorer", Player.KEYS, Player::new, TOKEN, loginToken, "teamId", teamId);
	}

	/** teams by id; mode "mentoring" with no ids gives the mentor teams */
	public List<Team> getTeamsInfo(Long[] teamIds, String mode) {
		StringBuilder ids = new StringBuilder();
		for (Long id : teamIds)
			ids.append(ids.length() > 0 ? "," : "").append(id);
		return list("getTeamsInfo", Team.KEYS, Team::new, "teamIds", ids, "mode", mode);
	}

	public Team findTeamByName(String teamName) {
		return first("findTeamByName", Team.KEYS, Team::new, "teamName", teamName);
	}

	/** teams ordered by the given Settings.TOP_LIST_TYPES key, best first */
	public List<Team> getTopList(String type) {
		return list("getTopList", Team.KEYS, Team::new, "type", type);
	}

	public int countTeamsRegisteredOnDevice() {
		return number("countTeamsRegisteredOnDevice", "androidId", KickItOutApplication.getInstance().getAndroidId());
	}

	public List<Achievement> getAchievements(int teamId) {
		return list("getAchievements", Achievement.KEYS, Achievement::new, "teamId", teamId);
	}

	public List<Challenge> getChallenges(String loginToken) {
		return list("getChallenges", Challenge.KEYS, Challenge::new, TOKEN, loginToken);
	}

	public List<Transaction> getTransactions(String loginToken) {
		return list("getTransactions", Transaction.KEYS, Transaction::new, TOKEN, loginToken);
	}

	public List<Special> getSpecials(String loginToken) {
		return list("getSpecials", Special.KEYS, Special::new, TOKEN, loginToken);
	}

	/** coach actions usable in the given match (0 = the next one) */
	public List<CoachAction> getAvailableCoachActions(String loginToken, int matchId) {
		return list("getAvailableCoachActions", CoachAction.KEYS, CoachAction::new, TOKEN, loginToken, "matchId", matchId);
	}

	public List<CoachAction> getAllCoachActions(String loginToken) {
		return list("getAllCoachActions", CoachAction.KEYS, CoachAction::new, TOKEN, loginToken);
	}

	public List<PromotionCampaign> getPromotionCampaigns(String loginToken) {
		return list("getPromotionCampaigns", PromotionCampaign.KEYS, PromotionCampaign::new, TOKEN, loginToken);
	}

	/** number of codes activated, <=0 = none */
	public int activatePromocode(String loginToken, String code) {
		return number("activatePromocode", TOKEN, loginToken, "code", code);
	}

	public List<InventoryEntity> getInventory(String loginToken) {
		return list("getInventory", InventoryEntity.KEYS, InventoryEntity::new, TOKEN, loginToken);
	}

	/** the inventory of a clan */
	public List<InventoryEntity> getInventory(String loginToken, String clan) {
		return list("getClanInventory", InventoryEntity.KEYS, InventoryEntity::new, TOKEN, loginToken, "clan", clan);
	}

	public List<InventoryEntity> getOtherTeamInventory(int teamId) {
		return list("getOtherTeamInventory", InventoryEntity.KEYS, InventoryEntity::new, "teamId", teamId);
	}

	/**
	 * Uses an inventory entity, optionally on a player, with a type-specific value. >0 on success.
	 */
	public int activateInventoryEntity(String loginToken, int inventoryEntityId, long playerId, boolean flag, String value) {
		return number("activateInventoryEntity", TOKEN, loginToken, "inventoryEntityId", inventoryEntityId,
				"playerId", playerId, "flag", flag, "value", value);
	}

	/** >0 on success */
	public int changeKitDesign(String loginToken, String kitColour, String shortsColour, int emblem) {
		return number("changeKitDesign", TOKEN, loginToken, "kit", kitColour, "shorts", shortsColour, "emblem", emblem);
	}

	/** >0 on success; the indexes of Settings' ticket price lists */
	public int saveTicketPrices(String loginToken, int seatIndex, int standIndex) {
		return number("saveTicketPrices", TOKEN, loginToken, "seat", seatIndex, "stand", standIndex);
	}

	/** the amount donated to the clan, <=0 on failure */
	public int donate(String loginToken, int inventoryEntityId, int amount) {
		return number("donate", TOKEN, loginToken, "inventoryEntityId", inventoryEntityId, "amount", amount);
	}

	public void recycle(String loginToken, int inventoryEntityId, int price) {
		single("recycle", TOKEN, loginToken, "inventoryEntityId", inventoryEntityId, "price", price);
	}

	public List<Clan> getClans(String loginToken, String order) {
		return list("getClans", Clan.KEYS, Clan::new, TOKEN, loginToken, "order", order);
	}

	public List<Team> getClanMembers(String loginToken, String clan) {
		return list("getClanMembers", Team.KEYS, Team::new, TOKEN, loginToken, "clan", clan);
	}

	public boolean applyForMembership(String loginToken, String clan, int founderId, int teamId, String teamName,
			int prestige) {
		return ok("applyForMembership", TOKEN, loginToken, "clan", clan, "founderId", founderId, "teamId", teamId,
				"teamName", teamName, "prestige", prestige);
	}

	/** the founder takes an applicant into the clan; >0 on success */
	public int addToClan(String loginToken, int teamId) {
		return number("addToClan", TOKEN, loginToken, "teamId", teamId);
	}

	public void denyApply(String loginToken, int teamId) {
		single("denyApply", TOKEN, loginToken, "teamId", teamId);
	}

	public void leaveClan(String loginToken) {
		single("leaveClan", TOKEN, loginToken);
	}

	public List<TeamBuddy> getBuddies(String loginToken, int max) {
		return list("getBuddies", TeamBuddy.KEYS, TeamBuddy::new, TOKEN, loginToken, "max", max);
	}

	public boolean sendBuddyInvitation(String loginToken, long teamIdFriend) {
		return ok("sendBuddyInvitation", TOKEN, loginToken, "teamIdFriend", teamIdFriend);
	}

	/** accepts the buddy invitation of that team */
	public boolean confirmBuddyInvitation(String loginToken, long teamIdFriend) {
		return ok("confirmBuddyInvitation", TOKEN, loginToken, "teamIdFriend", teamIdFriend);
	}

	/** a bump of the phone at that time; two teams bumping at the same time become buddies */
	public boolean bumpBuddy(String loginToken, long time) {
		return ok("bumpBuddy", TOKEN, loginToken, "time", time);
	}

	/** 0 removes the inactive buddies */
	public void removeBuddy(String loginToken, long buddyId) {
		single("removeBuddy", TOKEN, loginToken, "buddyId", buddyId);
	}

	/**
	 * Sends a message (empty = only read) to a chat and answers the chat as a JSON array of
	 * ChatMessage. The target is a buddy's team id, a match id or a league id by the flags, else
	 * the clan chat.
	 */
	public String chat(String loginToken, String target, boolean matchChat, boolean leagueChat, boolean offlineChat,
			String message) {
		return String.join("\n", lines("chat", TOKEN, loginToken, "target", target, "matchChat", matchChat,
				"leagueChat", leagueChat, "offlineChat", offlineChat, "message", message == null ? "" : message));
	}

	public String getTeamSetting(String loginToken, String key) {
		return single("getTeamSetting", TOKEN, loginToken, "key", key);
	}

	/** "ok" on success */
	public String saveTeamSetting(String loginToken, String key, String value) {
		return single("saveTeamSetting", TOKEN, loginToken, "key", key, "value", value);
	}

	/** "ok" when the password was sent to that address */
	public String sendPasswordToEmail(String loginToken, String email, String teamName) {
		return single("sendPasswordToEmail", TOKEN, loginToken, "email", email, "teamName", teamName);
	}

	public void sendFeedback(String loginToken, String text, String platform, String topic, int clientVersion) {
		single("sendFeedback", TOKEN, loginToken, "text", text, "platform", platform, "topic", topic,
				"clientVersion", clientVersion);
	}

	/** the key for a purchase of that extension; "error" when the team may not buy it */
	public String getPaymentKey(String loginToken, String extensionId) {
		return single("getPaymentKey", TOKEN, loginToken, "extensionId", extensionId);
	}

	/** tells the server that the team is online */
	public void ping(String loginToken) {
		single("ping", TOKEN, loginToken);
	}
}
