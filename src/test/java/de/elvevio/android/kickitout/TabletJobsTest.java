/*
 * Tests the tablet hub under Robolectric on a large landscape screen. Each test follows the
 * launcher to TabletActivity and waits for Main3DFragment in the content container before it taps
 * anything. Icons are found by walking the view tree. An icon's PopupMenuEntry tag names the
 * fragment it shows, and show() clicks the matching icon and waits until that fragment sits in the
 * container. Outcomes are checked on the shown views and on the server through the web service
 * singletons and CachedInventory.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.tablet.AcademyFragment;
import de.elvevio.android.kickitout.tablet.InventoryFragment;
import de.elvevio.android.kickitout.tablet.LeaguesFragment;
import de.elvevio.android.kickitout.tablet.Main3DFragment;
import de.elvevio.android.kickitout.tablet.MessagesFragment;
import de.elvevio.android.kickitout.tablet.PromotionFragment;
import de.elvevio.android.kickitout.tablet.ScoutListFragment;
import de.elvevio.android.kickitout.tablet.SetupSquadFragment;
import de.elvevio.android.kickitout.tablet.ShopFragment;
import de.elvevio.android.kickitout.tablet.StatsFragment;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tablet's hub (TabletActivity) as the start screen opens it on a large screen, and its three
 * icon bars, each icon putting its screen (a fragment) in the content area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi")
public class TabletJobsTest extends AppTestBase {

	/** the icons of the three bars, in their order */
	private static List<View> icons(View view, List<View> found) {
		// The walk is depth-first in child order, so icons are collected in the order the bars lay
		// them out. A view counts only when it has both the Button id and an item tag, which
		// leaves out other views with the Button id.
		if (view.getId() == R.id.Button && view.getTag(R.id.TAGKEY_ITEM) != null) found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) icons(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/** taps the icon of that screen; the screen's view once it shows */
	private static View show(TabletActivity tablet, Class<? extends Fragment> screen) throws InterruptedException {
		// Every icon whose entry targets that class is clicked. If none matches, the container
		// never shows it and the assert fails after 5 seconds.
		for (View icon : icons(tablet.findViewById(R.id.root), new ArrayList<>()))
			if (((PopupMenuEntry) icon.getTag(R.id.TAGKEY_ITEM)).getActivityClass() == screen) icon.performClick();
		assertTrue(waitFor(() -> screen.isInstance(tablet.getSupportFragmentManager().findFragmentById(R.id.container)), 5000));
		return tablet.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/**
	 * The squad setup must show 11 tiles on the field, and the eleventh tile (index 10) must carry
	 * a player id. The one-element array lets the waiting lambda hand that tile out.
	 */
	@Test
	public void substitutesAFieldPlayerFromTheBenchOnTheServer() throws Exception {
		String token = registerAndLogIn("Tablet Coaches");
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		show(tablet, SetupSquadFragment.class);
		View[] out = new View[1];
		assertTrue(waitFor(() -> tablet.findViewById(R.id.field) != null && ((ViewGroup) tablet.findViewById(R.id.field)).getChildCount() == 11
				&& (out[0] = ((ViewGroup) tablet.findViewById(R.id.field)).getChildAt(10).findViewById(R.id.player_tile)).getTag(R.id.TAGKEY_PLAYER) != null, 15000));
		int outId = (Integer) out[0].getTag(R.id.TAGKEY_PLAYER);
		// Tapping the tile selects that player, then the first shown and enabled replace button on
		// the bench gives the incoming player's id.
		out[0].performClick();
		// each bench player offers to come on for the selected one
		View replace = find(tablet.findViewById(R.id.container), v -> v.getId() == R.id.replace && v.isShown() && v.isEnabled());
		int inId = (Integer) replace.getTag(R.id.TAGKEY_PLAYER);
		replace.performClick();
		// A condition that never holds turns the wait into a fixed pause of about a second before
		// saving.
		waitFor(() -> false, 1000);
		tablet.findViewById(R.id.ButtonSave).performClick();
		// The result is read back from the server: the bench player must now be in the setup and
		// the replaced one out of it.
		assertTrue(waitFor(() -> onServer(token, inId).isSetup() && !onServer(token, outId).isSetup(), 15000));
	}

	/**
	 * Checks every icon of the three bars, 24 in total across them.
	 */
	@Test
	public void tabletHubShowsEachScreenOfItsIconBars() throws Exception {
		registerAndLogIn("Tablet Hub");
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		assertEquals("Tablet Hub", ((TextView) tablet.findViewById(R.id.teamname)).getText().toString());

		List<View> icons = new ArrayList<>();
		for (int bar : new int[] { R.id.iconbar1, R.id.iconbar2, R.id.iconbar3 }) icons(tablet.findViewById(bar), icons);
		assertEquals(24, icons.size());
		// A new team has no academy, scout or archivist: their icons leave the screen as it is.
		Set<Class<?>> gated = Set.of(AcademyFragment.class, ScoutListFragment.class, StatsFragment.class);
		// After each click and a fixed 1.5-second pause, the container is compared. For a gated
		// screen the fragment object from before must still be there. For any other icon a
		// fragment of exactly its class must show with its view built. The simple class name
		// labels a failure.
		for (View icon : icons) {
			Class<?> screen = ((PopupMenuEntry) icon.getTag(R.id.TAGKEY_ITEM)).getActivityClass();
			Fragment before = tablet.getSupportFragmentManager().findFragmentById(R.id.container);
			icon.performClick();
			waitFor(() -> false, 1500);
			Fragment shown = tablet.getSupportFragmentManager().findFragmentById(R.id.container);
			if (gated.contains(screen)) {
				assertEquals(screen.getSimpleName(), before, shown);
			} else {
				assertEquals(screen, shown.getClass());
				assertNotNull(screen.getSimpleName(), shown.getView());
			}
		}
	}

	@Test
	public void aShopFilterShowsOnlyItsKind() throws Exception {
		registerAndLogIn("Tablet Shoppers");
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		View shop = show(tablet, ShopFragment.class);
		// container1 holds the shop tiles of the current filter.
		ViewGroup items = shop.findViewById(R.id.container1);
		// the stand-in sells two infrastructure buildings (the first page) and four kinds of staff
		assertTrue(waitFor(() -> items.getChildCount() == 2, 15000));
		// Switching to the staff filter replaces the two buildings with four entries.
		shop.findViewById(R.id.filter_personell).performClick();
		assertTrue(waitFor(() -> items.getChildCount() == 4, 5000));
	}

	/**
	 * The counter offer's sender is only registered, and the league is played out before the hub
	 * opens, so both names must be fetched while the screens show. The winner line must read the
	 * winner text, ": " and the name, and a message must begin with the sender's team name.
	 */
	@Test
	public void leaguesAndMessagesNameTeamsNotYetCached() throws Exception {
		String seller = register("Tablet Counter Senders");
		String token = registerAndLogIn("Tablet Finishers");
		String winner = playedLeagueWinner(token);
		counterOffer(seller, token);
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		TextView info = show(tablet, LeaguesFragment.class).findViewById(R.id.FrameLayoutMyLeague).findViewById(R.id.leagueinfo4);
		assertTrue(waitFor(() -> (tablet.getString(R.string.winner) + ": " + winner).equals(info.getText().toString()), 15000));
		View messages = show(tablet, MessagesFragment.class);
		assertTrue(waitFor(() -> find(messages, v -> v.getId() == R.id.TextViewMessage
				&& ((TextView) v).getText().toString().startsWith("Tablet Counter Senders")) != null, 15000));
	}

	@Test
	public void promotionListsTheCampaigns() throws Exception {
		registerAndLogIn("Tablet Promoters");
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		// Reuses the campaign check of EconomyJobsTest on the promotion fragment's container.
		EconomyJobsTest.assertOpensTheCampaign(tablet, show(tablet, PromotionFragment.class).findViewById(R.id.container));
	}

	/** selects the tile of that item type under that filter; the item is then used up on the server and the inventory read anew */
	private static View selectedTileOfAGoneItem(View inventory, int filter, String pet, IntConsumer useUp) throws InterruptedException {
		// The filter is clicked first so the tile of that item type is on screen. The item's id
		// comes from the cached inventory and is matched against each view's item tag.
		inventory.findViewById(filter).performClick();
		int id = CachedInventory.getInstance().findInventoryEntityByType(pet).getId();
		View[] tile = new View[1];
		assertTrue(waitFor(() -> (tile[0] = find(inventory, v -> Integer.valueOf(id).equals(v.getTag(R.id.TAGKEY_ITEM)))) != null, 15000));
		// Once the tile is selected and its button row shows, useUp removes the item on the server
		// and the cache is read anew. The returned tile therefore still offers buttons for an item
		// that no longer exists.
		tile[0].performClick();
		assertTrue(waitFor(tile[0].findViewById(R.id.buttons)::isShown, 5000));
		useUp.accept(id);
		CachedInventory.getInstance().updateInventoryFromServer();
		return tile[0];
	}

	@Test
	public void theButtonsOfATileWhoseItemIsGoneMeanwhileDoNothing() throws Exception {
		String token = registerAndLogIn("Tablet Recyclers");
		// Each item is given once, so using it up leaves none of that type.
		give("Tablet Recyclers", GUITools.PET_RESTAURANT, 1);
		give("Tablet Recyclers", GUITools.PET_ENERGYDRINK, 1);
		TabletActivity tablet = follow(open(KickitoutActivity.class), TabletActivity.class);
		assertTrue(waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Main3DFragment, 15000));
		View inventory = show(tablet, InventoryFragment.class);
		// The restaurant is recycled on the server, then the stale tile's Recycle button is
		// clicked.
		selectedTileOfAGoneItem(inventory, R.id.filter_stadium, GUITools.PET_RESTAURANT,
				id -> TeamCsvWebservice.getInstance().recycle(token, id, 0)).findViewById(R.id.ButtonRecycle).performClick();
		// The energy drink is activated on the server, then the stale tile's Donate and Use
		// buttons are clicked.
		View drink = selectedTileOfAGoneItem(inventory, R.id.filter_other, GUITools.PET_ENERGYDRINK,
				id -> TeamCsvWebservice.getInstance().activateInventoryEntity(token, id, 0, false, ""));
		drink.findViewById(R.id.ButtonDonate).performClick();
		drink.findViewById(R.id.ButtonUse).performClick();
		// The check is that the progress view is not left showing within 5 seconds of these
		// clicks.
		assertTrue(waitFor(() -> !tablet.findViewById(R.id.progress).isShown(), 5000));
	}
}
