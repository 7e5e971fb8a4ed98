/*
 * Binds a list of Transaction records to list rows. getView either reuses the row it is given or
 * inflates a new one, then fills in the name, an optional date line, a signed and coloured amount,
 * an optional cash balance and a background colour. getCount and getView read the adapter's own
 * list reference, so setTransactions changes what is shown by swapping that reference and
 * redrawing.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionsAdapter extends ArrayAdapter<Transaction> {

	private Context mContext;
	private int resid;
	private List<Transaction> transactions;

	public TransactionsAdapter(Context mContext, int resource,
			ArrayList<Transaction> imageIDs) {
		super(mContext, resource, imageIDs);
		this.mContext = mContext;
		this.resid = resource;
		this.transactions = imageIDs;

	}

	public int getCount() {
		return transactions.size();
	}


	// reuses the given row view if there is one, otherwise inflates a new row
	public View getView(int position, View view, ViewGroup parent) {
		View v = new View(mContext);

		if (view == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resid, null);
			// Scaling runs only when a row is first inflated, so a recycled row is not scaled a
			// second time; the typeface is applied on every call.
			GUITools.scaleViewAndChildren(v);

		} else {
			v = view;
		}
		GUITools.setTypefaceByTag(v);

		Transaction transaction = transactions.get(position);
		if (transaction != null) {
			TextView tvName = (TextView) v.findViewById(R.id.TextViewName);
			String descr = transaction.getDescr();
			// The label comes from a string resource named "transaction_" plus the lowercased
			// description, e.g. "Salary" looks up transaction_salary. getIdentifier returns 0 when
			// no such resource exists, and the raw description is shown instead.
			int strid = mContext.getResources().getIdentifier("transaction_"+descr.toLowerCase(), "string", "de.elvevio.android.kickitout");
			tvName.setText(strid>0?mContext.getString(strid):descr);
			TextView tvDescr = (TextView) v.findViewById(R.id.TextViewDescription);
			// The description and cash views are optional in the row layout, so each is filled
			// only when the layout contains it.
			if (tvDescr!=null){
				String date = GUITools.formatDateTime(new Date(transaction.getDate()), mContext.getResources().getConfiguration().locale);
				String optStr = transaction.getOptStr();
				tvDescr.setText(!TextUtils.isEmpty(optStr)?date+" - "+optStr:date);
			}
			
			
			TextView tvAmount = (TextView) v.findViewById(R.id.TextViewAmount);
			String amount = GUITools.formatPrice(transaction.getAmount());
			// A positive amount gets a leading "+" and green text, zero uses the normal text
			// colour, and a negative amount is red.
			if (transaction.getAmount()>0) {
				amount = "+"+amount;
				tvAmount.setTextColor(getContext().getResources().getColor(R.color.kio_health_green));
			} else {
				tvAmount.setTextColor(transaction.getAmount()==0?getContext().getResources().getColor(R.color.kio_text):getContext().getResources().getColor(R.color.kio_health_red));
			}
			tvAmount.setText(amount);
			TextView tvCash = (TextView) v.findViewById(R.id.TextViewCash);
			if (tvCash!=null)
				tvCash.setText(GUITools.formatPrice(transaction.getCashAfter()));
			
			int bg;
			// Without a named background, rows alternate: odd positions get the white_trans1 tint
			// and even positions stay transparent. A name that matches no colour resource also
			// falls back to transparent.
			if (transaction.getBg()==null) {
				if (position%2==1) {
					bg = v.getResources().getColor(R.color.white_trans1);
				} else {
					bg = v.getResources().getColor(R.color.transparent);
				}
				
			} else {
				
				int colorIdentifier = v.getResources().getIdentifier(transaction.getBg(), "color", "de.elvevio.android.kickitout");
				if (colorIdentifier>0)
					bg = v.getResources().getColor(colorIdentifier);
				else
					bg = v.getResources().getColor(R.color.transparent);
			}
			v.setBackgroundColor(bg);
			
		}

		return v;
	}

	/**
	 * Keeps the given list by reference, not a copy, and notifies so the list view asks getCount
	 * and getView again.
	 */
	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
		notifyDataSetChanged();
	}

}
