/*
 * Lists friendly-match lounges as tiles and lets the team offer a friendly in one of them. update
 * fetches the lounges and the team's Q value. updateUI builds the tiles on first draw, later
 * refills existing tiles matched by lounge name, and then schedules the next refresh. A tile
 * button tap sends an offer in the background; on a positive server result the game state is
 * marked as offering, a wait event is queued and handled, and the screen redraws. Notifications
 * that no opponent was found or that a match completed trigger a reload.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.FriendlyLoungeViewProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class FriendlyLoungesFragment extends BaseKickitoutFragment implements
		View.OnClickListener {

	/**
	 * Starts empty, so updateUI draws nothing before the first successful load; a failed later
	 * load leaves the last list in place.
	 */
	private List<FriendlyLounge> lounges = Collections.emptyList();
	private static final long FRIENDLYLOUNGES_REFRESH_INTERVAL_MS = 10000;

	/**
	 * Q value from the last update, passed to each tile provider; onClick computes its own fresh
	 * value instead.
	 */
	private int teamQ;
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = setupLayout(inflater, R.layout.fragment_friendlylounges, container);
		return root;
	}

	@Override
	public void onClick(View v) {
		Object possibleTag = v.getTag();
		// Only views tagged with a FriendlyLounge act as lounge buttons; other clicks are ignored.
		if (possibleTag == null || !(possibleTag instanceof FriendlyLounge))
			return;

		// While the game state says an offer is out, taps do nothing, so only one offer is pending
		// at a time.
		if (myActivity.getGameState().isCurrentlyOfferingFriendly()) {
			return;
		}

		final FriendlyLounge lounge = (FriendlyLounge) possibleTag;

		// The button id picks the side: null for ButtonHomeOrAway, true for ButtonHome, false for
		// any other button.
		final Boolean homeOrAway = v.getId() == R.id.ButtonHomeOrAway ? null
                : v.getId() == R.id.ButtonHome ? true
                                : false;
		executeInBackground(() -> {
			int teamQ = MyPlayersHolder.getInstance().calcTeamQ();
			try {
				// A result above zero counts as a placed offer; zero or below changes nothing.
				if (MatchCsvWebservice.getInstance().offerLoungeFriendly(lounge, homeOrAway, teamQ, team.getPrestige(), team.getCountryCode()) > 0) {
					myActivity.getGameState().setCurrentlyOfferingFriendly(true);
					myActivity.getGameState().setCurrentFriendlyLoungeMaxQ(lounge.getInt("maxQ"));
					EventMessageQueue.getInstance().enqueue(
							EventType.WAIT_FOR_FRIENDLY);
					eventListener.pollAndHandleEventsNow();
					
					// The handler was created with the fragment, and the post moves updateUI off
					// this background runnable, since updateUI touches views.
					handler.post(FriendlyLoungesFragment.this::updateUI);
				}

			} catch (ConnectivityException e1) {
				FriendlyLoungesFragment.this.showError(R.string.warn_connectivity);
			}

		});
	}

	@Override
	public void onNotificationMessage(Message msg) {
		// Both event types lead to the same reload: show progress, then run update in the
		// background.
		if (msg.what == EventType.NO_FRIENDLY_OPPONENT) {
			showProgress();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
		
		if(msg.what == EventType.MATCH_COMPLETED) {
			showProgress();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
	}

	@Override
	protected void update() {
		try {
			myActivity.getEventListener().notifyAnyUserAction();
			lounges = MatchCsvWebservice.getInstance().getFriendlyLounges();
			teamQ = MyPlayersHolder.getInstance().calcTeamQ();
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not load friendly lounges");
			showError(R.string.warn_connectivity);
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		// An empty container1 means this is the first draw, so tiles are created rather than
		// refilled.
		ViewGroup container = ((ViewGroup) getFragmentView().findViewById(
				R.id.container1));
		if (container.getChildCount() == 0) {

			int delay = 0;
			for (FriendlyLounge lounge : lounges) {
				FriendlyLoungeViewProvider vp = new FriendlyLoungeViewProvider(
						lounge, R.layout.friendlylounges_tile, team.getPrestige(), teamQ, team.getCash(), team.getDay(), team.getId(), !TextUtils.isEmpty(team.getClan()));
				vp.setListener(new AnimatedButtonListener(myActivity, this));
				View v = vp.createView(getInflater());
				Animation animation = AnimationUtils.loadAnimation(myActivity,
						R.anim.fadein);
				// Each tile fades in 50 ms after the previous one, so the third tile (delay 2)
				// starts at 100 ms.
				animation.setStartOffset(delay * 50);
				delay++;
				v.startAnimation(animation);
				// Tiles are tagged with the lounge name so later refreshes can find them.
				v.setTag(R.id.TAGKEY_ID, lounge.get("name"));
				container.addView(v);

			}
		} else {
			for (FriendlyLounge lounge : lounges) {
				FriendlyLoungeViewProvider vp = new FriendlyLoungeViewProvider(
						lounge, R.layout.friendlylounges_tile, team.getPrestige(), teamQ, team.getCash(), team.getDay(), team.getId(), !TextUtils.isEmpty(team.getClan()));
				vp.setListener(new AnimatedButtonListener(myActivity, this));

				// Each lounge is matched by a linear search over the tiles; a lounge with no
				// matching tile is not drawn, and tiles whose lounge is gone stay as they are.
				for (int i = 0; i < container.getChildCount(); i++) {
					View v = container.getChildAt(i);
					if (lounge.get("name").equals(v.getTag(R.id.TAGKEY_ID))) {
						vp.fillView(v);
						break;
					}
				}

			}
		}

		super.updateUI();
		
		// Called on every updateUI pass with the 10000 ms interval.
		startRegularUpdates(FRIENDLYLOUNGES_REFRESH_INTERVAL_MS);
	}

	

}
