/*
 * Exercises the squad screens: the per-position player pager, the setup field with its replace
 * dialog and formation slots, the player detail actions, the rookie academy and the coach. Each
 * test registers a fresh team, reaches a screen through openFromMenu and acts on it by clicks. It
 * then reads the result from the squad, a single player or the inventory held by the web services,
 * or from the screen. The helpers find pages and tiles inside the pager and the field, and a fresh
 * team's squad of sixteen players, eleven of them set up, is what their waits and counts build on.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The squad and player jobs, each from the main menu's popup as the program opens them, checked
 * on the server stand-in's state or on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SquadJobsTest extends AppTestBase {

	/** the shown page of the pager that lists the players of that position */
	private static ListView page(ViewPager pager, String position) {
		// Only the pages the ViewPager has attached are its children, so a page that is not near
		// the current one is not found.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (!(pager.getChildAt(i) instanceof ListView))
				continue;
			ListView page = (ListView) pager.getChildAt(i);
			// A page is identified by the position of its first player, and empty pages are
			// skipped.
			if (page.getAdapter().getCount() > 0 && position.equals(((Player) page.getAdapter().getItem(0)).getPlayerPosition()))
				return page;
		}
		// null means the page is not built yet, which lets callers poll with waitFor.
		return null;
	}

	/** the player on the tile of that position number of the setup screen's field */
	private static Player onTile(SetupSquadActivity setup, int posNo) {
		ViewGroup field = setup.findViewById(R.id.LayoutSquad);
		// The field's children are indexed by position number, and each tile's overlay holds the
		// player it shows.
		return ((PlayerFaceOverlayView) field.getChildAt(posNo).findViewById(R.id.overlay)).getPlayer();
	}

	/** taps the tile of that position and picks the first player of the bench in the replace dialog */
	private static Player replaceWithBenchPlayer(SetupSquadActivity setup, int posNo) throws InterruptedException {
		ViewGroup field = setup.findViewById(R.id.LayoutSquad);
		field.getChildAt(posNo).findViewById(R.id.overlay).performClick();
		// The replace dialog's list is the only list whose dialog is awaited.
		ListView candidates = dialogWith(R.id.list).findViewById(R.id.list);
		int bench = 0;
		// Set-up players come before the bench in the candidate list, so the first index that is
		// not set up is the first bench player.
		while (((Player) candidates.getAdapter().getItem(bench)).isSetup())
			bench++;
		Player in = (Player) candidates.getAdapter().getItem(bench);
		// A fresh row view is built for that index and clicked, so the row's own click listener
		// runs.
		candidates.getAdapter().getView(bench, null, candidates).performClick();
		// the field is laid out anew: the tile of that position shows the new player
		assertTrue(waitFor(() -> onTile(setup, posNo) != null && onTile(setup, posNo).getId() == in.getId(), 15000));
		return in;
	}

	/**
	 * opens the players list from the menu, turns to the page of all positions and opens the
	 * detail screen of the first player that the condition picks
	 */
	private static PlayerDetailActivity openOwnPlayer(Predicate<Player> which) throws InterruptedException {
		PlayersActivity players = openFromMenu(R.string.yourplayers, PlayersActivity.class);
		ViewPager pager = players.findViewById(R.id.pager);
		// The last page of the pager lists all positions.
		pager.setCurrentItem(Settings.PLAYER_POSITIONS.length - 1);
		// A one-element array lets the polling lambda hand back the page it found.
		ListView[] all = new ListView[1];
		assertTrue(waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i) instanceof ListView && ((ListView) pager.getChildAt(i)).getAdapter().getCount() >= 16)
					all[0] = (ListView) pager.getChildAt(i);
			return all[0] != null;
		}, 15000));
		for (int i = 0; i < all[0].getAdapter().getCount(); i++) {
			if (which.test((Player) all[0].getAdapter().getItem(i))) {
				// A fresh row view is built and clicked, then the detail screen that it starts is
				// followed.
				all[0].getAdapter().getView(i, null, all[0]).performClick();
				PlayerDetailActivity detail = follow(players, PlayerDetailActivity.class);
				// The detail screen counts as loaded once the remove button has a listener.
				assertTrue(waitFor(() -> detail.findViewById(R.id.ButtonPlayerDetailRemove).hasOnClickListeners(), 15000));
				return detail;
			}
		}
		throw new AssertionError("no such player");
	}

	/** a player of the bench who may be listed and sold */
	private static boolean onTheBench(Player p) {
		// Players who resign on their next birthday are left out, as are set-up players.
		return !p.isSetup() && !p.resignsNextBirthday();
	}

	@Test
	public void listsTheSquadByPositionAndOpensAPlayer() throws Exception {
		String token = registerAndLogIn("Squad Viewers");
		PlayersActivity players = openFromMenu(R.string.yourplayers, PlayersActivity.class);
		ViewPager pager = players.findViewById(R.id.pager);
		assertTrue(waitFor(() -> page(pager, "GOAL") != null && page(pager, "GOAL").getChildCount() > 0, 15000));
		ListView goalies = page(pager, "GOAL");
		// The expected count is taken from the server's squad, counting the players whose position
		// is GOAL.
		int expected = 0;
		for (Player p : squad(token))
			if ("GOAL".equals(p.getPlayerPosition()))
				expected++;
		assertEquals(expected, goalies.getAdapter().getCount());
		Player first = (Player) goalies.getAdapter().getItem(0);
		goalies.getChildAt(0).performClick();
		PlayerDetailActivity detail = follow(players, PlayerDetailActivity.class);
		// The detail screen must be opened for the tapped player, whose id comes in the playerId
		// extra.
		assertEquals(first.getId(), detail.getIntent().getIntExtra("playerId", -1));
	}

	@Test
	public void replacesAPlayerOfTheSetupAndSavesIt() throws Exception {
		String token = registerAndLogIn("Setup Savers");
		SetupSquadActivity setup = openFromMenu(R.string.setupSquad, SetupSquadActivity.class);
		ViewGroup field = setup.findViewById(R.id.LayoutSquad);
		View save = setup.findViewById(R.id.ButtonStartMatch);
		// The setup is ready once all eleven tiles exist and the save button is shown.
		assertTrue(waitFor(() -> field.getChildCount() == 11 && save.getVisibility() == View.VISIBLE, 15000));
		// Tile 10 is swapped for the first bench player.
		Player out = onTile(setup, 10);
		Player in = replaceWithBenchPlayer(setup, 10);
		assertTrue(waitFor(() -> save.getVisibility() == View.VISIBLE && save.hasOnClickListeners(), 15000));
		save.performClick();
		// Saving closes the screen; after that, the new player must be set up on the server and
		// the old one must not.
		assertTrue(waitFor(setup::isFinishing, 15000));

		for (Player p : squad(token)) {
			if (p.getId() == in.getId())
				assertTrue(p.isSetup());
			if (p.getId() == out.getId())
				assertTrue(!p.isSetup());
		}
	}

	@Test
	public void savesAFormationSlotAndLoadsItBack() throws Exception {
		String token = registerAndLogIn("Slot Keepers");
		// The formation slots appear only with an Assistant Coach, so one is bought first.
		buy(token, "Assistant Coach");
		SetupSquadActivity setup = openFromMenu(R.string.setupSquad, SetupSquadActivity.class);
		ViewGroup field = setup.findViewById(R.id.LayoutSquad);
		assertTrue(waitFor(() -> field.getChildCount() == 11 && onTile(setup, 10) != null, 15000));
		Player saved = onTile(setup, 10);
		View coach = setup.findViewById(R.id.ButtonAssistantCoach);
		assertEquals(View.VISIBLE, coach.getVisibility());
		coach.performClick();
		// The current eleven are saved to a slot, then tile 10 is changed, then the slot is
		// loaded.
		dialogWith(R.id.ButtonSaveSelection).findViewById(R.id.ButtonSaveSelection).performClick();

		replaceWithBenchPlayer(setup, 10);
		coach.performClick();
		View load = dialogWith(R.id.ButtonLoadSelection).findViewById(R.id.ButtonLoadSelection);
		assertEquals(View.VISIBLE, load.getVisibility());
		load.performClick();
		// Loading must bring back the player who was on tile 10 when the slot was saved.
		assertTrue(waitFor(() -> onTile(setup, 10) != null && onTile(setup, 10).getId() == saved.getId(), 15000));
	}

	@Test
	public void showsTheDetailOfAnOwnPlayerWithHisBadges() throws Exception {
		String token = registerAndLogIn("Detail Readers");
		PlayerDetailActivity detail = openOwnPlayer(Player::isSetup);
		TextView name = detail.findViewById(R.id.name);
		// The displayed name must contain the player's name as the server holds it.
		assertTrue(name.getText().toString().contains(onServer(token, detail.getIntent().getIntExtra("playerId", -1)).getName()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ImageViewCurrentlySetup).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ImageViewNewPlayer).getVisibility());
		// a player of the setup can be neither listed nor fired
		assertEquals(View.GONE, detail.findViewById(R.id.ButtonPlayerDetailTransfer).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ButtonPlayerDetailRemove).getVisibility());
	}

	@Test
	public void listsAPlayerOnTheTransferListAndTakesHimOff() throws Exception {
		String token = registerAndLogIn("Transfer Sellers");
		String buyer = register("Transfer Browsers");
		PlayerDetailActivity detail = openOwnPlayer(SquadJobsTest::onTheBench);
		int id = detail.getIntent().getIntExtra("playerId", -1);
		detail.findViewById(R.id.ButtonPlayerDetailTransfer).performClick();
		// an auction at 400 % of his value, within the slider's 500 %
		Dialog slider = dialogWith(R.id.seekBar);
		((SeekBar) slider.findViewById(R.id.seekBar)).setProgress(350);
		slider.findViewById(R.id.ButtonY).performClick();
		// Confirming the slider closes the detail screen.
		assertTrue(waitFor(detail::isFinishing, 15000));
		assertEquals(400, onServer(token, id).getAuctionFactor());
		assertTrue(onServer(token, id).getCurrentTransferFee() > 0);
		// The listing is checked from a second team's view of the transfer list.
		assertTrue(transferList(buyer).contains(id));

		// On the second visit the same button takes the player off the list after a confirmation.
		detail = openOwnPlayer(p -> p.getId() == id);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ImageViewTransferlist).getVisibility());
		detail.findViewById(R.id.ButtonPlayerDetailTransfer).performClick();
		confirm();
		assertTrue(waitFor(detail::isFinishing, 15000));
		assertEquals(0, onServer(token, id).getCurrentTransferFee());
		// The fee must then be back to 0, and the player must no longer be on the list.
		assertTrue(!transferList(buyer).contains(id));
	}

	private static List<Integer> transferList(String token) {
		List<Integer> ids = new ArrayList<>();
		// The transfer list is read with default search parameters, and only ids are kept for
		// contains checks.
		for (Player p : TransferCsvWebservice.getInstance().getTransferlist(token, new PlayerSearchParams(), 0, 0))
			ids.add(p.getId());
		return ids;
	}

	@Test
	public void firesAPlayer() throws Exception {
		String token = registerAndLogIn("Player Firers");
		// Any player who is not set up may be fired here, including one who resigns soon.
		PlayerDetailActivity detail = openOwnPlayer(p -> !p.isSetup());
		int id = detail.getIntent().getIntExtra("playerId", -1);
		detail.findViewById(R.id.ButtonPlayerDetailRemove).performClick();
		confirm();
		assertTrue(waitFor(detail::isFinishing, 15000));
		assertEquals(null, onServer(token, id));
		// The player is gone from the server, and the squad shrinks from 16 to 15.
		assertEquals(15, squad(token).size());
	}

	@Test
	public void marksAPlayerNotForSale() throws Exception {
		String token = registerAndLogIn("Player Keepers");
		PlayerDetailActivity detail = openOwnPlayer(SquadJobsTest::onTheBench);
		int id = detail.getIntent().getIntExtra("playerId", -1);
		detail.findViewById(R.id.ButtonPlayerDetailNotForSale).performClick();
		// The flag is polled on the server until it is set.
		assertTrue(waitFor(() -> onServer(token, id).isNotForSale(), 15000));
		// the detail screen shows it: the player can no more be listed
		assertTrue(waitFor(() -> detail.findViewById(R.id.ButtonPlayerDetailTransfer).getVisibility() == View.GONE, 15000));
	}

	@Test
	public void looksIntoAPlayersFutureWithACrystalBall() throws Exception {
		String token = registerAndLogIn("Ball Gazers");
		// The crystal ball button is shown only with a Crystal Ball in stock and only for a player
		// who can still improve.
		buy(token, "Crystal Ball");
		PlayerDetailActivity detail = openOwnPlayer(Player::canImprove);
		View ball = detail.findViewById(R.id.ButtonPlayerDetailCrystalBall);
		assertEquals(View.VISIBLE, ball.getVisibility());
		ball.performClick();
		confirm();
		// The item must vanish from the cached inventory and from the server's count.
		assertTrue(waitFor(() -> CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball") == null, 15000));
		assertEquals(0, count(token, "Crystal Ball"));
	}

	@Test
	public void renamesAPlayerOnlyWithANameOfFiveLetters() throws Exception {
		String token = registerAndLogIn("Player Renamers");
		// The Rename Player item makes the rename button visible for any player.
		give("Player Renamers", "Rename Player", 1);
		PlayerDetailActivity detail = openOwnPlayer(p -> true);
		int id = detail.getIntent().getIntExtra("playerId", -1);
		View rename = detail.findViewById(R.id.ButtonPlayerDetailRename);
		assertEquals(View.VISIBLE, rename.getVisibility());
		String before = onServer(token, id).getName();
		// The pair Al and B is tried first and must leave the name unchanged; the pair Alfredo and
		// Bolt is tried next.
		for (String[] name : new String[][] { { "Al", "B" }, { "Alfredo", "Bolt" } }) {
			rename.performClick();
			Dialog dialog = dialogWith(R.id.firstname);
			((TextView) dialog.findViewById(R.id.firstname)).setText(name[0]);
			((TextView) dialog.findViewById(R.id.lastname)).setText(name[1]);
			dialog.findViewById(R.id.ButtonOkay).performClick();
			// A fixed one-second pause lets the server answer before the name is read.
			waitFor(() -> false, 1000);
			if (name[1].equals("B"))
				assertEquals(before, onServer(token, id).getName());
		}
		// The detail screen shows the new last name, and the server holds the new first name.
		assertTrue(waitFor(() -> ((TextView) detail.findViewById(R.id.name)).getText().toString().contains("Bolt"), 15000));
		assertEquals("Alfredo", onServer(token, id).getFirstname());
	}

	/**
	 * gives the team an academy, a silver rookie contract and that many rookie points, opens the
	 * academy and taps the contract: the dialog that offers its exchange
	 */
	private static Dialog tapRookieContract(String team, int points) throws InterruptedException {
		// The contract is silver, and the number of points decides which exchange buttons are
		// enabled.
		world.giveItem(team, "Academy", 1);
		world.giveItem(team, "Rookie Contract", "silver", 1);
		world.giveItem(team, "Rookie Point", points);
		// The cached inventory is refreshed, because the items were given behind the screens'
		// backs.
		CachedInventory.getInstance().updateInventoryFromServer();
		AcademyActivity academy = openFromMenu(R.string.academy, AcademyActivity.class);
		ListView contracts = academy.findViewById(R.id.list);
		// The academy counts as loaded once its list holds the single contract.
		assertTrue(waitFor(() -> contracts.getAdapter() != null && contracts.getAdapter().getCount() == 1, 15000));
		// The item click goes through the list with a freshly built row, so the academy's item
		// listener opens the exchange dialog.
		contracts.performItemClick(contracts.getAdapter().getView(0, null, contracts), 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void exchangesARookieContractForAPlayerOfTheChosenPosition() throws Exception {
		String token = registerAndLogIn("Academy Rookies");
		// With seven points, the exchange for the chosen position is enabled.
		View exchange = tapRookieContract("Academy Rookies", 7).findViewById(R.id.ButtonExchangeSelected);
		assertTrue(exchange.isEnabled());
		exchange.performClick();
		// The squad grows from 16 to 17, and the new player is the last one, at index 16.
		assertTrue(waitFor(() -> squad(token).size() == 17, 15000));
		Player rookie = squad(token).get(16);
		// The chosen position is the first in PLAYER_POSITIONS.
		assertEquals(Settings.PLAYER_POSITIONS[0], rookie.getPlayerPosition());
		assertTrue(rookie.getAge() <= 19);
		// No item whose type starts with Rookie may remain, so the contract and all seven points
		// were spent.
		for (InventoryEntity e : TeamCsvWebservice.getInstance().getInventory(token))
			assertTrue(!e.getPhysicalEntityType().startsWith("Rookie"));
	}

	@Test
	public void exchangesARookieContractAtRandomWhenPointsAreShort() throws Exception {
		String token = registerAndLogIn("Academy Gamblers");
		Dialog exchange = tapRookieContract("Academy Gamblers", 6);
		// a chosen position needs seven points
		assertTrue(!exchange.findViewById(R.id.ButtonExchangeSelected).isEnabled());
		// With six points only the random exchange works, and it leaves all six points.
		exchange.findViewById(R.id.ButtonExchangeRandom).performClick();
		assertTrue(waitFor(() -> squad(token).size() == 17, 15000));
		assertEquals(6, count(token, "Rookie Point"));
	}

	@Test
	public void listsTheCoachActionsAndLearnsOne() throws Exception {
		String token = registerAndLogIn("Coach Learners");
		// The Coach Course item is what the learn button spends.
		give("Coach Learners", "Coach Course", 1);
		CoachActivity coach = openFromMenu(R.string.coach, CoachActivity.class);
		ListView actions = coach.findViewById(R.id.list);
		// The coach screen counts as loaded once it lists three actions.
		assertTrue(waitFor(() -> actions.getAdapter().getCount() == 3, 15000));
		// the cap: the team's Coach Action Points
		assertEquals("3", ((TextView) coach.findViewById(R.id.container).findViewById(R.id.amount)).getText().toString());
		CoachAction motivate = null;
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			if ("motivate".equals(((CoachAction) actions.getAdapter().getItem(i)).getId())) {
				motivate = (CoachAction) actions.getAdapter().getItem(i);
				View row = actions.getAdapter().getView(i, null, actions);
				assertTrue(row.findViewById(R.id.use).isEnabled());
				assertTrue(row.findViewById(R.id.learn).isEnabled());
				row.findViewById(R.id.learn).performClick();
			}
		assertNotNull(motivate);
		// Learning is stored in the opt3 field of the team's Coach item, which must come to name
		// motivate.
		assertTrue(waitFor(() -> {
			for (InventoryEntity e : TeamCsvWebservice.getInstance().getInventory(token))
				if ("Coach".equals(e.getPhysicalEntityType()))
					return e.get("opt3").contains("motivate");
			return false;
		}, 15000));
		// Learning uses up the course.
		assertEquals(0, count(token, "Coach Course"));
	}
}
