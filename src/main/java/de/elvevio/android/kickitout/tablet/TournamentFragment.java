/*
 * Shows one tournament: its info block, a participant list or standings table, and its matches
 * grouped by round. update() refreshes the tournament, matches, table and participants through the
 * activity and the tournament webservice and keeps them in fields. updateUI() then rebuilds each
 * view section from those fields and restarts the 30-second periodic refresh. Notification
 * messages trigger asynchronous updates. Between GOTO_BEFORE_MATCH and MATCH_COMPLETED a flag
 * stops matches and the table from being refetched. onClick handles the Leave button and taps on
 * participant emblems.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TableEntryViewProvider;
import de.elvevio.android.kickitout.ui.TournamentInfoViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TournamentFragment extends
		BaseKickitoutFragment implements View.OnClickListener  {

	/**
	 * 30 000 ms, passed to startRegularUpdates at the end of every updateUI.
	 */
	protected static final long TOURNAMENT_REFRESH_INTERVAL_MS = 1000 * 30;


	/**
	 * Cached in update() so updateUI can ask the tournament state whether this team is still
	 * taking part.
	 */
	private int myTeamId;
	/**
	 * Set in update() when a participant comes back named "?". While it is true, fillParticipants
	 * rebuilds its rows even when the row count already matches.
	 */
	private boolean shouldRefreshParticipants;

	private Tournament tournament;

	private Handler handler=new Handler();
	
	private List<Match> matches=new ArrayList();
	/**
	 * update() clears and refills this list while fillParticipants iterates it, and both hold the
	 * list's own lock for the whole pass.
	 */
	private List<Team> participants=Collections.synchronizedList(new ArrayList<Team>());
	private List<TableEntry> table=new ArrayList<TableEntry>();

	/**
	 * Set by GOTO_BEFORE_MATCH and cleared by MATCH_COMPLETED. While it is true, update() leaves
	 * matches and table as they are.
	 */
	private boolean preventMatchUpdate=false;


	
	/**
	 * Matches must arrive grouped by round. A header row is inserted whenever the round differs
	 * from the previous match's. Because currentRound starts at 0, matches in round 0 at the head
	 * of the list get no header.
	 */
	private void fillMatches() {
		ViewGroup container1 = (ViewGroup) getFragmentView().findViewById(R.id.container_matches);
		container1.removeAllViews();

		int currentRound=0;
		for (final Match m :matches) {
			if (m.getRound()!=currentRound) {
				currentRound=m.getRound();
				ViewGroup rowGroup = (ViewGroup) getInflater().inflate(R.layout.tournamentroundrow, null);
				TextView tvRound = (TextView) rowGroup.findViewById(R.id.round);
				// The number of matches in this round is passed to the round-name helper, together
				// with the KO and rematch flags.
				int matchCount=0;
				for (Match m0:matches) if (m0.getRound()==currentRound) matchCount++;
				tvRound.setText(GUITools.getTournamentRoundName(myActivity, matchCount, currentRound,
						((tournament.isKO() || tournament.isKORematch())), false, tournament.isKORematch()));
				GUITools.setTypefaceByTag(rowGroup);
				container1.addView(rowGroup);
			}
			ViewGroup rowGroup = (ViewGroup) getInflater().inflate(R.layout.tournamentmatchrow, null);

			TextView tvTeam1 = (TextView) rowGroup.findViewById(R.id.team1);
			// A team id of 0 is rendered as a blank name, with no colouring.
			if (m.getTeam1Id()==0) {
				tvTeam1.setText(" ");
			} else {
				tvTeam1.setText(myActivity.getTeam1(m).getName());
				// A team other than the user's own that shares the user's non-empty clan gets the
				// clan colour. The highlight check below runs afterwards, so the user's own team
				// always ends up highlighted.
				if ((myActivity.getTeam1(m)!=getTeam())
					&&!TextUtils.isEmpty(getTeam().getClan())
					&&TextUtils.equals(myActivity.getTeam1(m).getClan(), getTeam().getClan())) {
					tvTeam1.setTextColor(getResources().getColor(R.color.kio_clan_team));
				}
				if (m.getTeam1Id()==getTeam().getId()) {
					tvTeam1.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
				}
			}

			TextView tvTeam2 = (TextView) rowGroup.findViewById(R.id.team2);
			if (m.getTeam2Id()==0) {
				tvTeam2.setText(" ");
			} else {
				tvTeam2.setText(myActivity.getTeam2(m).getName());
				if ((myActivity.getTeam2(m)!=getTeam())
						&&!TextUtils.isEmpty(getTeam().getClan())
						&&TextUtils.equals(myActivity.getTeam2(m).getClan(), getTeam().getClan())) {
					tvTeam2.setTextColor(getResources().getColor(R.color.kio_clan_team));
				}
				if (m.getTeam2Id()==getTeam().getId()) {
					tvTeam2.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
				}
			}
			
			TextView tvResult = (TextView) rowGroup.findViewById(R.id.result);
			if (m.isPlayed()) {
				tvResult.setText(m.getResult());
			} else {
				// For an unplayed match, the countdown is shown only below 120 seconds. For
				// example, 45 becomes "45" plus the sec string in dark text; otherwise a " : "
				// placeholder is shown.
				if (m.getCountdownSeconds()<120) {
					tvResult.setText(m.getCountdownSeconds()+" "+getString(R.string.sec));
					tvResult.setTextColor(getResources().getColor(R.color.kio_text_dark));
				} else {
					tvResult.setText(" : ");
				}
			}
			
			GUITools.setTypefaceByTag(rowGroup);
			// The match id tag identifies the row. The click listener itself uses the captured
			// match m.
			rowGroup.setTag(R.id.TAGKEY_MATCH, Long.valueOf(m.getId()));
			
			rowGroup.setOnClickListener(new AnimatedButtonListener(myActivity, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					myActivity.showMatch(m.getId(), true);
				}
			}));
			
			container1.addView(rowGroup);
		}
	}




	/**
	 * Has two modes. For KO or KO-rematch tournaments, during a running countdown, or with no
	 * table, it lists the participants under a header row. Otherwise it renders one standings row
	 * per table entry.
	 */
	private void fillParticipants() {
		ViewGroup container1 = (ViewGroup) getFragmentView().findViewById(R.id.container_participants);
		if (tournament.isKO()||tournament.isKORematch()||tournament.getCountdown()>0||table==null) {
			// The rebuild is skipped when the children equal the participants plus one header. For
			// example, 8 teams give 9 children, so nothing is redrawn unless
			// shouldRefreshParticipants is set.
			if (container1.getChildCount()!=participants.size()+1||shouldRefreshParticipants) {
				container1.removeAllViews();
				ViewGroup headerRowGroup = (ViewGroup) getInflater().inflate(R.layout.tournamentparticipantrow, null);
				GUITools.setTypefaceByTag(headerRowGroup);
				container1.addView(headerRowGroup);
				synchronized (participants) {
					for (Team t : participants) {
						ViewGroup rowGroup = (ViewGroup) getInflater().inflate(R.layout.tournamentparticipantrow, null);
						TextView tvTeam = (TextView) rowGroup.findViewById(R.id.team);
						String name = t.getName();
						if (t.getId() == getTeam().getId()) {
							name = GUITools.addFontTagHighlight(name);
						}
						if ((t != getTeam())
								&& !TextUtils.isEmpty(getTeam().getClan())
								&& TextUtils.equals(t.getClan(), getTeam().getClan())) {
							tvTeam.setTextColor(getResources().getColor(R.color.kio_clan_team));
						}
						tvTeam.setText(Html.fromHtml(name));
						TextView tvQ = (TextView) rowGroup.findViewById(R.id.q);
						// Q is capped at the tournament maximum. For example, a team Q of 120 in a
						// tournament with max 100 shows 100.
						int q = t.getQ();
						if (q > tournament.getMaxQ()) {
							q = tournament.getMaxQ();
						}
						tvQ.setText(Integer.toString(q));
						EmblemView emblemView = (EmblemView) rowGroup.findViewById(R.id.emblem);
						myActivity.initEmblemWithTeam(t, emblemView, false);
						emblemView.setOnClickListener(this);

						GUITools.setTypefaceByTag(rowGroup);
						rowGroup.setTag(R.id.TAGKEY_TEAM, Integer.valueOf(t.getId()));
						container1.addView(rowGroup);
					}
				}
			}
		} else {
			container1.removeAllViews();
			// The rows are cleared and rebuilt on every call, with index i passed to the provider
			// as the entry's position.
			for (int i=0; i < table.size(); i++) {
				View v = new TableEntryViewProvider(getTeam(), i ,0, 0,
						table.get(i), this).createView(getInflater());
				container1.addView(v);
			}
		}

		
	}


	


	@Override
	public void onClick(View v) {
		// Leaving records the current tournament as recently left, clears it from the tournament
		// state and switches to the lounge.
		if (v.getId() == R.id.ButtonTournamentLeave) {
			myActivity.getTournamentState().addCurrentAsRecentlyLeftTournament();
			myActivity.getTournamentState().setCurrentTournament(null);
			myActivity.activateFragment(TournamentLoungeFragment.class, null);
			
		} else if (v.getId()==R.id.emblem) {
			// With no team tag on the clicked view, nothing happens.
			Integer teamId = (Integer)v.getTag(R.id.TAGKEY_TEAM);
			if (teamId!=null) {
				Bundle args = new Bundle();
				args.putInt("teamId", teamId.intValue());
				myActivity.activateFragment(TeamInfoFragment.class, args);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tournament is taken before layout. The Leave button starts hidden until updateUI
		// decides whether it applies.
		tournament=myActivity.getTournamentState().getCurrentTournament();
		
		View view = setupLayout(inflater, R.layout.fragment_tournament, container);
		view.findViewById(R.id.ButtonTournamentLeave).setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onNotificationMessage(Message message) {
		// Messages arriving after detach are ignored.
		if (myActivity==null) return;
		if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED
				||message.what == EventType.WARN_TOURNAMENT_CANCELLED) {
			updateAsync();
		} else if (message.what == EventType.GOTO_BEFORE_MATCH) {
			// This only sets the flag; the screen is not refreshed until MATCH_COMPLETED.
			preventMatchUpdate=true;
		} else if (message.what == EventType.MATCH_COMPLETED) {
			preventMatchUpdate=false;
			updateAsync();
		}
	}

	@Override
	protected void update() {
		myTeamId = getTeam().getId();

			// The tournament is rejoined before every refresh.
			myActivity.rejoinTournament();

			try {
				// The activity's current tournament takes priority and is refreshed first. Only
				// when there is none and the fragment has arguments are the tournament and its
				// matches loaded directly by the "tournamentId" argument.
				if (myActivity.getTournamentState().getCurrentTournament() != null) {
					myActivity.getTournamentState().refreshTournament();
					tournament = myActivity.getTournamentState().getCurrentTournament();
				}
				if (tournament == null && getArguments()!=null) {
					int tid = (Integer) getArguments().get("tournamentId");
					tournament = TournamentCsvWebservice.getInstance().getTournamentById(tid);
					matches = TournamentCsvWebservice.getInstance().getTournamentMatches(tid, false);

				} else {

					// matches is replaced only by a non-null, non-empty list, so an empty result
					// keeps the previous matches on screen.
					if (!preventMatchUpdate) {
						myActivity.updateCurrentTournamentMatches();
						if (myActivity.getTournamentState().getCurrentTournamentMatches() != null
								&& !myActivity.getTournamentState().getCurrentTournamentMatches().isEmpty()) {
							matches = myActivity.getTournamentState().getCurrentTournamentMatches();
						}
						myActivity.checkForTournamentFinish();
					}

					// The standings table is fetched only for non-KO tournaments and only while no
					// match is pending.
					if (tournament!=null&&!tournament.isKO()&&!tournament.isKORematch()&&!preventMatchUpdate) {
						table = myActivity.getTable(tournament.getId());
					}
				}

				synchronized (participants) {
					participants.clear();
					if (tournament != null) {
						// Each team id is resolved through the activity's team cache, in the
						// tournament's id order.
						for (Long l : tournament.getTeamIds()) {

							Team t = myActivity.getOtherTeam(l.intValue());
							participants.add(t);
							if (t.getName().equals("?"))
								shouldRefreshParticipants = true;
						}
					}
				}
				
			} catch (ConnectivityException e) {
				// On a connectivity failure, the fields keep the values gathered so far, and the
				// finish check below still runs.
				showError(R.string.warn_connectivity);
			}
			myActivity.checkForTournamentFinish();
		
		
		super.update();
	}
	
	
	@Override
	protected void updateUI() {
		// Without a tournament nothing is drawn, and regular updates are not restarted here.
		if (tournament == null) {
			return;
		}
		
		new TournamentInfoViewProvider(myActivity, getTeam(), tournament)
			.fillView(getFragmentView().findViewById(R.id.tournament_infos));

		fillParticipants();

		fillMatches();
		
		View buttonGone = getFragmentView().findViewById(R.id.ButtonTournamentLeave);
		
		// The Leave button is offered only once the team is no longer in the tournament.
		if (myActivity.getTournamentState().stillInTournament(myTeamId)) {
			buttonGone.setVisibility(View.GONE);
		} else {
			buttonGone.setVisibility(View.VISIBLE);
			buttonGone.setOnClickListener(new AnimatedButtonListener(myActivity, this));
		}
		
		
		super.updateUI();

		startRegularUpdates(TOURNAMENT_REFRESH_INTERVAL_MS);
	};

}
