/*
 * Keeps the ints and their decimal strings in parallel, so the string at position i belongs to
 * getValue(i).
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;

/**
 * Integer choices for FBSpinners, shown as buttons like StringsAdapter's.
 */
public class IntValuesAdapter extends StringsAdapter {

	private int[] values = new int[0];

	public IntValuesAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		setStrings(new String[0]);
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public IntValuesAdapter setValues(int[] values) {
		this.values = values;
		String[] s = new String[values.length];
		for (int i = 0; i < values.length; i++)
			s[i] = Integer.toString(values[i]);
		setStrings(s);
		return this;
	}

	public int getValue(int position) {
		return values[position];
	}
}
