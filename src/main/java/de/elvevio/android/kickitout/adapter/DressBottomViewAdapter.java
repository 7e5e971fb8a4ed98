package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.view.KitBottomView;
import de.elvevio.android.tools.RGB;

/**
 * Shorts colours for the kit spinners: the shirt adapter's colours, each shown as a KitBottomView.
 */
public class DressBottomViewAdapter extends DressTopViewAdapter {

	public DressBottomViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KitBottomView kit = convertView instanceof KitBottomView ? (KitBottomView) convertView : new KitBottomView(getContext());
		kit.setColor(new RGB(getItem(position)));
		return kit;
	}
}
