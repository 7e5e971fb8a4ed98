package de.elvevio.android.kickitout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import kioserver.KioServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host's part only. Starts the game-server stand-in on a free
 * loopback port, points the program at it, launches the app's launcher activity as a phone does,
 * follows the activities it starts until it rests, then saves a picture of the screen it reached and
 * prints the screen's visible text. On the welcome screen it taps "Play now" as a new player does and
 * shows the screen reached; then it launches the app again as the returning player and shows that
 * screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
	private static KioServer server;
	private ActivityController<? extends Activity> front;
	private int shown;

	/** before the application is created, so that its one server setting names the stand-in */
	@BeforeClass
	public static void startServer() {
		server = KioServer.start(0);
		System.setProperty("kio.server.url", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-xhdpi")
	public void phone() throws Exception {
		start("phone");
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi")
	public void tablet() throws Exception {
		start("tablet");
	}

	private void start(String device) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = show(device, follow(launch(launcher)));
		if (screen instanceof WelcomeActivity) {
			// a new player taps "Play now"
			screen.findViewById(R.id.ButtonAutoRegister).performClick();
			show(device, follow(screen));
		}
		// the returning player starts the app again: the same storage, the same server
		show(device, follow(launch(launcher)));
	}

	/** follows the activities that the app starts until it rests for a while; answers the screen it rests on */
	private Activity follow(Activity screen) throws Exception {
		long restingSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - restingSince < 8000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = launch(next);
				restingSince = System.currentTimeMillis();
			}
		}
		return screen;
	}

	/** saves the screen's picture as target/start-&lt;device&gt;-&lt;n&gt;-&lt;screen&gt;.png and prints its visible text */
	private Activity show(String device, Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + device + "-" + ++shown + "-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== " + device + ": " + screen.getClass().getSimpleName() + " (picture: " + png.getAbsolutePath() + ")");
		printText(root);
		return screen;
	}

	/** brings the activity to the front as the host does: the screen before it goes to the back, or away when finished */
	private Activity launch(Intent intent) throws ClassNotFoundException {
		if (front != null) {
			front.pause().stop();
			if (front.get().isFinishing()) front.destroy();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		front = Robolectric.buildActivity(type, intent).setup();
		return front.get();
	}

	private void printText(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
