package kioserver;

import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerLookVariant;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import kioserver.KioServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): the calls of
 * TransferCsvWebservice, PlayerCsvWebservice, ShopCsvWebservice and EventsCsvWebService.
 */
public class MarketCalls extends Calls {
	static final long HOUR = 60 * World.MINUTE;

	MarketCalls(World w) {
		super(w);
	}

	boolean fits(Row p, Req r) {
		String pos = r.s("position"), spec = r.s("specialist");
		long fee = Math.abs(p.l("currentTransferFee"));
		return (pos.isEmpty() || "ANY".equals(pos) || pos.equals(p.s("playerPosition")))
				&& (r.i("minAge") <= 0 || p.i("age") >= r.i("minAge")) && (r.i("maxAge") <= 0 || p.i("age") <= r.i("maxAge"))
				&& (r.i("minQ") <= 0 || p.i("q") >= r.i("minQ")) && (r.i("maxQ") <= 0 || p.i("q") <= r.i("maxQ"))
				&& (r.l("minFee") <= 0 || fee >= r.l("minFee")) && (r.l("maxFee") <= 0 || fee <= r.l("maxFee"))
				&& (r.s("country").isEmpty() || r.s("country").equals(p.s("countryCode")))
				&& (r.s("feet").isEmpty() || r.s("feet").equals(p.s("foot")))
				&& (spec.isEmpty() || "ANY".equals(spec) || spec.equals(p.s("specialist")))
				&& (r.i("plussigns") <= 0 || (p.i("maxQ") - p.i("q") + Player.Q_PER_PLUS_SIGN - 1) / Player.Q_PER_PLUS_SIGN >= r.i("plussigns"));
	}

	/** other teams' listed players that fit the search, cheapest first */
	public List<String> getTransferlist(Req r) {
		Row me = me(r);
		List<Row> list = World.select(w.players.values(), p -> p.l("currentTransferFee") != 0 && !p.b("scout")
				&& p.i("teamId") != me.i("id") && fits(p, r));
		list.sort(Comparator.comparingLong(p -> Math.abs(p.l("currentTransferFee"))));
		for (Row p : list)
			p.set("icuPrice", p.l("currentTransferFee") < 0 ? -p.l("currentTransferFee") : 0);
		return lines(World.limit(list, r.i("offset"), r.i("max")), TransferlistEntry.KEYS);
	}

	/** the player changes teams; the seller gets the cash part, the buyer's squad reloads with him */
	void transfer(Row p, Row buyer, long cash, long fee) {
		Row seller = w.team(p.i("teamId"));
		if (seller != null) {
			w.book(seller, cash, "sold " + p.s("name"));
			w.event(seller.i("id"), "PLAYER_SOLD", p.s("name"));
			p.set("previousTeam", seller.s("id"));
		}
		p.set("teamId", buyer.s("id")).set("teamName", buyer.s("name")).set("lastTransferFee", fee)
				.set("currentTransferFee", 0).set("auctionFactor", 0).set("setup", false).set("notForSale", false)
				.set("joined", w.now()).set("soldAt", w.now()).set("scout", false);
		p.remove("posX");
		p.remove("posY");
		p.remove("posZ");
		buyer.set("lastTransferDate", w.now());
		w.event(buyer.i("id"), "RELOAD_SQUAD", "PLAYER_BOUGHT," + p.s("id"));
		w.news("Transfer", p.s("name") + " moves to " + buyer.s("name"));
	}

