/*
 * Requests the same match history again through updateOurMatches, reusing the loader's container,
 * max, team id and opponent id. MatchHistoryUpdater posts it when some rows still lack team names.
 */
package de.elvevio.android.kickitout;

class MatchHistoryRetry implements Runnable {
    final MatchHistoryUpdater updater;

    MatchHistoryRetry( final MatchHistoryUpdater updater) {
        this.updater = updater;
    }


    public void run() {
        this.updater.loader.activity.updateOurMatches(this.updater.loader.container,
                this.updater.loader.max, this.updater.loader.teamId, this.updater.loader.opponentId);
    }
}
