/*
 * Background thread that fetches new events from the server and passes each to a consumer. Each
 * cycle reads the login token and waits 10 s if there is none. It then fetches events newer than
 * the last handled id, which is kept in shared preferences, and waits in 1-second steps. After 360
 * s without user activity, and once any dontSleepUntil deadline has passed, the wait grows from 4
 * s to 180 s and the consumer gets an ASLEEP notice. notifyAnyUserAction or setDontSleepUntil
 * switches it back to 4 s. Failures wait 20 s and retry; abort ends the loop.
 */
package de.elvevio.android.kickitout.game;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class PullNotificationThread extends Thread implements IEventPullingThread {

    private static final String LOG_TAG = "KiO/EventLoader";
    private static final int RETRY_AFTER_CONNECTIVITY_EXCEPTION = 20;
    public static final String EVENT_ASLEEP = "ASLEEP";
    private boolean abort = false;
    private boolean connected = false;
    private int POLL_INTERVAL_SEC = 4;
    private int POLL_INTERVAL_LONG_SEC = 180;
    private int POLL_INTERVAL_SWITCH_TO_LONG_AFTER_INACTIVITY_SEC = 360;
    /**
     * Read again on every wait step, so a change takes effect within the current wait.
     */
    private int currentPollInterval = POLL_INTERVAL_SEC;
    private NotificationConsumer consumer;
    private long lastUserActivity = System.currentTimeMillis();
	private String loginToken = "";
	private long dontSleepUntil = 0;

    public PullNotificationThread(NotificationConsumer consumer) {
        Log.d(LOG_TAG,  "started" );
        this.consumer = consumer;
    }

    private long getLastHandledEventId() {
        return KickItOutApplication.getInstance().getContext().getSharedPreferences("KickItOutPrefs", 0).getLong("LAST_HANDLED_EVENT_ID", 0);
    }

    private void setLastHandledEventId(long eventId) {
        SharedPreferences.Editor ed = KickItOutApplication.getInstance().getContext().getSharedPreferences("KickItOutPrefs", 0).edit();
        ed.putLong("LAST_HANDLED_EVENT_ID", eventId);
        ed.commit();
    }

    public void abort() {
        this.abort = true;
        Log.d(LOG_TAG,  "aborting..." );
    }

    public boolean isAborted() {
        return this.abort;
    }

    public boolean isConnected() {
        return connected;
    }

	public boolean isSleeping() {
		return currentPollInterval==POLL_INTERVAL_LONG_SEC;
	}

	public void notifyAnyUserAction() {
        lastUserActivity = System.currentTimeMillis();
        currentPollInterval = POLL_INTERVAL_SEC;	
	}

    /**
     * Synchronized so that a poll started from another thread cannot overlap the loop's poll. It
     * uses the token last stored by run, which stays empty until the loop first reads one.
     */
    synchronized public void pollAndHandleEvents() throws ConnectivityException {
        long lastHandledEventId = getLastHandledEventId();
        Log.d(LOG_TAG, "polling server for events newer than " + lastHandledEventId + "...");
        List<TeamMessage> foundEvents = EventsCsvWebService.getInstance().getEventsNewerThan(loginToken, lastHandledEventId);
        for (TeamMessage event : foundEvents) {
            if (consumer!=null) {
                consumer.handleNotification(event.get("subject").trim(), event.get("message"));
	            // Saving after each event means events handled before a failure are not fetched
	            // again. With no consumer the id does not advance.
	            setLastHandledEventId(event.getId());
            }
        }

    }
    
    public void run() {
        super.run();
        String exitReason = "aborted.";
        while (!this.abort) {
            try {
                this.loginToken = LoginTokenProvider.get();
                // A missing token, an empty one or the text "null" all count as not logged in.
                if (TextUtils.isEmpty(loginToken) || "null".equals(loginToken)) {
                    Thread.sleep(10000);
                    continue;
                }
                pollAndHandleEvents();
                connected = true;
                // Example: after 400 s idle at a 4 s interval, the bound rises to 180 and the
                // current wait lengthens. A user action at i=10 drops the bound to 4, so the next
                // poll starts within a second.
                for (int i=0; i<currentPollInterval; i++) {
                    Thread.sleep(1000);
                    if (abort) break;
                    // A zero dontSleepUntil means no hold is set.
                    if ((this.dontSleepUntil == 0 || System.currentTimeMillis()>this.dontSleepUntil) &&
	                	System.currentTimeMillis()-lastUserActivity>POLL_INTERVAL_SWITCH_TO_LONG_AFTER_INACTIVITY_SEC*1000 &&
	                	currentPollInterval!=POLL_INTERVAL_LONG_SEC) {
                    	Log.d(LOG_TAG, "closing one eye...");
	                	currentPollInterval = POLL_INTERVAL_LONG_SEC;
                        if (consumer!=null) {
                            consumer.handleNotification(EVENT_ASLEEP, "");
                        }
                    }
                }
                continue;

            } catch(InterruptedException e) {
                connected = false;
                exitReason = "interrupted";
                // Only an interrupt during the token wait or the poll wait ends the thread; an
                // interrupt during the retry wait below is ignored.
                break;
            } catch(ConnectivityException e) {
                connected = false;
                Log.d(LOG_TAG, "ConnectivityException", e);
            } catch(Exception e) {
                Log.d(LOG_TAG, "Exception", e);
            }
            try {
                Thread.sleep(RETRY_AFTER_CONNECTIVITY_EXCEPTION * 1000);
            } catch(InterruptedException e) {
                // ignore
            }
        }
       Log.d(LOG_TAG,  exitReason);
    }

	public void setDontSleepUntil(long dontSleepUntil) {
		this.dontSleepUntil = dontSleepUntil;
		notifyAnyUserAction();
	}
}