	/** the price must be the listed one: cash when positive, ICU when negative; scouted players by their offers */
	public String buyPlayer(Req r) {
		Row me = me(r);
		Row p = w.players.get(r.i("playerId"));
		long price = r.l("price");
		if (p == null)
			return "transfer_error";
		boolean scouted = p.b("scout") && p.i("scoutOwner") == me.i("id");
		if (!scouted && (p.l("currentTransferFee") == 0 || p.b("scout")))
			return p.i("teamId") != 0 && w.now() - p.l("soldAt") < HOUR ? "already_bought" : "not_on_transferlist";
		if (p.i("teamId") == me.i("id"))
			return "transfer_error";
		long icu = scouted ? (price == p.l("opt1") ? p.l("opt1") : p.l("opt2")) : price < 0 ? -price : 0;
		long cash = scouted ? (price == p.l("opt1") ? 0 : p.l("opt3")) : Math.max(0, price);
		if (scouted ? price != p.l("opt1") && price != p.l("opt2") : price != p.l("currentTransferFee"))
			return "transfer_fee_mismatch";
		if (p.i("previousTeam") == me.i("id") && w.now() - p.l("soldAt") < World.DAY)
			return "recently_sold";
		String level = w.teamLevelCheck(me, p.i("q"));
		if (level != null)
			return level;
		if (w.squad(me.i("id")).size() >= World.MAX_SQUAD)
			return "squad_full";
		if (me.l("cash") < cash)
			return "not_enough_cash";
		if (!w.take(me.i("id"), "ICU", (int) icu))
			return "not_enough_icu";
		w.book(me, -cash, "bought " + p.s("name"));
		transfer(p, me, cash, cash > 0 ? cash : -icu);
		return "success";
	}

	/** lists an own player for a fee between half and five times his value (the client's slider: 50 to 500 %); 0 withdraws */
	public int offerPlayer(Req r) {
		Row me = me(r);
		Row p = w.players.get(r.i("playerId"));
		long fee = r.l("fee");
		if (p == null || p.i("teamId") != me.i("id") || p.b("notForSale"))
			return -1;
		if (fee == 0) {
			p.set("currentTransferFee", 0).set("auctionFactor", 0);
			return 0;
		}
		if (w.squad(me.i("id")).size() <= World.MIN_SQUAD)
			return -2;
		if (fee < p.l("transferFee") / 2 || fee > p.l("transferFee") * 5)
			return -3;
		p.set("currentTransferFee", fee).set("auctionFactor", r.i("auctionFactor"));
		return (int) fee;
	}

	void offer(Row p, Row buyer, Row seller, long amount, String subject) {
		w.offers.values().removeIf(o -> o.i("playerId") == p.i("id") && o.i("buyer") == buyer.i("id"));
		// OFFER goes to the seller, COUNTEROFFER to the buyer; the body as the client's message tile reads it:
		// player id, bid, sender id, sender name, player's value, player's name
		Row from = subject.equals("OFFER") ? buyer : seller;
		Row m = w.message(subject.equals("OFFER") ? seller.i("id") : buyer.i("id"), from.i("id"), subject, String.join(",",
				p.s("id"), Long.toString(amount), from.s("id"), from.s("name"), p.s("transferFee"), p.s("name")), "offer");
		w.offers.put(m.l("id"), new Row().set("playerId", p.s("id")).set("buyer", buyer.s("id"))
				.set("seller", seller.s("id")).set("amount", amount).set("to", m.s("to")));
	}

	/** an offer for another team's player: a computer team sells at its value at once */
	public int sendOffer(Req r) {
		Row me = me(r);
		Row p = w.players.get(r.i("playerId"));
		long amount = r.l("amount");
		Row owner = p == null ? null : w.team(p.i("teamId"));
		if (owner == null || owner == me || amount <= 0)
			return -1;
		if (me.l("cash") < amount)
			return -2;
		if (owner.b("ai")) {
			if (amount < p.l("transferFee") || w.squad(owner.i("id")).size() <= World.MIN_SQUAD)
				return -3;
			w.book(me, -amount, "bought " + p.s("name"));
			transfer(p, me, amount, amount);
			return 2;
		}
		offer(p, me, owner, amount, "OFFER");
		w.event(owner.i("id"), "PLAYER_OFFER", p.s("id") + "," + amount);
		return 1;
	}

	public int placeCounterOffer(Req r) {
		Row me = me(r);
		Row p = w.players.get(r.i("playerId"));
		Row buyer = w.team(r.i("senderId"));
		if (p == null || p.i("teamId") != me.i("id") || buyer == null || r.l("newBid") <= 0)
			return -1;
		offer(p, buyer, me, r.l("newBid"), "COUNTEROFFER");
		return 1;
	}

