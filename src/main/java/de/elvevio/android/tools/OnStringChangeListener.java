/*
 * Callback that is handed one new string value.
 */
package de.elvevio.android.tools;

public interface OnStringChangeListener {
	void onChangeString(String value);
}
