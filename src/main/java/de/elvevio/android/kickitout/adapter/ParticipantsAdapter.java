/*
 * Builds participant rows over a list shared with the caller, reusing recycled rows. Each row
 * shows the team name, highlighted for the own team, and the strength, coloured against the
 * tournament maximum. It also loads the emblem asynchronously and sets the team id as a tag for
 * the click handler.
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

import java.util.List;

/**
 * The participants of a tournament: emblem, strength and name. A strength above the tournament's
 * maximum is shown in red. Rows carry the team id under TAGKEY_TEAM and go to the screen when it
 * is a View.OnClickListener. The caller changes the participants list directly.
 */
public class ParticipantsAdapter extends ArrayAdapter<Team> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private final List<Team> participants;
	private int tournamentMaxStrength;

	public ParticipantsAdapter(Context context, int layout, List<Team> participants, int tournamentMaxStrength) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
		this.participants = participants;
		this.tournamentMaxStrength = tournamentMaxStrength;
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public Team getItem(int position) {
		return participants.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			GUITools.setTypefaceByTag(v);
		}
		Team team = getItem(position);
		TextView name = (TextView) v.findViewById(R.id.team);
		name.setText(team.getName());
		// The own-team highlight needs a loaded team; without one, every name uses the normal
		// colour.
		name.setTextColor(activity.getTeam() != null && team.getId() == activity.getTeam().getId()
				? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT);
		TextView q = (TextView) v.findViewById(R.id.q);
		q.setText(Integer.toString(team.getQ()));
		// A maximum of 0 or less disables the check; e.g. with maximum 80, a team of strength 85
		// is red and one of 80 is not.
		q.setTextColor(tournamentMaxStrength > 0 && team.getQ() > tournamentMaxStrength
				? activity.getResources().getColor(R.color.kio_red) : GUITools.KIO_TEXTCOLOR_INT);
		((EmblemView) v.findViewById(R.id.emblem)).loadEmblemForTeamAsync(team.getId());
		v.setTag(R.id.TAGKEY_TEAM, team.getId());
		// The listener is set on every pass, so recycled rows and new rows behave alike.
		if (activity instanceof View.OnClickListener) {
			v.setOnClickListener((View.OnClickListener) activity);
		}
		return v;
	}

	/**
	 * Returns the live list, not a copy; changes made through it show after the next
	 * notifyDataSetChanged.
	 */
	public List<Team> getParticipants() {
		return participants;
	}

	/**
	 * Does not refresh the list; rows change colour only once they are redrawn.
	 */
	public void setTournamentMaxStrength(int tournamentMaxStrength) {
		this.tournamentMaxStrength = tournamentMaxStrength;
	}
}
