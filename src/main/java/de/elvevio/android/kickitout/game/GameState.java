/*
 * Process-wide singleton holding client-side game state shared by activities: friendly offer and
 * lounge limits, chat and unread-message notifications, coach actions, the wearable flag, traffic
 * and fans, and the offset from the server clock. Most of it lives only in memory. The current
 * match is stored through PersistedGameState, and the league lock dates are stored in the Paper
 * store. The instance is created eagerly and initialises Paper with the application context. Some
 * readers have side effects: isChallengeUpdated clears its flag and isCurrentlyOfferingFriendly
 * expires the offer.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * current state which is shared among activities
 */
public class GameState {
    private static final String DBKEY_CURRENTMATCH = "currentMatch";
    private static final int FRIENDLY_OFFER_TIMEOUT_SEC = 120;

    private static final int MIN_TRAFFIC_AMOUNT = 10;
    /**
     * Eager creation means Paper.init runs the first time this class is used, so the application
     * instance must already be available.
     */
    private static GameState instance = new GameState();
	private int currentFriendlyLoungeMaxQ;
	private int currentFriendlyLoungeMinQ;
	private boolean currentlyOfferingFriendly = false;
    /**
     * The getter returns this map itself, so callers read and change the shared state directly.
     */
    private Map<Long, Integer> usedCoachActions = new HashMap<Long, Integer>();
    /**
     * Milliseconds of the last setCurrentlyOfferingFriendly call; the 120 second offer timeout is
     * measured from it.
     */
    private long lastSetOfferFriendly = 0;
    private int unreadMessagesCount = 0;
    public long lastBuddyInvite =0;
    /**
     * Server clock minus client clock in milliseconds, 0 until notifyServerTimestamp is called.
     */
    private long serverTimeDiff = 0;
    public String extensionActivationFailure = "";
    public String extensionActivationSuccess = "";
    public boolean participatingInLeague =false;
    public String leagueName = "";
    public String playersPosition = "GOAL";
	private boolean challengeUpdated = false;
	public Vector2 targetPosition =null;
    public Vector2 playerPosTargetPos;
    public int playerPosChange =0;
    public long lastCoachActionMatchId =0;
	/** matches that the current user declared ready for */
	private Set<Long> declaredReady = new HashSet<Long>();
    public boolean tablet = false;
	/** actually shown match events */
	private Set<Long> shownMatchIds = new HashSet<Long>();
    private TournamentState tournamentState = TournamentState.getInstance();
    private Set<String> newChatMessageByChannel = new HashSet<String>();
    private int trafficAmount = MIN_TRAFFIC_AMOUNT;
    private int fansAmount;
    private boolean sendNextResultToWearable;


    private GameState() {
		super();
        Paper.init(KickItOutApplication.getInstance().getContext());
	}

	public static GameState getInstance() {
		return instance;
	}

    public void addPlayerPosChange(int change, Vector2 targetPos){
        this.playerPosChange = change;
        this.playerPosTargetPos=targetPos;
    }

    public void clearAllNewChatMessageNotifications() {
        newChatMessageByChannel.clear();
    }

    public void clearNewChatMessageNotification(String channel) {
        newChatMessageByChannel.remove(channel);
    }

    public long currectTimestamp(long clientTimestamp) {
        // Shifts a client time onto the server clock: with a diff of +1000, client time 5000
        // becomes 5000 + 1000 = 6000.
        return clientTimestamp+ serverTimeDiff;
    }

    public int getCurrentFriendlyLoungeMaxQ() {
        return currentFriendlyLoungeMaxQ;
    }

    public int getCurrentFriendlyLoungeMinQ() {
        return currentFriendlyLoungeMinQ;
    }

    public Match getCurrentMatch() {
        return PersistedGameState.getInstance().getMatch(DBKEY_CURRENTMATCH);
    }

    public int getFansAmount() {
        return fansAmount;
    }

    public Date getLeagueFriendlyLock() {
        return Paper.book().read("leagueFriendlyLock", null);
    }

    public int getLeagueFriendlyLockMinutes(){
        if (getLeagueFriendlyLock()==null) return 0;
        Date today = new Date();
        // Whole minutes until the lock ends, truncated: a lock 90 seconds ahead gives 1. A lock in
        // the past is reported as 0.
        long diff = (getLeagueFriendlyLock().getTime()-today.getTime())/1000/60;
        if (diff<0) return 0;
        return (int)diff;
    }

