package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.game.EventType;

/** An event passed to the screens (and queued by Paper), shaped like android.os.Message. */
public class Message {
	public EventType what;
	public int arg1;
	public int arg2;
	public Object obj;

	public Message(EventType what) {
		this.what = what;
	}

	public Message(EventType what, int arg1) {
		this.what = what;
		this.arg1 = arg1;
	}

	public Message(EventType what, int arg1, Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.obj = obj;
	}

	public Message(EventType what, String data) {
		this.what = what;
		this.obj = data;
	}
}
