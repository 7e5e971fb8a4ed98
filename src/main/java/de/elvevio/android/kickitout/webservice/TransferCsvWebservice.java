package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TransferlistEntry;

import java.util.List;

/**
 * Client of the transfer calls: the transfer list, buying, listing and offers.
 */
public class TransferCsvWebservice extends BaseCsvWebservice {
	private static final TransferCsvWebservice INSTANCE = new TransferCsvWebservice();

	public static TransferCsvWebservice getInstance() {
		return INSTANCE;
	}

	/** the search parameters as call parameters (also used by the scout search) */
	static Object[] searchParams(String loginToken, PlayerSearchParams p, Object... more) {
		Object[] base = { TOKEN, loginToken, "allowAnyPosition", p.allowAnyPosition, "country",
				p.country == null ? "" : p.country, "feet", p.feet == null ? "" : p.feet, "minAge", p.minAge, "maxAge",
				p.maxAge, "minQ", p.minQ, "maxQ", p.maxQ, "minFee", p.minFee, "maxFee", p.maxFee, "plussigns",
				p.plussigns, "position", p.position == null ? "" : p.position, "specialist",
				p.specialist == null ? "" : p.specialist };
		Object[] all = new Object[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** one page of the transfer list matching the search, cheapest first */
	public List<TransferlistEntry> getTransferlist(String loginToken, PlayerSearchParams params, int max, int offset) {
		return list("getTransferlist", TransferlistEntry.KEYS, TransferlistEntry::new,
				searchParams(loginToken, params, "max", max, "offset", offset));
	}

	/**
	 * Buys a listed player at the given price (negative = ICU). Answers "success" or a refusal
	 * code: not_on_transferlist, transfer_fee_mismatch, already_bought, recently_sold,
	 * not_enough_icu, level_too_low, transfer_error.
	 */
	public String buyPlayer(String loginToken, int playerId, long price) {
		return single("buyPlayer", TOKEN, loginToken, "playerId", playerId, "price", price);
	}

	/** lists an own player; the asking price accepted, <0 = refused */
	public int offerPlayer(String loginToken, int playerId, long fee, int auctionFactor) {
		return number("offerPlayer", TOKEN, loginToken, "playerId", playerId, "fee", fee, "auctionFactor", auctionFactor);
	}

	/** makes an offer for another team's player; the owner gets a message. >0 when sent */
	public int sendOffer(String loginToken, int playerId, long amount) {
		return number("sendOffer", TOKEN, loginToken, "playerId", playerId, "amount", amount);
	}

	/** answers an offer from a team with a higher asking price. >0 when sent */
	public int placeCounterOffer(String loginToken, int playerId, int senderId, long newBid) {
		return number("placeCounterOffer", TOKEN, loginToken, "playerId", playerId, "senderId", senderId, "newBid", newBid);
	}

	/** accepts the offer of that message: the player moves, the money too. >0 on success */
	public int acceptOffer(String loginToken, long messageId) {
		return number("acceptOffer", TOKEN, loginToken, "messageId", messageId);
	}

	public int denyOffer(String loginToken, long messageId) {
		return number("denyOffer", TOKEN, loginToken, "messageId", messageId);
	}
}
