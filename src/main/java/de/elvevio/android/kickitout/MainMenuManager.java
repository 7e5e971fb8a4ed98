/*
 * Builds the full main menu as an ordered list of popup entries, each tying a string label and an
 * icon to the activity it opens, and decides at runtime whether a gated entry may be used. The
 * constructor fills the list once, in display order, and getEntries hands out that same list. The
 * static isMenuItemAvailable reads the shared CachedInventory singleton on every call, so its
 * answer follows whatever the cache holds at that moment. Gated entries carry a disabled icon, and
 * most others carry a glow icon set through the chained setters.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the other menu managers, this class does not declare MainMenuGenerator, so it cannot be
 * passed where that type is required.
 */
public class MainMenuManager {

	/**
	 * Only the constructor fills this list, and its insertion order is the order the menu lists
	 * the items, 24 in all.
	 */
	private List<PopupMenuEntry> entries = new ArrayList<PopupMenuEntry>();

	/**
	 * Each setter returns the entry it was called on, which is why a whole chain can be passed
	 * straight to add; entries with no setter, such as Leagues and Achievements, get no active
	 * icon.
	 */
	public MainMenuManager() {
		entries.add(new PopupMenuEntry(R.string.friendly_lounges,
				R.drawable.menuicon_play_buddies,
				FriendlyLounges2Activity.class)
				.setActiveIconId(R.drawable.menuicon_play_buddies_glow));

		entries.add(new PopupMenuEntry(R.string.tournaments,
				R.drawable.menuicon_play_tournament,
				TournamentLoungeActivity.class)
				.setActiveIconId(R.drawable.menuicon_play_tournament_glow));

		entries.add(new PopupMenuEntry(R.string.leagues,
				R.drawable.menuicon_play_league, LeaguesActivity.class));

		entries.add(new PopupMenuEntry(R.string.clans,
				R.drawable.menuicon_clans, ClansActivity.class));

		entries.add(new PopupMenuEntry(R.string.stadium,
				R.drawable.menuicon_stadium, StadiumActivity.class)
				.setActiveIconId(R.drawable.menuicon_stadium_glow));

		entries.add(new PopupMenuEntry(R.string.setupSquad,
				R.drawable.menuicon_setupsquad, SetupSquadActivity.class)
				.setActiveIconId(R.drawable.menuicon_setupsquad_glow));

		entries.add(new PopupMenuEntry(R.string.yourplayers,
				R.drawable.menuicon_squad, PlayersActivity.class)
				.setActiveIconId(R.drawable.menuicon_squad_glow));

		// Coach, Training, Academy, Scout and Stats each carry a disabled icon and are also gated
		// in isMenuItemAvailable, so whether they can be used depends on the inventory.
		entries.add(new PopupMenuEntry(R.string.coach,
				R.drawable.menuicon_coach, CoachActivity.class)
				.setDisabledIconId(R.drawable.menuicon_coach_disabled));

		entries.add(new PopupMenuEntry(R.string.training,
				R.drawable.menuicon_training, TrainingActivity.class)
				.setDisabledIconId(R.drawable.menuicon_training_disabled)
				.setActiveIconId(R.drawable.menuicon_training_glow));

		entries.add(new PopupMenuEntry(R.string.academy,
				R.drawable.menuicon_academy, AcademyActivity.class)
				.setDisabledIconId(R.drawable.menuicon_academy_disabled)
				.setActiveIconId(R.drawable.menuicon_academy_glow));

		entries.add(new PopupMenuEntry(R.string.scout,
				R.drawable.menuicon_scoutlist, ScoutListActivity.class)
				.setDisabledIconId(R.drawable.menuicon_scoutlist_disabled)
				.setActiveIconId(R.drawable.menuicon_scoutlist_glow));

		entries.add(new PopupMenuEntry(R.string.transferlist,
				R.drawable.menuicon_transferlist, TransferlistActivity.class)
				.setActiveIconId(R.drawable.menuicon_transferlist_glow));

		entries.add(new PopupMenuEntry(R.string.inventory,
				R.drawable.menuicon_inventory, InventoryActivity.class)
				.setActiveIconId(R.drawable.menuicon_inventory_glow));

		entries.add(new PopupMenuEntry(R.string.shop,
				R.drawable.menuicon_shop, ShopActivity.class).setActiveIconId(
				R.drawable.menuicon_shop_glow));

		entries.add(new PopupMenuEntry(R.string.transactions,
				R.drawable.menuicon_transactions, TransactionsActivity.class)
				.setActiveIconId(R.drawable.menuicon_transactions_glow));

		entries.add(new PopupMenuEntry(R.string.toplists,
				R.drawable.menuicon_toplists, TopListActivity.class)
				.setActiveIconId(R.drawable.menuicon_toplists_glow));

		entries.add(new PopupMenuEntry(R.string.messages,
				R.drawable.menuicon_messages, MessagesActivity.class)
				.setActiveIconId(R.drawable.menuicon_messages_glow));

		entries.add(new PopupMenuEntry(R.string.buddies,
				R.drawable.menuicon_buddies, BuddyActivity.class)
				.setActiveIconId(R.drawable.menuicon_buddies_glow));

		entries.add(new PopupMenuEntry(R.string.stats,
				R.drawable.archivist, StatsActivity.class)
				.setDisabledIconId(R.drawable.menuicon_archivist_disabled)
				.setActiveIconId(R.drawable.menuicon_archivist_glow));

		entries.add(new PopupMenuEntry(R.string.profile,
				R.drawable.menuicon_profile, ProfileActivity.class)
				.setActiveIconId(R.drawable.menuicon_profile_glow));

		entries.add(new PopupMenuEntry(R.string.achievements,
				R.drawable.menuicon_achievements, AchievementsActivity.class)
		);

		entries.add(new PopupMenuEntry(R.string.promotion,
				R.drawable.menuicon_promotion, PromotionActivity.class)
				.setDisabledIconId(R.drawable.menuicon_promotion_disabled)
		);

		entries.add(new PopupMenuEntry(R.string.faq,
				R.drawable.menuicon_feedback, FeedbackActivity.class)
				.setActiveIconId(R.drawable.menuicon_feedback_glow)
		);

		entries.add(new PopupMenuEntry(R.string.getPacks,
				R.drawable.menuicon_getpacks, GetPacksActivity.class)
				.setActiveIconId(R.drawable.menuicon_getpacks_glow)
		);
	}

