/*
 * Tracks how far the user has got through the tutorial and tells screens which tutorial text or
 * target button comes next. On construction it reads an integer progress value from
 * SharedPreferences and uses Gson to parse the list of TutorialDescriptor entries from the asset
 * config-tutorial.json. Each lookup takes the first descriptor whose progress equals the current
 * value. It returns a resource id only if the caller's simple class name matches that descriptor,
 * and 0 otherwise. Advancing or resetting progress commits the new value straight back to
 * preferences.
 */
package de.elvevio.android.tools;

import com.google.gson.Gson;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class TutorialManager {
	private static final String SETTINGS_KEY_PROGRESS = "PROGRESS";
	private static final String SETTINGS_TUTORIAL_PREFIX = "TUTORIAL_TEST_";
	private static final String LOG_TAG = "KiO/TutorialMgr";
	protected List<TutorialDescriptor> tutorial;
	/**
	 * Created lazily; the Context passed on the first getInstance call is the one kept for all
	 * later calls.
	 */
	private static TutorialManager instance;
	private int progress = 0;
	private final String fileName = "config-tutorial.json";
	
	private Context mContext;
	
	public static TutorialManager getInstance(Context context) {
		if (instance == null) {
			instance = new TutorialManager(context);
		}
		return instance;
	}

	/**
	 * Throws IllegalStateException if the asset cannot be opened or read, so a missing config file
	 * fails at construction.
	 */
	public TutorialManager(Context context) {
		mContext = context;

		// read progress from shared preferences
		final SharedPreferences preferences = mContext.getSharedPreferences(constructSettingsName(), Context.MODE_PRIVATE);
		this.progress = preferences.getInt(SETTINGS_KEY_PROGRESS, 0);
		Log.d(LOG_TAG,
				"read tutorial progress from settings for " + constructSettingsName() + ": " + Integer.toString(progress));

		// load the tutorial definition list from json
		try (final InputStream assetInputStream = mContext.getAssets().open(fileName)) {
			this.load(assetInputStream);
			Log.d(LOG_TAG, "read tutorial with " + this.tutorial.size() + " entries");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when no descriptor has the current progress, for example once progress passes
	 * the highest value in the file, and callers then return 0. If two descriptors share a
	 * progress value, only the first in file order is ever used.
	 */
	private TutorialDescriptor getNextTutorialDescriptor() {
		TutorialDescriptor result = null;

		// get first tutorial from list with a matching progress
		for (final TutorialDescriptor tutorialDescriptor : this.tutorial) {
			if (tutorialDescriptor.getProgress() == this.progress) {
				result = tutorialDescriptor;
				break;
			}
		}
		
		return result;
	}
	
	private String constructSettingsName() {
		// The preferences file name depends on the package of the context's class, so contexts
		// from different packages read and write separate progress values.
		return SETTINGS_TUTORIAL_PREFIX + mContext.getClass().getPackage().getName();
	}

	private void load(final InputStream in) {
		final Gson gson = new Gson();

		final TutorialDescriptor[] descriptors = (TutorialDescriptor[]) gson.fromJson(new InputStreamReader(in),
				TutorialDescriptor[].class);

		this.tutorial = Arrays.asList(descriptors);
	}

	private void saveProgressState() {
		final SharedPreferences preferences = mContext.getSharedPreferences(constructSettingsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SETTINGS_KEY_PROGRESS, progress);
		// commit writes synchronously, so the new value is stored before the method returns.
		editor.commit();

		Log.d(LOG_TAG,
				"saved progress for " + constructSettingsName() + ": " + Integer.toString(progress));
	}

	public void doTutorialProgress() {
		// Progress has no upper bound; once it passes every descriptor, no tutorial matches.
		this.progress++;
		this.saveProgressState();
	}
	
	public int getNextTutorialResourceIdForActivity(Activity activity) {
		TutorialDescriptor nextTutorialDescriptor = this.getNextTutorialDescriptor();
		
		if (nextTutorialDescriptor == null) {
			Log.d(LOG_TAG,
					"no next tutorial for " + activity.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress));
			return 0;
		}
		
		// Matches the simple class name against the descriptor's filter. The string name is then
		// resolved with getIdentifier in the activity's package, which yields 0 if no such string
		// exists.
		if (activity.getClass().getSimpleName().equals(nextTutorialDescriptor.getFilter())) {
			final String packageName = activity.getPackageName();
			Log.d(LOG_TAG,
					"next tutorial for " + activity.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress) 
					+ ": " + nextTutorialDescriptor.getContentResourceId());
			
			// get id for resource
			int resourceId = mContext.getResources().getIdentifier(nextTutorialDescriptor.getContentResourceId(), "string", packageName);
			return resourceId;
		}

		return 0;
	}

	public int getProgress() {
		return this.progress;
	}

	public void resetProgress() {
		this.progress = 0;
		this.saveProgressState();
	}
	
	/** returns the string resource id of the next tutorial if it belongs to the given fragment, otherwise 0 */
	public int getNextTutorialResourceIdForFragment(Fragment fragment) {
		TutorialDescriptor nextTutorialDescriptor = this.getNextTutorialDescriptor();
		
		if (nextTutorialDescriptor == null) {
			Log.d(LOG_TAG,
					"no next tutorial for " + fragment.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress));
			return 0;
		}
		
		// Fragments are matched on the descriptor's fragment value rather than its filter, and the
		// string is looked up in the fixed package de.elvevio.android.kickitout.
		if (fragment.getClass().getSimpleName().equals(nextTutorialDescriptor.getFragment())) {
			final String packageName = fragment.getClass().getPackage().getName();
			Log.d(LOG_TAG,
					"next tutorial for " + fragment.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress) 
					+ ": " + nextTutorialDescriptor.getContentResourceId());
			
			// get id for resource
			int resourceId = this.mContext.getResources().getIdentifier(nextTutorialDescriptor.getContentResourceId(), "string", "de.elvevio.android.kickitout");
			return resourceId;
		}

		return 0;
	}

	public int getNextTutorialTargetButtonIdForActivity(Activity activity) {
		TutorialDescriptor nextTutorialDescriptor = this.getNextTutorialDescriptor();
		
		if (nextTutorialDescriptor == null) {
			Log.d(LOG_TAG,
					"no next tutorial for " + activity.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress));
			return 0;
		}
		
		if (activity.getClass().getSimpleName().equals(nextTutorialDescriptor.getFilter())) {
			final String packageName = activity.getPackageName();
			Log.d(LOG_TAG,
					"next tutorial target button for " + activity.getClass().getSimpleName() 
					+ ", progress=" + Integer.toString(progress) 
					+ ": " + nextTutorialDescriptor.getTargetButton());
			
			// get id for resource
			final int resourceId = mContext.getResources().getIdentifier(nextTutorialDescriptor.getTargetButton(), "id", packageName);
			return resourceId;
		}

		return 0;
	}
}
