/*
 * Offers four prospect choices as buttons labelled "", "+", "++" and "+++", each paired by index
 * with the value -1, 1, 2 or 3. getPlusSigns maps a chosen position to its value, and signsToPos
 * maps a value back to its position.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

public class ProspectsAdapter extends ArrayAdapter<String> {

	/**
	 * labels and signs are parallel arrays: index i of one belongs to index i of the other.
	 */
	private static final String[] labels = new String[]{
			"",
			"+",
			"++",
			"+++"
	};

	private static final int[] signs = new int[]{
			-1,
			+1,
			+2,
			+3
	};

	/**
	 * Returns the index of the value in signs, e.g. 2 gives position 2; a value not in the table
	 * falls back to position 0, the empty label.
	 */
	public static int signsToPos(int sign) {
		for(int i=0;i<signs.length;i++)
			if(sign == signs[i])
				return i;

		return 0;
	}

	private Context mContext;

	public ProspectsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public String getItem(int position) {
		return labels[position];
	}

	public int getPlusSigns(int position) {
		return signs[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Button button;
		// A recycled view is reused only if it is a Button; typeface, colour and width are set
		// only on new buttons, while text is set on every call.
		if(convertView!=null && (convertView instanceof Button)){
			button = (Button) convertView;
		}
		else{
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			button.setMinimumWidth(40);
		}
		button.setText(labels[position]);
		return button;
	}
}
