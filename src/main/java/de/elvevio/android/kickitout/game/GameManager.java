/*
 * Logs a team in by sending the team name, password and the device's Android ID to the team web
 * service, and returns the service's result string. On a connectivity failure it asks the activity
 * to show a warning and returns an empty string rather than throwing.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

/**
 * utility methods that help with the "game flow" in KickItOut
 */
public class GameManager {

	public static String login(BaseKickitoutActivity activity, String team, String pwd) {
        try {
            Log.d("KiO", " trying to login with team " + team + "...");
			String android_id = KickItOutApplication.getInstance().getAndroidId();
            String loginResult = TeamCsvWebservice.getInstance().login(team,pwd, android_id);
            Log.d("KiO","result of login with team "+team+": "+loginResult);
            return loginResult;
        } catch (ConnectivityException e) {
            activity.showConnectivityWarningUsingHandler();
            return "";
        }
    }

}
