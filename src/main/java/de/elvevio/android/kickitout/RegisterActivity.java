/*
 * Registration screen where the user picks a team name, kit colours, country, difficulty, an
 * optional bonus code and, on Kng builds, a scenario. The register button is enabled only while
 * both checkboxes are ticked, and onResume clears them each time the screen returns. doRegister
 * validates the name, maps the spinner positions to Settings values and hands everything to
 * tryToRegister. The login button opens a dialog on tablets and LoginActivity on phones.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;
import java.util.Locale;

public class RegisterActivity extends BaseKickitoutActivity implements View.OnClickListener,
  CompoundButton.OnCheckedChangeListener {

  private Handler handler = new Handler();
  /**
   * Mirrors whether both checkboxes are ticked; it is written in onCheckedChanged.
   */
  private boolean acceptedAgb;
  /**
   * Stays empty unless the intent has extras; if extras exist without an "oldTeam" key,
   * getStringExtra yields null, and that value is passed to tryToRegister.
   */
  private String oldTeamLoginToken = "";
  /**
   * Assigned only on Kng builds in onCreate; on other builds it stays null.
   */
  private FBSpinner scenarioSpinner;

  /**
   * Stores the login token for the selected scenario's id, then opens KickitoutActivity and closes
   * this screen.
   */
  private void doContinue() {
    int selection = scenarioSpinner.getSelection();
    LoginTokenProvider.saveLoginToken(
      getTokenForScenario(Settings.SCENARIOS[selection].getId())
    );
    startActivity(new Intent(RegisterActivity.this, KickitoutActivity.class));
    RegisterActivity.this.finish();
  }

  private synchronized void doRegister() {
    SharedPreferences settings = getSharedPreferences("KickItOutPrefs", 0);
    // Resets the stored main screen mode to 0 before registering.
    saveMainScreenMode(settings, 0);

    final Button registerButton = (Button) findViewById(R.id.ButtonRegister);

    final EditText teamNameEdit = (EditText) findViewById(R.id.EditTextTeamName);
    // Strips disallowed characters first, so the length check counts only the cleaned text.
    GUITools.removeUnallowedChars(teamNameEdit);

    String teamName = teamNameEdit.getText().toString().trim();
    // A trimmed name under 8 characters is rejected; for example "  Abc12  " trims to 5
    // characters, shows a warning, and the button stays enabled.
    if (teamName.length() < 8) {
      DialogTools.showWarning(RegisterActivity.this, getResources().getString(R.string.warn_minletters));
      return;
    }

    String teamColorTop, teamColorBottom;

    SmallFBSpinner s = (SmallFBSpinner) findViewById(R.id.spinnerColorTop);
    // The spinner position indexes straight into Settings.COLORS, so the adapter order must match
    // that array.
    teamColorTop = Settings.COLORS[s.getSelection()];

    s = (SmallFBSpinner) findViewById(R.id.spinnerColorBottom);
    teamColorBottom = Settings.COLORS[s.getSelection()];

    s = (SmallFBSpinner) findViewById(R.id.spinnerCountry);
    String countryCode = Settings.COUNTRIES[s.getSelection()];

    s = (SmallFBSpinner) findViewById(R.id.spinnerDifficulty);
    // Positions 0, 1 and 2 follow the easy, intermediate and hard order set in onCreate.
    int difficulty = s.getSelection();

    EditText bonusCodeEditText = (EditText) findViewById(R.id.EditTextBonusCode);
    String bonusCode = bonusCodeEditText.getText().toString().trim();

    // Non-Kng builds send an empty scenario id.
    String scenarioId = "";
    if (isKng()) {
      scenarioId = Settings.SCENARIOS[scenarioSpinner.getSelection()].getId();
    }
    // Disabling the button blocks repeat taps while registering; the button and the name field are
    // passed on to tryToRegister.
    registerButton.setEnabled(false);

    String deviceId = KickItOutApplication.getInstance().getAndroidId();
    tryToRegister(
      registerButton, teamNameEdit, teamName, teamColorTop, teamColorBottom,
      countryCode, difficulty, bonusCode, scenarioId, deviceId, oldTeamLoginToken);
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    CheckBox checkbox1 = (CheckBox) findViewById(R.id.CheckBox01);
    CheckBox checkbox2 = (CheckBox) findViewById(R.id.CheckBox02);
    Button registerButton = (Button) findViewById(R.id.ButtonRegister);

    // Unticking either box disables registration again.
    boolean checked = checkbox1.isChecked() && checkbox2.isChecked();
    registerButton.setEnabled(checked);
    acceptedAgb = checked;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.ButtonLogin) {
      if (isTablet()) {
        DialogTools.showLoginDialog(this);
      } else {
        startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
      }
    } else if (v.getId() == R.id.ButtonRegister) {
      doRegister();
    }
  }

  @Override
  @SuppressLint("SourceLockedOrientationActivity")
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
    // Tablets are locked to landscape; the annotation silences the lint warning about a fixed
    // orientation.
    if (isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    if (getIntent().getExtras() != null) {
      oldTeamLoginToken = getIntent().getStringExtra("oldTeam");
    }

    SmallFBSpinner sp = (SmallFBSpinner) findViewById(R.id.spinnerColorTop);
    sp.setAdapter(new DressTopViewAdapter(this, android.R.layout.simple_spinner_item));
    // Each kit colour starts at a random position.
    sp.setSelection(rnd.nextInt(sp.getCount()));

    sp = (SmallFBSpinner) findViewById(R.id.spinnerColorBottom);
    sp.setAdapter(new DressBottomViewAdapter(this, android.R.layout.simple_spinner_item));
    sp.setSelection(rnd.nextInt(sp.getCount()));

    sp = (SmallFBSpinner) findViewById(R.id.spinnerDifficulty);
    ResourceStringsAdapter difficultyAdapter = new ResourceStringsAdapter(this, 0);
    difficultyAdapter.setStringIds(new int[]{R.string.easy, R.string.intermediate, R.string.hard});
    sp.setAdapter(difficultyAdapter);

    if (isKng()) {
      scenarioSpinner = (FBSpinner) findViewById(R.id.spinnerScenario);
      ResourceStringsAdapter stringsAdapter = new ResourceStringsAdapter(this, 0);
      int[] scenarios = new int[Settings.SCENARIOS.length];
      for (int i = 0; i < Settings.SCENARIOS.length; i++) {
        scenarios[i] = Settings.SCENARIOS[i].getStrResId();
      }
      stringsAdapter.setStringIds(scenarios);
      scenarioSpinner.setAdapter(stringsAdapter);
      scenarioSpinner.setSelection(0);
      // The scenario is fixed to the first entry, and the spinner is disabled so the user cannot
      // change it.
      scenarioSpinner.setEnabled(false);
    }

    SmallFBSpinner sc = findViewById(R.id.spinnerCountry);
    CountryImageViewAdapter cia = new CountryImageViewAdapter(this, android.R.layout.simple_spinner_item);
    cia.setCountries(Settings.TEAM_REGISTRATION_COUNTRIES);
    sc.setAdapter(cia);

    // Preselects the country matching the device locale, lowercased before lookup (for example
    // "DE" becomes "de"); if it is not found, indexOf gives -1 and the selection is left
    // unchanged.
    String country = getResources().getConfiguration().locale.getCountry();
    int index = Arrays.asList(cia.getCountries()).indexOf(country.toLowerCase(Locale.ENGLISH));
    if (index>=0) {
      sc.setSelection(index);
    }

    Button btnRegister = findViewById(R.id.ButtonRegister);
    // The listener routes clicks back to onClick, which tells the two buttons apart by view id.
    btnRegister.setOnClickListener(new AnimatedButtonListener(this, this));
    btnRegister.setEnabled(false);
    Button btnLogin = findViewById(R.id.ButtonLogin);
    btnLogin.setOnClickListener(new AnimatedButtonListener(this, this));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the menu key so no menu opens on this screen.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    {
      // Every resume unticks both boxes and disables the button, so the user must accept again
      // after returning to this screen.
      CheckBox checkbox1 = (CheckBox) findViewById(R.id.CheckBox01);
      checkbox1.setChecked(false);
      checkbox1.setOnCheckedChangeListener(this);

      CheckBox checkbox2 = (CheckBox) findViewById(R.id.CheckBox02);
      checkbox2.setChecked(false);
      checkbox2.setOnCheckedChangeListener(this);

      Button registerButton = (Button) findViewById(R.id.ButtonRegister);
      registerButton.setEnabled(false);
    }
  }
}
