/*
 * Lets a team log in with team name and password, or request a resent password, and runs each
 * server call under a progress dialog. A successful login stores the returned token and replaces
 * this screen with the main game activity.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.GameManager;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

public class LoginActivity extends BaseKickitoutActivity implements
		View.OnClickListener {

	private Handler handler = new Handler();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps the base activity's menu from opening on the login screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Tablets are locked to landscape and all other devices to portrait.
		setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		hideView(R.id.menu);

		TextView content = (TextView) findViewById(R.id.TextViewLoginHeader);
		GUITools.setTypeface(content, getAssets());

		((Button) findViewById(R.id.ButtonLogin))
				.setOnClickListener(new AnimatedButtonListener(LoginActivity.this,LoginActivity.this));

		((Button) findViewById(R.id.ButtonSend))
				.setOnClickListener(new AnimatedButtonListener(LoginActivity.this,LoginActivity.this));

		
	}

	private void doLogin() {
		final EditText teamName = (EditText) findViewById(R.id.EditTextTeamName);
		final EditText password = (EditText) findViewById(R.id.EditTextPassword);
		DialogTools.doWithProgressDialog(this, getResources()
				.getString(R.string.waitforserver), new Runnable() {

			@Override
			public void run() {
				// The team name is trimmed but the password is passed unchanged. The result is
				// handed back through handler before any view is touched.
				final String loginToken = GameManager.login(LoginActivity.this,
						teamName.getText().toString().trim(), password
								.getText().toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A token is rejected when it is null, empty or "null", starts with
						// "error", or has a trimmed length other than LOGIN_TOKEN_LENGTH. All of
						// these show the generic problem text.
						if (loginToken == null
								|| loginToken.equals("")
								|| loginToken.equals("null")
								|| loginToken.startsWith("error")
								|| loginToken.trim().length() != KickItOutApplication.LOGIN_TOKEN_LENGTH)
							fillTextView(R.id.TextViewLoginResult,
									getString(R.string.problem));
						else {
							// Data cached for a previous team is cleared before the new token is
							// stored. The token is also saved under the "career" scenario key.
							clearInternalTeamData();
							LoginTokenProvider.saveLoginToken(loginToken);

							saveTokenForScenario("career", loginToken);

							// don't show the tutorial after a login
							setBooleanSetting("SHOW_TUTORIAL", false);

							// move on now
							startActivity(new Intent(LoginActivity.this,
									KickitoutActivity.class));
							// Finishing removes the login screen, so back does not return to it.
							finish();
						}
					}
				});
			}
		});
	}

	private void doResend() {
		final String teamName = ((EditText) findViewById(R.id.EditTextTeamName2)).getText().toString();

		DialogTools.doWithProgressDialog(this, getResources()
				.getString(R.string.waitforserver), new Runnable() {

			@Override
			public void run() {
				try {
					// resendPassword reports success as a boolean. The text update then runs
					// through runOnUiThread.
					final boolean res = resendPassword(teamName);
					runOnUiThread(new Runnable() {
						public void run() {
							fillTextView(
									R.id.TextViewLoginResult,
									getString(res ? R.string.passwordSent
											: R.string.passwordNotSent));

						}
					});
				} catch (ConnectivityException e) {
					// A connection failure shows the connectivity warning instead of a result
					// text.
					showConnectivityWarningUsingHandler();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, and the view id selects between login and password
		// resend.
		if (v.getId() == R.id.ButtonLogin) {
			doLogin();
		}
		if (v.getId() == R.id.ButtonSend) {
			doResend();
		}

	}

}
