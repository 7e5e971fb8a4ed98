package de.elvevio.android.kickitout.adapter;

import android.content.Context;

/**
 * Tactic schemes (e.g. "4-4-2") for the squad setup spinner, shown as buttons like StringsAdapter's.
 */
public class TacticsSchemeViewAdapter extends StringsAdapter {

	public TacticsSchemeViewAdapter(Context context, int textViewResourceId, String[] schemes) {
		super(context, textViewResourceId);
		setStrings(schemes);
	}
}
