/*
 * Shows a list of specialist keys as specialist_row rows, each with a localized name, an
 * abbreviation and an icon, all found by resource names built from the key. getCount and getItem
 * read the list passed to the constructor, because the super constructor is given no list and
 * ArrayAdapter's own storage stays empty.
 */
package de.elvevio.android.kickitout.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

import java.util.List;
import java.util.Locale;

public class SpecialistsAdapter extends ArrayAdapter<String> {

	private final List<String> specialists;
	private BaseKickitoutActivity activity;

	public SpecialistsAdapter(BaseKickitoutActivity activity, int resource, List<String> specialists) {
		super(activity, resource);
		this.activity = activity;
		this.specialists = specialists;
	}

	@Override
	public int getCount() {
		return specialists.size();
	}

	@Override
	public String getItem(int position) {
		return specialists.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = convertView;
		if (null == convertView) {
			// A row is inflated only when no recycled view is given; the typeface is applied on
			// every bind.
			listItemView = View.inflate(activity, R.layout.specialist_row, null);
		}
		GUITools.setTypefaceByTag(listItemView);

		String text = "";
		// Three keys map to fixed string resources; any other key is looked up as its lower-cased
		// form plus "Specialist", e.g. "X" becomes "xSpecialist".
		if("superstitious".equalsIgnoreCase(specialists.get(position))){
			text = activity.getString(R.string.superstitious);
		} else if("man_to_man_marker".equalsIgnoreCase(specialists.get(position))){
			text = activity.getString(R.string.manToManMarkerSpecialist);
		} else if("counter_ace".equalsIgnoreCase(specialists.get(position))){
			text = activity.getString(R.string.counterAceSpecialist);
		} else {
			text = activity.getString(specialists.get(position).toLowerCase() + "Specialist");
		}

		((TextView)listItemView.findViewById(R.id.TextViewSpecialist)).setText(text);

		// The abbreviation key uses the first two characters of the key lower-cased in the English
		// locale, e.g. "counter_ace" gives "specabbr_co", so keys need at least two characters.
		String abbr = activity.getString("specabbr_" + specialists.get(position).toLowerCase(Locale.ENGLISH).substring(0,2));
		((TextView)listItemView.findViewById(R.id.TextViewSpecialistAbbr)).setText(abbr);

		// The icon is found by name, e.g. "counter_ace" gives "specialist_counter_ace".
		Drawable image = activity.getDrawable("specialist_" + specialists.get(position).toLowerCase());
		ImageView imageView = (ImageView)listItemView.findViewById(R.id.ImageViewSpecialist);
		imageView.setImageDrawable(image);


		return listItemView;
	}
}
