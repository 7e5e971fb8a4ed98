/*
 * Checks that calcCashPerMatch averages the recurring cash flows by filling the holder's
 * cachedObject directly. The recurring entries sum to -300 + 1000 - 100 - 300 = 300, and the
 * player purchase is not counted. Divided over the two salary payments, that gives 150.
 */
package de.elvevio.android.kickitout.game;

import static org.junit.Assert.assertEquals;

import de.elvevio.android.kickitout.model.Transaction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsHolderTest {

	private static Transaction transaction(String descr, long amount) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("descr", descr);
		values.put("amount", Long.toString(amount));
		return new Transaction(values);
	}

	@Test
	public void cashPerMatchAveragesTheRecurringFlowOverTheMatchesPaid() {
		TransactionsHolder holder = new TransactionsHolder();
		// With nothing loaded the result is 0 rather than a division by zero.
		assertEquals("nothing loaded", 0, holder.calcCashPerMatch());

		List<Transaction> list = new ArrayList<Transaction>();
		list.add(transaction("SALARY", -300));
		list.add(transaction("TICKET_SALES", 1000));
		list.add(transaction("UPKEEP", -100));
		list.add(transaction("SALARY", -300));
		list.add(transaction("PLAYER_BOUGHT", -50000));
		holder.cachedObject = list;
		assertEquals(150, holder.calcCashPerMatch());
	}
}
