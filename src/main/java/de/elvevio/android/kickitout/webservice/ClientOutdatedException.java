package de.elvevio.android.kickitout.webservice;

/**
 * Thrown by {@link TeamCsvWebservice#getTeam} when the server no longer accepts this client version; an update is needed.
 */
public class ClientOutdatedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientOutdatedException(String message) {
		super(message);
	}
}
