package de.elvevio.android.kickitout.webservice;

/**
 * Thrown by {@link TeamCsvWebservice#getTeam} when the team is banned; the message carries the reason.
 */
public class TeamBannedException extends Exception {
	private static final long serialVersionUID = 1L;

	public TeamBannedException(String message) {
		super(message);
	}
}
