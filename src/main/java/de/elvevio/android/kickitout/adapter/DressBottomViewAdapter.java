package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.view.KitBottomView;
import de.elvevio.android.tools.RGB;

import java.util.Arrays;

/**
 * Shorts colours for the kit spinners: one KitBottomView per entry of Settings.COLORS, in that order.
 */
public class DressBottomViewAdapter extends ArrayAdapter<String> {

	private Context mContext;

	public DressBottomViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return Settings.COLORS.length;
	}

	@Override
	public String getItem(int position) {
		return Settings.COLORS[position];
	}

	@Override
	public int getPosition(String color) {
		return Math.max(0, Arrays.asList(Settings.COLORS).indexOf(color));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KitBottomView kit;
		if (convertView != null && (convertView instanceof KitBottomView)) {
			kit = (KitBottomView) convertView;
		} else {
			kit = new KitBottomView(mContext);
		}
		kit.setColor(new RGB(getItem(position)));
		return kit;
	}
}
