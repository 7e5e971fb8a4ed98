/*
 * Opens a match after a tap. The Match is read from the tapped view's tag, which must hold a Match
 * or the cast fails, and is shown by the activity reached through updater and loader.
 */
package de.elvevio.android.kickitout;

import android.view.View;

import de.elvevio.android.kickitout.model.Match;

class MatchClickDelayed implements Runnable {
    final MatchClickListener listener;
    private final View view;


    MatchClickDelayed(final MatchClickListener listener, final View view) {
        this.listener = listener;
        this.view = view;
    }


    public void run() {
        Match m = (Match) this.view.getTag();
        BaseKickitoutActivity a = this.listener.updater.loader.activity;
        a.showMatch(m);
    }
}
