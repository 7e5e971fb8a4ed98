package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.Team;

import kioserver.KioServer;
import kioserver.World;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the server stand-in for a test class.
 */
public abstract class ServerTestBase {
	protected static KioServer server;
	protected static World world;

	@BeforeClass
	public static void startServer() {
		server = KioServer.startForTests();
		world = server.getWorld();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** registers a team through the client and answers its login token */
	protected static String register(String name) {
		String token = TeamCsvWebservice.getInstance().registerTeam(name, "red", "white", "de", "en", "device-" + name,
				"", 4, "", "");
		org.junit.Assert.assertEquals(token, 24, token.length());
		return token;
	}

	/** the team as the server answers it to the client */
	protected static Team team(String token) throws Exception {
		return TeamCsvWebservice.getInstance().getTeam(token, 100, "device", false, "", "");
	}

	protected static long cash(String token) throws Exception {
		return team(token).getCash();
	}
}
