/*
 * Builds a random team name by joining a club prefix, a space, the inherited generatePart() text
 * and a town ending.
 */
package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.game.GenericTeamNameGenerator;

import java.util.Random;

/**
 * German-sounding team names for quick registration: a club prefix, then a made-up town.
 */
public class GermanTeamNameGenerator extends GenericTeamNameGenerator {
	private static final Random rnd = new Random();
	private static final String[] PREFIXES = {"FC", "SV", "TSV", "VfB", "VfL", "SC", "1. FC", "Eintracht", "Fortuna", "Borussia"};
	/**
	 * The empty ending lets a name stop right after the generated part.
	 */
	private static final String[] TOWN_ENDINGS = {"", "hausen", "heim", "dorf", "berg", "burg", "stadt"};

	@Override
	public String generate() {
		// Prefix and ending are drawn independently, so "Eintracht" plus "burg" gives "Eintracht "
		// + part + "burg".
		return PREFIXES[rnd.nextInt(PREFIXES.length)] + " " + generatePart() + TOWN_ENDINGS[rnd.nextInt(TOWN_ENDINGS.length)];
	}
}
