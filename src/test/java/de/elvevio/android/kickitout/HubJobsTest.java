package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.LandscapeTextureView;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's main hub (MainMenuActivity) as the start screen opens it for a registered team: its
 * header and pages, the popup menu with its gated entries, the small info dialogs and leaving the
 * game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class HubJobsTest extends AppTestBase {

	/** the start screen of a device that stores this team's login token, and the hub it opens */
	private static ActivityController<MainMenuActivity> startHub(String name) throws InterruptedException {
		KickitoutActivity start = open(KickitoutActivity.class);
		Intent next = nextStartedActivity(start, 15000);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainMenuActivity> hub = Robolectric.buildActivity(MainMenuActivity.class, next).setup();
		MainMenuActivity main = hub.get();
		assertTrue(waitFor(() -> main.getTeam() != null && main.findViewById(R.id.moreMenu).hasOnClickListeners(), 15000));
		assertEquals(name, main.getTeam().getName());
		return hub;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void dashboardShowsTheTeamAndSwipesThroughItsPages() throws Exception {
		String token = registerAndLogIn("Hub Dashboard");
		ActivityController<MainMenuActivity> hub = startHub("Hub Dashboard");
		MainMenuActivity main = hub.get();
		Team onServer = team(token);
		View header = main.getWindow().getDecorView();
		// the header is filled on the UI thread once the team has loaded
		assertTrue(waitFor(() -> "Hub Dashboard".equals(text(header, R.id.TextViewMainMenuYourTeam)), 15000));
		assertEquals(GUITools.formatPrice(onServer.getCash()), text(header, R.id.TextViewMainMenuCash));

		// It opens on the landscape with its buildings and the bar of menu icons.
		ViewGroup content = main.findViewById(R.id.content);
		assertTrue(((ViewGroup) content.findViewById(R.id.landscape)).getChildAt(0) instanceof LandscapeTextureView);
		assertTrue(((ViewGroup) main.findViewById(R.id.hmenu)).getChildCount() > 20);

		main.right2left(content);
		assertTrue(waitFor(() -> content.findViewById(R.id.ScrollViewMain) != null
				&& text(content, R.id.TextViewNews).contains("Hub Dashboard"), 5000));
		assertTrue(((ViewGroup) ((ViewGroup) content.findViewById(R.id.container)).getChildAt(0)).getChildCount() > 0);

		main.right2left(content);
		assertTrue(waitFor(() -> content.findViewById(R.id.newscontent) != null
				&& ((ViewGroup) content.findViewById(R.id.newscontent)).getChildCount() > 0, 5000));
		assertTrue(text(content.findViewById(R.id.newscontent), R.id.news).contains("Hub Dashboard"));

		// The pages wrap around to the pager, whose first page lists the coach's actions; it stays
		// when the hub is shown again.
		main.right2left(content);
		assertTrue(waitFor(() -> content.findViewById(R.id.coach_actions) != null
				&& ((ListView) content.findViewById(R.id.coach_actions)).getAdapter().getCount() > 0, 5000));
		hub.pause().resume();
		waitFor(() -> false, 2000);
		assertNotNull(content.findViewById(R.id.coach_actions));
	}

	@Test
	public void aBuildingOnTheLandscapeOpensItsScreen() throws Exception {
		registerAndLogIn("Hub Builders");
		MainMenuActivity main = startHub("Hub Builders").get();
		LandscapeTextureView landscape = (LandscapeTextureView) ((ViewGroup) main.findViewById(R.id.landscape)).getChildAt(0);
		// Robolectric gives a TextureView no surface; the test hands the view a frame of its laid-out size.
		Bitmap frame = Bitmap.createBitmap(landscape.getWidth(), landscape.getHeight(), Bitmap.Config.ARGB_8888);
		ReflectionHelpers.callInstanceMethod(landscape, "doDraw", ClassParameter.from(Canvas.class, new Canvas(frame)));
		// the training field lies at the left, 2.5 to 5.9 landscape units (a tenth of the width) down
		float unit = landscape.getWidth() / 10f;
		landscape.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1.7f * unit, 4.2f * unit, 0));
		assertEquals(TrainingActivity.class.getName(), nextStartedActivity(main, 3000).getComponent().getClassName());
	}

	@Test
	public void popupMenuOpensEachScreenAndSendsMissingItemsToTheShop() throws Exception {
		registerAndLogIn("Hub Navigators");
		MainMenuActivity main = startHub("Hub Navigators").get();

		List<Integer> gated = new ArrayList<>();
		for (PopupMenuEntry entry : new MainMenuManager().getEntries()) {
			Dialog before = ShadowDialog.getLatestDialog();
			popupMenuButton(main, entry.getId()).performClick();
			Intent[] next = new Intent[1];
			assertTrue(waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
					|| ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.PopupTable) == null, 3000));
			if (next[0] != null) {
				assertEquals(entry.getActivityClass().getName(), next[0].getComponent().getClassName());
			} else {
				gated.add(entry.getId());
				ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOkay).performClick();
				Intent shop = nextStartedActivity(main, 3000);
				assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
			}
		}
		// A new team has a coach and a training field, but no academy, scout or archivist.
		assertEquals(List.of(R.string.academy, R.string.scout, R.string.stats), gated);

		// Once the team has a scout, the next start lets the Scout entry open the scout list.
		world.giveItem("Hub Navigators", "Scout", 1);
		MainMenuActivity again = startHub("Hub Navigators").get();
		popupMenuButton(again, R.string.scout).performClick();
		assertEquals(ScoutListActivity.class.getName(), nextStartedActivity(again, 3000).getComponent().getClassName());
	}

	@Test
	public void infoBoxesOfTheHeaderOpenTheirDialogsAndScreens() throws Exception {
		registerAndLogIn("Hub Readers");
		MainMenuActivity main = startHub("Hub Readers").get();

		main.findViewById(R.id.TextViewMainMenuLevel).performClick();
		Dialog level = dialogWith(R.id.LevelupProgress);
		assertEquals(main.getTeam().calcNextLevelProgress(), ((ProgressBar) level.findViewById(R.id.LevelupProgress)).getProgress());

		main.findViewById(R.id.infobox_morale).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != level, 15000));
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.layout_root), R.id.text).contains(main.getString(R.string.help_morale)));

		main.findViewById(R.id.TextViewMainMenuIcu).performClick();
		assertEquals(PromotionActivity.class.getName(), nextStartedActivity(main, 2000).getComponent().getClassName());

		// The news ticker of the icon page leads to the newspaper.
		ViewGroup content = main.findViewById(R.id.content);
		main.right2left(content);
		assertTrue(waitFor(() -> content.findViewById(R.id.TextViewNews) != null, 15000));
		content.findViewById(R.id.TextViewNews).performClick();
		assertTrue(waitFor(() -> content.findViewById(R.id.newscontent) != null, 15000));
	}

	@Test
	public void backAsksBeforeLeavingTheGame() throws Exception {
		registerAndLogIn("Hub Leavers");
		MainMenuActivity main = startHub("Hub Leavers").get();

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.info_finish), text(ask.findViewById(R.id.layout_root), R.id.text));
		ask.findViewById(R.id.ButtonN).performClick();
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonY).performClick();
		assertTrue(main.isFinishing());
		assertTrue(KickItOutApplication.getInstance().getEventListener().isSleeping());
	}
}
