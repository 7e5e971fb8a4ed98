/*
 * Shows the teams of one top list in the given order, reusing recycled rows. The list type picks,
 * through VALUE_COLUMNS, which team field fills the value column; types not in the map leave it
 * blank. Each row also gets its place, the name highlighted for the own team, the emblem loaded
 * asynchronously, the team id tag, the shared click listener and the marker from
 * ClansAdapter.markRow. The setters only store values, so the caller refreshes afterwards.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of one top list (a type of Settings.TOP_LIST_TYPES): place, emblem, team name and, for the
 * lists ranked by a team value, that value. Rows carry the team id under TAGKEY_TEAM for the click
 * listener; every other row is marked, starting with the marker offset. The context must be a
 * BaseKickitoutActivity.
 */
public class TopListAdapter extends ArrayAdapter<Team> {

	/** the team column that each value-ranked list shows */
	private static final Map<String, String> VALUE_COLUMNS = new HashMap<String, String>();
	static {
		// Keys are list types and values are Team field names; most are the same, but e.g.
		// "last_strength" shows the team's "q" field.
		VALUE_COLUMNS.put("prestige", "prestige");
		VALUE_COLUMNS.put("matches", "matches");
		VALUE_COLUMNS.put("prestige_season", "prestigeSeason");
		VALUE_COLUMNS.put("matches_season", "matchesSeason");
		VALUE_COLUMNS.put("last_strength", "q");
		VALUE_COLUMNS.put("stars", "stars");
	}

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<Team> topList = new ArrayList<Team>();
	private String topListType;
	private View.OnClickListener onClickListener;
	private int markerOffset = 0;

	public TopListAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return topList.size();
	}

	@Override
	public Team getItem(int position) {
		return topList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			GUITools.setTypefaceByTag(v);
		}
		Team team = getItem(position);
		((TextView) v.findViewById(R.id.toplistPlace)).setText((position + 1) + ".");
		TextView name = (TextView) v.findViewById(R.id.toplistteamname);
		name.setText(team.getName());
		name.setTextColor(activity.getTeam() != null && team.getId() == activity.getTeam().getId()
				? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT);
		// A null or unmapped type yields no column, and the value text is cleared so a recycled
		// row shows no stale number.
		String column = VALUE_COLUMNS.get(topListType);
		((TextView) v.findViewById(R.id.toplistValue)).setText(column == null ? "" : team.get(column));
		((EmblemView) v.findViewById(R.id.emblem)).loadEmblemForTeamAsync(team.getId());
		v.setTag(R.id.TAGKEY_TEAM, team.getId());
		v.setOnClickListener(onClickListener);
		ClansAdapter.markRow(v, position, markerOffset);
		return v;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setTopList(List topList) {
		// Raw type, so lists of any declared element type can be passed; elements are still used
		// as Team, so each must be one.
		this.topList = topList == null ? new ArrayList<Team>() : topList;
	}

	public void setTopListType(String topListType) {
		this.topListType = topListType;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setMarkerOffset(int markerOffset) {
		this.markerOffset = markerOffset;
	}
}
