/*
 * Runs on the UI thread and refills the loader's container with one view per match, each with a
 * MatchClickListener attached. It stops once max rows are added. If any row reports that it needs
 * a refresh, a MatchHistoryRetry is scheduled to load the history again later.
 */
package de.elvevio.android.kickitout;

import android.util.Log;
import android.view.View;

import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.ui.MatchHistoryEntryViewProvider;

import java.util.List;

class MatchHistoryUpdater implements Runnable {
    final MatchHistoryLoader loader;
    final List<Match> matches;


    MatchHistoryUpdater( final MatchHistoryLoader loader,  final List<Match> matches) {
        this.loader = loader;
        this.matches = matches;
    }


    public void run() {
        // With no container there is nothing to fill, and no retry is scheduled either.
        if (this.loader.container == null) {
            return;
        }
        this.loader.container.removeAllViews();
        boolean refreshNeeded = false;
        int count = 0;

        for (final Match m : this.matches) {
            final MatchHistoryEntryViewProvider p = new MatchHistoryEntryViewProvider(
                    this.loader.activity, m);
            p.setListener(new MatchClickListener(this));
            final View mEntry = p.createView(this.loader.activity.getLayoutInflater());
            // The OR collects across rows, so one row needing a refresh is enough to trigger a
            // retry.
            refreshNeeded |= p.getRefreshNeeded();

            this.loader.container.addView(mEntry);
            ++count;
            // The check comes after the add: with max 5 and 8 matches, 5 rows are shown, and with
            // max 0 the first match is still added.
            if (count >= this.loader.max) {
                break;
            }
        }

        if (refreshNeeded) {
            Log.d("KiO",
                    "scheduling match history update because we have missing team names...");
            // Posted on handlerB 10 seconds later; each later update that still finds missing
            // names schedules another retry.
            this.loader.activity.handlerB.postDelayed(new MatchHistoryRetry(this), 10000L);
        }

    }
}
