/*
 * Holds a menu entry's resource ids and its target screen class; the base icon is fixed at
 * construction, while the active and disabled icons start equal to it and can be replaced by
 * chained setters.
 */
package de.elvevio.android.kickitout.model;

/** An entry of the main menu: text, icons and the screen it opens. */
public class PopupMenuEntry {
	private final int id;
	private final int iconId;
	private final int buttonId;
	private final Class<?> activityClass;
	private int activeIconId;
	private int disabledIconId;

	public PopupMenuEntry(int textResId, int iconResId, Class<?> activityClass) {
		// Uses button view id 0 when none is given.
		this(textResId, iconResId, 0, activityClass);
	}

	public PopupMenuEntry(int textResId, int iconResId, int buttonViewId, Class<?> activityClass) {
		this.id = textResId;
		this.iconId = iconResId;
		this.buttonId = buttonViewId;
		this.activityClass = activityClass;
		this.activeIconId = iconResId;
		this.disabledIconId = iconResId;
	}

	public int getId() {
		return id;
	}

	public int getIconId() {
		return iconId;
	}

	public int getButtonId() {
		return buttonId;
	}

	public Class<?> getActivityClass() {
		return activityClass;
	}

	public int getActiveIconId() {
		return activeIconId;
	}

	/**
	 * Returns this so that the icon setters can be chained right after the constructor.
	 */
	public PopupMenuEntry setActiveIconId(int activeIconId) {
		this.activeIconId = activeIconId;
		return this;
	}

	public int getDisabledIconId() {
		return disabledIconId;
	}

	public PopupMenuEntry setDisabledIconId(int disabledIconId) {
		this.disabledIconId = disabledIconId;
		return this;
	}

	/**
	 * Always null here; a subclass may override it to supply an extra value.
	 */
	public String getExtra() {
		return null;
	}
}
