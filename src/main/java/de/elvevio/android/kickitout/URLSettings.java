package de.elvevio.android.kickitout;

/**
 * Holds the server endpoints; a system property "kio.server.url" overrides the base URL, and
 * IS_KIODEV picks between development and production addresses.
 */
public class URLSettings {
	public static final boolean USE_SSL = true;

	public static final boolean IS_KIODEV = ServerEnvironment
			.is(ServerEnvironment.DEV);

	// TODO: HTTPS!
	public static final String BASE_URL = System.getProperty("kio.server.url", IS_KIODEV ? "http://dev.game-server.example/kio/csv"
			: "http://game-server.example/kio/csv");
	
	public static final String CLAN_MANAGEMENT_URL = IS_KIODEV ? "https://clans.game-server.example/dev/?loginToken="
			: "https://clans.game-server.example/?loginToken=";
}
