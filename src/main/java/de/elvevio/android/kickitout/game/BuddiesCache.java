/*
 * Keeps one lazily created list of the user's buddies fetched from the web service, plus in-memory
 * sets of invited and checked buddy ids. getBuddies refetches when the list is older than 60
 * seconds, then fills each entry with team data TeamsCache already holds. Each fetch also queues
 * the buddies' team ids with TeamsCache, so later enrichment can find them. Removal calls go to
 * the server and then reload the list. The checked set is capped by maxCheckCount.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuddiesCache {

	private static final int UPDATE_THRESHOLD_SEC = 60;
	private static final int BUDDIES_MAX = 100;
	private static final String LOG_TAG = "KioBuddiesCache";
	/**
	 * Starts empty rather than null and lastUpdate starts at 0, so the first getBuddies call
	 * always fetches.
	 */
	private List<TeamBuddy> buddies = Collections.emptyList();
	private long lastUpdate;
	private Set<Long> invitedBuddies = new HashSet<Long>();
	private Set<Integer> checkedBuddies = new HashSet<Integer>();
	private static BuddiesCache instance;
	private int maxCheckCount = 999;

	private BuddiesCache() {
		Log.d(LOG_TAG, "initializing buddiesCache");
	}

	private void enrichBuddies() {
		if (buddies==null)
			return;
		for (TeamBuddy tb: buddies) {
			long id = tb.getBuddyId();
			Team team = TeamsCache.getInstance().getCachedTeam(id);
			if (team!=null) {
				tb.fillFromTeam(team);
			}
		}

	}

	public static synchronized BuddiesCache getInstance() {
		if (instance == null) {
			instance = new BuddiesCache();
		}
		return instance;
	}

	public boolean canCheckAnother() {
		return checkedBuddies.size()<maxCheckCount;
	}

	/**
	 * Adds are silently ignored once the cap is reached; canCheckAnother tells whether one more
	 * fits.
	 */
	public void checkBuddy(int buddyId) {
		if (canCheckAnother())
			checkedBuddies.add(buddyId);
	}

	/**
	 * May trigger a server fetch through getBuddies, unlike findBuddyByIdCached, which only scans
	 * the held list.
	 */
	public TeamBuddy findBuddyById(int id) {
		for (TeamBuddy b: getBuddies()) {
			if (b.getBuddyId()==id)
				return b;
		}
		return null;
	}

	public TeamBuddy findBuddyByIdCached(int id) {
		for (TeamBuddy b: buddies) {
			if (b.getBuddyId()==id)
				return b;
		}
		return null;
	}	
	
	public synchronized List<TeamBuddy> getBuddies() {
		if (buddies==null ||
				lastUpdate+UPDATE_THRESHOLD_SEC*1000 < System.currentTimeMillis()) {
			updateBuddiesFromServer();
		}
		enrichBuddies();
		return buddies;
	}

	public Set<Integer> getCheckedBuddies() {
		return checkedBuddies;
	}

	public List<TeamBuddy> getFilledBuddies() {
		List<TeamBuddy> result = new ArrayList<TeamBuddy>();
		for (TeamBuddy tb: getBuddies()) {
			// Entries whose team name is still "?" are left out.
			if (!"?".equals(tb.getBuddyTeamName()))
				result.add(tb);
				
		}
		return result;
	}
	public int getMaxCheckCount() {
		return maxCheckCount;
	}

	public boolean hasBuddy(int id) {
		TeamBuddy tb = findBuddyById(id);
		return (tb!=null);
	}
	
	public boolean hasInvitedAsBuddy(long id) {
		return invitedBuddies.contains(id);
	}

	public boolean isBuddyChecked(int buddyId) {
		return checkedBuddies.contains(buddyId);
	}

	public void notifyInvitedAsBuddy(long invitedBuddyId) {
		invitedBuddies.add(invitedBuddyId);
	}

	public void removeBuddy(long buddyId) {
		try {
			TeamCsvWebservice.getInstance().removeBuddy(LoginTokenProvider.get(), buddyId);
			updateBuddiesFromServer();
		} catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
		}
	}
	
	public void removeInactiveBuddies() {
		try {
			// Same server call as removeBuddy but with id 0, followed by a reload.
			TeamCsvWebservice.getInstance().removeBuddy(LoginTokenProvider.get(), 0);
			updateBuddiesFromServer();
		} catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
		}
	}	

	public void setMaxCheckCount(int maxCheckCount) {
		this.maxCheckCount = maxCheckCount;
	}
	
	public void uncheckBuddy(int buddyId) {
		checkedBuddies.remove(buddyId);
	}

	public void updateBuddiesFromServer() {
		try {
			Log.d(LOG_TAG, "updating buddies from server ");
			buddies = TeamCsvWebservice.getInstance().getBuddies(LoginTokenProvider.get(), BUDDIES_MAX);
			List<Long> buddyIds = new ArrayList<>();
			for (TeamBuddy tb : buddies) {
				// Each buddy's team id is read from the teamIdFriend field. A non-numeric value
				// throws NumberFormatException out of this method.
				buddyIds.add(Long.parseLong(tb.get("teamIdFriend")));
			}
			TeamsCache.getInstance().putTeamsInfosIntoCacheLater(buddyIds);
			lastUpdate = System.currentTimeMillis();
			enrichBuddies();
		} catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
			// On failure the list becomes empty but lastUpdate is not advanced, so the next
			// getBuddies call tries again.
			buddies = new ArrayList<>();
		}

	}
	
	

}
