/*
 * Builds the tablet main menu as an ordered list of 24 popup entries, each linking a title, an
 * icon and the fragment it opens, and decides which gated entries the player may use right now.
 * The constructor fills the list once. getEntries hands out that same list. The static
 * isMenuItemAvailable check is separate from the list: it reads the shared CachedInventory
 * singleton and an app resource flag, so its answer follows whatever inventory was last cached.
 */
package de.elvevio.android.kickitout;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.tablet.AcademyFragment;
import de.elvevio.android.kickitout.tablet.AchievementsFragment;
import de.elvevio.android.kickitout.tablet.BuddyFragment;
import de.elvevio.android.kickitout.tablet.ClansFragment;
import de.elvevio.android.kickitout.tablet.CoachFragment;
import de.elvevio.android.kickitout.tablet.FeedbackFragment;
import de.elvevio.android.kickitout.tablet.FriendlyLoungesFragment;
import de.elvevio.android.kickitout.tablet.GetPacksFragment;
import de.elvevio.android.kickitout.tablet.InventoryFragment;
import de.elvevio.android.kickitout.tablet.LeaguesFragment;
import de.elvevio.android.kickitout.tablet.MessagesFragment;
import de.elvevio.android.kickitout.tablet.PlayersFragment;
import de.elvevio.android.kickitout.tablet.ProfileFragment;
import de.elvevio.android.kickitout.tablet.PromotionFragment;
import de.elvevio.android.kickitout.tablet.ScoutListFragment;
import de.elvevio.android.kickitout.tablet.SetupSquadFragment;
import de.elvevio.android.kickitout.tablet.ShopFragment;
import de.elvevio.android.kickitout.tablet.StadiumFragment;
import de.elvevio.android.kickitout.tablet.StatsFragment;
import de.elvevio.android.kickitout.tablet.TopListFragment;
import de.elvevio.android.kickitout.tablet.TournamentLoungeFragment;
import de.elvevio.android.kickitout.tablet.TrainingFragment;
import de.elvevio.android.kickitout.tablet.TransactionsFragment;
import de.elvevio.android.kickitout.tablet.TransferlistFragment;

import java.util.ArrayList;
import java.util.List;

public class MainMenuManagerTablet {

    /**
     * The three icon counts add up to 24 (9 + 8 + 7), which is the number of entries the
     * constructor adds; adding or removing an entry without changing these counts breaks that
     * equality.
     */
    public static final int ICONCOUNT_ICONBAR1 = 9;
    public static final int ICONCOUNT_ICONBAR2 = 8;
    public static final int ICONCOUNT_ICONBAR3 = 7;
    /**
     * Entries keep their insertion order. Callers of getEntries get them in exactly the order the
     * constructor adds them, with no sorting.
     */
    private List<PopupMenuEntry> entries = new ArrayList<>();

