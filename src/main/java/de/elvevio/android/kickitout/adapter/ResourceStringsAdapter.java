/*
 * Shows a list of string resource ids as styled buttons, resolving each id to its text when asked.
 * A setter must run before the adapter is used, because getCount and getItem read the id list it
 * stores; both setters return the adapter so they can be chained after the constructor.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class ResourceStringsAdapter extends ArrayAdapter<String> {

	private List<Integer> stringIds;
	private Context mContext;

	public ResourceStringsAdapter(Context context,
			int textViewResourceId) {
		super(context, textViewResourceId);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// stringIds stays null until setStringIds is called.
		return stringIds.size();
	}

	@Override
	public String getItem(int position) {
		// The resource is resolved again on every call, so the text follows the current resources.
		return getContext().getResources().getString(stringIds.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Button button;
		if(convertView!=null && (convertView instanceof Button)){
			button = (Button) convertView;
		}
		else{
			button = new Button(mContext);
			GUITools.setTypeface(button, mContext.getAssets());
			button.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
			button.setMinimumWidth(40);
			// New buttons are scaled once, when created; reused buttons only get new text.
			GUITools.scaleViewAndChildren(button);
		}
		button.setText(getItem(position));
		return button;
	}

	public ResourceStringsAdapter setStringIds(List<Integer> stringIds) {
		this.stringIds = stringIds;
		return this;
	}

	/**
	 * The array is copied into a new list, boxing each id, so later changes to the array do not
	 * reach the adapter.
	 */
	public ResourceStringsAdapter setStringIds(int[] arr) {
		this.stringIds = new ArrayList<Integer>();
		for(int ia:arr){
			this.stringIds.add(ia);
		}
		return this;
	}
}
