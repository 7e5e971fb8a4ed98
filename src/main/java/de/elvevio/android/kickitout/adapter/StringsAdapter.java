/*
 * Shows a plain String array as buttons with a fixed text colour. setStrings must be called before
 * the adapter is used, because getCount reads the array's length; it returns the adapter so it can
 * be chained after the constructor.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

public class StringsAdapter extends ArrayAdapter<String> {

	private String[] strings;
	private Context mContext;

	public StringsAdapter(Context context,
			int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// strings stays null until setStrings is called.
		return strings.length;
	}

	@Override
	public String getItem(int position) {
		return strings[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Button button;
		// A recycled view is reused only if it is a Button; typeface, colour and width are set
		// only on new buttons, and the text on every call.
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

	public StringsAdapter setStrings(String[] s) {
		// getCount and getItem read this array directly.
		this.strings = s;
		return this;
	}
}
