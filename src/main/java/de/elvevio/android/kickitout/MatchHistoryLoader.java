/*
 * Fetches at most max past matches between teamId and opponentId from the match webservice and
 * passes them to a MatchHistoryUpdater on the UI thread. Its fields serve as shared context: the
 * updater, click listener and retry classes all read them through this object. On a
 * ConnectivityException the activity shows its connectivity warning and the container is left
 * untouched.
 */
package de.elvevio.android.kickitout;

import android.view.ViewGroup;

import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

class MatchHistoryLoader implements Runnable {
    final BaseKickitoutActivity activity;
    final int teamId;
    final int opponentId;
    final int max;
    final ViewGroup container;

    MatchHistoryLoader( final BaseKickitoutActivity a, final int teamId,
                             final int opponentId, final int max, final ViewGroup container) {
        this.activity = a;
        this.teamId = teamId;
        this.opponentId = opponentId;
        this.max = max;
        this.container = container;
    }


    public void run() {
        try {
            List<Match> matches = MatchCsvWebservice.getInstance().getHistoryAgainst(
                    teamId, opponentId, max);
            activity.runOnUiThread(new MatchHistoryUpdater(this, matches));
        } catch (ConnectivityException e) {
            this.activity.showConnectivityWarningUsingHandler();
        }
    }
}
