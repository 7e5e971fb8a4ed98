package de.elvevio.android.kickitout.model;

/** The filter of a transfer list or scout search. */
public class PlayerSearchParams {
	public boolean allowAnyPosition;
	public String country;
	public String feet;
	public int minAge;
	public int maxAge;
	public long minFee;
	public long maxFee;
	public int minQ;
	public int maxQ;
	public int plussigns;
	/** one of Settings.PLAYER_POSITIONS: the search dialogs select it in their spinner */
	public String position = "ANY";
	public String specialist;
	public transient Runnable onSearch;
}
