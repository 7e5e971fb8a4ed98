/*
 * Records statistics in Paper books named per club and per series, "Stats<club>-<name>", where a
 * null or "career" club uses plain "Stats". Each book holds a rolling float list under "list",
 * which is read back as graph points, plus single values keyed by day number.
 */
package de.elvevio.android.storage;

import android.content.Context;
import android.util.Log;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.Arrays;

import com.jjoe64.graphview.series.DataPoint;

public class StatisticsStorage {
	
	private final Context context;
	private final String book;
	
	public StatisticsStorage(Context context, String clubName) {
		this.context = context;
		Paper.init(context);
		if (clubName == null || clubName.equalsIgnoreCase("career")) {
			book = "Stats";
		} else {
			book = "Stats" + clubName;
		}
	}
	
	private Book getBookFor(String name) {
		return Paper.book(book + "-" + name);
	}
	
	/**
	 * Appends the value and drops the oldest entries so that at most limit remain; with limit 3,
	 * [a,b,c] becomes [b,c] and then [b,c,value].
	 */
	public void appendToListWithLimit(String name, float value, int limit) {
		Log.i("KiO", "appending stats: " + name + ", value " + value);
		synchronized (getBookFor(name)) {
			float[] read = getBookFor(name).read("list", new float[0]);
			if (read.length == 0) {
				read = new float[] {value};
				getBookFor(name).write("list", read);
			} else {
				if (read.length >= limit) {
					read = Arrays.copyOfRange(read, 1, limit);
				}
				float[] newList = Arrays.copyOf(read, read.length + 1);
				newList[newList.length - 1] = value;
				getBookFor(name).write("list", newList);
			}
		}
	}
	
	public void clearSeries(String name) {
		getBookFor(name).write("list", new float[0]);
	}
	
	/**
	 * Each point takes the list index as x and the stored value as y.
	 */
	public DataPoint[] readAsDataPoints(String name) {
		float[] ff = readList(name);
		DataPoint[] result = new DataPoint[ff.length];
		for (int i = 0; i < ff.length; i++) {
			Float f = ff[i];
			if (f != null) {
				result[i] = new DataPoint(i, f);
			} else {
				result[i] = new DataPoint(i, 0.0);
			}
		}
		return result;
	}
	public float[] readList(String name) {
		return getBookFor(name).read("list", new float[0]);
	}
	
	public void write(String name, int day, float value) {
		Log.i("KiO", "writing stats: " + name + ", day " + day + ", value " + value);
		// Day values sit under their own keys next to "list", so readList never returns them.
		getBookFor(name).write(Integer.toString(day), value);
	}
	
}
