/*
 * Flattens a match list into rows. setMatches inserts an Integer round marker whenever a match's
 * round differs from the previous match's, so matches must arrive grouped by round, or a round
 * gets more than one header. getView builds header rows from tournamentroundrow and match rows
 * through the provider. Both kinds are inflated afresh each time. Only match rows are enabled. A
 * header's name counts the matches of that round across the whole list.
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
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.ui.MatchHistoryEntryViewProvider;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * The complete schedule of a league or KO tournament: a header row before each round, then its
 * matches, filled by MatchHistoryEntryViewProvider. GUITools.getTournamentRoundName names KO
 * rounds after the number of matches they hold. Match rows carry the match id (Long) under
 * TAGKEY_MATCH for the listener. The context must be a BaseKickitoutActivity.
 */
public class LeagueScheduleCompleteAdapter extends ArrayAdapter<Object> {

	private BaseKickitoutActivity activity;
	private final int layout;
	/** Match rows, and Integer rows for the round headers */
	private List<Object> rows = new ArrayList<Object>();
	/**
	 * Kept next to rows so roundName can count matches per round.
	 */
	private List<Match> matches = new ArrayList<Match>();
	private View.OnClickListener listener;
	private boolean ko = false;
	private boolean koRematch = false;

	public LeagueScheduleCompleteAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so only matches react to clicks.
		return rows.get(position) instanceof Match;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used, so a header view is never refilled as a match row or the other
		// way round.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object row = getItem(position);
		if (row instanceof Integer) {
			View v = inflater.inflate(R.layout.tournamentroundrow, null);
			GUITools.setTypefaceByTag(v);
			((TextView) v.findViewById(R.id.round)).setText(roundName((Integer) row));
			return v;
		}
		Match match = (Match) row;
		MatchHistoryEntryViewProvider provider = new MatchHistoryEntryViewProvider(activity, match);
		provider.setResource(layout);
		provider.setListener(listener);
		View v = provider.createView(inflater);
		// The id is stored as a Long so the listener can read it back with a cast.
		v.setTag(R.id.TAGKEY_MATCH, Long.valueOf(match.getId()));
		return v;
	}

	private String roundName(int round) {
		// For example, matches in rounds 1, 1 and 2 give round 1 a count of 2 and round 2 a count
		// of 1.
		int matchCount = 0;
		for (Match m : matches) {
			if (m.getRound() == round) matchCount++;
		}
		return GUITools.getTournamentRoundName(activity, matchCount, round, ko, false, koRematch);
	}

	public void setMatches(List<Match> matches) {
		this.matches = matches == null ? new ArrayList<Match>() : matches;
		List<Object> r = new ArrayList<Object>();
		Integer round = null;
		for (Match m : this.matches) {
			// For example, rounds 1, 1, 2 give the rows [1, match, match, 2, match]; rounds 1, 2,
			// 1 give a second header for round 1.
			if (round == null || m.getRound() != round) {
				round = m.getRound();
				r.add(round);
			}
			r.add(m);
		}
		// The rows are replaced wholesale, without a notify.
		rows = r;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setKo(boolean ko) {
		// ko and koRematch only change the header names.
		this.ko = ko;
	}

	public void setKoRematch(boolean koRematch) {
		this.koRematch = koRematch;
	}
}
