package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * An entry of the buddy list. "teamIdFriend" is the buddy's team, "started" the epoch ms the
 * friendship began. The team name and country are copied from the buddy's team once it is known.
 */
public class TeamBuddy extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "teamIdFriend", "started", "friendOnline", "playing",
			"teamName", "countryCode" };

	public TeamBuddy(Map<String, String> values) {
		super(values);
	}

	public long getBuddyId() {
		return getLong("teamIdFriend");
	}

	/** "?" until the buddy's team is known */
	public String getBuddyTeamName() {
		String name = get("teamName");
		return name == null || name.isEmpty() ? "?" : name;
	}

	public boolean isPlaying() {
		return getBoolean("playing");
	}

	public void fillFromTeam(Team team) {
		set("teamName", team.getName());
		set("countryCode", team.getCountryCode());
	}
}
