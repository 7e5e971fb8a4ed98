/*
 * Runs the tablet main screen of the game in fixed landscape. A header shows team stats, three
 * icon bars swap fragments into one container, and an overlay "event box" holds notifications, the
 * pre-match panel and match results. onNotificationMessage maps each incoming message type to an
 * event-box view, a dialog or a stats refresh, then forwards the message to the current fragment.
 * Network work runs through executeInBackground, and UI changes return to the main thread via
 * runOnUiThread or the shared handler. While the matchInProgress flag or a current match is set,
 * some messages are deferred. Most transient event-box entries remove themselves after
 * CLEAR_EVENT_AFTER_MS.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.ShownMatchReportsHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.tablet.BaseKickitoutFragment;
import de.elvevio.android.kickitout.tablet.FriendlyLoungesFragment;
import de.elvevio.android.kickitout.tablet.LeaguesFragment;
import de.elvevio.android.kickitout.tablet.Main3DFragment;
import de.elvevio.android.kickitout.tablet.MessagesFragment;
import de.elvevio.android.kickitout.tablet.PlayersFragment;
import de.elvevio.android.kickitout.tablet.PromotionFragment;
import de.elvevio.android.kickitout.tablet.SetupSquadFragment;
import de.elvevio.android.kickitout.tablet.TeamInfoFragment;
import de.elvevio.android.kickitout.tablet.TournamentFragment;
import de.elvevio.android.kickitout.tablet.TournamentLoungeFragment;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.SlotmachineView;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Listens for tournament id changes through onChangeLong, registered in onResume. Also handles
 * clicks on team emblems through onClick, wired in initEmblemWithTeam.
 */
public class TabletActivity extends BaseKickitoutActivity implements OnLongChangeListener, View.OnClickListener{

	/**
	 * Stays true until the first updateUI that has both team and players loaded, which opens
	 * Main3DFragment exactly once.
	 */
	private boolean firstRun = true;
	/**
	 * Created with the activity and shared by the vanish timers, the tournament status post,
	 * removal after animations and the challenge retry.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the fragment most recently created by activateFragment and is null before the first
	 * one. onNotificationMessage forwards messages to it, and some code paths check its type to
	 * decide who handles the pre-match panel.
	 */
	protected BaseKickitoutFragment fragment;

	/**
	 * Delay in milliseconds before a vanishing event-box entry starts its collapse animation.
	 */
	public static final int CLEAR_EVENT_AFTER_MS = 10000;
	private ViewGroup eventBox;

	/**
	 * Holds the last inflated pre-match panel. hideBeforeMatchEventBox matches children against
	 * this exact reference.
	 */
	private View beforeMatchView;
	/**
	 * teamStrength, players and icu are filled by update() and displayed by updateUI. icu is also
	 * changed by updateIcu deltas and updateIcuAsync recounts.
	 */
	private int teamStrength;
	private List<Player> players;
	private int icu;
	/**
	 * Set when the pre-match panel opens and cleared when the result display completes or the
	 * result is left. Message types that check it are deferred while it is set.
	 */
	private boolean matchInProgress = false;
	/**
	 * Becomes true only when the ready button is tapped and the slot machine is eligible.
	 * GOTO_MATCH_RESULT clears it, and a finished spin then hides the machine.
	 */
	private boolean mayStartSlotmachine;
	/**
	 * Set by update() when the inventory holds a slot machine. While it is null, the ready button
	 * never reveals the machine.
	 */
	private InventoryEntity slotmachineIE;
	private SlotmachineView slotmachineView;

	/**
	 * Combines current prestige, the threshold for the next level and a localized label. For
	 * example, prestige 120 with a threshold of 200 gives "(120/200 " + label + ")".
	 */
	private String prestigeAsText() {
		return "("+Integer.toString(team.getPrestige())+"/"+Integer.toString(team.calcPrestigeForNextLevel())+" "+getString(R.string.prestige)+")";
	}

	/**
	 * Shows a buddy's friendly invitation with a 30-step countdown bar. Play registers the
	 * friendly in the background and, on success, switches to the pre-match panel. Deny notifies
	 * the buddy and removes the invitation at once.
	 */
	private void showBuddyInvitationInEventBox(final int buddyId) {

		final View v = getLayoutInflater().inflate(R.layout.buddyfriendly_event, null);
		GUITools.setTypefaceByTag(v);
		String text = getResources().getString(R.string.messageBuddyFriendlyInvitation);

		// If the buddy's team is not cached, nothing is added. The inflated view is simply
		// dropped.
		Team buddy = TeamsCache.getInstance().getTeam(buddyId);
		if (buddy == null) {
			Log.d("KiO","buddy team not found: "+buddyId);
			return;
		}

		// The resource text is HTML, and its $n placeholder becomes the highlighted buddy name.
		text = text.replace("$n", GUITools.addFontTagHighlight(buddy.getName()));

		TextView tv = (TextView) v.findViewById(R.id.text);
		tv.setText(Html.fromHtml(text));

		final View bPlay = v.findViewById(R.id.ButtonBuddyFriendly);
		final View bDeny = v.findViewById(R.id.ButtonBuddyFriendlyDenied);

		final ProgressBar pb = (ProgressBar) v.findViewById(R.id.ProgressBarCountdown);
		// This local handler shadows the field, so removeCallbacks in the deny listener cancels
		// exactly this countdown.
		final Handler handler = new Handler();
		final Runnable progressCountdownRunnable = new Runnable() {

			@Override
			public void run() {
				// The check uses the value read before the increment. Starting from 0, ticks raise
				// the bar to 30, and the next tick sees 30 and removes the view, so it goes after
				// about 31 seconds.
				int value = pb.getProgress();
				if (value < pb.getMax())
					pb.setProgress(value+1);
				if ( value>=30) {
					try {
						bPlay.setOnClickListener(null);
						bPlay.setEnabled(false);
						// Any exception from removing the view is swallowed so the countdown
						// simply ends.
						TabletActivity.this.eventBox.removeView(v);
					} catch (Exception ex) { }
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		};
		pb.setMax(30);
		pb.setProgress(0);

		// Both buttons are disabled before sending, so a second tap cannot send the denial twice.
		bDeny.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				bDeny.setOnClickListener(null);
				bDeny.setEnabled(false);
				bPlay.setOnClickListener(null);
				bPlay.setEnabled(false);
				sendGenericMessage(buddyId, "FRIENDLY_OFFER_DENIED", "");
				handler.removeCallbacks(progressCountdownRunnable);
				eventBox.removeView(v);
			};
		});

