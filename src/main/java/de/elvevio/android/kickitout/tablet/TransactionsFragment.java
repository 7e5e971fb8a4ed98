/*
 * Shows two lists, every transaction and the season finances collected from them, each in its own
 * ListView with its own TransactionsAdapter. update() loads the transactions from
 * TransactionsHolder and derives the season finances with Tools, and updateUI() hands both lists
 * to their adapters.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.TransactionsAdapter;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransactionsFragment extends BaseKickitoutFragment {

	/**
	 * Empty lists at first, so updateUI can run before any load succeeds.
	 */
	private List<Transaction> list = Collections.emptyList();
	private List<Transaction> seasonFinances = Collections.emptyList();
	private TransactionsAdapter adapter;
	private TransactionsAdapter seasonFinancesAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = setupLayout(inflater,R.layout.fragment_transactions,container);
		
		adapter = new TransactionsAdapter(myActivity, R.layout.transactionsrow, new ArrayList<Transaction>());
		((ListView)root.findViewById(R.id.transactions_list)).setAdapter(adapter);

		seasonFinancesAdapter = new TransactionsAdapter(myActivity, R.layout.financerow, new ArrayList<Transaction>());
		((ListView)root.findViewById(R.id.finances_list)).setAdapter(seasonFinancesAdapter);
		
		return root;
	}

	@Override
	protected void update() {
		// If loading throws ConnectivityException, both fields keep their previous lists and the
		// base update still runs.
		try {
			list = TransactionsHolder.getInstance().get();
			seasonFinances = Tools.collectSeasonFinances(list);
		} catch (ConnectivityException e) {}
		super.update();
	}
	
	@Override
	protected void updateUI() {
		adapter.setTransactions(list);
		
		seasonFinancesAdapter.setTransactions(seasonFinances);
		
		super.updateUI();
	}
}
