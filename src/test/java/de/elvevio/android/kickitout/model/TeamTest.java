/*
 * Checks the Team model on its own: a team's CSV line reads back into the same column map, level
 * and progress figures follow from prestige, and teams compare by id so that a placeholder matches
 * the loaded team. Each test builds teams from plain string maps.
 */
package de.elvevio.android.kickitout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvevio.android.kickitout.webservice.CsvDeserializer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamTest {

	private static Team withPrestige(int prestige) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("prestige", Integer.toString(prestige));
		return new Team(values);
	}

	@Test
	public void csvLineRoundTripKeepsEveryColumn() {
		Map<String, String> values = new HashMap<String, String>();
		// Every column gets its own value, so a shifted or dropped column shows up when the maps
		// are compared. The name then carries the separator, a backslash and a line break, and the
		// clan is left empty.
		for (String key : Team.KEYS)
			values.put(key, key + "-value");
		values.put("name", "Pipe|Back\\slash\nnew line");
		values.put("clan", "");
		Team team = new Team(values);

		// as MyTeamHolder stores and restores it
		String line = team.getCsvSerialized();
		Map<String, String> read = new CsvDeserializer('|').deserialize(line,
				new Team(null).getSerializationKeysPrivate());

		assertEquals(values, read);
		assertEquals("Pipe|Back\\slash\nnew line", new Team(read).getName());
	}

	@Test
	public void levelGrowsWithPrestigeInWideningSteps() {
		Team start = withPrestige(0);
		assertEquals(1, start.calcLevel());
		assertEquals(100, start.calcPrestigeForNextLevel());
		assertEquals(100, start.calcPrestigeUntilNextLevel());
		assertEquals(0, start.calcNextLevelProgress());

		assertEquals(1, withPrestige(99).calcLevel());
		assertEquals(99, withPrestige(99).calcNextLevelProgress());

		// Level 2 runs from 100 to the next level at 300, a step 200 wide. 250 lies 150 into it,
		// which gives 75 percent progress and 50 prestige still to go.
		Team level2 = withPrestige(250);
		assertEquals(2, level2.calcLevel());
		assertEquals(300, level2.calcPrestigeForNextLevel());
		assertEquals(50, level2.calcPrestigeUntilNextLevel());
		assertEquals(75, level2.calcNextLevelProgress());

		assertEquals(2, withPrestige(100).calcLevel());
		assertEquals(5, withPrestige(1000).calcLevel());
	}

	@Test
	public void placeholderIsFoundAsItsTeam() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", "12");
		values.put("name", "?");
		Team placeholder = new Team(values);
		values.put("name", "Rovers");
		// This team has the same id but a real name. indexOf finds the placeholder, so equality
		// goes by id, while id 13 is not found.
		Team loaded = new Team(values);
		values.put("id", "13");
		Team other = new Team(values);

		// TournamentActivity looks participants up with indexOf and replaces unknown ones
		List<Team> participants = new ArrayList<Team>();
		participants.add(placeholder);
		assertEquals(0, participants.indexOf(loaded));
		assertEquals(-1, participants.indexOf(other));
		assertFalse(placeholder.isKnown());
		assertTrue(loaded.isKnown());
	}
}
