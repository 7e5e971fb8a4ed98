package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerLookVariant;
import de.elvevio.android.kickitout.model.PlayerSearchParams;

import java.util.List;

/**
 * Client of the player calls: contracts, scouting, looks and activations on a player.
 */
public class PlayerCsvWebservice extends BaseCsvWebservice {
	private static final PlayerCsvWebservice INSTANCE = new PlayerCsvWebservice();

	public static PlayerCsvWebservice getInstance() {
		return INSTANCE;
	}

	/** releases an own player; >0 on success */
	public int setFreePlayer(String loginToken, int playerId) {
		return number("setFreePlayer", TOKEN, loginToken, "playerId", playerId);
	}

	public boolean playerNotForSale(String loginToken, int playerId, boolean notForSale) {
		return ok("playerNotForSale", TOKEN, loginToken, "playerId", playerId, "notForSale", notForSale);
	}

	/** the contract offers of a player; the list may be extended by the caller */
	public List<NegotiationOffer> getNegotiationOffers(String loginToken, int playerId) {
		return list("getNegotiationOffers", NegotiationOffer.KEYS, NegotiationOffer::new, TOKEN, loginToken,
				"playerId", playerId);
	}

	/** >0 on success */
	public int acceptNegotiationOffer(String loginToken, int playerId, int offerId) {
		return number("acceptNegotiationOffer", TOKEN, loginToken, "playerId", playerId, "offerId", offerId);
	}

	/** hair variants of a player's face */
	public List<PlayerLookVariant> getPlayerLookVariants(int playerId, int max) {
		return list("getPlayerLookVariants", PlayerLookVariant.KEYS, PlayerLookVariant::new, "playerId", playerId,
				"max", max);
	}

	/** uses a player-bound option (e.g. a look variant or a boost) on a player; >0 on success */
	public int activatePlayer(String loginToken, int playerId, int option, String value) {
		return number("activatePlayer", TOKEN, loginToken, "playerId", playerId, "option", option, "value", value);
	}

	/** the players the team's scouts found */
	public List<Player> getScoutList(String loginToken) {
		return list("getScoutList", Player.KEYS, Player::new, TOKEN, loginToken);
	}

	/** the offers of one scout (inventory entity) */
	public List<Player> getScoutOffers(String loginToken, int scoutEntityId) {
		return list("getScoutOffers", Player.KEYS, Player::new, TOKEN, loginToken, "scoutEntityId", scoutEntityId);
	}

	/** sends the scouts on a search; the number of players found, <0 on refusal */
	public int startScoutSearch(String loginToken, PlayerSearchParams params) {
		return number("startScoutSearch", TransferCsvWebservice.searchParams(loginToken, params));
	}

	/** any team's player by id, or null */
	public Player getPlayer(int playerId) {
		return first("getPlayer", Player.KEYS, Player::new, "playerId", playerId);
	}
}
