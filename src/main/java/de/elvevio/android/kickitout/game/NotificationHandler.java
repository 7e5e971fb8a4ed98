/*
 * Dispatches each incoming notification message, by its `what` code, against the current activity.
 * Depending on the code it starts another activity, shows a toast or dialog through DialogTools,
 * or records a ShownEvent in a bounded static history, and some codes do both. Comma-separated
 * payloads in msg.obj are split with one splitter per call. Player codes look the player up in
 * MyPlayersHolder's cache and do nothing when it is absent. The static ping timestamps are shared
 * state: notifyLastSentPing stamps the send time, and a PING message measures the roundtrip
 * against it and then records the receive time.
 */
package de.elvevio.android.kickitout.game;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.FriendlyLounges2Activity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.MatchResultActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TournamentLoungeActivity;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.ShownEvent;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class NotificationHandler {
	public static final int MAX_SHOWN_EVENTS = 15 ;
	/**
	 * Static, so the history is shared by every activity that handles notifications. Its capacity
	 * equals MAX_SHOWN_EVENTS, and ArrayBlockingQueue.add throws when the queue is full, which is
	 * why addShownEvent polls first.
	 */
	private static Queue<ShownEvent> shownEvents = new ArrayBlockingQueue<ShownEvent>(MAX_SHOWN_EVENTS);
	private static final boolean SHOW_POPUPS = true;
	/**
	 * Both fields start at zero: lastSentPing is set only by notifyLastSentPing and
	 * lastReceivedPing only by a PING message.
	 */
	private static long lastSentPing, lastReceivedPing;
	
	/**
	 * Codes without a case reach default and are ignored. msg.obj carries string payloads and arg1
	 * carries ids, counts or percentages, depending on the code.
	 */
	public static void handleNotificationMessage(final BaseKickitoutActivity activity, final Message msg) {
        Intent intent;
        // One splitter is reused by the NEW_ITEM_EXT, CRYSTAL_BALL, ACHIEVEMENT and UNLOCKED_ITEM
        // cases; setString restarts it on each payload.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        String meta;
        Log.i("KiO", "handleNotificationMessage " + msg.what);
		
		switch (msg.what) {
		case GOTO_MATCH_RESULT:
			Intent it = new Intent(activity, MatchResultActivity.class);
			try {
				// A non-numeric payload is only logged, and the result activity is still started,
				// just without the "match" extra.
				it.putExtra("match", Long.parseLong((String)msg.obj));
			} catch (NumberFormatException e) {
				Log.d("KiO", "goto_match_result has non number content: " + msg.obj);
			}
			activity.startActivity(it);
			// The current activity is closed only on the pre-match screen; from any other screen
			// the result opens on top.
			if (activity instanceof BeforeMatchActivity) {
				activity.finish();
			}
			break;
		case GOTO_BEFORE_MATCH:
			// Nothing happens when the pre-match screen is already showing, so no second instance
			// is stacked.
			if (!(activity instanceof BeforeMatchActivity)) {
				intent = new Intent(activity, BeforeMatchActivity.class);
				intent.putExtra("matchId", msg.arg1);
				activity.startActivity(intent);
			}
			break;
		case BUDDY_FRIENDLY:
			// The calendar check and the team lookup run off the UI thread, and each dialog is
			// posted back with runOnUiThread.
			activity.executeInBackground(()->{
				// A refusal toast replaces the invitation dialog when the activity reports isKng
				// and a match is already scheduled on the team's day.
				if (activity.isKng() && KngCalendar.getInstance().hasAnyScheduledMatchOnDay(activity.getTeam().getDay())) {
					activity.runOnUiThread(()->DialogTools.showInfoToast(activity, activity.getString(R.string.cannot_accept_buddy_invitation), ""));
					return;
				}
				
				final Team otherTeam = activity.getOtherTeam(msg.arg1);
				activity.runOnUiThread(()->DialogTools.showBuddyInvitation(activity, otherTeam, false));
			});
			break;

		case NEW_PLAYER:
			String playerId = (String)msg.obj;
			// The payload must be a decimal id string; Integer.valueOf throws
			// NumberFormatException otherwise.
			DialogTools.showNewPlayerDialog(activity, Integer.valueOf(playerId));
			break;
			
		case NEW_ITEM_EXT:
			// The payload is "visualizationType,subtype,countOrLevel"; for example
			// "Cup,won_scenario,3" shows the toast, saves score 3 for the current scenario and
			// shows the scenario success dialog.
			splitter.setString((String) msg.obj);
			String visualizationType = splitter.next();
			String subtype = splitter.next();
			String countOrLevel = splitter.next();
			
			DialogTools.showNewItemWithSubtypeToast(activity, visualizationType, subtype, countOrLevel);
			
			if ("Cup".equalsIgnoreCase(visualizationType) && "won_scenario".equalsIgnoreCase(subtype)) {
				Scenario scenario = activity.getCurrentScenario();
				int count = Integer.parseInt(countOrLevel);
				activity.saveScenarioScore(scenario, count);
				DialogTools.showScenarioSuccessDialog(activity, count);
			}
			
			break;
		case NEW_MULTIPLE_ITEMS:
			DialogTools.showSurprisePackContent(activity, (String)msg.obj);
			break;
			
		case CONSUMED_ENERGYDRINK:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Energydrink");
			break;
		case CONSUMED_ENERGYDRINK_XXL:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Energydrink", "xxl");
			break;
		case FRIENDLY_OFFER_DENIED:
			DialogTools.showDialog(activity, R.string.friendly_offer_denied, R.drawable.buddy_friendly_denied);
			break;
		case CONSUMED_TRAINING_CAMP:
			DialogTools.showInfoToast(activity, activity.getString(R.string.extinstallsuccess), "Training Camp");
			break;
		case MATCH_PLAYER_Q_EXCEEDED:
		{
			// The toast needs a current tournament for its name, so it is skipped when there is
			// none.
			Tournament tournament = TournamentState.getInstance()
					.getCurrentTournament();
			if (tournament != null) {
				DialogTools.showInfoToast(activity, activity.getResources().getString(R.string.matchPlayerQExceeded), tournament.getName());
			}
		}
		break;
		
		case SHOW_FRIENDLY_LOCK:
			String friendlyLockWarning = activity.getResources().getString(R.string.leagueFriendlyLock);
			// "$m" in the text is replaced by GameState's lock minutes, e.g. 30 gives "30".
			friendlyLockWarning = friendlyLockWarning.replace("$m", Integer.toString(GameState.getInstance().getLeagueFriendlyLockMinutes()));
			DialogTools.showDialog(activity, friendlyLockWarning, R.drawable.kio_champion_trophy, null);
			break;
		case SHOW_TOURNAMENT_LOCK:
			String tournamentLockWarning = activity.getResources().getString(R.string.leagueTournamentLock);
			tournamentLockWarning = tournamentLockWarning.replace("$m", Integer.toString(GameState.getInstance().getLeagueTournamentLockMinutes()));
			DialogTools.showDialog(activity, tournamentLockWarning, R.drawable.kio_champion_trophy, null);
			break;

		case WARN_TOURNAMENT_CANCELLED:
			DialogTools.showWarning(activity, activity.getResources().getString(R.string.tournamentCancelled));
			break;
		case WARN_SQUAD_INVALID:
			DialogTools.showWarning(activity, activity.getResources().getString(R.string.warn_squad_invalid));
			break;
		case CHALLENGE_PROGRESS:
			DialogTools.showChallengeProgressToast(activity, msg.arg1);
			break;
		case CHALLENGE_SUCCESS:
			String challengeName = msg.obj.toString();
			// The popup is optional, but the completed challenge is always added to the history.
			if (SHOW_POPUPS)
				DialogTools.showChallengeSuccessDialog(activity, challengeName);
			ShownEvent se = new ShownEvent(
					activity.getDrawable("challenge"),
					activity.getString(R.string.challengeCompleted)+" "+GUITools.addFontTagHighlight(challengeName));
			addShownEvent(se);
			break;

		case ENTER_TOURNAMENT:
			intent = new Intent(activity, TournamentLoungeActivity.class);
			intent.putExtra("auto_enter", (String)msg.obj);
			activity.startActivity(intent);
			break;
		case WATCH_TOURNAMENT:
			// The tournament screen opens only when no tournament is current; obj holds its
			// numeric id.
			if (TournamentState.getInstance().getCurrentTournament()==null) {
				intent = new Intent(activity, TournamentActivity.class);
				intent.putExtra("id", Integer.valueOf((String)msg.obj));
				activity.startActivity(intent);
			}
			break;
		case OFFER_FRIENDLY:
			intent = new Intent(activity, FriendlyLounges2Activity.class);
			intent.putExtra("auto_offer", (String)msg.obj);
			activity.startActivity(intent);
			break;
		case PLAYER_PROLONGATION:
			meta = (String)msg.obj;
			// arg1 is the player id and is looked up in the cache only. Unlike the other player
			// codes, this toast is not guarded by SHOW_POPUPS. Tapping the event opens the player
			// detail.
			Player player = MyPlayersHolder.getInstance().findCachedPlayer(msg.arg1);
			if (player !=null) {
				DialogTools.showPlayerChangeToast(activity, player, meta);
				ShownEvent shownEvent = new ShownEvent(
						activity.getDrawable("prolongation"),
								player.getName()+": "+meta, (view)->activity.showPlayerDetail(msg.arg1));
				
				addShownEvent(shownEvent);				
			}
			break;
		case PLAYER_IMPROVED:
			meta = (String)msg.obj;
			player = MyPlayersHolder.getInstance().findCachedPlayer(msg.arg1);
			if (player !=null) {
				if (SHOW_POPUPS)
					DialogTools.showPlayerChangeToast(activity, player, meta);
				ShownEvent shownEvent = new ShownEvent(
						activity.getDrawable("event_up"),
								player.getName()+": "+activity.getString(R.string.quality)+" "+meta, (view)->activity.showPlayerDetail(msg.arg1));
				addShownEvent(shownEvent);
			}
			break;
		case PLAYER_INJURED:
			meta = (String)msg.obj;
			// Injuries produce no toast, only a history entry.
			player = MyPlayersHolder.getInstance().findCachedPlayer(msg.arg1);
			if (player !=null) {
				ShownEvent shownEvent = new ShownEvent(
						activity.getDrawable("event_injury"),
								player.getName()+": "+activity.getString(R.string.health)+" "+meta, (view)->activity.showPlayerDetail(msg.arg1));				
				addShownEvent(shownEvent);
			}
			break;
		case PLAYER_CHANGE:
			meta = (String)msg.obj;
			player = MyPlayersHolder.getInstance().findCachedPlayer(msg.arg1);
			if (player !=null) {
				if (SHOW_POPUPS)
					DialogTools.showPlayerChangeToast(activity, player, activity.getString("playerchange_"+meta.toLowerCase(Locale.ENGLISH)));
				ShownEvent shownEvent = new ShownEvent(
						activity.getDrawable("player_beginner"),
								player.getName()+": "+activity.getString("playerchange_"+meta.toLowerCase(Locale.ENGLISH)).toLowerCase(), (view)->activity.showPlayerDetail(msg.arg1));				
				addShownEvent(shownEvent);
			}
			break;
		case CRYSTAL_BALL:
			// The first field is skipped, the second is parsed as the factor and the third is the
			// skill, e.g. "x,2,speed" gives factor 2 and skill "speed".
			splitter.setString(msg.obj.toString());
			splitter.next();
			int factor = Integer.valueOf(splitter.next());
			String skill = splitter.next();
			DialogTools.showDialogWithWildcard(activity, R.string.crystal_ball_info, R.drawable.crystal_ball, factor, skill);
			break;
		case CRYSTAL_BALL_CAREER:
			splitter.setString(msg.obj.toString());
			splitter.next();
			factor = Integer.valueOf(splitter.next());
			skill = splitter.next();
			DialogTools.showDialogWithWildcard(activity, R.string.crystal_ball_career_info, R.drawable.crystal_ball_career, factor, skill);
			break;
		case BUILDING_SITE_ACCELERATED:
			DialogTools.showIconToast(activity, activity.getDrawable("building_site_acceleration"));
			break;
		case ACHIEVEMENT:
			// The whole payload is lowercased before splitting, so "Goals,Gold,100" uses text key
			// "achievement_goals" with "$c" replaced by "100", and drawable
			// "achievement_goals_gold".
			splitter.setString(msg.obj.toString().toLowerCase(Locale.ENGLISH));
			String achievement = splitter.next();
			String level = splitter.next();
			long count = Long.parseLong(splitter.next());
			DialogTools.showAchievementDialog(activity,
					activity.getString("achievement_"+achievement)
						.replace("$c", Long.toString(count)),
						activity.getDrawable("achievement_"+achievement+"_"+level), achievement, level, count);
			break;
		case UNLOCKED_ITEM:
			// The "pet,subtype" payload is wrapped in an InventoryEntity map so that
			// InventoryItemVisualizer can resolve the item's name and icon. The highlighted name
			// replaces "$n".
			splitter.setString(msg.obj.toString().toLowerCase(Locale.ENGLISH));
			String pet = splitter.next();
			subtype = splitter.next();
			
			Map<String,String> map = new HashMap<String, String>();
			map.put("pet", pet);
			map.put("subtype", subtype);
			InventoryEntity e = new InventoryEntity(map);
			InventoryItemVisualizer visualizer = new InventoryItemVisualizer(activity,e);
			
			DialogTools.showSuccessDialog(activity,
					activity.getString(R.string.msg_unlocked_items).replace("$n", GUITools.addFontTagHighlight(visualizer.getName())),
					visualizer.getDrawableResId());
			break;
		case MORALE_CHANGE:
			int morale = msg.arg1;
			String reason = activity.getString("morale_change_reason_"+msg.obj.toString().toLowerCase(Locale.ENGLISH));
			
			if (SHOW_POPUPS)
				DialogTools.showMoraleToast(activity, msg.arg1, reason);
			ShownEvent se2 = new ShownEvent(
					activity.getDrawable("morale"),
					reason+": "+activity.getString(R.string.morale)+" "+GUITools.addBoldTag(String.format("%+d", morale)));
			addShownEvent(se2);
			
			break;
		case WON_CLAN_DUEL:
			Log.i("KiO", "won_duel");
			if (SHOW_POPUPS)
				DialogTools.showIconToast(activity, activity.getDrawable("clan_duel_won"));
			break;
		case COACH_ACTION:
			if (SHOW_POPUPS)
				DialogTools.showIconToast(activity, activity.getDrawable("coach_action_"+msg.obj.toString().toLowerCase(Locale.ENGLISH)));
			break;
		case NEW_MESSAGE:
			if (SHOW_POPUPS)
				showNewMessagePopup(activity,msg.arg1);
			
			ShownEvent shownEvent = new ShownEvent(
					activity.getDrawable("menuicon_messages_new"),
							activity.getString(R.string.newMessages).replace("$n", Integer.toString(msg.arg1)));
			
			addShownEvent(shownEvent);
			break;
		case PING:
			// The roundtrip is measured from lastSentPing before lastReceivedPing is updated. If
			// notifyLastSentPing was never called, the value is the milliseconds since the epoch.
			if (KickItOutApplication.getInstance().isDebugVersion()) {
				Log.d("KiOTiming", "PING eventqueue roundtrip "+timeSinceLastSentPing()+"ms");
				DialogTools.showInfoToast(activity, "eventqueue roundtrip "+timeSinceLastSentPing()+"ms", "");
			}
			lastReceivedPing = System.currentTimeMillis();
			break;
		case CONNECTION_ESTABLISHED:
			Log.d("KiOTiming", "connection established ");
			if (KickItOutApplication.getInstance().isDebugVersion()) {
				DialogTools.showInfoToast(activity, "eventqueue connected", "");
			}
			break;
		case CONNECTION_LOST:
			if (KickItOutApplication.getInstance().isDebugVersion()) {
				DialogTools.showInfoToast(activity, "eventqueue connection lost", "");
			}
			break;
		case NEW_CHAT_MESSAGE:
			// Team infos are refreshed before the activity handles the chat message for arg1.
			activity.updateTeamInfosAsync(true, true, true);
			activity.handleNewChatMessage(msg.arg1);
			break;
		case FORMATION_TRAINING:
			if (SHOW_POPUPS)
				DialogTools.showFormationTrainingToast(activity, msg.arg1, (String)msg.obj);
			shownEvent = new ShownEvent(
					activity.getDrawable("brain"),
							activity.getString(R.string.formation_training)+" "+String.format("%s \u2192 %d%%", (String)msg.obj, msg.arg1));
			addShownEvent(shownEvent);
			break;
		case MATCH_COMPLETED:
			activity.notifyMatchPlayedToday(msg.arg1);
			// arg1 is the match id, used both to mark today's match as played and to open the
			// match when the event is tapped; obj is the event text.
			shownEvent = new ShownEvent(
					activity.getDrawable("ball"),
							(String)msg.obj,
							(view)->activity.showMatch(msg.arg1, false));
			addShownEvent(shownEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * Works on a copy of the cached messages and does nothing when that cache is empty. Otherwise
	 * it shows the glow icon and checks the first min(newMessages, cached size) messages;
	 * newMessages 0 is treated as 1. For example, newMessages 3 with 2 cached messages checks
	 * both. Each high-priority message is shown as a dialog and resets GameState's unread count.
	 */
	public static void showNewMessagePopup(BaseKickitoutActivity activity, int newMessages) {
		List<TeamMessage> messages = new ArrayList<TeamMessage> (MessagesHolder.getInstance().getCached());
		if (messages.size()>0) {
			DialogTools.showIconToast(activity, activity.getResources().getDrawable(
					R.drawable.menuicon_messages_glow));
			if (newMessages==0) newMessages = 1;
			for (int i=0; i< newMessages && i < messages.size(); i++) {
				TeamMessage teamMessage = messages.get(i);
				if (teamMessage.isHighPrio()) {
					DialogTools.showMessage(activity, teamMessage);
					GameState.getInstance().resetUnreadMessagesCount();
				}
			}
		}
	}

	public static long timeSinceLastSentPing() {
		// Before any notifyLastSentPing the result is the full time since the epoch, because
		// lastSentPing is still 0.
		return System.currentTimeMillis() - lastSentPing;
	}
	
	public static void notifyLastSentPing() {
		lastSentPing  = System.currentTimeMillis();
	}
	
	/**
	 * At capacity the oldest entry is dropped first, so the history keeps the newest 15 and add
	 * never hits a full queue.
	 */
	public static void addShownEvent(ShownEvent shownEvent) {
		if (shownEvents.size()>=MAX_SHOWN_EVENTS) {
			shownEvents.poll();
		}
		shownEvents.add(shownEvent);
	}

	public static Queue<ShownEvent> getShownEvents() {
		// Returns the live queue rather than a copy; iteration runs from the oldest event to the
		// newest.
		return shownEvents;
	}

	public static long getLastReceivedPing() {
		return lastReceivedPing;
	}
}
