/*
 * Serves an array of country codes as centred TextViews, each showing the drawable named after the
 * code above the code's text. The array is Settings.COUNTRIES until setCountries replaces it. A
 * recycled view is reused only if it is a TextView.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;

/**
 * Country choices for FBSpinners: the flag of each country code above the code. An empty code
 * stands for "any country". Starts with Settings.COUNTRIES.
 */
public class CountryImageViewAdapter extends ArrayAdapter<String> {

	private String[] countries = Settings.COUNTRIES;
	private Context mContext;

	public CountryImageViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return countries.length;
	}

	@Override
	public String getItem(int position) {
		return countries[position];
	}

	@Override
	public int getPosition(String code) {
		// Returns -1 when the code is not in the array.
		return Arrays.asList(countries).indexOf(code);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView flag;
		if (convertView != null && (convertView instanceof TextView)) {
			flag = (TextView) convertView;
		} else {
			flag = new TextView(mContext);
			flag.setGravity(Gravity.CENTER);
			flag.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
		}
		String code = getItem(position);
		// getIdentifier looks up a drawable with the code's own name, such as "fr", and returns 0
		// if there is none. An empty code also gets 0, so no picture is set in either case.
		int resId = code.length() == 0 ? 0 : mContext.getResources().getIdentifier(code, "drawable", mContext.getPackageName());
		flag.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		// The empty "any country" entry shows "*"; other codes are shown in upper case.
		flag.setText(code.length() == 0 ? "*" : code.toUpperCase());
		return flag;
	}

	public String[] getCountries() {
		return countries;
	}

	public void setCountries(String[] countries) {
		// The array is held by reference and redrawn at once.
		this.countries = countries;
		notifyDataSetChanged();
	}
}