    public Date getLeagueTournamentLock() {
        return Paper.book().read("leagueTournamentLock", null);
    }

    public int getLeagueTournamentLockMinutes(){
        if (getLeagueTournamentLock()==null) return 0;
        Date today = new Date();
        long diff = (getLeagueTournamentLock().getTime()-today.getTime())/1000/60;
        if (diff<0) return 0;
        return (int)diff;
    }

    public Collection<Long> getNewBuddyChats() {
        Collection<Long> result = new ArrayList<Long>();
        for (String channel:newChatMessageByChannel){
            // Only channel names made entirely of digits count as buddy chats, and they are parsed
            // as team ids.
            if (TextUtils.isDigitsOnly(channel)){
                result.add(Long.parseLong(channel));
            }
        }
        return result;
    }

    public int getNextTrainingPossibleInMatches(Team myTeam) {
        // Owning either a level "2" Training Field or a Training Center makes training available
        // now (0). Otherwise the team's own next-training value is returned.
        long trainingCampsQuantity = CachedInventory.getInstance().findInventoryEntityByType("Training Field","2") == null ? 0 : 1;
        trainingCampsQuantity += CachedInventory.getInstance().findInventoryEntityByType("Training Center") == null ? 0 : 1;
        if (trainingCampsQuantity==0) return myTeam.getNextTraining();
        return 0;
    }

    public int getTrafficAmount() {
        return trafficAmount;
    }

