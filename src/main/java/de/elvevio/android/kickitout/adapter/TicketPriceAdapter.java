package de.elvevio.android.kickitout.adapter;

import android.content.Context;

import de.elvevio.android.tools.GUITools;

/**
 * Ticket price steps for the stadium spinners: step i costs (i + 1) * PRICE_STEP. The spinner
 * index is what is saved as the ticket price.
 */
public class TicketPriceAdapter extends StringsAdapter {

	public static final int PRICE_STEP = 5;

	public TicketPriceAdapter(Context context, int textViewResourceId, int count) {
		super(context, textViewResourceId);
		String[] prices = new String[count];
		for (int i = 0; i < count; i++)
			prices[i] = GUITools.formatPrice((i + 1) * PRICE_STEP);
		setStrings(prices);
	}
}
