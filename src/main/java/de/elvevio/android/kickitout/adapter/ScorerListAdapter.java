/*
 * Binds Scorer entries to rows inflated from scorerlistrow, showing the face, name with initial
 * and age, team name and goal count. The list given to the constructor is read directly by
 * getCount and getView, and setScorer swaps it and redraws. The team name is highlighted when the
 * scorer's team id equals the id of the activity's current team.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.List;

public class ScorerListAdapter extends ArrayAdapter<Scorer> {

	private List<Scorer> scorer;
	private BaseKickitoutActivity activity;
	private Handler handler = new Handler();

	public ScorerListAdapter(BaseKickitoutActivity activity, int textViewResourceId, int playernameresource, List<Scorer> scorer) {
		// playernameresource goes only to ArrayAdapter; getView below builds every row itself.
		super(activity, textViewResourceId, playernameresource, scorer);
		this.scorer = scorer;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return scorer.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This placeholder is always replaced, either by a fresh inflation or by the recycled row.
		View v = new View(activity);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.scorerlistrow, null);
			// Scaling happens only once per inflated row, while the typeface is applied on every
			// bind.
			GUITools.scaleViewAndChildren(v);
		} else {
			v = convertView;
		}
		GUITools.setTypefaceByTag(v);

		final Scorer p = scorer.get(position);
		if (p != null) {
			// set face
			String shirtColor = p.get("color1");
			String numberColor = p.get("color2");
			ImageView face = (ImageView)v.findViewById(R.id.face);
			face.setTag(R.id.TAGKEY_PLAYER, p.getId());
			// For "GOAL" the colour arguments are passed in the opposite order to other positions.
			if ("GOAL".equals(p.getPlayerPosition())) {
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), numberColor, shirtColor);
			} else {
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), shirtColor, numberColor);
			}

			String n = "";
			TextView header = (TextView) v.findViewById(R.id.playerheader);
			String firstname = p.get("firstname");
			// Example: name "Doe", firstname "John", age 30 gives "Doe, J. (30)"; without a
			// firstname it gives "Doe. (30)".
			if(firstname!=null && firstname.length()>0)
				n = p.get("name")+", "+firstname.substring(0,1)+". ("+p.get("age")+")";
			else
				n = p.get("name")+". ("+p.get("age")+")";
			// Plain setText here, so the name is shown as text and not parsed as HTML.
			header.setText(n);

			TextView addinfo=(TextView) v.findViewById(R.id.playeraddinfo);
			addinfo.setText(p.get("teamName"));
			// activity.getTeam() must be non-null here; a match of team ids chooses the highlight
			// colour, any other team the normal text colour.
			addinfo.setTextColor(p.getTeamId()==activity.getTeam().getId()?GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT:GUITools.KIO_TEXTCOLOR_INT);

			TextView goals=(TextView) v.findViewById(R.id.goals);
			// The goals field gets its typeface set directly on each bind, besides the tag-based
			// typeface above.
			GUITools.setTypeface(goals, activity.getAssets());
			// The goal count is shown as the stored string, with no formatting.
			goals.setText(p.get("scorergoals"));
		}
		return v;
	}

	public void setScorer(List<Scorer> scorer) {
		// Replaces the list that getCount and getView read, then redraws.
		this.scorer=scorer;
		notifyDataSetChanged();
	}
}
