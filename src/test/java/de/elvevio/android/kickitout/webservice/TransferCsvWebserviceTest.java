/*
 * Checks buying and selling on the transfer list against the server started by ServerTestBase. The
 * fee a buyer names must match, and a bought player joins the buyer's squad with the fee taken
 * from its cash. A position search narrows the list, and a team can list its own player for
 * another team to buy. Cash is read before and after each deal.
 */
package de.elvevio.android.kickitout.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TransferlistEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferCsvWebserviceTest extends ServerTestBase {
	private final TransferCsvWebservice ws = TransferCsvWebservice.getInstance();

	/**
	 * Returns the first entry in list order with a positive fee, which skips ICU-priced entries
	 * since their fee is negative. Returns null if there is none.
	 */
	private static TransferlistEntry cheapestForCash(List<TransferlistEntry> list) {
		for (TransferlistEntry e : list)
			if (e.getCurrentTransferFee() > 0)
				return e;
		return null;
	}

	@Test
	public void boughtPlayerJoinsTheSquadAndTheFeeLeavesTheCash() throws Exception {
		String token = register("Buyers");
		long before = cash(token);
		List<TransferlistEntry> list = ws.getTransferlist(token, new PlayerSearchParams(), 50, 0);
		TransferlistEntry entry = cheapestForCash(list);
		assertNotNull(entry);

		// One below the listed fee is refused with transfer_fee_mismatch and leaves the player
		// free for the exact-fee purchase that follows.
		assertEquals("transfer_fee_mismatch", ws.buyPlayer(token, entry.getId(), entry.getCurrentTransferFee() - 1));
		assertEquals("success", ws.buyPlayer(token, entry.getId(), entry.getCurrentTransferFee()));

		assertEquals(before - entry.getCurrentTransferFee(), cash(token));
		boolean inSquad = false;
		for (Player p : TeamCsvWebservice.getInstance().getTeamPlayers(token))
			inSquad |= p.getId() == entry.getId();
		assertTrue(inSquad);
		String other = register("Late Buyers");
		// A player already sold is refused to any later buyer.
		assertEquals("already_bought", ws.buyPlayer(other, entry.getId(), entry.getCurrentTransferFee()));
	}

	@Test
	public void searchNarrowsTheListAndIcuPricesAreKept() {
		String token = register("Searchers");
		PlayerSearchParams params = new PlayerSearchParams();
		params.position = "GOAL";
		List<TransferlistEntry> keepers = ws.getTransferlist(token, params, 50, 0);
		assertTrue(keepers.size() > 0);
		for (TransferlistEntry e : keepers)
			assertEquals("GOAL", e.getPlayerPosition());

		TransferlistEntry premium = null;
		for (TransferlistEntry e : ws.getTransferlist(token, new PlayerSearchParams(), 50, 0))
			if (e.getIcuPrice() > 0)
				premium = e;
		assertNotNull(premium);
		// An ICU-priced entry carries its price as a negative cash fee; for example, ICU price 30
		// gives fee -30.
		assertEquals(-premium.getIcuPrice(), premium.getCurrentTransferFee());
	}

	@Test
	public void listedOwnPlayerIsBoughtByAnotherTeam() throws Exception {
		String seller = register("Sellers"), buyer = register("Rich Buyers");
		// Index 15 is the last of the 16 players a new team has.
		Player p = TeamCsvWebservice.getInstance().getTeamPlayers(seller).get(15);
		long fee = p.getTransferFee();
		// Asking ten times the player's fee is refused with a negative answer, while at the fee
		// itself the call answers that fee.
		assertTrue(ws.offerPlayer(seller, p.getId(), fee * 10, 0) < 0);
		assertEquals(fee, ws.offerPlayer(seller, p.getId(), fee, 0));
		long sellerCash = cash(seller);

		assertEquals("success", ws.buyPlayer(buyer, p.getId(), fee));
		// The seller's cash rises by exactly the fee the buyer paid.
		assertEquals(sellerCash + fee, cash(seller));
	}
}
