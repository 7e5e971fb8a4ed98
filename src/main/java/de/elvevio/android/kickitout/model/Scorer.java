package de.elvevio.android.kickitout.model;

import java.util.Map;

/** A row of a top-scorer list: a player and his goals in that tournament ("scorergoals"). */
public class Scorer extends Player {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = concat(Player.KEYS, "scorergoals");

	public Scorer(Map<String, String> values) {
		super(values);
	}
}
