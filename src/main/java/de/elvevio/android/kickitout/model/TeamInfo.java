package de.elvevio.android.kickitout.model;

/** One entry of the team-info ticker: the object it is about, its text and its priority. */
public class TeamInfo {
	private final Object object;
	private final String text;
	private final long opt;
	private final int priority;

	public TeamInfo(Object object, String text, int priority) {
		this(object, text, 0, priority);
	}

	public TeamInfo(Object object, String text, long opt, int priority) {
		this.object = object;
		this.text = text;
		this.opt = opt;
		this.priority = priority;
	}

	public Object getObject() {
		return object;
	}

	public String getText() {
		return text;
	}

	public long getOpt() {
		return opt;
	}

	public int getPriority() {
		return priority;
	}
}
