/*
 * Lists friendly-match lounges fetched from the match web service and lets the player offer a
 * friendly in one, as home, away or either side. update() loads the lounges plus team strength and
 * cash into fields, and updateUI() rebuilds the list from them: allowed lounges first, then,
 * unless advanced features are hidden, the disallowed ones. A tap posts a
 * PostFriendlyOfferRunnable that sends the offer off the UI thread, records the offering state in
 * gameState and then redraws. Notifications about a missing opponent or a scheduled match update
 * the offer text and a before-match box that links to BeforeMatchActivity.
 */
package de.elvevio.android.kickitout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.FriendlyLoungeViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class FriendlyLounges2Activity extends BaseKickitoutActivity implements
		View.OnClickListener {

	private LayoutInflater inflater;
	private List<FriendlyLounge> lounges = Collections.emptyList();
	private LinearLayout container;
	/**
	 * Set when an offer button is tapped so further offer taps are ignored until updateUI() clears
	 * it after the attempt redraws the list.
	 */
	private boolean blocked;

	private Match currentMatch;
	/**
	 * Team strength cached by update() and passed to each row's view provider; the allowed check
	 * and the offer itself compute it again.
	 */
	private int teamQ;
	private Team matchTeam1;
	private Team matchTeam2;

	private int avgHealth;

	private long teamCash;
	/**
	 * Seconds between automatic reloads; regularJob() compares against lastUpdate in milliseconds,
	 * so 15 becomes 15000.
	 */
	private static final int REFRESH_INTERVAL_SEC = 15;
	private long lastUpdate;
	private Handler handler = new Handler();
	/**
	 * Keeps the lounge named in the "auto_offer" intent extra from being offered more than once
	 * per activity instance, even though updateUI() runs again after every reload.
	 */
	private boolean usedAutoOffer;

	/**
	 * Called on a background thread for a GOTO_BEFORE_MATCH notification: reads the current match
	 * and its two teams, then shows the before-match box on the UI thread. The matchId argument is
	 * only logged.
	 */
	private void updateForBeforeMatch(final Integer matchId) {
		currentMatch = gameState.getCurrentMatch();
		Log.d("KiO", "update for before match, matchId " + matchId);
		this.matchTeam1 = getTeam1(currentMatch);
		this.matchTeam2 = getTeam2(currentMatch);
		runOnUiThread(this::showNextMatch);
	}

	@Override
	public void onClick(final View v) {
		// The three offer buttons differ only in the home flag passed on: true, false, or null for
		// either side. Each expects its lounge in the view tag.
		if (v.getId() == R.id.ButtonHome && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(this, v);
			// Disabling the tapped view and setting blocked stop a second offer while this one is
			// pending.
			v.setEnabled(false);
			handler.postDelayed(new PostFriendlyOfferRunnable(
					(FriendlyLounge) v.getTag(), true), 1);
			hideTutorialOverlay();
		}
		if (v.getId() == R.id.ButtonAway && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(this, v);
			v.setEnabled(false);
			handler.postDelayed(new PostFriendlyOfferRunnable(
					(FriendlyLounge) v.getTag(), false), 1);
			hideTutorialOverlay();
		}
		if (v.getId() == R.id.ButtonHomeOrAway && !blocked) {
			blocked = true;
			GUITools.playButtonAnim(this, v);
			v.setEnabled(false);
			handler.postDelayed(new PostFriendlyOfferRunnable(
					(FriendlyLounge) v.getTag(), null), 1);
			hideTutorialOverlay();
		}
		// Unlike the offer buttons this one ignores blocked; it does nothing when there is no
		// current match.
		if (v.getId() == R.id.ButtonBeforeMatch
				&& gameState.getCurrentMatch() != null) {
			final Intent intent = new Intent(this, BeforeMatchActivity.class);
			intent.putExtra("matchId", Integer.valueOf(gameState.getCurrentMatch().getId()));
			startActivity(intent);
		}

	}

	/**
	 * Sends one friendly offer for a lounge; home is true, false or null for no side preference.
	 */
	private class PostFriendlyOfferRunnable implements Runnable {
		private Boolean home;
		private FriendlyLounge lounge;

		public PostFriendlyOfferRunnable(final FriendlyLounge lounge,
				final Boolean home) {
			this.home = home;
			this.lounge = lounge;
		}

		@Override
		public void run() {
			// Shows the pending text on the UI thread right away, before the network call starts.
			fillTextView(R.id.TextViewOfferInfo,
					getString(R.string.pendingOffer));
			executeInBackground(() -> {
				try {
					final int teamQ = MyPlayersHolder.getInstance()
							.calcTeamQ();
					final int prestige = team.getPrestige();
					final int success = MatchCsvWebservice
							.getInstance()
							.offerLoungeFriendly(lounge, home,
									teamQ, prestige, team.getCountryCode());
					// A result of 0 only shows a connectivity warning; any other value marks the
					// team as offering and stores the lounge's minQ and maxQ in gameState.
					if (success == 0) {
						runOnUiThread(() -> DialogTools.showWarning(FriendlyLounges2Activity.this,
								getString(R.string.warn_connectivity)));
					} else {
						gameState.setCurrentlyOfferingFriendly(true);
						gameState.setCurrentFriendlyLoungeMaxQ(lounge
								.getInt("maxQ"));
						gameState.setCurrentFriendlyLoungeMinQ(lounge
								.getInt("minQ"));
						pollAndHandleEventsNow();
					}
				} catch (final ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
				// Runs after success, a 0 result and a ConnectivityException alike, so the list is
				// redrawn and blocked is reset in each of these cases.
				runOnUiThread(() -> updateUI());
			});
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.friendlylounges);
		container = (LinearLayout) findViewById(R.id.list);
		findViewById(R.id.ButtonBeforeMatch).setOnClickListener(
				new AnimatedButtonListener(this, this));
		// setOnClickListener replaces any click listener already on the view, so the buddies tap
		// is handled by onBuddiesButton.
		bindAnimatedButton(R.id.ButtonBuddies, BuddyActivity.class);
		findViewById(R.id.ButtonBuddies).setOnClickListener(
				createAnimatedClickListener(this::onBuddiesButton));
	}

	/**
	 * Opens the buddy list with its action buttons shown and closes this screen.
	 */
	private void onBuddiesButton() {
		final var intent = new Intent(FriendlyLounges2Activity.this,
				BuddyActivity.class);
		intent.putExtra("showButtons", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onNotificationMessage(final Message m) {
		// NO_FRIENDLY_OPPONENT first redraws the list, which hides the offer text when no offer is
		// open, then overwrites it with the red no-opponent message and shows it.
		if (m.what == EventType.NO_FRIENDLY_OPPONENT) {
			updateUI();
			fillTextView(R.id.TextViewOfferInfo,
					Html.fromHtml(GUITools.addFontTagRed(getString(R.string.noFriendlyOpponent))));
			showView(R.id.TextViewOfferInfo);
		} else if (m.what == EventType.GOTO_BEFORE_MATCH) {
			// The match and team lookups run in the background; updateForBeforeMatch switches back
			// to the UI thread itself.
			executeInBackground(() -> updateForBeforeMatch(m.arg1));
		} else if (m.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			// When cached team data changes, both teams are looked up again so names and emblems
			// are current.
			if (currentMatch != null) {
				this.matchTeam1 = getTeam1(currentMatch);
				this.matchTeam2 = getTeam2(currentMatch);
			}
			showNextMatch();
		} else {
			NotificationHandler.handleNotificationMessage(this, m);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The box starts hidden each time; showNextMatch slides it in once a match is known.
		vanishView(R.id.beforeMatchBox);
		// A running tournament or an unplayed current match redirects away; only the tournament
		// branch returns, so after the match redirect the offer text is still reset below.
		if (tournamentState.getCurrentTournament() != null) {
			// no leaving tournament
			final Intent intent = new Intent(this, TournamentActivity.class);
			startActivity(intent);
			finish();
			return;
		} else if (gameState.getCurrentMatch() != null
				&& !gameState.getCurrentMatch().isPlayed()) {
			// no leaving for pending league match
			final Intent intent = new Intent(this, BeforeMatchActivity.class);
			startActivity(intent);
			finish();
		}
		// Cleared first, then set to the pending text only while gameState says an offer is open.
		fillTextView(R.id.TextViewOfferInfo, "");
		if (gameState.isCurrentlyOfferingFriendly())
			fillTextView(R.id.TextViewOfferInfo,
					getString(R.string.pendingOffer));
	}

	@Override
	protected void regularJob() {// update every REFRESH_INTERVAL_SEC seconds
		super.regularJob();
		// Reloads once more than 15000 ms have passed since the last successful load; lastUpdate
		// starts at 0, so the first call reloads.
		if (System.currentTimeMillis() > lastUpdate + REFRESH_INTERVAL_SEC
				* 1000) {
			update();
		}
	}

	/**
	 * Fills the before-match box with both team names, emblems and flags, or hides it when the
	 * match or either team is missing or the match has been played.
	 */
	public void showNextMatch() {
		if (currentMatch == null || this.matchTeam1 == null
				|| this.matchTeam2 == null || currentMatch.isPlayed()) {
			vanishView(R.id.beforeMatchBox);
		} else {
			fillTextView(R.id.TextViewBeforeMatchTeam1, matchTeam1.getName());
			fillTextView(R.id.TextViewBeforeMatchTeam2, matchTeam2.getName());
			fillTextView(R.id.TextViewOfferInfo,
					getString(R.string.notification_friendly_opponent));

			final EmblemView emblemView1 = (EmblemView) findViewById(R.id.emblem1);
			initEmblemWithTeam(matchTeam1, emblemView1, true);

			final EmblemView emblemView2 = (EmblemView) findViewById(R.id.emblem2);
			initEmblemWithTeam(matchTeam2, emblemView2, true);

			final ImageView flag1 = (ImageView) findViewById(R.id.flag1);
			final String countryCode1 = matchTeam1.get("countryCode");
			if (countryCode1 != null) {

				// Flags are drawables named by the team's country code; getIdentifier returns 0
				// when none exists, and the flag is then left unchanged.
				final int flagResource = getResources().getIdentifier(
						countryCode1, "drawable", "de.elvevio.android.kickitout");
				if (flagResource > 0) {
					flag1.setImageResource(flagResource);
				}
			}
			final ImageView flag2 = (ImageView) findViewById(R.id.flag2);
			final String countryCode2 = matchTeam2.get("countryCode");
			if (countryCode2 != null) {
				final int flagResource = getResources().getIdentifier(
						countryCode2, "drawable", "de.elvevio.android.kickitout");
				if (flagResource > 0) {
					flag2.setImageResource(flagResource);
				}
			}

			final View beforeMatchBox = findViewById(R.id.beforeMatchBox);

			// The slide-in animation plays only when the box was GONE, so repeated calls do not
			// restart it.
			if (beforeMatchBox.getVisibility() == View.GONE)
				beforeMatchBox.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.moveinup));
			showView(R.id.beforeMatchBox);
		}
	}

	@Override
	protected void update() {
		try {
			currentMatch = gameState.getCurrentMatch();
			avgHealth = -1;
			Log.d("KiO", "loading friendly lounges");
			// If this throws, lounges keeps its previous list and lastUpdate is not advanced, so
			// regularJob retries on its next tick; super.update() still runs.
			lounges = MatchCsvWebservice.getInstance()
					.getFriendlyLounges();
			lastUpdate = System.currentTimeMillis();
			MyPlayersHolder.getInstance().getPlayers(); // preload
			teamQ = MyPlayersHolder.getInstance().calcTeamQ();
			teamCash = getTeam().getCash();
			avgHealth = MyPlayersHolder.getInstance()
					.calcSetupPlayersAverageHealth();
		} catch (final ConnectivityException e) {
			Log.d("KiO", "could not load friendly lounges");
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		// The list is rebuilt from scratch on every call.
		container.removeAllViews();
		int offset = 0;
		for (final FriendlyLounge l : lounges) {
			// The allowed check uses a freshly computed team strength, while the row is built with
			// the cached teamQ.
			if (gameState.isFriendlyLoungeAllowed(l, team.getPrestige(),
					MyPlayersHolder.getInstance().calcTeamQ())) {// friendly lounge
																	// allowed?
				final FriendlyLoungeViewProvider p = new FriendlyLoungeViewProvider(
						l, R.layout.friendlylounges_listrow,
						team.getPrestige(), teamQ, teamCash, team.getDay(),
						team.getId(), !TextUtils.isEmpty(team.getClan()));
				p.setListener(this);
				final View v = p.createView(inflater);
				final Animation fadein = AnimationUtils.loadAnimation(this,
						R.anim.fadein);
				// offset is shared by both loops, so rows fade in one after another 50 ms apart:
				// the third row starts after 100 ms.
				fadein.setStartOffset(offset++ * 50);
				v.startAnimation(fadein);
				container.addView(v);
				// getStringExtra returns null when no auto_offer extra was given, and
				// equalsIgnoreCase(null) is false, so nothing is auto-offered then.
				if (l.get("name").equalsIgnoreCase(
						getIntent().getStringExtra("auto_offer"))
						&& !usedAutoOffer) {
					usedAutoOffer = true;
					Log.d("KiO", "auto-offer...");
					// The auto-offer has no side preference and is only triggered for an allowed
					// lounge.
					handler.postDelayed(
							new PostFriendlyOfferRunnable(l, null), 1);
				}
			}
		}
		if (!hideAdvancedFeatures()) {
			// for advanced user, list all other lounges (disabled)
			for (final FriendlyLounge l : lounges) {
				if (!gameState.isFriendlyLoungeAllowed(l,
						team.getPrestige(),
						MyPlayersHolder.getInstance().calcTeamQ())) {
					// friendly lounge not allowed?
					final FriendlyLoungeViewProvider p = new FriendlyLoungeViewProvider(
							l, R.layout.friendlylounges_listrow,
							team.getPrestige(), teamQ, teamCash, team.getDay(),
							team.getId(), !TextUtils.isEmpty(team.getClan()));
					p.setListener(this);
					final View v = p.createView(inflater);
					final Animation fadein = AnimationUtils.loadAnimation(this,
							R.anim.fadein);
					fadein.setStartOffset(offset++ * 50);
					v.startAnimation(fadein);
					container.addView(v);

				}
			}

		}

		final TextView offerInfo = (TextView) findViewById(R.id.TextViewOfferInfo);
		// Reset to the pending message and visible only while an offer is open; INVISIBLE keeps
		// its space in the layout.
		offerInfo.setText(getString(R.string.pendingOffer));
		offerInfo.setVisibility(gameState.isCurrentlyOfferingFriendly() ? View.VISIBLE
				: View.INVISIBLE);

		// Reopens offer taps after every redraw, including the one that follows an offer attempt.
		blocked = false;
		if (currentMatch == null || currentMatch.isPlayed()) {
			vanishView(R.id.beforeMatchBox);
		}
		GUITools.scaleViewAndChildren(container);
		super.updateUI();
	}

}
