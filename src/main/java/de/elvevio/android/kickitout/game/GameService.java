/*
 * Android service that runs in the app's own process and hands clients its instance through a
 * local binder. It logs connectivity changes. Ten seconds after creation it starts checking
 * whether to show a one-time "your team wants to play" status bar notification. The check repeats
 * every ten seconds while the team has fewer than 15 matches and the notification flag in shared
 * preferences is unset. onDestroy cancels pending checks and unregisters the connectivity
 * receiver.
 */
package de.elvevio.android.kickitout.game;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Date;

public class GameService extends Service {
	public static final String PREFS_NAME = "KickItOutPrefs";
	private static final String LOG_TAG = "KiO";
	private static final int SHOW_PLAY_NOTIFICATION_THRESHOLD_HOURS = 24;

	private static final int SHOW_PLAY_NOTIFICATION_THRESHOLD_MATCHES = 15;
	private Handler handler = new Handler();
	private final IBinder mBinder = new GameServiceBinder();
	/**
	 * The same Runnable instance is posted by onCreate and reposted by each check, which is why
	 * onDestroy can cancel it with a single removeCallbacks.
	 */
	private Runnable showTeamWantsToPlayRunnable = new Runnable() {

		@Override
		public void run() {
			showTeamWantsToPlayNotificationIfNotYet();		
		}

		
	};

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network info extra counts as disconnected; the receiver only logs the
			// result.
			boolean connected = info != null && info.isConnected();
			Log.d(LOG_TAG, "Connectivity changed: connected=" + connected);
		}
	};

	private void showTeamWantsToPlayNotificationIfNotYet() {
		// The team lookup and checks run on a new thread; the handler is used only to schedule the
		// next attempt.
		new Thread(){
			public void run() {
				try {
					Team myTeam = MyTeamHolder.getInstance().getTeam();
					// Notification is considered only for teams with 1 to 14 matches, and only
					// once more than 24 hours (86,400,000 ms) have passed since the AGB acceptance
					// date.
					if (myTeam != null && myTeam.getMatches() > 0 && myTeam.getMatches() < SHOW_PLAY_NOTIFICATION_THRESHOLD_MATCHES) {
						Date acceptedAgbDate = myTeam.getAcceptedAgbDate();
						if (System.currentTimeMillis()-acceptedAgbDate.getTime()>SHOW_PLAY_NOTIFICATION_THRESHOLD_HOURS*3600*1000) {
							SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
							// The NOTIFICATION_SHOWN preference makes this a one-time notice; it
							// is committed right after the notification is displayed.
							if (!prefs.getBoolean("NOTIFICATION_SHOWN", false)) {
								Log.d(LOG_TAG, "showing team wants to play");
								KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class, R.drawable.notification_ball, R.string.your_team_wants_to_play, 0, 0);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("NOTIFICATION_SHOWN", true);
								editor.commit();
							}						
						}
					}
					// Rechecks in 10 seconds while the team has under 15 matches (0 included) and
					// the flag is unset. A null team, 15 or more matches, or a set flag ends the
					// polling.
					if (myTeam != null && myTeam.getMatches() < SHOW_PLAY_NOTIFICATION_THRESHOLD_MATCHES) {
						SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
						if (!prefs.getBoolean("NOTIFICATION_SHOWN", false)) {
							// try again in 10 seconds
							
							handler.postDelayed(showTeamWantsToPlayRunnable,10000);
						}
					}
				} catch (ClientOutdatedException e) {					
				} catch (ConnectivityException e){					
				} catch (TeamBannedException e) {
				} catch (AgbNotAcceptedException e) {
				}
			}			
		}.start();
	}

	/**
	 * class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class GameServiceBinder extends Binder {
		public GameService getService() {
			// Return this instance so clients can call public methods
			return GameService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "starting KiO GameService. KiO version: "+KickItOutApplication.getInstance().getClientVersionName());
		registerReceiver(mConnectivityChanged, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));		
		// First check runs 10 seconds after creation.
		handler.postDelayed(showTeamWantsToPlayRunnable, 10000);
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "destroying KiO GameService");
		handler.removeCallbacks(showTeamWantsToPlayRunnable);
		try {
			// Wrapped so that a failure to unregister still lets super.onDestroy run.
			unregisterReceiver(mConnectivityChanged);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false; // do not allow rebind
	}

	public void stop() {
		Log.i(LOG_TAG, "stopping");
		// Requests the service to stop; onDestroy then cancels the pending check and unregisters
		// the receiver.
		stopSelf();
	}

}
