package de.elvevio.android.tools;

/**
 * One tutorial step, read by Gson from the tutorial JSON: shown at the given progress on the
 * activity named by filter or the fragment named by fragment.
 */
public class TutorialDescriptor {
	private int progress;
	private String filter;
	private String fragment;
	private String contentResourceId;
	private String targetButton;

	public int getProgress() {
		return progress;
	}

	public String getFilter() {
		return filter;
	}

	public String getFragment() {
		return fragment;
	}

	public String getContentResourceId() {
		return contentResourceId;
	}

	public String getTargetButton() {
		return targetButton;
	}
}
