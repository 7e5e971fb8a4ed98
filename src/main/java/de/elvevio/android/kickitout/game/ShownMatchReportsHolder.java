package de.elvevio.android.kickitout.game;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, for the running process, the match reports already shown, so that the dialogs
 * after a report come once per match.
 */
public class ShownMatchReportsHolder {

	private static ShownMatchReportsHolder instance;
	private final Set<Long> shownMatchIds = new HashSet<>();

	public static synchronized ShownMatchReportsHolder getInstance() {
		if (instance == null)
			instance = new ShownMatchReportsHolder();
		return instance;
	}

	public synchronized boolean alreadyShown(long matchId) {
		return shownMatchIds.contains(matchId);
	}

	public synchronized void notifyShownReport(long matchId) {
		shownMatchIds.add(matchId);
	}
}
