/*
 * Builds a short office-style main menu of nine popup entries, each tying a label and an icon to
 * an activity. The messages entry picks its icon from the unread count in MessagesHolder instead
 * of using a fixed one. The constructor fills the list in display order, getEntries returns it
 * through the MainMenuGenerator interface, and the static isMenuItemAvailable gates entries by
 * what the shared CachedInventory holds.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.DynamicPopupMenuEntry;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerOffice implements MainMenuGenerator {

	private List<PopupMenuEntry> entries = new ArrayList<PopupMenuEntry>();

	public MainMenuManagerOffice() {

		entries.add(new PopupMenuEntry(R.string.stadium,
				R.drawable.menuicon_stadium, StadiumActivity.class)
				.setActiveIconId(R.drawable.menuicon_stadium_glow));

		// icon switches when there are unread messages
		entries.add(new DynamicPopupMenuEntry(R.string.messages,
				MessagesActivity.class,
				() -> {
					// The lambda body runs each time it is invoked, not when the entry is built,
					// so the icon follows the current count: 3 unread gives menuicon_messages_new,
					// and 0 gives menuicon_messages.
					return MessagesHolder.getInstance().countUnreadMessages() > 0 ? R.drawable.menuicon_messages_new
							: R.drawable.menuicon_messages;
				}).setActiveIconId(R.drawable.menuicon_messages_glow));

		entries.add(new PopupMenuEntry(R.string.inventory,
				R.drawable.menuicon_inventory, InventoryActivity.class)
				.setActiveIconId(R.drawable.menuicon_inventory_glow));

		entries.add(new PopupMenuEntry(R.string.financial,
				R.drawable.menuicon_transactions, TransactionsActivity.class)
				.setActiveIconId(R.drawable.menuicon_transactions_glow));

		entries.add(new PopupMenuEntry(R.string.profile,
				R.drawable.menuicon_profile, ProfileActivity.class)
				.setActiveIconId(R.drawable.menuicon_profile_glow));

		entries.add(new PopupMenuEntry(R.string.toplists,
				R.drawable.menuicon_toplists, TopListActivity.class)
				.setActiveIconId(R.drawable.menuicon_toplists_glow));

		entries.add(new PopupMenuEntry(R.string.buddies,
				R.drawable.menuicon_buddies, BuddyActivity.class)
				.setActiveIconId(R.drawable.menuicon_buddies_glow));

		entries.add(new PopupMenuEntry(R.string.stats,
				R.drawable.archivist, StatsActivity.class)
				.setDisabledIconId(R.drawable.menuicon_archivist_disabled)
				.setActiveIconId(R.drawable.menuicon_archivist_glow));

		entries.add(new PopupMenuEntry(R.string.faq,
				R.drawable.menuicon_feedback, FeedbackActivity.class)
				.setActiveIconId(R.drawable.menuicon_feedback_glow)
		);

	}

	/**
	 * Of the gated classes, only StatsActivity appears in this menu, so the other four checks
	 * never match one of these entries; Stats gives false while the inventory reports no
	 * archivist.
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
		if (activityClass.equals(AcademyActivity.class)
				&& CachedInventory.getInstance().findInventoryEntityByType(
						"Academy") == null)
			return false;
		if (activityClass.equals(CoachActivity.class)
				&& !CachedInventory.getInstance().hasCoach())
			return false;
		return true;
	}

	@Override
	public List<PopupMenuEntry> getEntries() {
		// Returns the live list, not a copy, so a caller's changes persist in this menu.
		return entries;
	}

}
