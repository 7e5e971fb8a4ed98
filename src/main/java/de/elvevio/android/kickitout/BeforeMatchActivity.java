/*
 * Drives the waiting screen for the current match until kickoff: update() reloads the match, the
 * pairing history and the slotmachine item, and updateUI()/updateUIPartly() fill in teams, match
 * label, stadium, history and, for isKng, coach actions. Incoming events pass through
 * onNotificationMessage, which forwards a fixed set to the base handler and requeues every other
 * event after one second. Pressing ready runs declareReadyRunnable, which hides the setup buttons,
 * tells the server in the background and may show the slotmachine once per match. The
 * waitingForOpponent flag links the slotmachine to the match state: it decides whether a tap
 * starts a spin and whether the machine is hidden after one.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.CoachActionViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.SlotmachineView;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

/**
 * Activity to be shown during countdown to a match kickoff.
 */
public class BeforeMatchActivity extends BaseKickitoutActivity {

	/**
	 * True from onCreate until a match result event or stopCountdown; taps start the slotmachine
	 * only while it is set, and a finished spin hides the machine once it is cleared.
	 */
	private boolean waitingForOpponent;

	/**
	 * Loaded once in update() while the match is unplayed and reused afterwards; updateUIPartly
	 * shows the history only when this is non-null and counts at least one match.
	 */
	private MatchPairingStats stats = null;

	private int usedPrematchActions;

	// when showing countdown, we add some moody slotmachine animation
	private SlotmachineView slotmachineView;
	/**
	 * Looked up by type "Slotmachine" on every update(); while null, declareReadyRunnable never
	 * shows the machine. A winning spin activates it.
	 */
	private InventoryEntity slotmachineIE;

	/**
	 * Set by showSetupWarning and otherwise reset only in onCreate; while set, the countdown text
	 * starts with the squad warning.
	 */
	private boolean squad_invalid;



