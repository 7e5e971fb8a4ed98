/*
 * Keeps one background polling thread running to fetch game events and forwards control calls to
 * it. The constructor starts it, ensureActive restarts it if it is missing, dead or aborted, and
 * stopListening aborts and drops it. Other calls are passed to the current thread when one exists.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.transport.ConnectivityException;

public class PollingEventListener extends EventListener {

	private static final String LOG_TAG = "KiO/PullEvntLstnr";
    private PullNotificationThread eventPollingThread;

    public void stopListening() {
    	// The null check makes repeated stops harmless; clearing the field lets ensureActive start
    	// a fresh thread later.
    	if (eventPollingThread != null) {
            Log.d(LOG_TAG,  "stopping" );
	        eventPollingThread.abort();
	        eventPollingThread = null;
    	}
    }

    public boolean isSleeping() {
    	// With no thread, the listener counts as sleeping.
    	return eventPollingThread==null || eventPollingThread.isSleeping();
    }

    public void notifyAnyUserAction() {
    	if (eventPollingThread!=null)
    		eventPollingThread.notifyAnyUserAction();
    }

    public PollingEventListener() {
        Log.i(LOG_TAG, "using HTTP polling for events");
        ensureActive();
    }

    public void ensureActive(int minutes) {
        if (eventPollingThread == null || !eventPollingThread.isAlive() ||
        		eventPollingThread.isAborted()) {
            Log.d(LOG_TAG,  "starting to listen for events" );
            eventPollingThread = new PullNotificationThread(EventProcessor.getInstance());
            eventPollingThread.setPriority(Thread.MIN_PRIORITY);
            eventPollingThread.start();
        }
    	// Holds off the long interval for one extra minute: with minutes=2 the deadline is
    	// now+180000 ms. Via setDontSleepUntil this also resets the thread to the short poll
    	// interval.
    	this.eventPollingThread.setDontSleepUntil(System.currentTimeMillis()+((minutes+1)*60000));
   }
    
    public void restart() {
    }

	public void pollAndHandleEventsNow() {
		// Polls on the caller's thread; a ConnectivityException is caught and dropped here.
		if (eventPollingThread!=null)
			try {
				eventPollingThread.pollAndHandleEvents();
			} catch (ConnectivityException e) {
			}
	}

	public boolean isConnected() {
		return isOnline();
	}

	public void notifyUserChange() {
	}

}
