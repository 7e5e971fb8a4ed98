/*
 * Builds the list of status notes shown for a team. A single method reads the game and tournament
 * state, the player, inventory, message, news and achievement holders, and asks the activity for
 * teams, settings and resources. Each condition that holds becomes a TeamInfo with an icon or
 * entity, a text and a priority. Texts come from string resources whose placeholders, such as $m,
 * $n or $p, are replaced by live values. Connectivity failures from the network-backed sources are
 * swallowed, so the rest of the list still builds. The list is sorted by descending priority at
 * the end, so those numbers decide the display order.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.model.MapStoredEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.Weekday;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TeamInfoManager {
	private GameState gameState;
	private BaseKickitoutActivity activity;
	private Random rnd = new Random();
	private TournamentState tournamentState;
	/**
	 * Milliseconds before a special tournament's start during which it is announced: 30 × 60 ×
	 * 1000 = 1,800,000, i.e. half an hour.
	 */
	public static final int GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS = 30 * 60 * 1000;

	/**
	 * Both states and the activity are kept for the manager's lifetime; the activity supplies
	 * resources, team lookups and settings to gatherTeamInfos.
	 */
	public TeamInfoManager(GameState gs, TournamentState ts, BaseKickitoutActivity activity) {
		gameState = gs;
		tournamentState = ts;
		this.activity = activity;
	}

	private String getString(int resId) {
		return activity.getString(resId);
	}

	/**
	 * Resolves a string by its resource name rather than its id, for keys built at runtime such as
	 * the achievement_ and scenario_ names below.
	 */
	private String getString(String id) {
		return activity.getString(id);
	}

	/**
	 * Returns every applicable note, highest priority first. With summaryOnly set, the countdown,
	 * pending offer, tournament and KNG season parts are skipped, while all other checks still
	 * run. Level, cash and day checks use the passed team, but some checks read activity.getTeam()
	 * instead.
	 */
	public List<TeamInfo> gatherTeamInfos(Team team, boolean summaryOnly) {
		
		List<TeamInfo> teamInfos = new ArrayList<TeamInfo>();
		Log.d("KiO","gathering team infos...");

		// countdown until kickoff
		Match m = gameState.getCurrentMatch();
		// The countdown appears only for an unplayed current match whose two teams both resolve;
		// priority 99 places it near the top.
		if (m != null && !m.isPlayed() && !summaryOnly) {
			Team t1 = activity.getTeam1(m);
			Team t2 = activity.getTeam2(m);
			if (t1 != null && t2 != null)
				teamInfos.add(new TeamInfo(m, activity
						.getString(R.string.countdownUntilKickoff) + ": "
						+ t1.getName() + " - " + t2.getName(), 99));
		}
		// pending offer
		if (gameState.isCurrentlyOfferingFriendly() && !summaryOnly)
			teamInfos.add(new TeamInfo(R.drawable.menuicon_play_buddies,
					activity.getString(R.string.pendingOffer), 99));
		// participating in tournament
		Tournament t = tournamentState.getCurrentTournament();
		if (t != null && !summaryOnly) {
			
			t.getTrophyName();
			// In KNG mode the tournament is shown as concrete next-match details plus a possible
			// league cup notice; otherwise a generic participation note is added.
			if (activity.isKng()) {
				
				KngCalendar kngCalendar=new KngCalendar(tournamentState);
				// Tournament matches are refreshed before the next match is requested.
				activity.updateCurrentTournamentMatches();
				Match nextMatch = activity
						.getMyNextMatch(kngCalendar.getMyCurrentLeague());
				
				int icon = R.drawable.menuicon_play_tournament;
				if (nextMatch != null) {
					String oponnent = activity.getPairing(nextMatch);
					oponnent += " (" + nextMatch.getRound() + ".)";
					// Non-KO tournaments switch to the league icon. The same icon variable is
					// reused by the league cup entry below, so that entry only gets the league
					// icon when a next match exists.
					if (!t.isKO())
						icon = R.drawable.menuicon_league;
					
					// The opponent is whichever side does not carry the player's own team id.
					Team buddyTeam = nextMatch.getTeam1Id() == activity.getTeam()
							.getId() ? activity.getTeam2(nextMatch) : activity
							.getTeam1(nextMatch);
					
					teamInfos.add(new TeamInfo(
							buddyTeam,
							t.getName() + " - " + activity.getString(R.string.nextMatch)
									+ ": " + oponnent, 99));
					
				}
				
				
				// check if there will be a league cup match during the week...
				if (kngCalendar.hasLeagueCupInNextDays(team.getDay(), 4)) {
					
					Tournament lct = kngCalendar.getMyCurrentLeagueCup();
					// The cup notice is shown only while the team's weekday is 3 or lower, and it
					// always names weekday 3. Its priority of 100 puts it just above the
					// next-match entry.
					if (lct!=null && KngCalendar.calcWeekday(team.getDay())<=3)
						teamInfos.add(new TeamInfo(icon,lct.getName()+" - "+
								activity.getString(R.string.nextMatch)
								+ ": " + GUITools.formatWeekday( 3), 100));
				}

				
				
			} else {
				teamInfos.add(new TeamInfo(R.drawable.menuicon_play_tournament,
						activity.getString(R.string.participatingInTournament),
						99));
			}
		}

		// lock in league
		TeamInfo ti;
		// A friendly lock takes precedence: the tournament lock is reported only when no friendly
		// lock minutes remain, so at most one lock note appears.
		if (gameState.getLeagueFriendlyLockMinutes() > 0) {
			String s = activity.getResources()
					.getString(R.string.leagueFriendlyLock).replace("$m", Integer
							.toString(gameState.getLeagueFriendlyLockMinutes()));
			ti = new TeamInfo(R.drawable.menuicon_play_league, s, 90);

			teamInfos.add(ti);
		} else {
			if (gameState.getLeagueTournamentLockMinutes() > 0) {
				String s = activity
						.getResources()
						.getString(R.string.leagueTournamentLock)
						.replace("$m",
								Integer.toString(gameState
										.getLeagueTournamentLockMinutes()));
				ti = new TeamInfo(R.drawable.menuicon_play_league, s, 90);

				teamInfos.add(ti);
			}
		}

		// new messages
		if (gameState.getUnreadMessagesCount() > 0) {
			// The latest message's subject is appended when one exists; otherwise the note shows
			// only the unread count.
			MapStoredEntity latestMsg = MessagesHolder.getInstance()
					.getLatestMessage();
			String subjectPart = "";
			if (latestMsg != null)
				subjectPart = ": "
						+ GUITools.getLocalizedMessageSubject(activity,
								latestMsg.get("subject"));

			teamInfos
					.add(new TeamInfo(
							R.drawable.menuicon_messages,
							activity.getString(R.string.newMessages).replace(
									"$n",
									Integer.toString(gameState
											.getUnreadMessagesCount()))
									+ subjectPart, 10));

		}
		
		
		// beginner hint
		if (activity.getTeam().getMatches() < 100 && Locale.getDefault().getLanguage().toLowerCase().startsWith("de")) {
			// Shown only to teams with fewer than 100 matches on a device whose default language
			// starts with "de".
			String hintText=getString(R.string.beginner_hint_youtube);
			teamInfos.add(new TeamInfo(R.drawable.secretary_small,
					hintText , 9));
		}
		

		// new clan chat message?
		if (activity.getMyClan() != null
				&& gameState.isNewChatMessage(activity.getMyClan()
						.getAbbreviation())) {
			teamInfos.add(new TeamInfo(R.drawable.clans, activity
					.getString(R.string.clan_chat_new_message), 250));
		}
		
		// new buddy chat message?
		if (!gameState.getNewBuddyChats().isEmpty()){
			// Only the first id in the new-chat collection is announced. If that team is not
			// cached, "..." stands in for its name, and the team id is stored on the entry.
			Long teamId = gameState.getNewBuddyChats().iterator().next();
			Team buddyTeam = TeamsCache.getInstance().getCachedTeam(teamId);	
			ti=new TeamInfo(R.drawable.buddy_chat, activity
					.getString(R.string.buddy_chat_new_message).replace("$n", buddyTeam==null ? "..." :buddyTeam.getName()),teamId, 250);
			teamInfos.add(ti);
			
		}

		// level up
		if (team.calcNextLevelProgress() > 70
				&& team.calcPrestigeUntilNextLevel() < 50) {
			// Requires progress above 70 and fewer than 50 prestige left. For example, progress 75
			// with 40 prestige left announces 40 points to level calcLevel()+1.
			teamInfos.add(new TeamInfo(R.drawable.level_up, getString(
					R.string.level_info).replace("$p",
					Integer.toString(team.calcPrestigeUntilNextLevel()))
					.replace("$l", Integer.toString(team.calcLevel() + 1)), 30));
		}

		// playermax reached
		if (!MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
			teamInfos.add(new TeamInfo(R.drawable.secretary_small,
					getString(R.string.warn_playermax), 10));
		}
		
		// invalid squad
		if (MyPlayersHolder.getInstance().countSetupPlayers()!=11) {
			// Any squad size other than 11 gets the high priority 200, with the actual count
			// appended.
			teamInfos.add(new TeamInfo(R.drawable.secretary_small,
					getString(R.string.warn_squad_invalid)+"("+MyPlayersHolder.getInstance().countSetupPlayers()+")", 200));
		}

		// low cash
		long cashPerMatch = TransactionsHolder.getInstance().calcCashPerMatch();
		
		// The cash-flow warning needs a negative per-match balance and cash under 100,000,000, and
		// it never appears in KNG mode.
		if (cashPerMatch<0 && team.getCash()<100000000L && !activity.isKng()) {
			teamInfos.add(new TeamInfo(R.drawable.secretary_small,
					getString(R.string.warn_cash_flow), 10));
		}
		int avgSquadHealth = MyPlayersHolder.getInstance()
				.calcSetupPlayersAverageHealth();
		// An average of zero is excluded, so the warning covers averages 1 to 80 only.
		if (avgSquadHealth > 0 && avgSquadHealth <= 80) {
			teamInfos.add(new TeamInfo(R.drawable.health_critical,
					getString(R.string.msg_low_health), 40));
		}

		// login specials

		List<Special> specials = activity.loadSpecials();
		if (!specials.isEmpty()) {
			for (Special s : specials) {
				teamInfos.add(new TeamInfo(s, "", s.getPriority()));
			}
		}

		// show news
		try {
			List<KioNews> tickerNews = KioNewsHolder.getInstance().get();

			if (!tickerNews.isEmpty()) {
				// News already marked read through the read_news_<id> setting drops to priority 8;
				// unread news keeps its own priority.
				for (KioNews news : tickerNews) {
					teamInfos.add(new TeamInfo(news, "", (activity.getBooleanSetting("read_news_"
									+ news.getId())) ?8:news.getPriority()));
				}
			}
		} catch (Exception e1) {
			// A failure of any kind while loading news is logged and skipped, so the remaining
			// notes still build.
			Log.d("KiO", "could not load news: ", e1);
		}

		// coach pullover
		if (CachedInventory.getInstance().countInventoryEntityByType(
				"Coach Pullover") > 0
				&& !CachedInventory.getInstance().hasActivePullover()) {
			// Suggests the pullover when one is owned but none is active.
			teamInfos.add(new TeamInfo(R.drawable.coach_pullover,
					getString(R.string.coach_pullover_activated_descr), 4));
		}
		// xmas?
		if (KickItOutApplication.getInstance().isXmas()) {
			teamInfos.add(new TeamInfo(R.drawable.secretary_xmas, getString(R.string.merry_xmas), 35));
		}

		// rubies
		teamInfos.add(new TeamInfo(R.drawable.get_ruby, getString(
				R.string.icu_info).replace("$c",
				Integer.toString(activity.getIcu())), 4));

		// player stuff
		List<Player> players = MyPlayersHolder.getInstance().getCachedPlayers();
		
		// debt
		MapStoredEntity debt = CachedInventory.getInstance()
				.findInventoryEntityByType("Debt");
		if (debt!=null) {
			
			// opt1 of the debt entry is parsed as the monthly amount; a non-numeric value makes
			// Integer.parseInt throw NumberFormatException out of this method.
			int monthly = Integer.parseInt(debt.get("opt1"));
			// When cash exceeds the monthly amount, the note states that amount; otherwise a
			// warning takes its place, both at priority 10. For example, cash 5000 with a monthly
			// amount of 6000 gives the warning.
			if (team.getCash()>monthly) {
				String txt = activity.getResources()
						.getString(R.string.debt_descr)
						.replace("$d", GUITools.formatPrice(monthly));
				teamInfos.add(new TeamInfo(CachedInventory.getInstance()
						.findInventoryEntityByType("Debt"), txt, 10));
			} else {
				teamInfos
						.add(new TeamInfo(CachedInventory.getInstance()
								.findInventoryEntityByType("Debt"),
										getString(R.string.warn_debt), 10));				
			}
		}
		
		// One player can produce several notes in one pass; for example, health 20 yields both the
		// low-health entry (priority 5) and the injury entry (priority 11).
		for (Player player : players) {

			// resigning
			if (player.resignsNextBirthday())
				teamInfos.add(new TeamInfo(player, getString(R.string.resignesSoon), 7));

			// new
			if (player.getInDays() <= 1)
				teamInfos.add(new TeamInfo(player, getString(R.string.newplayer), 5));

			// goal tracking
			if (player.getGoals() == 100) {
				// Triggers at exactly 100 goals only, not above.
				teamInfos.add(new TeamInfo(player, getString(R.string.scored100Goals), 2));

			}

			// health
			if (player.getHealth() < 80)
				teamInfos.add(new TeamInfo(player, getString(R.string.lowhealth), 5));
			
			// Anything below 29 is also below 80, so injured players get both health notes.
			if (player.getHealth() < 29)
				teamInfos.add(new TeamInfo(player, getString(R.string.injury), 11));

			// transfer market
			if (player.getCurrentTransferFee() > 0)
				teamInfos.add(new TeamInfo(player, getString(R.string.onTranferListFor)
						+ " " + player.getCurrentTransferFee(), 2));

			// improvable player
			if (player.canImprove()) {
				// $s becomes the player's quality and $p the maximum improvement.
				String s = getString(R.string.canImprove).replace("$s", player
						.getQuality());
				s = s.replace("$p", player.calcMaxImprove());
				teamInfos.add(new TeamInfo(player, s, 2));
			}
		}

		// next league match
		List<Match> matches = activity.getNextLeagueMatches(1);
		// Only the first upcoming league match is used. The opponent is team 1 unless that is the
		// own team, in which case it is team 2.
		if (matches != null && !matches.isEmpty()) {
			Match nextLeagueMatch = matches.get(0);
			String s = getString(R.string.next_league_match).replace("$t",
					GUITools.formatTimespan(activity, nextLeagueMatch.getCountdownSeconds()));
			Team opponent = activity.getTeam1(nextLeagueMatch);
			if (opponent != null && opponent.getId() == team.getId())
				opponent = activity.getTeam2(nextLeagueMatch);
			if (opponent != null) {
				// When the opponent's name is "?" or null, the name comes from a TeamsCache lookup
				// by id instead.
				s = s.replace(
						"$n",
						("?".equals(opponent.getName())
								|| opponent.getName() == null ? TeamsCache
								.getInstance().getTeamNow(opponent.getId()) : opponent).getName());
				teamInfos.add(new TeamInfo(R.drawable.kio_champion_trophy, s, 5));
			}
			
			// Only for home matches, the traffic amount is the activity's estimate minus the whole
			// minutes left to kickoff. For example, an estimate of 500 with 7200 seconds left
			// gives 500 − 120 = 380, which is stored on the GameState singleton.
			if (nextLeagueMatch.getTeam1Id() == team.getId()) {
				
				int tp = activity.calcTrafficAmount(nextLeagueMatch) - nextLeagueMatch.getCountdownSeconds()/60;
				GameState.getInstance().setTrafficAmount(tp);
			}
		}

		// goalgetter
		Player goalgetter = MyPlayersHolder.getInstance().getBestGoalgetter();
		if (goalgetter != null) {
			teamInfos.add(new TeamInfo(goalgetter, getString(R.string.goalgetter)
					+ " (" + goalgetter.getGoals() + ")", 1));
		}

		// almost achievement
		List<Achievement> achievements = AchievementsHolder.getInstance()
				.getCached();
		List<Achievement> nearRange = new ArrayList<Achievement>();

		for (Achievement a : achievements) {
			// An achievement counts as near when its counter exceeds 80% of its next threshold,
			// rounded. For example, next 50 gives 40, so a counter of 41 qualifies. Ids listed as
			// excluded are skipped.
			if (a.getNext() > 0 &&  a.getCounter() > Math.round(a.getNext() * .8)
					&& !Arrays.asList(Settings.ACHIEVEMENTS_EXCLUDED_FROM_TEAMINFO_BOX).contains(
							a.get("id")))
				nearRange.add(a);
		}

		if (!nearRange.isEmpty()) {
			// One near achievement is picked at random on each call, so repeated calls can show
			// different ones.
			int idx = rnd.nextInt(nearRange.size());
			Achievement achievement = nearRange.get(idx);
			// The name key is the id lowercased with spaces turned into underscores, e.g. "First
			// Goal" becomes achievement_first_goal. $c is replaced inside that resolved name
			// before the name is inserted for $n.
			teamInfos.add(new TeamInfo(achievement, getString(
					R.string.nearly_achievement).replace("$n", getString(
							"achievement_"
									+ achievement.get("id").toLowerCase(Locale.ENGLISH)
											.replace(" ", "_")).replace("$c",
							Long.toString(achievement.getNext()))), 10));
		}


		// great tournaments coming up?
		try {
			// One special tournament is requested per filter, UC and then GC, and each is
			// announced only if it starts within the next 30 minutes. A start in the past gives a
			// non-positive diff and is skipped. A connectivity failure on the first request also
			// skips the second.
			List<Tournament> last= TournamentCsvWebservice.getInstance().getSpecialTournaments(1, 0, TournamentFilter.UC);
			if (!last.isEmpty()) {
			  Tournament tt = last.get(0);
			  if (tt.getStartDate()!=null){
				  long diff = tt.getStartDate().getTime() - (new Date()).getTime();
				  if (diff<GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS && diff>0)
				    teamInfos.add(new TeamInfo(tt, getString(R.string.watch_tournament).replace("$n", tt.getName()), 20));
			  }
			}
			
			last= TournamentCsvWebservice.getInstance().getSpecialTournaments(1, 0, TournamentFilter.GC);
			if (!last.isEmpty()) {
			  Tournament tt = last.get(0);
			  if (tt!=null && tt.getStartDate()!=null){
				  long diff = tt.getStartDate().getTime() - (new Date()).getTime();
				  if (diff<GREAT_TOURNAMENT_TO_WATCH_SHOWN_BEFORE_START_MS && diff>0)
				    teamInfos.add(new TeamInfo(tt, getString(R.string.watch_tournament).replace("$n", tt.getName()), 20));
			  }
			}
		} catch (ConnectivityException e) {
		}

		// KNG: season state
		if (activity.isKng() && !summaryOnly) {
			// The season notes exclude each other. Last day (150) wins over near end (20), and
			// both require allowsSeasonChange. The pre-season count shows only when neither
			// applies and at least one day remains.
			if (KngCalendar.getInstance().isLastDayOfSeason(team.getDay()) && activity.allowsSeasonChange()) {
				teamInfos
						.add(new TeamInfo(Weekday.byOrdinal(KngCalendar
								.calcWeekday(team.getDay())),
								getString(R.string.lastSeasonDay), 150));
			} else if (KngCalendar.getInstance().isNearEndOfSeason(team.getDay()) && activity.allowsSeasonChange()) {
				teamInfos
						.add(new TeamInfo(Weekday.byOrdinal(KngCalendar
								.calcWeekday(team.getDay())),
								getString(R.string.seasonEnd), 20));

			} else {
				// pre-season
				int daysLeft = KngCalendar.getInstance()
						.calcDaysUntilFirstLeagueMatch(team.getDay());
				if (daysLeft > 0)
					teamInfos.add(new TeamInfo(R.drawable.secretary,
							getString(R.string.preSeasonInfo).replace("$d",
									Integer.toString(daysLeft)), 15));
			}
			
			// Scenarios other than career add the scenario's name and description, passed through
			// abbreviate with 150.
			if (!"career".equals(team.getScenario()))
				teamInfos.add(new TeamInfo(activity.getCurrentScenario(),GUITools.abbreviate(
					getString("scenario_"+team.getScenario())+": "+getString("scenario_"+team.getScenario()+"_descr"), 150),50));

		} else {
			// inventory upkeep
			long totalUpkeep = CachedInventory.getInstance().calcTotalUpkeep();
			// This branch runs outside KNG or in summary mode. Upkeep is reported when it is
			// positive and cash is under 100,000,000.
			if (totalUpkeep > 0 && team.getCash()<100000000L)
				teamInfos.add(new TeamInfo(R.drawable.secretary_small,getString(R.string.total_upkeep)+": "+GUITools.formatPrice(totalUpkeep),2));

		}

		// app news
		try {
			ManagedNews mn = ManagedNewsHolder.getInstance().get();

			if (mn != null) {
				String txt = mn.getNews();
				String img = mn.getImg();
				mn.getBanner();
			
				// The image name is resolved at runtime to a drawable id in the app package. An
				// entry is added only when both the text and the image name are non-empty.
				if (!TextUtils.isEmpty(img) && !TextUtils.isEmpty(txt))
					teamInfos.add(new TeamInfo(activity.getResources().getIdentifier(
							img, "drawable", "de.elvevio.android.kickitout"),
							txt, 60));

			}
		} catch (ConnectivityException e2) {
		}
		
		

		// Sorts by descending priority using subtraction. Collections.sort is stable, so notes
		// with equal priority keep their insertion order.
		Collections.sort(teamInfos, (ti1,ti2)->{return ti2.getPriority()-ti1.getPriority();});

		return teamInfos;
	}

}