	/**
	 * Returns the internal list itself rather than a copy, so a caller that adds, removes or
	 * reorders items changes this manager's menu for every later caller.
	 */
	public List<PopupMenuEntry> getEntries() {
		return entries;
	}

	/**
	 * Each check compares against a single activity class, so at most one can match and their
	 * order does not change the result. For example, ScoutListActivity.class with no scout in the
	 * inventory gives false, while ShopActivity.class matches no check and gives true.
	 */
	public static boolean isMenuItemAvailable(Context ctx, Class<?> activityClass) {
		if (activityClass.equals(ScoutListActivity.class)
				&& !CachedInventory.getInstance().hasScout())
			return false;
		if (activityClass.equals(StatsActivity.class)
				&& !CachedInventory.getInstance().hasArchivist())
			return false;
		if (activityClass.equals(TrainingActivity.class)
				&& !CachedInventory.getInstance().hasTrainingRequirements())
			return false;
		// An academy counts as held only when an inventory entity of type "Academy" is found; a
		// null lookup result means none is held.
		if (activityClass.equals(AcademyActivity.class)
				&& CachedInventory.getInstance().findInventoryEntityByType(
						"Academy") == null)
			return false;
		if (activityClass.equals(CoachActivity.class)
				&& !CachedInventory.getInstance().hasCoach())
			return false;
		// Any class not gated above counts as available, including classes that are not in the
		// menu at all.
		return true;
	}

}