    public int getTrainingIntervalMatches() {
        return 2;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public Map<Long, Integer> getUsedCoachActions() {
        return usedCoachActions;
    }

    public boolean isChallengeUpdated() {
		// Read-and-clear: returns true once per notifyChallengeUpdated, then false until the next
		// notify.
		if (challengeUpdated) {
			challengeUpdated =false;
			return true;
		}
		return false;
	}

	public boolean isCurrentMatchId(long id) {
        Match currentMatch = PersistedGameState.getInstance().getMatch(DBKEY_CURRENTMATCH);
        if (currentMatch==null) return false;
		return currentMatch.getId() == id;
	}

	public boolean isCurrentlyOfferingFriendly() {
        // An offer expires 120 s after the last set. If set at t, a check at t + 120,001 ms clears
        // the flag and returns false.
        if (lastSetOfferFriendly + FRIENDLY_OFFER_TIMEOUT_SEC*1000 < System.currentTimeMillis()) {
            currentlyOfferingFriendly=false;
        }
		return currentlyOfferingFriendly;
	}

    public boolean isDeclaredReady(long matchId) {
		return declaredReady.contains(matchId);
	}

	public boolean isFriendlyLoungeAllowed(FriendlyLounge lounge,
			int strength, int health) {
		// No lounge while offering a friendly or in a tournament. Otherwise strength must lie
		// within the lounge's prestige bounds and health within its Q bounds, with all bounds
		// inclusive.
		if (isCurrentlyOfferingFriendly())
			return false;
		if (tournamentState.getCurrentTournament()!=null) return false;
		return strength <= lounge.getInt("maxPrestige")
				&& strength >= lounge.getInt("minPrestige")
				&& health >= lounge.getInt("minQ")
				&& health <= lounge.getInt("maxQ");
	}

	public boolean isMatchShown(long matchId) {
		return shownMatchIds.contains(matchId);
	}

    public boolean isNewChatMessage(String teamId) {
        for (String channel: newChatMessageByChannel){
            // Matches by prefix, so any channel whose name starts with teamId counts as a new
            // message for that team.
            if (channel.startsWith(teamId)) return true;
        }
        return false;
    }

    public boolean isSendNextResultToWearable() {
        return sendNextResultToWearable;
    }

    public boolean maySaveSquad(int strength, int health) {
		if (tournamentState.getCurrentTournament()!=null){
            // In a tournament, strength must lie within the tournament's Q range. When the
            // tournament's maxQ is below 100, health must also be at least 80. While offering a
            // friendly, strength must fit the lounge Q limits set earlier.
            if (strength < tournamentState.getCurrentTournament().getMinQ() || strength > tournamentState.getCurrentTournament().getMaxQ()) {
				Log.d("KiO", "strength does not fit current tournament restrictions");
				return false;
			}
			if (tournamentState.getCurrentTournament().getMaxQ()<100 && health<80) {
				Log.d("KiO", "health<80");
				return false;
			}
		}
		
		if (isCurrentlyOfferingFriendly()) {
			if (strength>getCurrentFriendlyLoungeMaxQ() || strength<getCurrentFriendlyLoungeMinQ()) {
				Log.d("KiO", "strength does not fit current friendly restrictions");
				return false;				
			}
		}
		return true;
	}

	public void notifyChallengeUpdated() {
		this.challengeUpdated=true;
	}

    public void notifyDeclaredReady(long matchId) {
		declaredReady.add(matchId);
	}

	/**
	 * remember that we already showed the next match that was scheduled for the user
	 */
	public void notifyMatchShown(long matchId){
		Log.i(getClass().getSimpleName(), "notify match shown: "+matchId);
		shownMatchIds.add(matchId);
	}

    public void notifyNewChatMessage(String channelName) {
        newChatMessageByChannel.add(channelName);
    }

    public void notifyReadOneNewMessage() {
        // Never goes below zero.
        if (unreadMessagesCount>0) unreadMessagesCount--;
    }

    public void notifyServerTimestamp(long serverTimestamp) {
        // Example: server 10,000 ms and client 9,000 ms give a diff of +1000.
        serverTimeDiff =serverTimestamp-System.currentTimeMillis();
    }

    public void resetUnreadMessagesCount(){
        unreadMessagesCount=0;
    }

    public void sendNextResultToWearable() {
        sendNextResultToWearable = true;
    }

    public void sentResultToWearable() {
        sendNextResultToWearable = false;
    }

    public void setCurrentFriendlyLoungeMaxQ(int currentFriendlyLoungeMaxQ) {
        this.currentFriendlyLoungeMaxQ = currentFriendlyLoungeMaxQ;
    }

    public void setCurrentFriendlyLoungeMinQ(int currentFriendlyLoungeMinQ) {
        this.currentFriendlyLoungeMinQ = currentFriendlyLoungeMinQ;
    }

    public boolean setCurrentMatch(Match match){
		// Null clears the stored match. An unplayed match with a countdown of 180 s or more is
		// rejected with false and the old match stays; 179 s is accepted and replaces it.
		if (match==null) {
            PersistedGameState.getInstance().remove(DBKEY_CURRENTMATCH);
            return true;
		}
		if (!match.isPlayed() && match.getCountdownSeconds()>=60*3) return false;
		Log.v("KiO","making this the current match because it starts soon: "+match);
        PersistedGameState.getInstance().remove(DBKEY_CURRENTMATCH);
        PersistedGameState.getInstance().putMatch(DBKEY_CURRENTMATCH, match);
        return true;
	}

    public void setCurrentlyOfferingFriendly(boolean currentlyOfferingFriendly) {
        this.currentlyOfferingFriendly = currentlyOfferingFriendly;
        // The timestamp also resets when the flag is set to false, which restarts the 120 s
        // window.
        lastSetOfferFriendly = System.currentTimeMillis();
    }

    public void setLeagueFriendlyLock(Date leagueLocked) {
        Paper.book().write("leagueFriendlyLock", leagueLocked);
    }

    public void setLeagueTournamentLock(Date leagueLocked) {
        Paper.book().write("leagueTournamentLock", leagueLocked);
    }

    public void setTrafficAmount(int trafficAmount) {
        // Traffic is clamped to at least 10. Fans equal traffic only above 50, otherwise 0: 5
        // gives traffic 10 and fans 0, 30 gives fans 0, 60 gives fans 60.
        if (trafficAmount<MIN_TRAFFIC_AMOUNT) trafficAmount=MIN_TRAFFIC_AMOUNT;
        this.trafficAmount = trafficAmount;
        this.fansAmount = trafficAmount>50?trafficAmount:0;
    }

    public void setUnreadMessagesCount(int count){
        this.unreadMessagesCount=count;
        Log.d("KiO", "unread messages count = "+count);
    }

    public boolean trainingPossible(Team t) {
        // True when no training wait remains, including negative values.
        return getNextTrainingPossibleInMatches(t)<=0;
    }
}