	/** the addressee of an offer accepts: the player and the money change hands */
	public int acceptOffer(Req r) {
		Row me = me(r);
		Row o = w.offers.get(r.l("messageId"));
		if (o == null || o.i("to") != me.i("id"))
			return -1;
		Row p = w.players.get(o.i("playerId")), buyer = w.team(o.i("buyer")), seller = w.team(o.i("seller"));
		if (p.i("teamId") != seller.i("id") || buyer.l("cash") < o.l("amount") || w.squad(seller.i("id")).size() <= World.MIN_SQUAD)
			return -1;
		w.offers.remove(r.l("messageId"));
		w.book(buyer, -o.l("amount"), "bought " + p.s("name"));
		transfer(p, buyer, o.l("amount"), o.l("amount"));
		w.message(me.i("id") == buyer.i("id") ? seller.i("id") : buyer.i("id"), me.i("id"), "OFFER_ACCEPTED", p.s("name"), "");
		return 1;
	}

	public int denyOffer(Req r) {
		Row me = me(r);
		Row o = w.offers.get(r.l("messageId"));
		if (o == null || o.i("to") != me.i("id"))
			return -1;
		w.offers.remove(r.l("messageId"));
		w.message(me.i("id") == o.i("buyer") ? o.i("seller") : o.i("buyer"), me.i("id"), "OFFER_DENIED",
				w.players.get(o.i("playerId")).s("name"), "");
		return 1;
	}

	public String getPlayer(Req r) {
		Row p = w.players.get(r.i("playerId"));
		return p == null ? null : p.line(Player.KEYS);
	}

	Row own(Req r) {
		Row p = w.players.get(r.i("playerId"));
		return p != null && p.i("teamId") == me(r).i("id") ? p : null;
	}

	/** a released player becomes a free agent on the transfer list */
	public int setFreePlayer(Req r) {
		Row p = own(r);
		if (p == null || w.squad(p.i("teamId")).size() <= World.MIN_SQUAD)
			return -1;
		p.set("previousTeam", p.s("teamId")).set("soldAt", w.now()).set("teamId", 0).set("teamName", "null")
				.set("setup", false).set("currentTransferFee", p.l("transferFee") / 2);
		return 1;
	}

	public String playerNotForSale(Req r) {
		Row p = own(r);
		if (p == null)
			return "error";
		p.set("notForSale", r.b("notForSale"));
		if (r.b("notForSale"))
			p.set("currentTransferFee", 0).set("auctionFactor", 0);
		return "ok";
	}

	/** contract offers of one to three more years; the salary rises with strength and length */
	List<Row> negotiation(Row p) {
		List<Row> list = new ArrayList<>();
		for (int years = 1; years <= 3; years++)
			list.add(new Row().set("id", years).set("playerId", p.s("id"))
					.set("salary", 100L * p.i("q") * (10 + years) / 10).set("contractLength", p.i("contractLength") + years));
		return list;
	}

	public List<String> getNegotiationOffers(Req r) {
		Row p = own(r);
		return p == null ? new ArrayList<>() : lines(negotiation(p), NegotiationOffer.KEYS);
	}

	public int acceptNegotiationOffer(Req r) {
		Row p = own(r);
		if (p == null || r.i("offerId") < 1 || r.i("offerId") > 3)
			return -1;
		Row o = negotiation(p).get(r.i("offerId") - 1);
		p.set("salary", o.s("salary")).set("contractLength", o.s("contractLength"));
		return 1;
	}

	static String withHair(String face, int variant) {
		List<String> parts = new ArrayList<>();
		for (String part : face.split(","))
			if (!part.startsWith("hair"))
				parts.add(part);
		parts.add("hair" + variant);
		return String.join(",", parts);
	}

	public List<String> getPlayerLookVariants(Req r) {
		Row p = w.players.get(r.i("playerId"));
		List<Row> list = new ArrayList<>();
		for (int v = 0; p != null && v < Math.min(5, r.i("max")); v++)
			list.add(new Row().set("variant", v).set("face", withHair(p.s("face"), v)));
		return lines(list, PlayerLookVariant.KEYS);
	}

