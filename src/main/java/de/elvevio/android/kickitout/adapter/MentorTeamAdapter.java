/*
 * Builds one row per mentor team from a list the caller owns, and MentorViewProvider lays out each
 * row. A single AnimatedButtonListener per row routes taps by view id: the invite button hides
 * itself at once and sends the invitation off the UI thread, the chat button opens the chat, and
 * any other tapped view opens the team. setMentors swaps in a new list and refreshes.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.MentorViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * The mentor teams, filled by MentorViewProvider: the emblem opens the team, the buttons invite it
 * as a buddy or open the chat with it. The context must be a BaseKickitoutActivity.
 */
public class MentorTeamAdapter extends ArrayAdapter<Team> {

	private BaseKickitoutActivity activity;
	private List<Team> mentors;

	public MentorTeamAdapter(Context context, List<Team> mentors) {
		super(context, R.layout.mentorlistrow);
		// The cast fails at construction if the context is not that activity, so misuse shows up
		// early.
		this.activity = (BaseKickitoutActivity) context;
		this.mentors = mentors;
	}

	@Override
	public int getCount() {
		return mentors.size();
	}

	@Override
	public Team getItem(int position) {
		return mentors.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click lambda below can capture this row's own team.
		final Team mentor = getItem(position);
		AnimatedButtonListener listener = new AnimatedButtonListener(activity, v -> {
			if (v.getId() == R.id.ButtonAddBuddy) {
				v.setVisibility(View.GONE);
				activity.executeInBackground(() -> activity.createNewBuddyInvitation(mentor.getId()));
			} else if (v.getId() == R.id.ButtonChatBuddy) {
				activity.showBuddyChat(mentor.getId(), mentor.getName());
			} else {
				activity.showOtherTeam(mentor.getId());
			}
		});
		View v = new MentorViewProvider(activity.getTeam(), mentor, listener)
				.createView((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		GUITools.setTypefaceByTag(v);
		return v;
	}

	public void setMentors(List<Team> mentors) {
		// A null list becomes empty, so getCount returns 0 rather than throwing.
		this.mentors = mentors == null ? new ArrayList<Team>() : mentors;
		notifyDataSetChanged();
	}
}
