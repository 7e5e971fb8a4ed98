package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TournamentsViewProvider;
import de.elvevio.android.tools.DialogTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tournament lounge, one tile per tournament filled by TournamentsViewProvider, in the
 * provider's order unless a comparator is given. The signup button registers the team; the screen
 * then moves on to the tournament on its next update. The context must be a BaseKickitoutActivity.
 */
public class TournamentListAdapter extends ArrayAdapter<Tournament> implements View.OnClickListener {

	private BaseKickitoutActivity activity;
	private List<Tournament> tournaments;
	private int teamQ;

	public TournamentListAdapter(Context context, List<Tournament> tournaments, int teamQ) {
		super(context, R.layout.tournament_tile);
		this.activity = (BaseKickitoutActivity) context;
		this.tournaments = tournaments;
		this.teamQ = teamQ;
	}

	/** pass-only tournaments and those with a bonus */
	public static boolean isImportant(Tournament t) {
		return t.needsPass() || t.getBonus() > 0;
	}

	@Override
	public int getCount() {
		return tournaments.size();
	}

	@Override
	public Tournament getItem(int position) {
		return tournaments.get(position);
	}

	private TournamentsViewProvider provider(Tournament t) {
		TournamentsViewProvider p = new TournamentsViewProvider(activity, activity.getTeam(), t, R.layout.tournament_tile, teamQ);
		p.setListener(this);
		return p;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TournamentsViewProvider p = provider(getItem(position));
		if (convertView == null) {
			return p.createView((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		p.fillView(convertView);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonSignupTournament) {
			final int tournamentId = (Integer) v.getTag(R.id.TAGKEY_ID);
			activity.executeInBackground(() -> signup(tournamentId));
		}
	}

	/** registers the team for the tournament; call it off the UI thread */
	public void signup(int tournamentId) {
		final boolean ok = activity.registerForTournament(tournamentId) > 0;
		activity.runOnUiThread(() -> {
			if (ok) {
				activity.updateAsync();
			} else {
				DialogTools.showWarning(activity, activity.getString(R.string.warn_signupfailed));
			}
		});
	}

	public void setTeamQ(int teamQ) {
		this.teamQ = teamQ;
	}

	public void setTournaments(List<Tournament> tournaments, Comparator<Tournament> comparator) {
		List<Tournament> sorted = new ArrayList<Tournament>(tournaments);
		if (activity.getTeam() != null || comparator != null) {
			Collections.sort(sorted, comparator != null ? comparator : provider(null));
		}
		this.tournaments = sorted;
		notifyDataSetChanged();
	}
}
