package de.elvevio.android.kickitout.game;

/**
 * Receives the events that the polling thread fetched from the server.
 */
public interface NotificationConsumer {
	void handleNotification(String eventType, String eventInfo);
}
