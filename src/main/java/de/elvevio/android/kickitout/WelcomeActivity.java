/*
 * Shows the welcome screen with login, manual registration, one-tap automatic registration and
 * credits. onCreate locks the orientation by device type and binds the buttons. The automatic path
 * runs doAutoRegistration under a progress dialog. It derives country and language from the
 * locale, picks a team name generator and registers with the web service. It then either saves the
 * returned login token and opens KickitoutActivity, or falls back to RegisterActivity through
 * gotoDetailRegistration. Screen switches are posted through the shared handler, so they run on
 * the thread that created the activity.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.GenericTeamNameGenerator;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;

public class WelcomeActivity extends BaseKickitoutActivity {

    /**
     * Created together with the activity, so it is bound to that thread's looper; both the success
     * path and gotoDetailRegistration post to it.
     */
    private Handler handler = new Handler();

    private void doAutoRegistration() {
        DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
            @Override
            public void run() {
                try {

                    // The country code is lowercased to match the entries of Settings.COUNTRIES;
                    // any locale country not in that list is replaced by "de".
                    String country = getResources().getConfiguration().locale.getCountry().toLowerCase();
                    String[] countries = Settings.COUNTRIES;

                    boolean isKnownCountry = Arrays.asList(countries).indexOf(country) >= 0;

                    if (!isKnownCountry) {
                        country = "de";
                    }

                    String language = getResources().getConfiguration().locale.getLanguage().toLowerCase();

                    String color1 = GUITools.randomColor();
                    String color2 = GUITools.randomColor();

                    String androidId = KickItOutApplication.getInstance().getAndroidId();

                    String teamName;
                    // German team names are used only for country de, which also covers every
                    // unknown country mapped to de above.
                    if("de".equalsIgnoreCase(country)) {
                        teamName = new GermanTeamNameGenerator().generate();
                    } else {
                        teamName = new GenericTeamNameGenerator().generate();
                    }

                    // The checks below treat the returned string in one of three ways: as a login
                    // token, as an error text, or as the marker TOOMANYTEAMS.
                    String result = TeamCsvWebservice.getInstance().registerTeam(teamName, color1, color2, country, language, androidId, "", 4, "",
                            "");

                    // A result counts as a failure when it is null, blank, starts with "error", or
                    // is not exactly LOGIN_TOKEN_LENGTH characters after trimming, unless the
                    // trimmed value is TOOMANYTEAMS. That exclusion lets the marker reach its own
                    // branch. A null result always takes this first branch, so the trim calls
                    // further down never see null.
                    if ((result == null || result.trim().length() == 0 || result.toLowerCase().startsWith("error") || result.trim().length() != KickItOutApplication.LOGIN_TOKEN_LENGTH)
                            && !(result != null && "TOOMANYTEAMS".equals(result.trim()))) {

                        gotoDetailRegistration();
                    } else if ("TOOMANYTEAMS".equals(result.trim())) {

                        // The warning dialog is shown on the UI thread, and only after it is
                        // raised is the manual registration screen requested.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                DialogTools.showWarning(WelcomeActivity.this, getString(R.string.registration_error_too_many_teams));
                                gotoDetailRegistration();
                            }
                        });

                    } else {

                        // Only a result that passed every check above is stored as the login
                        // token, before any screen switch.
                        LoginTokenProvider.saveLoginToken(result);

                        final String fTeamName = teamName;
                        // Tracking and the switch to KickitoutActivity run on the handler's
                        // thread; the new screen gets FIRST_START set to true, and the welcome
                        // screen finishes.
                        handler.post(() -> {
                            trackRegistration(fTeamName);

                            Intent intent = new Intent(WelcomeActivity.this, KickitoutActivity.class);
                            intent.putExtra("FIRST_START", true);
                            WelcomeActivity.this.startActivity(intent);
                            WelcomeActivity.this.finish();
                        });

                    }

                } catch (Exception e) {
                    // Any exception, including one from the registration call, shows a
                    // connectivity warning and still ends on the manual registration screen.
                    Log.e("register", "Register exception", e);
                    showConnectivityWarningUsingHandler();
                    // continue anyway
                    gotoDetailRegistration();
                }
            }
        });
    }

    private void gotoDetailRegistration() {

        // Posting lets this be called both from the registration task and from the warning
        // callback; finish keeps the welcome screen from staying behind RegisterActivity.
        handler.post(() -> {
            WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, RegisterActivity.class));
            WelcomeActivity.this.finish();
        });
    }

    private void showCredits() {
        DialogTools.showCreditsDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        // Tablets are fixed to landscape and phones to portrait.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The login and send-password buttons both open LoginActivity; the last two buttons run an
        // action instead of starting a screen.
        bindAnimatedButton(R.id.ButtonLogin, LoginActivity.class);
        bindAnimatedButton(R.id.ButtonSendPasswort, LoginActivity.class);
        bindAnimatedButton(R.id.ButtonRegister, RegisterActivity.class);
        bindAnimatedButton(R.id.ButtonAutoRegister, () -> doAutoRegistration());
        bindAnimatedButton(R.id.ButtonCredits, () -> showCredits());

        TextView copyright = (TextView) findViewById(R.id.TextViewCopyright);
        copyright.setText(Html.fromHtml(getString(R.string.copyright)));
        copyright.setMovementMethod(LinkMovementMethod.getInstance());

        fillTextView(R.id.TextViewVersionInfo, KickItOutApplication.getInstance().getClientVersionName());

        // init settings
        setBooleanSetting("TOP_CORNER_NAVIGATION", true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed and does nothing on this screen; every other key keeps its
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
