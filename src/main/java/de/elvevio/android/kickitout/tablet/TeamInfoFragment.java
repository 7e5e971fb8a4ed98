/*
 * Shows the profile page of one team: the team named by the "teamId" argument, or the player's own
 * team when that argument is missing, zero or not found. update() resolves that team and loads its
 * head-to-head stats, achievements, inventory and current league into fields. updateUI() then
 * fills the layout from those fields, and it returns without drawing until update() has set
 * otherTeam. Inventory, trophy and achievement tiles share one running counter that staggers their
 * fade-in animations. The buddy buttons and live formation notifications act on the same resolved
 * team.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.AchievementViewProvider;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamInfoFragment extends BaseKickitoutFragment implements android.view.View.OnClickListener {

    
    /**
     * Head-to-head record between the own team and the shown team; it is fetched only when the two
     * differ and is not cleared otherwise.
     */
    private MatchPairingStats stats;
    /**
     * The team on screen; update() resets it and falls back to the own team, and every handler
     * here reads it.
     */
    private Team otherTeam;
    private List<Achievement> achievements;
    private List<InventoryEntity> inventory;
    private List<League> teamLeagues;
    private TeamBuddy teamBuddy;

    /**
     * Adds one tile with a fade-in delayed by i*60 ms and returns i+1, so callers pass the counter
     * through successive calls; for example the fourth tile (i=3) starts after 180 ms. The tile is
     * built against the own team's cash, not the shown team's.
     */
    private int fillContainerWithInventoryTiles(final ViewGroup container, int i, final InventoryEntity inventoryItem) {
        final InventoryEntityViewProvider vpInventory = new InventoryEntityViewProvider(
                myActivity, inventoryItem
                , R.layout.inventoryentity_tile, 0, getTeam()
                .getCash(), null);
        vpInventory.setImageFilter(true);
        View inventoryTile = vpInventory.createView(getInflater());
        Animation animation = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
        animation.setStartOffset(i * 60);
        inventoryTile.startAnimation(animation);
        container.addView(inventoryTile);
        
        return ++i;
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ButtonAddBuddy) {
            // The invitation is sent in the background while the confirmation shows at once,
            // without waiting for the result.
            executeInBackground(() -> myActivity.createNewBuddyInvitation(otherTeam.getId()));
            myActivity.showIconAndTextInEventBox(R.drawable.menuicon_buddies, getString(R.string.message_sent), false);
        }

        if (v.getId() == R.id.ButtonChatBuddy) {
            myActivity.showBuddyChat(otherTeam.getId(), otherTeam.getName());
        }
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = setupLayout(inflater, R.layout.fragment_teaminfo, container);

        // Both buttons go through AnimatedButtonListener back to onClick, which tells them apart
        // by view id.
        v.findViewById(R.id.ButtonAddBuddy).setOnClickListener(new AnimatedButtonListener(myActivity, this));
        v.findViewById(R.id.ButtonChatBuddy).setOnClickListener(new AnimatedButtonListener(myActivity, this));

        return v;
    }
    
    
    @Override
    public void onNotificationMessage(Message msg) {
        // Once the activity is gone the message is dropped entirely, without reaching the base
        // class.
        if (myActivity == null) {
            return;
        }

        if (msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
            updateAsync();
        } else if (msg.what == EventType.UPDATE_OTHERTEAM_FORMATION_INFO) {
            // The payload is "teamId,formationCode"; for "42,4-4-2" the label changes only if team
            // 42 is on screen, and a payload without a comma changes nothing.
            final String info = (String) msg.obj;
            final String[] split = info.split(",");
            long changedId = Long.parseLong(split[0]);
            if (otherTeam != null && changedId == otherTeam.getId() && split.length > 1) {
                updateLastPlayedFormation(split[1]);
            }
        }

        super.onNotificationMessage(msg);
    }

    private void updateLastPlayedFormation(String newCode) {
        final TextView tv = (TextView) getFragmentView().findViewById(R.id.last_formation);
        tv.setText(Html.fromHtml(getString(R.string.last_played_tactics) + ": " + GUITools.addFontTagHighlight(newCode)
                + ", " + getString(R.string.counter_tactics) + ": " + Settings.getCounterTactics(newCode)));
    }

    @Override
    protected void update() {
        // A detached fragment skips all loading and only lets the base class run.
        if(isDetached()){
            super.update();
            return;
        }
        // Reset so a team from an earlier argument set is never reused; a teamId of 0 means no
        // team was requested.
        otherTeam = null;
        int otherTeamId;

        final Bundle args = getArguments();
        if (args != null) {
            otherTeamId = args.getInt("teamId", 0);
            if (otherTeamId != 0) {
                otherTeam = myActivity.getOtherTeam(otherTeamId);
                if (otherTeam != null) {
                    // Viewing the own team loads no stats against itself.
                    if (otherTeamId != getTeam().getId()) {
                        stats = myActivity.getHistory(team.getId(), otherTeam.getId());
                    }
                }
            }
        }
        // A missing argument, an id of 0 or a team the activity cannot find all lead to the own
        // team.
        if (otherTeam == null) {
            otherTeam = getTeam();
        }
        teamBuddy = BuddiesCache.getInstance().findBuddyById(otherTeam.getId());

        // On a connectivity failure, achievements and inventory keep whatever values they held
        // before, which are empty lists on the first run.
        try {
            achievements = TeamCsvWebservice.getInstance().getAchievements(otherTeam.getId());
            inventory = TeamCsvWebservice.getInstance().getOtherTeamInventory(otherTeam.getId());
            // When the team has a last played tactic, it is added to the fetched inventory as an
            // extra entity built from a property map.
            if (otherTeam.get("tactics") != null) {
                Map<String, String> properties = new HashMap<>();
                properties.put("pet", "Tactics");
                properties.put("name", myActivity.getString(R.string.last_played_tactics) + ": " + otherTeam.get("tactics") + ", "
                        + myActivity.getString(R.string.counter_tactics) + ": " + Settings.getCounterTactics(otherTeam.get("tactics")));
                InventoryEntity tactics = new InventoryEntity(properties);
                inventory.add(tactics);
            }
        } catch (ConnectivityException e) {
            // keep previous values, or empty lists on the first run
            if (achievements == null) {
                achievements = new ArrayList<>();
            }
            if (inventory == null) {
                inventory = new ArrayList<>();
            }
        }

        try {
            teamLeagues = TournamentCsvWebservice.getInstance().getLeague(otherTeam.getId());
            // The league label is written on the UI thread and shows only the first league of the
            // list; a null or empty list or a connectivity failure leaves the label as it was.
            myActivity.runOnUiThread(() -> {
                // getContext() is null once the fragment is detached, so the posted work stops
                // before touching the view.
                if (getContext() == null) {
                    return;
                }

                if (teamLeagues != null && teamLeagues.size() > 0) {
                    final TextView tv = (TextView) getFragmentView().findViewById(R.id.current_league);
                    final League league = teamLeagues.get(0);
                    String leagueName = GUITools.formatLeagueDivisionNo(league) + " " + league.getName()
                            + league.getGroupName() + " " + getResources().getString(R.string.season) + " "
                            + league.get("season");
                    tv.setText(leagueName);
                    // Clicking the label opens that league through showLeague with its id.
                    tv.setOnClickListener((view) -> myActivity.showLeague(league.getId(), 1));
                }
            });

        } catch (ConnectivityException e) {
            // nothing
        }

        super.update();
    }


    @Override
    protected void updateUI() {
        // Nothing is drawn until update() has resolved a team, and nothing once the fragment has
        // no context or its layout lacks the name view.
        if (otherTeam == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }

        TextView tv = getFragmentView().findViewById(R.id.TextViewTeamName);
        if (tv == null) {
            return;
        }

        tv.setText(otherTeam.getName());
        tv = getFragmentView().findViewById(R.id.TextViewPower);
        tv.setText(Integer.toString(otherTeam.getQ()));

        tv = getFragmentView().findViewById(R.id.TextViewMatches);
        tv.setText(Integer.toString(otherTeam.getMatches()));

        tv = getFragmentView().findViewById(R.id.TextViewPrestige);
        tv.setText(Integer.toString(otherTeam.getPrestige()));

        tv = getFragmentView().findViewById(R.id.TextViewMainMenuLevel);
        tv.setText(Integer.toString(otherTeam.calcLevel()));

        ImageView iv = getFragmentView().findViewById(R.id.ImageViewFlag);
        String countryCode = otherTeam.get("countryCode");
        if (countryCode != null) {
            // getIdentifier returns 0 when no drawable carries the country code's name, so the
            // flag keeps its current image.
            int uid = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickitout");
            if (uid > 0) {
                iv.setImageResource(uid);
            }
        }

        EmblemView emblem = getFragmentView().findViewById(R.id.emblem);
        myActivity.initEmblemWithTeam(otherTeam, emblem, true);
        emblem.setOnClickListener(this);

        // last games
        myActivity.updateLastMatches((ViewGroup)getFragmentView().findViewById(R.id.container_matchhistory), 5, otherTeam.getId(), null, null);

        // trophies
        final InventoryItemVisualizer iconProvider = new InventoryItemVisualizer(null, null);
        // One counter runs over inventory, trophy and achievement tiles, so their animations form
        // a single staggered sequence.
        int i = 0;
        ViewGroup trophiesLayout = getFragmentView().findViewById(R.id.container_trophies);
        // The containers are emptied first so repeated updates do not stack duplicate tiles.
        trophiesLayout.removeAllViews();
        ViewGroup layout = getFragmentView().findViewById(R.id.container_inventory);
        layout.removeAllViews();
        for (final InventoryEntity inventoryItem : inventory) {
            // An entity that passes both filters appears in both containers and advances the
            // counter twice.
            if (iconProvider.acceptsPhysicalEntityType(inventoryItem.getPhysicalEntityType(), inventoryItem.getSubtype(), "infrastructure,stadium")) {
                i = fillContainerWithInventoryTiles(layout, i, inventoryItem);
            }
            if (iconProvider.acceptsPhysicalEntityType(inventoryItem.getPhysicalEntityType(), inventoryItem.getSubtype(), "trophies")) {
                i = fillContainerWithInventoryTiles(trophiesLayout, i, inventoryItem);
            }
        }

        layout = getFragmentView().findViewById(R.id.container_achievements);
        layout.removeAllViews();

        for (final Achievement achievement : achievements) {
            // Achievements whose status is null or empty get no tile.
            if (TextUtils.isEmpty(achievement.get("status"))) {
                continue;
            }
            final View achievementView = getInflater().inflate(R.layout.achievement_tile, null);
            final AchievementViewProvider vpAch = new AchievementViewProvider(achievement,false);
            vpAch.fillView(achievementView);
            Animation animation = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
            // Achievement tiles step by 50 ms and continue from the inventory count; after 4
            // inventory tiles the first achievement starts at 200 ms.
            animation.setStartOffset((i++) * 50);
            achievementView.startAnimation(animation);
            layout.addView(achievementView);
        }

        // Add-buddy is hidden for the own team and for existing buddies, while chat is shown only
        // for buddies, so a buddy sees chat but not add.
        if ((team != null && otherTeam.getId() == team.getId()) || BuddiesCache.getInstance().hasBuddy(otherTeam.getId()) == true) {
            vanishView(R.id.ButtonAddBuddy);
        } else {
            showView(R.id.ButtonAddBuddy);
        }

        if (BuddiesCache.getInstance().hasBuddy(otherTeam.getId()) == true) {
            showView(R.id.ButtonChatBuddy);
        } else {
            vanishView(R.id.ButtonChatBuddy);
        }

        tv = (TextView)getFragmentView().findViewById(R.id.TextViewBeforeMatchHistory);
        tv.setVisibility(View.GONE);
        // The head-to-head summary and list appear only when the own inventory has the archivist
        // and stats were loaded; otherwise the summary stays hidden.
        if (CachedInventory.getInstance().hasArchivist()) {
            if (stats != null) {
                int won = stats.getWinCount();
                int lost = stats.getLostCount();
                tv.setText(Html.fromHtml(stats.getMatchesCount() + " " + getResources().getString(R.string.matches) + ", "
                        + GUITools.addFontTagHighlight(won + " " + getResources().getString(R.string.won)) + ", "
                        + GUITools.addFontTagRed(lost + " " + getResources().getString(R.string.lost)) + ", " + stats.getRemisCount()
                        + " " + getResources().getString(R.string.tied)));
                tv.setVisibility(View.VISIBLE);
                // The list is capped at 50 matches: 120 shared matches show 50, 7 show all 7.
                myActivity.updateOurMatches((ViewGroup) getFragmentView().findViewById(R.id.container_matches_against),
                        Math.min(50,stats.getMatchesCount()), team.getId(), otherTeam.getId());
            }
        }

        tv = getFragmentView().findViewById(R.id.established);
        tv.setText(Html.fromHtml(getString(R.string.established)+ " "+
                GUITools.addFontTagHighlight(GUITools.formatDate(otherTeam.getRegistrationDate(), getResources().getConfiguration().locale))));
        iv = getFragmentView().findViewById(R.id.years);
        myActivity.initImageViewWithYears(otherTeam.calcYearsInGame(), iv);
        tv = getFragmentView().findViewById(R.id.prestige_per_match);
        // Zero matches gives 0.00 rather than dividing by zero; 250 prestige over 100 matches
        // gives 2.50.
        tv.setText(Html.fromHtml(getString(R.string.prestigePerMatch).replace("$pm",
                GUITools.addFontTagHighlight(String.format("%.2f", otherTeam.getMatches() > 0 ? ((float) otherTeam.getPrestige()) / ((float) otherTeam.getMatches()) : 0)))));
        tv = getFragmentView().findViewById(R.id.prestige_season);
        tv.setText(Html.fromHtml(
                getString(R.string.prestige) + "/" + getString(R.string.season) + ": " + GUITools.addFontTagHighlight(otherTeam.get("prestigeSeason"))));
        tv = getFragmentView().findViewById(R.id.matches_season);
        tv.setText(Html.fromHtml(
                getString(R.string.matches) + "/" + getString(R.string.season) + ": " + GUITools.addFontTagHighlight(otherTeam.get("matchesSeason"))));
        tv = getFragmentView().findViewById(R.id.last_tournament);
        tv.setText(Html.fromHtml(getString(R.string.last_tournament) + ": " +
                GUITools.addFontTagHighlight(GUITools.formatDate(otherTeam.getLastTournamentDate(), getResources().getConfiguration().locale))));
        tv = getFragmentView().findViewById(R.id.last_transfer);
        tv.setText(Html.fromHtml(getString(R.string.last_transfer) + ": "
                + GUITools.addFontTagHighlight(GUITools.formatDate(otherTeam.getLastTransferDate(), getResources().getConfiguration().locale))));

        // The team is captured in a final local so the background task uses the team shown at this
        // call even if otherTeam changes before it runs.
        final Team scorerTeam = otherTeam;
        executeInBackground(() -> {
            // initialize scorer
            try {
                Player scorer = TeamCsvWebservice.getInstance().getTeamScorer(LoginTokenProvider.get(), scorerTeam.getId());
                // A missing scorer or one without a position leaves the scorer container as it
                // was, as does a connectivity failure.
                if (scorer != null && scorer.getPlayerPosition() != null) {
                    myActivity.runOnUiThread(() -> {
                        if (getContext() == null) {
                            return;
                        }
                        final PlayerViewProvider vpMyTeamPlayer = new PlayerViewProvider(myActivity, scorerTeam, scorer, handler, false);
                        vpMyTeamPlayer.setBig(false);
                        View playerTile = getLayoutInflater().inflate(R.layout.playerslistrow_scorer, null);
                        vpMyTeamPlayer.fillView(playerTile);
                        ViewGroup scorerLayout = getFragmentView().findViewById(R.id.container_scorer);
                        scorerLayout.removeAllViews();
                        scorerLayout.addView(playerTile);
                    });
                }
            } catch (ConnectivityException e) {
                // fails
            }
        });

        super.updateUI();
    }
}
