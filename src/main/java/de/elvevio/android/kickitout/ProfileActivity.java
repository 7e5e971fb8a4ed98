/*
 * Profile and settings screen for the current team. It sends an email for registration, saves a
 * Kik username and submits a birthday once. It also shows how many teams are registered on the
 * device, the owned packs, a bonus code and a QR code for the team. In onResume, local preference
 * checkboxes are set from stored values and then wired to onCheckedChanged, which writes each
 * change back. update fetches the server-side values into fields, and updateUI copies those fields
 * into the views, so update must run first for updateUI to show fresh data.
 */
package de.elvevio.android.kickitout;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FontManager;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Calendar;
import java.util.List;

public class ProfileActivity extends BaseKickitoutActivity implements CompoundButton.OnCheckedChangeListener {


	private EditText edKikUsername;
	private EditText edEmail;
	/**
	 * Used to bring work finished inside progress dialogs and background tasks back to the thread
	 * that created this activity.
	 */
	private Handler handler = new Handler();
	private List<Extension> yourExtensions;
	/**
	 * Stays 0 until update succeeds in counting; updateUI uses it to decide whether start-over is
	 * offered.
	 */
	private int teamsOnDevice = 0;
	private String kikUsername;
	private String email;
	

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.profile);

		// The email section starts hidden; updateUI decides whether to show it.
		vanishView(R.id.profile_email);
		
		final Button button = findViewById(R.id.ButtonLogin);

        GUITools.setTypeface(button,this.getAssets());
        
        button.setOnClickListener((pV)->{
			GUITools.playButtonAnim(getBaseContext(),pV);
			// The button is disabled against double taps and re-enabled 200 ms after
			// doSendPassword returns, whatever its outcome.
			button.setEnabled(false);
			DialogTools.doWithProgressDialog(this,  getResources().getString(R.string.waitforserver), ()->{
				doSendPassword();
				handler.postDelayed(()->button.setEnabled(true),200);
			});
		});
		
		edEmail = (EditText) findViewById(R.id.EditTextEmail);

		
		edKikUsername = (EditText) findViewById(R.id.EditTextKik);
		final Button button2 = (Button) findViewById(R.id.ButtonSaveKik);
		button2.setOnClickListener(createAnimatedClickListener(()->{
			button2.setEnabled(false);
			DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver),()->{
				
				// ok is decided on the worker side, but the button and the result text are only
				// touched inside handler.post.
				boolean ok = saveTeamSetting("kikUsername",edKikUsername.getText().toString());
				handler.post(()->{
					button2.setEnabled(true);
					// On success the screen closes; on failure it stays open and shows the generic
					// problem text.
					if(ok)
						finish();
					else
						((TextView)findViewById(R.id.TextViewAccountResult)).setText(getResources().getText(R.string.problem));
				});
			});
		}));

		Button btnBirhday = (Button) findViewById(R.id.ButtonEnterBirthday);
		// Once a birthday has been accepted the button stays disabled on later visits, so it can
		// only be submitted once per stored preference.
		if(getBooleanSetting("ENTERED_BIRTHDAY")) {
			btnBirhday.setEnabled(false);
		}
		btnBirhday.setOnClickListener((pV)->{
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.KiODlgTheme, (dp,y,m,d)->{
				executeInBackground(()->{

					Calendar c = Calendar.getInstance();
					// Only the date fields are set, so the time of day comes from the current
					// clock; the value sent is epoch milliseconds as a decimal string.
					c.set(y,m,d);
					try
					{
						String result = TeamCsvWebservice.getInstance().saveTeamSetting(LoginTokenProvider.get(),"birthday",Long.toString(c.getTime().getTime()));
						// Only an "ok" answer (any letter case) stores ENTERED_BIRTHDAY, shows a
						// toast and refreshes; any other answer gives no feedback and leaves the
						// button usable.
						if("ok".equalsIgnoreCase(result))
						{
							handler.post(()->{
									setBooleanSetting("ENTERED_BIRTHDAY", true);
									Toast.makeText(this, R.string.okay, Toast.LENGTH_SHORT).show();
									updateAsync();
							});
						}
					}
					catch (ConnectivityException pE) 
					{
						showConnectivityWarningUsingHandler();
					}
				});
			},1970,1,1);
			datePickerDialog.setTitle(R.string.enter_birthday);
			datePickerDialog.show();
		});

		vanishView(R.id.ButtonStartOver);
	}

	/**
	 * Returns true only if the field is non-empty and registerEmailAddress succeeds; a
	 * connectivity failure shows the warning and returns false.
	 */
	private boolean doSendPassword() {
		EditText edtMail = (EditText)findViewById(R.id.EditTextEmail);
		String email = edtMail.getText().toString();
			if (!(TextUtils.isEmpty(email))) {
				try {
					if(registerEmailAddress(email))
					{
						return true;
					}
				} catch (ConnectivityException pE) {
				    showConnectivityWarningUsingHandler();
				}
			}
		return false;
	}

	
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode,
			Intent pData) {
		
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}


	@Override
	protected void onResume() {
		super.onResume();

		CheckBox cbSound = (CheckBox) findViewById(R.id.CheckBoxSound);
		// Each box gets its stored value before its listener is attached, so the first setChecked
		// does not write the value back.
		cbSound.setChecked(withSound());
		cbSound.setOnCheckedChangeListener(this);
		
		CheckBox cbFinish = (CheckBox) findViewById(R.id.CheckBoxFinish);
		cbFinish.setChecked(getBooleanSetting("CONTINUE_SERVICE_ON_FINISH"));
		cbFinish.setOnCheckedChangeListener(this);
		
		CheckBox cbVibrate = (CheckBox) findViewById(R.id.CheckBoxVibrate);
		cbVibrate.setChecked(getBooleanSetting("VIBRATE_BEFORE_MATCH",true));
		cbVibrate.setOnCheckedChangeListener(this);
		
		CheckBox cbRestartTutorial = (CheckBox) findViewById(R.id.CheckBoxRestartTutorial);
		// The restart-tutorial option is only active in debug builds; elsewhere its whole row is
		// hidden.
		if(KickItOutApplication.getInstance().isDebugVersion())
		{
			cbRestartTutorial.setOnCheckedChangeListener(this);
		}
		else
		{
			vanishView(R.id.LinearLayoutRestartTutorial);
		}
		vanishView(R.id.ButtonSendLog);

		
		// Mode 0 is Context.MODE_PRIVATE; these four keys are read directly with their own
		// defaults: SHOW_TUTORIAL defaults to true, the others to false.
		SharedPreferences settings = getSharedPreferences("KickItOutPrefs", 0);
		
		CheckBox showTutorial = (CheckBox) findViewById(R.id.CheckBoxShowTutorial);
		showTutorial.setChecked(settings.getBoolean("SHOW_TUTORIAL",true));
		showTutorial.setOnCheckedChangeListener(this);
		
		CheckBox oldDesign = (CheckBox) findViewById(R.id.CheckBoxOldDesign);
		oldDesign.setChecked(settings.getBoolean("DESIGN_KIO5",false));
		oldDesign.setOnCheckedChangeListener(this);
		
		CheckBox showAnalyses = (CheckBox) findViewById(R.id.CheckBoxHideAnalyses);
		showAnalyses.setChecked(settings.getBoolean("HIDE_ANALYSES",false));
		showAnalyses.setOnCheckedChangeListener(this);
		
		CheckBox modernMenu = (CheckBox) findViewById(R.id.CheckBoxModernMenu);
		modernMenu.setChecked(settings.getBoolean("TOP_CORNER_NAVIGATION",false));
		modernMenu.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
		if (pButtonView.getId() == R.id.CheckBoxSound) {
			setWithSound(pIsChecked);
		}
		
		else if (pButtonView.getId() == R.id.CheckBoxVibrate) {
			setBooleanSetting("VIBRATE_BEFORE_MATCH",pIsChecked);
		}
		
		else if (pButtonView.getId() == R.id.CheckBoxFinish) {
			setBooleanSetting("CONTINUE_SERVICE_ON_FINISH",pIsChecked);
		}
		
		else if (pButtonView.getId() == R.id.CheckBoxRestartTutorial) {
			// Unchecking does nothing; only checking resets the tutorial progress.
			if(pIsChecked)
				TutorialManager.getInstance(this).resetProgress();
		}
		
		else if (pButtonView.getId() == R.id.CheckBoxShowTutorial) {
			setBooleanSetting("SHOW_TUTORIAL",pIsChecked);
		}
		else if (pButtonView.getId() == R.id.CheckBoxOldDesign) {
			setBooleanSetting("DESIGN_KIO5",pIsChecked);
			// Switching design reloads the fonts for the chosen design and zeroes the three cached
			// GUITools text colours.
			GUITools.resetFonts();
			FontManager.init(pIsChecked, getAssets());
			GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT = 0;
			GUITools.KIO_TEXTCOLOR_INT = 0;
			GUITools.KIO_TEXTCOLOR_BUTTON_INT = 0;
		}
		else if (pButtonView.getId() == R.id.CheckBoxHideAnalyses) {
			setBooleanSetting("HIDE_ANALYSES",pIsChecked);
		}
		else if (pButtonView.getId() == R.id.CheckBoxModernMenu) {
			setBooleanSetting("TOP_CORNER_NAVIGATION",pIsChecked);
		}

	}
	
	
	@Override
	protected void update() {
		try {
			
			// All three calls share one try, so a connectivity failure in an earlier one skips the
			// later ones and leaves their fields at their previous values.
			kikUsername = TeamCsvWebservice.getInstance().getTeamSetting(LoginTokenProvider.get(),"kikUsername");
			email = TeamCsvWebservice.getInstance().getTeamSetting(LoginTokenProvider.get(),"email");
			
			teamsOnDevice = TeamCsvWebservice.getInstance().countTeamsRegisteredOnDevice();
			
		} catch (ConnectivityException pE) {
		    showConnectivityWarningUsingHandler();
		}
		// Runs even after a connectivity failure.
		yourExtensions = getYourExtensions();
	    super.update();
	}
	
	
	@Override
	protected void updateUI() {
		
		
		// "$n" in the template is replaced by the count, e.g. 3 teams gives "... 3 ...".
		fillTextView(R.id.TextViewTeamsOnDevice, getString(R.string.teams_on_device).replace("$n", Integer.toString(teamsOnDevice)));
		
		// Outside debug builds start-over is offered only below five teams: 4 shows the button, 5
		// or more hides it.
		if(!KickItOutApplication.getInstance().isDebugVersion() && teamsOnDevice >= 5)
		{
			vanishView(R.id.ButtonStartOver);
		}
		else
		{
			showView(R.id.ButtonStartOver);
			bindAnimatedButton(R.id.ButtonStartOver, ()->{
				DialogTools.showYesNoDialog(this, getString(R.string.start_over_warning),new View.OnClickListener() {
					
					@Override
					public void onClick(View pV) {
						startOver();
					}
				},null);
			});
		}
		
		
		// For isKng teams, start-over and the team count are always hidden, and email appears only
		// in the "career" scenario; for all other teams email is always shown.
		if(isKng())
		{
			vanishView(R.id.ButtonStartOver);
			vanishView(R.id.TextViewTeamsOnDevice);
			if("career".equals(getTeam().getScenario()))
			{
				showView(R.id.profile_email);
			}
		}
		else
		{
			showView(R.id.profile_email);
		}
		
		((TextView)findViewById(R.id.TextViewAgbAcceptedDate)).setText(GUITools.formatDateTime(team.getAcceptedAgbDate(),getResources().getConfiguration().locale));
		
		ViewGroup packList = (ViewGroup) findViewById(R.id.packlist);
		// The pack tiles are rebuilt from scratch on every refresh so that repeated updates do not
		// duplicate them.
		packList.removeAllViews();
		BitmapDrawable unknownPack = getBitmapDrawable("pack_unknown");
		for(Extension e : yourExtensions)
		{
			// Extensions with id 900 or higher are not listed.
			if(e.getId()>=900) continue;
			View v = getLayoutInflater().inflate(R.layout.pack_tile_small, null);
			GUITools.setTypefaceByTag(v);
			((TextView)v.findViewById(R.id.title)).setText(e.getName());
			Drawable b = getDrawable("pack_"+e.getId());
			// Packs without a "pack_<id>" drawable fall back to the shared unknown-pack image.
			if(b==null)
			{
				b = unknownPack;
			}
			((ImageView)v.findViewById(R.id.icon)).setImageDrawable(b);
			((TextView)v.findViewById(R.id.amount)).setText(Integer.toString(e.getCount())+"x");
			packList.addView(v);
		}

		
		
		
		
		
		edKikUsername.setText(kikUsername);
		edEmail.setText(email);
		((TextView)findViewById(R.id.TextViewBonusCode)).setText(team.get("bonusCode"));
		
		// The code encodes a buddy URI built from the team id; if generation returns null, the
		// image view keeps whatever it showed before.
		Bitmap qr = generateBarCode("kio://buddy/"+getTeam().getId());
		if(qr != null) {
			((ImageView)findViewById(R.id.qrcode)).setImageBitmap(qr);
		}
		super.updateUI();
	}

}
