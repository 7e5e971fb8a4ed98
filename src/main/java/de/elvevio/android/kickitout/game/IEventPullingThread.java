package de.elvevio.android.kickitout.game;

import de.elvevio.android.transport.ConnectivityException;

/**
 * The thread that polls the server for events.
 */
public interface IEventPullingThread {
	void abort();

	boolean isAborted();

	boolean isConnected();

	boolean isSleeping();

	void notifyAnyUserAction();

	void pollAndHandleEvents() throws ConnectivityException;

	void setDontSleepUntil(long dontSleepUntil);
}
