/*
 * A RecyclerView adapter with one cell per season day, counted by calendar.getSeasonDays. Cells
 * are plain TextViews, 48 scaled units wide. Binding turns the position into a day number and asks
 * the calendar for the weekday picture and any scheduled match. It asks the activity's team for
 * the current day.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.tools.GUITools;

/**
 * The day strip of the season calendar: one cell per season day with its weekday picture and day
 * number. Days with a scheduled match are marked, today is highlighted. The context must be a
 * BaseKickitoutActivity.
 */
public class KngCalendarAdapter extends RecyclerView.Adapter<KngCalendarAdapter.DayHolder> {

	static class DayHolder extends RecyclerView.ViewHolder {
		final TextView day;

		DayHolder(TextView day) {
			super(day);
			this.day = day;
		}
	}

	private BaseKickitoutActivity activity;
	private final KngCalendar calendar;

	public KngCalendarAdapter(Context context, KngCalendar calendar) {
		this.activity = (BaseKickitoutActivity) context;
		this.calendar = calendar;
	}

	@Override
	public int getItemCount() {
		return calendar.getSeasonDays();
	}

	@Override
	public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView day = new TextView(activity);
		day.setGravity(Gravity.CENTER);
		// The width is scaled by the activity; the height wraps the picture and text.
		day.setLayoutParams(new RecyclerView.LayoutParams(activity.scale(48), ViewGroup.LayoutParams.WRAP_CONTENT));
		return new DayHolder(day);
	}

	@Override
	public void onBindViewHolder(DayHolder holder, int position) {
		// Position 0 is day 1, so day numbers run from 1 to getSeasonDays.
		int day = position + 1;
		holder.day.setCompoundDrawablesWithIntrinsicBounds(0, GUITools.getWeekdayCalRes(KngCalendar.calcWeekday(day)), 0, 0);
		holder.day.setText(Integer.toString(day));
		// With no team, no day is highlighted.
		boolean today = activity.getTeam() != null && activity.getTeam().getDay() == day;
		holder.day.setTextColor(today ? GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT : GUITools.KIO_TEXTCOLOR_INT);
		// Both colour and background are set on every bind, so a recycled cell does not keep the
		// previous day's marking.
		holder.day.setBackgroundResource(calendar.hasAnyScheduledMatchOnDay(day) ? R.color.black_trans2 : R.color.transparent);
	}
}
