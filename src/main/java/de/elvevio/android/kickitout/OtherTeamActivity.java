/*
 * Shows the profile of another team in four pager pages: team info, shared match history, trophies
 * and achievements. Each page fragment inflates its layout and asks the activity to fill it on a
 * background thread. The fill methods fetch data from web services and caches into activity
 * fields, then post view updates back with runOnUiThread. The fields otherTeam, inventory and clan
 * are shared between pages and with the header drawn in updateUI. Cache and formation
 * notifications refresh the first page through the fragments map.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherTeamActivity extends BaseKickitoutActivity {

    /**
     * Page titles in pager order; getPageTitle indexes this with the same position as
     * FRAGMENT_LAYOUTS, so it needs an entry for every layout.
     */
    private static final int[] FRAGMENT_TITLE_STRINGS = new int[]{
            R.string.team, R.string.ourMatches, R.string.inventoryfilter_trophies, R.string.achievements
    };

    private static final int[] FRAGMENT_LAYOUTS = Settings.OTHERTEAM_PAGES;

    private ViewPager pager;
    private OtherTeamPagerAdapter pagerAdapter;

    /**
     * Id of the displayed team, read from the "teamId" extra in onCreate; stays 0 before that.
     */
    private int teamId = 0;
    /**
     * Filled by updateOtherTeam and may stay null while the team cache has no entry; the UI
     * methods and the scorer loader wait or return early on null.
     */
    private Team otherTeam;
    private TeamBuddy tb;
    private boolean isBuddy;
    private boolean hasBuddy;
    /**
     * Last inventory fetched for the other team, shared by the main page (infrastructure and fans)
     * and the trophies page; stays at its previous value, null at first, when a fetch fails.
     */
    private List<InventoryEntity> inventory;
    private InventoryAdapter adapter;
    private InventoryAdapter adapter2;
    private Clan clan;
    private MatchPairingStats stats;
    private List<League> teamLeagues;
    private List<Achievement> achievements;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper; used to
     * report buddy invitation results.
     */
    private Handler h = new Handler();

    /**
     * Fragments by pager position, recorded in getItem, so notifications can reach the main page
     * at key 0.
     */
    private Map<Integer, OtherTeamFragment> fragments = new HashMap<>();


    private boolean isInSameClan(Team otherTeam)
    {
        if(getMyClan() == null)
            return false;
        return TextUtils.equals( otherTeam.getClan(), getMyClan().getAbbreviation());
    }

    /**
     * Achievements of another team are always rendered with sameClan false, so whatever that flag
     * changes in the inherited fill routine stays off here.
     */
    private void updateAchievements(ViewGroup container, List<Achievement> originachievements) {
        container.removeAllViews();
        boolean sameClan = false;
        fillAchievementsInContainer(originachievements, container, sameClan);
    }


    /**
     * Inflates one row per adapter entry straight into the container instead of using a list view,
     * so the rows scroll with the rest of the page; it must run on the UI thread.
     */
    private void updateContainer(ViewGroup container, InventoryAdapter adapter) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View inv = adapter.getView(i, null, container);
            container.addView(inv);
        }
    }

    /**
     * Runs on a background thread from the fragment loader. On a ConnectivityException nothing is
     * posted and the container keeps its inflated layout.
     */
    private void updateFragmentAchievements(View fragmentRoot) {
        try {
            achievements = TeamCsvWebservice.getInstance().getAchievements(teamId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAchievements((ViewGroup)fragmentRoot.findViewById(R.id.container_achievements), achievements);
                }
            });
        } catch (ConnectivityException e) {
        }
    }

    /**
     * Called off the UI thread, from the page 0 loader or after a cache update. Team and inventory
     * are refreshed synchronously first, because updateFragmentMainUI, posted last, reads both.
     */
    private void updateFragmentMain(View destRoot) {
        updateOtherTeam();
        updateOtherTeamInventory();

        // League and top scorer are loaded in separate background tasks and are skipped entirely
        // in KnG, where their boxes are hidden.
        if (!isKng()) { // async load league information

            executeInBackground(() -> {
                try {
                    teamLeagues = TournamentCsvWebservice.getInstance().getLeague(teamId);
                    runOnUiThread(() -> {
                        // Only the first league of the list is shown. Its text joins the division
                        // number, the league name and the group name with no space between them,
                        // then the season value.
                        if (teamLeagues != null && teamLeagues.size() > 0 ) {
                            TextView currentLeague = (TextView)destRoot.findViewById(R.id.current_league);
                            League leagueEntry = teamLeagues.get(0);
                            if (leagueEntry != null) {
                                currentLeague.setText(GUITools.formatLeagueDivisionNo(leagueEntry)+" "+leagueEntry.getName()+ leagueEntry.getGroupName()+" "+
                                        getResources().getString(R.string.season)+" "+leagueEntry.get("season"));
                                currentLeague.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tapping the league text opens LeaguesActivity with that
                                        // league's id as the "id" extra.
                                        Intent i = new Intent(OtherTeamActivity.this, LeaguesActivity.class);
                                        i.putExtra("id", leagueEntry.getId());
                                        OtherTeamActivity.this.startActivity(i);
                                    }
                                }); // end onClickListener
                            }
                        } // endif
                    }); // end runOnUI teamLeaguesTask
                } catch (ConnectivityException e2) {
                } // end catch

            });

            executeInBackground(() -> {
                try {
                    Player scorer = TeamCsvWebservice.getInstance().getTeamScorer(LoginTokenProvider.get(), teamId);
                    // The scorer row needs otherTeam, which another thread fills. The loop polls
                    // every 500 ms: 5000 ms allows ten sleeps, after which ms is 0 and the task
                    // gives up silently. An interrupt also ends it.
                    if (scorer != null && scorer.getPlayerPosition() != null) {
                        // wait up to 5 seconds for the other team to be loaded
                        int ms = 5000;
                        while(true) {
                            if (otherTeam != null) break;
                            try {
                                Thread.sleep(500);
                                ms-=500;
                                if (ms <= 0) return;
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        runOnUiThread(() -> {
                            // The row view is inflated without a parent and replaces whatever the
                            // scorer container held before.
                            PlayerViewProvider pvp = new PlayerViewProvider(OtherTeamActivity.this, otherTeam, scorer, h, false);
                            pvp.setBig(false);
                            View scorerView = getLayoutInflater().inflate(R.layout.playerslistrow_scorer, null);
                            pvp.fillView(scorerView);
                            ViewGroup container_scorer = (ViewGroup)destRoot.findViewById(R.id.container_scorer);
                            container_scorer.removeAllViews();
                            container_scorer.addView(scorerView);
                        });
                    }
                } catch (ConnectivityException e3) {
                }
            });
        }
        // Shows the last 5 matches of the other team through the inherited helper.
        updateLastMatches((ViewGroup)destRoot.findViewById(R.id.container_matchhistory),5, teamId,null, null);

        runOnUiThread(() -> {
            updateFragmentMainUI(destRoot);
        });
    }


    /**
     * Needs the player's own team, because the list shows matches between the two teams; without
     * it the page stays as inflated.
     */
    private void updateFragmentOurMatches(View contentView) {
        if (team == null) return;
        stats = getHistory(team.getId(), teamId);
        updateOurMatches((ViewGroup)contentView.findViewById(R.id.container_matches_against), 100, team.getId(), teamId);
        runOnUiThread(() -> {
            TextView tvHistory = (TextView)contentView.findViewById(R.id.TextViewBeforeMatchHistory);
            // Hidden first, so the summary line only appears when the archivist item is owned and
            // at least one match exists. For example, 10 matches with 6 won, 1 tied and 3 lost
            // reads "10 matches, 6 won, 1 tied, 3 lost", with the won part highlighted and the
            // lost part in red.
            tvHistory.setVisibility(View.GONE);
            if (CachedInventory.getInstance().hasArchivist()) {
                if ((stats != null) && (stats.getMatchesCount() > 0)) {
                    int won = stats.getWinCount();
                    int lost = stats.getLostCount();
                    tvHistory.setText(
                        Html.fromHtml(
                        stats.getMatchesCount()+" "+getResources().getString(R.string.matches)+", "+
                        GUITools.addFontTagHighlight( won + " " + getResources().getString(R.string.won))+", "+
                        stats.getRemisCount()+" "+getResources().getString(R.string.tied)+", "+
                        GUITools.addFontTagRed(lost+" " + getResources().getString(R.string.lost))
                        )
                    ) ;
                    tvHistory.setVisibility(View.VISIBLE);
                }
            } // end if archivist owned
        });
    }

    /**
     * Fetches the inventory again on this background thread, so the trophies page does not depend
     * on the main page having loaded first.
     */
    private void updateFragmentTrophies(View contentView) {

        updateOtherTeamInventory();

        // Assigned to the shared adapter field and then read in the posted runnable. The field,
        // not a local copy, is what gets rendered.
        adapter = new InventoryAdapter(this, R.layout.inventoryrow, null);
        adapter.setInventoryEntities(inventory);

        applyInventoryFilter(adapter, "trophies");

        runOnUiThread(() -> {
            updateContainer((ViewGroup)contentView.findViewById(R.id.container_trophies), adapter);
        });

    }

    /**
     * Does nothing until the main page fragment exists and has a view. It then shows the last
     * formation highlighted, followed by the counter tactics that Settings gives for it.
     */
    private void updateLastPlayedFormation(String lastPlayedFormation) {
        if ((fragments == null) || (fragments.size() == 0)) return;
        if (fragments.get(0) == null) return;
        View contentView = fragments.get(0).getView();
        if (contentView == null) return;
        TextView tv = (TextView)contentView.findViewById(R.id.last_formation);
        tv.setText(Html.fromHtml(
                getString(R.string.last_played_tactics)+": "+
                GUITools.addFontTagHighlight(lastPlayedFormation)+", "+
                getString(R.string.counter_tactics)+": "+
                Settings.getCounterTactics(lastPlayedFormation)));
    }

    /**
     * The player's own team is taken directly. Any other team comes from TeamsCache, which is
     * asked to load a missing entry later, so otherTeam can be null until an
     * OTHER_TEAMS_CACHE_UPDATED notification triggers another pass.
     */
    private void updateOtherTeam() {
        if ((team != null) && (teamId == team.getId())) {
            otherTeam = team;
        } else {
            if (!TeamsCache.getInstance().isInTeamCache(teamId)) {
                TeamsCache.getInstance().putTeamInfoIntoCacheLater(teamId);
            }
            otherTeam = TeamsCache.getInstance().getCachedTeam(teamId);
            if (otherTeam == null) {
                Log.d("KiO", "team not in cache");
            }
            // Only set for foreign teams, so isBuddy keeps its last value, initially false, when
            // viewing the player's own team.
            isBuddy = BuddiesCache.getInstance().hasBuddy(teamId);
        }
        if (otherTeam!= null) {
            // The team's clan value is used as the lookup key in ClansHolder; clan is left
            // unchanged when otherTeam is null.
            clan = ClansHolder.getInstance().findClanById(otherTeam.getClan());
        }
    }

    private void updateOtherTeamInventory() {
        try {
            this.inventory = TeamCsvWebservice.getInstance().getOtherTeamInventory(teamId);
        } catch (ConnectivityException e) {
        }
    }

    /**
     * Sets the named filter on the adapter and attaches a visualizer built with null arguments.
     */
    protected void applyInventoryFilter(InventoryAdapter adapter, String inventoryFilter) {
        adapter.setCurrentFilter(inventoryFilter);
        adapter.setInventoryFilter(new InventoryItemVisualizer(null, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otherteam);
        // Assumes the starting intent carries extras; the team id must be supplied under "teamId".
        teamId = getIntent().getExtras().getInt("teamId");
        Log.d("KiO", "showing other team info for team "+teamId);

        // Page content is filled lazily: each fragment loads its own data when its view is
        // created.
        pagerAdapter = new OtherTeamPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerTabStrip s =(PagerTabStrip)findViewById(R.id.pagerTabStrip);
        s.setTabIndicatorColorResource(R.color.kio_highlight);


        // The buddy buttons start hidden; updateUI decides their visibility once otherTeam and the
        // buddy flags are known.
        vanishView(R.id.ButtonPlayBuddy);
        vanishView(R.id.ButtonAddBuddy);
        vanishView(R.id.ButtonChatBuddy);
    }

    @Override
    protected void onNotificationMessage(Message message) {
        EventType eventType = message.what;
        // After the team cache changes, the base update runs and the main page is rebuilt in the
        // background, as long as its fragment and view exist.
        if(eventType == EventType.OTHER_TEAMS_CACHE_UPDATED) {
            updateAsync();
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    if ((fragments != null) && (!fragments.isEmpty()) && (fragments.get(0) != null)) {
                        View contentView = fragments.get(0).getView();
                        if (contentView == null) {
                            return;
                        }
                        updateFragmentMain(contentView);
                    }
                } // end run ing background
            });
        } else if (eventType == EventType.UPDATE_OTHERTEAM_FORMATION_INFO) {
            // The payload is "teamId,formation". For example, "42,4-4-2" parses 42, matches it
            // against teamId and shows "4-4-2". Messages for other teams, or messages without a
            // formation part, are dropped.
            String info = ((String)message.obj);
            String[] massage = info.split(",");
            if ((Long.parseLong(massage[0])) == teamId) {
                if (massage.length > 1) {
                    updateLastPlayedFormation(massage[1]);
                }
            }
        } else if(eventType == EventType.GOTO_BEFORE_MATCH) {
            // ignored on this screen
        } else {
            super.onNotificationMessage(message);
        }
    }

    @Override
    protected void update() {
        // Refreshes the team and the buddy state before delegating, so later rendering sees
        // current values; tb is the buddy record and hasBuddy controls the play and chat buttons.
        updateOtherTeam();
        tb = BuddiesCache.getInstance().findBuddyById(teamId);
        hasBuddy = BuddiesCache.getInstance().hasBuddy(teamId);
        super.update();
    }

    /**
     * Runs on the UI thread. The infrastructure and fans rows are drawn even when otherTeam is
     * still null. Only the team-specific fields below need it.
     */
    public void updateFragmentMainUI(View contentView) {

        adapter2 = new InventoryAdapter(this, R.layout.inventoryrow, null);
        adapter2.setInventoryEntities(inventory);

        applyInventoryFilter(adapter2, "infrastructure,fans");
        adapter2.setShowUpkeep(false);

        ViewGroup container2 = (ViewGroup)contentView.findViewById(R.id.container_other);
        container2.setVisibility(View.VISIBLE);
        updateContainer(container2, adapter2);

        if (otherTeam == null) return;

        ImageView ivStadium = (ImageView)contentView.findViewById(R.id.ImageViewStadium);
        ivStadium.setImageDrawable(getDrawable(otherTeam.getStadiumType()));
        ivStadium.setVisibility(View.VISIBLE);

        TextView tvStadiumName = (TextView)contentView.findViewById(R.id.TextViewStadiumName);
        String stadiumName = otherTeam.getStadiumName();
        // A name of exactly "stadium_" plus one character counts as a default name and is replaced
        // by the localized stadium type. The name is then shown alone when it equals the type
        // text, otherwise as "Name (Type)". For example, a custom "Riverside" becomes "Riverside
        // (Arena)".
        if((stadiumName.toLowerCase().startsWith("stadium_")) && stadiumName.length()==9) {
            stadiumName = getString(otherTeam.getStadiumType());
        }
        String stadiumTypeName = getString(otherTeam.getStadiumType());
        tvStadiumName.setText(
            stadiumTypeName.equals(stadiumName)?stadiumName:
                stadiumName+" ("+stadiumTypeName+")");

        TextView tvEstablished = (TextView)contentView.findViewById(R.id.established);
        tvEstablished.setText(Html.fromHtml(
                getString(R.string.established)+" "+
                GUITools.addFontTagHighlight(
                    GUITools.formatDate(otherTeam.getRegistrationDate(),getResources().getConfiguration().locale)
                )
            )
        );
        ImageView ivYears = (ImageView)contentView.findViewById(R.id.years);
        // The years badge is derived from the team's time in the game, computed by the model.
        initImageViewWithYears(otherTeam.calcYearsInGame(), ivYears);

        // In KnG these boxes are only hidden; the code below still fills some of their text views.
        if (isKng()) {
            // hide the following fields in KnG
            contentView.findViewById(R.id.matches_season).setVisibility(View.GONE);
            contentView.findViewById(R.id.prestige_per_match).setVisibility(View.GONE);
            contentView.findViewById(R.id.prestigePerSeasonBox).setVisibility(View.GONE);
            contentView.findViewById(R.id.topScorerBox).setVisibility(View.GONE);
            contentView.findViewById(R.id.last_transfer_box).setVisibility(View.GONE);
            contentView.findViewById(R.id.LinearLayoutTeamLeague).setVisibility(View.GONE);

        } else { // not KnG

            TextView tvPrestigePerMatch = (TextView)contentView.findViewById(R.id.prestige_per_match);
            tvPrestigePerMatch.setText(Html.fromHtml(
                getString(R.string.prestigePerMatch).
                    replace("$pm", GUITools.addFontTagHighlight(
                        String.format("%.2f", (otherTeam.getMatches()>0)?(1f*otherTeam.getPrestige()/otherTeam.getMatches()):0f))
                    )
                )
            );

        } // end not KnG

        TextView tvPrestigePerSeason = (TextView)contentView.findViewById(R.id.prestige_season);
        tvPrestigePerSeason.setText(Html.fromHtml(
                getString(R.string.prestige)+"/"+getString(R.string.season)+": "+
                GUITools.addFontTagHighlight( otherTeam.get("prestigeSeason") )
            )
        );

        TextView tvMatchesPerSeason = (TextView)contentView.findViewById(R.id.matches_season);
        tvMatchesPerSeason.setText(Html.fromHtml(
                getString(R.string.matches)+"/"+getString(R.string.season)+": "+
                GUITools.addFontTagHighlight( otherTeam.get("matchesSeason") )
            )
        );

        TextView tvLastTournamentDate = (TextView)contentView.findViewById(R.id.last_tournament);
        tvLastTournamentDate.setText(Html.fromHtml(
                getString(R.string.last_tournament)+": "+
                GUITools.addFontTagHighlight(
                    GUITools.formatDate(otherTeam.getLastTournamentDate(),getResources().getConfiguration().locale))
                )
        );

        TextView tvLastTransferDate = (TextView)contentView.findViewById(R.id.last_transfer);
        tvLastTransferDate.setText(Html.fromHtml(
                getString(R.string.last_transfer)+": "+
                GUITools.addFontTagHighlight(
                    GUITools.formatDate(otherTeam.getLastTransferDate(),getResources().getConfiguration().locale))
                )
        );

        TextView tvStadiumSize = (TextView)contentView.findViewById(R.id.TextViewStadiumSeatsValue);
        tvStadiumSize.setText( otherTeam.get("stadiumSize") );

    }

    /**
     * Fills the activity header outside the pager. It returns early until both the header view and
     * otherTeam exist, so buttons stay hidden until the team has loaded.
     */
    @Override
    protected void updateUI() {
        TextView tvTeamNameHeader = (TextView)findViewById(R.id.TextViewTeamNameHeader);
        if(tvTeamNameHeader == null) return;
        if(otherTeam == null) return;

        tvTeamNameHeader.setText(otherTeam.getName());

        ((TextView)findViewById(R.id.TextViewTeamName)).setText(otherTeam.getName());

        ((TextView)findViewById(R.id.TextViewPower)).setText(Integer.toString(otherTeam.getQ()));


        ((TextView)findViewById(R.id.TextViewMatches)).setText(Integer.toString(otherTeam.getMatches()));
        if(isKng()) {
            vanishView(R.id.TextViewPrestige);
            vanishView(R.id.TextViewMainMenuLevel); // also vanish level in KnG
        } else {
            ((TextView)findViewById(R.id.TextViewPrestige)).setText(Integer.toString(otherTeam.getPrestige()));
        }
        ((TextView)findViewById(R.id.TextViewMainMenuLevel)).setText(Integer.toString(otherTeam.calcLevel()));

        if(otherTeam.isAI()) {
            showView(R.id.TextViewBot);
        } else {
            vanishView(R.id.TextViewBot);
        }

        ImageView ivFlag = (ImageView)findViewById(R.id.ImageViewFlag);
        String countryCode = null;
        if((countryCode = otherTeam.get("countryCode"))!=null) {
            // The country code is used as a drawable name. getIdentifier returns 0 when no such
            // drawable exists, so the flag keeps its previous image.
            int countryResourceId = getResources().getIdentifier( countryCode, "drawable",  "de.elvevio.android.kickitout");
            if(countryResourceId>0) {
                ivFlag.setImageResource(countryResourceId);
            }
        }

        EmblemView emblem = (EmblemView)findViewById(R.id.emblem);
        initEmblemWithTeam(otherTeam, emblem, true);
        // Clears any listener set by initEmblemWithTeam, so the other team's emblem cannot be
        // tapped.
        emblem.setOnClickListener(null);


        Button btAddBuddy = (Button)findViewById(R.id.ButtonAddBuddy);
        // Offered only for a foreign, human team that is not already a buddy. A missing own team
        // counts as foreign.
        btAddBuddy.setVisibility((team == null || teamId!=team.getId()) && !isBuddy && !otherTeam.isAI() ?View.VISIBLE:View.GONE);
        btAddBuddy.setOnClickListener(createAnimatedClickListener(()-> {
                executeInBackground(()->{
                    if(createNewBuddyInvitation(teamId)) {
                        runOnUiThread(()->{
                            DialogTools.showDialog(this, R.string.message_sent, R.drawable.menuicon_buddies);
                        });
                    }
                });
            }
        ));
        Button btPlaySample = (Button)findViewById(R.id.ButtonPlayBuddy);
        btPlaySample.setVisibility(hasBuddy?View.VISIBLE:View.GONE);
        // Throttles friendly invitations: the button is enabled only once 20000 ms have passed
        // since gameState.lastBuddyInvite. The check is made each time updateUI runs, not on a
        // timer.
        btPlaySample.setEnabled(gameState.lastBuddyInvite+20000L<=System.currentTimeMillis());
        btPlaySample.setOnClickListener(createAnimatedClickListener(new Runnable() {
            @Override
            public void run() {
                executeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        int res = inviteBuddyForFriendly(teamId);
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // A positive result from inviteBuddyForFriendly means the
                                // invitation went out; any value of zero or less shows the failure
                                // warning.
                                if(res>0) {
                                    DialogTools.showBuddyInvitation(OtherTeamActivity.this, otherTeam, true);
                                } else {
                                    DialogTools.showWarning(OtherTeamActivity.this, getResources().getString(R.string.warn_inviteBuddyForFriendlyFailed));
                                }
                            }
                        });
                    }
                });
            }
        }));
        Button btChat = (Button)findViewById(R.id.ButtonChatBuddy);
        btChat.setVisibility(hasBuddy?View.VISIBLE:View.GONE);
        btChat.setOnClickListener(createAnimatedClickListener(new Runnable() {
            @Override
            public void run() {
                showBuddyChat(otherTeam.getId(), otherTeam.getName());
            }
        }));

        ImageView ivClan = (ImageView)findViewById(R.id.ImageViewClan);
        if(clan!=null && !TextUtils.isEmpty(clan.getImage())) {
            // The clan image name is passed without its ".png" suffix. When the image is still
            // downloading, the callback swaps in the downloaded drawable on the UI thread.
            ivClan.setImageDrawable(getDrawable(clan.getImage().replace(".png",""), new ImageDownloader.ImageLoaderListener() {
                @Override
                public void onImageDownloaded(String id) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivClan.setImageDrawable(ImageDownloader.getDownloadedImage(getResources(), id));
                        }
                    });
                }
            }));

            ivClan.setOnClickListener(createAnimatedClickListener(new Runnable() {
                @Override
                public void run() {
                    // The clan is checked again at tap time because the field can be replaced by a
                    // later updateOtherTeam.
                    if(clan != null)
                        DialogTools.showClanDetailsDialog(OtherTeamActivity.this, clan);
                }
            }));
        }

        super.updateUI();
    }

    /**
     * Static, so the fragment manager can recreate it. The page index in its arguments selects
     * both the layout and the loader method, and the hosting activity must be an
     * OtherTeamActivity.
     */
    public static class OtherTeamFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            View destRoot = inflater.inflate(FRAGMENT_LAYOUTS[args.getInt("index")], container, false);
            OtherTeamActivity activity = (OtherTeamActivity)getActivity();
            // Every view creation starts a fresh background load, so the pager rebuilding a page
            // fetches its data again.
            activity.executeInBackground(() -> {
                switch (args.getInt("index")) {
                    case 0: activity.updateFragmentMain(destRoot); break;
                    case 1: activity.updateFragmentOurMatches(destRoot); break;
                    case 2: activity.updateFragmentTrophies(destRoot); break;
                    case 3: activity.updateFragmentAchievements(destRoot); break;
                }
            });
            // Runs on the new view right away; the background loader only fills views in the same
            // tree later.
            GUITools.setTypefaceByTag(destRoot);
            return destRoot;
        }
    }

    /**
     * Inner rather than static because getItem records each fragment in the activity's fragments
     * map.
     */
    public class OtherTeamPagerAdapter extends FragmentPagerAdapter {


        public OtherTeamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return FRAGMENT_LAYOUTS.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The index argument is what onCreateView reads, so it must be set before the fragment
            // is attached.
            OtherTeamFragment result = (OtherTeamFragment) Fragment.instantiate(OtherTeamActivity.this, OtherTeamFragment.class.getName());
            Bundle args = new Bundle();
            args.putInt("index", position);
            result.setArguments(args);
            // A fragment created here replaces any earlier entry for the same position.
            fragments.put(position, result);
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(FRAGMENT_TITLE_STRINGS[position]);
        }
    }
}
