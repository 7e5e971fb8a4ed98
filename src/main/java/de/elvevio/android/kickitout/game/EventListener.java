/*
 * Abstract base for an event listener: subclasses supply the connection, sleep, polling, restart
 * and stop behaviour. The base class only checks device connectivity through the platform
 * connectivity service and turns a user change into ensureActive with status 1.
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * base for the long-running polling mechanism to listen for new events
 * broadcasted from the server
 */
public abstract class EventListener {
	protected Set<Long> handledIds = new HashSet<Long>();

	protected EventListener() {
	}

	public void ensureActive() {
		// Uses status 1 as the default; what a status value means is decided by each subclass.
		ensureActive(1);
	}

	public abstract void ensureActive(int status);

	public abstract boolean isConnected();

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) KickItOutApplication.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which is reported as offline.
		return netInfo != null && netInfo.isConnected();
	}

	public abstract boolean isSleeping();

	public abstract void notifyAnyUserAction();

	public void notifyUserChange() {
		ensureActive();
	}
	
	public abstract void pollAndHandleEventsNow();

	public abstract void restart();

	public abstract void stopListening();
	
}
