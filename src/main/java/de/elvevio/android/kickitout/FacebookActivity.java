/*
 * Sends the user to a fixed Facebook page and closes itself right away, using the Facebook app's
 * facewebmodal link when that app is installed and enabled, else the plain web address.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class FacebookActivity extends BaseKickitoutActivity {

	public static Intent newFacebookIntent(PackageManager pm, String url) {

		Uri uri = Uri.parse(url);
		try {

			// A missing package throws NameNotFoundException, which is ignored so the https URI
			// stays; a disabled app keeps it too.
			boolean facebookAppFound = pm.getApplicationInfo("com.facebook.katana", 0)
					.enabled;
			if (facebookAppFound)
				uri = Uri.parse("fb://facewebmodal/f?href=" + url);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = newFacebookIntent(getPackageManager(),
				"https://www.facebook.com/SampleSoccerPage");
		startActivity(intent);
		finish();
	}

}
