/*
 * Builds the main menu for a horizontal layout as an ordered list of popup entries, each linking a
 * label and an icon to the activity it opens, and answers at runtime whether a gated entry may be
 * used. Compared with the plain menu, it changes the order, adds a Facebook entry and labels
 * transactions as financial. Five entries also pass an R.id view id, which binds them to a layout
 * element. The constructor fills the list once, getEntries returns that list, and the static
 * availability check reads the shared CachedInventory singleton on each call.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing MainMenuGenerator lets callers get the entries through the interface's getEntries
 * without knowing which layout's manager they hold.
 */
public class MainMenuManagerHorizontal implements MainMenuGenerator {

	/**
	 * Insertion order is display order, and the constructor adds 25 entries.
	 */
	private List<PopupMenuEntry> entries = new ArrayList<PopupMenuEntry>();

	public MainMenuManagerHorizontal() {
		// This four-argument form takes a view id between the icon and the target class; the
		// three-argument form used for most entries takes no view id.
		entries.add(new PopupMenuEntry(R.string.friendly_lounges,
				R.drawable.menuicon_play_buddies, R.id.ButtonPlayFriendly,
				FriendlyLounges2Activity.class)
				.setActiveIconId(R.drawable.menuicon_play_buddies_glow));

		entries.add(new PopupMenuEntry(R.string.tournaments,
				R.drawable.menuicon_play_tournament,
				R.id.ButtonPlayTournament,
				TournamentLoungeActivity.class)
				.setActiveIconId(R.drawable.menuicon_play_tournament_glow));

		// Leagues gets no active icon, unlike the entries around it.
		entries.add(new PopupMenuEntry(R.string.leagues,
				R.drawable.menuicon_play_league, LeaguesActivity.class));

		entries.add(new PopupMenuEntry(R.string.setupSquad,
				R.drawable.menuicon_setupsquad, R.id.ButtonSetupSquad,
				SetupSquadActivity.class)
				.setActiveIconId(R.drawable.menuicon_setupsquad_glow));

		entries.add(new PopupMenuEntry(R.string.inventory,
				R.drawable.menuicon_inventory, InventoryActivity.class)
				.setActiveIconId(R.drawable.menuicon_inventory_glow));

		entries.add(new PopupMenuEntry(R.string.getPacks,
				R.drawable.menuicon_getpacks, GetPacksActivity.class)
				.setActiveIconId(R.drawable.menuicon_getpacks_glow));

		entries.add(new PopupMenuEntry(R.string.yourplayers,
				R.drawable.menuicon_squad, PlayersActivity.class)
				.setActiveIconId(R.drawable.menuicon_squad_glow)
		);

		entries.add(new PopupMenuEntry(R.string.messages,
				R.drawable.menuicon_messages, MessagesActivity.class)
				.setActiveIconId(R.drawable.menuicon_messages_glow));

		entries.add(new PopupMenuEntry(R.string.transferlist,
				R.drawable.menuicon_transferlist, TransferlistActivity.class)
				.setActiveIconId(R.drawable.menuicon_transferlist_glow));

		entries.add(new PopupMenuEntry(R.string.buddies,
				R.drawable.menuicon_buddies, BuddyActivity.class)
				.setActiveIconId(R.drawable.menuicon_buddies_glow));

		// This Clans entry sets a glow icon, which the plain menu's Clans entry does not.
		entries.add(new PopupMenuEntry(R.string.clans,
				R.drawable.menuicon_clans, ClansActivity.class)
				.setActiveIconId(R.drawable.menuicon_clans_glow));

		entries.add(new PopupMenuEntry(R.string.stadium,
				R.drawable.menuicon_stadium, StadiumActivity.class)
				.setActiveIconId(R.drawable.menuicon_stadium_glow));

		 entries.add(new PopupMenuEntry(R.string.shop,
		 R.drawable.menuicon_shop,
		 R.id.ButtonShop,
		 ShopActivity.class).setActiveIconId(R.drawable.menuicon_shop_glow));

		entries.add(new PopupMenuEntry(R.string.training,
				R.drawable.menuicon_training, TrainingActivity.class)
				.setDisabledIconId(R.drawable.menuicon_training_disabled)
				.setActiveIconId(R.drawable.menuicon_training_glow));

		entries.add(new PopupMenuEntry(R.string.academy,
				R.drawable.menuicon_academy, AcademyActivity.class)
				.setDisabledIconId(R.drawable.menuicon_academy_disabled)
				.setActiveIconId(R.drawable.menuicon_academy_glow));

		entries.add(new PopupMenuEntry(R.string.coach,
				R.drawable.menuicon_coach, CoachActivity.class)
				.setDisabledIconId(R.drawable.menuicon_coach_disabled));

		entries.add(new PopupMenuEntry(R.string.scout,
				R.drawable.menuicon_scoutlist, ScoutListActivity.class)
				.setDisabledIconId(R.drawable.menuicon_scoutlist_disabled)
				.setActiveIconId(R.drawable.menuicon_scoutlist_glow));

		entries.add(new PopupMenuEntry(R.string.achievements,
				R.drawable.menuicon_achievements, AchievementsActivity.class)
		);

		entries.add(new PopupMenuEntry(R.string.financial,
				R.drawable.menuicon_transactions, TransactionsActivity.class)
				.setActiveIconId(R.drawable.menuicon_transactions_glow));

		entries.add(new PopupMenuEntry(R.string.toplists,
				R.drawable.menuicon_toplists, TopListActivity.class)
				.setActiveIconId(R.drawable.menuicon_toplists_glow));

		entries.add(new PopupMenuEntry(R.string.stats,
				R.drawable.archivist, StatsActivity.class)
				.setDisabledIconId(R.drawable.menuicon_archivist_disabled)
				.setActiveIconId(R.drawable.menuicon_archivist_glow));

		entries.add(new PopupMenuEntry(R.string.profile,
				R.drawable.menuicon_profile, ProfileActivity.class)
				.setActiveIconId(R.drawable.menuicon_profile_glow));

		entries.add(new PopupMenuEntry(R.string.promotion,
				R.drawable.menuicon_promotion, PromotionActivity.class)
				.setDisabledIconId(R.drawable.menuicon_promotion_disabled)
		);

		// Facebook appears only in this manager's list.
		entries.add(new PopupMenuEntry(R.string.facebook,
				R.drawable.menuicon_facebook, FacebookActivity.class)
				.setDisabledIconId(R.drawable.menuicon_facebook_disabled)
		);
		entries.add(new PopupMenuEntry(R.string.faq,
				R.drawable.menuicon_feedback, R.id.ButtonBugreport,
				FeedbackActivity.class)
				.setActiveIconId(R.drawable.menuicon_feedback_glow)
		);

	}

	/**
	 * Returns the same list object on every call, not a copy, so edits made by a caller stay in
	 * this menu.
	 */
	public List<PopupMenuEntry> getEntries() {
		return entries;
	}

	/**
	 * Static, so callers can ask without an instance. Availability is worked out fresh from
	 * CachedInventory each time: StatsActivity.class gives false while the inventory reports no
	 * archivist, and true once it reports one.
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
		// An academy counts as present when an inventory entity of type "Academy" is found; null
		// means none is held.
		if (activityClass.equals(AcademyActivity.class)
				&& CachedInventory.getInstance().findInventoryEntityByType(
						"Academy") == null)
			return false;
		if (activityClass.equals(CoachActivity.class)
				&& !CachedInventory.getInstance().hasCoach())
			return false;
		// Classes that no check names, such as FacebookActivity or ShopActivity, fall through to
		// true.
		return true;
	}

}
