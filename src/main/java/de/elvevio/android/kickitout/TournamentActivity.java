/*
 * Shows one tournament: its info header, a paged view of participants or table, matches and
 * scorers, a popup for teams that have joined, and a before-match box for the user's next unplayed
 * match. update() loads the tournament state and starts background fetches for scorers and the
 * table, while updateUI() redraws the header, the buttons and the before-match box from the fields
 * that update() set. regularJob() calls update() again once UPDATE_INTERVAL seconds have passed
 * and, in between, counts down the registration timer locally. Match lists go to updateMatches(),
 * which also picks the user's current match and hands off to updateForBeforeMatch().
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ListPagerAdapter;
import de.elvevio.android.kickitout.adapter.ParticipantsAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.TableHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

public class TournamentActivity extends BaseKickitoutActivity
		implements View.OnClickListener {

	/**
	 * How long a joined-team popup stays fully shown, in milliseconds, between its fade-in and its
	 * fade-out.
	 */
	private static final long SHOW_JOINED_TEAM_FOR_MS = 7000;
	/**
	 * Ids of teams already shown in the joined-team popup, so that each team is shown at most once
	 * while this activity lives.
	 */
	private List<Long> alreadyShownJoinedTeams = new ArrayList<Long>();
	
	private ViewPager pager;
	
	private ListPagerAdapter pagerAdapter;
	private ParticipantsAdapter participantsAdapter;
	private TableAdapter tableAdapter;
	private LeagueScheduleCompleteAdapter matchesAdapter;
	private ScorerListAdapter scorerListAdapter;
	
	/**
	 * In seconds; regularJob() multiplies it by 1000 and compares the result with the time since
	 * lastUpdate.
	 */
	protected int UPDATE_INTERVAL = 10;
	private int tournamentId;
	private Tournament tournament;
	/**
	 * shadowVac and shadowTimer keep the last free-slot count and registration countdown from the
	 * server, so regularJob() can tick the display down between server updates.
	 */
	private int shadowVac;
	private int shadowTimer;
	/**
	 * Wall-clock time of the last update() or onResume(), used by regularJob() to decide when to
	 * refresh.
	 */
	private long lastUpdate;
	private Team matchTeam1;
	private Team matchTeam2;
	private Handler handler = new Handler();
	private long myTeamId;
	private Match currentMatch;
	/**
	 * Set by checkForTournamentFinish() outside kng; once true, showNextMatch() stops showing the
	 * before-match box.
	 */
	private boolean finished;
	/**
	 * Replaced from a background thread in update() and then handed to tableAdapter on the UI
	 * thread.
	 */
	private List<TableEntry> table = new ArrayList<TableEntry>();
	/**
	 * The ListView of the matches page, handed over by the pager callback; it stays null until
	 * that page's view has been created.
	 */
	private ListView listViewWithMatchAdapter;
	
	/**
	 * Returns the 1-based position of the first unplayed match, not a round number. For example,
	 * [played, played, unplayed] gives 3. If every match is played it returns the list size, and
	 * an empty list gives 0.
	 */
	private int findFirstRoundWithUnplayedMatch(List<Match> list) {
		int pos = 0;
		for (Match m: list) {
			pos++;
			if (!m.isPlayed()) {
				// position of the first unplayed match, counted from 1
				break;
			}
		}
		return pos;
	}
	
	private int findLastRoundWithPlayedMatch(List<Match> list) {
		int round = 0;
		int i=0;
		int lastPlayedRoundPos = 0;
		for (Match m: list) {
			if (round!=m.getRound()) {
				lastPlayedRoundPos = i;
			}
			round = m.getRound();
			i++;
			if (!m.isPlayed()) {
				// last row before first unplayed match
				return lastPlayedRoundPos;
			}
		}
		return 0;
	}

	private void gotoBeforeMatch() {
		// The match is always read from gameState, so this works the same whether it was reached
		// from a button or from updateForBeforeMatch().
		Match match = gameState.getCurrentMatch();
		if (match==null) {
			return;
		}
		Intent intent = new Intent(TournamentActivity.this, BeforeMatchActivity.class);
		// SINGLE_TOP keeps a second BeforeMatchActivity from stacking when this is called again
		// while that screen is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("matchId", Integer.valueOf(match.getId()));
		startActivity(intent);
		// For a kng 16-team non-KO tournament this screen is closed after the handoff, so going
		// back from the match screen does not return here.
		if (isKng() && (tournament!=null && tournament.getTeamCount()==16 &&!tournament.isKO())) {
			finish();
		} 
	}

	/**
	 * Runs on a background thread, started from the Continue button. It tells the server that the
	 * team is ready for today's kng tournament. If the server answers with a match, that match
	 * becomes current and the before-match flow starts.
	 */
	private void notifyReadyTournament() {
		try {
			KngCalendar cal = new KngCalendar(tournamentState);
			Tournament t = cal.getTodaysTournament(team.getDay(),team.getId());
			Match m = TournamentCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), t.getId());
			if (m!=null) {
				gameState.setCurrentMatch(m);
				updateForBeforeMatch(m.getId());
			}
		} catch (ConnectivityException e) {
			Log.d("KiO","could not notify ready for tournament");
		}
		
	}

	private void replaceParticipantsWithTable() {
		// Once registration is over, the participants page is swapped for the league table, but
		// only for non-KO tournaments outside kng. The containsPageWithAdapter checks make
		// repeated calls do nothing after the first swap.
		if (!pagerAdapter.containsPageWithAdapter(tableAdapter)
				&& pagerAdapter.containsPageWithAdapter(participantsAdapter) && !tournament.isKO() && !isKng()) {
			pagerAdapter.replaceListPageAdapter(participantsAdapter, tableAdapter, getString(R.string.table));
		}
	}

	private void saveListViewWithMatchesAdapter(ListView page) {
		// Called by the pager adapter when the matches page's view is created; updateMatches()
		// needs it to scroll that list.
		this.listViewWithMatchAdapter = page;
	}

	/**
	 * Picks one random participant per call and shows it in the joined-team popup. It shows
	 * nothing if the random pick is the user's own team, was already shown, or has a name starting
	 * with "?", or if the popup box is visible. In that case the fade-out chain in
	 * showJoinedTeam() ends until updateParticipants() sees new changes.
	 */
	private void showAJoinedTeam() {
		if (tournament==null) return;
		// Once matches are loaded, the tournament is under way and the joined-team popups are no
		// longer shown.
		if (matchesAdapter.getCount()>0) {
			// this happens in a tournament when we already show the matches adapter
			return;
		}
		List<Long> participantIds = tournament.getTeamIds();
		if (!participantIds.isEmpty()) {
			final long id = participantIds.get(rnd.nextInt(participantIds.size()));
			if (!alreadyShownJoinedTeams.contains(id)) {
				if (id!=getTeam().getId()) {
					// dont show my own team
					if (findViewById(R.id.JoinedTeamBox).getVisibility()==View.GONE) {
						final Team team = getOtherTeam((int) id);
						if (!team.getName().startsWith("?")) {
							showJoinedTeam(team);
							alreadyShownJoinedTeams.add(id);
						}
					}
				}
			}
		}
	}

	private void updateButtons(Tournament tournament) {
		// The Continue button is shown only in kng. It is enabled only when the tournament on
		// screen is the team's tournament for today by the team's current day.
		View buttonCont = findViewById(R.id.ButtonContinue);
		if (isKng() && tournament!=null) {
			buttonCont.setVisibility(View.VISIBLE);
			KngCalendar cal = new KngCalendar(tournamentState);
			Tournament t = cal.getTodaysTournament(team.getDay(),team.getId());
			
			buttonCont.setEnabled( t!=null && t.getId()==tournament.getId());
			
			// A nonzero winner id means the tournament is decided, so the leave button is offered.
			if (tournament.getWinner()!=0) {
				// tournament finished, allow the team to leave
				showView(R.id.ButtonTournamentLeave);
			}
		} else {
			buttonCont.setVisibility(View.GONE);
		}
		// The tournament on screen is not the one the user currently plays, so the action buttons
		// are hidden and its matches are fetched on a background thread instead of read from
		// tournamentState.
		if (tournament==null || tournamentState.getCurrentTournament()==null || tournament.getId()!=tournamentState.getCurrentTournament().getId()) {
			vanishView(R.id.ButtonTournamentLeave);
			vanishView(R.id.ButtonStadium);
			vanishView(R.id.ButtonSetupSquad);
			if (tournament!=null) {
				// load matches of another tournament
					executeInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								List<Match> matches = TournamentCsvWebservice.getInstance().getTournamentMatches(tournament.getId(), true);
								
								// Results go back to the UI thread through the handler. The same
								// list is applied once more after 5000 ms.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										updateMatches(matches, myTeamId);
										
										vanishView(R.id.progress);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												updateMatches(matches, myTeamId);
											}
										}, 5000);
									}
								});
								
							} catch (ConnectivityException e) {
								showConnectivityWarningUsingHandler();
							}
						}
					});
			}
		} else {
			// A copy is passed, so the adapter does not share the list held by tournamentState.
			updateMatches(new ArrayList<Match>(tournamentState.getCurrentTournamentMatches()), myTeamId);
			if (tournamentState.stillInTournament(team.getId())) {
				vanishView(R.id.ButtonTournamentLeave);
				showView(R.id.ButtonStadium);
				showView(R.id.ButtonSetupSquad);
			} else {
				// Outside kng, a team that is no longer in the current tournament can leave; kng
				// offers leaving only through the winner check above.
				if (!isKng()) {
					// knocked out of the tournament
					showView(R.id.ButtonTournamentLeave);
				}
				
			}
		}
	}

	/**
	 * Builds the deadline and free-slot text. Under 60 seconds it shows seconds; otherwise it
	 * shows minutes rounded half up. For example, 59 gives "59 sec", 89 gives round(1.48) = 1 min,
	 * and 150 gives round(2.5) = 3 min.
	 */
	private void updateCountdown(int freeSlots, int countdown) {
		String timeStr;
		if (countdown<60) {
			timeStr = Integer.toString(countdown)+" " + getString(R.string.sec);
		} else {
			timeStr = Long.toString(Math.round(countdown*1.0/60.0)) + " " + getString(R.string.min);
		}
		((TextView) findViewById(R.id.tournamentinfo4)).setText(
				Html.fromHtml(getString(R.string.deadline)+ ": " + GUITools.addFontTagHighlight(timeStr)
						+ " " +
						getString(R.string.freeSlots)+ ": " + GUITools.addFontTagHighlight(Integer.toString(freeSlots))
						));
	}

	/**
	 * Registration phase when the countdown is positive; otherwise kickoff or start-soon text.
	 * Participants are refreshed first, so the free-slot count and the popups follow the latest
	 * team list.
	 */
	private void updateCountdown(Tournament tournament) {
		updateParticipants();
		if (tournament.getCountdown()>0) {
			// Free slots are capacity minus joined teams; for example, 16 - 11 = 5.
			final int vac = tournament.getTeamCount()-tournament.getTeamIds().size();
			final int time = tournament.getCountdown();
			shadowTimer = time;
			shadowVac = vac;
			updateCountdown(vac,time);
			updateProgressBar(time);
			tournamentState.setDropoutStatus(false);
		} else {
			shadowTimer = 0;
			Match match = gameState.getCurrentMatch();
			// A kickoff countdown is shown only below 899 seconds (15*60-1), and the text is
			// cleared at exactly 0.
			if (match!=null && match.getCountdownSeconds()<15*60-1) {
				((TextView) findViewById(R.id.tournamentinfo4)).setText(
						match.getCountdownSeconds()==0 ? "" : Html.fromHtml(getString(R.string.countdownUntilKickoff) + ": " + GUITools.addFontTagRed(Integer.toString(match.getCountdownSeconds()) + " "+ getString(R.string.sec)))
						);
			}
			if (match==null) {
				((TextView) findViewById(R.id.tournamentinfo4)).setText(R.string.tournamentstartsoon);
			}
			replaceParticipantsWithTable();
		}
	}

	/**
	 * Can run on a background thread (see onNotificationMessage), so the UI work is posted with
	 * runOnUiThread. The match is read from gameState; matchId is only logged.
	 */
	private void updateForBeforeMatch(int matchId) {
		currentMatch = gameState.getCurrentMatch();
		Log.d("KiO","update for before match, matchId "+matchId);
		matchTeam1 = getTeam1(currentMatch);
		matchTeam2 = getTeam2(currentMatch);
		if (isKng()) {
			runOnUiThread(() -> gotoBeforeMatch());
		} else {
			runOnUiThread(TournamentActivity.this::showNextMatch);
		}
	}
	
	/**
	 * Loads the matches into the adapter, scrolls the list and switches pages on the first load,
	 * then points gameState at the user's next unplayed match.
	 */
	private void updateMatches(final List<Match> matches, final long myTeamId) {
		if (tournament==null) {
			return;
		}
		
		ListView view = new ListView(this);
		view.setCacheColorHint(0x00000000);
		view.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
		view.setOnItemClickListener(this);
		boolean ko = tournament.isKO() || tournament.isKORematch();
		// An empty adapter marks the first load, the only time the list is scrolled and the pager
		// switched.
		boolean firstCall = matchesAdapter.getCount()==0;
		scorerListAdapter.notifyDataSetChanged();
		matchesAdapter.setMatches(matches);
		matchesAdapter.setKo(ko);
		matchesAdapter.setKoRematch(tournament.isKORematch());
		matchesAdapter.setListener(TournamentActivity.this::onClick);
		
		final int unplayedRound = findFirstRoundWithUnplayedMatch(matches);
		if (listViewWithMatchAdapter!=null && firstCall) {
			// Scrolls so the first unplayed match appears two rows below the top; for position 3
			// that is row 1. The 200 ms delay gives the list time to lay out.
			handler.postDelayed(()->listViewWithMatchAdapter.smoothScrollToPositionFromTop(unplayedRound-2, 0,0), 200l);
		}
		
		if (!isKng() && !matches.isEmpty() && pager.getCurrentItem()==0 && firstCall) {
			// switch to the matches page on first load
			pager.setCurrentItem(1,true); // smooth-scroll
		}
		
		// This stops at the first usable unplayed match involving my team, so
		// updateForBeforeMatch fires at most once per call.
		for (Match m : matches) {
			
			if (!m.isPlayed()) {
				if (m.getTeam1Id()==myTeamId || m.getTeam2Id()==myTeamId) {
					int matchId;
					// A new current match is chosen only if there is none or the old one is
					// played. If gameState refuses it, the loop tries the next unplayed match of
					// the user's team.
					if (gameState.getCurrentMatch()==null || gameState.getCurrentMatch().isPlayed()) {
						if (!gameState.setCurrentMatch(m)) {
							continue;
						}
						matchId = m.getId();
					} else {
						Log.d("KiO","current match is: "+gameState.getCurrentMatch() + ", played: " + gameState.getCurrentMatch().isPlayed());
						matchId = gameState.getCurrentMatch().getId();
					}
					updateForBeforeMatch(matchId);
					break;
				}
			}
		}
	}

	/**
	 * Adds newly joined teams and replaces entries that are not known yet with fresh ones from
	 * getOtherTeam(). Entries are never removed. indexOf relies on Team equality.
	 */
	private void updateParticipants() {
		if (tournament==null) {
			return;
		}
		boolean changes = false;
		for (Long participantId : tournament.getTeamIds()) {
			Team team = getOtherTeam(participantId.intValue());
			int index = participantsAdapter.getParticipants().indexOf(team);
			if (index<0) {
				participantsAdapter.getParticipants().add(team);
				changes = true;
			} else {
				if (!participantsAdapter.getParticipants().get(index).isKnown()){
					Log.d("KiO","replace ? team by " + team.getName());
					participantsAdapter.getParticipants().set(index, team);
					changes = true;
				}
				
			}
		}
		// Any change starts a joined-team popup attempt and redraws the participants list.
		if (changes) {
			showAJoinedTeam();
			participantsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps the remaining seconds onto the bar inversely: 120 s gives 100 - 30 = 70, and 400 s or
	 * more gives 0.
	 */
	private void updateProgressBar(int time) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.TournamentProgressBarCountdown);
		int val = time/4;
		if (val<100)
			progress.setProgress(100-val);
		else
			progress.setProgress(0);
	}

	/**
	 * Redraws the header for the given tournament. The buttons are reset here and then adjusted by
	 * updateButtons() when registration has ended.
	 */
	private void updateTournamentInfos(Tournament tournament) {
		
		vanishView(R.id.ButtonTournamentLeave);
		showView(R.id.ButtonStadium);
		showView(R.id.ButtonSetupSquad);
		
		((TextView) findViewById(R.id.title)).setText(tournament.getName());
		
		ImageView img1 = (ImageView) findViewById(R.id.image1);
		Drawable trophyDrawable = getTrophyDrawable(tournament);
		if (trophyDrawable!=null) {
			img1.setImageDrawable(trophyDrawable);
		} else {
			img1.setImageResource(R.drawable.trainingball);
		}
		img1.setVisibility(View.VISIBLE);
		
		ImageView tactical = (ImageView) findViewById(R.id.tactical);
		// The tactical icon is hidden when the value is 0. A negative value switches it to the low
		// image, and tapping the icon opens its help dialog.
		tactical.setVisibility(tournament.getTactical()==0 ? View.GONE : View.VISIBLE);
		if (tournament.getTactical()<0) {
			tactical.setImageResource(R.drawable.tactical_low);
		}
		tactical.setOnClickListener((v) -> DialogTools.showDialog(TournamentActivity.this, R.string.help_tactical, R.drawable.tactical));
		
		((TextView) findViewById(R.id.tournamentinfo1)).setText(
				Html.fromHtml(
						 
								getString(R.string.size)+": "+GUITools.addFontTagHighlight(Integer.toString(tournament.getTeamCount())) + "  " +
								getString(R.string.rounds)+ ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getRounds())
										+ ("LEAGUE_SINGLE_MATCH".equals(tournament.getType()) ? (" ("+getString(R.string.leagueMode)+")") : "")
										+ ("LEAGUE".equals(tournament.getType()) ? (" ("+getString(R.string.leagueRematchMode)+")") : "")
										+ ("KO_REMATCH".equals(tournament.getType()) ? (" ("+getString(R.string.koRematchMode)+")") : "")
										)+ "  " +
								getString(R.string.payout) + ": " + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayout())) + "/" + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayoutSecond()))
								+ " " + (tournament.getBonus()>0 ? (getString(R.string.prestige)+": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getBonus()))) : "")));
		updateCountdown(tournament);
		if (tournament.getCountdown()<=0) {
			updateButtons(tournament);
		}
		// When there is a winner, its name replaces the countdown text set just above. The user's
		// own team is read directly; other teams come from TeamsCache and give an empty name if
		// they are not cached.
		if (tournament.getWinner()>0) {
			String teamName = "";
			if (tournament.getWinner()==team.getId()) {
				teamName = team.getName();
			} else {
				Team team=TeamsCache.getInstance().getTeam(tournament.getWinner());
				if (team!=null) {
					teamName = team.getName();
				}
			}
			((TextView) findViewById(R.id.tournamentinfo4)).setText(
					Html.fromHtml(
							getResources().getString(R.string.winner) + ": " +
							GUITools.addFontTagHighlight(
							teamName
							)));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.ButtonSetupSquad) {
			Intent intent = new Intent(this, SetupSquadActivity.class);
			startActivity(intent);
		} else if (v.getId()==R.id.ButtonStadium) {
			Intent intent = new Intent(this, StadiumActivity.class);
			startActivity(intent);
		} else if (v.getId()==R.id.ButtonInventory) {
			Intent intent = new Intent(this, InventoryActivity.class);
			startActivity(intent);
		} else if (v.getId()==R.id.ButtonTournamentLeave) {
			// Leaving clears the current tournament only when the team is out of it; otherwise the
			// button is just hidden.
			if (!tournamentState.stillInTournament(team.getId())) {
				tournamentState.setCurrentTournament(null);
				// back to tournament lounge
				finish();
			} else {
				// you are still in tournament
				hideView(R.id.ButtonTournamentLeave);
			}
		} else if (v.getId() == R.id.ButtonTable) {
			if (tournament!=null) {
				Intent intent = new Intent(this, TableActivity.class);
				intent.putExtra("id", tournament.getId());
				startActivity(intent);
			}
		}
		if (v.getTag(R.id.TAGKEY_MATCH)!=null) {
			Intent intent = new Intent(this, MatchResultActivity.class);
			intent.putExtra("show", false);
			// The match tag must be a Long and the team tag an Integer, or these casts fail.
			intent.putExtra("match", (Long) v.getTag(R.id.TAGKEY_MATCH));
			startActivity(intent);
			
		}
		if (v.getTag(R.id.TAGKEY_TEAM)!=null) {
			showOtherTeam(((Integer) v.getTag(R.id.TAGKEY_TEAM)).intValue());
		}
		if (v.getId()==R.id.ButtonBeforeMatch) {
			if (gameState.getCurrentMatch()==null) {
				showNextMatch();
			} else {
				gotoBeforeMatch();
			}
		}
		if (v.getId()==R.id.ButtonContinue) {
			// Disabled at once so repeated taps do not send several ready notices; the network
			// call runs off the UI thread.
			v.setEnabled(false);
			executeInBackground(()->notifyReadyTournament());
			DialogTools.showIconToast(this, getDrawable(R.drawable.event_whistle));
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tournament);
		
		pager = (ViewPager) findViewById(R.id.pager);
		
		scorerListAdapter = new ScorerListAdapter(this, 0, 0, new ArrayList<>());
		
		participantsAdapter = new ParticipantsAdapter(this, R.layout.tournamentparticipantrow, new ArrayList<Team>(), 0);
		tableAdapter = new TableAdapter(this, 0, this);
		matchesAdapter = new LeagueScheduleCompleteAdapter(this, R.layout.matchrow);
		
		
		// Kng cup and European cup tournaments show only the matches page, while a kng league
		// shows table, matches and scorers. Outside kng the first page lists participants, which
		// replaceParticipantsWithTable() later swaps for the table.
		pagerAdapter = new ListPagerAdapter(this, this);
		if (isKng()) {
			// kng doesn't have participants
			if ("cup".equals(getIntent().getStringExtra("extra"))) {
				pagerAdapter.addPage(matchesAdapter, getString(R.string.leagueCup),(view)->saveListViewWithMatchesAdapter((ListView)view));
			} else if ("euroCup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
				pagerAdapter.addPage(matchesAdapter, getString(R.string.european_cup),(view)->saveListViewWithMatchesAdapter((ListView)view));
			} else {
				// league
				pagerAdapter.addPage(tableAdapter, getString(R.string.table),null);
				pagerAdapter.addPage(matchesAdapter, getString(R.string.matches),(view)->saveListViewWithMatchesAdapter((ListView)view));
				pagerAdapter.addPage(scorerListAdapter, getString(R.string.scorer),null);
			}
		} else {
			pagerAdapter.addPage(participantsAdapter, getString(R.string.participants),null);
			pagerAdapter.addPage(matchesAdapter, getString(R.string.matches),(view)->saveListViewWithMatchesAdapter((ListView)view));
			pagerAdapter.addPage(scorerListAdapter, getString(R.string.scorer),null);
		}
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The chosen page is stored so onResume() can return to it.
				setIntSetting("tournament_last_page", pager.getCurrentItem());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		findViewById(R.id.ButtonSetupSquad).setOnClickListener(new AnimatedButtonListener(this, this));
		findViewById(R.id.ButtonStadium).setOnClickListener(new AnimatedButtonListener(this, this));
		findViewById(R.id.ButtonInventory).setOnClickListener(new AnimatedButtonListener(this, this));
		final Button buttonTournamentLeave = (Button) findViewById(R.id.ButtonTournamentLeave);
		// The leave button starts hidden; updateButtons() and updateTournamentInfos() decide later
		// whether to show it.
		vanishView(R.id.ButtonTournamentLeave);
		GUITools.setTypeface(buttonTournamentLeave, getAssets());
		buttonTournamentLeave.setOnClickListener(new AnimatedButtonListener(this, this));
		vanishView(R.id.ButtonTable);
		findViewById(R.id.ButtonBeforeMatch).setOnClickListener(new AnimatedButtonListener(this, this));
		View cont = findViewById(R.id.ButtonContinue);
		if (isKng()) {
			cont.setEnabled(false);
			cont.setOnClickListener(new AnimatedButtonListener(this, this));
		} else {
			cont.setVisibility(View.GONE);
		}
		Intent intent = getIntent();
		// Without an "id" extra, tournamentId stays 0, which lets update() rejoin the current
		// tournament or fall back to the last one.
		if (intent!=null && intent.getExtras()!=null && intent.getExtras().get("id")!=null) {
			tournamentId = (Integer) intent.getExtras().get("id");
			Log.d("KiO","tournament id is " + tournamentId);
		}
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		if (msg.what==EventType.OTHER_TEAMS_CACHE_UPDATED) {
			updateUI();
			participantsAdapter.notifyDataSetChanged();
		} else if (msg.what==EventType.GOTO_BEFORE_MATCH) {
			// The match update runs on a background thread, with msg.arg1 as the match id.
			executeInBackground(()->updateForBeforeMatch(msg.arg1));
		} else {
			super.onNotificationMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets lastUpdate to now, so regularJob() waits a full interval before its next call to
		// update().
		lastUpdate = System.currentTimeMillis();
		vanishView(R.id.beforeMatchBox);
		teamInfos.clear();
		if (gameState.getCurrentMatch()!=null)
			currentMatch = gameState.getCurrentMatch();
		showNextMatch();
		// The progress indicator stays visible until updateUI() or the match fetch in
		// updateButtons() hides it.
		showView(R.id.progress);
		((ImageView)findViewById(R.id.image1)).setVisibility(View.INVISIBLE);
		vanishView(R.id.JoinedTeamBox);
		// tournament may still be null here before the first update(); then only the Continue and
		// action buttons are hidden.
		updateButtons(tournament);
		
		int page = getIntSettingDefault("tournament_last_page",0); // default 0 is the first page
		// The saved page is restored only if the current page set still has that index, since kng
		// and regular modes have different page counts.
		if (page<pager.getAdapter().getCount())
			pager.setCurrentItem(page);
	}
	
	@Override
	protected void regularJob() {
		super.regularJob();
		// With UPDATE_INTERVAL 10, a refresh starts once more than 10000 ms have passed since
		// lastUpdate.
		if (System.currentTimeMillis()>lastUpdate+UPDATE_INTERVAL*1000) {
			update();
		}
		// Counts the local timer down by one per call and stops at 1, so the display never shows 0
		// from the local count alone.
		if (shadowTimer>1) {
			shadowTimer--;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProgressBar(shadowTimer);
					updateCountdown(shadowVac, shadowTimer);
				}
			});
		}
	}
	
	/**
	 * Fades the popup in, keeps it for SHOW_JOINED_TEAM_FOR_MS, fades it out and then asks
	 * showAJoinedTeam() for the next team, which forms a chain that ends when no new team is
	 * picked.
	 */
	public void showJoinedTeam(Team otherTeam) {
		if (isKng()) {
			//no joined team messages in kng
			return;
		}
		fillTextView(R.id.JoinedTeamName, otherTeam.getName());
		if (isKng()) {
			// don't show prestige
			vanishView(R.id.JoinedTeamPrestige);
		} else {
			fillTextView(R.id.JoinedTeamPrestige, getString(R.string.prestige)+": " + otherTeam.getPrestige() + " " + getString(R.string.level)+": " + otherTeam.calcLevel());
		}
		fillTextView(R.id.JoinedTeamLastTactics, getString(R.string.last_played_tactics)+": " + otherTeam.get("tactics"));
		initEmblemWithTeam(otherTeam, (EmblemView) findViewById(R.id.JoinedTeamEmblem), true);
		((ImageView) findViewById(R.id.JoinedTeamStadium)).setImageDrawable(getBitmapDrawable(otherTeam.getStadiumType()));
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
		anim.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				showView(R.id.JoinedTeamBox);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(TournamentActivity.this, R.anim.fadeout);
						anim.setAnimationListener(new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								vanishView(R.id.JoinedTeamBox);
								// show next joined team
								showAJoinedTeam();
							}
						});
						findViewById(R.id.JoinedTeamBox).startAnimation(anim);
					}
				}, SHOW_JOINED_TEAM_FOR_MS);
			}
		});
		findViewById(R.id.JoinedTeamBox).startAnimation(anim);
	}
	
	public void showNextMatch() {
		// The box is shown only for an unplayed current match with both teams resolved, while the
		// user's team is still in the tournament and the tournament is not finished; otherwise it
		// is hidden.
		if (currentMatch!=null && !finished && matchTeam1!=null && matchTeam2!=null && tournamentState.stillInTournament(team.getId()) && !currentMatch.isPlayed()) {
			String cause = "";
			if (currentMatch!=null)
				cause += "cm!=null ";
			if (!finished)
			cause += "!finished ";
			if (matchTeam1!=null)
				cause += "mt1!=null ";
			if (matchTeam2!=null)
				cause += "mt2!=null ";
			
			if (team!=null && tournamentState.stillInTournament(team.getId()))
				cause += "inT ";
			
			if (currentMatch!=null && !currentMatch.isPlayed())
				cause = "!played ";
			
			Log.d("ta","showing beforeMatchBox because: "+cause);
			showView(R.id.beforeMatchBox);
			
			fillTextView(R.id.TextViewBeforeMatchTeam1,matchTeam1.getName());
			fillTextView(R.id.TextViewBeforeMatchTeam2,matchTeam2.getName());
			
			EmblemView team1Logo = (EmblemView) findViewById(R.id.emblem1);
			initEmblemWithTeam(matchTeam1,team1Logo, true);
			EmblemView team2Logo = (EmblemView) findViewById(R.id.emblem2);
			initEmblemWithTeam(matchTeam2,team2Logo, true);
			
			ImageView flag1 = (ImageView) findViewById(R.id.flag1);
			String countryCode = matchTeam1.get("countryCode");
			if (countryCode!=null) {
				// A flag drawable is looked up by using the team's country code as its resource
				// name; a result of 0 means there is no such drawable and the old image stays.
				int repid = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickitout");
				if (repid>0) {
					flag1.setImageResource(repid);
				}
			}
			ImageView flag2 = (ImageView) findViewById(R.id.flag2);
			countryCode = matchTeam2.get("countryCode");
			if (countryCode!=null) {
				int repid = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickitout");
				if (repid>0) {
					flag2.setImageResource(repid);
				}
			}
			
			View view = findViewById(R.id.beforeMatchBox);
			if (view.getVisibility()==View.GONE) {
				Animation anim = AnimationUtils.loadAnimation(this,  R.anim.moveinup);
				view.startAnimation(anim);
			}
		} else {
			vanishView(R.id.beforeMatchBox);
		}
		
	}

	@Override
	protected void update() {
		if (team!=null) {
			myTeamId = team.getId();
			// No tournament id and no current tournament means a rejoin is tried; if it fails, the
			// user is sent to the lounge and this screen closes.
			if (tournamentId==0 && tournamentState.getCurrentTournament()==null) {
				// rejoin
				boolean rejoinSuccess = rejoinTournament();
				if (!rejoinSuccess) {
					startActivity(new Intent(this, TournamentLoungeActivity.class));
					finish();
					return;
				} else {
					if (tournamentState.getCurrentTournament()!=null)
						tournamentId = tournamentState.getCurrentTournament().getId();
				}
			}
			// Without a current tournament this screen shows a tournament by id (or else the last
			// one) read-only, with no refresh or match start.
			if (tournamentState.getCurrentTournament()==null) {
				if (tournamentId>0) {
					tournament = getTournamentById(tournamentId);
					if (tournament!=null)
						participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());
				} else {
					// show the last tournament
					int id = tournamentState.getLastTournamentId();
					tournamentId = id;
					tournament = getTournamentById(id);
					if (tournament!=null)
						participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());
				}
			} else {
				tournamentState.refreshTournament();
				// Kng picks the tournament by id if one was given, otherwise by the "extra" type:
				// cup, eurocup, or league by default.
				if (isKng() && tournamentId>0) {
					tournament = getTournamentById(tournamentId);
				} else if (isKng() && "cup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.CUP);
				} else if (isKng() && "eurocup".equalsIgnoreCase(getIntent().getStringExtra("extra"))) {
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.EUROCUP);
				} else if (isKng()) {
					// league
					tournament = tournamentState.getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
				} else {
					tournament = tournamentState.getCurrentTournament();
				}
				getEventListener().notifyAnyUserAction();
				updateCurrentTournamentMatches();
				// A countdown of 0 on the current tournament starts the tournament match for the
				// user's team.
				if (tournamentState.getCurrentTournament()!=null && tournamentState.getCurrentTournament().getCountdown()==0) {
					tournamentState.startTournamentMatch(myTeamId);
				}
				if (tournament!=null) {
					participantsAdapter.setTournamentMaxStrength(tournament.getMaxQ());
					// update scorer
					executeInBackground(()->{
						final List scorer = getScorer(tournament.getId());
						runOnUiThread(()->{
							scorerListAdapter.setScorer(scorer);
							pagerAdapter.notifyDataSetChanged();
						});
					});
					
					
					// update table
					if (!tournament.isKORematch() && !tournament.isKO()) {
						executeInBackground(()->{
							try {
								TableHolder.getInstance().reset();
								table = TableHolder.getInstance().getForTournament(tournament.getId());
								runOnUiThread(()->{
									tableAdapter.setTable(table);
									tableAdapter.notifyDataSetChanged();
								});
							} catch (ConnectivityException e) {
								showConnectivityWarningUsingHandler();
							}
						});
					}
				}
				if (!isKng()) {
					finished = checkForTournamentFinish();
				}
			}
		}
		lastUpdate = System.currentTimeMillis();
		super.update();
	}

	@Override
	protected void updateUI() {
		vanishView(R.id.progress);
		if (tournament==null) {
			return;
		}
		updateTournamentInfos(tournament);
		
		updateButtons(tournament);
		
		showNextMatch();
		
		super.updateUI();

	}

	
}
