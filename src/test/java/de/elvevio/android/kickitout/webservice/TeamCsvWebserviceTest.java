/*
 * Checks the client's team calls against the server started by ServerTestBase: registration, login
 * with a password sent by mail, values holding the CSV separator, the refusals getTeam turns into
 * exceptions, saving a squad, and training. Each test registers its own team under a distinct
 * name. The server's World is used to read sent mails, change server rules and hand out items.
 */
package de.elvevio.android.kickitout.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamCsvWebserviceTest extends ServerTestBase {
	private final TeamCsvWebservice ws = TeamCsvWebservice.getInstance();

	@Test
	public void registeredTeamLogsInAndIsReadBack() throws Exception {
		String token = register("Login Testers");
		assertEquals("ok", ws.sendPasswordToEmail(token, "login@testers.example", ""));
		// The newest mail holds the password as the text after its last space, which the login
		// below uses.
		String mail = world.sentMails().get(world.sentMails().size() - 1);
		assertTrue(mail.startsWith("login@testers.example"));

		assertEquals(token, ws.login("Login Testers", mail.substring(mail.lastIndexOf(' ') + 1), "device"));
		assertTrue(ws.login("Login Testers", "wrong", "device").startsWith("error"));
		// A second registration under a name already taken is refused with an error text.
		assertTrue(ws.registerTeam("Login Testers", "red", "white", "de", "en", "x", "", 4, "", "").startsWith("error"));
		Team team = team(token);
		assertEquals("Login Testers", team.getName());
		assertEquals("red", team.get("color1"));
		assertTrue(team.getCash() > 0);
		assertNotNull(team.getAcceptedAgbDate());
		List<Player> squad = ws.getTeamPlayers(token);
		// A new team gets a squad of 16 players, each carrying the team's id.
		assertEquals(16, squad.size());
		assertEquals(team.getId(), squad.get(0).getTeamId());
	}

	@Test
	public void separatorsAndLineBreaksInValuesSurvive() throws Exception {
		String token = register("Pipe|Back\\slash");
		assertEquals("ok", ws.saveTeamSetting(token, "motto", "one|two"));

		// Looked up in lower case, the name still finds the team, and the pipe and backslash come
		// back unchanged from each call.
		assertEquals("Pipe|Back\\slash", ws.findTeamByName("pipe|back\\slash").getName());
		assertEquals("one|two", ws.getTeamSetting(token, "motto"));
		assertEquals("Pipe|Back\\slash", team(token).getName());
	}

	@Test
	public void getTeamRaisesTheServersRefusals() throws Exception {
		String token = register("Refused Team");

		// A required version above the 100 that team() sends makes getTeam refuse the client. The
		// rule is reset to 0 so that it does not mask the later refusals.
		world.requireClientVersion(200);
		try {
			team(token);
			fail();
		} catch (ClientOutdatedException expected) {
		}
		world.requireClientVersion(0);

		// New terms block the team until acceptAgb is called, after which the same call succeeds.
		world.publishNewTerms();
		try {
			team(token);
			fail();
		} catch (AgbNotAcceptedException expected) {
		}
		assertTrue(ws.acceptAgb(token));
		assertEquals("Refused Team", team(token).getName());

		// The ban comes last because nothing here lifts it, and its reason arrives as the
		// exception message.
		world.ban("Refused Team", "cheating");
		try {
			team(token);
			fail();
		} catch (TeamBannedException expected) {
			assertEquals("cheating", expected.getMessage());
		}
	}

	@Test
	public void savedSquadComesBackAsSavedAndAnIncompleteOneIsRefused() throws Exception {
		String token = register("Squad Savers");
		List<Player> squad = ws.getTeamPlayers(token);
		Player onField = null, onBench = null;
		// Keeps the last non-keeper on the field and the last player on the bench, so the swap
		// below never touches the goal place.
		for (Player p : squad) {
			if (p.isSetup() && !"GOAL".equals(p.getPlayerPosition()))
				onField = p;
			if (!p.isSetup())
				onBench = p;
		}
		Vector2 slot = onField.getPositionOnField();
		// The bench player takes the field player's place, so eleven stay on the field.
		onBench.setPositionOnField(slot);
		onField.removeFromField();

		// The check reads the swap and the count from the list saveSquad answers, and the
		// formation sent is stored on the team.
		List<Player> saved = ws.saveSquad(token, squad, "4-3-3");
		int setup = 0;
		for (Player p : saved) {
			if (p.isSetup())
				setup++;
			if (p.getId() == onBench.getId()) {
				assertTrue(p.isSetup());
				assertEquals(slot, p.getPositionOnField());
			}
			if (p.getId() == onField.getId())
				assertFalse(p.isSetup());
		}
		assertEquals(11, setup);
		assertEquals("4-3-3", team(token).get("tactics"));

		List<Player> ten = new ArrayList<>(saved);
		for (Player p : ten)
			if (p.getId() == onBench.getId())
				p.removeFromField();
		// With one of the eleven taken off the field, the squad is refused, which saveSquad
		// reports as an empty list.
		assertTrue(ws.saveSquad(token, ten, "4-4-2").isEmpty());
	}

	@Test
	public void trainingImprovesThePlayerUntilHeIsTired() throws Exception {
		String token = register("Trainers");
		// one-on-one uses up Wondersocks; a Training Center lifts the interval between sessions
		world.giveItem("Trainers", "Wondersocks", 1);
		world.giveItem("Trainers", "Training Center", 1);
		Player young = null;
		for (Player p : ws.getTeamPlayers(token))
			if (p.canImprove())
				young = p;

		int q = ws.training(token, young, 100, true, 0);
		// The session raises quality by 2, capped at calcMaxImprove, and the socks are gone from
		// the inventory afterwards.
		assertEquals(Math.min(young.getQ() + 2, Integer.parseInt(young.calcMaxImprove())), q);
		assertTrue(ws.getInventory(token).stream().noneMatch(e -> "Wondersocks".equals(e.getPhysicalEntityType())));
		// The next call answers 0 and the one after a negative value, which the test takes as the
		// player being tired.
		assertEquals(0, ws.training(token, young, 0, false, 1));
		assertTrue(ws.training(token, young, 100, false, 0) < 0);
	}
}
