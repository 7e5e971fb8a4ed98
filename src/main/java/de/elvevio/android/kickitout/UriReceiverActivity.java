/*
 * Turns an incoming view URI into a start of the main screen. onCreate parses the intent's data
 * string. When the host is activate or buddy, it passes the URI's last path segment as an extra to
 * the screen built by createIntent. It then finishes itself, so only the started screen remains.
 */
package de.elvevio.android.kickitout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class UriReceiverActivity extends Activity {


    public UriReceiverActivity() {
    }


    private void activate(String token) {
        Log.d("KiO", "UriReceiverActivity will do activate " + token);

        Intent intent = createIntent();
        intent.putExtra("activate", token);

        startActivity(intent);
    }


    private void addBuddy(String buddyId) {
        Log.d("KiO", "UriReceiverActivity will add buddy " + buddyId);

        Intent intent = createIntent();
        intent.putExtra("buddy", buddyId);

        startActivity(intent);
    }

    private Intent createIntent() {
        // The isTablet resource flag picks TabletActivity instead of MainMenuActivity, so both
        // actions open whichever main screen suits the device.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        Intent intent = new Intent(this, isTablet ? TabletActivity.class : MainMenuActivity.class);
        // The started screen is hidden from recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("KiO", "UriReceiverActivity received " + getIntent().getDataString());

        Uri data = Uri.parse(getIntent().getDataString());

        String host = data.getHost();
        // For a URI whose host is buddy and whose path ends in /42, getLastPathSegment yields
        // "42", which becomes the buddy extra.
        String path = data.getLastPathSegment();

        // The two host checks are independent; a host matching neither starts nothing, and the
        // activity just closes.
        if ("activate".equals(host)) {


            activate(path);

        }

        if ("buddy".equals(host)) {
            addBuddy(path);
        }

        finish();

    }





}
