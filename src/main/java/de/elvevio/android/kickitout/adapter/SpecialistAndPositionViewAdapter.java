/*
 * Lists every entry of Settings.SPECIALIST_POSITIONS in a SpecialistAndPositionView, splitting
 * each "position/specialist" string into a localized position name and a specialist name. The
 * context must be a BaseKickitoutActivity, because getView casts it to look up position strings.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.view.SpecialistAndPositionView;

import java.util.Arrays;

public class SpecialistAndPositionViewAdapter extends ArrayAdapter<String> {

	private Context mContext;

	public SpecialistAndPositionViewAdapter(Context context, int textViewResourceId,
			int selectedPosition) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return Settings.SPECIALIST_POSITIONS.length;
	}

	@Override
	public String getItem(int position) {
		return Settings.SPECIALIST_POSITIONS[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpecialistAndPositionView input;
		// A recycled view is reused only if it is a SpecialistAndPositionView; otherwise a new one
		// is created.
		if(convertView!=null && (convertView instanceof SpecialistAndPositionView)){
			input = (SpecialistAndPositionView) convertView;
		}
		else{
			input = new SpecialistAndPositionView(mContext);
		}

		// entries have the form "position/specialist"
		String combined = Settings.SPECIALIST_POSITIONS[position];
		// Each entry needs both parts around the slash, since next() is called twice.
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('/');
		sp.setString(combined);
		String position2 = sp.next();
		String specialist2 = sp.next();

		// SPECIALIST_RESIDS is read at the index found in SPECIALISTS, so the two arrays are
		// parallel; an unknown specialist leaves the text empty.
		int specialistIdx = Arrays.asList(Settings.SPECIALISTS).indexOf(specialist2);
		String specialist = "";
		if(specialistIdx>=0)
			specialist = getContext().getResources().getString(Settings.SPECIALIST_RESIDS[specialistIdx]);
		// Only the first two characters of the position form the key, e.g. "GOAL" gives
		// "playerposition_GO", so the position needs at least two characters.
		String positionName = ((BaseKickitoutActivity)mContext).getString("playerposition_"+position2.substring(0,2));
		input.setPosition(positionName);
		input.setSpecialist(specialist);

		// Both texts are set first, then the view is invalidated to redraw them.
		input.invalidate();

		return input;
	}
}
