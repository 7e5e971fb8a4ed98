package de.elvevio.android.kickitout;

/**
 * The game server a build talks to, chosen by the build's server flavour.
 */
public class ServerEnvironment {

	public static final String DEV = "dev";

	/**
	 * True when this build was made for the given server flavour.
	 */
	public static boolean is(String environment) {
		return environment.equals(BuildConfig.FLAVOR_server);
	}
}
