/*
 * Runs team actions off the UI thread through the owning activity and reports the outcome through
 * optional handlers.
 */
package de.elvevio.android.kickitout.game;

import android.os.Handler;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

public class TeamActionExecutor extends BaseActionExecutor {

	private Team team;

	public TeamActionExecutor(BaseKickitoutActivity activity, Team team) {
		super(activity);
		this.team = team;
	}
	
	public void saveEmailAddressAndSendPassword(final Handler successHandler, final Handler failureHandler, final String email) {
		activity.executeInBackground( new Runnable() {
			public void run() {
				try {
					// Only an exact "ok" reply counts as success. Either handler gets an empty
					// message with what=0. A connectivity failure shows the activity's warning and
					// calls neither handler.
					if ("ok".equals(TeamCsvWebservice.getInstance().sendPasswordToEmail(LoginTokenProvider.get(), email, ""))) {
						if (successHandler!=null) successHandler.sendEmptyMessage(0);
					} else {
						if (failureHandler!=null) failureHandler.sendEmptyMessage(0);
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}

		});
		
	}

}
