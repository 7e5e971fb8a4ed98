/*
 * Shows the player's buddy teams as tiles and handles what can be done with a buddy: open its team
 * info, chat, invite it to a friendly match, remove it, or find a new buddy by team name and send
 * an invitation. Tile buttons identify their team through a Long stored under the TAGKEY_TEAM view
 * tag, and onClick dispatches on the view id. update() reloads the buddies list from BuddiesCache
 * and updateUI() turns that list into tiles, so the list must be filled before the view is
 * rebuilt. Network calls and cache changes run through executeInBackground, and view work is
 * posted back with runOnUiThread.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class BuddyFragment extends BaseKickitoutFragment implements OnClickListener, OnStringChangeListener {
	

	private List<TeamBuddy> buddies;

	@Override
	public void onClick(View v) {
		// The checks are separate ifs rather than else-ifs, so each view id is tested on every
		// click; each handler expects a Long under TAGKEY_TEAM.
		if (v.getId()==R.id.ButtonRemoveBuddy) {
			removeBuddy((Long)v.getTag(R.id.TAGKEY_TEAM));
		}
		if (v.getId()==R.id.emblem) {
			Bundle arguments = new Bundle();
			// The tag is unboxed to long and then narrowed to int because the teamId argument is
			// stored as an int.
			arguments.putInt("teamId", (int)(long)(Long)v.getTag(R.id.TAGKEY_TEAM));
			myActivity.activateFragment(TeamInfoFragment.class, arguments);
		}
		if (v.getId()==R.id.ButtonPlayBuddy) {
			playBuddy((Long)v.getTag(R.id.TAGKEY_TEAM));
		}
		if (v.getId()==R.id.ButtonChatBuddy) {
			long teamId = (Long)v.getTag(R.id.TAGKEY_TEAM);
			// The chat title is the cached team's name, and getCachedTeam's result is used without
			// a null check.
			myActivity.showBuddyChat(teamId, TeamsCache.getInstance().getCachedTeam(teamId).getName());
		}
		if (v.getId()==R.id.ButtonAddBuddy) {
			DialogTools.showSearchTeamDialog(myActivity, this);
		}
		if (v.getId()==R.id.btnRemoveInactive) {
			// Only the "yes" choice gets a listener; answering no does nothing.
			DialogTools.showYesNoDialog(myActivity, getString(R.string.reallyRemoveInactiveBuddies), new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DialogTools.doWithProgressDialog(myActivity, getString(R.string.waitforserver), new Runnable() {
						public void run() {
							BuddiesCache.getInstance().removeInactiveBuddies();
							update();
						}
					});
				}
			}, null);
		}
	}
	
	
	/**
	 * On a connectivity failure the error is shown and null is returned, so callers cannot tell it
	 * apart from a name with no matching team.
	 */
	private Team findTeamByName(String name) {
		try {
			return TeamCsvWebservice.getInstance().findTeamByName(name);
		} catch (ConnectivityException e) {
			showError(R.string.warn_connectivity);
		}
		return null;
	}
	
	private void playBuddy(final long buddyId) {
		// Invitations are throttled to one per 20 seconds (1000*20 ms). For example, after an
		// invite at 100000 ms, a click at 115000 is ignored (100000 < 95000 is false), while one
		// at 125000 goes through. The timestamp is set before the request, so a failed invite
		// still starts the window.
		if (myActivity.getGameState().lastBuddyInvite == 0 || myActivity.getGameState().lastBuddyInvite<System.currentTimeMillis()-1000*20) {
			myActivity.getGameState().lastBuddyInvite = System.currentTimeMillis();
			showProgress();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// A positive result from inviteBuddy counts as success and queues
						// WAIT_FOR_FRIENDLY; zero or a negative value shows the failure warning.
						if (MatchCsvWebservice.getInstance().inviteBuddy(LoginTokenProvider.get(), buddyId)>0) {
							EventMessageQueue.getInstance().enqueue(EventType.WAIT_FOR_FRIENDLY);
						} else {
							showError(R.string.warn_inviteBuddyForFriendlyFailed);
						}
						myActivity.runOnUiThread(new Runnable() {
							public void run() {
								updateUI();
								hideProgress();
							};
						});
						
					} catch (ConnectivityException e) {
						showError(R.string.warn_connectivity);
					}
				}
			});
		}
	}
	
	/**
	 * Removal happens only after the user confirms; the cache is changed in the background, and
	 * then update() reloads the list.
	 */
	private void removeBuddy(final long buddyId) {
		DialogTools.showYesNoDialog(myActivity, getString(R.string.reallyRemoveBuddy), new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showProgress();
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						BuddiesCache.getInstance().removeBuddy(buddyId);
						update();
					}
				});
			}
		}, null);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Only the add and remove-inactive buttons are wired here; the tile buttons get their
    	// listeners in updateUI.
    	View view = setupLayout(inflater, R.layout.fragment_buddies, container);
		view.findViewById(R.id.ButtonAddBuddy).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		view.findViewById(R.id.btnRemoveInactive).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		return view;
	}


	@Override
	public void onChangeString(final String search) {	
		// The length is checked after trimming, so "  ab  " counts as two characters and is
		// ignored, but the untrimmed text is what gets searched.
		if (search.trim().length()<3) {
			return; // no less than 3 chars
		}
		
		executeInBackground(new Runnable() {
			@Override
			public void run() {
				final Team newFriend = findTeamByName(search);
				// The found-buddy dialog appears only for a team that was found, is not the
				// player's own team and has not been invited yet. Every other case, including the
				// own team, falls through to the "not found" message, with "$n" replaced by the
				// search text.
				if (newFriend!=null && !newFriend.equals(MyTeamHolder.getInstance().getCachedTeam()) && !BuddiesCache.getInstance().hasInvitedAsBuddy(newFriend.getId())) {
					myActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DialogTools.showFoundBuddyDialog(myActivity, newFriend, new OnLongChangeListener() {
								@Override
								public void onChangeLong(final long teamIdFriend) {
									Log.d("KiO", "inviting team as buddy: "+teamIdFriend);
									executeInBackground(new Runnable() {
										public void run() {
											try {
												// The cache is told about the invitation only when
												// the server returns true, so hasInvitedAsBuddy
												// blocks a second offer only after a confirmed send.
												if (TeamCsvWebservice.getInstance().sendBuddyInvitation(LoginTokenProvider.get(), teamIdFriend)) {
													BuddiesCache.getInstance().notifyInvitedAsBuddy(teamIdFriend);
												}
											} catch (ConnectivityException e) {
												showError(R.string.warn_connectivity);
											}
										}
									});
								}
							});
						}
					});
					
				} else {
					String message = getString(R.string.teamNotFound);
					message = message.replace("$n", search);
					showTextEvent(message);
				}
			}
		});
	};
	
	
	@Override
	public void onNotificationMessage(Message message) {
		// Messages are ignored when there is no activity.
		if (myActivity==null) {
			return;
		}
		
		// RELOAD_BUDDIES triggers an asynchronous reload, and every message is still passed to the
		// base class.
		if (message.what == EventType.RELOAD_BUDDIES) {
			updateAsync();
		} 
		
		super.onNotificationMessage(message);
	}
	
	
	
	@Override
	protected void update() {
		buddies=BuddiesCache.getInstance().getFilledBuddies();
		super.update();
	}
	
	
	@Override
	protected void updateUI() {		
		// The container is emptied and rebuilt on each call, with one tile per entry in buddies.
		ViewGroup container = (ViewGroup)getFragmentView().findViewById(R.id.container1);
		container.removeAllViews();
		
		int i=0;
		for (TeamBuddy b:buddies) {
			View view = getInflater().inflate(R.layout.buddy_tile, null);
			// Each tile's buttons are wrapped in an AnimatedButtonListener around this fragment,
			// so their clicks arrive in onClick.
			new BuddyViewProvider(myActivity.getTeam(), b, false, true, new AnimatedButtonListener(myActivity, this)).fillView(view);
			
			Animation fadeInAnimation = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
			// The fade-ins are staggered by 50 ms per tile; for example, the fourth tile (i=3)
			// starts after 150 ms.
			fadeInAnimation.setStartOffset(50*i);
			i++;
			view.startAnimation(fadeInAnimation);
			
			container.addView(view);
		}
		
        super.updateUI();
	}


	
}
