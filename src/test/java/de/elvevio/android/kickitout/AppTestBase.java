package de.elvevio.android.kickitout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.webservice.ServerTestBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Screen tests: the server stand-in runs for the test class (see ServerTestBase); these helpers
 * let the main looper run while the program's background threads talk to it, and follow the
 * activities that a screen starts, as the host would.
 */
public abstract class AppTestBase extends ServerTestBase {

	/**
	 * registers a team through the client and stores its login token, as a registration does; the
	 * app's holders outlive a test, so the team and squad of an earlier test are forgotten
	 */
	protected static String registerAndLogIn(String name) {
		String token = register(name);
		LoginTokenProvider.saveLoginToken(token);
		MyTeamHolder.getInstance().clear();
		MyTeamHolder.getInstance().expire();
		MyPlayersHolder.getInstance().expire();
		CachedInventory.getInstance().updateInventoryFromServer();
		return token;
	}

	/** creates, starts and resumes the activity that the intent names */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** the next activity that the program started, waiting for background threads */
	protected static Intent nextStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (found[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		return found[0];
	}

	/** runs the main looper while background threads talk to the server, until the condition holds */
	protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * the innermost view group under the view that holds a view with the id textViewId showing
	 * this text and a view with the id otherId (a row or icon and its button)
	 */
	protected static ViewGroup findGroupWithText(View view, int textViewId, String text, int otherId) {
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			ViewGroup found = findGroupWithText(group.getChildAt(i), textViewId, text, otherId);
			if (found != null) return found;
		}
		View label = group.findViewById(textViewId);
		boolean match = label instanceof TextView && text.contentEquals(((TextView) label).getText());
		return match && group.findViewById(otherId) != null ? group : null;
	}
}
