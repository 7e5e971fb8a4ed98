/*
 * Turns server push notifications, each an event type plus an info string, into local game-state
 * updates and UI events on EventMessageQueue. handleNotification is synchronized on the shared
 * singleton, so notifications run one at a time. It tests the type against each known name in
 * turn. A matching block parses eventInfo, which is a single number or comma-separated fields, and
 * may refresh cached holders through webservice calls. It then enqueues one or more EventType
 * messages, sometimes showing a status bar notification. The tournament blocks share one
 * current-tournament value that is read partway through the method.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LeaguesActivity;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MatchResultActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class EventProcessor implements NotificationConsumer {
	private static final String LOG_TAG = "KiO/EventPrcr";

	private static EventProcessor instance;

	/**
	 * Creates the instance lazily. Being synchronized, concurrent first calls still share one
	 * instance.
	 */
	public static synchronized EventProcessor getInstance() {
		if (instance == null) {
			instance = new EventProcessor();
		}
		return instance;
	}

	/**
	 * Resolves string resources through the application singleton, because this class holds no
	 * Context of its own.
	 */
	private String getString(int id) {
		return KickItOutApplication.getInstance().getString(id);
	}
	
	/**
	 * The checks are separate ifs rather than else-ifs, but the type names differ, so at most one
	 * block does work per call. An unknown type only logs, and TOURNAMENT_CANCEL and
	 * BUDDY_FRIENDLY also need their extra conditions. Parse errors such as a
	 * NumberFormatException from malformed eventInfo are not caught here and leave the method.
	 */
	@Override
	public synchronized void handleNotification(String eventType, String eventInfo) {
		Log.i(LOG_TAG, "incoming event: "+eventType + " - " + eventInfo);

		if ("FOUND_FRIENDLY_OPPONENT".equals(eventType)) {
			// eventInfo is the match id. If the fetch throws ConnectivityException, match stays
			// null and the else branch logs instead of navigating.
			long matchId=Long.parseLong(eventInfo);
			Match match=null;
			try {
				match = MatchCsvWebservice.getInstance().get(matchId, false, true);
			} catch (ConnectivityException e) {
				Log.d("KiO","could not load match "+matchId);
			}
			if (match!=null) {
				// The match is made current before GOTO_BEFORE_MATCH is enqueued, so the screen
				// that handles the event finds it in GameState.
				GameState.getInstance().setCurrentMatch(match);

				KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
				Log.d(LOG_TAG, "sending GOTO_BEFORE_MATCH");
				EventMessageQueue.getInstance().enqueue(
						EventType.GOTO_BEFORE_MATCH);				
			} else {
				Log.e("notification", "no match found for id "+matchId);
			}
		}
		if ("NO_FRIENDLY_OPPONENT".equals(eventType)) {
			Log.d(LOG_TAG, "sending NO_FRIENDLY_OPPONENT");
			// Both the current match and the friendly-offer flag are cleared before either event
			// is queued, so handlers see the cleared state.
			GameState.getInstance().setCurrentMatch(null);
			GameState.getInstance().setCurrentlyOfferingFriendly(false);

			Log.d(LOG_TAG, "sending UPDATE_NOTIFICATION_INFO");
			EventMessageQueue.getInstance().enqueue(
					EventType.UPDATE_NOTIFICATION_INFO);
			
			EventMessageQueue.getInstance().enqueue(
					EventType.NO_FRIENDLY_OPPONENT);
		}
		if ("LEAGUE_TOURNAMENT_LOCK".equals(eventType)) {
			// eventInfo is a number of minutes. The lock end time is stored before
			// SHOW_TOURNAMENT_LOCK is queued.
			startLeagueTournamentLock(Integer.parseInt(eventInfo));

			Log.d(LOG_TAG, "sending LEAGUE_TOURNAMENT_LOCK");
			EventMessageQueue.getInstance().enqueue(
					EventType.SHOW_TOURNAMENT_LOCK);
		}
		if ("LEAGUE_FRIENDLY_LOCK".equals(eventType)) {
			int minutes = Integer.parseInt(eventInfo);
			startLeagueFriendlyLock(minutes);
			// The same minutes go to the lock, which also posts a status bar notification, and to
			// the event listener.
			KickItOutApplication.getInstance().getEventListener().ensureActive(minutes);

			Log.d(LOG_TAG, "sending LEAGUE_FRIENDLY_LOCK");
			EventMessageQueue.getInstance().enqueue(
					EventType.SHOW_FRIENDLY_LOCK);
		}
		if ("CHALLENGE_COMPLETED".equals(eventType)) {
			try {
				// If any of these three calls throws ConnectivityException, the remaining ones are
				// skipped. The inventory refresh and both events below still follow.
				ChallengesHolder.getInstance().reset();
				MyPlayersHolder.getInstance().update();
				// force challenge update
				ChallengesHolder.getInstance().update();
			} catch (ConnectivityException e) {
				Log.d(LOG_TAG, "could not update challenge or players");
			}
			CachedInventory.getInstance().updateInventoryFromServer();

			Log.d(LOG_TAG, "sending CHALLENGE_COMPLETED");
			EventMessageQueue.getInstance().enqueue(
					EventType.CHALLENGE_UPDATED);
			EventMessageQueue.getInstance().enqueue(
					EventType.CHALLENGE_SUCCESS, eventInfo);
		}
		
		// Read once, before TOURNAMENT_START may call reEnterTournament. All blocks below use this
		// value; TOURNAMENT_START reads it again after reEnterTournament, and the match fetch
		// below runs only when the started tournament is current.
		Tournament currentTournament = TournamentState.getInstance().getCurrentTournament();
		// eventInfo is the tournament id. When no tournament is current, or a different one is,
		// reEnterTournament loads it. It becomes current only if it is neither played nor
		// cancelled, so the re-read can still miss, and then nothing more happens.
		if ("TOURNAMENT_START".equals(eventType)) {
			int tournamentId = Integer.parseInt(eventInfo);
			if (currentTournament==null || currentTournament.getId()!=tournamentId) {
				Log.d(LOG_TAG, "reentering tournament "+tournamentId);
				reEnterTournament(tournamentId);
				currentTournament = TournamentState.getInstance().getCurrentTournament();
			}
			if (currentTournament!=null && currentTournament.getId()==tournamentId) {
				// Any of the four caught failures silently abandons the rest of the start
				// handling; nothing is enqueued.
				try {
					Log.d(LOG_TAG, "fetching tournament matches for "+tournamentId);
					List<Match> tournamentMatches = TournamentCsvWebservice.getInstance().getTournamentMatches(tournamentId, true);
					
					TournamentState.getInstance().setCurrentTournamentMatches(tournamentMatches);

					// The countdown is zeroed only once the server has returned at least one match
					// for the tournament.
					if (tournamentMatches.size()>0) {
						currentTournament.setCountdown(0); 
					}

					// After the start call, the current match is read back from GameState. If it
					// is null, only a log line is written and no navigation happens.
					TournamentState.getInstance().startTournamentMatch(MyTeamHolder.getInstance().getTeam().getId());
					Match currentMatch = GameState.getInstance().getCurrentMatch();
					if (currentMatch!=null) {
						EventMessageQueue.getInstance().enqueue(EventType.GOTO_BEFORE_MATCH);
						KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
						
						// Every round gets the fanfare, but only round 1 also vibrates.
						if (currentMatch.getRound()==1) {
							KickItOutApplication.getInstance().vibrate();
						}
						KickItOutApplication.getInstance().playSound(R.raw.fanfare);
					} else {
						Log.d("KiO", "got tournament start but no match with our teamId found");
					}
				} catch (ConnectivityException e) {
				} catch (ClientOutdatedException e) {
				} catch (TeamBannedException e) {
				} catch (AgbNotAcceptedException e) {
				}
			}
		}

		// Ignored when this match is already current. The message is built with the id before the
		// fetch, so GOTO_BEFORE_MATCH is still enqueued if makeMatchCurrent throws
		// ConnectivityException. Only the user-action notice, vibration and sound are skipped
		// then.
		if ("LEAGUE_MATCH_START".equals(eventType)) {
			int matchId = Integer.parseInt(eventInfo);
			Message msg = new Message(EventType.GOTO_BEFORE_MATCH, matchId);
			GameState gameState = GameState.getInstance();
			if (!gameState.isCurrentMatchId(matchId)) {
				try {
					makeMatchCurrent(matchId);
					KickItOutApplication.getInstance().getEventListener().notifyAnyUserAction();
					KickItOutApplication.getInstance().vibrate();
					KickItOutApplication.getInstance().playSound(R.raw.fanfare);
				} catch (ConnectivityException e) {
				}
				Log.d(LOG_TAG, "League match start - sending GOTO_BEFORE_MATCH");
				EventMessageQueue.getInstance().enqueue(msg);
			}
		}
		
		if ("ACHIEVEMENT".equals(eventType)) {
			Log.d(LOG_TAG, "Incoming ACHIEVEMENT event: "+eventInfo);
			
			// The event is queued before the holder update, so the UI is told even when the update
			// fails.
			EventMessageQueue.getInstance().enqueue(EventType.ACHIEVEMENT, eventInfo);
			
			try {
				AchievementsHolder.getInstance().update();
			} catch (ConnectivityException e) {
			}
		}

		if ("SQUAD_INVALID".equals(eventType)) {
			Log.d(LOG_TAG, "sending WARN_SQUAD_INVALID");
			EventMessageQueue.getInstance().enqueue(
					EventType.WARN_SQUAD_INVALID);
			// Raises both the in-app warning and a status bar notification.
			sendSquadInvalidNotification();
		}
		
		if ("MATCH_PLAYER_Q_EXCEEDED".equals(eventType)) {
			Log.d(LOG_TAG, "sending MATCH_PLAYER_Q_EXCEEDED");
			EventMessageQueue.getInstance().enqueue(
					EventType.MATCH_PLAYER_Q_EXCEEDED);
		}
		
		if ("CHALLENGE_PROGRESS".equals(eventType)) {
			Log.d(LOG_TAG, "Incoming CHALLENGE_PROGRESS event: "+eventInfo);
			
			// Format is challengeId,value,maxvalue. Only the first active challenge's cached value
			// is updated, and only when its id matches.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			int challengeId = Integer.valueOf(splitter.next());
			int value = Integer.valueOf(splitter.next());
			int maxvalue = Integer.valueOf(splitter.next());
			
			// find current challenge, check if challengeId matches and update local cache
			Challenge firstActiveChallenge = ChallengesHolder.getInstance().getFirstActiveChallenge();
			if (firstActiveChallenge!=null && firstActiveChallenge.getId()==challengeId) {
				firstActiveChallenge.setValue(value);
			}
			
			// Progress is sent as an integer percentage using integer division. For example, value
			// 3 and maxvalue 8 give 300/8 = 37.
			EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_PROGRESS, 100*value/maxvalue);
			EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_UPDATED);
		}
		
		// Cancels whichever tournament is current; eventInfo is not read. Without a current
		// tournament the event does nothing.
		if ("TOURNAMENT_CANCEL".equals(eventType) && currentTournament!=null) {
			currentTournament.cancel();
			TournamentState.getInstance().setCurrentTournament(null);
			EventMessageQueue.getInstance().enqueue(EventType.WARN_TOURNAMENT_CANCELLED);
		}
	
		// Dropped while a league friendly lock is running (non-zero minutes) or while a tournament
		// is current. eventInfo is the inviting team's id.
		if ("BUDDY_FRIENDLY".equals(eventType) && GameState.getInstance().getLeagueFriendlyLockMinutes()==0 && currentTournament==null) {
			int opponentTeamId = Integer.parseInt(eventInfo);

			Log.d(LOG_TAG, "Incoming BUDDY_FRIENDLY from team "+opponentTeamId);

			Team opponentTeam = TeamsCache.getInstance().getTeamNow(opponentTeamId);

			EventMessageQueue.getInstance().enqueue(EventType.BUDDY_FRIENDLY, opponentTeamId);
			if (KickItOutApplication.getInstance().hasWearable()) {
				// The status bar notification appears only with a wearable, and its text has the
				// $n placeholder replaced by the opponent team's name.
				KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, 
						R.drawable.notification_buddies,
						getString(R.string.messageBuddyFriendlyInvitation).replace("$n", opponentTeam.getName()),
						"play_buddy",
						opponentTeamId, 0, 0L);
			}
		}

		if ("WON_CLAN_DUEL".equals(eventType)) {
			Log.i(LOG_TAG, "received WON_CLAN_DUEL");
			EventMessageQueue.getInstance().enqueue(EventType.WON_CLAN_DUEL);
		}

		if ("TOURNAMENT_DROPOUT".equals(eventType)) {
			Log.d(LOG_TAG, "received TOURNAMENT_DROPOUT");
			// Sets the dropout flag first so the generic UPDATE_UI refresh shows it.
			TournamentState.getInstance().setDropoutStatus(true);
			EventMessageQueue.getInstance().enqueue(EventType.UPDATE_UI);
		}
		
		if ("RELOAD_BUDDIES".equals(eventType)) {
			BuddiesCache.getInstance().updateBuddiesFromServer();
			
			Log.d(LOG_TAG,"sending to UI RELOAD_BUDDIES");
			EventMessageQueue.getInstance().enqueue(
					EventType.RELOAD_BUDDIES);
		}

		// eventInfo is the match id, and a match already marked shown is skipped. Otherwise the
		// match is fetched and made current, and the result steps run only if the server reports
		// it as played.
		if ("MATCH_PLAYED".equals(eventType)) {
			long matchId=Long.parseLong(eventInfo);
			if (!GameState.getInstance().isMatchShown(matchId)) { 
				try {
					Match match = makeMatchCurrent(matchId);
					
					if (match!=null && match.isPlayed()) {
						Log.i(LOG_TAG, "match played: "+matchId);
						GameState.getInstance().setCurrentlyOfferingFriendly(false);
						
						// The match is added to history. The team is then expired and transactions
						// and table reset, so their next reads reload data changed by the result.
						MatchHistoryHolder.insertMatch(match);

						MyTeamHolder.getInstance().expire();
						TransactionsHolder.getInstance().reset();
						TableHolder.getInstance().reset();
						EventMessageQueue.getInstance().enqueue(EventType.GOTO_MATCH_RESULT, eventInfo);

						GameState.getInstance().setTrafficAmount(0);
						
						// Sets the launcher badge count to 1.
						ShortcutBadger.applyCount(KickItOutApplication.getInstance().getContext(),1);
						
						// The wearable flag is consumed before the notification, so only one
						// result goes to the wearable until the flag is set again. The text reads
						// like "Home - Away 2:1" for goals 2 and 1.
						if (GameState.getInstance().isSendNextResultToWearable()) {
							GameState.getInstance().sentResultToWearable();
							Team team1=TeamsCache.getInstance().getTeamNow(match.getTeam1Id());
							Team team2=TeamsCache.getInstance().getTeamNow(match.getTeam2Id());
							KickItOutApplication.getInstance().displayStatusBarNotification(MatchResultActivity.class, 
									R.drawable.notification_match, 
									team1.getName()+" - "+team2.getName()+" "+match.getGoals1()+":"+match.getGoals2(),
									"show_match", 
									match.getId(), 0, System.currentTimeMillis()+60000L);
						}
						
						// League results get their own notification with the league icon. A league
						// match with the wearable flag set therefore shows two notifications.
						if (match.isLeague()) {
							Team team1=TeamsCache.getInstance().getTeamNow(match.getTeam1Id());
							Team team2=TeamsCache.getInstance().getTeamNow(match.getTeam2Id());
							KickItOutApplication.getInstance().displayStatusBarNotification(MatchResultActivity.class, 
									R.drawable.notification_league, 
									team1.getName()+" - "+team2.getName()+" "+match.getGoals1()+":"+match.getGoals2(),
									"show_match", 
									match.getId(), 0, System.currentTimeMillis()+60000L);
						}
					} else {
						Log.w(LOG_TAG, "match not yet played: "+matchId);
					}
				} catch (ConnectivityException e) {
					// Without connectivity, the friendly offer is still cleared and the result
					// screen opened, but the event carries no match id.
					GameState.getInstance().setCurrentlyOfferingFriendly(false);
					Log.i(LOG_TAG, "sending GOTO_MATCH_RESULT");
					EventMessageQueue.getInstance().enqueue(EventType.GOTO_MATCH_RESULT);
				}
			} else {
				Log.w(LOG_TAG, "match already shown: "+matchId);
			}
		}

		if ("FORMATION_TRAINING".equals(eventType)) {
			// Format is text,playerId, with text first. Because the split is on every comma, a
			// comma inside text would shift the player id field.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',') ;
			splitter.setString(eventInfo);
			
			String text = splitter.next();
			String playerIdString = splitter.next();
			Log.d(LOG_TAG, "sending FORMATION_TRAINING");
			int playerId = Integer.parseInt(playerIdString);

			Message msg = new Message(EventType.FORMATION_TRAINING, playerId, text);
			EventMessageQueue.getInstance().enqueue(msg);
		}
		
		if ("NEW_ITEMS".equals(eventType)) {
			CachedInventory.getInstance().updateInventoryFromServer();
			MyTeamHolder.getInstance().expire();
			try {
				MyTeamHolder.getInstance().getTeam();
			} catch (ClientOutdatedException e) {
			} catch (ConnectivityException e) {
			} catch (TeamBannedException e) {
			} catch (AgbNotAcceptedException e) {
			}
			
			Log.d(LOG_TAG, "sending RELOAD_TEAM");
			EventMessageQueue.getInstance()
			.enqueue(EventType.RELOAD_TEAM);

			EventMessageQueue.getInstance()
			.enqueue(EventType.RELOAD_INVENTORY);
			
		}

		if ("RELOAD_INVENTORY".equals(eventType)) {
			CachedInventory.getInstance().updateInventoryFromServer();

			Log.d(LOG_TAG, "sending RELOAD_INVENTORY");
			EventMessageQueue.getInstance()
			.enqueue(EventType.RELOAD_INVENTORY);
		}

		if ("NEW_ITEM_EXT".equals(eventType)) {
			CachedInventory.getInstance().updateInventoryFromServer();
			Log.i(LOG_TAG, "sending NEW_ITEM_EXT - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.NEW_ITEM_EXT,
					eventInfo);
		}

		if ("NEW_MULTIPLE_ITEMS".equals(eventType)) {
			Log.i(LOG_TAG, "sending NEW_MULTIPLE_ITEMS - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.NEW_MULTIPLE_ITEMS,
					eventInfo);
		}
		
		if ("PLAYER_IMPROVED".equals(eventType)) {
			// format: PlayerId,potential
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			
			String s = splitter.next();
			int playerId = Integer.parseInt(s);
			
			s = splitter.next();
			int potential = Integer.parseInt(s);
			
			EventMessageQueue.getInstance().enqueue(EventType.PLAYER_IMPROVED,
					playerId, " +1 "+getString(R.string.up_to) + " "+potential);				
		}
		
		
		if ("PLAYER_INJURED".equals(eventType)) {
			// format: PlayerId,weeks
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			
			String s = splitter.next();
			int playerId = Integer.parseInt(s);
			
			s = splitter.next();
			int weeks = Integer.parseInt(s);
			
			// The weeks count is forwarded as a decimal string, not an int.
			EventMessageQueue.getInstance().enqueue(EventType.PLAYER_INJURED,
					playerId, ""+weeks);				
		}

		if ("PROLONGATION".equals(eventType)) {
			// format: PlayerId,weeks
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			
			String s = splitter.next();
			int playerId = Integer.parseInt(s);
			
			s = splitter.next();
			int weeks = Integer.parseInt(s);
			
			// For example, "7,3" enqueues player 7 with the prolongation string followed by " +3".
			EventMessageQueue.getInstance().enqueue(EventType.PLAYER_PROLONGATION,
					playerId, getString(R.string.prolongation) + " +"+weeks);				
		}

		if ("RELOAD_SQUAD".equals(eventType)) {
			Log.d(LOG_TAG, "reloading squad by notification");
			try {
				// Players are reloaded before checkSetup so the 11-player count uses fresh data.
				// REFRESH_PLAYERS is then always queued before any consumable-specific event.
				MyPlayersHolder.getInstance().update();

				checkSetup();

				EventMessageQueue.getInstance()
						.enqueue(EventType.REFRESH_PLAYERS);

				// The three fixed item names match case-insensitively, while the prefixes below
				// are case-sensitive. Info matching none of them adds no extra event.
				if ("Energydrink".equalsIgnoreCase(eventInfo)) {
					EventMessageQueue.getInstance().enqueue(
							EventType.CONSUMED_ENERGYDRINK);
				} else if ("Energydrink_xxl".equalsIgnoreCase(eventInfo)) {
					EventMessageQueue.getInstance().enqueue(
							EventType.CONSUMED_ENERGYDRINK_XXL);
				} else if ("Training Camp".equalsIgnoreCase(eventInfo)) {
					EventMessageQueue.getInstance().enqueue(
							EventType.CONSUMED_TRAINING_CAMP);
				} else if (eventInfo.startsWith("PLAYER_BOUGHT")
						|| eventInfo.startsWith("Rookie Contract")) {
					MyTeamHolder.getInstance().expire(); 
					// The second field is the player id. For example, "PLAYER_BOUGHT,17" drops
					// face 17 from the bitmap cache and sends NEW_PLAYER "17". The team is expired
					// so the next read includes the player.
					TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
					splitter.setString(eventInfo);
					splitter.next();
					int playerId = Integer.valueOf(splitter.next());
					FaceBitmapProducer.removeFromCache(playerId);
					Log.d(LOG_TAG, "sending NEW_PLAYER - " + playerId);
					EventMessageQueue.getInstance().enqueue(
							EventType.NEW_PLAYER, Integer.toString(playerId));
				} else if (eventInfo.startsWith("Hairdresser")) {
					EventMessageQueue.getInstance().enqueue(
							EventType.PLAYER_HAIRDRESSER);
				}
			} catch (ConnectivityException e) {
			}
		}

		if ("BUDDY_INVITATION".equals(eventType)) {
			// Format is senderId,senderName. The name is forwarded as the message text.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			int senderId = Integer.parseInt(splitter.next());
			String senderName = splitter.next();
			Log.d(LOG_TAG, "sending BUDDY_INVITATION");
			Message msg=new Message(EventType.BUDDY_INVITATION, senderId, senderName);
			EventMessageQueue.getInstance().enqueue(msg);
		}

		if ("PLAYER_SOLD".equals(eventType)) {
			// Shows only a status bar notification with the coins sound. eventInfo is appended
			// verbatim after the label.
			KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_cash, 
					getString(R.string.sold_player)+": "+eventInfo, "", 0, R.raw.coins, 0L);
		}

		if ("PLAYER_OFFER".equals(eventType)) {
			// Format is playerId,offerInfo. The name comes from the cached players only when the
			// id is positive; otherwise it stays empty, giving text like "Offer: , …".
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			String playerName="";
			int playerId = Integer.parseInt(splitter.next());
			if (playerId>0) {
				playerName=MyPlayersHolder.getInstance().findCachedPlayer(playerId).getName();
			}
			String offerInfo=splitter.next();
			KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_cash, 
					getString(R.string.offer)+": "+playerName+", "+offerInfo, "", 0, R.raw.coins, 0L);
		}

		if ("UPDATE_CHALLENGES".equals(eventType)) {
			Log.d(LOG_TAG, "updating challenges...");
			// The GameState notice and CHALLENGE_UPDATED follow only a successful update.
			try {
				ChallengesHolder.getInstance().update();
				GameState.getInstance().notifyChallengeUpdated();
				EventMessageQueue.getInstance().enqueue(EventType.CHALLENGE_UPDATED);
			} catch (ConnectivityException e) {
				// ignore
			}
		}

		if ("UPDATE_MESSAGES".equals(eventType)) {
			Log.d(LOG_TAG, "updating messages...");
			try {
				MessagesHolder.getInstance().update();
			} catch (ConnectivityException e) {
				// ignore
			}
			// Unread messages are counted even if the update failed, from whatever the holder
			// already has. State and NEW_MESSAGE change only when the count is above zero.
			int unreadCount = MessagesHolder.getInstance().countUnreadMessages();
			if (unreadCount>0) {
				GameState.getInstance().setUnreadMessagesCount(unreadCount);
				Message msg=new Message(EventType.NEW_MESSAGE, unreadCount, eventInfo);
				Log.d(LOG_TAG,"sending NEW_MESSAGE - "+eventInfo);
				EventMessageQueue.getInstance().enqueue(msg);
			}
		}
		
		if ("PRESTIGE_CHANGE".equals(eventType)) {
			// Reuses RELOAD_TEAM with eventInfo as payload. Unlike NEW_ITEMS, the team cache is
			// not expired here.
			EventMessageQueue.getInstance().enqueue(
					EventType.RELOAD_TEAM, eventInfo);
		}

		if ("COACH_ACTION".equals(eventType)) {
			Log.d(LOG_TAG, "sending COACH_ACTION - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.COACH_ACTION,
					eventInfo);
		}

		if ("OPPONENT_COACH_ACTION".equals(eventType)) {
			Log.d(LOG_TAG, "sending OPPONENT_COACH_ACTION - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.OPPONENT_COACH_ACTION,
					eventInfo);
		}

		if ("MORALE_CHANGE".equals(eventType)) {
			// Format is delta,text. Integer.valueOf accepts a sign, so "-2,…" gives a delta of -2.
			// The team is expired so the next read reloads its morale.
			MyTeamHolder.getInstance().expire();
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			Integer delta = Integer.valueOf(splitter.next());
			String text = splitter.next();	
			
			Message msg=new Message(EventType.MORALE_CHANGE, delta.intValue(), text);
			Log.d(LOG_TAG, "sending MORALE_CHANGE - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(msg);
		}

		if ("SEASON_FINISHED".equals(eventType)) {
			// Opens the leagues screen, with no event queued and sound id 0.
			KickItOutApplication.getInstance().displayStatusBarNotification(LeaguesActivity.class, R.drawable.notification_league, 
					getString(R.string.season_finished), "", 0, 0, 0L);
		}

		if ("UNLOCKED_ITEM".equals(eventType)) {
			Log.d(LOG_TAG, "sending UNLOCKED_ITEM - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.UNLOCKED_ITEM,
					eventInfo);
		}

		if ("CRYSTAL_BALL".equals(eventType)) {
			Log.d(LOG_TAG, "sending CRYSTAL_BALL - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.CRYSTAL_BALL,
					eventInfo);
		}

		if ("CRYSTAL_BALL_CAREER".equals(eventType)) {
			Log.d(LOG_TAG, "sending CRYSTAL_BALL_CAREER - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.CRYSTAL_BALL_CAREER,
					eventInfo);
		}

		if ("BUILDING_SITE_ACCELERATED".equals(eventType)) {
			Log.d(LOG_TAG, "sending BUILDING_SITE_ACCELERATED - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(EventType.BUILDING_SITE_ACCELERATED,
					eventInfo);
		}
		
		if ("PLAYER_CHANGE".equals(eventType)) {
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(eventInfo);
			// Format is playerId,status. The status is forwarded unparsed.
			Integer player_id = Integer.valueOf(splitter.next());
			String status = splitter.next();
			
			Message msg=new Message(EventType.PLAYER_CHANGE, player_id.intValue(), status);
			Log.d(LOG_TAG, "sending PLAYER_CHANGE - " + eventInfo);
			EventMessageQueue.getInstance().enqueue(msg);
		}

		if ("PURGE_EMBLEM".equals(eventType)) {
			// eventInfo is parsed as a long id for the emblem image to purge.
			ImageDownloader.purgeEmblemImage(Long.parseLong(eventInfo));
		}

		if ("ASLEEP".equals(eventType)) {
			// Resets traffic and clears the chat notifications without queueing any UI event.
			GameState.getInstance().setTrafficAmount(0);
			GameState.getInstance().clearAllNewChatMessageNotifications();
		}
		
		
		if ("NEW_CHAT_MESSAGE".equals(eventType)) {
			GameState.getInstance().notifyNewChatMessage(eventInfo);
			// Only all-digit info is treated as a team id for background caching. The chat
			// notification and event happen for any info.
			if (TextUtils.isDigitsOnly(eventInfo)) {
				// valid teamId? asynchronously put it into cache ...
				TeamsCache.getInstance().putTeamInfoIntoCacheLater(Long.parseLong(eventInfo));
			}
			EventMessageQueue.getInstance().enqueue(EventType.NEW_CHAT_MESSAGE, eventInfo);
		}
			
		if ("LEVEL_UP".equals(eventType)) {
			// only validates that the level is numeric
			Integer.parseInt(eventInfo);
			
			// The level is forwarded as the original string once it has parsed.
			EventMessageQueue.getInstance().enqueue(EventType.LEVEL_UP, eventInfo);
		}

		if ("FRIENDLY_OFFER_DENIED".equals(eventType)) {
			// The event is queued before the open buddy friendly invitation dialog is closed.
			EventMessageQueue.getInstance().enqueue(EventType.FRIENDLY_OFFER_DENIED, eventInfo);
			DialogTools.closeBuddyFriendlyInvitationDialog();
		}

		if ("PING".equals(eventType)) {
			// Echoes eventInfo back through the queue.
			EventMessageQueue.getInstance().enqueue(EventType.PING, eventInfo);
		}

	}

	/**
	 * Fewer than 11 set-up players, say 10, triggers the same status bar warning as SQUAD_INVALID,
	 * but without the WARN_SQUAD_INVALID event.
	 */
	private void checkSetup() {
		if (MyPlayersHolder.getInstance().countSetupPlayers() < 11) {
			sendSquadInvalidNotification();
		}
	}

	private void sendSquadInvalidNotification() {
		KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_badsetup, 
				R.string.warn_squad_invalid, 0, 0);
	}

	/**
	 * Fetches the match and makes it current. A null result leaves the previous current match in
	 * place and is returned as null. ConnectivityException is not caught here and reaches the
	 * callers, which handle it themselves.
	 */
	public Match makeMatchCurrent(long matchId) {
		Match match = MatchCsvWebservice.getInstance().get(
				matchId, true, true);
		if (match!=null) {
			GameState.getInstance().setCurrentMatch(match);
		}
		return match;
	}

	/**
	 * Only a tournament that is neither played nor cancelled becomes current; otherwise the
	 * current tournament is left unchanged. Connectivity failures are ignored silently.
	 */
	public void reEnterTournament(int tournamentId) {
		try {
			Tournament tournament = TournamentCsvWebservice.getInstance().getTournamentById(tournamentId);
			if (!tournament.isPlayed() && !tournament.isCancelled()) {
				TournamentState.getInstance().setCurrentTournament(tournament);
			}
		} catch (ConnectivityException e) {
		}
	}

	/**
	 * The lock end is now plus minutes times 60000 ms; for example, 15 minutes places it 900000 ms
	 * ahead. A whistle notification is posted too.
	 */
	public void startLeagueFriendlyLock(int minutes) {
		Date now = new Date();
		Date leagueFriendlyLock = new Date(now.getTime() + minutes * 60000);
		GameState.getInstance().setLeagueFriendlyLock(leagueFriendlyLock);

		KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_match, 
				R.string.notification_next_league_match, 0, R.raw.whistle);
	}

	/**
	 * Uses the same end-time arithmetic as the friendly lock, but posts no notification.
	 */
	public void startLeagueTournamentLock(int minutes) {
		Date now = new Date();
		Date leagueTournamentLock = new Date(now.getTime() + minutes * 60000);
		GameState.getInstance().setLeagueTournamentLock(leagueTournamentLock);
	}

}