    public MainMenuManagerTablet() {
        entries.clear();

        // Each entry pairs a title string, a normal icon and the fragment class it opens.
        // setActiveIconId and setDisabledIconId return the entry, so they chain inside add.
        // Leagues, coach, achievements and promotion get no active icon.
        entries.add(new PopupMenuEntry(R.string.friendly_lounges, R.drawable.menuicon_play_buddies, FriendlyLoungesFragment.class).setActiveIconId(R.drawable.menuicon_play_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.tournaments, R.drawable.menuicon_play_tournament, TournamentLoungeFragment.class).setActiveIconId(R.drawable.menuicon_play_tournament_glow));
        entries.add(new PopupMenuEntry(R.string.leagues, R.drawable.menuicon_play_league, LeaguesFragment.class));
        entries.add(new PopupMenuEntry(R.string.stadium, R.drawable.menuicon_stadium, StadiumFragment.class).setActiveIconId(R.drawable.menuicon_stadium_glow));
        entries.add(new PopupMenuEntry(R.string.setupSquad, R.drawable.menuicon_setupsquad, SetupSquadFragment.class).setActiveIconId(R.drawable.menuicon_setupsquad_glow));
        entries.add(new PopupMenuEntry(R.string.yourplayers, R.drawable.menuicon_squad, PlayersFragment.class).setActiveIconId(R.drawable.menuicon_squad_glow));
        // Only six entries get a disabled icon: training, academy, coach, scout, stats and
        // promotion. These are exactly the six fragment classes isMenuItemAvailable can report as
        // unavailable, so a newly gated item needs both a disabled icon here and a check there.
        entries.add(new PopupMenuEntry(R.string.training, R.drawable.menuicon_training, TrainingFragment.class).setDisabledIconId(R.drawable.menuicon_training_disabled).setActiveIconId(R.drawable.menuicon_training_glow));
        entries.add(new PopupMenuEntry(R.string.academy, R.drawable.menuicon_academy, AcademyFragment.class).setDisabledIconId(R.drawable.menuicon_academy_disabled).setActiveIconId(R.drawable.menuicon_academy_glow));
        entries.add(new PopupMenuEntry(R.string.clans, R.drawable.menuicon_clans, ClansFragment.class).setActiveIconId(R.drawable.menuicon_clans_glow));
        entries.add(new PopupMenuEntry(R.string.coach, R.drawable.menuicon_coach, CoachFragment.class).setDisabledIconId(R.drawable.menuicon_coach_disabled));

        entries.add(new PopupMenuEntry(R.string.scout, R.drawable.menuicon_scoutlist, ScoutListFragment.class).setDisabledIconId(R.drawable.menuicon_scoutlist_disabled).setActiveIconId(R.drawable.menuicon_scoutlist_glow));
        entries.add(new PopupMenuEntry(R.string.transferlist, R.drawable.menuicon_transferlist, TransferlistFragment.class).setActiveIconId(R.drawable.menuicon_transferlist_glow));
        entries.add(new PopupMenuEntry(R.string.shop, R.drawable.menuicon_shop, ShopFragment.class).setActiveIconId(R.drawable.menuicon_shop_glow));
        entries.add(new PopupMenuEntry(R.string.transactions, R.drawable.menuicon_transactions, TransactionsFragment.class).setActiveIconId(R.drawable.menuicon_transactions_glow));
        entries.add(new PopupMenuEntry(R.string.stats, R.drawable.archivist, StatsFragment.class).setDisabledIconId(R.drawable.menuicon_archivist_disabled).setActiveIconId(R.drawable.menuicon_archivist_glow));
        entries.add(new PopupMenuEntry(R.string.toplists, R.drawable.menuicon_toplists, TopListFragment.class).setActiveIconId(R.drawable.menuicon_toplists_glow));
        entries.add(new PopupMenuEntry(R.string.inventory, R.drawable.menuicon_inventory, InventoryFragment.class).setActiveIconId(R.drawable.menuicon_inventory_glow));

        entries.add(new PopupMenuEntry(R.string.buddies, R.drawable.menuicon_buddies, BuddyFragment.class).setActiveIconId(R.drawable.menuicon_buddies_glow));
        entries.add(new PopupMenuEntry(R.string.messages, R.drawable.menuicon_messages, MessagesFragment.class).setActiveIconId(R.drawable.menuicon_messages_glow));
        entries.add(new PopupMenuEntry(R.string.profile, R.drawable.menuicon_profile, ProfileFragment.class).setActiveIconId(R.drawable.menuicon_profile_glow));
        entries.add(new PopupMenuEntry(R.string.achievements, R.drawable.menuicon_achievements, AchievementsFragment.class));
        entries.add(new PopupMenuEntry(R.string.promotion, R.drawable.menuicon_promotion, PromotionFragment.class).setDisabledIconId(R.drawable.menuicon_promotion_disabled));
        entries.add(new PopupMenuEntry(R.string.faq, R.drawable.menuicon_feedback, FeedbackFragment.class).setActiveIconId(R.drawable.menuicon_feedback_glow));
        entries.add(new PopupMenuEntry(R.string.getPacks, R.drawable.menuicon_getpacks, GetPacksFragment.class).setActiveIconId(R.drawable.menuicon_getpacks_glow));
    }

    /**
     * Runs the checks in order and returns false only when menu is one of the six gated fragment
     * classes and its requirement is not met. Any other class, including one not in the menu at
     * all, gets true. Each check reads the cached inventory as it stands when called.
     */
    public static boolean isMenuItemAvailable(Context c, Class<?> menu) {
        if (menu.equals(ScoutListFragment.class) && !CachedInventory.getInstance().hasScout())
            return false;

        if (menu.equals(StatsFragment.class) && !CachedInventory.getInstance().hasArchivist())
            return false;

        if (menu.equals(TrainingFragment.class) && !CachedInventory.getInstance().hasTrainingRequirements())
            return false;

        // Academy has no dedicated has-method. It is gated by looking up an inventory entity of
        // type "Academy", and a null result means unavailable.
        if (menu.equals(AcademyFragment.class) && CachedInventory.getInstance().findInventoryEntityByType("Academy") == null)
            return false;

        if (menu.equals(CoachFragment.class) && !CachedInventory.getInstance().hasCoach())
            return false;

        // Promotion does not depend on inventory. It is hidden whenever the amazon boolean
        // resource is true.
        if (menu.equals(PromotionFragment.class) && KickItOutApplication.getInstance().getResources().getBoolean(R.bool.amazon))
            return false;

        return true;
    }

    /**
     * Returns the manager's own list, not a copy, so any change a caller makes to it changes the
     * menu seen by every later caller.
     */
    public List<PopupMenuEntry> getEntries() {
        return entries;
    }
}
