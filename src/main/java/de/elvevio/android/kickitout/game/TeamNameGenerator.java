/*
 * A source of team names, one per call to generate.
 */
package de.elvevio.android.kickitout.game;

public interface TeamNameGenerator {
	String generate();
}
