/*
 * Builds and fills a row for one clan member. createView inflates include_clan_member, scales it
 * and fills it. fillView applies the background colour and the team name, highlighted via HTML for
 * the founder. It then writes the clan score, loads the emblem asynchronously and sets the flag
 * when a country code exists. The name and the emblem share the click listener, and the emblem
 * carries the team id under TAGKEY_TEAM.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

public class ClanMemberViewProvider extends ViewProvider {

	private boolean showCheckbox;
	private boolean showButtons;
	private View.OnClickListener listener;
	/**
	 * Defaults to transparent; it is only applied in fillView, so setBackgroundColor must be
	 * called before the view is filled.
	 */
	private int backgroundColor = Color.TRANSPARENT;
	private Team team;
	private final boolean isFounder;

	public ClanMemberViewProvider(Team team, boolean isFounder, View.OnClickListener listener) {
		this.team = team;
		this.isFounder = isFounder;
		this.listener = listener;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.include_clan_member, null);
		GUITools.scaleViewAndChildren(view);
		fillView(view);
		return view;
	}

	@Override
	public void fillView(View view) {

		GUITools.setTypefaceByTag(view);

		view.setBackgroundColor(backgroundColor);

		final long teamId = team.getId();

		TextView tvTeamName = (TextView) view.findViewById(R.id.teamname);
		// The founder's name is wrapped in a highlight font tag and rendered through
		// Html.fromHtml; other names are set as plain text.
		tvTeamName.setText(isFounder ? Html.fromHtml(GUITools.addFontTagHighlight(team.getName())) : team.getName());
		tvTeamName.setOnClickListener(listener);

		TextView tvPrestige = (TextView) view.findViewById(R.id.prestige);
		tvPrestige.setText(Integer.toString(team.getClanScore()));

		EmblemView emblemView = (EmblemView) view.findViewById(R.id.emblem);
		emblemView.setOnClickListener(listener);
		emblemView.loadEmblemForTeamAsync(teamId);
		emblemView.setTag(R.id.TAGKEY_TEAM, teamId);

		// flag
		String flagName = team.get("countryCode");
		// Without a country code the flag image is not touched.
		if (flagName != null) {
			ImageView flagView = (ImageView) view.findViewById(R.id.ImageViewFlag);
			flagView.setImageDrawable(ViewProvider.getDrawable(flagName));
		}

	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
