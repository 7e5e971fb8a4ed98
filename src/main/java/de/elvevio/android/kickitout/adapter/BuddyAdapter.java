package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Buddy rows, filled by BuddyViewProvider, with the chat, friendly and remove buttons or the
 * checkboxes for choosing buddies. The buttons carry the buddy's team id under TAGKEY_TEAM and go
 * to the screen, which must be a BaseKickitoutActivity implementing View.OnClickListener.
 */
public class BuddyAdapter extends ArrayAdapter<TeamBuddy> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<TeamBuddy> buddies;
	private boolean showButtons = true;
	private boolean showCheckboxes = false;

	public BuddyAdapter(Context context, int layout, List<TeamBuddy> buddies) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
		this.buddies = buddies;
	}

	@Override
	public int getCount() {
		return buddies.size();
	}

	@Override
	public TeamBuddy getItem(int position) {
		return buddies.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		}
		new BuddyViewProvider(activity.getTeam(), getItem(position), showCheckboxes, showButtons,
				(View.OnClickListener) activity).fillView(v);
		return v;
	}

	public void setBuddies(List<TeamBuddy> buddies) {
		this.buddies = buddies == null ? new ArrayList<TeamBuddy>() : buddies;
	}

	public void setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
	}

	public void setShowCheckboxes(boolean showCheckboxes) {
		this.showCheckboxes = showCheckboxes;
	}
}
