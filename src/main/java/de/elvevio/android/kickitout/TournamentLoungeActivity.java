/*
 * Lists open tournaments and lets the team sign up, or moves on to TournamentActivity once the
 * team already has a current tournament. update fetches the list and the team strength teamQ;
 * regularJob calls it again whenever more than REFRESH_TOURNAMENTS_INTERVAL_SECONDS have passed
 * since the last fetch. updateUI gives the list to the adapter, seeds default favourites once
 * based on team level, and marks any tournament that lists this team as current. It can also sign
 * up once automatically when the intent asks for auto_enter "top", and it shows a banner chosen by
 * locale.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvevio.android.kickitout.adapter.TournamentListAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TournamentsViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TournamentLoungeActivity extends BaseKickitoutActivity {
    /**
     * Used by regularJob as 13000 ms. lastUpdate starts at 0, so the first regularJob call always
     * triggers an update.
     */
    protected static final int REFRESH_TOURNAMENTS_INTERVAL_SECONDS = 13;

    /**
     * update assigns a whole new list instead of changing this one, so a loop in updateUI keeps
     * iterating the list it started with.
     */
    protected List<Tournament> tournaments = new CopyOnWriteArrayList<Tournament>();
    private int teamQ;

    private TournamentListAdapter adapter;

    private ViewGroup container;

    private long lastUpdate;

    /**
     * Allows auto-enter at most once for each activity instance.
     */
    private boolean usedAutoEnter;

    /**
     * whether the tournament is a favorite or an important one
     */
    private boolean sortAtTop(Tournament t) {
        // Keys are "tournamentfavorite_" plus the tournament name, the same keys updateUI seeds. A
        // missing key counts as not a favourite.
        boolean favorite = getBooleanSetting("tournamentfavorite_" + t.getName(), false);
        boolean important = TournamentListAdapter.isImportant(t);
        return favorite || important;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tournaments);

        container = (ViewGroup) findViewById(R.id.container);

        // Starts empty with teamQ 0 until the first updateUI supplies data.
        adapter = new TournamentListAdapter(this, new ArrayList<>(), 0);
        ListView listView = new ListView(this);

        listView.setCacheColorHint(0);
        listView.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        Drawable d = getDrawable("empty");
        listView.setDivider(d);

        container.addView(listView, 0);
    }

    @Override
    protected void onNotificationMessage(Message message) {
        if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED)
            updateUI();
        else
            super.onNotificationMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on each resume and removed by the next updateUI that has a team.
        showView(R.id.TournamentsProgressBar);
    }

    @Override
    protected void regularJob() {
        super.regularJob();
        if (System.currentTimeMillis() > lastUpdate + REFRESH_TOURNAMENTS_INTERVAL_SECONDS * 1000)
            update();
    }

    @Override
    protected void update() {
        // If a tournament is current after rejoining, this screen hands over to TournamentActivity
        // and finishes without fetching the list.
        rejoinTournament();
        if (tournamentState.getCurrentTournament() != null) {
            Intent intent = new Intent(this, TournamentActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        teamQ = MyPlayersHolder.getInstance().calcTeamQ();

        tournaments = new CopyOnWriteArrayList<>();
        tournaments.addAll(getTournaments());
        // Stamped after the fetch, so the 13-second interval counts from when the data arrived.
        lastUpdate = System.currentTimeMillis();
        super.update();
    }

    @Override
    protected void updateUI() {
        // Without a team nothing is drawn and the progress bar stays visible.
        if (team == null) {
            return;
        }
        Log.d("KiO", "updateUI... (auto_enter is " + getIntent().getStringExtra("auto_enter") + ")");
        // Runs only once, guarded by the stored init flag. Levels below 3 get the junior set,
        // levels 3 to 9 the cup B/A set, and 10 and above the platinum set; for example, level 5
        // gets KiO Cup B, KiO Cup A, KiO League and Challenge Trial.
        if (!getBooleanSetting("tournamentfavorite_init_done", false)) {
            setBooleanSetting("tournamentfavorite_init_done", true);
            if (team.calcLevel() < 3) {
                setBooleanSetting("tournamentfavorite_KiO Junior Cup", true);
                setBooleanSetting("tournamentfavorite_KiO Amateur Cup C", true);
                setBooleanSetting("tournamentfavorite_Beginner Trial", true);
            } else if (team.calcLevel() < 10) {
                setBooleanSetting("tournamentfavorite_KiO Cup B", true);
                setBooleanSetting("tournamentfavorite_KiO Cup A", true);
                setBooleanSetting("tournamentfavorite_KiO League", true);
                setBooleanSetting("tournamentfavorite_Challenge Trial", true);
            } else {
                Log.i(this.getClass().getSimpleName(), "adding default favorites");
                setBooleanSetting("tournamentfavorite_KiO Platinum Cup", true);
                setBooleanSetting("tournamentfavorite_KiO Titan Cup", true);

                setBooleanSetting("tournamentfavorite_KiO Platinum League", true);
                setBooleanSetting("tournamentfavorite_KiO Platinum Cup", true);
                setBooleanSetting("tournamentfavorite_KiO U21 Cup", true);
                setBooleanSetting("tournamentfavorite_Clan Cup", true);
            }
        }
        vanishView(R.id.TournamentsProgressBar);

        adapter.setTeamQ(teamQ);
        adapter.setTournaments(tournaments, null);
        // rejoin tournament
        for (Tournament tournament : tournaments) {
            for (Long teamId : tournament.getTeamIds()) {
                // A tournament listing this team's id becomes current. The break leaves only the
                // inner loop, and the next update then sees the current tournament and opens
                // TournamentActivity.
                if (team.getId() == teamId.longValue()) {
                    Log.d("KiO", "now rejoining tournament " + tournament.getId());
                    tournamentState.setCurrentTournament(tournament);
                    break;
                }
            }
            // Only "top" (any case) turns this on. The first tournament in list order that is in
            // the "official" lounge and passes mayJoinTournament gets a background signup. The
            // outer break then stops the loop, so later tournaments are not checked for rejoining
            // in this pass.
            if ("top".equalsIgnoreCase(getIntent().getStringExtra("auto_enter")) && !usedAutoEnter) {
                TournamentsViewProvider p = new TournamentsViewProvider(this, team, tournament, 0,
                        MyPlayersHolder.getInstance().calcTeamQ());
                if (tournament.isInLounge("official") && p.mayJoinTournament(tournament)) {
                    // just enter this one
                    usedAutoEnter = true;
                    Log.d("KiO", "auto-enter...");
                    executeInBackground(() -> adapter.signup(tournament.getId()));
                    break;
                }
            }
        }

        ImageView bannerView = (ImageView) findViewById(R.id.banner);
        Locale current = getResources().getConfiguration().locale;
        String country = current.getCountry();
        // The country code, not the language, decides the banner: "DE" gives tournamentlounge_de,
        // and any other value, including an empty one, gives the en banner.
        String lang = country.toLowerCase();
        String imageName = "tournamentlounge_" + ("de".equalsIgnoreCase(lang) ? "de" : "en");
        // When the image finishes downloading, the callback calls updateAsync, so the banner can
        // appear on a later pass. A null drawable hides the banner for now.
        Drawable bannerImage = getDrawable(imageName, s -> {
            Log.d("KiO", "onImageDownloaded");
            updateAsync();
        });

        if (bannerImage != null) {
            bannerView.setImageDrawable(bannerImage);
            bannerView.setVisibility(View.VISIBLE);
        } else {
            Log.d("KiO", "no banner");
            bannerView.setVisibility(View.GONE);
        }

        super.updateUI();
    }

}
