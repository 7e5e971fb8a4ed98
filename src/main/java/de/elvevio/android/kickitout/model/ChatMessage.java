package de.elvevio.android.kickitout.model;

/** A chat line, read by Gson from the server's JSON (field names are the JSON keys). */
public class ChatMessage {
	private int senderId;
	private String nickname;
	private String clan;
	private String message;
	private long timestamp;

	public int getSenderId() {
		return senderId;
	}

	public String getNickname() {
		return nickname;
	}

	/** the nickname followed by " [clan]" for clan members */
	public String getNicknameWithClan() {
		return clan == null || clan.isEmpty() ? nickname : nickname + " [" + clan + "]";
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
