package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.Settings;

import java.util.Date;
import java.util.Map;

/**
 * A team. The own team is kept on the device as one line: the values of {@link #KEYS} joined
 * with '|' ({@link #getCsvSerialized()}), read back with CsvDeserializer('|') and
 * {@link #getSerializationKeysPrivate()}.
 * <p>
 * Levels: level 1 starts at 0 prestige and level L+1 needs {@link #PRESTIGE_PER_LEVEL} * L more
 * prestige than level L (0, 100, 300, 600, 1000, ...).
 * <p>
 * Teams are equal by id, so that a placeholder (name "?", not yet loaded) matches its team.
 */
public class Team extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "name", "countryCode", "color1", "color2",
			"emblemType", "stars", "cash", "prestige", "prestigeSeason", "matches", "matchesSeason",
			"morale", "q", "clan", "clanScore", "day", "season", "scenario", "stadiumType",
			"stadiumName", "stadiumSize", "tactics", "formationKnowledge", "bonusCode", "nextTraining",
			"premium", "ai", "registrationDate", "acceptedAgbDate", "lastTournamentDate",
			"lastTransferDate" };

	public static final char SEPARATOR = '|';
	public static final int PRESTIGE_PER_LEVEL = 100;
	private static final long MS_PER_YEAR = 365L * 24 * 60 * 60 * 1000;

	public Team(Map<String, String> values) {
		super(values);
	}

	public String[] getSerializationKeysPrivate() {
		return KEYS;
	}

	/**
	 * the values of {@link #KEYS} joined with '|'; a missing value is written empty, and '\\',
	 * '|' and line breaks are escaped with a backslash as CsvDeserializer expects
	 */
	public String getCsvSerialized() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < KEYS.length; i++) {
			if (i > 0)
				sb.append(SEPARATOR);
			String v = get(KEYS[i]);
			if (v != null)
				sb.append(v.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n"));
		}
		return sb.toString();
	}

	/** prestige that level reaches: 100 * level * (level - 1) / 2 */
	static int prestigeForLevel(int level) {
		return PRESTIGE_PER_LEVEL * level * (level - 1) / 2;
	}

	public int calcLevel() {
		int level = 1;
		while (prestigeForLevel(level + 1) <= getPrestige())
			level++;
		return level;
	}

	public int calcPrestigeForNextLevel() {
		return prestigeForLevel(calcLevel() + 1);
	}

	public int calcPrestigeUntilNextLevel() {
		return calcPrestigeForNextLevel() - getPrestige();
	}

	/** percent of the way from the current level to the next */
	public int calcNextLevelProgress() {
		int level = calcLevel();
		int from = prestigeForLevel(level);
		return (getPrestige() - from) * 100 / (prestigeForLevel(level + 1) - from);
	}

	/** the highest player strength whose purchase the team's level allows */
	public int calcMaxPurchasablePlayerStrength() {
		int level = calcLevel();
		int q = 0;
		while (q < 200 && Settings.calcMinLevelForPurchaseOfPlayerStrength(q + 1) <= level)
			q++;
		return q;
	}

	public int calcYearsInGame() {
		Date registered = getRegistrationDate();
		if (registered == null)
			return 0;
		return (int) ((System.currentTimeMillis() - registered.getTime()) / MS_PER_YEAR);
	}

	public int getId() {
		return getInt("id");
	}

	public String getName() {
		return get("name");
	}

	/** false for a placeholder whose data is not loaded yet */
	public boolean isKnown() {
		return getName() != null && !"?".equals(getName());
	}

	public String getCountryCode() {
		return get("countryCode");
	}

	public int getEmblemType() {
		return getInt("emblemType");
	}

	public int getStars() {
		return getInt("stars");
	}

	public long getCash() {
		return getLong("cash");
	}

	public int getPrestige() {
		return getInt("prestige");
	}

	public int getMatches() {
		return getInt("matches");
	}

	public int getMorale() {
		return getInt("morale");
	}

	public int getQ() {
		return getInt("q");
	}

	public String getClan() {
		String clan = get("clan");
		return clan == null || "null".equals(clan) ? "" : clan;
	}

	public int getClanScore() {
		return getInt("clanScore");
	}

	public int getDay() {
		return getInt("day");
	}

	public int getSeason() {
		return getInt("season");
	}

	public String getScenario() {
		return get("scenario");
	}

	public String getStadiumType() {
		return get("stadiumType");
	}

	public String getStadiumName() {
		return get("stadiumName");
	}

	/** knowledge percent of a formation; the column lists "scheme:percent" pairs, comma separated */
	public int getFormationKnowledge(String scheme) {
		String all = get("formationKnowledge");
		if (all != null && scheme != null) {
			for (String pair : all.split(",")) {
				int colon = pair.lastIndexOf(':');
				if (colon > 0 && pair.substring(0, colon).equals(scheme))
					return Integer.parseInt(pair.substring(colon + 1).trim());
			}
		}
		return 0;
	}

	public int getNextTraining() {
		return getInt("nextTraining");
	}

	public boolean isPremium() {
		return getBoolean("premium");
	}

	public boolean isAI() {
		return getBoolean("ai");
	}

	public Date getRegistrationDate() {
		return getDate("registrationDate");
	}

	public Date getAcceptedAgbDate() {
		return getDate("acceptedAgbDate");
	}

	public Date getLastTournamentDate() {
		return getDate("lastTournamentDate");
	}

	public Date getLastTransferDate() {
		return getDate("lastTransferDate");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Team && ((Team) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
