/*
 * Immutable description of a start option: an id, string and background resource ids, a level, and
 * three flags from which the allows methods report the registration choices.
 */
package de.elvevio.android.kickitout.model;

/** A way to start the game, with what the player may choose at registration. */
public class Scenario {
	private final String id;
	private final int strResId;
	private final int bgResId;
	private final int level;
	private final boolean colorsChoice;
	private final boolean countryChoice;
	private final boolean startConditionsChoice;

	/**
	 * Takes the flags in the order colors, country, start conditions; swapping two booleans here
	 * compiles without error and enables the wrong choice.
	 */
	public Scenario(String id, int strResId, int bgResId, int level, boolean colorsChoice,
			boolean countryChoice, boolean startConditionsChoice) {
		this.id = id;
		this.strResId = strResId;
		this.bgResId = bgResId;
		this.level = level;
		this.colorsChoice = colorsChoice;
		this.countryChoice = countryChoice;
		this.startConditionsChoice = startConditionsChoice;
	}

	public String getId() {
		return id;
	}

	public int getStrResId() {
		return strResId;
	}

	public int getBgResId() {
		return bgResId;
	}

	/** difficulty, an index into the scenario_levels array */
	public int getLevel() {
		return level;
	}

	public boolean allowsColorsChoice() {
		return colorsChoice;
	}

	public boolean allowsCountryChoice() {
		return countryChoice;
	}

	public boolean allowsStartConditionsChoice() {
		return startConditionsChoice;
	}
}
