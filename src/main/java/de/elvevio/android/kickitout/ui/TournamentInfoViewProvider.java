/*
 * Fills an already inflated tournament info layout with one tournament's name, trophy, tactical
 * marker, a size, rounds and payout summary, and a status line. Creating a view is refused, so
 * callers must inflate the include themselves and hand it to fillView. The status line is written
 * in steps: a cancelled notice, or else the signup countdown with a progress bar, or else the
 * current match's kickoff countdown or a starts-soon text. Last, when a winner is set, the winner
 * line replaces whatever was written before. Data comes from the held tournament and team plus the
 * game state and teams cache singletons.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class TournamentInfoViewProvider extends ViewProvider {

    private Tournament tournament;
    private final BaseKickitoutActivity activity;
    private final Team team;

    public TournamentInfoViewProvider(BaseKickitoutActivity activity, Team team, Tournament tournament ) {
        this.activity = activity;
        this.tournament = tournament;
        this.team = team;
    }


    @Override
    public View createView(LayoutInflater inflater) {
        // Always throws, because the view has to come from inflating the include layout, not from
        // this provider.
        throw new IllegalStateException("this provider cannot create a view, use fillView on a include_tournamentinfo instead instead");
    }

    @Override
    public void fillView(View v) {
        TextView nameTextView = (TextView) v.findViewById(R.id.title);
        nameTextView.setText(tournament.getName());

        //trophy
        ImageView vt = (ImageView) v.findViewById(R.id.image1);
        // Falls back to the training ball image when no drawable is resolved for the trophy name.
        Drawable d = getTrophyDrawable(tournament.getTrophyName());
        if (d != null) {
            vt.setImageDrawable(d);
        } else {
            vt.setImageResource(R.drawable.trainingball);
        }
        vt.setVisibility(View.VISIBLE);

        ImageView vt1 = (ImageView) v.findViewById(R.id.tactical);
        int tac = tournament.getTactical();
        // A tactical value of zero hides the marker. A negative value switches to the low tactical
        // image, and a positive one keeps whatever image the layout already sets.
        setVisibility(vt1, tac == 0 ? View.GONE : View.VISIBLE);
        if (vt1!=null && tac < 0) {
            vt1.setImageResource(R.drawable.tactical_low);
        }
        vt1.setOnClickListener((l) -> DialogTools.showDialog(activity, R.string.help_tactical, R.drawable.tactical));

        TextView descView1 = (TextView) v.findViewById(R.id.tournamentinfo1);
        // The type checks are independent ifs, and an unmatched type leaves the mode suffix empty.
        // The mode text is appended inside the highlighted rounds value.
        String mode = "";
        if ("LEAGUE_SINGLE_MATCH".equals(tournament.getType())) {
            mode = " ("+getString(R.string.leagueMode)+")";
        }
        if ("LEAGUE".equals(tournament.getType())) {
            mode = " ("+getString(R.string.leagueRematchMode)+")";
        }
        if ("KO_REMATCH".equals(tournament.getType())) {
            mode = " ("+getString(R.string.koRematchMode)+")";
        }

        if (tac > 0) {
            mode += " " + GUITools.addFontTagHighlight(getString(R.string.tactical));
        }

        String sTmp1 = "";
        // Prestige and reward are both optional. With no bonus but a reward, the text starts
        // directly with " + ".
        if (tournament.getBonus() > 0) {
            sTmp1 = getString(R.string.prestige) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getBonus()));
        }

        if (!TextUtils.isEmpty(tournament.get("reward1"))) {
            sTmp1+=" + " + GUITools.addFontTagHighlight(tournament.get("reward1"));
        }

        descView1.setText(Html.fromHtml(
                getString(R.string.size) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getTeamCount())) + "  " +
                        getString(R.string.rounds) + ": " + GUITools.addFontTagHighlight(Integer.toString(tournament.getRounds())+mode) + "  " +

                        getString(R.string.payout) + ": " + GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayout()))+"/"+ GUITools.addFontTagHighlight(GUITools.formatPrice(tournament.getPayoutSecond())) +
                        " "+sTmp1
        ));

        if (tournament.isCancelled()) {
            TextView descView4 = (TextView) v.findViewById(R.id.tournamentinfo4);
            descView4.setText(Html.fromHtml(GUITools.addFontTagRed(getString(R.string.tournamentCancelled))));
        } else
        if (tournament.getCountdown() > 0) {
            int freeSlots = tournament.getTeamCount() - tournament.getTeamIds().size();
            int ct = tournament.getCountdown();
            String deadlineCountdown;
            // Under a minute shows seconds. Otherwise minutes are rounded to the nearest, e.g. 150
            // seconds gives round(2.5) = 3 min.
            if (ct < 60) {
                deadlineCountdown = Integer.toString(ct) + " " + getString(R.string.sec);
            } else {
                deadlineCountdown = Long.toString(Math.round(ct * 1.0 / 60.0)) + " " + getString(R.string.min);
            }

            TextView descView4 = (TextView) v.findViewById(R.id.tournamentinfo4);
            descView4.setText(Html.fromHtml(
                    getString(R.string.deadline) + ": " + GUITools.addFontTagHighlight(deadlineCountdown) + " "
                            + getString(R.string.freeSlots) + ": " + GUITools.addFontTagHighlight(Integer.toString(freeSlots))));


            ProgressBar pbc = (ProgressBar) v.findViewById(R.id.TournamentProgressBarCountdown);
            // Integer division by four maps the countdown onto a 0 to 100 scale that counts down.
            // For example, 150 seconds gives 37, so the bar shows 63. Anything from 400 seconds up
            // is capped at 100, and the bar shows 0.
            int percentUsed = Math.round(ct / 4);
            pbc.setProgress(100 - (percentUsed > 100 ? 100 : percentUsed));

        } else {
            Match cm = GameState.getInstance().getCurrentMatch();

            // A kickoff countdown is shown only when it is below 899 seconds; a larger one leaves
            // the status line unchanged. With no current match, the starts-soon text is used
            // instead.
            if (cm != null && cm.getCountdownSeconds() < 899)
                ((TextView) v.findViewById(R.id.tournamentinfo4)).setText(
                        Html.fromHtml(getString(R.string.countdownUntilKickoff) +": "+ GUITools.addFontTagHighlight(cm.getCountdownSeconds() + " " + getString(R.string.sec))));

            if (cm == null) {
                ((TextView) v.findViewById(R.id.tournamentinfo4)).setText(
                        R.string.tournamentstartsoon);
            }
        }
        // Runs after the branches above, so a winner overwrites the status line. The own team's
        // name is used directly, while other names come from the teams cache, with an empty name
        // when the team is not found.
        if (tournament.getWinner() > 0) {
            String winnerName = "";
            int w = tournament.getWinner();
            if (w == team.getId()) {
                winnerName = team.getName();
            } else {
                Team te = TeamsCache.getInstance().getTeam(w);
                if (te != null) {
                    winnerName = te.getName();
                }
            }
            ((TextView) v.findViewById(R.id.tournamentinfo4)).setText(
                    Html.fromHtml(getString(R.string.winner) + ": "+ GUITools.addFontTagHighlight(winnerName)));
        }

    }



}
