/*
 * Handles a tap on a match history row: it plays the button animation, then posts
 * MatchClickDelayed on handlerB 200 ms later, so the animation starts before the match opens.
 */
package de.elvevio.android.kickitout;

import android.view.View;

import de.elvevio.android.tools.GUITools;

class MatchClickListener implements View.OnClickListener {
    final MatchHistoryUpdater updater;

    MatchClickListener( final MatchHistoryUpdater updater) {
        this.updater = updater;
    }


    public void onClick(final View v) {
        GUITools.playButtonAnim(this.updater.loader.activity, v);
        this.updater.loader.activity.handlerB.postDelayed(new MatchClickDelayed(this, v), 200L);
    }
}
