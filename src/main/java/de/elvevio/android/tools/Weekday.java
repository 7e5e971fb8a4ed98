package de.elvevio.android.tools;

/**
 * Days of the week, numbered from 1 (Monday) to 7 (Sunday) as in GUITools.getWeekdayCalRes and
 * KngCalendar.calcWeekday.
 */
public enum Weekday {
	MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

	public static Weekday byOrdinal(int weekday) {
		return values()[weekday - 1];
	}
}
