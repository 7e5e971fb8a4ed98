/*
 * Adapts a caller-supplied list of TeamBuddy objects to list rows. getView reuses or inflates the
 * row layout and hands it to a new BuddyViewProvider, together with the activity's team, the two
 * display flags and a click callback bound to that row's buddy. onRowClick routes the click by
 * view id: chat and team views open at once, while the friendly invitation and the removal run in
 * the background. Any other id is passed to the activity, cast to View.OnClickListener. The list
 * is held by reference, and setBuddies does not notify, so callers must call notifyDataSetChanged
 * themselves.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.tools.DialogTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Buddy rows, filled by BuddyViewProvider, with the chat, friendly and remove buttons or the
 * checkboxes for choosing buddies. The row's buttons act here; other clicks go to the screen, which
 * must be a BaseKickitoutActivity implementing View.OnClickListener.
 */
public class BuddyAdapter extends ArrayAdapter<TeamBuddy> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<TeamBuddy> buddies;
	private boolean showButtons = true;
	private boolean showCheckboxes = false;

	public BuddyAdapter(Context context, int layout, List<TeamBuddy> buddies) {
		// The list is not given to super; getCount and getItem are overridden to read buddies
		// instead, so ArrayAdapter's own add or remove methods would not change what is shown.
		super(context, layout);
		// Throws ClassCastException if the context is not a BaseKickitoutActivity.
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
		// Stored as given. Unlike setBuddies, null is not replaced here, so the caller must pass a
		// list.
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
			// Inflated only when no recycled row is offered; a recycled row is refilled by the
			// provider below.
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		}
		TeamBuddy buddy = getItem(position);
		// A new provider is built on every bind, and the lambda captures this position's buddy, so
		// a recycled row's clicks go to the buddy it currently shows.
		new BuddyViewProvider(activity.getTeam(), buddy, showCheckboxes, showButtons, b -> onRowClick(b, buddy)).fillView(v);
		return v;
	}

	/** the row's buttons: chat, the buddy's team, a friendly invitation, removal; others go to the screen */
	private void onRowClick(View v, TeamBuddy buddy) {
		// The same buddy id serves as chat partner, as the team shown by showOtherTeam and as the
		// key for TeamsCache.
		long id = buddy.getBuddyId();
		if (v.getId() == R.id.ButtonChatBuddy) {
			activity.showBuddyChat(id, buddy.getBuddyTeamName());
		} else if (v.getId() == R.id.emblem) {
			activity.showOtherTeam(id);
		} else if (v.getId() == R.id.ButtonPlayBuddy) {
			// The server call and the cache lookup run off the UI thread; only the resulting
			// dialog is posted back with runOnUiThread.
			activity.executeInBackground(() -> {
				int res = activity.inviteBuddyForFriendly(id);
				Team t = TeamsCache.getInstance().getTeamNow(id);
				activity.runOnUiThread(() -> {
					// Success needs both a positive result and a cached team: with res 1 but no
					// team in TeamsCache, the warning is shown.
					if (res > 0 && t != null) DialogTools.showBuddyInvitation(activity, t, true);
					else DialogTools.showWarning(activity, activity.getString(R.string.warn_inviteBuddyForFriendlyFailed));
				});
			});
		} else if (v.getId() == R.id.ButtonRemoveBuddy) {
			// The removal only happens after the user confirms; the null argument gives the "no"
			// answer no action. After the cache drops the buddy, updateAsync refreshes the screen.
			DialogTools.showYesNoDialog(activity, activity.getString(R.string.reallyRemoveBuddy), y -> activity.executeInBackground(() -> {
				BuddiesCache.getInstance().removeBuddy(id);
				activity.updateAsync();
			}), null);
		} else {
			((View.OnClickListener) activity).onClick(v);
		}
	}

	public void setBuddies(List<TeamBuddy> buddies) {
		// Null becomes an empty list so getCount cannot fail; the list is not refreshed here.
		this.buddies = buddies == null ? new ArrayList<TeamBuddy>() : buddies;
	}

	public void setShowButtons(boolean showButtons) {
		// Takes effect on the next getView, since the flag is only passed to new providers.
		this.showButtons = showButtons;
	}

	public void setShowCheckboxes(boolean showCheckboxes) {
		this.showCheckboxes = showCheckboxes;
	}
}
