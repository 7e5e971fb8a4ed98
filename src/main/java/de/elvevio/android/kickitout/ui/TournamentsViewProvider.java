/*
 * Builds and fills one list row per tournament, and also serves as the comparator that orders
 * those tournaments. Each row shows the tournament's requirements with per-limit highlighting, its
 * participants, a favorite star, a signup button and a watch button. Both the rows and the
 * ordering rest on mayJoinTournament, which runs through global game, tournament, inventory and
 * player state in a fixed order of checks. That check records a tournament as current when the own
 * team is already registered, so compare sets the comparing flag around its calls to keep sorting
 * free of that side effect. Signup and header clicks go to the listener given through setListener,
 * which is read when fillView runs.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TournamentsViewProvider extends ViewProvider implements Comparator<Tournament> {

    /**
     * Layout resource that createView inflates.
     */
    private final int layoutId;

    private final BaseKickitoutActivity activity;
    private Tournament t;
    private View.OnClickListener listener;
    private final Team team;
    /**
     * Team quality given at construction. The join check compares this stored value against the
     * tournament's quality range, while the row text recomputes quality from the players holder.
     */
    private int teamQ;

    /** True while compare runs, so the join check leaves the current tournament untouched. */
    private boolean comparing;

    public TournamentsViewProvider(BaseKickitoutActivity activity, Team team, Tournament t, int layoutId, int teamQ) {
        this.activity = activity;
        this.t = t;
        this.layoutId = layoutId;
        this.team = team;
        this.teamQ = teamQ;
    }

    /**
     * Priority is nonzero only for tournaments whose level cap is above the team level, where it
     * is 110 minus the quality cap, e.g. a cap of 60 gives 50. All other tournaments get 0.
     */
    private int prio(Tournament t, int level) {
        int p = 0;
        if (t.getMaxLevel() > level) {
            p += 110-t.getMaxQ();
        }
        return p;
    }

    /**
     * Counts as registered when the clan is null or empty. Only teams already in the cache are
     * checked, so an uncached id never matches.
     */
    private boolean teamOfClanRegistered(List<Long> teamIds, String clan) {
        if (clan==null || clan.isEmpty()) {
            return true;
        }
        for (Long tid:teamIds) {
            Team t = TeamsCache.getInstance().getCachedTeam(tid);
            if (t!=null) {
                if (clan.equals(t.getClan())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int compare(Tournament joined, Tournament other) {
        int result = 0;
        boolean mayJoined;
        boolean mayOther;
        // The flag is reset in finally, so an exception from a join check cannot leave later
        // fillView calls skipping the current-tournament update.
        comparing = true;
        try {
            mayJoined = mayJoinTournament(joined);
            mayOther = mayJoinTournament(other);
        } finally {
            comparing = false;
        }
        if (mayJoined&&!mayOther) {
            result = -1;
        }
        if (mayOther&&!mayJoined) {
            result = 1;
        }
        if (result==0) {
            int level = team.calcLevel();

            int p1 = prio(other, level);
            int p2 = prio(joined, level);
            result = p1-p2;

            if (result == 0) {
                return joined.getCountdown() - other.getCountdown();
            }

        }

        return result;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent, and scaled before it is filled.
        View v = inflater.inflate(layoutId, null);
        GUITools.scaleViewAndChildren(v);
        fillView(v);
        return v;
    }

    @Override
    public void fillView(View v) {
        GUITools.setTypefaceByTag(v);

        if (t!=null) {

            View tr = v.findViewById(R.id.ButtonSignupTournament);
            // The tag starts at 0 and is replaced by the tournament id further down, once the row
            // is built.
            tr.setTag(R.id.TAGKEY_ID, 0);

                    String tournamentParticipants = GUITools.addFontTagHighlight(getString(R.string.participants) + ": ");

                    List<Long> teamIds = t.getTeamIds();

                    //trophy
                    ImageView vt = (ImageView) v.findViewById(R.id.image1);
                    Drawable d = getTrophyDrawable(t.getTrophyName());
                    if (d != null) {
                        vt.setImageDrawable(d);
                    } else {
                        vt.setImageResource(R.drawable.trainingball);
                    }
                    vt.setVisibility(View.VISIBLE);

                    ImageView vt1 = (ImageView) v.findViewById(R.id.tactical);
                    setVisibility(vt1, t.getTactical() == 0 ? View.GONE : View.VISIBLE);
                    vt1.setImageResource(vt1!=null&&t.getTactical() < 0 ? R.drawable.tactical_low : R.drawable.tactical);
                    vt1.setOnClickListener((l) -> DialogTools.showDialog(activity, R.string.help_tactical, R.drawable.tactical));

                    ((TextView) v.findViewById(R.id.name)).setText(t.getName());

                    TextView infoView = (TextView) v.findViewById(R.id.tournamentinfo1);


                    int freeSlots = t.getTeamCount() - t.getTeamIds().size();

                    int ct = t.getCountdown();
                    String deadlineCountdown;
                    // The countdown is shown in seconds under a minute and in whole minutes under
                    // an hour. Otherwise it shows hours plus the remaining minutes, e.g. 3725
                    // seconds gives 1 hours 2 min.
                    if (ct < 60) {
                        deadlineCountdown = Integer.toString(ct) + " " + getString(R.string.sec);
                    } else if (ct < 60*60) {
                        deadlineCountdown = Integer.toString(ct / 60) + " " + getString(R.string.min);
                    } else {
                        deadlineCountdown = Integer.toString(ct / 60 / 60) + " " + getString(R.string.hours) + " " + Integer.toString(ct / 60 % 60) + " " + getString(R.string.min);
                    }
                    int rotc = t.getRegistrationOpenCountdown();
                    String roText = "";
                    // Registration opening more than an hour away is shown as an absolute local
                    // time. Within the hour it is shown in minutes rounded via (30 + seconds) /
                    // 60, so 90 seconds gives 2 and 29 seconds gives 1. Zero or less adds nothing.
                    if (rotc > 60*60) {
                        roText = getString(R.string.signupstarts_at).replace("$t",
                                GUITools.formatDateTimeSeconds(System.currentTimeMillis()+(rotc*1000), activity.getResources().getConfiguration().locale));
                        deadlineCountdown+=" ("+roText+")";
                    } else if (rotc > 0) {
                        roText = getString(R.string.signupstarts).replace("$m",Integer.toString(Math.round( (30f+rotc)/60)));
                        deadlineCountdown+=" ("+roText+")";
                    }



                    String sTmp2 = "";
                    // The deadline part appears only when the tournament has a start date.
                    if (t.getStartDate() != null) {
                        sTmp2 = getString(R.string.deadline) + ": " + GUITools.addFontTagHighlight(deadlineCountdown) + " ";
                    }

                    String mode = "";
                    if ("LEAGUE_SINGLE_MATCH".equals(t.getType())) {
                        mode = " (" + getString(R.string.leagueMode) + ")";
                    }
                    if ("LEAGUE".equals(t.getType())) {
                        mode = " (" + getString(R.string.leagueRematchMode) + ")";
                    }
                    if ("KO_REMATCH".equals(t.getType())) {
                        mode = " (" + getString(R.string.koRematchMode) + ")";
                    }

                    // Each limit is shown only when it is set. The boolean passed for coloring is
                    // true exactly when the team fails that limit, e.g. prestige below the minimum
                    // or level above the cap. A quality cap of 100 or more counts as unset and is
                    // not shown.
                    String sTmp3 = sTmp2 + getString(R.string.freeSlots) + ": " + GUITools.addFontTagHighlight(Integer.toString(freeSlots)) +
                            (t.getMinPrestige()>0 ? " "+getString(R.string.minPrestige)+": "+GUITools.addFontTagRedOrGreen(Integer.toString(t.getMinPrestige()), this.team.getPrestige()<(t.getMinPrestige())):"")+
                            (t.getMaxLevel()>0 ? " "+getString(R.string.maxLevel)+": "+GUITools.addFontTagRedOrGreen(Integer.toString(t.getMaxLevel()), this.team.calcLevel()>(t.getMaxLevel())):"")+
                            (t.getMinQ()>0 ? " "+getString(R.string.minQ)+": "+GUITools.addFontTagRedOrGreen(Integer.toString(t.getMinQ()), MyPlayersHolder.getInstance().calcTeamQ()<(t.getMinQ())):"")+
                            (t.getMaxQ()<100 ? " "+getString(R.string.maxQ)+": "+GUITools.addFontTagRedOrGreen(Integer.toString(t.getMaxQ()), MyPlayersHolder.getInstance().calcTeamQ()>(t.getMaxQ())):"")+
                            (t.needsPass() ? " "+GUITools.addFontTagRed(getString(R.string.needsPass)):"")+
                            (t.getRule().contains("u21") ? " "+getString(R.string.tournament_rule_u21):"")+
                            (t.getRule().contains("national_special") ? " "+getString(R.string.tournament_rule_national_special):"")+
                            " "+getString(R.string.size) + ": " + GUITools.addFontTagHighlight(Integer.toString(t.getTeamCount())) + " " +
                            getString(R.string.rounds) + ": " + GUITools.addFontTagHighlight(Integer.toString(t.getRounds())) + mode + " " +
                            (t.getEntryFee() > 0 ? getString(R.string.entryfee) + ": " + GUITools.addFontTagHighlight(GUITools.formatPrice(t.getEntryFee())) + ", " : "") +
                            (t.getPayout() == 0 ? "" : getString(R.string.payout) + ": " + GUITools.addFontTagHighlight(GUITools.formatPrice(t.getPayout())) + "/" + GUITools.addFontTagHighlight(GUITools.formatPrice(t.getPayoutSecond()))) +
                            (t.getBonus() == 0 ? "" : " " + getString(R.string.prestige) + ": " + GUITools.addFontTagHighlight(Integer.toString(t.getBonus()))) +
                            (TextUtils.isEmpty(t.get("reward1")) ? "" : " +" + t.get("reward1")) +
                            "";

                    infoView.setText(Html.fromHtml(sTmp3));

                    // Inside this loop t is the cached team, not the tournament, and unknown ids
                    // show as a question mark. Every name, including the last, is followed by " +
                    // ".
                    for (long id : teamIds) {
                        Team t = TeamsCache.getInstance().getTeam(id);
                        if (t != null) {
                            tournamentParticipants += t.getName() + " + ";
                        } else {
                            tournamentParticipants += "? + ";
                        }
                    }

                    TextView tensV = (TextView) v.findViewById(R.id.tournamentParticipants);
                    // Selecting the view lets its text scroll as a marquee when the layout enables
                    // that.
                    tensV.setSelected(true);
                    tensV.setText(Html.fromHtml(tournamentParticipants));

                    ImageView favoriteButton = (ImageView) v.findViewById(R.id.favorite);
                    if (favoriteButton != null) {
                        // The favorite state is a boolean setting keyed by the tournament name. A
                        // click flips the setting and then reloads the star from the stored value.
                        favoriteButton.setImageResource(activity.getBooleanSetting("tournamentfavorite_" + t.getName(), false) ? R.drawable.star_favorite : R.drawable.star);
                        favoriteButton.setOnClickListener(new AnimatedButtonListener(favoriteButton.getContext(), (clickedView) -> {
                            activity.setBooleanSetting("tournamentfavorite_" + t.getName(), !activity.getBooleanSetting("tournamentfavorite_" + t.getName(), false));
                            favoriteButton.setImageResource(activity.getBooleanSetting("tournamentfavorite_" + t.getName(), false) ? R.drawable.star_favorite : R.drawable.star);
                        }));
                    }


            // Besides deciding the button's visibility, this call marks the tournament as current
            // when the own team is already registered.
            boolean mayJoinTournament = mayJoinTournament(t);
            if (mayJoinTournament) {
                tr.setVisibility(View.VISIBLE);
                tr.setEnabled(true);
            } else {
                tr.setEnabled(false);
                tr.setVisibility(View.INVISIBLE);

            }

            tr.setTag(R.id.TAGKEY_ID, t.getId());
            tr.setOnClickListener(new AnimatedButtonListener(tr.getContext(), listener));

            View headerView = v.findViewById(R.id.header);
            if (headerView != null) {
                headerView.setTag(R.id.TAGKEY_ACTION, t.getId());
                headerView.setOnClickListener(listener);
            }

            ImageButton tWatchButton = (ImageButton) v.findViewById(R.id.ButtonWatchTournament);
            if (tWatchButton!=null) {
                tWatchButton.setTag(R.id.TAGKEY_ID, t.getId());
                // Watching is offered only when signup is not offered and at least one team has
                // registered.
                boolean no = tr.getVisibility()==View.VISIBLE || teamIds.isEmpty();
                if (no) {
                    tWatchButton.setVisibility(View.GONE);
                } else {
                    // hide for the clan cup if a team of our clan is registered
                    tWatchButton.setVisibility("Clan Master Cup".equals(t.getName()) && teamOfClanRegistered(teamIds, team.getClan()) ? View.GONE : View.VISIBLE);
                }
                tWatchButton.setOnClickListener(new AnimatedButtonListener(tWatchButton.getContext(), new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // The watch event carries the tournament id read from the clicked view's
                        // tag.
                        EventMessageQueue.getInstance().enqueue(EventType.WATCH_TOURNAMENT, clickedView.getTag(R.id.TAGKEY_ID).toString());
                    }
                }));

            }
        }

        GUITools.setTypefaceByTag(v);
    }



    /**
     * Returns true only when every check passes; they run in this order and the first failing one
     * decides. The global blocks come first: a league lock, an open friendly offer, the named
     * qualifier when its cup pass is already held, a current tournament, or an unplayed current
     * match.
     */
    public boolean mayJoinTournament(Tournament t) {
        if (GameState.getInstance().getLeagueTournamentLockMinutes()>0) {
            return false;
        }
        if (GameState.getInstance().isCurrentlyOfferingFriendly()) {
            return false;
        }
        if ("KiO Universe Cup Qualifier".equalsIgnoreCase(t.getName())) {
            if (CachedInventory.getInstance().hasTournamentPass("KiO Universe Cup")) {
                return false;
            }
        }

        // already in a tournament?
        if (TournamentState.getInstance().getCurrentTournament()!=null)
            return false;

        // already current match?
        if (GameState.getInstance().getCurrentMatch()!=null&& !GameState.getInstance().getCurrentMatch().isPlayed())
            return false;

        // Only exactly zero free slots blocks the join here.
        int free = t.getTeamCount() - t.getTeamIds().size();
        // no place left?
        if (free == 0) {
            return false;
        }

        // I already registered?
        for (Long id:t.getTeamIds() ) {
            if (this.team.getId() == id) {
                // Outside compare, from here on the tournament counts as current, so every later
                // call returns false at the current-tournament check.
                if (!comparing) {
                    TournamentState.getInstance().setCurrentTournament(t);
                }
                return false;
            }
        }

        // is my level too high?
        if (t.getMaxLevel()>0&&this.team.calcLevel()>t.getMaxLevel()) {
            return false;
        }

        // is my q outside the allowed range?
        if (teamQ<t.getMinQ()||teamQ>t.getMaxQ()) {
            return false;
        }

        int i = MyPlayersHolder.getInstance().countSetupPlayers();
        // Exactly eleven set-up players are required.
        if (i!=11) {
            return false;
        }

        // no cash?
        if (t.getEntryFee()!=0&&team.getCash()<t.getEntryFee()) {
            return false;
        }

        // signup time started?
        if (t.getRegistrationOpenCountdown()>0) {
            return false;
        }

        // is it a special tournament with a tournament pass?
        if (t.needsPass()) {
            return CachedInventory.getInstance().hasTournamentPass(t.getName());
        }


        // already participating in a friendly?
        if (CachedInventory.getInstance().findInventoryEntityByType("FriendlyTour", "active")!=null)
            return false;
        // After the friendly check, free-to-play tournaments and premium teams pass.
        if (t.isFree2Play())
            return true;

        // is it a premium team?
        if (team.isPremium())
            return true;

        // played a tournament within the last 24hrs?
        if (team.getLastTournamentDate()==null || team.getLastTournamentDate().before(new Date((new Date().getTime() - 1000 * 60 * 60 * 24))))
            return true;


        // Reached only when the last tournament date lies within the past 24 hours, i.e. after now
        // minus 1000 * 60 * 60 * 24 ms.
        return false;
    }

    /**
     * Stored for signup and header clicks and read when fillView wires up those views.
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
