/*
 * Fills a compact match-history row with the match type, both team names and the result. A team
 * name is highlighted when it is the activity's current team, and a "?" placeholder appears when
 * the team is unknown. Whenever a team is missing or still named "?", the provider records that a
 * refresh is needed, and callers can read this through getRefreshNeeded. The layout defaults to
 * matchrow_small and can be changed with setResource before createView. The row's tag is the Match
 * itself, so the shared listener can identify the clicked match.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.tools.GUITools;

public class MatchHistoryEntryViewProvider extends ViewProvider {

	/**
	 * Once set to true by any fillView call, this flag is never reset here.
	 */
	private boolean mRefreshNeeded = false;
	private int resource = R.layout.matchrow_small;
	private final Match match;
	private final BaseKickitoutActivity activity;
	private View.OnClickListener listener;

	public boolean getRefreshNeeded() {
		return mRefreshNeeded;
	}
	
	public MatchHistoryEntryViewProvider(BaseKickitoutActivity activity, Match match) {
		this.activity = activity;
		this.match = match;
	}

	@Override
	public View createView(LayoutInflater vi) {
		View v = vi.inflate(resource, null);
		GUITools.scaleViewAndChildren(v);
		this.fillView(v);
		return v;
	}

	@Override
	public void fillView(View v) {
        GUITools.setTypefaceByTag(v);
        TextView tt = ((TextView) v.findViewById(R.id.TextViewTournamentMatchT1));
        String mt = match.getMatchType();
        // When the activity reports isKng, a "T" match type is displayed as "L".
        if(activity.isKng()&&"T".equalsIgnoreCase(mt)){
        	mt="L";
        }
        tt.setText(mt+" ");

        String team1 = null;
        Team t1 = activity.getTeam1(match);
        team1 = (t1 == null) ? "?" : t1.getName();
        TextView tv_team1 = ((TextView) v.findViewById(R.id.TextViewTournamentMatchTeam1));
        // The name is highlighted only when the team's id matches the activity's current team; a
        // null team is never highlighted.
        if (t1!=null&&(t1.getId() == activity.getTeam().getId())) {
            tv_team1.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
        }else {
        	tv_team1.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        }
        tv_team1.setText(team1);

        String team2 = null;
        Team t2 = activity.getTeam2(match);
        team2 = (t2 == null) ? "?" : t2.getName();
        TextView tv_team2 = ((TextView) v.findViewById(R.id.TextViewTournamentMatchTeam2));
        if (t2!=null&&t2.getId() == activity.getTeam().getId()) {
            tv_team2.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
        }else {
        	tv_team2.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        }
        tv_team2.setText(team2);
        
        // A refresh is needed when either team is missing or its name is still the "?"
        // placeholder.
        if(t1 == null || t2 == null || "?".equals(t1.getName())|| "?".equals(t2.getName())) {
        	mRefreshNeeded = true;
        }
        String result;
        if (match.isPlayed()) {
            result = " " + match.getResult();
        }else {
        	// Unplayed matches show a colon with spaces as a placeholder where the score would go.
        	result = "  : ";
        }
        TextView tv_result = ((TextView) v.findViewById(R.id.TextViewTournamentMatchResult));
        tv_result.setText(result);
        
		v.setTag(match);
		v.setOnClickListener(listener);

	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}
	
	
}
