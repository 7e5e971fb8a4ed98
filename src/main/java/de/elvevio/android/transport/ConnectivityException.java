package de.elvevio.android.transport;

/**
 * The game server could not be reached or gave no usable answer. Unchecked, so that callers deep
 * in the holders can let it pass to the screen that shows the connectivity warning.
 */
public class ConnectivityException extends RuntimeException {

	public ConnectivityException(String message) {
		super(message);
	}
}
