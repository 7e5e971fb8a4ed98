package de.elvevio.android.kickitout.model;

import java.util.function.IntSupplier;

/** A menu entry whose icon is chosen each time it is shown. */
public class DynamicPopupMenuEntry extends PopupMenuEntry {
	private final IntSupplier icon;

	public DynamicPopupMenuEntry(int textResId, Class<?> activityClass, IntSupplier icon) {
		super(textResId, 0, activityClass);
		this.icon = icon;
	}

	@Override
	public int getIconId() {
		return icon.getAsInt();
	}
}
