package de.elvevio.android.kickitout.model;

import java.util.Date;
import java.util.Map;

/** A message of the inbox, or one polled event ("subject", "message"). */
public class TeamMessage extends MapStoredEntity {
	private static final long serialVersionUID = 1L;

	public static final String[] KEYS = { "id", "sender", "subject", "message", "tags", "highPrio",
			"sentDate", "readDate" };

	/** UI state of the message row, not a server column */
	private int status;

	public TeamMessage(Map<String, String> values) {
		super(values);
	}

	public long getId() {
		return getLong("id");
	}

	public int getSender() {
		return getInt("sender");
	}

	public String getTags() {
		return get("tags");
	}

	public boolean isHighPrio() {
		return getBoolean("highPrio");
	}

	public Date getSentDate() {
		return getDate("sentDate");
	}

	public Date getReadDate() {
		return getDate("readDate");
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
