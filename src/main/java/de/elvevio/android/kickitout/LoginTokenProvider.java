package de.elvevio.android.kickitout;

import android.content.SharedPreferences;

/**
 * Holds the login token of the current team: the 24-character key that the server handed out at
 * registration or login. It is kept in the app's preferences; "" means logged out.
 */
public class LoginTokenProvider {

	private static final String KEY = "LOGIN_TOKEN";
	private static String token;

	private static SharedPreferences prefs() {
		return KickItOutApplication.getInstance().getSharedPreferences(KickItOutApplication.PREFS_NAME, 0);
	}

	public static synchronized String get() {
		if (token == null) {
			token = prefs().getString(KEY, "");
		}
		return token;
	}

	public static synchronized void saveLoginToken(String loginToken) {
		token = loginToken == null ? "" : loginToken.trim();
		prefs().edit().putString(KEY, token).commit();
	}
}
