package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import java.util.Arrays;
import java.util.List;

/**
 * The team's money transactions.
 */
public class TransactionsHolder extends CacheableObjectHolder<List<Transaction>> {

	/** the kinds of transaction that come with every match */
	static final List<String> PER_MATCH_DESCRS = Arrays.asList("TICKET_SALES", "ADDINCOME", "SALARY", "UPKEEP");

	protected static TransactionsHolder instance;

	public static TransactionsHolder getInstance() {
		if (instance == null) {
			instance = new TransactionsHolder();
		}
		return instance;
	}

	@Override
	protected List<Transaction> fetchObject() {
		return TeamCsvWebservice.getInstance().getTransactions(LoginTokenProvider.get());
	}

	/**
	 * Average cash flow per match over the cached transactions: the per-match kinds summed and
	 * divided by the number of matches, counted by their salary payments. 0 without any.
	 */
	public long calcCashPerMatch() {
		long sum = 0;
		int matches = 0;
		for (Transaction t : getCached()) {
			if (!PER_MATCH_DESCRS.contains(t.getDescr()))
				continue;
			sum += t.getAmount();
			if ("SALARY".equals(t.getDescr()))
				matches++;
		}
		return matches == 0 ? 0 : sum / matches;
	}
}