		// Runs through the animated click helper. Play requires exactly 11 players in the setup;
		// otherwise only an error appears and both buttons stay usable.
		bPlay.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				if (MyPlayersHolder.getInstance().countSetupPlayers()!=11) {
					showError(R.string.notElevenPlayer);
					return;
				}
				bDeny.setOnClickListener(null);
				bDeny.setEnabled(false);
				bPlay.setOnClickListener(null);
				bPlay.setEnabled(false);
				executeInBackground(new Runnable() {

					@Override
					public void run() {

						try {
							// The returned match becomes the current match, and null means
							// registration failed. showError posts to the UI thread itself, so it
							// is called here directly from the background.
							gameState.setCurrentMatch( MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), 0, buddyId) );

							if ( gameState.getCurrentMatch() == null )
								showError(R.string.warn_inviteBuddyForFriendlyFailed);
							else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showBeforeMatchInEventBox();
									}
								});
							}

						} catch (ConnectivityException e) {
							showError(R.string.warn_connectivity);
						}


					}
				});
				// Jumping the bar to its maximum makes the next countdown tick remove the
				// invitation view.
				pb.setProgress(pb.getMax());
			}
		}));
		// Schedules the first countdown tick one second after the view is shown.
		handler.postDelayed(progressCountdownRunnable, 1_000);//setup countdown

		eventBox.addView(v);
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.moveinup);
		eventBox.startAnimation(animation);
		eventBox.setVisibility(View.VISIBLE);
	}


	/**
	 * The Drawable-icon variant. When showOnlyNewEvent is true, every current event-box entry is
	 * cleared first, including a pre-match panel.
	 */
	private void showIconAndTextInEventBox(Drawable iconDrawable, String text, boolean showOnlyNewEvent) {
		View v = getLayoutInflater().inflate(R.layout.eventbox_icontext, null);
		TextView tv = (TextView) v.findViewById(R.id.text);
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		tv.setText(Html.fromHtml(text));
		iv.setImageDrawable(iconDrawable);
		GUITools.setTypefaceRegular(tv, getAssets());

		if (showOnlyNewEvent)
			eventBox.removeAllViews();
		addToEventboxVanishing(v);
	}


	/**
	 * Shows a gained inventory item with its count. For most types it builds a throwaway
	 * InventoryEntity, with count 1, id 0 and all option fields "0", only so
	 * InventoryItemVisualizer can fill the label and icon.
	 */
	private void showInventoryEntityInEventbox(String type, String subType, String count) {
		View v = getLayoutInflater().inflate(R.layout.eventbox_icontext, null);
		TextView tv = (TextView) v.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, getAssets());
		ImageView iv = (ImageView) v.findViewById(R.id.image);

		// The building-site type skips the visualizer and uses a fixed text and drawable.
		if (type.equalsIgnoreCase("Building Site")) {
			tv.setText(getString(R.string.building_site));
			iv.setImageResource(R.drawable.building_site);
		} else {

			Map<String, String> map = new HashMap<String, String>();
			map.put("pet", type);
			map.put("name", type);
			map.put("subtype", subType);
			map.put("opt1","0");
			map.put("opt2","0");
			map.put("opt3","0");
			map.put("opt4","0");
			map.put("opt5","0");
			map.put("count","1");
			map.put("id","0");

			InventoryEntity ie = new InventoryEntity(map);
			new InventoryItemVisualizer(this, ie).fillWithInventoryEntity(tv, iv, null, null, null, false);
		}

		// The count is prefixed to whatever label was set above. For example, count "3" with label
		// "Scout" gives "+ 3x Scout".
		tv.setText("+ "+count+"x "+tv.getText());
		addToEventboxVanishing(v);
	}


	/**
	 * Shows a match result, replacing everything in the event box. A null match shows nothing. The
	 * completion runnable below fires when MatchResultViewProvider finishes displaying, refreshes
	 * team data and may open one follow-up dialog.
	 */
	private void showMatchResultInEventBox(final Match match, final InventoryEntity inventoryEntity, final boolean animated) {
		if (match == null)
			return;


		eventBox.removeAllViews();

		// Reports to the game state which match id is being shown.
		gameState.notifyMatchShown(match.getId());

		MatchResultViewProvider matchResultViewProvider = new MatchResultViewProvider(TabletActivity.this, match, inventoryEntity, animated, false, handler);
		//set a matchFinishedRunnable,which is called when the match is finished displaying

		matchResultViewProvider.setDisplayCompleteRunnable(new Runnable() {


			// Judged from this team's side; a draw counts as neither lost nor won. If the team is
			// not in the match, both checks return false.
			private boolean lostMatch() {
				if ( team.getId()==(match.getTeam1Id())
						&& match.getGoals1()<match.getGoals2())
					return true;
				if ( team.getId()==(match.getTeam2Id())
						&& match.getGoals1()>match.getGoals2())
					return true;
				return false;
			}


			private boolean wonMatch() {
				if ( team.getId()==(match.getTeam1Id())
						&& match.getGoals1()>match.getGoals2())
					return true;
				if ( team.getId()==(match.getTeam2Id())
						&& match.getGoals1()<match.getGoals2())
					return true;

				return false;
			}


			@Override
			public void run() {
				// The cached team is expired before loadTeam so that cash and prestige reflect the
				// finished match.
				MyTeamHolder.getInstance().expire();//expire cached team

				loadTeam();

				runOnUiThread(() -> {
					matchInProgress = false;
					EventMessageQueue.getInstance().enqueue(EventType.MATCH_COMPLETED);
					updateCash(team.getCash());
					updatePrestige();

					// Follow-up dialogs appear only for animated results, which showMatch passes
					// only for the current match.
					if (animated) {
						// The coach comment needs a coach inventory entity and a loss.
						if (inventoryEntity!=null && lostMatch()) {
							DialogTools.showCoachComment(TabletActivity.this, inventoryEntity, match, team);
						}
						if (wonMatch()) {
							InventoryEntity inventoryEntity = CachedInventory.getInstance().findRandomMascot();
							// rnd.nextInt(100) yields 0 to 99, so a probability of 25 shows the
							// mascot dialog for 25 of 100 draws. It also needs a mascot and a
							// match whose report was not shown before. Otherwise, a won-match
							// dialog appears when the provider reports positive prestige or payout
							// and team prestige is below 1000.
							if (inventoryEntity!=null && !ShownMatchReportsHolder.getInstance().alreadyShown(match.getId())
									&& rnd.nextInt(100) < MyPlayersHolder.getInstance().calcMascotMoralePropability()) {

								try { DialogTools.showMascotMoraleDialog(TabletActivity.this, inventoryEntity); } catch (Exception ex) {}

							} else if ( (matchResultViewProvider.getPrestige()>0 || matchResultViewProvider.getPayout()>0) && team.getPrestige()<1000) {
								showWonMatchDialog(matchResultViewProvider);
							}
						}
					}

					// Recorded for every result, animated or not, so later calls see alreadyShown
					// as true.
					ShownMatchReportsHolder.getInstance().notifyShownReport(match.getId());//prevent showing again
				});
			}
		});

		final View view = matchResultViewProvider.createView(getLayoutInflater());


		// Leaving clears the current match and matchInProgress and enqueues MATCH_COMPLETED, the
		// same completion signal the display runnable sends.
		view.findViewById(R.id.ButtonLeave).setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				matchInProgress = false;
				EventMessageQueue.getInstance().enqueue(EventType.MATCH_COMPLETED);
				gameState.setCurrentMatch(null);
				removeViewFromEventBoxAnimated(view);
			}
		}));

		eventBox.addView(view);
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.scale_up);
		eventBox.startAnimation(animation);
		eventBox.setVisibility(View.VISIBLE);
	}


	/**
	 * Shows a newly gained player with a mini face. If the player is not in the local cache,
	 * nothing appears.
	 */
	private void showNewPlayerEventInBox(int playerId) {
		View v = getLayoutInflater().inflate(R.layout.eventbox_icontext, null);

		TextView tv = (TextView) v.findViewById(R.id.text);
		ImageView iv = (ImageView) v.findViewById(R.id.image);


		GUITools.setTypefaceByTag(v);


		Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		if (player==null)
			return;
		Bitmap face;
			// The goalkeeper's face swaps the team colours: color2 first, where field players use
			// color1 first.
			if ( "GOAL".equals(player.getPlayerPosition())) {
				face = FaceBitmapProducer.faceMini(this, playerId, player.getFace(), team.get("color2"), team.get("color1"));
			} else {
				face = FaceBitmapProducer.faceMini(this, playerId, player.getFace(), team.get("color1"), team.get("color2"));
			}
			iv.setImageBitmap(face);

		tv.setText(getString(R.string.newplayer)+" - "+player.getFirstnameAbbrAndName());
		addToEventboxVanishing(v);
	}


	/**
	 * Fills the three bars from fixed slices of the menu entries: indices 0 to 8, 9 to 16 and 17
	 * to 23, so at least 24 entries are read. A missing bar stops filling that bar and the ones
	 * after it.
	 */
	private void updateMenuIcons() {
		List<PopupMenuEntry> entries = new MainMenuManagerTablet().getEntries();
		ViewGroup iconbar1 = (ViewGroup) findViewById(R.id.iconbar1);
		if (iconbar1==null)
			return;
		iconbar1.removeAllViews();
		for (int i=0;i<9;i++) {
			addMenuIcon(iconbar1, entries.get(i));
		}
		ViewGroup iconbar2 = (ViewGroup) findViewById(R.id.iconbar2);
		if (iconbar2==null)
			return;
		iconbar2.removeAllViews();
		for (int i=0;i<8;i++) {
			addMenuIcon(iconbar2, entries.get(i+9));
		}
		ViewGroup iconbar3 = (ViewGroup) findViewById(R.id.iconbar3);
		if (iconbar3==null)
			return;
		iconbar3.removeAllViews();
		for (int i=0;i<7;i++) {
			addMenuIcon(iconbar3, entries.get(i+17));
		}
	}

	/**
	 * The tournament id may change on another thread, so the visibility change is posted to the
	 * handler. Any id above 0 shows the tournament status button.
	 */
	@Override
	public void onChangeLong(final long currentTournament) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				showInTournament(currentTournament>0);
			}
		});
	}

	/**
	 * Landscape is requested before super.onCreate. On a non-tablet device the activity starts
	 * KickitoutActivity and finishes without inflating its own layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//force landscape mode!
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		if (!isTablet()) {
			Intent intent = new Intent(this, KickitoutActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// Keeps the soft keyboard hidden whenever the window is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.tablet_main);

		// For this one device model, the root background drawable is removed.
		if ("KFTT".equals(Build.MODEL)) {
			findViewById(R.id.root).setBackgroundDrawable(null);
		}

		eventBox = (ViewGroup) findViewById(R.id.eventbox);
		bindAnimatedButton(R.id.tournament_status, () -> activateFragment(TournamentFragment.class, null));
		bindAnimatedButton(R.id.infobox_morale, () -> DialogTools.showSecretaryDialog(this, getString(R.string.morale), getString(R.string.help_morale)));

		// When isAmazon() is true, the getFreeICU view is hidden.
		if (isAmazon()) {
			vanishView(R.id.getFreeICU);
		}
		bindAnimatedButton(R.id.logo,  ()-> activateFragment(Main3DFragment.class, null));
	}

	/**
	 * The dialog's button opens GOOGLE_PLAY_URI and then finishes this activity.
	 */
	@Override
	protected void forceUpdate() {
		DialogTools.showDialog(this, R.string.must_update, R.drawable.kio_logo, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KickItOutApplication.GOOGLE_PLAY_URI));
				startActivity(intent);
				finish();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see de.elvevio.android.kickitout.BaseKickitoutActivity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation unless CONTINUE_SERVICE_ON_FINISH is set. Yes finishes the
		// activity and stops the event listener; no does nothing. Returning true consumes the key
		// either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getBooleanSetting("CONTINUE_SERVICE_ON_FINISH")) {
			DialogTools.showYesNoDialog(this, getString(R.string.info_finish), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TabletActivity.this.finish();
					KickItOutApplication.getInstance().getEventListener().stopListening();
				}
			}, view->{});
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Dispatches one notification. The break statements only leave the switch, so the message
	 * still reaches the fragment at the end. GOTO_BEFORE_MATCH under SetupSquadFragment is the one
	 * case that returns before that.
	 */
	@Override
	protected void onNotificationMessage(Message msg) {
		Log.d("KiO", "tablet event receiver: " + msg.what + ", " + msg.obj);

		// One comma splitter is shared by the cases that parse comma-separated obj strings.
		TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter(',');
		switch (msg.what) {
		// With the squad setup fragment active, only that fragment receives the message and no
		// panel is added here.
		case GOTO_BEFORE_MATCH:
			if (fragment instanceof SetupSquadFragment) {
				fragment.onNotificationMessage(msg);
				return;
			}
			else showBeforeMatchInEventBox();
			break;
		case GOTO_MATCH_RESULT:
			// Any result message forbids starting the slot machine. A spin already running will
			// hide the machine when it finishes.
			mayStartSlotmachine = false;
			// obj carries the match id as a string, and the literal "null" is treated like a
			// missing value. A non-numeric string makes parseLong throw.
			if ( msg.obj == null || "null".equalsIgnoreCase((String)msg.obj) )
				break;
			long matchId = Long.parseLong((String)msg.obj);

			// Both branches call showMatch with the same id. showMatch itself decides whether to
			// reuse the cached current match and whether to animate.
			if (gameState.getCurrentMatch()==null || matchId != gameState.getCurrentMatch().getId()) {
				showMatch(matchId, false);
			} else {
				showMatch(gameState.getCurrentMatch().getId(), false);
			}
			break;
		case WAIT_FOR_FRIENDLY:
			showIconAndTextInEventBox(R.drawable.menuicon_play_buddies, getString(R.string.pendingOffer), false);
			break;
		case BUDDY_FRIENDLY:
			showBuddyInvitationInEventBox(msg.arg1);
			break;
		case WARN_SQUAD_INVALID:
			showError(R.string.warn_squad_invalid);
			break;
		case NO_FRIENDLY_OPPONENT:
			showIconAndTextInEventBox(R.drawable.cross, getString(R.string.noFriendlyOpponent), false);
			break;
		case WARN_TOURNAMENT_CANCELLED:
			showError(R.string.tournamentCancelled);
			break;
		case SHOW_TOURNAMENT_LOCK:
			// The $m placeholder becomes the lock duration in minutes.
			showIconAndTextInEventBox(R.drawable.menuicon_play_tournament, getString(R.string.leagueTournamentLock).replace("$m", Integer.toString(gameState.getLeagueTournamentLockMinutes())), false);
			break;
		case SHOW_FRIENDLY_LOCK:
			showIconAndTextInEventBox(R.drawable.menuicon_play_buddies, getString(R.string.leagueFriendlyLock).replace("$m", Integer.toString(gameState.getLeagueFriendlyLockMinutes())), false);
			break;
		// Reloads the team off the UI thread, then refreshes cash, prestige and menu icons on it.
		case RELOAD_TEAM:
			executeInBackground(new Runnable() {

				@Override
				public void run() {
					MyTeamHolder.getInstance().expire();//expire cached team
					loadTeam();
					runOnUiThread(() -> {
						updateCash(team.getCash());
						updatePrestige();
						updateMenuIcons();
					});
				}
			});
			break;
		case CHALLENGE_UPDATED:
			// While a match is shown, this message is handed to delayMessage with 1000
			// milliseconds instead of being displayed.
			if (matchInProgress || gameState.getCurrentMatch()!=null) {
				delayMessage(msg,1000);
				break;
			}
			// Shows the completion percentage of the first active challenge, if there is one.
			Challenge challenge = ChallengesHolder.getInstance().getFirstActiveChallenge();
			if (challenge!=null)
				showTextInEventBox(getString(R.string.challenge)+": "+challenge.calcPercentage()+"%", false);
			break;
		case RELOAD_INVENTORY:
			updateMenuIcons();
			break;
		case CONSUMED_ENERGYDRINK:
			showIconAndTextInEventBox(R.drawable.energydrink, getString(R.string.extinstallsuccess)+" - "+getString(R.string.energydrink), false);
			break;
		case PLAYER_HAIRDRESSER:
			showIconAndTextInEventBox(R.drawable.hairdresser, getString(R.string.hairdresser), false);
			break;
		case CONSUMED_ENERGYDRINK_XXL:
			showIconAndTextInEventBox(R.drawable.energydrink_xxl, getString(R.string.extinstallsuccess)+" - "+getString(R.string.energydrink), false);
			break;
		case FRIENDLY_OFFER_DENIED:
			DialogTools.showDialog(this, R.string.friendly_offer_denied,R.drawable.buddy_friendly_denied);
			break;
		case CONSUMED_TRAINING_CAMP:
			String descr = getString(R.string.training_camp);
			// The training camp text's $q placeholder is shown as "?".
			descr = descr.replace("$q", "?");
			showIconAndTextInEventBox(R.drawable.training_camp, getString(R.string.extinstallsuccess)+" - "+descr, false);
			break;
		// This error appears only while a tournament is current.
		case MATCH_PLAYER_Q_EXCEEDED:
			if (tournamentState.getCurrentTournament()!=null)
				showError(R.string.matchPlayerQExceeded);
			break;
		case NEW_ITEM_EXT:
			// obj is "type,subtype,count". The subtype is lowercased and spaces become
			// underscores; for example, "Big Box" becomes "big_box". count must be numeric for the
			// ICU branch.
			sss.setString((String)msg.obj);
			String type = sss.next();
			String subType = sss.next().toLowerCase(Locale.ENGLISH).replace(' ', '_');
			String count = sss.next();
			showInventoryEntityInEventbox(type,subType,count);
			// These item types trigger a menu icon rebuild. ICU items add their count to the ICU
			// counter.
			if (type.equalsIgnoreCase("Coach")||type.equalsIgnoreCase("Training Field")
					|| type.equalsIgnoreCase("Scout") || type.equalsIgnoreCase("Academy")
					|| type.equalsIgnoreCase("Archivist")
					)
				updateMenuIcons();
			if (type.equalsIgnoreCase("ICU"))
				updateIcu(Integer.valueOf(count));
			break;
		case NEW_MULTIPLE_ITEMS:
			DialogTools.showSurprisePackContent(this, (String)msg.obj);
			break;
		// Deferred during a match like CHALLENGE_UPDATED. Otherwise it shows the unread count, and
		// a click opens MessagesFragment. A high-priority first cached message also opens
		// immediately. The unread counter resets only when the cache is non-empty.
		case NEW_MESSAGE:
			if (matchInProgress || gameState.getCurrentMatch()!=null) {
				delayMessage(msg,1000);
				break;
			}
			if (MessagesHolder.getInstance().getCached()!= null && MessagesHolder.getInstance().getCached().size() > 0) {
				TeamMessage message = MessagesHolder.getInstance().getCached().get(0);
				showIconAndTextInEventBoxClickable(R.drawable.menuicon_messages, getString(R.string.newMessages).replace("$n", Integer.toString(MessagesHolder.getInstance().countUnreadMessages())), false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activateFragment(MessagesFragment.class, null);
					}
				});
				if (message.isHighPrio())
					DialogTools.showMessage(this, message);
				gameState.resetUnreadMessagesCount();
			}
			break;
		case NEW_PLAYER:

			showNewPlayerEventInBox(Integer.valueOf((String)msg.obj));
			break;
		case ACHIEVEMENT:
			if (matchInProgress || gameState.getCurrentMatch()!=null) {
				delayMessage(msg,1000);
				break;
			}
			// obj is lowercased and split as "type,id,times". For example, "goals,3,5" loads
			// drawable achievement_goals_3 and string achievement_goals, with $c replaced by 5.
			sss.setString(msg.obj.toString().toLowerCase(Locale.ENGLISH));
			String achievementType = sss.next();
			String achievementId = sss.next();
			long times = Long.parseLong(sss.next());
			showIconAndTextInEventBox(
					getDrawable("achievement_"+achievementType+"_"+achievementId),
					getString("achievement_"+achievementType).replace("$c", Long.toString(times)), false);
			break;
		case LEVEL_UP:
			updateUI();
			DialogTools.showLevelUpDialog(this, Integer.parseInt(msg.obj.toString()));
			break;
		case WON_CLAN_DUEL:
			showIconAndTextInEventBox(R.drawable.clan_duel_won, getString(R.string.clan_duel), false);
			break;
		case COACH_ACTION:
			// The lowercased action name selects drawable coach_action_<name> and string
			// coachaction_<name>_descr.
			String coachaction = msg.obj.toString().toLowerCase(Locale.ENGLISH);

			showIconAndTextInEventBox(
					getDrawable("coach_action_"+coachaction),
					getString(R.string.extinstallsuccess)+" - "+getString("coachaction_"+coachaction+"_descr"), false);
			break;
		case MORALE_CHANGE:
			// arg1 is a signed delta formatted with "%+d": -2 shows "-2 reason" and 3 shows "+3
			// reason". The header morale becomes the team's morale plus the delta.
			String what = getString("morale_change_reason_"+msg.obj.toString().toLowerCase(Locale.ENGLISH));
			showIconAndTextInEventBox(
					R.drawable.morale,
					String.format("%+d %s", msg.arg1, what), false);
			updateMorale(getTeam().getMorale()+msg.arg1);
			break;
		case CRYSTAL_BALL:
			// The first field is skipped. The second is parsed as an int and the third is passed
			// as text to the dialog.
			sss.setString(msg.obj.toString().toLowerCase());
			sss.next();
			DialogTools.showDialogWithWildcard(this, R.string.crystal_ball_info,R.drawable.crystal_ball,Integer.valueOf(sss.next()),sss.next());
			break;
		case CHALLENGE_SUCCESS:
			// This case retries by re-enqueueing into EventMessageQueue after one second rather
			// than using delayMessage, and it checks only matchInProgress.
			if (matchInProgress) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						EventMessageQueue.getInstance().enqueue(msg);
					}
				}, 1000);//retry
				break;
			}
			DialogTools.showChallengeSuccessDialog(this, msg.obj.toString());
			break;
		// The last case, so no break is needed.
		case UPDATE_UI:
			updateUI();
		}
		// The break statements above leave only the switch. The active fragment still receives
		// every message here, including ones that were deferred above.
		if (fragment!=null)
			fragment.onNotificationMessage(msg);
	}

	/**
	 * The progress indicator is shown and the event box hidden before super.onResume. This
	 * activity also registers as the tournament status listener here.
	 */
	@Override
	protected void onResume() {
		showProgress();
		vanishView(R.id.eventbox);
		tournamentState.setTournamentStatusChangeListener(this);
		super.onResume();
	}

	/**
	 * Nothing is saved: the override neither writes to outState nor calls super.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Reuses the current match only if it is the requested id and already has at least one event;
	 * otherwise it fetches the match with its events. The result is animated only when the id is
	 * the current match. The coach entity is looked up so a loss can show its comment.
	 */
	@Override
	public void showMatch(final long matchId, boolean animated) {
		executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					final Match match = gameState.isCurrentMatchId(matchId) && gameState.getCurrentMatch().getEvents()!=null&&gameState.getCurrentMatch().getEvents().size()>0 ?
							gameState.getCurrentMatch() : getWithEvents(matchId);
					final InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showMatchResultInEventBox(match, coach, gameState.isCurrentMatchId(matchId));
						}
					});
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			}
		});
	}

	/**
	 * The long id is cast to int for the fragment arguments.
	 */
	@Override
	public void showOtherTeam(long teamId) {
		Bundle extras = new Bundle();
		extras.putInt("teamId", (int)teamId);
		activateFragment(TeamInfoFragment.class,extras);
	}

	@Override
	public void showPlayerDetail(int playerId) {
		Bundle extras = new Bundle();
		extras.putInt("playerId", playerId);
		activateFragment(PlayersFragment.class,extras);
	}

	@Override
	public void showTournament(int tournamentId) {
		Bundle extras = new Bundle();
		extras.putInt("tournamentId", tournamentId);
		activateFragment(TournamentFragment.class,extras);
	}

	/**
	 * Only leagueId is put into the arguments.
	 */
	@Override
	public void showLeague(int leagueId, int teamId) {
		Bundle extras = new Bundle();
		extras.putInt("leagueId", leagueId);
		activateFragment(LeaguesFragment.class,extras);
	}

	/**
	 * puts a new instance of the given fragment class into the fragment container
	 * @param fragmentClass
	 * @param extras
	 */
	@SuppressWarnings("deprecation")
	public void activateFragment(Class<?> fragmentClass, Bundle extras) {

		// Each fragment switch is reported to the event listener as a user action.
		KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();

		try {
			// The class needs a public no-argument constructor and must extend
			// BaseKickitoutFragment. Any failure is logged, and no transaction is committed.
			fragment = (BaseKickitoutFragment) fragmentClass.newInstance();
			fragment.setArguments(extras);
			Log.d("KiO", "created fragment "+fragment.getClass().getSimpleName());
			FragmentTransaction fmLeague = getSupportFragmentManager().beginTransaction();
			fmLeague.replace(R.id.container, fragment);
			fmLeague.commit();
		} catch (Exception e) {
			Log.w("KiO", "could not instantiate fragment",e);
		}
		// Requests a garbage collection after each switch.
		System.gc();
	}

	/**
	 * adds the popup menu icon to the specific viewgroup
	 */
	public void addMenuIcon(final ViewGroup parent, final PopupMenuEntry entry) {
		View ll = getLayoutInflater().inflate(R.layout.popupmenuicon, null);
		final ImageButton b = (ImageButton) ll.findViewById(R.id.Button);
		b.setImageResource(MainMenuManagerTablet.isMenuItemAvailable(this, entry.getActivityClass()) ? entry.getIconId() : entry.getDisabledIconId());
		b.setTag(R.id.TAGKEY_ITEM, entry);

		b.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				// Availability is checked again at tap time, and taps on unavailable entries do
				// nothing.
				if (MainMenuManagerTablet.isMenuItemAvailable(TabletActivity.this, entry.getActivityClass())) {

					//reset all back to normal state
					resetAllMenuIcons((ViewGroup) findViewById(R.id.iconbar1));
					resetAllMenuIcons((ViewGroup) findViewById(R.id.iconbar2));
					resetAllMenuIcons((ViewGroup) findViewById(R.id.iconbar3));

					//pressed state
					b.setImageResource(entry.getActiveIconId());
					b.startAnimation(AnimationUtils.loadAnimation(TabletActivity.this, R.anim.pump_size));
					Log.d("KiO", "activating fragment, iconid="+entry.getActiveIconId());
					// The requested class can be replaced by redirectOnStatus before the fragment
					// is created.
					activateFragment(redirectOnStatus(entry.getActivityClass()), null);
				}
			}
		}));//end createAnimatedClickListener
		parent.addView(ll);
	}

	/**
	 * Walks nested groups recursively and touches only Button views tagged with an entry. Clearing
	 * the animation and its listener stops the pressed-state pump animation.
	 */
	protected void resetAllMenuIcons(ViewGroup vg) {
		for (int i=0;i<vg.getChildCount();i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				resetAllMenuIcons((ViewGroup)v);
			} else {
				if (v.getId()==R.id.Button) {
					PopupMenuEntry popupMenuEntry = (PopupMenuEntry) v.getTag(R.id.TAGKEY_ITEM);
					if (popupMenuEntry!=null) {
						ImageButton ib = ((ImageButton)v);
						ib.setImageResource(MainMenuManagerTablet.isMenuItemAvailable(this, popupMenuEntry.getActivityClass()) ? popupMenuEntry.getIconId() : popupMenuEntry.getDisabledIconId());
						if (ib.getAnimation()!=null) {
							ib.getAnimation().setAnimationListener(null);
							ib.setAnimation(null);
						}
					}
				}
			}
		}
	}

	/**
	 * The tournament check comes first: during a tournament, either lounge opens
	 * TournamentFragment. Otherwise, while a friendly is on offer, the tournament lounge opens the
	 * friendly lounges instead.
	 */
	protected Class<?> redirectOnStatus(Class<?> fragmentClass) {
		if (tournamentState.getCurrentTournament()!=null && (fragmentClass==TournamentLoungeFragment.class || fragmentClass==FriendlyLoungesFragment.class))
			return TournamentFragment.class;
		if (gameState.isCurrentlyOfferingFriendly() && fragmentClass==TournamentLoungeFragment.class) {
			return FriendlyLoungesFragment.class;
		}
		return fragmentClass;
	}

	/**
	 * Safe to call from any thread because it posts to the UI thread. It shows red text that
	 * vanishes after the timeout and hides the progress indicator.
	 */
	public void showError(final int warningMessageId) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showTextInEventBox(GUITools.addFontTagRed(getString(warningMessageId)), false);
				hideProgress();
			}
		});
	}

	@Override
	public void showConnectivityWarningUsingHandler() {
		showError(R.string.warn_connectivity);
	}


	public void showProgress() {
		showView(R.id.progress);
	}

	public void hideProgress() {
		vanishView(R.id.progress);
	}

	/*
	 * (non-Javadoc)
	 * @see de.elvevio.android.kickitout.BaseKickitoutActivity#update()
	 */
	@Override
	public void update() {

		try {
			players = MyPlayersHolder.getInstance().getPlayers();
			teamStrength = MyPlayersHolder.getInstance().calcTeamQ();
			CachedInventory.getInstance().updateInventoryFromServer();
			TransactionsHolder.getInstance().update();
			icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
			slotmachineIE = CachedInventory.getInstance().findInventoryEntityByType("Slotmachine");

			rejoinTournament();

		} catch (ConnectivityException ex) {
			showConnectivityWarningUsingHandler();
		}

		super.update();
	}

	@Override
	public void initEmblemWithTeam(Team team,EmblemView emblem, boolean isAlly) {
		super.initEmblemWithTeam(team,emblem, isAlly);
		emblem.setTag(R.id.TAGKEY_TEAM, team.getId());
		emblem.setOnClickListener(new AnimatedButtonListener(this, this));
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only emblems carry the team tag; a tap opens that team's info fragment.
		if (v instanceof EmblemView) {
			Integer teamTag = (Integer) v.getTag(R.id.TAGKEY_TEAM);
			if (teamTag!=null)
				showOtherTeam(teamTag);
		}
	}

	/**
	 * Updates the on-screen pre-match panel each tick. At 1 second or less it switches to "match
	 * in progress", hides the ready button and hides the bar. Otherwise it refreshes team info and
	 * the countdown text.
	 */
	protected void updateBeforeMatchCountdown(int seconds) {

		ProgressBar pb = (ProgressBar) findViewById(R.id.BeforeMatchProgressBarCountdown);
		if ( pb!=null && seconds<=1) {
			TextView textViewCountdown = (TextView) findViewById(R.id.TextViewCountdown);
			if (textViewCountdown==null)
				return;
			textViewCountdown.setText(getString(R.string.matchInProgress));
			hideView(R.id.ButtonReady);
			pb.setVisibility(View.INVISIBLE);
		} else if (pb!=null) {//it's 100 at start,showing values in opposite order to show time passing

			Match match = gameState.getCurrentMatch();
			if (match==null)
				return;
			Team team1 = getTeam1(match);
			Team team2 = getTeam2(match);
			fillBeforeMatchTeamInfos(root, team1, team2);


			TextView textViewCountdown = (TextView) findViewById(R.id.TextViewCountdown);
			if (textViewCountdown==null)
				return;

			String countdown = getString(R.string.countdownUntilKickoff);
			String seconds_lan = getString(R.string.seconds);

			// Values of 879 or more show "?" instead of the number.
			textViewCountdown.setText(countdown+": "+(seconds<879 ? Integer.toString(seconds) :"?")+" "+seconds_lan);

			// The bar fills as time passes: progress is 100 minus seconds, capped at 100. So 30
			// seconds gives 70 and 150 seconds gives 0.
			pb.setProgress(100-(seconds<100 ? seconds : 100));
		}
	}

	@Override
	public void updateCurrentMatchIcon() {
		super.updateCurrentMatchIcon();
		Match match = GameState.getInstance().getCurrentMatch();
		if ( match!=null && !match.isPlayed() ) {
			int seconds = match.getCountdownSeconds();
			updateBeforeMatchCountdown(seconds);
		}
	}


	/**
	 * The view is removed only after the collapse animation ends, posted to the handler. The box
	 * hides itself when its last child is gone.
	 */
	protected void removeViewFromEventBoxAnimated(final View view) {
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.collapse_vertical);
		animation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						eventBox.removeView(view);
						if (eventBox.getChildCount()==0)
							eventBox.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		view.startAnimation(animation);
	}


	/**
	 * Adds the view, animates the box in and schedules removal after CLEAR_EVENT_AFTER_MS.
	 */
	public void addToEventboxVanishing(View v) {
		eventBox.addView(v);
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.scale_up);
		eventBox.startAnimation(animation);
		eventBox.setVisibility(View.VISIBLE);
		handler.postDelayed(new VanishViewRunnable(v), CLEAR_EVENT_AFTER_MS);
	}


	/**
	 * Holds one event-box view and removes it with the collapse animation when run.
	 */
	public class VanishViewRunnable implements Runnable {

		private View view;

		public VanishViewRunnable(View eventBoxView) {
			this.view = eventBoxView;
		}

		@Override
		public void run() {
			removeViewFromEventBoxAnimated(view);
		}
	}

	/**
	 * Plain HTML text variant, sized to wrap its content. It vanishes after the same timeout as
	 * other entries.
	 */
	public void showTextInEventBox(String text, boolean showOnlyNewEvent) {
		TextView tv = new TextView(this);
		tv.setText(Html.fromHtml(text));
		tv.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
		GUITools.setTypefaceRegular(tv, getAssets());

		if (showOnlyNewEvent)
			eventBox.removeAllViews();

		eventBox.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.scale_up);
		eventBox.startAnimation(animation);
		eventBox.setVisibility(View.VISIBLE);
		handler.postDelayed(new VanishViewRunnable(tv), CLEAR_EVENT_AFTER_MS);
	}

	/**
	 * fills in the infos of both teams of a match
	 * shown in the box before the match starts
	 * @param v
	 * @param team1
	 * @param team2
	 */
	public void fillBeforeMatchTeamInfos(View v, Team team1, Team team2) {
		if (v==null)
			return;
		TextView teamname1 = (TextView) v.findViewById(R.id.TextViewBeforeMatchTeam1);
		if (teamname1==null)
			return;
		teamname1.setText(team1.getName());
		TextView teamname2 = (TextView) v.findViewById(R.id.TextViewBeforeMatchTeam2);
		teamname2.setText(team2.getName());

		EmblemView logo1 = (EmblemView) v.findViewById(R.id.emblem1);
		initEmblemWithTeam(team1, logo1, true);
		EmblemView logo2 = (EmblemView) v.findViewById(R.id.emblem2);
		initEmblemWithTeam(team2, logo2, true);

		ImageView flag1 = (ImageView) v.findViewById(R.id.flag1);
		String flagRes1 = team1.get("countryCode");
		if (flagRes1!=null) {
			int res = getResources().getIdentifier(flagRes1, "drawable", "de.elvevio.android.kickitout");
			if (res>0) flag1.setImageResource(res);
		}
		ImageView flag2 = (ImageView) v.findViewById(R.id.flag2);
		String flagRes2 = team2.get("countryCode");
		if (flagRes2!=null) {
			int res2 = getResources().getIdentifier(flagRes2, "drawable", "de.elvevio.android.kickitout");
			if (res2>0) flag2.setImageResource(res2);
		}
	}

	/**
	 * Builds the pre-match panel for the current match. It does nothing while SetupSquadFragment
	 * is active or when there is no current match.
	 */
	public void showBeforeMatchInEventBox() {
		if (fragment instanceof SetupSquadFragment)
			return;

		final Match currentMatch = gameState.getCurrentMatch();
		if (currentMatch==null)
			return;

		// The box is cleared and matchInProgress is set before the team lookups. Both stay in
		// effect even when a team is missing and no panel is added.
		eventBox.removeAllViews();

		matchInProgress = true;

		beforeMatchView = getLayoutInflater().inflate(R.layout.eventbox_beforematch, null);

		GUITools.setTypefaceByTag(beforeMatchView);

		slotmachineView = (SlotmachineView) beforeMatchView.findViewById(R.id.slotmachine);

		// Draws the slot machine surface above the window. It stays hidden until the ready button
		// allows it.
		slotmachineView.setZOrderOnTop(true);
		slotmachineView.setVisibility(View.GONE);

		slotmachineView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps start a spin only while mayStartSlotmachine is true.
				if (mayStartSlotmachine) {
					slotmachineView.start();
				}
			}
		});

		slotmachineView.setFinishedListener(new SlotmachineView.OnFinishedListener() {

			@Override
			public void onFinished(final String result) {
				// The result is handled on the UI thread. A non-null result shows fireworks, then
				// activates the slot machine item with that result in the background and polls
				// events.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("KiO", "slotmachine finished");
						if (result!=null) {
							showFireworksToast();//fireworks!
							executeInBackground(new  Runnable() {


								@Override
								public void run() {
									activateInventoryEntity(slotmachineIE, 0, false, result);
									pollAndHandleEventsNow();
								}
							});
						}

						// Hidden after a spin unless starting is still allowed.
						if (!mayStartSlotmachine) {
							Log.d("KiO", "may not start slotmachine again");
							slotmachineView.setVisibility(View.GONE);
						}
					}
				});
			}
		});

		TextView info = (TextView) beforeMatchView.findViewById(R.id.TextViewMatchInfo);
		GUITools.setTypefaceBoard(info, getAssets());

		// League matches show the round number. Tournament matches show the tournament name plus a
		// round name computed from the round's match count and the KO flags. Anything else is
		// labelled a friendly.
		info.setText(currentMatch.isLeague() ?
				getResources().getString(R.string.leagues)+" #"+Integer.toString(currentMatch.getRound()) :
					tournamentState.getCurrentTournament()!=null ?
							tournamentState.getCurrentTournament().getName() + " "
									+ GUITools.getTournamentRoundName(this,
											tournamentState.countMatchesInCurrentTournamentRound(currentMatch.getRound()),currentMatch.getRound(),
											tournamentState.getCurrentTournament().isKO() || tournamentState.getCurrentTournament().isKORematch(),true,
											tournamentState.getCurrentTournament().isKORematch())
											: getString(R.string.friendly));


		//showmatchteams with info


		Team team1 = getTeam1(currentMatch);
		Team team2 = getTeam2(currentMatch);

		if (team1==null || team2==null)
			return;

		//setup ready button
		final View readyButton = beforeMatchView.findViewById(R.id.ButtonReady);
		// Hidden when readiness was already declared for this match id.
		readyButton.setVisibility(gameState.isDeclaredReady(currentMatch.getId()) ? View.INVISIBLE : View.VISIBLE);

		readyButton.setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				readyButton.setVisibility(View.INVISIBLE);

				if (currentMatch!=null) {

					executeInBackground(new Runnable() {

						@Override
						public void run() {
							try {
								notifyReadyForCurrentMatch(false);
							} catch (ConnectivityException e) {
								showError(R.string.warn_connectivity);
							}
						}
					});

					//show slotmachine while waiting
					if (slotmachineIE!=null && getIntSettingDefault("LAST_SLOTMACHINE_MATCH_ID", 0)!=currentMatch.getId()) {
						beforeMatchView.findViewById(R.id.slotmachine).setVisibility(View.VISIBLE);
						mayStartSlotmachine = true;
					}
				}
			}
		}));

		fillBeforeMatchTeamInfos(beforeMatchView, team1, team2);
		TextView quality1 = (TextView) beforeMatchView.findViewById(R.id.TextViewMainMenuPower1);
		quality1.setText(getTeam1Q(currentMatch));
		TextView quality2 = (TextView) beforeMatchView.findViewById(R.id.TextViewMainMenuPower2);
		quality2.setText(getTeam2Q(currentMatch));

		TextView prestige1 = (TextView) beforeMatchView.findViewById(R.id.prestige1);
		// The raw prestige value of each team is shown in parentheses.
		prestige1.setText("("+getTeam1(currentMatch).get("prestige")+")");
		TextView prestige2 = (TextView) beforeMatchView.findViewById(R.id.prestige2);
		prestige2.setText("("+getTeam2(currentMatch).get("prestige")+")");

		TextView levelText1 = (TextView) beforeMatchView.findViewById(R.id.TextViewMainMenuLevel);
		levelText1.setText(Integer.toString(getTeam1(currentMatch).calcLevel()));
		TextView levelText2 = (TextView) beforeMatchView.findViewById(R.id.TextViewLevelGuest);
		levelText2.setText(Integer.toString(getTeam2(currentMatch).calcLevel()));

		TextView textViewCountdown = (TextView) beforeMatchView.findViewById(R.id.TextViewCountdown);
		// Left empty until the first updateBeforeMatchCountdown tick fills it.
		textViewCountdown.setText("");
		((ProgressBar)beforeMatchView.findViewById(R.id.BeforeMatchProgressBarCountdown)).setVisibility(View.VISIBLE);
		eventBox.addView(beforeMatchView);
		Animation animation = AnimationUtils.loadAnimation(TabletActivity.this, R.anim.scale_up);
		eventBox.startAnimation(animation);
		eventBox.setVisibility(View.VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * @see de.elvevio.android.kickitout.BaseKickitoutActivity#updateUI()
	 */
	@Override
	protected void updateUI() {
		if (!isTablet())
			return;

		if (team!=null && players!=null) {

			fillTextView(R.id.teamname, team.getName());
			bindAnimatedButton(R.id.teamname, ()-> activateFragment(TeamInfoFragment.class, null));
			fillTextView(R.id.strength, Integer.toString(teamStrength));
			fillTextView(R.id.cash, GUITools.formatPrice(team.getCash()));
			fillTextView(R.id.prestige, prestigeAsText());
			fillTextView(R.id.morale, String.format("%+d", team.getMorale()));
			fillTextView(R.id.TextViewIcu, Integer.toString(icu));
			fillTextView(R.id.TextViewMainMenuLevel, Integer.toString(team.calcLevel()));
			bindAnimatedButton(R.id.TextViewMainMenuLevel,()-> DialogTools.showLevelDialog(this));

			String flagRes1 = team.get("countryCode");
			if (flagRes1!=null) {
				int res = getResources().getIdentifier(flagRes1, "drawable", "de.elvevio.android.kickitout");
				if (res>0) {
					ImageView flag = (ImageView) findViewById(R.id.flag);
					if (flag != null) {
						flag.setImageResource(res);
					}
				}
			}

			EmblemView emblemView = (EmblemView) findViewById(R.id.emblem);
			if (emblemView != null && team!=null) {
				initEmblemWithTeam(team, emblemView, true);
				emblemView.setOnClickListener(createAnimatedClickListener(()-> activateFragment(Main3DFragment.class, null)));
			}

			updateMenuIcons();

			// The first complete update opens the 3D main fragment, and later calls keep the
			// user's current fragment.
			if (firstRun) {
				activateFragment(Main3DFragment.class, null);
				firstRun = false;
			}
			handleIntentExtras();

		}

		TextView footerView = (TextView) findViewById(R.id.footerText);
		if (footerView != null) {
			footerView.setText(Html.fromHtml(getString(R.string.copyright) + " + Version: " +  getClientVersionName()));
			footerView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Intent intent = getIntent();
		// While the launching intent carries a promocode extra, every call opens PromotionFragment
		// and skips hideProgress and super.updateUI.
		if ( intent.hasExtra("promocode") ) {
			Bundle extras = new Bundle();
			extras.putString("promocode", intent.getStringExtra("promocode"));
			activateFragment(PromotionFragment.class,extras);
		} else {
			hideProgress();
			super.updateUI();
		}
	}

	/**
	 * Adds the delta, which may be negative, to the cached count and redraws it without animation.
	 */
	public void updateIcu(Integer delta) {
		icu+=delta;
		fillTextView(R.id.TextViewIcu, Integer.toString(icu));
	}

	/**
	 * Refreshes the inventory in the background and replaces the count rather than adding to it.
	 */
	public void updateIcuAsync() {
		executeInBackground(new Runnable() {

			@Override
			public void run() {
				CachedInventory.getInstance().updateInventoryFromServer();
				icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
				runOnUiThread(() -> fillTextView(R.id.TextViewIcu, Integer.toString(icu)));
			}
		});
	}

	/**
	 * Always redraws and pumps the strength value, even when it is unchanged.
	 */
	public void updateTeamQ(int q) {
		fillTextView(R.id.strength, Integer.toString(q));
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.pump_once);
		findViewById(R.id.strength).startAnimation(animation);
	}

	/**
	 * Animates only on a real change of the formatted text. For example, 0 shows "+0".
	 */
	public void updateMorale(int morale) {
		String newText = String.format("%+d", morale);
		TextView tv = findViewById(R.id.morale);
		if (!tv.getText().toString().equals(newText)) {
			fillTextView(R.id.morale, newText);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.pump_once);
			findViewById(R.id.morale).startAnimation(animation);
		}
	}

	/**
	 * Animates only when the formatted prestige text differs from what is shown.
	 */
	public void updatePrestige() {
		String nuText = prestigeAsText();
		TextView tv = findViewById(R.id.prestige);
		if (!tv.getText().toString().equals(nuText)) {
			fillTextView(R.id.prestige, nuText);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.pump_once);
			findViewById(R.id.prestige).startAnimation(animation);
		}
	}

	/**
	 * Compares formatted prices, so a change that formats identically is not animated.
	 */
	public void updateCash(long cash) {
		String nuText = GUITools.formatPrice(cash);
		TextView tv = findViewById(R.id.cash);
		if (!tv.getText().toString().equals(nuText)) {
			fillTextView(R.id.cash, nuText);

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.pump_once);
			findViewById(R.id.cash).startAnimation(animation);

		}
	}

	/**
	 * Shows or hides the tournament status button.
	 */
	public void showInTournament(boolean inTournament) {
		if (inTournament)
			showView(R.id.tournament_status);
		else hideView(R.id.tournament_status);
	}

	/**
	 * Removes only the child that is the current beforeMatchView reference, and only its first
	 * occurrence.
	 */
	public void hideBeforeMatchEventBox() {

		for (int i=0;i<eventBox.getChildCount();i++) {
			if (eventBox.getChildAt(i)==beforeMatchView) {
				eventBox.removeViewAt(i);
				return;
			}
		}
	}


	public void showIconAndTextInEventBox(int icon, String text, boolean showOnlyNewEvent) {
		showIconAndTextInEventBoxClickable(icon, text, showOnlyNewEvent, null);
	}


	/**
	 * The view is added before the listener is set. A null listener is passed straight to
	 * setOnClickListener.
	 */
	public void showIconAndTextInEventBoxClickable(int icon, String text, boolean showOnlyNewEvent, View.OnClickListener onClickListener) {
		View v = getLayoutInflater().inflate(R.layout.eventbox_icontext, null);
		TextView tv = (TextView) v.findViewById(R.id.text);
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		tv.setText(Html.fromHtml(text));
		iv.setImageResource(icon);
		GUITools.setTypefaceRegular(tv, getAssets());

		if (showOnlyNewEvent)
			eventBox.removeAllViews();
		addToEventboxVanishing(v);

		v.setOnClickListener(onClickListener);
	}


}