	/**
	 * Visibility turns INVISIBLE only in onAnimationEnd, so the view stays on screen while it
	 * slides out to the left.
	 */
	private void hideSlotmachine() {
		Animation slideLeft = AnimationUtils.loadAnimation(this,
				R.anim.moveoutleft);

		slideLeft.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				slotmachineView.setVisibility(View.INVISIBLE);
			}
		});

		slotmachineView.startAnimation(slideLeft);
	}

	/**
	 * Used when the result arrives during a spin: the countdown text becomes the in-progress label
	 * and the four action buttons disappear, so no setup or ready action can start meanwhile.
	 */
	private void stopCountdown() {
		waitingForOpponent = false;
		((TextView) findViewById(R.id.TextViewCountdown)).setText(getResources()
				.getString(R.string.matchInProgress));
		hideView(R.id.ButtonReady);
		hideView(R.id.ButtonSetupSquad);
		hideView(R.id.ButtonStadium);
		hideView(R.id.ButtonInventory);
	}

	@Override
	protected void onNotificationMessage(Message message) {

		// While a spin runs, the result event is requeued after 1000 ms and returns before the
		// base handler. Each redelivery checks again, and only once the machine has stopped is it
		// hidden and the event allowed to reach the base handler.
		if (message.what == EventType.GOTO_MATCH_RESULT) {
			Log.i("KiO", "matchresult event");

			waitingForOpponent = false;
			if (slotmachineView.isRunning()) {
				Log.i("KiO", "slotmachine is running, delaying event and stopping slotmachine...");
				delayMessage(message, 1000);
				stopCountdown();
				slotmachineView.block();
				return;
			} else {
				hideSlotmachine();
			}
		}
		else if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			updateUIPartly();
		}
		else if (message.what == EventType.UPDATE_TEAM_INFOS) {
			// Replaces the inherited teamInfos list with the raw list carried by the event before
			// the team info display is redrawn.
			teamInfos = (List) message.obj;
			updateTeamInfos();
		}

		// Only these events reach the base handler. GOTO_BEFORE_MATCH is dropped because this
		// screen is already shown. Every other event is requeued each second, so it stays pending
		// as long as this activity receives messages.
		if (   message.what == EventType.GOTO_MATCH_RESULT
		    || message.what == EventType.COACH_ACTION
		    || message.what == EventType.CONSUMED_ENERGYDRINK
		    || message.what == EventType.NEW_ITEM_EXT
		    || message.what == EventType.MATCH_PLAYER_Q_EXCEEDED
		    || message.what == EventType.OTHER_TEAMS_CACHE_UPDATED
		    || message.what == EventType.REFRESH_PLAYERS
		    || message.what == EventType.UPDATE_TEAM_INFOS
		    || message.what == EventType.GOTO_BEFORE_MATCH
				) {
			// update is enough in this activity
			if (message.what != EventType.GOTO_BEFORE_MATCH)  {
				super.onNotificationMessage(message);
			}
		} else {
			Log.v("KiO", "enqueing message " + message.what + " again...");
			delayMessage(message, 1000);
		}
	}



	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Integer preselectMatch2Id = null;
		if (i != null && i.getExtras() != null)
			preselectMatch2Id = (Integer) i.getExtras().get("matchId");


		squad_invalid = false;
		waitingForOpponent = true;



		setContentView(R.layout.beforematch);

		bindAnimatedButton(R.id.ButtonSetupSquad, SetupSquadActivity.class);
		bindAnimatedButton(R.id.ButtonStadium, StadiumActivity.class);
		bindAnimatedButton(R.id.ButtonInventory, InventoryActivity.class);
		bindAnimatedButton(R.id.ButtonReady, declareReadyRunnable);

		// Stays hidden until updateUIPartly finds the player is the home team and not yet ready.
		hideView(R.id.ButtonStadium);

		slotmachineView = (SlotmachineView) findViewById(R.id.slotmachine);
		slotmachineView.setZOrderOnTop(true);
		// Starts GONE; only declareReadyRunnable makes it visible.
		slotmachineView.setVisibility(View.GONE);
		slotmachineView.setOnClickListener((e) -> {
			if (waitingForOpponent) {
				slotmachineView.start();
			}
		});

		// The listener may run off the UI thread, so all work is posted with runOnUiThread. A
		// non-null result shows fireworks, then activates the slotmachine item with that result in
		// the background and polls events at once so the effect arrives without waiting for the
		// next poll.
		slotmachineView.setFinishedListener(resultType -> {
				runOnUiThread(()->{
					if (resultType != null) {
						showFireworksToast();
						executeInBackground(()->{

								activateInventoryEntity(slotmachineIE, 0, false, resultType);

							pollAndHandleEventsNow();
						});
					}
					if (!waitingForOpponent) {
						hideSlotmachine();
					}
				});
		});



	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("KiO", "BMA onDestroy");
		// Frees the slotmachine's resources when the activity ends; the null check covers the case
		// where the view was never found.
		if (slotmachineView != null) slotmachineView.cleanup();
	}




	/**
	 * Hides the setup buttons and coach actions right away, even if the background ready
	 * notification then fails.
	 */
	private Runnable declareReadyRunnable = new Runnable() {

		@Override
		public void run() {
			hideView(R.id.ButtonReady);
			hideView(R.id.ButtonSetupSquad);
			hideView(R.id.ButtonStadium);
			hideView(R.id.ButtonInventory);
			hideView(R.id.coach_actions);
			hideTutorialOverlay();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// A connectivity failure is only logged, and the buttons are not shown
						// again.
						notifyReadyForCurrentMatch(false);
					} catch (ConnectivityException e) {
						Log.e("KiO", "could not notify ready");
					}
				}
			});

			Match match = gameState.getCurrentMatch();
			// The setting stores the last match that showed the slotmachine, with 0 as the
			// default. For match 42, the first ready shows it and stores 42, so declaring ready
			// again for match 42 does not show it a second time.
			if (match != null && slotmachineIE != null && getIntSettingDefault("LAST_SLOTMACHINE_MATCH_ID", 0) != match.getId()){
				slotmachineView.setVisibility(View.VISIBLE);
				setIntSetting("LAST_SLOTMACHINE_MATCH_ID", match.getId());
			}
		}
	};





	@Override
	protected void onResume() {
		super.onResume();

		// Hidden on each resume; updateUI shows it again.
		vanishView(R.id.current_match);
	}


	protected void showSetupWarning() {
		Toast.makeText(this, R.string.warn_squad_invalid, Toast.LENGTH_SHORT).show();
		squad_invalid = true;
	}




	@Override
	protected void update() {
		try {
			// A null or already played match closes the screen. The code after the try still runs,
			// looking up the slotmachine and calling super.update().
			Match currentMatch = updateCurrentMatch();
			if (currentMatch != null && !currentMatch.isPlayed()) {
				if (stats == null) {
					// History is fetched for team1 against team2, so its win and loss counts are
					// from team1's side; updateUIPartly swaps them for an away player.
					stats = getHistory(currentMatch.getTeam1Id(), currentMatch.getTeam2Id());
				}
			} else {
				Log.d("KiO","finishing beforematch, currentmatch is "
						+ (currentMatch == null ? "null" : "played"));
				finish();
			}
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
		slotmachineIE = CachedInventory.getInstance().findInventoryEntityByType("Slotmachine");
		updateTeamInfosAsync(true, true, false);

		super.update();
	}

	@Override
	public void updateCurrentMatchIcon() {
		super.updateCurrentMatchIcon();


		Match currentMatch = GameState.getInstance().getCurrentMatch();
		View box = findViewById(R.id.container_countdown).findViewById(R.id.current_match);
		TextView cd = (TextView) findViewById(R.id.TextViewCountdown);
		if (currentMatch == null || currentMatch.isPlayed()) {
			box.setVisibility(View.GONE);

		} else {
			box.setVisibility(View.VISIBLE);
			// The progress bar gets the raw seconds. The text caps at ">100": 37 shows "37" and
			// 150 shows ">100", prefixed by the squad warning and " - " when squad_invalid is set.
			int countdownSeconds = currentMatch.getCountdownSeconds();


			View countdownView = findViewById(R.id.container_countdown);
			CircularProgressBar cpb = (CircularProgressBar) countdownView
					.findViewById(R.id.current_match_progress);
			if (cpb != null) {
				int color = ContextCompat.getColor(this, R.color.kio_highlight);
				cpb.setProgressBarColor(color);
				cpb.setProgress(countdownSeconds);

				// Tapping the countdown box reopens this same activity.
				bindActivity(findViewById(R.id.current_match), BeforeMatchActivity.class);
			}

			String countdownPart = countdownSeconds <= 100 ? Integer.toString(countdownSeconds)
					: ">100";

			cd.setText((squad_invalid ? getResources().getString(R.string.warn_squad_invalid) + " - " : "")
							+
							getResources().getString(R.string.countdownUntilKickoff) + ": "
							+ countdownPart + " " + getResources().getString(R.string.seconds));

		}

	}


	/**
	 * Returns early without a match or own team. Button visibility depends only on the home side
	 * and the declared ready state for this match.
	 */
	private void updateUIPartly() {
		Match match = gameState.getCurrentMatch();
		if (match == null) return;
		if (team == null) return;
		TextView info = (TextView) findViewById(R.id.TextViewMatchInfo);
		if (match.isLeague()) {
			// A league match of type "P" gets the cup label, any other league match the league
			// label; round 3 shows "#3" after it.
			info.setText(("P".equals(match.getMatchType()) ? (getResources()
					.getString(R.string.leagueCup)) : (getResources().getString(R.string.leagues)))
					+ " #" + Integer.toString(match.getRound()));

		} else if (match.isFriendly()) {
			info.setText(getResources().getText(R.string.friendly));
		} else {
			if (tournamentState.getCurrentTournament() != null) {
				info.setText(tournamentState.getCurrentTournament().getName()
						+ " "
						+ GUITools.getTournamentRoundName(
								this,
								tournamentState.countMatchesInCurrentTournamentRound(match.getRound()),
								match.getRound(),
								tournamentState.getCurrentTournament().isKO() || tournamentState.getCurrentTournament().isKORematch(),
								false,
								tournamentState.getCurrentTournament().isKORematch()));
			}
		}

		Team t1 = getTeam1(match);
		Team t2 = getTeam2(match);
		String pairingInfo = getPairingInfo(match);

		if (t1 != null && t2 != null) {
			// Teams are matched by id; only the home team sees the stadium button, and only before
			// declaring ready.
			boolean isHome = t1.getId() == team.getId();
			boolean ready = gameState.isDeclaredReady(match.getId());
			if (isHome && !ready) {
				showView(R.id.ButtonStadium);
			} else {
				hideView(R.id.ButtonStadium);
			}

			if (!ready)
				showView(R.id.ButtonReady);
			else
				hideView(R.id.ButtonReady);

			if (!ready)
				showView(R.id.ButtonSetupSquad);
			else
				hideView(R.id.ButtonSetupSquad);

			if (!ready)
				showView(R.id.ButtonInventory);
			else
				hideView(R.id.ButtonInventory);

			TextView tvTeam1 = (TextView) findViewById(R.id.TextViewBeforeMatchTeam1);
			tvTeam1.setText(t1.getName());

			TextView tvTeam2 = (TextView) findViewById(R.id.TextViewBeforeMatchTeam2);
			tvTeam2.setText(t2.getName());

			EmblemView em1 = (EmblemView) findViewById(R.id.emblem1);
			initEmblemWithTeam(t1, em1, true);

			EmblemView em2 = (EmblemView) findViewById(R.id.emblem2);
			initEmblemWithTeam(t2, em2, true);

			ImageView flagView1 = (ImageView) findViewById(R.id.flag1);
			String countryCode1 = t1.get("countryCode");
			if (countryCode1 != null) {
				// The country code is used as a drawable name. getIdentifier returns 0 when no
				// such drawable exists, so the flag image is left unchanged.
				int resId = getResources().getIdentifier(countryCode1, "drawable", "de.elvevio.android.kickitout");
				if (resId > 0) {
					flagView1.setImageResource(resId);
				}
			}

			ImageView flagView2 = (ImageView) findViewById(R.id.flag2);
			String countryCode2 = t2.get("countryCode");
			if (countryCode2 != null) {
				int resId = getResources().getIdentifier(countryCode2, "drawable", "de.elvevio.android.kickitout");
				if (resId > 0) {
					flagView2.setImageResource(resId);
				}
			}

			TextView pairingInfoView = (TextView) findViewById(R.id.TextViewPairingInfo);
			pairingInfoView.setText(getResources().getText(R.string.quality) + ": " + pairingInfo);



			TextView tvTeamq1 = (TextView) findViewById(R.id.TextViewMainMenuPower1);

			TextView tvTeamq2 = (TextView) findViewById(R.id.TextViewMainMenuPower2);
			tvTeamq1.setText(getTeam1Q(match));
			tvTeamq2.setText(getTeam2Q(match));

			if (isKng()) {
				vanishView(R.id.levelBackground1);
				vanishView(R.id.levelBackground2);
			} else {
				TextView tvTeamPrestige1 = (TextView) findViewById(R.id.TextViewMainMenuPrestige1);
				tvTeamPrestige1.setText("(" + getTeam1(match).get("prestige") + ")");

				TextView tvTeamPrestige2 = (TextView) findViewById(R.id.TextViewMainMenuPrestige2);
				tvTeamPrestige2.setText("(" + getTeam2(match).get("prestige") + ")");

				TextView tvTeamLevel1 = (TextView) findViewById(R.id.TextViewMainMenuLevel);
				tvTeamLevel1.setText(Integer.toString(getTeam1(match).calcLevel()));

				TextView tvTeamLevel2 = (TextView) findViewById(R.id.TextViewLevelGuest);
				tvTeamLevel2.setText(Integer.toString(getTeam2(match).calcLevel()));
			}

			TextView historyText = (TextView) findViewById(R.id.TextViewBeforeMatchHistory);
			historyText.setVisibility(View.GONE);

			CachedInventory ci = CachedInventory.getInstance();
			// History needs an archivist item or isKng. For an away player, stats with 5 won and 2
			// lost are shown as 2 won and 5 lost, because the counts are from team1's side.
			if (ci.hasArchivist() || isKng()) {
				if (stats != null && stats.getMatchesCount() > 0) {
					int won = stats.getWinCount();
					int lost = stats.getLostCount();
					if (!isHome) {
						int w2 = lost;
						lost = won;
						won = w2;
					}
					historyText.setText(getResources().getString(R.string.history) + ": "
							+ stats.getMatchesCount() + " "
							+ getResources().getString(R.string.matches) + ", " + won + " "
							+ getResources().getString(R.string.won) + ", "
							+ stats.getRemisCount() + " "
							+ getResources().getString(R.string.tied) + ", " + lost + " "
							+ getResources().getString(R.string.lost));
					historyText.setVisibility(View.VISIBLE);
				}
			}

			ImageView bg = (ImageView) findViewById(R.id.background);
			bg.setImageDrawable(getBitmapDrawable("bg_" + t1.getStadiumType()));

			TextView stadiumName = (TextView) findViewById(R.id.TextViewStadiumName);
			String stadiumNameText = t1.getStadiumName();
			// A nine-character name starting with "stadium_" is replaced by the localized stadium
			// type name.
			if (stadiumNameText.toLowerCase().startsWith("stadium_") && stadiumNameText.length() == 9) {
				stadiumNameText = getString(t1.getStadiumType());
			}

			String type = getString(t1.getStadiumType());
			// A custom name different from the type gets the type added, so "Arena" of type
			// "Small" shows as "Arena (Small)".
			if (!type.equals(stadiumNameText)) {
				stadiumNameText += " (" + type + ")";
			}

			stadiumName.setText(stadiumNameText);
			TextView stadionSize = (TextView) findViewById(R.id.TextViewStadiumSeatsValue);
			stadionSize.setText(t1.get("stadiumSize"));
		}

	}




	@Override
	protected void updateUI() {
		// Runs the roll-down animation on the board first, then refills it. The countdown text is
		// cleared until updateCurrentMatchIcon sets it.
		GUITools.playRollDownAnim(this, findViewById(R.id.LLBoard));

		updateUIPartly();

		((TextView) findViewById(R.id.TextViewCountdown)).setText("");
		showView(R.id.current_match);

		((TextView) findViewById(R.id.TextViewBeforeMatchWarning)).setVisibility(isTiredPlayerSetup() ? View.VISIBLE : View.GONE);

		Match match = gameState.getCurrentMatch();

		if (match == null) {
			Log.d("KiO", "no match currently...");
			// finish() does not return, so the rest of this method still runs. The match null
			// checks below prevent any use of the missing match.
			finish();
		}

		if (isKng() && match != null && !match.isPlayed()) { // for Coach show actions
			InventoryEntity coachIE = CachedInventory.getInstance().findInventoryEntityByType("Coach");
			if (coachIE != null) {
				// The number of prematch actions comes from the coach item's "opt3" value; the
				// adapter is set on the list before the actions are loaded.
				int availablePrematchActions = CoachActionViewProvider.availablePrematchActions(coachIE.get("opt3"));
				CoachActionAdapter coachActionAdapter = new CoachActionAdapter(this, R.layout.coachactionrow);
				coachActionAdapter.setTotalNumberOfAvailableActions(availablePrematchActions);
				coachActionAdapter.setCoach(coachIE);
				coachActionAdapter.setMatchId(match.getId());
				((ListView) findViewById(R.id.coach_actions)).setAdapter(coachActionAdapter);

				// Actions are fetched off the UI thread. The adapter gets them with a cap of 1 and
				// is refreshed back on the UI thread.
				executeInBackground(() -> {
					List coachActions = getAvailableCoachActions(match.getId());

					runOnUiThread(()->{
						coachActionAdapter.setCap(1);
						coachActionAdapter.setCoachActions(coachActions);
						coachActionAdapter.notifyDataSetChanged();
					});
				});
			}

		}

		updateTeamInfos();

		super.updateUI();
	}

}