	/** option 0: a motivator (from the inventory) restores 20 health; option 1: the look variant in value */
	public int activatePlayer(Req r) {
		Row p = own(r);
		if (p == null)
			return -1;
		if (r.i("option") == 1 && r.s("value").matches("\\d+")) {
			p.set("face", withHair(p.s("face"), Integer.parseInt(r.s("value"))));
			return 1;
		}
		if (r.i("option") != 0 || !w.take(p.i("teamId"), "Motivator", 1))
			return -1;
		p.set("health", Math.min(100, p.i("health") + 20)).set("healthAt", w.now());
		return 1;
	}

	public List<String> getScoutList(Req r) {
		Row me = me(r);
		return lines(World.select(w.players.values(), p -> p.b("scout") && p.i("scoutOwner") == me.i("id")), Player.KEYS);
	}

	public List<String> getScoutOffers(Req r) {
		Row me = me(r);
		return lines(World.select(w.players.values(), p -> p.b("scout") && p.i("scoutOwner") == me.i("id")
				&& p.i("scoutEntityId") == r.i("scoutEntityId")), Player.KEYS);
	}

	/**
	 * The team's scout, when at home ("opt1" 0, else the time he returns), travels for half an hour
	 * and finds up to three players that fit the search, one per strength in its range (a single
	 * find is an exclusive offer, its owner unnamed); they replace his earlier finds.
	 */
	public int startScoutSearch(Req r) {
		Row me = me(r);
		Row scout = w.item(me.i("id"), "Scout");
		if (scout == null || scout.l("opt1") > 0)
			return -1;
		w.players.values().removeIf(p -> p.b("scout") && p.i("scoutEntityId") == scout.i("id"));
		int minQ = r.i("minQ") > 0 ? r.i("minQ") : w.teamQ(me.i("id")) - 5, maxQ = Math.max(minQ, r.i("maxQ") > 0 ? r.i("maxQ") : minQ + 15);
		String pos = r.s("position");
		scout.set("opt1", w.now() + 30 * World.MINUTE).set("opt2", 1);
		int finds = Math.min(3, maxQ - minQ + 1);
		for (int i = 0; i < finds; i++) {
			Row p = w.createPlayer(null, pos.isEmpty() || "ANY".equals(pos) ? World.SQUAD_POSITIONS[w.rnd.nextInt(16)] : pos,
					minQ + w.rnd.nextInt(maxQ - minQ + 1));
			if (r.i("minAge") > 0 && r.i("maxAge") >= r.i("minAge"))
				p.set("age", r.i("minAge") + w.rnd.nextInt(r.i("maxAge") - r.i("minAge") + 1));
			p.set("scout", true).set("scoutOwner", me.s("id")).set("scoutEntityId", scout.s("id"))
					.set("teamName", finds == 1 ? "ANONYMOUS" : p.s("teamName")).set("opt1", Math.max(1, p.i("q") / 5)).set("opt2", Math.max(1, p.i("q") / 10))
					.set("opt3", p.l("transferFee") / 2);
		}
		return finds;
	}

	int discount() {
		for (Row s : w.specials)
			if ("SHOPITEM_DISCOUNT_PERCENT".equals(s.s("type")) && s.l("start") <= w.now() && s.l("end") > w.now())
				return s.i("opt");
		return 0;
	}

	/** the catalogue at today's prices; personnel and buildings can be bought once */
	List<Row> shop(Row t) {
		List<Row> list = new ArrayList<>();
		int discount = discount();
		for (Row s : w.shop) {
			Row item = new Row();
			item.putAll(s);
			boolean unique = "personell".equals(s.s("category")) || "infrastructure".equals(s.s("category"));
			list.add(item.set("price", s.l("price") * (100 - discount) / 100)
					.set("available", !unique || w.count(t.i("id"), s.s("pet")) == 0));
		}
		return list;
	}

	public List<String> getShop(Req r) {
		return lines(shop(me(r)), ShopItem.KEYS);
	}

