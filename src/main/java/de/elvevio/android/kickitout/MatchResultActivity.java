/*
 * Plays back the result of a single match and, once playback ends, records the match as seen and
 * triggers follow-up work. onCreate reads the match id and flags from the intent. update loads the
 * match through MatchCsvWebservice and the coach from CachedInventory, and updateUI builds the
 * view via MatchResultViewProvider. The provider's completion callback leads into
 * onMatchDisplayCompleted, which sets complete. Until that happens, notification messages are
 * postponed and regularJob only refreshes the current-match icon. Leaving early through onPause
 * runs the completion path with effects switched off.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.ShownMatchReportsHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchResultActivity extends BaseKickitoutActivity implements View.OnClickListener {
    /**
     * Null until update loads the match; displayMatchResult returns immediately while it is null.
     */
    private Match currentMatchDisplay;
    private long matchId;
    private List<Message> enqueuedMessages = new ArrayList<Message>();
    private MatchResultViewProvider vp;
    private List<Player> preloadedPlayers =	new ArrayList<Player>();
    /**
     * Set true only at the end of onMatchDisplayCompleted and reset to false whenever update loads
     * a match. It gates message delivery, regularJob and the early-leave handling in onPause.
     */
    private boolean complete = false;
    private InventoryEntity coach;
    /**
     * Comes from the intent extra "show" (default true) and is forced false in onPause when
     * leaving early. When false, the completion path skips the widget broadcast, the dialogs and
     * the analytics event.
     */
    private boolean showEffects = true;
    private Handler handler = new Handler();
    private boolean coachActionEnabled = false;
    private ViewGroup container;

    private void displayMatchResult() {
        if (currentMatchDisplay == null) {
            Log.d("KiO", "currentMatchDisplay is null");
            return;
        }
        final View v = findViewById(R.id.container);
        Team team = getTeam1(currentMatchDisplay);

        if (v == null || team == null)
            return;

        // The background drawable is looked up by name: "bg_" followed by the stadium type of team
        // 1.
        v.setBackgroundDrawable(getBitmapDrawable("bg_" + team.getStadiumType()));

        // effects are only shown for a match that has not been watched yet
        boolean matchShown = gameState.isMatchShown(currentMatchDisplay.getId());

        // Effects need showEffects and a match the game state has not yet marked as shown.
        // Match-action playback also needs the "show_matchactions" setting, which defaults to
        // false. A match opened a second time, or opened with show=false, therefore renders
        // without any effects.
        vp = new MatchResultViewProvider(this,
                currentMatchDisplay, coach,
                showEffects && !matchShown,
                getBooleanSetting("show_matchactions", false) && showEffects && !matchShown, handler);
        View view = vp.createView(getLayoutInflater());

        // hide the static leave button
        view.findViewById(R.id.ButtonLeave).setVisibility(View.GONE);

        // The completion callback is posted through runOnUiThread. This way
        // onMatchDisplayCompleted, which changes views and shows dialogs, runs on the UI thread
        // whichever thread the provider calls it from.
        vp.setDisplayCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMatchDisplayCompleted(vp);
                    }
                });
            }
        });

        // Clearing the container first means only one result view is present when updateUI runs
        // again.
        container.removeAllViews();
        container.addView(view);
    }

    /**
     * First marks the match as shown in gameState and stores the current time in milliseconds as
     * "playeddate" in the match's map. With showEffects it also sends a package-restricted widget
     * update broadcast, may show coach, mascot or won-match dialogs, and logs analytics for a
     * first match. It ends by enqueuing the completion event once per match id and setting
     * complete. It can also be reached from onPause with showEffects false.
     */
    private void onMatchDisplayCompleted(MatchResultViewProvider vp) {
        showView(R.id.back);

        gameState.notifyMatchShown(currentMatchDisplay.getId());
        // remember the match as completed/played
        currentMatchDisplay.getMap().put("playeddate", Long.toString(new Date().getTime()));

        if (showEffects) {
            // notify widget because of match played
            Intent widgetUpdateIntent = new Intent();
            widgetUpdateIntent.setAction("de.elvevio.android.kickitout.widget.update");
            widgetUpdateIntent.setPackage(getPackageName());
            sendBroadcast(widgetUpdateIntent);

            // coach comments on a lost match
            if (coach != null && lostMatch()) {
                DialogTools.showCoachComment(this, coach, currentMatchDisplay, team);
            }

            // show mascot dialog or won match dialog
            if (wonMatch()) {

                InventoryEntity mascot = CachedInventory.getInstance().findRandomMascot();
                // The mascot dialog needs four things: a mascot in the inventory, a match report
                // not shown before, team morale below 10, and a random roll. nextInt(100) yields
                // 0..99, so a probability of 30 succeeds for rolls 0 to 29, which is 30 percent.
                // Any exception from the dialog is swallowed.
                if (mascot != null && !ShownMatchReportsHolder.getInstance().alreadyShown(matchId) &&
                        team.getMorale() < 10 &&
                        rnd.nextInt(100) < MyPlayersHolder.getInstance().calcMascotMoralePropability()) {
                    try {
                        DialogTools.showMascotMoraleDialog(this, mascot);
                    } catch (Exception e) {
                    }
                } else if (vp != null && (vp.getPrestige() > 0 || vp.getPayout() > 0) && team.getPrestige() < 1000) {
                    showWonMatchDialog(vp);
                }
            }

            // The event is logged only when the team's match count is exactly 1.
            if (team.getMatches() == 1) {
                Bundle params = new Bundle();
                params.putString("value", ""+team.getMatches());
                mFirebaseAnalytics.logEvent("played_match", params);
            }
        }

        // remember match to suppress multiple coach messages about match
        if (!ShownMatchReportsHolder.getInstance().alreadyShown(matchId) && (getTeam1(currentMatchDisplay).getId() == team.getId() || getTeam2(currentMatchDisplay).getId() == team.getId())) {

            // The event text is team 1's name, " -", team 2's name, a space, and the score passed
            // through addBoldTag. For example, teams A and B with goals 2 and 1 give "A -B "
            // followed by the tagged "2:1".
            EventMessageQueue.getInstance().enqueue(EventType.MATCH_COMPLETED,
                    (int)matchId,
                    (getTeam1(currentMatchDisplay).getName() +
                            " -" +
                            getTeam2(currentMatchDisplay).getName() + " " +
                            GUITools.addBoldTag(currentMatchDisplay.getGoals1()+":"+currentMatchDisplay.getGoals2())
                    ));

            ShownMatchReportsHolder.getInstance().notifyShownReport(matchId);
            CoachActionsHolder.getInstance().reset();
        }
        complete = true;
    }

    @Override
    public Player getPlayer(long id) {
        // Searches preloadedPlayers linearly, skipping null slots, and returns null when no id
        // matches.
        for (Player p : preloadedPlayers) {
            if (p != null && p.getId() == id)
                return p;
        }
        return null;
    }

    /**
     * Compares the goals from the side the inherited team plays on. As team 1, a 1:2 result is a
     * loss; as team 2, a 2:1 result is a loss. Draws and matches the team is not part of return
     * false.
     */
    protected boolean lostMatch() {
        if ((team.getId() == currentMatchDisplay.getTeam1Id() && currentMatchDisplay.getGoals1() < currentMatchDisplay.getGoals2()) ||
                (team.getId() == currentMatchDisplay.getTeam2Id() && currentMatchDisplay.getGoals1() > currentMatchDisplay.getGoals2())) {

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ButtonLeave) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matchresult);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            showEffects = intent.getBooleanExtra("show", true);
            matchId = intent.getLongExtra("match", 0);
            // For the "show_match" command, the id comes from the int extra "id" and replaces the
            // long "match" extra.
            if ("show_match".equals(intent.getStringExtra("command")))
                matchId = intent.getIntExtra("id", 0);
            // finish() only requests closing. The rest of onCreate below still runs.
            if (matchId == 0) {
                Log.w("KiO", "matchresult without matchId!");
                finish();
            }
            coachActionEnabled = intent.getBooleanExtra("coachactions", false);
            if (coachActionEnabled)
                Log.d("KiO", "planned coachaction enabled");
        }
        vanishView(R.id.footer2);
        container = (ViewGroup) findViewById(R.id.container);
        // The back view stays hidden until onMatchDisplayCompleted shows it.
        hideView(R.id.back);
    }

    @Override
    protected void onNotificationMessage(Message message) {
        // Until the display is complete, each notification is re-delivered after 3000 ms instead
        // of being handled. It keeps being postponed every 3 seconds while the result plays; once
        // complete, it goes to the base handling.
        if (!complete) {
            Log.d("KiO", "enqueing message " + message.what + " again...");
            delayMessage(message, 3000);
        } else {
            super.onNotificationMessage(message);
        }
    }

    @Override
    protected void onPause() {
        if (vp != null)
            vp.stop();
        enqueuedMessages.clear();

        // when finishing early: still remember that we saw the match so we will not see it again
        if (!complete) {
            showEffects = false;
            if (currentMatchDisplay != null && currentMatchDisplay.isPlayed()) {
                onMatchDisplayCompleted(vp);
            }
        }

        super.onPause();
    }
    @Override
    protected void onStop() {
        enqueuedMessages.clear();
        super.onStop();
    }
    @Override
    protected void regularJob() {
        // While not complete, the regular job only refreshes the current-match icon on the UI
        // thread. The base regular work resumes once the display is complete.
        if (!complete)
            runOnUiThread(() -> updateCurrentMatchIcon());
        else
            super.regularJob();
    }
    @Override
    protected void update() {
        // A matchId of 0 means the intent gave no id, so the game state's current match is used
        // instead. If there is none, the method returns without calling super.update.
        if (matchId == 0) {
            if (gameState.getCurrentMatch() == null)
                return;
            matchId = gameState.getCurrentMatch().getId();
        }
        // Only positive ids are loaded, and complete is reset so that the gating applies again to
        // a reloaded match. On a ConnectivityException a warning is shown and super.update is
        // skipped.
        if (matchId > 0) {
            complete = false;

            // load match data
            try {
                currentMatchDisplay = MatchCsvWebservice.getInstance().get(matchId,  true, true);
            } catch (ConnectivityException e1) {
                showConnectivityWarningUsingHandler();
                return;
            }
        }

        // Called for its effect on CachedInventory before the coach lookup; the returned value is
        // not used.
        CachedInventory.getInstance().getInventory();

        // load coach
        coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");

        super.update();
    }
    @Override
    protected void updateUI() {
        super.updateUI();
        displayMatchResult();
    }
    protected boolean wonMatch() {
        // Mirrors lostMatch with the comparisons reversed. As team 1, a 3:1 result is a win; as
        // team 2, a 1:3 result is a win.
        if ((team.getId() == currentMatchDisplay.getTeam1Id() && currentMatchDisplay.getGoals1() > currentMatchDisplay.getGoals2()) ||
                (team.getId() == currentMatchDisplay.getTeam2Id() && currentMatchDisplay.getGoals1() < currentMatchDisplay.getGoals2())) {

            return true;
        }
        return false;
    }
}
