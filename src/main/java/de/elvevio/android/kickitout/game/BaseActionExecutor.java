package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.BaseKickitoutActivity;

/**
 * Base of the executors that run server actions on the activity's background executor.
 */
public abstract class BaseActionExecutor {

	protected BaseKickitoutActivity activity;

	public BaseActionExecutor(BaseKickitoutActivity activity) {
		this.activity = activity;
	}
}
