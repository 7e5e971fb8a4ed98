package de.elvevio.android.kickitout.adapter;

import android.content.Context;

import de.elvevio.android.kickitout.Settings;

/**
 * The first count entries of Settings.PLAYER_POSITIONS ("ANY" is the last one) as named buttons
 * for position spinners; the spinner index is the index into PLAYER_POSITIONS.
 */
public class PlayerPositionViewAdapter extends StringsAdapter {

	public PlayerPositionViewAdapter(Context context, int textViewResourceId, int count) {
		super(context, textViewResourceId);
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			String pos = Settings.PLAYER_POSITIONS[i];
			String resName = "playerposition_" + pos.substring(0, 2);
			int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
			names[i] = resId == 0 ? pos : context.getString(resId);
		}
		setStrings(names);
	}
}
