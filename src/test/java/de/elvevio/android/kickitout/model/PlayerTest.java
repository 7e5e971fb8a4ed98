/*
 * Checks values a Player derives from its string map: quality and improvement potential, whether
 * training is possible, healing time, resignation, the boost's validity and the field position.
 * Quality is written as a number followed by plus signs. "70++" is strength 70 with a maximum of
 * "80", while "101" has no plus signs and cannot improve.
 */
package de.elvevio.android.kickitout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PlayerTest {

	/**
	 * The arguments must come in key, value pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Player player(String... keyValues) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			values.put(keyValues[i], keyValues[i + 1]);
		return new Player(values);
	}

	@Test
	public void qualityGivesStrengthAndPotential() {
		Player talent = player("quality", "70++");
		assertEquals(70, talent.getQ());
		assertTrue(talent.canImprove());
		assertEquals("80", talent.calcMaxImprove());

		Player done = player("quality", "101");
		assertEquals(101, done.getQ());
		assertFalse(done.canImprove());
		assertEquals("101", done.calcMaxImprove());
	}

	@Test
	public void trainingNeedsPotentialAndHealth() {
		// Training needs potential, shown by at least one plus sign, and health of at least 80: 80
		// passes and 79 fails. A player without a plus sign fails even at full health.
		assertTrue(player("quality", "50+", "health", "80").trainingPossible());
		assertFalse(player("quality", "50+", "health", "79").trainingPossible());
		assertFalse(player("quality", "60", "health", "100").trainingPossible());
	}

	@Test
	public void healthRecoversToFull() {
		// At health 90 the test expects 30 minutes until full; at 100 it expects 0.
		assertEquals(30, player("health", "90").calcMinutesUntilFullHealth());
		assertEquals(0, player("health", "100").calcMinutesUntilFullHealth());
	}

	@Test
	public void resignsAtContractEndOrPastProlongationAge() {
		// A 30-year-old resigns only with one contract year left. With three years left, age 36
		// still stays and 37 resigns.
		assertTrue(player("age", "30", "contractLength", "1").resignsNextBirthday());
		assertFalse(player("age", "30", "contractLength", "2").resignsNextBirthday());
		assertFalse(player("age", "36", "contractLength", "3").resignsNextBirthday());
		assertTrue(player("age", "37", "contractLength", "3").resignsNextBirthday());
	}

	@Test
	public void boostCountsOnlyWhileValid() {
		long now = System.currentTimeMillis();
		assertEquals(5, player("boost", "5", "boostValidity", Long.toString(now + 60000)).getEffBoost());
		// The boost counts only while boostValidity is in the future; one millisecond past it, the
		// effective boost is 0.
		assertEquals(0, player("boost", "5", "boostValidity", Long.toString(now - 1)).getEffBoost());
	}

	@Test
	public void fieldPositionComparesByValue() {
		Player p = player("posX", "-0.5", "posY", "0.25");
		Vector2 slot = new Vector2(-0.5f, 0.25f);
		// The position parsed from strings equals a Vector2 built from floats. The HashMap lookup
		// with a different instance works only because equals and hashCode both compare by value.
		assertEquals(slot, p.getPositionOnField());
		Map<Vector2, String> bySlot = new HashMap<Vector2, String>();
		bySlot.put(slot, "left");
		assertEquals("left", bySlot.get(p.getPositionOnField()));
		assertFalse(new Vector2(0.5, 0.25).equals(p.getPositionOnField()));

		p.setPositionOnField(new Vector2(0.1, 0.9));
		assertEquals(new Vector2(0.1, 0.9), p.getPositionOnField());
		// Removing the player from the field leaves the position null.
		p.removeFromField();
		assertNull(p.getPositionOnField());
	}
}
