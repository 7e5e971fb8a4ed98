/*
 * Shows one league on a tablet screen: its table, full schedule, an optional league cup schedule
 * and its scorers, plus controls to join a league, open the league chat and browse other leagues.
 * otherLeagueId chooses the mode: 0 loads the player's own league, and any other value (from the
 * fragment arguments, loadLeague or the league chooser) loads that league. The data calls run in
 * background runnables and write the shared fields league, leagueId, division, table, matches,
 * scorer, leagueCup and cupMatches, and each path then has updateUI run on the UI thread. updateUI
 * rebuilds every adapter from those fields and switches between the league view and the no-league
 * hint depending on whether league is null. Clicks on join, chat, match rows and team rows all go
 * through onClick.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.LeaguesChooserDialog;
import de.elvevio.android.tools.OnLongChangeListener;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public class LeaguesFragment extends BaseKickitoutFragment implements
        View.OnClickListener, OnLongChangeListener {
    /**
     * Empty lists by default, so adapters always get a non-null list; cupMatches instead starts as
     * null, and null or empty means no cup section is shown.
     */
    private List<TableEntry> table = Collections.emptyList();
    private List<Match> matches = Collections.emptyList();
    private List<Match> cupMatches;
    private List<Scorer> scorer = Collections.emptyList();
    /**
     * Passed to getLeagues in own-league mode; it starts empty and nothing here sets it.
     */
    protected String country = "";

    private LeagueCup leagueCup;
    /**
     * 0 means no league has been resolved yet; update() only fetches table, matches and scorers
     * when it is non-zero.
     */
    private int leagueId = 0;
    private int division = 0;
    private League league;
    private LeagueScheduleCompleteAdapter scheduleAdapter;
    private LeagueScheduleCompleteAdapter scheduleCupAdapter;
    private ScorerListAdapter scorerAdapter;
    private TableAdapter tableAdapter;
    private boolean showingMyLeague;
    private int otherLeagueId = 0;
    /**
     * Kept so that picking an entry in the chooser can dismiss it.
     */
    private KioDialog dialog;

    /**
     * Passed to startRegularUpdates each time a league is shown.
     */
    private static final long REFRESH_INTERVAL = 120000;

    /**
     * Replaces league, division, league id, table, matches and scorers.
     * When getLeague returns null, nothing further happens.
     */
    private void loadLeague(final int leagueId) {
        // The data calls run off the UI thread; only updateUI and hideProgress are posted back.
        // leagueCup and cupMatches keep whatever values they already had.
        executeInBackground(new Runnable() {
            @Override
            public void run() {
                LeaguesFragment.this.league = LeaguesFragment.this.myActivity
                        .getLeague(leagueId);
                if (LeaguesFragment.this.league != null) {
                    LeaguesFragment.this.division = LeaguesFragment.this.league
                            .getLevel();
                    // Setting otherLeagueId as well keeps later update() calls in other-league
                    // mode; because league is already set, those calls skip the lookup and just
                    // refresh table, matches and scorers for this id.
                    LeaguesFragment.this.leagueId = LeaguesFragment.this.otherLeagueId = leagueId;
                    LeaguesFragment.this.table = LeaguesFragment.this.myActivity.getTable(leagueId);
                    LeaguesFragment.this.matches = LeaguesFragment.this.myActivity.getTournament(leagueId);
                    LeaguesFragment.this.scorer = LeaguesFragment.this.myActivity.getScorer(leagueId);
                    Log.d("KiO", "showing a specific league: " + leagueId
                            + ", div " + LeaguesFragment.this.division);
                    LeaguesFragment.this.myActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateUI();
                            hideProgress();

                        }
                    });
                }

            }
        });
    }

    @Override
    public void onChangeLong(long v) {
        // The long value is narrowed to an int league id.
        loadLeague((int) v);
    }

    @Override
    public void onClick(View v) {
        // The league list is fetched for the team's country in the background, and the join dialog
        // is shown back on the UI thread.
        if (v.getId() == R.id.ButtonJoinLeague
                || v.getId() == R.id.ButtonJoinLeague2) {
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<League> leagues = myActivity.getLeagues(
                            0,
                            getTeam().getCountryCode(),
                            0, 100);
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogTools
                                    .showJoinLeaguesDialog(myActivity, leagues);
                        }
                    });
                }
            });
        }
        if (v.getId() == R.id.ButtonLeagueChat) {
            // The chat page gets the login token, league id, URL-encoded display name and app
            // language; this relies on league being non-null, and updateUI only shows the chat
            // button when it is.
            String url = "https://chat.league.example/leaguechat.html?loginToken="
                    + LoginTokenProvider.get()
                    + "&league="
                    + leagueId
                    + "&leagueName="
                    + URLEncoder.encode(GUITools.formatLeagueDivisionNo(league)
                    + " " + league.getName() + " " + league.getGroupName())
                    + "&lang="
                    + KickItOutApplication.getInstance().getLanguage();

            myActivity.showUrl(url);

        }
        // A match tag takes precedence over a team tag; the casts require match tags to be Long
        // and team tags to be Integer.
        if (v.getTag(R.id.TAGKEY_MATCH) != null) {
            long matchId = (Long) v.getTag(R.id.TAGKEY_MATCH);
            myActivity.showMatch(matchId, true);
            Log.d("KiO", "showing match result for match "
                    + v.getTag(R.id.TAGKEY_MATCH)
                    + (v.getTag(R.id.TAGKEY_MATCH_CA) != null ? "CA" : ""));
        } else if (v.getTag(R.id.TAGKEY_TEAM) != null) {
            int teamId = (Integer) v.getTag(R.id.TAGKEY_TEAM);
            Bundle extras = new Bundle();
            extras.putInt("teamId", teamId);
            myActivity.activateFragment(TeamInfoFragment.class, extras);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = setupLayout(inflater, R.layout.fragment_leagues, container);

        view.findViewById(R.id.ButtonJoinLeague).setOnClickListener(
                new AnimatedButtonListener(myActivity, this));
        view.findViewById(R.id.ButtonJoinLeague2).setOnClickListener(
                new AnimatedButtonListener(myActivity, this));

        // The chooser passes the picked view, whose tags give league definition, division, group
        // and season; these resolve a league id, and then table, matches, scorers and the first
        // cup of that league are loaded.
        view.findViewById(R.id.ButtonOtherLeagues).setOnClickListener(
                myActivity.createAnimatedClickListener(() -> {
                    dialog = LeaguesChooserDialog.showLeagueDefinitionsDlg(
                            myActivity, v -> {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                executeInBackground(() -> {
                                    String ld = (String) v
                                            .getTag(R.id.TAGKEY_LD);
                                    int div = (Integer) v
                                            .getTag(R.id.TAGKEY_DIVISION);
                                    int group = (Integer) v
                                            .getTag(R.id.TAGKEY_GROUP);
                                    int season = (Integer) v
                                            .getTag(R.id.TAGKEY_SEASON);
                                    leagueId = otherLeagueId = myActivity
                                            .findLeagueIdByDefinition(ld, div,
                                                    group, season);
                                    league = myActivity.getLeague(leagueId);
                                    if (league != null) {
                                        division = league.getLevel();
                                    }
                                    // Unlike update(), table, matches and scorers are fetched here
                                    // even when getLeague returned null.
                                    table = myActivity.getTable(leagueId);
                                    matches = myActivity
                                            .getTournament(leagueId);
                                    scorer = myActivity.getScorer(leagueId);
                                    List<LeagueCup> aleagueCup = myActivity
                                            .getLeagueCupsForLeague(leagueId);
                                    // Only the first cup returned for the league is used.
                                    if (aleagueCup.size() > 0) {
                                        leagueCup = aleagueCup.get(0);
                                        if (leagueCup != null) {
                                            cupMatches = myActivity
                                                    .getTournament(leagueCup
                                                            .getId());
                                        }
                                        Log.d("KiO",
                                                "found aleagueCup: "
                                                        + aleagueCup.get(0)
                                                        .getId());
                                    } else {
                                        leagueCup = null;
                                        cupMatches = null;
                                    }

                                    myActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            updateUI();
                                        }
                                    });
                                });

                            });
                }));

        // Hidden until updateUI decides between the league view and the no-league hint.
        view.findViewById(R.id.FrameLayoutMyLeague).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.TextViewNoLeagueHint).setVisibility(
                View.INVISIBLE);
        view.findViewById(R.id.ButtonJoinLeague2).setVisibility(View.INVISIBLE);
        // A leagueId argument must be an Integer; a non-zero value makes update() show that league
        // instead of the player's own.
        if (getArguments() != null) {
            otherLeagueId = (Integer) getArguments().get("leagueId");

        }
        return view;
    }

    @Override
    public void onNotificationMessage(Message message) {
        if (myActivity == null)
            return;
        // Both events run the same background refresh, and the message is passed to the base class
        // in every case.
        if (message.what == EventType.JOINED_LEAGUE) {
            showProgress();
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        } else if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
            showProgress();
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
        super.onNotificationMessage(message);
    }

    @Override
    protected void update() {
        // if no league id is provided by intent, show my league
        List<League> leagues;
        List<LeagueCup> aleagueCup;
        // Own-league mode asks for one league in MY mode; if none is found the fields keep their
        // values, so with leagueId still 0 nothing more is fetched.
        if (otherLeagueId == 0) {
            leagues = myActivity.getLeagues(
                    KickItOutApplication.GET_LEAGUES_MODE_MY, country, 0, 1);

            // league found
            if (leagues != null && leagues.size() > 0) {
                league = leagues.get(0);
                leagueId = leagues.get(0).getId();

                division = leagues.get(0).getLevel();
                Log.d("KiO", "found my league: " + leagueId + ", div "
                        + division);

                // Own-league mode takes the first cup from getLeagueCups; its matches are loaded
                // further down together with the league data.
                aleagueCup = myActivity.getLeagueCups(0, 1);
                if (aleagueCup.size() <= 0) {
                    leagueCup = null;
                    cupMatches = null;
                } else {
                    leagueCup = aleagueCup.get(0);
                    Log.d("KiO", "found my leagueCup: "
                            + aleagueCup.get(0).getId());
                }

            }
        }
        // if a leagueId is provided, we assume it's not our own league
        else {
            // In other-league mode the league is looked up only while league is null; after the
            // first load, later updates fall through to the refresh below.
            if (league == null) {
                league = myActivity.getLeague(otherLeagueId);
                if (league != null) {
                    leagueId = otherLeagueId;
                    division = league.getLevel();

                    aleagueCup = myActivity.getLeagueCupsForLeague(leagueId);
                    if (aleagueCup.size() <= 0) {
                        leagueCup = null;
                        cupMatches = null;
                    } else {
                        leagueCup = aleagueCup.get(0);
                        Log.d("KiO",
                                "found a leagueCup: "
                                        + aleagueCup.get(0).getId());
                    }
                }
            }
        }

        // Shared by both modes: once a league id is known, table, matches, scorers and any cup
        // schedule are reloaded on every update.
        if (leagueId != 0) {
            table = myActivity.getTable(leagueId);
            matches = myActivity.getTournament(leagueId);
            scorer = myActivity.getScorer(leagueId);
            if (leagueCup != null) {
                cupMatches = myActivity.getTournament(leagueCup.getId());
            }
        }
        super.update();
    }

    @SuppressWarnings("deprecation")

    @Override
    protected void updateUI() {
        showView(R.id.ButtonJoinLeague);

        // A null league means none was found or resolved, so the no-league hint and second join
        // button are shown instead.
        if (league != null) {
            showView(R.id.FrameLayoutMyLeague);
            hideView(R.id.TextViewNoLeagueHint);
            showView(R.id.MyLeague);
            showView(R.id.ButtonLeagueChat);
            hideView(R.id.ButtonJoinLeague2);
            // adapters
            tableAdapter = new TableAdapter(
                    myActivity,
                    R.layout.tablelistrow,
                    new AnimatedButtonListener(
                            myActivity, this
                    ));
            tableAdapter.setTable(table);
            ListView listTable = (ListView) getFragmentView().findViewById(
                    R.id.list_table);
            listTable.setAdapter(tableAdapter);

            tableAdapter.notifyDataSetChanged();

            scheduleAdapter = new LeagueScheduleCompleteAdapter(myActivity,
                    R.layout.matchrow);
            scheduleAdapter.setListener(this);
            scheduleAdapter.setMatches(matches);
            ListView listSchedule = (ListView) getFragmentView().findViewById(
                    R.id.list_schedule);
            listSchedule.setAdapter(scheduleAdapter);
            scheduleAdapter.notifyDataSetChanged();
            // The cup section is shown only when there are cup matches; otherwise it is hidden and
            // any earlier cup adapter is given an empty list.
            if (cupMatches != null && cupMatches.size() > 0) {
                getFragmentView().findViewById(R.id.leagueCup)
                        .setVisibility(View.VISIBLE);
                scheduleCupAdapter = new LeagueScheduleCompleteAdapter(
                        myActivity, R.layout.matchrow);
                scheduleCupAdapter.setListener(this);
                scheduleCupAdapter.setMatches(cupMatches);
                ListView listScheduleCup = (ListView) getFragmentView()
                        .findViewById(R.id.list_leaguecup_schedule);
                listScheduleCup.setAdapter(scheduleCupAdapter);
                scheduleCupAdapter.notifyDataSetChanged();
            } else {
                getFragmentView().findViewById(R.id.leagueCup)
                        .setVisibility(View.GONE);
                if (scheduleCupAdapter != null) {
                    scheduleCupAdapter.setMatches(Collections.<Match>emptyList());
                }
            }
            scorerAdapter = new ScorerListAdapter(myActivity, 0, 0, scorer);
            ListView listScorer = (ListView) getFragmentView().findViewById(
                    R.id.list_scorer);
            listScorer.setAdapter(scorerAdapter);
            scorerAdapter.notifyDataSetChanged();

            DialogTools.fillLeagueInfos(myActivity, league,
                    getFragmentView().findViewById(R.id.FrameLayoutMyLeague),
                    null);
            // Regular refreshes are started each time a league is shown.
            startRegularUpdates(REFRESH_INTERVAL);
        } else {
            hideView(R.id.FrameLayoutMyLeague);
            showView(R.id.TextViewNoLeagueHint);
            showView(R.id.ButtonJoinLeague2);
            hideView(R.id.MyLeague);
            hideView(R.id.ButtonLeagueChat);
        }

        super.updateUI();
    }
}
