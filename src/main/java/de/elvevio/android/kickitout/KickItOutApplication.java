/*
 * Holds process-wide app state and helpers: version, UI language, a holiday flag, a lazily created
 * event listener, and status-bar notifications, sounds and vibration gated by shared preferences.
 * onCreate registers the framework-created object as the static instance and fills version and
 * language, so later getInstance calls return it. A notification is built by combining a wearable
 * extension using the cached background bitmap with a content intent from makeStatusBarIntent. A
 * sound is added when allowed, a channel is set on Android 8 and later, and the notification is
 * posted under the intent id. Low-memory and terminate callbacks free the team cache and stop the
 * event listener.
 */
package de.elvevio.android.kickitout;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.PollingEventListener;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.tools.GUITools;

import java.util.Calendar;
import java.util.Locale;

public class KickItOutApplication extends Application {

	/**
	 * Duration in milliseconds passed to the vibrator by vibrate().
	 */
	private static final long BEFORE_MATCH_VIBRATE_MS = 222;

	private static final int PROD_SIGNATURE_HASHVALUE = -451783971;

	public static final String LOG_TAG = "KiO";
	private static final String NOTIFICATION_CHANNEL = "kio";
	public static final String LOG_TAG_TIMING = LOG_TAG+"Timing";
	public static final String PREFS_NAME = "KickItOutPrefs";
	public static final int LOGIN_TOKEN_LENGTH = 24;

	// Application mode codes
	public static final int GET_LEAGUES_MODE_UPCOMING = 0;
	public static final int GET_LEAGUES_MODE_MY = 2;
	public static final int GET_LEAGUECUPS_MODE_MY = 4;

	public static final String GOOGLE_PLAY_URI = "market://search?q=pname:de.elvevio.android.kickitout";

	/**
	 * SINGLETON STUFF
	 *
	 */
	private static KickItOutApplication instance = null;



	// VERSION STUFF
	private int clientVersionCode;
	private String clientVersionName;

	/**
	 * Default language, replaced in onCreate only by a two-letter device language code.
	 */
	private String language = "en";

	/**
	 * Boxed so null means not decided yet; isDebugVersion fills it on first use.
	 */
	private Boolean debugVersion = null;

	private LocationManager locationManager;
	/**
	 * Bound to the looper of the thread that constructs the application, so runnables posted by
	 * showConnectivityWarningUsingHandler run on that thread.
	 */
	private Handler handler = new Handler();
	private boolean isXmas = false;


	public static final int NM_LISTENER = 1234;
	public static final int NM_NOTIF = 548945;



