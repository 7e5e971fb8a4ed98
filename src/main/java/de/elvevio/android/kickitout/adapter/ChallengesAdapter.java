/*
 * Shows a list of Challenge objects set through setChallenges. getView inflates a row only when
 * none is recycled, then sets the image, title and progress text on every bind. A challenge at 100
 * percent or more gets the trophy image instead of the plain challenge image.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * Challenge rows on the main page: description, progress and reward. The context must be a
 * BaseKickitoutActivity.
 */
public class ChallengesAdapter extends ArrayAdapter<Challenge> {

	private BaseKickitoutActivity activity;
	private final int layout;
	/**
	 * Starts empty so the list can be shown before setChallenges is called.
	 */
	private List<Challenge> challenges = new ArrayList<Challenge>();

	public ChallengesAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return challenges.size();
	}

	@Override
	public Challenge getItem(int position) {
		return challenges.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			// Typefaces are applied only to a freshly inflated row; a recycled row keeps them.
			GUITools.setTypefaceByTag(v);
		}
		// The text is built as HTML. For example, a value of 3, a target of 10 and a
		// calcPercentage of 30 give "3/10 (30%)", then the bold reward label and the localized
		// award description.
		Challenge c = getItem(position);
		((ImageView) v.findViewById(R.id.image)).setImageResource(c.calcPercentage() >= 100 ? R.drawable.kio_champion_trophy : R.drawable.challenge);
		((TextView) v.findViewById(R.id.title)).setText(c.get("description"));
		((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(c.getValue() + "/" + c.getTarget() + " (" + c.calcPercentage()
				+ "%) <b>" + activity.getString(R.string.reward) + "</b>: " + GUITools.getLocalizedChallengeAwardDescription(activity, c)));
		return v;
	}

	public void setChallenges(List<Challenge> challenges) {
		this.challenges = challenges == null ? new ArrayList<Challenge>() : challenges;
		// Null becomes an empty list, and the list is redrawn right away.
		notifyDataSetChanged();
	}
}
