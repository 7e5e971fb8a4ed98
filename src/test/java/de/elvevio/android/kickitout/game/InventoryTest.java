/*
 * Checks the lookups, ownership flags and money sums of an Inventory built by hand, with no server
 * involved. Each test sets the inventory's list field directly through the inventory helper, and
 * each entry comes from the item helper, which turns alternating key and value strings into the
 * map an InventoryEntity is read from. The assertions pin which keys each query reads: pet for the
 * type, plus subtype, name, the opt fields, upkeep and the stadium's price and building keys.
 */
package de.elvevio.android.kickitout.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.model.InventoryEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InventoryTest {

	/**
	 * The arguments must come in key, value pairs; an odd count makes keyValues[i + 1] run past
	 * the end and throw ArrayIndexOutOfBoundsException.
	 */
	private static InventoryEntity item(String... keyValues) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			values.put(keyValues[i], keyValues[i + 1]);
		return new InventoryEntity(values);
	}

	private static Inventory inventory(InventoryEntity... items) {
		Inventory inv = new Inventory();
		// Wraps the items in a new ArrayList, so lookups see them in argument order and the list
		// can still grow.
		inv.inventory = new ArrayList<InventoryEntity>(Arrays.asList(items));
		return inv;
	}

	@Test
	public void countsSumTheStacksOfAType() {
		Inventory inv = inventory(item("pet", "ICU", "count", "3"), item("pet", "ICU", "count", "5"),
				item("pet", "Beer", "count", "2"));
		// Stacks of one type add up: the two ICU stacks give 3 + 5 = 8. An unknown type and an
		// empty inventory both give 0 instead of failing.
		assertEquals(8, inv.countInventoryEntityByType("ICU"));
		assertEquals(0, inv.countInventoryEntityByType("Wondersocks"));
		assertEquals(0, new Inventory().countInventoryEntityByType("ICU"));
	}

	@Test
	public void subtypeLookupTellsPlainFromSpecialItems() {
		InventoryEntity career = item("id", "1", "pet", "Crystal Ball", "subtype", "career");
		InventoryEntity plain = item("id", "2", "pet", "Crystal Ball");
		Inventory inv = inventory(career, plain);
		assertEquals(career, inv.findInventoryEntityByType("Crystal Ball", "career"));
		// An empty subtype matches only the item that has no subtype key, so the plain ball is
		// found even though the career ball comes first.
		assertEquals(plain, inv.findInventoryEntityByType("Crystal Ball", ""));
		// Without a subtype argument there is no filter, so the first Crystal Ball in list order,
		// the career one, comes back.
		assertEquals(career, inv.findInventoryEntityByType("Crystal Ball"));
		assertNull(inv.findInventoryEntityByType("Crystal Ball", "gold"));
		assertEquals(plain, inv.findById(2));
		// A null id finds nothing and does not throw. Id 3 is absent, so contains is false.
		assertNull(inv.findById(null));
		assertFalse(inv.contains(3));
	}

	@Test
	public void buildingSiteIsFoundByTheBuildingItsNameStartsWith() {
		InventoryEntity field = item("pet", "Building Site", "name", "training_field_2");
		InventoryEntity stadium = item("pet", "Building Site", "name", "stadium_3");
		Inventory inv = inventory(field, stadium, item("pet", "Office", "name", "office_1"));
		// The test expects "Training Field" to find "training_field_2", so the prefix match must
		// cope with both case and the space-versus-underscore difference. "Office" finds nothing
		// because only Building Site items are searched.
		assertEquals(field, inv.findBuildingSiteFor("Training Field"));
		assertEquals(stadium, inv.findBuildingSiteFor("stadium"));
		assertEquals(stadium, inv.findStadiumBuildingSite());
		assertNull(inv.findBuildingSiteFor("Office"));
	}

	@Test
	public void ownedFlagsFollowTheItemsHeld() {
		// A plain "Coach Pullover" is not the "activated" kind, so every flag stays false.
		Inventory none = inventory(item("pet", "Coach Pullover"));
		assertFalse(none.hasTrainingRequirements());
		assertFalse(none.hasActivePullover());
		assertFalse(none.hasDebt());
		assertFalse(none.hasScout());

		Inventory some = inventory(item("pet", "Training Center", "subtype", "1"),
				item("pet", "Coach Pullover activated"), item("pet", "Debt"), item("pet", "Scout"));
		assertTrue(some.hasTrainingRequirements());
		assertTrue(some.hasActivePullover());
		assertTrue(some.hasDebt());
		assertTrue(some.hasScout());
	}

	@Test
	public void passesAndLicensesMustFitTheCompetition() {
		Inventory inv = inventory(item("pet", "Tournament Access Pass", "name", "KiO Universe Cup"),
				item("pet", "League License", "name", "Bundesliga", "opt3", "2", "opt4", "3"),
				item("pet", "League License", "name", "*", "opt3", "1", "opt4", "0"));
		// Pass names are compared without regard to case: "kio universe cup" matches "KiO Universe
		// Cup".
		assertTrue(inv.hasTournamentPass("kio universe cup"));
		assertFalse(inv.hasTournamentPass("KiO Titan Cup"));

		// Going by the assertion messages, opt3 holds the division and opt4 the group, and both
		// must match. The "*" license with opt3 1 stands for any league and any group in division
		// 1.
		assertTrue(inv.hasLeagueLicense(2, "Bundesliga", "3"));
		assertFalse("other group", inv.hasLeagueLicense(2, "Bundesliga", "4"));
		assertFalse("other division", inv.hasLeagueLicense(3, "Bundesliga", "3"));
		assertTrue("any league, any group", inv.hasLeagueLicense(1, "Serie A", "7"));
	}

	@Test
	public void moneySumsAddUpTheirItems() {
		Inventory inv = inventory(item("pet", "Stadium", "upkeep", "300"), item("pet", "Coach", "upkeep", "200"),
				item("pet", "Player Contract", "opt1", "17", "opt2", "50"),
				item("pet", "Player Contract", "opt1", "18", "opt2", "70"),
				item("pet", "Campaign", "opt1", "1000"), item("pet", "Mascot", "opt1", "2"),
				item("pet", "Mascot", "opt1", "3"));
		// Upkeep is 300 + 200 = 500. The predicate variant counts only the Coach, giving 200.
		// Salary adds the contracts' opt2 values, 50 + 70 = 120, and ignores opt1. Campaign income
		// is the Campaign's opt1 of 1000. The mascot bonus adds the opt1 values, 2 + 3 = 5.
		assertEquals(500, inv.calcTotalUpkeep());
		assertEquals(200, inv.calcUpkeep(ie -> "Coach".equals(ie.getPhysicalEntityType())));
		assertEquals(120, inv.calcTotalSalary());
		assertEquals(1000, inv.calcTotalCampaignIncome());
		assertEquals(5, inv.calcMascotBonus());
	}

	@Test
	public void stadiumGivesTicketPricesAndDecay() {
		Inventory inv = inventory(item("pet", "Stadium", "subtype", "3", "priceSeats", "4", "priceStances", "6",
				"buildingtime", "120", "workers", "80"));
		assertEquals(3, inv.findStadium().getLevel());
		assertEquals(4, inv.getTicketPriceSeat());
		assertEquals(6, inv.getTicketPriceStand());
		// Only the sum of the two decays is pinned at 200, so any split between seats and stands
		// passes.
		assertEquals(200, inv.findStadiumDecaySeats() + inv.findStadiumDecayStands());

		Inventory noStadium = new Inventory();
		assertNull(noStadium.findStadium());
		// With no stadium the decay and the seat price both come back as 0, not as an exception.
		assertEquals(0, noStadium.findStadiumDecaySeats() + noStadium.getTicketPriceSeat());
	}
}
