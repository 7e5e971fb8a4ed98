package de.elvevio.android.kickitout.webservice;

/**
 * Thrown by {@link TeamCsvWebservice#getTeam} when the team has not accepted the current terms (AGB) yet.
 */
public class AgbNotAcceptedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AgbNotAcceptedException(String message) {
		super(message);
	}
}
