/*
 * Runs under Robolectric and checks the resources the app ships. Every layout constant in R.layout
 * must inflate in a themed context. Every GUITools constant starting with PET_ needs a matching
 * description string. The widget layout must work as RemoteViews. The first two tests collect each
 * failure instead of stopping at the first one, then assert that the list is empty, so the message
 * names all failures at once.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import de.elvevio.android.tools.GUITools;

/** Every layout of the app inflates, with the view classes its XML names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	private Context themed() {
		// Wrapping the application in R.style.AppTheme gives inflated views the theme attributes
		// their XML may refer to.
		return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		Context ctx = themed();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		List<String> failed = new ArrayList<>();
		for (Field f : R.layout.class.getFields()) {
			// R.layout fields are static int constants, so getInt(null) reads each layout's
			// resource id.
			int id = f.getInt(null);
			try {
				if (f.getName().equals("fbspinner")) {
					// a <merge> layout: FBSpinner inflates it into itself
					inflater.inflate(id, new LinearLayout(ctx), true);
				} else {
					// A parent is passed without attaching, so the root's layout params are
					// resolved and the view is only returned.
					assertNotNull(inflater.inflate(id, new FrameLayout(ctx), false));
				}
			} catch (Throwable e) {
				Throwable c = e;
				while (c.getCause() != null) c = c.getCause();
				failed.add(f.getName() + ": " + c);
			}
		}
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	/** the inventory describes an item by the string "<type>_descr" and shows that name where there is none */
	@Test
	public void everyItemTypeHasADescription() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		List<String> missing = new ArrayList<>();
		for (Field f : GUITools.class.getFields()) {
			if (!f.getName().startsWith("PET_")) continue;
			// A hypothetical value "Foo Bar" becomes the key "foo_bar_descr".
			String key = ((String) f.get(null)).toLowerCase().replace(' ', '_') + "_descr";
			// getIdentifier answers 0 when no string of that name exists.
			if (ctx.getResources().getIdentifier(key, "string", ctx.getPackageName()) == 0) missing.add(key);
		}
		assertEquals(missing.toString(), 0, missing.size());
	}

	@Test
	public void widgetLayoutIsRemoteViews() {
		Context ctx = themed();
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.kiowidget);
		views.setTextViewText(R.id.teamname, "Team");
		// apply builds real views from the layout and replays the set text; the lookup proves the
		// ticker exists in the result.
		assertNotNull(views.apply(ctx, new FrameLayout(ctx)).findViewById(R.id.newsticker));
	}
}
