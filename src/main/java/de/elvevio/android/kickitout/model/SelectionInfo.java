package de.elvevio.android.kickitout.model;

import android.content.ContentValues;

/** A player placed on a field position in a saved selection. */
public class SelectionInfo {
	private int playerId;
	private double x;
	private double y;

	public SelectionInfo(int playerId, double x, double y) {
		this.playerId = playerId;
		this.x = x;
		this.y = y;
	}

	public int getPlayerId() {
		return playerId;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/** the row of the selection table for this entry */
	public ContentValues getAsContentValues(int selectionKey) {
		ContentValues cv = new ContentValues();
		cv.put("selection", selectionKey);
		cv.put("playerId", playerId);
		cv.put("x", (float) x);
		cv.put("y", (float) y);
		return cv;
	}
}
