/*
 * Checks the rules that Settings computes from fixed tables, with no screen involved: ICU
 * acceleration cost, recycling cash, donations, the level that a player strength needs, counter
 * tactics, warning strings, the image address and the arrays that are read side by side. The
 * platform Application is configured instead of the program's own, so the program's start-up does
 * not run before the resource lookup in the lock-reason check.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTest {

	@Test
	public void accelerationCostsOneIcuPerStartedFourHours() {
		// These four cases pin a cost of one per started block of four hours, with at least one. 0
		// and 4 hours give 1, 5 hours starts a second block and gives 2, and 48 / 4 gives 12.
		assertEquals(1, Settings.calcIcuAccelerationCost(0));
		assertEquals(1, Settings.calcIcuAccelerationCost(4));
		assertEquals(2, Settings.calcIcuAccelerationCost(5));
		assertEquals(12, Settings.calcIcuAccelerationCost(48));
	}

	@Test
	public void onlyStadiumBuildingsAreRecycledForCash() {
		// Beerstand counts as a paying building. The cup and the stadium itself pay 0, the stadium
		// even with a subtype.
		assertTrue(Settings.findRecyclingCashForPet("Beerstand", null) > 0);
		// A subtype without its own price is paid like its type.
		assertEquals(Settings.findRecyclingCashForPet("Beerstand", null),
				Settings.findRecyclingCashForPet("Beerstand", "2"));
		assertEquals(0, Settings.findRecyclingCashForPet("KiO Cup", null));
		assertEquals(0, Settings.findRecyclingCashForPet("Stadium", "1"));
	}

	@Test
	public void onlyCountedItemsMayBeDonated() {
		assertTrue(Settings.mayDonatePet("Energydrink"));
		assertFalse(Settings.mayDonatePet("Stadium"));
		// A null type is refused and does not throw.
		assertFalse(Settings.mayDonatePet(null));
	}

	@Test
	public void aTeamMayBuyExactlyTheStrengthsItsLevelAllows() {
		// A strength of 60 is open from level 1.
		assertEquals(1, Settings.calcMinLevelForPurchaseOfPlayerStrength(60));
		// For each prestige, the team's top purchasable strength must sit exactly on the level
		// boundary. The top strength needs at most the team's level, and one point more needs a
		// higher level.
		for (int prestige : new int[] { 0, 150, 1000, 5000, 20000 }) {
			// The team is built from a map that holds only prestige, so its level and its cap
			// depend on that value alone.
			Team team = new Team(Collections.singletonMap("prestige", Integer.toString(prestige)));
			int level = team.calcLevel();
			int max = team.calcMaxPurchasablePlayerStrength();
			assertTrue(Settings.calcMinLevelForPurchaseOfPlayerStrength(max) <= level);
			// The transfer list shows this level on the locked button; it must be out of reach.
			assertTrue(Settings.calcMinLevelForPurchaseOfPlayerStrength(max + 1) > level);
		}
	}

	@Test
	public void counterTacticsAreFormationsTheSquadScreenOffers() {
		// Each scheme the squad screen offers must map to a different offered scheme, never to
		// itself; a null scheme falls back to 4-4-2.
		Set<String> schemes = new HashSet<String>(Arrays.asList(TacticsSchemeProvider.getTacticsSchemes()));
		for (String scheme : schemes) {
			String counter = Settings.getCounterTactics(scheme);
			assertTrue(scheme + " -> " + counter, schemes.contains(counter));
			assertNotEquals(scheme, counter);
		}
		assertEquals("4-4-2", Settings.getCounterTactics(null));
	}

	@Test
	public void eachBuyLockReasonHasItsWarning() {
		Context context = RuntimeEnvironment.getApplication();
		for (Settings.BuyPlayerLockReason reason : Settings.BuyPlayerLockReason.values()) {
			// getIdentifier returns 0 when no string of that name exists. Each enum constant
			// therefore needs a string named warn_ plus its lowercased name, so a constant A_B
			// needs warn_a_b.
			String name = "warn_" + reason.name().toLowerCase();
			assertNotEquals(name, 0, context.getResources().getIdentifier(name, "string", context.getPackageName()));
		}
	}

	@Test
	public void imagesComeFromTheServerOfTheCsvCalls() {
		assertTrue(URLSettings.BASE_URL.endsWith("/csv"));
		// Dropping the last four characters removes "/csv", so the image address is the CSV
		// address with "/img" at its end instead.
		assertEquals(URLSettings.BASE_URL.substring(0, URLSettings.BASE_URL.length() - 4) + "/img",
				Settings.IMG_WS_URL);
	}

	@Test
	public void parallelListsAgree() {
		// These arrays are indexed in step, so their lengths must match pairwise.
		assertEquals(Settings.SPECIALISTS.length, Settings.SPECIALIST_RESIDS.length);
		assertEquals(Settings.SPECIALISTS.length, Settings.SPECIALIST_ABBR_RESIDS.length);
		assertEquals(Settings.SPECIALISTS.length, Settings.SPECIALIST_DESCR_RESIDS.length);
		assertEquals(Settings.SPECIALIST_SEARCHPARAM.size(), Settings.SPECIALIST_STRING_RESIDS.length);
		assertEquals(Settings.PLAYER_CLASSES.length, Settings.PLAYER_CLASS_MAX_Q.length);
		assertEquals(Settings.PLAYER_CLASSES.length, Settings.STADIUM_LEVEL_FOR_PLAYER_CLASSES.length);
		// Position titles are looked up by the first two letters, so those must differ.
		Set<String> prefixes = new HashSet<String>();
		for (String position : Settings.PLAYER_POSITIONS) {
			// Set.add returns false for a repeated two-letter prefix, and the failure names the
			// position.
			assertTrue(position, prefixes.add(position.substring(0, 2)));
		}
		for (String pair : Settings.SPECIALIST_POSITIONS) {
			// Each entry has the form position/specialist, and both halves must be entries of
			// their own lists.
			String[] parts = pair.split("/");
			assertTrue(pair, Arrays.asList(Settings.PLAYER_POSITIONS).contains(parts[0]));
			assertTrue(pair, Arrays.asList(Settings.SPECIALISTS).contains(parts[1]));
		}
	}
}