	/** the new entity's id; -1 unknown, -2 not available, -3 money, -4 ICU */
	public int buyShopItem(Req r) {
		Row t = me(r);
		for (Row s : shop(t)) {
			if (s.i("id") != r.i("shopItemId"))
				continue;
			if (!s.b("available"))
				return -2;
			if (t.l("cash") < s.l("price"))
				return -3;
			if (!w.take(t.i("id"), "ICU", s.i("priceICU")))
				return -4;
			w.book(t, -s.l("price"), "bought " + s.s("name"));
			Row i = w.addItem(t.i("id"), s.s("pet"), s.i("buildingTimeHours") > 0 ? "1" : "", s.s("name"), 1).set("upkeep", s.s("upkeep"));
			w.event(t.i("id"), "RELOAD_INVENTORY", "");
			return i.i("id");
		}
		return -1;
	}

	static int owned(World w, Row t, String extensionId) {
		int n = 0;
		for (Row i : w.inventory(t.i("id")))
			if ("Extension".equals(i.s("pet")) && i.s("name").equals(extensionId))
				n += i.i("count");
		return n;
	}

	public List<String> getExtensionInfos(Req r) {
		me(r);
		return lines(w.extensionInfos, ExtensionInfo.KEYS);
	}

	public List<String> getExtensions(Req r) {
		Row t = me(r);
		List<Row> list = new ArrayList<>();
		for (Row e : w.extensionInfos) {
			int n = owned(w, t, e.s("id"));
			if (n > 0)
				list.add(new Row().set("id", e.s("id")).set("name", e.s("name")).set("count", n)
						.set("maxAllowed", e.s("maxOwn")).set("monthCount", 0));
		}
		return lines(list, Extension.KEYS);
	}

	/** credits the pack (its ICU and an Extension item) of an order that the store confirmed paid, once */
	public String finishPayment(Req r) {
		Row t = me(r);
		for (Row e : w.extensionInfos)
			if (e.s("id").equals(r.s("extensions")) && w.confirmedOrders.remove(r.s("purchaseToken"))) {
				w.addItem(t.i("id"), "Extension", "", e.s("id"), 1);
				w.addItem(t.i("id"), "ICU", "", "ICU", e.i("icu"));
				w.event(t.i("id"), "RELOAD_INVENTORY", "");
				return "ok";
			}
		return "error";
	}

	public List<String> getEventsNewerThan(Req r) {
		Row me = me(r);
		return lines(World.select(w.inbox, e -> e.i("to") == me.i("id") && "E".equals(e.s("kind"))
				&& e.l("id") > r.l("lastEventId")), TeamMessage.KEYS);
	}

	public List<String> getAllNonGenericMessages(Req r) {
		Row me = me(r);
		List<Row> list = World.select(w.inbox, e -> e.i("to") == me.i("id") && "M".equals(e.s("kind")));
		Collections.reverse(list);
		return lines(list, TeamMessage.KEYS);
	}

	public String removeMessage(Req r) {
		Row me = me(r);
		return ok(w.inbox.removeIf(e -> e.l("id") == r.l("messageId") && e.i("to") == me.i("id") && "M".equals(e.s("kind"))), "error");
	}

	public int sendMessage(Req r) {
		Row me = me(r);
		Row to = w.team((int) r.l("teamId"));
		if (to == null || to == me || r.s("subject").trim().isEmpty())
			return -1;
		w.message(to.i("id"), me.i("id"), r.s("subject").trim(), r.s("body"), "");
		if ("FRIENDLY_OFFER_DENIED".equals(r.s("subject").trim()))
			w.event(to.i("id"), "FRIENDLY_OFFER_DENIED", me.s("name"));
		return 1;
	}

	List<Row> latestNews(int max) {
		List<Row> list = new ArrayList<>(w.news);
		Collections.reverse(list);
		return World.limit(list, 0, max);
	}

	public List<String> getLatestNewsExt(Req r) {
		List<String> lines = new ArrayList<>();
		for (Row n : latestNews(10))
			lines.add(n.s("excerpt"));
		return lines;
	}

	public List<String> getNews(Req r) {
		return lines(latestNews(20), KioNews.KEYS);
	}

	public String getManagedNews(Req r) {
		List<Row> latest = latestNews(1);
		if (latest.isEmpty())
			return null;
		Row n = latest.get(0);
		return new Row().set("banner", n.s("title")).set("img", "kionews").set("news", n.s("content")).line(ManagedNews.KEYS);
	}
}
