/*
 * Terms screen that sends the user's acceptance to the server. The screen is locked to landscape
 * on tablets and to portrait on other devices. One click listener serves the accept button and
 * both checkboxes. Accepting calls the webservice in the background. On success the cached team is
 * expired and the main screen replaces this one; a false result or a ConnectivityException shows
 * the connectivity warning instead.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

/**
 * Terms screen. The accept button works only when both checkboxes are ticked.
 */
public class AgbActivity extends BaseKickitoutActivity implements View.OnClickListener {
	Handler h = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agb);
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		AssetManager am = getAssets();

		GUITools.setTypeface((TextView) findViewById(R.id.TextViewAGBHeader), am);

		Button b = (Button) findViewById(R.id.ButtonAccept);
		GUITools.setTypeface(b, am);

		// The activity itself is the target, wrapped in AnimatedButtonListener, so a click on the
		// button ends up in onClick with the accept button's id.
		b.setOnClickListener(new AnimatedButtonListener(this,this));

		CheckBox CB = (CheckBox) findViewById(R.id.CheckBox01);
		CB.setChecked(false);
		CB.setOnClickListener(this);

		CB = (CheckBox) findViewById(R.id.CheckBox02);
		CB.setChecked(false);
		CB.setOnClickListener(this);
	}

	/**
	 * The accept button's id means accept; any other view is one of the checkboxes, so the
	 * button's enabled state is recomputed from both of them.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonAccept) {
			acceptAgb();
		} else {
			CheckBox CB01 = (CheckBox) findViewById(R.id.CheckBox01);
			CheckBox CB02 = (CheckBox) findViewById(R.id.CheckBox02);
			((Button) findViewById(R.id.ButtonAccept)).setEnabled(CB01.isChecked()
					& CB02.isChecked());
		}
	}

	public void acceptAgb() {
		// The network call runs inside executeInBackground; the screen switch goes back through
		// runOnUiThread.
		executeInBackground(() -> {
            try {
                Log.i("KiO", "accepting AGB...");
                String loginToken = LoginTokenProvider.get();
                boolean success = TeamCsvWebservice.getInstance().acceptAgb(loginToken);
                if (success) {
                    Log.i("KiO", "accepted AGB, forcing team reload");
                    // Expiring the cached team makes the next team load fetch it again, now with
                    // the terms accepted.
                    MyTeamHolder.getInstance().expire();
                    runOnUiThread(() -> {
                        Intent i = new Intent(this, KickitoutActivity.class);
                        startActivity(i);
                        // Finishing this activity removes the terms screen from the back stack
                        // after the main screen starts.
                        finish();
                    });
                } else {
                    Log.w("KiO", "acceptAGB did not work");
                    // A false result and a ConnectivityException both end in the same connectivity
                    // warning.
                    showConnectivityWarningUsingHandler();
                }
            } catch (ConnectivityException e) {
                showConnectivityWarningUsingHandler();
            }
        });
	}

	// nothing to load in the background on this screen
	@Override
	public void updateAsync() {
	}

}
