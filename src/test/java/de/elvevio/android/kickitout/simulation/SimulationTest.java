/*
 * Exercises formations, the shared squad setup, and the rating of players and specialists.
 * CurrentSetupHolder keeps its setup and formation in static fields, so setUp empties it and picks
 * 4-4-2 before each test. The switch tests fill it slot by slot, let TacticsSchemeProvider move
 * the players into the new formation, and read the result back through the holder. The quality and
 * specialist tests call the calculators directly with players built from string maps.
 */
package de.elvevio.android.kickitout.simulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimulationTest {

	@Before
	public void setUp() {
		// The holder's state is static and outlives a test, so it is cleared here, and 4-4-2 is
		// set as the formation the slots start from.
		CurrentSetupHolder.clearCurrentSetup();
		CurrentSetupHolder.tacticsScheme = "4-4-2";
	}

	private static Player player(String position, int q, int health, String specialist) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("playerPosition", position);
		values.put("quality", Integer.toString(q));
		values.put("health", Integer.toString(health));
		values.put("specialist", specialist);
		return new Player(values);
	}

	@Test
	public void everyFormationHasElevenPlacesThatSurviveAFloatColumn() {
		for (String scheme : TacticsSchemeProvider.getTacticsSchemes()) {
			Vector2[] positions = TacticsSchemeProvider.getPlayerPositions(scheme);
			// Each formation has eleven distinct places with the keeper's place first, which the
			// switch tests rely on when they treat slot 0 as goal.
			assertEquals(scheme, 11, positions.length);
			assertEquals(scheme, 11, new HashSet<Vector2>(Arrays.asList(positions)).size());
			assertEquals(scheme, "GOAL", TacticsSchemeProvider.getPositionKey(positions[0]));
			for (Vector2 pos : positions) {
				// Saved squads keep x and y in float columns and are matched by equals.
				assertEquals(scheme, pos, new Vector2((float) pos.x, (float) pos.y));
			}
		}
		// The setup holder asks for positions before any formation is chosen.
		assertArrayEquals(TacticsSchemeProvider.getPlayerPositions("4-4-2"), TacticsSchemeProvider.getPlayerPositions(""));
	}

	@Test
	public void aSavedSetupIsRecognisedByItsOwnFormation() {
		for (String scheme : TacticsSchemeProvider.getTacticsSchemes()) {
			List<Player> players = new ArrayList<Player>();
			for (Vector2 pos : TacticsSchemeProvider.getPlayerPositions(scheme)) {
				Player p = player("ATTACKER", 50, 100, "NONE");
				p.setPositionOnField(pos);
				players.add(p);
			}
			// findTacticsScheme has to name the formation from the players' places alone, so no
			// two formations may share the same set of eleven places.
			assertEquals(scheme, CurrentSetupHolder.findTacticsScheme(players));
		}
	}

	@Test
	public void switchingFormationKeepsAllElevenPlayersAndTheKeeperInGoal() {
		for (int slot = 0; slot < 11; slot++) {
			CurrentSetupHolder.setupPlayerOnPos(100 + slot,
					TacticsSchemeProvider.getPlayerPositions("4-4-2")[slot]);
		}

		TacticsSchemeProvider.switchScheme("4-4-2", "3-5-2", CurrentSetupHolder.getCurrentSetup());
		// The holder's formation is updated after the switch and before the slots are read back.
		CurrentSetupHolder.tacticsScheme = "3-5-2";

		assertTrue(CurrentSetupHolder.hasSetup());
		// The keeper set on slot 0 stays there, and the set of 11 ids shows no player was dropped
		// or doubled.
		assertEquals(100, CurrentSetupHolder.getPlayerOnPosNo(0));
		Set<Integer> ids = new HashSet<Integer>();
		for (int slot = 0; slot < 11; slot++) {
			ids.add(CurrentSetupHolder.getPlayerOnPosNo(slot));
		}
		assertEquals(11, ids.size());
		// Each player stands on a place of the new formation, so it is found there again.
		Map<Integer, Vector2> setup = CurrentSetupHolder.getCurrentSetup();
		for (Vector2 pos : setup.values()) {
			assertTrue(Arrays.asList(TacticsSchemeProvider.getPlayerPositions("3-5-2")).contains(pos));
		}
	}

	@Test
	public void switchingAnIncompleteSetupLeavesTheEmptyPlacesEmpty() {
		Vector2[] old = TacticsSchemeProvider.getPlayerPositions("4-4-2");
		CurrentSetupHolder.setupPlayerOnPos(7, old[0]);
		// Only the keeper and the player on 4-4-2 slot 9 are placed, so the setup is incomplete
		// before and after the switch.
		CurrentSetupHolder.setupPlayerOnPos(8, old[9]);

		TacticsSchemeProvider.switchScheme("4-4-2", "4-3-3", CurrentSetupHolder.getCurrentSetup());

		assertFalse(CurrentSetupHolder.hasSetup());
		assertEquals(7, CurrentSetupHolder.getPlayerOnPosNo(0));
		assertTrue(CurrentSetupHolder.isPlayerSetup(8));
		// The player from slot 9 still gets an attacking place in 4-3-3. The nine unfilled slots
		// stay empty, which is why hasSetup is false.
		assertEquals("ATTACKER", TacticsSchemeProvider.getPositionKey(CurrentSetupHolder.getCurrentSetup().get(8)));
	}

	@Test
	public void gameQualityFallsWithHealthAndWithPlayingOutOfPosition() {
		Vector2[] positions = TacticsSchemeProvider.getPlayerPositions("4-4-2");
		Player keeper = player("GOAL", 60, 50, "NONE");
		Player attacker = player("ATTACKER", 60, 100, "NONE");

		// Quality 60 at health 50 gives 30, both with no place given and on the goal place, so a
		// keeper in goal loses nothing beyond his health.
		assertEquals(30.0, PlayerQCalculator.calculatePlayerGameQuality(null, keeper, null), 1e-9);
		assertEquals(30.0, PlayerQCalculator.calculatePlayerGameQuality(null, keeper, positions[0]), 1e-9);
		// A healthy attacker on an attacking place keeps his full 60. The same player in defence
		// drops below that, and in goal drops further.
		assertEquals(60.0, PlayerQCalculator.calculatePlayerGameQuality(null, attacker, positions[10]), 1e-9);
		double inDefence = PlayerQCalculator.calculatePlayerGameQuality(null, attacker, positions[1]);
		double inGoal = PlayerQCalculator.calculatePlayerGameQuality(null, attacker, positions[0]);
		assertTrue(inDefence < 60.0);
		assertTrue(inGoal < inDefence);
	}

	@Test
	public void specialistsCountOnlyOnTheirOwnPosition() {
		Vector2[] positions = TacticsSchemeProvider.getPlayerPositions("4-4-2");
		Player marker = player("CENTERBACK", 60, 100, "MAN_TO_MAN_MARKER");
		Player ace = player("ATTACKER", 60, 100, "COUNTER_ACE");
		Map<Player, Vector2> onField = new HashMap<Player, Vector2>();
		onField.put(marker, positions[1]);
		onField.put(ace, positions[2]);

		// The centre-back marker on a defence place counts, but the counter ace placed in defence
		// does not, so the total for the field is 1.
		assertTrue(SpecialistRating.isSpecialistEffective(onField, "4-4-2", marker, positions[1]));
		assertFalse(SpecialistRating.isSpecialistEffective(onField, "4-4-2", ace, positions[2]));
		assertEquals(1, SpecialistRating.calculate(onField, "4-4-2"));
		// The place passed in decides, not the one in the map. Slot 10 of 4-4-2 counts for the ace
		// under 4-4-2, but not when the formation is given as 3-5-2.
		assertFalse(SpecialistRating.isSpecialistEffective(onField, "3-5-2", ace, positions[10]));
		assertTrue(SpecialistRating.isSpecialistEffective(onField, "4-4-2", ace, positions[10]));
	}
}
