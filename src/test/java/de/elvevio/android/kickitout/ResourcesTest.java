package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

	@Test
	public void appResourcesAreLinked() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Kick it out", context.getString(R.string.app_name));
	}
}
