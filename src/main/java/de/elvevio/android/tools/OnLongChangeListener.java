/*
 * Callback that is handed one new long value.
 */
package de.elvevio.android.tools;

public interface OnLongChangeListener {
	void onChangeLong(long value);
}
