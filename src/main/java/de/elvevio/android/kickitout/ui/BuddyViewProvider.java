/*
 * Fills an existing buddy list row; createView always throws. It writes the team name and an info
 * line built from the friendship start, online state and playing state. It loads the emblem and
 * sets the optional checkbox, which is backed by the BuddiesCache singleton. It also sets the flag
 * and the remove, play and chat buttons. Every clickable view gets the buddy's team id under
 * TAGKEY_TEAM, so the one shared listener can tell which buddy was clicked. Play availability is
 * read from the GameState and MyPlayersHolder singletons.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

import java.util.Date;

public class BuddyViewProvider extends ViewProvider {

	private View.OnClickListener listener;
	private TeamBuddy buddy;
	private final Team myTeam;
	private boolean showCheckbox;
	private boolean showButtons;

	public BuddyViewProvider(Team myTeam, TeamBuddy buddy, boolean showCheckbox, boolean showButtons,
			View.OnClickListener listener) {
		this.myTeam = myTeam;
		this.buddy = buddy;
		this.showCheckbox = showCheckbox;
		this.showButtons = showButtons;
		this.listener = listener;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	@Override
	public void fillView(View view) {

		GUITools.setTypefaceByTag(view);

		final long buddyTeamId = buddy.getBuddyId();
		TextView tvBuddyName = (TextView) view.findViewById(R.id.buddyteamname);
		tvBuddyName.setText(buddy.getBuddyTeamName());

		TextView tvInfoline = (TextView) view.findViewById(R.id.buddyinfoline);
		// "started" is parsed as epoch milliseconds and formatted in the default locale; a missing
		// value leaves the line empty.
		tvInfoline.setText(buddy.get("started") == null ? ""
				: (getString(R.string.buddiesSince) + ": " + (new Date(Long.parseLong(buddy.get("started"))))
						.toLocaleString()));

		// parseBoolean gives false for null or for anything other than "true", ignoring case.
		boolean isOnline = Boolean.parseBoolean(buddy.get("friendOnline"));
		if (isOnline) {
			tvInfoline.setText(tvInfoline.getText() + " (online)");
		}

		if (buddy.isPlaying()) {
			tvInfoline.setText(tvInfoline.getText() + " (" + getString(R.string.playing) + ")");
		}

		EmblemView emblemView = (EmblemView) view.findViewById(R.id.emblem);
		emblemView.setOnClickListener(listener);
		emblemView.loadEmblemForTeamAsync(buddyTeamId);
		emblemView.setTag(R.id.TAGKEY_TEAM, buddyTeamId);

		// check/uncheck buddy
		final CheckBox cbBuddyChecked = (CheckBox) view.findViewById(R.id.checkbox);
		cbBuddyChecked.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
		if (showCheckbox) {
			// The cache is keyed by int, so the long id is narrowed here and again in the
			// listener.
			cbBuddyChecked.setChecked(BuddiesCache.getInstance().isBuddyChecked((int) buddyTeamId));
			cbBuddyChecked.setTag(buddy);
			// undo the check if no further buddy may be checked
			cbBuddyChecked.setOnClickListener(v -> {
				// The buddy is read from the tag rather than captured, so the listener acts on
				// whichever buddy last filled this checkbox.
				TeamBuddy teamBuddy = (TeamBuddy) v.getTag();
				CheckBox checkbox = (CheckBox) v;
				if (checkbox.isChecked()) {
					// The click has already toggled the box; when the cache refuses another check,
					// the box is reverted to unchecked.
					if (BuddiesCache.getInstance().canCheckAnother())
						BuddiesCache.getInstance().checkBuddy((int) teamBuddy.getBuddyId());
					else
						checkbox.setChecked(false);
				} else {
					BuddiesCache.getInstance().uncheckBuddy((int) teamBuddy.getBuddyId());
				}
			});

		}

		// flag
		String flagName = buddy.get("countryCode");
		if (flagName != null) {
			ImageView flagView = (ImageView) view.findViewById(R.id.ImageViewFlag);
			flagView.setImageDrawable(ViewProvider.getDrawable(flagName));
		}

		// remove button
		View buttonRemoveBuddy = view.findViewById(R.id.ButtonRemoveBuddy);
		buttonRemoveBuddy.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		buttonRemoveBuddy.setTag(R.id.TAGKEY_TEAM, buddyTeamId);
		buttonRemoveBuddy.setOnClickListener(listener);

		// play button
		View buttonPlayBuddy = view.findViewById(R.id.ButtonPlayBuddy);
		// The team counts as ready only with exactly 11 set-up players.
		boolean myTeamReady = MyPlayersHolder.getInstance().countSetupPlayers() == 11;
		buttonPlayBuddy.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		buttonPlayBuddy.setTag(R.id.TAGKEY_TEAM, buddyTeamId);

		final GameState gameState = GameState.getInstance();
		// This flag is true when playing must be blocked, and the button is enabled with its
		// negation. The blocking cases are: the buddy is playing, is offline, a friendly lock is
		// running, an unplayed current match exists, a friendly is being offered, the team is not
		// ready, or an invite went out within the last 20000 ms. An invite sent 5 s ago blocks the
		// button for 15 s more.
		boolean enabled = buddy.isPlaying() || !isOnline || gameState.getLeagueFriendlyLockMinutes() > 0
				|| ((gameState.getCurrentMatch() != null && !gameState.getCurrentMatch().isPlayed()))
				|| gameState.isCurrentlyOfferingFriendly() || !myTeamReady
				|| gameState.lastBuddyInvite + 20000L > System.currentTimeMillis();
		buttonPlayBuddy.setEnabled(!enabled);
		// The listener is only attached when playing is allowed.
		if (!enabled) {
			buttonPlayBuddy.setOnClickListener(listener);
		}

		// chat button
		boolean newChat = GameState.getInstance().getNewBuddyChats().contains(buddy.getBuddyId());
		ImageView ivChat = (ImageView) view.findViewById(R.id.ButtonChatBuddy);
		ivChat.setImageResource(newChat ? R.drawable.btn_buddy_chat_new : R.drawable.btn_buddy_chat);
		if (newChat) {
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.pump_size);
			ivChat.startAnimation(anim);
		}
		ivChat.setTag(R.id.TAGKEY_TEAM, buddyTeamId);
		ivChat.setOnClickListener(listener);

	}

}
