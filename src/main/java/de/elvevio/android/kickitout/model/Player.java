package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * A player of a squad, the transfer list or a scout offer. "quality" is the strength followed by
 * one "+" for each {@link #Q_PER_PLUS_SIGN} points the player can still gain, e.g. "75++". Health
 * is a percent that recovers a point every {@link #MINUTES_PER_HEALTH_POINT} minutes.
 */
public class Player extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "teamId", "teamName", "name", "firstname", "age",
			"countryCode", "color1", "color2", "playerPosition", "specialist", "playerClass", "foot",
			"personality", "face", "quality", "health", "boost", "boostValidity", "salary",
			"contractLength", "goals", "matches", "inDays", "transferFee", "currentTransferFee",
			"lastTransferFee", "auctionFactor", "notForSale", "setup", "superstitious", "posX", "posY",
			"posZ", "opt1", "opt2", "opt3" };

	public static final int Q_PER_PLUS_SIGN = 5;
	public static final int MINUTES_PER_HEALTH_POINT = 3;
	/** below this health a player may not train */
	public static final int MIN_HEALTH_FOR_TRAINING = 80;
	/** older players retire at their next birthday whatever their contract says */
	public static final int MAX_PROLONGATION_AGE = 36;

	public Player(Map<String, String> values) {
		super(values);
	}

	public int getId() {
		return getInt("id");
	}

	public int getTeamId() {
		return getInt("teamId");
	}

	public String getName() {
		return get("name");
	}

	public String getFirstname() {
		return get("firstname");
	}

	/** e.g. "J. Smith"; only the name when there is no first name */
	public String getFirstnameAbbrAndName() {
		String first = getFirstname();
		if (first == null || first.length() == 0 || "null".equals(first))
			return getName();
		return first.charAt(0) + ". " + getName();
	}

	public int getAge() {
		return getInt("age");
	}

	public String getPlayerPosition() {
		return get("playerPosition");
	}

	public String getSpecialist() {
		return get("specialist");
	}

	public String getPlayerClass() {
		return get("playerClass");
	}

	public boolean isSuperstar() {
		return "superstar".equals(getPlayerClass());
	}

	public String getFoot() {
		return get("foot");
	}

	public String getPersonality() {
		return get("personality");
	}

	/** face part names, comma separated in the column; null for a blank face */
	public String[] getFace() {
		String face = get("face");
		if (face == null || face.length() == 0 || "null".equals(face))
			return null;
		return face.split(",");
	}

	/** the strength: the number that the quality starts with */
	public int getQ() {
		String quality = getQuality();
		int end = 0;
		while (end < quality.length() && Character.isDigit(quality.charAt(end)))
			end++;
		return end == 0 ? 0 : Integer.parseInt(quality.substring(0, end));
	}

	public String getQuality() {
		String quality = get("quality");
		return quality == null ? "" : quality;
	}

	private int countPlusSigns() {
		String quality = getQuality();
		return quality.length() - quality.replace("+", "").length();
	}

	public boolean canImprove() {
		return countPlusSigns() > 0;
	}

	/** the strength the player can reach */
	public String calcMaxImprove() {
		return Integer.toString(getQ() + countPlusSigns() * Q_PER_PLUS_SIGN);
	}

	public boolean trainingPossible() {
		return canImprove() && getHealth() >= MIN_HEALTH_FOR_TRAINING;
	}

	public int getHealth() {
		return getInt("health");
	}

	public int calcMinutesUntilFullHealth() {
		return Math.max(0, 100 - getHealth()) * MINUTES_PER_HEALTH_POINT;
	}

	/** boost points while the boost is valid, else 0 */
	public int getEffBoost() {
		return getBoostValidity() > System.currentTimeMillis() ? getInt("boost") : 0;
	}

	public long getBoostValidity() {
		return getLong("boostValidity");
	}

	/**
	 * A player leaves at his next birthday when his contract runs out then ("contractLength" is
	 * the years left, 1 = the last one) or when he is older than {@link #MAX_PROLONGATION_AGE}.
	 */
	public boolean resignsNextBirthday() {
		return getAge() > MAX_PROLONGATION_AGE || getInt("contractLength") == 1;
	}

	public int getSalary() {
		return getInt("salary");
	}

	public int getGoals() {
		return getInt("goals");
	}

	public int getInDays() {
		return getInt("inDays");
	}

	public long getTransferFee() {
		return getLong("transferFee");
	}

	/** the listing price returned by the server becomes the current transfer fee */
	public void setTransferFee(int transferFee) {
		set("currentTransferFee", transferFee);
	}

	public long getCurrentTransferFee() {
		return getLong("currentTransferFee");
	}

	public long getLastTransferFee() {
		return getLong("lastTransferFee");
	}

	public int getAuctionFactor() {
		return getInt("auctionFactor");
	}

	public void setAuctionFactor(int auctionFactor) {
		set("auctionFactor", auctionFactor);
	}

	public boolean isNotForSale() {
		return getBoolean("notForSale");
	}

	public boolean isSetup() {
		return getBoolean("setup");
	}

	public boolean isSuperstitious() {
		return getBoolean("superstitious");
	}

	/** the slot of the saved setup; null on the bench */
	public Vector2 getPositionOnField() {
		String x = get("posX");
		String y = get("posY");
		if (x == null || y == null || x.length() == 0 || y.length() == 0 || "null".equals(x) || "null".equals(y))
			return null;
		return new Vector2(Double.parseDouble(x), Double.parseDouble(y));
	}

	public void setPositionOnField(Vector2 pos) {
		if (pos == null) {
			removeFromField();
			return;
		}
		set("posX", pos.x);
		set("posY", pos.y);
		set("posZ", 0);
	}

	public void removeFromField() {
		values.remove("posX");
		values.remove("posY");
	}

	public int getPositionZ() {
		return getInt("posZ");
	}

	public String getOpt1() {
		return get("opt1");
	}

	public String getOpt2() {
		return get("opt2");
	}
}
