/*
 * Offers scout offer percentages from OFFER_VALUES as buttons, each position mapping to a
 * percentage, a multiplier through getFactor and the raw value through getValue. setMaxUse limits
 * how many leading values are shown, and setAuctions decides whether values of 250 and above carry
 * an auction suffix.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

public class ScoutModAdapter extends ArrayAdapter<String> {

	public static int[] OFFER_VALUES = new int[]{50,80,90,100,110,120,150,200,250,300,350,400,450,500};
	private Context mContext;
	private boolean auctions = true;
	/**
	 * Last visible index; by default all 14 values show, since getCount returns maxUse+1.
	 */
	private int maxUse = OFFER_VALUES.length-1;

	/**
	 * Returns the index of 100, which is 3 in the current table; the fallback 3 is used only if
	 * 100 is not in the table.
	 */
	public static int getDefaultOfferIndex() {
		for(int i=0;i<OFFER_VALUES.length;i++)
			if(OFFER_VALUES[i] == 100)
				return i;
		return 3;
	}

	public ScoutModAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	public void setAuctions(boolean auctions) {
		this.auctions = auctions;
	}

	/**
	 * max must stay below OFFER_VALUES.length, because getItem indexes the array by any position
	 * up to max.
	 */
	public void setMaxUse(int max) {
		this.maxUse = max;
	}

	@Override
	public int getCount() {
		return maxUse+1;
	}

	public double getFactor(int position) {
		// Example: position 6 holds 150, giving a factor of 1.5.
		return OFFER_VALUES[position]*0.01;
	}

	@Override
	public String getItem(int position) {
		// Example: 300 with auctions on gives "300% - " plus the auction text; with auctions off,
		// or for values under 250, only "300%".
		return Integer.toString(OFFER_VALUES[position])+"%"+
			(OFFER_VALUES[position]>=250 && auctions ? " - "+mContext.getString(R.string.auction):"");
	}

	public int getValue(int position) {
		return OFFER_VALUES[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Button button;
		if(convertView!=null && (convertView instanceof Button)){
			button = (Button) convertView;
		}
		else{
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(Color.rgb(80, 136, 20));
			button.setMinimumWidth(40);
		}
		button.setText(getItem(position));
		return button;
	}
}