	public KickItOutApplication() {


		Calendar cal = Calendar.getInstance();

		// Checked once at construction against the device calendar: true for 23 to 26 December
		// inclusive, e.g. 22 December gives false and 26 December gives true, and the flag does
		// not change while the process lives.
		if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) >= 23 && cal.get(Calendar.DAY_OF_MONTH) <= 26) {
			isXmas = true;
		}


	}

	public int getClientVersionCode() {
		// Zero means not gathered yet, so the first call fills both version fields.
		if (clientVersionCode==0) gatherVersion();
		return clientVersionCode;
	}

	public String getClientVersionName() {
		if (TextUtils.isEmpty(clientVersionName)) gatherVersion();

		return clientVersionName;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Returns the instance stored by onCreate; if called before that, a new object is built and
	 * stored, and onCreate later overwrites it.
	 */
	public static KickItOutApplication getInstance() {
		if (instance == null) {
			instance = new KickItOutApplication();
		}
		return instance;
	}

	/**
	 * Used heap in bytes is totalMemory minus freeMemory, e.g. 64 MB total and 20 MB free give 44
	 * MB; -1 is returned if reading fails.
	 */
	public static long getUsedMemorySize() {

		long freeSize = 0L;
		long totalSize = 0L;
		long usedSize = -1L;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			usedSize = totalSize - freeSize;
		} catch (Exception e) {
		}
		return usedSize;
	}

	private Bitmap wearableBackground;

	/**
	 * Decoded once and cached, so every notification reuses the same bitmap.
	 */
	private Bitmap getWearablebackground() {

		if (wearableBackground==null) {
			wearableBackground = ((BitmapDrawable)getResources().getDrawable(R.drawable.bg_wearable)).getBitmap();
		}
		return wearableBackground;
	}

	public static boolean hasLowHeap() {
		Runtime info = Runtime.getRuntime();
		// Integer division truncates to whole megabytes, so 32.9 MB counts as 32 and reports low
		// heap, while 33.1 MB does not.
		long f = info.maxMemory() / 1024 / 1024;
		return f<=32;
	}

	private PendingIntent makeStatusBarIntent(Class<?> activityClass, int intentId, String intentCommand) {
		// Use the PendingIntent to set the component name to fire off
		Intent i = new Intent(this, activityClass)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
		.putExtra("id", intentId)
		.putExtra("command", intentCommand);

		// The intent id is the request code, so each id keeps its own PendingIntent, and with
		// FLAG_UPDATE_CURRENT the latest extras replace earlier ones for the same id.
		PendingIntent pi = PendingIntent.getActivity(this, intentId,i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return pi;
	}

	public void displayStatusBarNotification(Class<?> activityClass, int id, int resTextId, int intentId, int soundResId) {
		// Shortcut where the text resource becomes the status line, the command is empty and time
		// 0 means now.
		displayStatusBarNotification(activityClass, id, getText(resTextId).toString(), "",  intentId, soundResId, 0l);
	}

	public void displayStatusBarNotification(Class<?> activityClass, int id, String title, String text, int intentId, int soundResId, long time) {

		// Zero is the marker for the current time.
		if (time==0) {
			time = System.currentTimeMillis();
		}

		// The id is used both as the wearable content icon and as the small icon, so it must be a
		// drawable resource.
		NotificationCompat.WearableExtender wex = new NotificationCompat.WearableExtender()
				.setContentIcon(id)
				.setHintHideIcon(true)
				.setBackground(getWearablebackground());

			Log.i(LOG_TAG, "creating notification...");

		// The title is shown as content text under the app name; the text argument only travels as
		// the intent's "command" extra.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(id)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(title)
				.setWhen(time)
				.extend(wex)
				.setContentIntent(makeStatusBarIntent(activityClass,intentId, text));

		// A sound is attached only for a positive resource id and when the SOUND preference is on.
		if (soundResId>0 && withSound()) {

			Uri uri = Uri.parse("android.resource://de.elvevio.android.kickitout/" + soundResId);
			builder.setSound(uri);
		}

		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		// Since Android 8 a notification is shown only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so this runs on every call.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(NOTIFICATION_CHANNEL);
		}
		// The intent id is also the notification id, so a later notification with the same intent
		// id replaces the one shown.
		manager.notify(intentId, builder.build());
	}


	public String getAndroidId() {
		String androidId = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Falls back to a fixed marker when no Android id is available.
		if (androidId==null) androidId="emu";
		return androidId;
	}

	private EventListener eventListener;

	/**
	 * Synchronized so concurrent first callers share one listener instead of each creating one.
	 */
	public synchronized EventListener getEventListener() {

		if (eventListener==null) {
			renewEventListener();
		}
		return eventListener;
	}

	public String getLanguage() {
		return language;
	}
	
	public long getMaxMem() {
		return Runtime.getRuntime().maxMemory();
	}

	public boolean hasWearable() {
		return false;
	}

	public synchronized boolean isDebugVersion() {

		if (debugVersion==null) {
			debugVersion = false;
		}
		return debugVersion;
	}

	public boolean isDebuggable() {
		// Reads the debuggable flag the package was built with.
		return ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}

	public boolean isXmas() {
		return isXmas;
	}

	private void gatherVersion() {
		// Fixed values; debuggable builds get a "d" suffix on the name.
		clientVersionCode = 24143;
		clientVersionName = "2024.14c";
		if (isDebuggable()) {
			clientVersionName += "d";
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(LOG_TAG, "creating KickItOutApplication");
        // Registered before anything else so any getInstance call during the rest of startup
        // returns this object.
        instance = this;
        gatherVersion();
		Locale localeUnparsed = getContext().getResources().getConfiguration().locale;
		String localeString = localeUnparsed.getLanguage();
		// Only a two-letter language code is taken; otherwise the default is kept.
		if (localeString.length() == 2) {
			language = localeString.toLowerCase();
		}
		int androidVersion = Build.VERSION.SDK_INT;

		Log.i(LOG_TAG, "init complete, version="+clientVersionCode + ", language=" + localeString + ", " + (isDebugVersion() ? "debug" : "live") + ", game="+"kio"+", server address: "+ URLSettings.BASE_URL);
		Log.i(LOG_TAG, "system info: Android API Version " + androidVersion + " " + Build.VERSION.CODENAME + ", Bitmap config: " + GUITools.preferredBitmapOptions() + ", max memory: " + (Runtime.getRuntime().maxMemory()/1024) + "K, "
				+ (getResources().getBoolean(R.bool.amazon) ? "isAmazon" : "")+(getResources().getBoolean(R.bool.google) ? "isGoogle" : "")+(getResources().getBoolean(R.bool.samsung) ? "isSamsung" : "")
				+", scaling factor: "+GUITools.calcScalingFactor());

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(LOG_TAG, "low memory, clearing caches...");
		// Frees cached team data to give memory back.
		TeamsCache.getInstance().freeMem();
	}

	@Override
	public void onTerminate() {
		Log.d(LOG_TAG, "app is being terminated");
		// Stops the listener only if one was ever created.
		if (eventListener!=null) eventListener.stopListening();
		super.onTerminate();
	}

	public void playSound(int soundId) {
		// Plays only when the SOUND preference is on; it defaults to off.
		if (
				getSharedPreferences(PREFS_NAME, 0).getBoolean("SOUND", false)
				) {

			// create can return null; the exception that follows is caught, and the null check
			// then skips release.
			MediaPlayer mp = MediaPlayer.create(this, soundId);
			try {
				// Each call gets its own player, released once playback completes.
				mp.setOnCompletionListener(MediaPlayer::release);
				if (mp.isPlaying()) {
					mp.pause();
				}
				mp.seekTo(0);
				mp.start();
			} catch (Exception e) {
				// Oh well. no sound.
				if (mp != null) mp.release();
			}
		}
	}

	/**
	 * Replaces the held listener with a new polling one; getEventListener returns it from then on.
	 */
	public void renewEventListener() {
		eventListener = new PollingEventListener();
	}

	public void showConnectivityWarningUsingHandler() {
		// Posting lets any thread, including background workers, show the toast.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), R.string.warn_network, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public void vibrate() {
		// Unlike the sound preference, this one defaults to on.
		if (getSharedPreferences(PREFS_NAME, 0).getBoolean("VIBRATE_BEFORE_MATCH", true)) {
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator.hasVibrator()) {
				vibrator.vibrate(BEFORE_MATCH_VIBRATE_MS);
			}
		}
	}

	public boolean withSound() {
		return getSharedPreferences(PREFS_NAME, 0).getBoolean("SOUND", false);
	}
}
