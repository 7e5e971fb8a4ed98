/*
 * Builds a reduced main menu of twelve popup entries covering play modes, squad, trading, messages
 * and help, each tying a label and an icon to the activity it opens. The constructor fills the
 * list once in display order, and getEntries exposes it through MainMenuGenerator. The static
 * isMenuItemAvailable decides from the shared CachedInventory whether a gated activity may be
 * opened.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerSimple implements MainMenuGenerator {

	private List<PopupMenuEntry> entries = new ArrayList<PopupMenuEntry>();

	public MainMenuManagerSimple() {

		entries.add(new PopupMenuEntry(R.string.friendly_lounges,
				R.drawable.menuicon_play_buddies,
				FriendlyLounges2Activity.class)
				.setActiveIconId(R.drawable.menuicon_play_buddies_glow));

		entries.add(new PopupMenuEntry(R.string.tournaments,
				R.drawable.menuicon_play_tournament,
				TournamentLoungeActivity.class)
				.setActiveIconId(R.drawable.menuicon_play_tournament_glow));

		// Unlike the Leagues entries in the other managers, this one sets a glow icon.
		entries.add(new PopupMenuEntry(R.string.leagues,
				R.drawable.menuicon_play_league, LeaguesActivity.class)
				.setActiveIconId(R.drawable.menuicon_play_league_glow));

		entries.add(new PopupMenuEntry(R.string.stadium,
				R.drawable.menuicon_stadium, StadiumActivity.class)
				.setActiveIconId(R.drawable.menuicon_stadium_glow));

		entries.add(new PopupMenuEntry(R.string.setupSquad,
				R.drawable.menuicon_setupsquad, SetupSquadActivity.class)
				.setActiveIconId(R.drawable.menuicon_setupsquad_glow));

		entries.add(new PopupMenuEntry(R.string.yourplayers,
				R.drawable.menuicon_squad, PlayersActivity.class)
				.setActiveIconId(R.drawable.menuicon_squad_glow));

		// Coach is the only entry here with a disabled icon, and the only one that
		// isMenuItemAvailable gates.
		entries.add(new PopupMenuEntry(R.string.coach,
				R.drawable.menuicon_coach, CoachActivity.class)
				.setDisabledIconId(R.drawable.menuicon_coach_disabled)
		);

		entries.add(new PopupMenuEntry(R.string.transferlist,
				R.drawable.menuicon_transferlist, TransferlistActivity.class)
				.setActiveIconId(R.drawable.menuicon_transferlist_glow));

		entries.add(new PopupMenuEntry(R.string.inventory,
				R.drawable.menuicon_inventory, InventoryActivity.class)
				.setActiveIconId(R.drawable.menuicon_inventory_glow));

		entries.add(new PopupMenuEntry(R.string.shop,
				R.drawable.menuicon_shop, ShopActivity.class).setActiveIconId(
				R.drawable.menuicon_shop_glow));

		entries.add(new PopupMenuEntry(R.string.messages,
				R.drawable.menuicon_messages, MessagesActivity.class)
				.setActiveIconId(R.drawable.menuicon_messages_glow));

		// The feedback entry is labelled with R.string.help here instead of R.string.faq.
		entries.add(new PopupMenuEntry(R.string.help,
				R.drawable.menuicon_feedback, FeedbackActivity.class)
				.setActiveIconId(R.drawable.menuicon_feedback_glow)
		);
	}

	/**
	 * Only the CoachActivity check matches an entry in this list: it gives false while
	 * CachedInventory reports no coach, and every other entry's class gives true.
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
		// Returns the list itself, so changes made by a caller stay in this menu for later
		// callers.
		return entries;
	}

}
