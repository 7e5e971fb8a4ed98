/*
 * Home screen of the game: a 3D landscape of the team's buildings, a news ticker, the first active
 * challenge, the last matches and a paged box of team infos. update() loads the challenge, the
 * ticker and the team infos, and updateUI() then fills the views from those fields. The landscape
 * view is built only while its container is still empty. Team infos are rebuilt in
 * refreshTeamInfos, which enqueues UPDATE_TEAM_INFOS, so onNotificationMessage later redraws the
 * box through updateTeamInfos. Taps on buildings or news entries open other screens through
 * myActivity.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.TeamInfoManager;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.ui.ChallengeInfoViewProvider;
import de.elvevio.android.kickitout.ui.NewsViewProvider;
import de.elvevio.android.kickitout.view.LandscapeTextureView;
import de.elvevio.android.tools.BuildingClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RGB;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class Main3DFragment extends BaseKickitoutFragment {

	private String ticker = "";
	private Challenge challenge;
	private BuildingClickListener buildingClickListener;
	private List<TeamInfo> teamInfos;
	/**
	 * Position in teamInfos of the entry now on screen. It is kept when the list is rebuilt, and
	 * updateTeamInfos clamps it if the new list is shorter.
	 */
	private int currentTeamInfoIndex = 0;

	public Main3DFragment() {

	}

	/**
	 * Builds the list only and touches no view, which is why the NEW_CHAT_MESSAGE handler can run
	 * it in the background. Drawing is left to the UPDATE_TEAM_INFOS event enqueued here.
	 */
	private void refreshTeamInfos() {
		TeamInfoManager infoManager = new TeamInfoManager(myActivity.getGameState(), myActivity.getTournamentState(),
				myActivity);
		teamInfos = infoManager.gatherTeamInfos(myActivity.getTeam(), true);
		EventMessageQueue.getInstance().enqueue(EventType.UPDATE_TEAM_INFOS);

	}

	private void updateTeamInfos() {
		// With no infos the box keeps whatever it showed before.
		if (teamInfos == null || teamInfos.isEmpty())
			return;
		// Clamps a stale index to the last entry: index 5 with a list of 3 becomes 2.
		if (currentTeamInfoIndex >= teamInfos.size())
			currentTeamInfoIndex = teamInfos.size() - 1;

		final Object key = teamInfos.get(currentTeamInfoIndex).getObject();
		String text = teamInfos.get(currentTeamInfoIndex).getText();
		// The last two flags are true when an entry exists after, and before, the current one. At
		// index 0 of 3 entries they are true and false.
		NewsViewProvider newsViewProvider = new NewsViewProvider(key, text,
				teamInfos.get(currentTeamInfoIndex).getOpt(), new NewsViewProvider.NewsClickedListener() {
					@Override
					public void onNewsClicked(Object newsObject, long opt) {
						if (newsObject instanceof Player) {
							Player player = (de.elvevio.android.kickitout.model.Player) key;
							myActivity.showPlayerDetail(player.getId());
						} else if (newsObject instanceof InventoryEntity) {
							// nothing to do for inventory entities
						} else if (newsObject instanceof KioNews) {
							KioNews news = (KioNews) newsObject;
							DialogTools.showKioNewsDialog(myActivity, news);
						} else if (newsObject instanceof Special) {
							Special s = (Special) newsObject;
							if (!s.isCurrentlyActive())
								return;

							// Special types are matched without regard to case. Other types, and
							// inactive specials, open nothing.
							if ("SHOPITEM_DISCOUNT_PERCENT".equalsIgnoreCase(s.getType())
									|| "SHOPITEM_AVAILABILITY".equalsIgnoreCase(s.getType())) {
								myActivity.activateFragment(ShopFragment.class, null);
							} else if ("PACK_PURCHASE_REWARD".equalsIgnoreCase(s.getType())) {
								myActivity.activateFragment(GetPacksFragment.class,null);
							} else if ("SPECIAL_TOURNAMENT".equalsIgnoreCase(s.getType())) {
								myActivity.activateFragment(TournamentLoungeFragment.class, null);
							}

						} else if (newsObject instanceof Integer) {
							Integer imageResource = (Integer) newsObject;
							// An Integer news object is a drawable resource id, and the image
							// picks the screen to open.
							if (imageResource == R.drawable.buddy_chat) {
								Team t = TeamsCache.getInstance().getCachedTeam(opt);
								// A team missing from the cache still opens the chat, with an
								// empty name.
								String teamName = (t != null ? t.getName() : "");
								myActivity.showBuddyChat(opt, teamName);
							} else if (imageResource == R.drawable.menuicon_messages) {
								myActivity.activateFragment(MessagesFragment.class, null);
							} else if (imageResource == R.drawable.menuicon_play_buddies) {
								myActivity.activateFragment(FriendlyLoungesFragment.class, null);
							} else if (imageResource == R.drawable.menuicon_play_tournament
									|| imageResource == R.drawable.menuicon_league) {
								myActivity.activateFragment(TournamentFragment.class, null);
							} else if (imageResource == R.drawable.kio_champion_trophy) {
								myActivity.activateFragment(LeaguesFragment.class, null);
							} else if (imageResource == R.drawable.coach_pullover) {
								myActivity.activateFragment(InventoryFragment.class, null);
							} else if (imageResource == R.drawable.get_ruby) {
								myActivity.activateFragment(ShopFragment.class, null);
							} else if (imageResource == R.drawable.secretary_xmas) {
								myActivity.activateFragment(BuddyFragment.class, null);
							} else if (imageResource == R.drawable.clans) {
								myActivity.activateFragment(ClansFragment.class, null);
							}
						}
					}

					@Override
					public void onSwitchedNews(int offset) {
						// A negative index wraps to the last entry: with 4 entries at index 0,
						// offset -1 gives 3. Past the end it is not wrapped but clamped by
						// updateTeamInfos, so index 3 with offset +1 stays on 3.
						currentTeamInfoIndex += offset;
						if (currentTeamInfoIndex < 0)
							currentTeamInfoIndex = teamInfos.size() - 1;
						updateTeamInfos();
					}

				}, myActivity, (currentTeamInfoIndex < teamInfos.size() - 1), (currentTeamInfoIndex > 0));

		View v = getFragmentView().findViewById(R.id.infobox_mainnews);
		newsViewProvider.fillView(v);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return setupLayout(inflater, R.layout.fragment_main3d, container);
	}

	@Override
	public void onNotificationMessage(Message msg) {
		// Notifications that arrive while no activity is attached are dropped.
		if (myActivity == null)
			return;

		// Reloads challenges off the UI thread and redraws the challenge box on it. If the
		// connection fails, only the warning is shown and the box stays as it was.
		if (msg.what == EventType.CHALLENGE_UPDATED) {
			showProgress();
			executeInBackground(() -> {
				// reload challenges
				try {
					ChallengesHolder.getInstance().update();
					challenge = ChallengesHolder.getInstance().getFirstActiveChallenge();

					// update display
					myActivity.runOnUiThread(() -> {
						ChallengeInfoViewProvider chP = new ChallengeInfoViewProvider(myActivity, challenge);
						View v = getFragmentView().findViewById(R.id.infobox_challenge);
						chP.fillView(v);
						hideProgress();
					});

				} catch (ConnectivityException e) {
					showError(R.string.warn_connectivity);
				}
			});
			// This event returns early, so super.onNotificationMessage is not called for it.
			return;
		} else if (msg.what == EventType.MATCH_COMPLETED) {
			updateMatchHistory();
			// Cash is updated only when a team is loaded. Match history and prestige are refreshed
			// in any case.
			if (team != null) {
				updateCash(team.getCash());
			}
			updatePrestige();
		} else if (msg.what == EventType.UPDATE_TEAM_INFOS) {
			updateTeamInfos();
		} else if (msg.what == EventType.NEW_CHAT_MESSAGE) {
			// The redraw follows later through the UPDATE_TEAM_INFOS event that refreshTeamInfos
			// enqueues.
			executeInBackground(() -> refreshTeamInfos());
		}

		super.onNotificationMessage(msg);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On a connectivity failure the earlier challenge and ticker are kept and the team infos are
	 * not rebuilt, yet super.update() still runs.
	 */
	@Override
	protected void update() {
		// load challenges and latest news ticker
		try {
			ChallengesHolder.getInstance().update();
			challenge = ChallengesHolder.getInstance().getFirstActiveChallenge();

			ticker = LatestNewsHolder.getInstance().get();
			// Only a non-empty ticker is passed to the localizer.
			if (ticker.length() > 0)
				ticker = GUITools.getLocalizedMessageSubject(myActivity, ticker);
			refreshTeamInfos();
		} catch (ConnectivityException e) {

		}
		super.update();
	}

	public void updateMatchHistory() {
		ViewGroup parent = (ViewGroup) getFragmentView().findViewById(R.id.LinearLayoutMatches);

		// Shows the 3 most recent matches in this layout.
		myActivity.updateLastMatches(parent, 3, 0, null, null);

	}

	@Override
	protected void updateUI() {
		((TextView) getFragmentView().findViewById(R.id.TextViewNews)).setText(ticker);

		ViewGroup container = (ViewGroup) getFragmentView().findViewById(R.id.container3d);
		// The landscape is created once. Later updates find the container filled and only refresh
		// the other boxes.
		if (container.getChildCount() == 0) {
			// Maps a building's physical entity type to an action by exact, case-sensitive string
			// match. The checks are separate ifs, but as each compares against a different type,
			// one tap triggers at most one branch.
			buildingClickListener = building -> {

					if ("Training Field".equals(building.getPhysicalEntityType())
							|| "Training Center".equals(building.getPhysicalEntityType())) {
						myActivity.activateFragment(TrainingFragment.class, null);
					}

					if ("Academy".equals(building.getPhysicalEntityType()))
						myActivity.activateFragment(AcademyFragment.class, null);
					if ("Office".equals(building.getPhysicalEntityType())) {
						// The entity is activated in the background while the detail dialog opens
						// at once. Debug builds also set the traffic amount to 100.
						executeInBackground(new Runnable() {
							@Override
							public void run() {
								myActivity.activateInventoryEntity(building, 0, false, "");
							}
						});
						DialogTools.showInventoryDetailDialog(myActivity, building, null);
						if (KickItOutApplication.getInstance().isDebugVersion())
							GameState.getInstance().setTrafficAmount(100);
					}
					if ("Stadium".equals(building.getPhysicalEntityType())) {
						myActivity.activateFragment(StadiumFragment.class, null);
					}

					if ("Villa".equals(building.getPhysicalEntityType())) {
						executeInBackground(() -> {
							myActivity.activateInventoryEntity(building, 0, false, "");
						});
						myActivity.activateFragment(AchievementsFragment.class, null);
					}

					if ("Airport".equals(building.getPhysicalEntityType())) {
						// The airport opens the scout list only when the inventory holds a scout.
						// Otherwise the tap does nothing.
						if (CachedInventory.getInstance().hasScout()) {
							myActivity.activateFragment(ScoutListFragment.class, null);
						}
					}
			};
			ViewGroup vg = container;
			LandscapeTextureView view;
			Log.d("KiO", "using LandscapeTextureView");
			// The team's color1 and color2 values are turned into int colors for the landscape.
			view = new LandscapeTextureView(myActivity, myActivity.isTablet(), CachedInventory.getInstance(),
					buildingClickListener, new RGB(getTeam().get("color1")).toInt(),
					new RGB(getTeam().get("color2")).toInt());

			vg.addView(view);
			view.setWinter(myActivity.isWinter());
		}
		updateMatchHistory();

		updateTeamInfos();

		ChallengeInfoViewProvider chP = new ChallengeInfoViewProvider(myActivity, challenge);
		View v = getFragmentView().findViewById(R.id.infobox_challenge);
		chP.fillView(v);

		super.updateUI();

	}

}
