/*
 * Callback that is handed a chosen kit, shorts and emblem number together.
 */
package de.elvevio.android.tools;

public interface OnKitChangeListener {
	void onChangeKit(String kit, String shorts, int emblem);
}
