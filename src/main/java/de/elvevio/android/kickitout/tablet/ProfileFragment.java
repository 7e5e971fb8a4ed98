/*
 * Shows and edits a team's profile: a chat username, an email for password login, a birthday,
 * several on/off settings, owned extensions, a QR code and a start-over button. update() fetches
 * the username, email, extension list and device team count into fields, and updateUI() later
 * copies those fields into the views. Button clicks and checkbox changes write straight back
 * through myActivity or the web service. Network work runs through executeInBackground, and UI
 * changes that follow it are posted through handler.
 */
package de.elvevio.android.kickitout.tablet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.TeamActionExecutor;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FontManager;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Calendar;
import java.util.List;

public class ProfileFragment extends BaseKickitoutFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Username loaded in update() and shown by updateUI(); onClick overwrites it with the typed
	 * text before saving.
	 */
	private String kik;
	private String email;
	private List<Extension> extensions;
	/**
	 * Stays 0 until update() has fetched the count, so the start-over button shows until then
	 * unless the first fetch fails.
	 */
	private int teamsOnDevice=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=setupLayout(inflater, R.layout.fragment_profile,container);
		v.findViewById(R.id.ButtonSaveKik).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		v.findViewById(R.id.ButtonLogin).setOnClickListener(new AnimatedButtonListener(myActivity, this));

		Button b = (Button) v.findViewById(R.id.ButtonEnterBirthday);
		// Once a birthday has been saved, the button is disabled on every later creation of the
		// view.
		if (myActivity.getBooleanSetting("ENTERED_BIRTHDAY")) {
			b.setEnabled(false);
		}
		 b.setOnClickListener(view -> {
			DatePickerDialog dlg = new DatePickerDialog(getActivity(),R.style.KiODlgTheme, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
					// Calendar.set keeps the time of day from getInstance(), so picking 15 March
					// 1990 sends that date at the current clock time, as epoch milliseconds in
					// decimal.
					executeInBackground(new Runnable() {
						@Override
						public void run() {
							Calendar cal = Calendar.getInstance();
							cal.set(year, month, dayOfMonth);
							try {
								// Only a reply equal to "ok", ignoring case, sets the flag and
								// refreshes; any other reply gives no feedback.
								if ("ok".equalsIgnoreCase(TeamCsvWebservice.getInstance().saveTeamSetting(LoginTokenProvider.get(), "birthday",
										Long.toString(cal.getTime().getTime())))) {

									handler.post(new Runnable() {
										@Override
										public void run() {
											myActivity.setBooleanSetting("ENTERED_BIRTHDAY", true);
											showTextEvent(getString(R.string.okay));
											updateAsync();
										}
									});
								}
							} catch (ConnectivityException e) {
								showError(R.string.warn_connectivity);
							}
						}
					});
				}
			}, 1970, 1, 1);
			dlg.setTitle(R.string.enter_birthday);
			dlg.show(); });
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonSaveKik) {
			// The text is read here, on the click, because the background runnable below should
			// not touch the view.
			kik=((EditText)getFragmentView().findViewById(R.id.EditTextKik)).getText().toString();
			executeInBackground(()->{
				// The fragment may have been detached while the task waited, and getString would
				// then fail.
				if (!isAdded())return;
				showTextEvent(getString(doSaveKik() ? R.string.okay : R.string.warn_unknown));
			});
		}
		if (v.getId() == R.id.ButtonLogin) {
			email=((EditText)getFragmentView().findViewById(R.id.EditTextEmail)).getText().toString();
			// The first handler reports success and the second reports failure, judging by the
			// messages they show.
			new TeamActionExecutor(myActivity, team).saveEmailAddressAndSendPassword(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					showTextEvent(getString(R.string.passwordSent));
				}
			},new Handler(){
				@Override
				public void handleMessage(Message msg) {
					showTextEvent(getString(R.string.passwordNotSent));
				}
			},email);
		}
		if (v.getId() == R.id.ButtonStartOver) {
			// Only the yes answer has an action; the null leaves no-action behaviour to
			// DialogTools.
			DialogTools.showYesNoDialog(myActivity, getString(R.string.start_over_warning),
					v1 -> myActivity.startOver(),null);
		}
	}

	/**
	 * A null or empty username is never sent and counts as failure, so the caller shows
	 * warn_unknown.
	 */
	private boolean doSaveKik() {
		if (!TextUtils.isEmpty(kik)) {
			return myActivity.saveTeamSetting("kikUsername", kik);
		}
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each id is checked with its own if, and each checkbox maps to one setting key.
		if (buttonView.getId() == R.id.CheckBoxSound) {
			myActivity.setWithSound(isChecked);
		}
		if (buttonView.getId() == R.id.CheckBoxFinish) {
			myActivity.setBooleanSetting("CONTINUE_SERVICE_ON_FINISH", isChecked);
		}
		if (buttonView.getId() == R.id.CheckBoxVibrate) {
			myActivity.setBooleanSetting("VIBRATE_BEFORE_MATCH", isChecked);
		}
		if (buttonView.getId() == R.id.CheckBoxShowTutorial) {
			myActivity.setBooleanSetting("SHOW_TUTORIAL", isChecked);
		}
		if (buttonView.getId() == R.id.CheckBoxOldDesign) {
			// Switching design reloads the fonts for the chosen style and zeroes the three colour
			// values, which otherwise would still hold the previous design's colours.
			myActivity.setBooleanSetting("DESIGN_KIO5", isChecked);
			GUITools.resetFonts();
			FontManager.init(isChecked, myActivity.getAssets());
			GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT = 0;
			GUITools.KIO_TEXTCOLOR_INT = 0;
			GUITools.KIO_TEXTCOLOR_BUTTON_INT = 0;
		}
		if (buttonView.getId() == R.id.CheckBoxHideAnalyses) {
			myActivity.setBooleanSetting("HIDE_ANALYSES", isChecked);
		}
	}

	@Override
	protected void update() {
		// All four fetches share one try, so a connectivity failure leaves the later fields at
		// their previous values; super.update() is still called.
		try {
			kik = TeamCsvWebservice.getInstance().getTeamSetting(LoginTokenProvider.get(), "kikUsername");
			email = TeamCsvWebservice.getInstance().getTeamSetting(LoginTokenProvider.get(), "email");
			extensions=myActivity.getYourExtensions();
			teamsOnDevice= TeamCsvWebservice.getInstance().countTeamsRegisteredOnDevice();
		} catch (ConnectivityException e) {
			showError(R.string.warn_connectivity);
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		((TextView)getFragmentView().findViewById(R.id.TextViewBonusCode)).setText(getTeam().get("bonusCode"));
		((EditText)getFragmentView().findViewById(R.id.EditTextKik)).setText(kik);
		((EditText)getFragmentView().findViewById(R.id.EditTextEmail)).setText(email);
		((TextView)getFragmentView().findViewById(R.id.TextViewAgbAcceptedDate)).setText(GUITools.formatDateTime(getTeam().getAcceptedAgbDate(),getResources().getConfiguration().locale));

		// Each checkbox gets its state before its listener is attached, so this first setChecked
		// does not write the value straight back.
		CheckBox cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxSound));
		cb.setChecked(myActivity.withSound());
		cb.setOnCheckedChangeListener(this);

		 cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxVibrate));
		cb.setChecked(myActivity.getBooleanSetting("VIBRATE_BEFORE_MATCH"));
		cb.setOnCheckedChangeListener(this);

		 cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxFinish));
		cb.setChecked(myActivity.getBooleanSetting("CONTINUE_SERVICE_ON_FINISH"));
		cb.setOnCheckedChangeListener(this);

		cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxShowTutorial));
		// These three states come from the preferences file directly; the tutorial defaults to on
		// and the other two default to off.
		SharedPreferences prefs=myActivity.getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
		cb.setChecked(prefs.getBoolean("SHOW_TUTORIAL",true));
		cb.setOnCheckedChangeListener(this);

		cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxOldDesign));
		cb.setChecked(prefs.getBoolean("DESIGN_KIO5",false));
		cb.setOnCheckedChangeListener(this);

		cb = ((CheckBox)getFragmentView().findViewById(R.id.CheckBoxHideAnalyses));
		cb.setChecked(prefs.getBoolean("HIDE_ANALYSES",false));
		cb.setOnCheckedChangeListener(this);

		getFragmentView().findViewById(R.id.LinearLayoutModernMenu).setVisibility(View.GONE);

		String s=getString(R.string.yourextensions)+": ";
		// Every name, the last one too, is followed by " · ". A count is shown only when more than
		// one is allowed, as the sum of month count and count: 2 plus 1 gives "Name (3) · ". With
		// a null list only the label remains.
		if (extensions!=null) for (Extension e:extensions) {
			s+=e.getName();
			if (e.getMaxAllowed()>1)
				s+=" ("+Integer.toString(e.getMonthCount()+e.getCount())+")";
			s+=" · ";
		}
		((TextView)getFragmentView().findViewById(R.id.TextViewYourExtensions)).setText(s);
		// "$n" in the string is replaced by the count, so 3 teams gives "3".
		fillTextView(R.id.TextViewTeamsOnDevice,getString(R.string.teams_on_device).replace("$n",Integer.toString(teamsOnDevice)));

        // Start over is offered in debug builds, or when fewer than 5 teams are registered: 4
        // shows the button, 5 hides it.
        if (KickItOutApplication.getInstance().isDebugVersion() || teamsOnDevice < 5) {
			getFragmentView().findViewById(R.id.ButtonStartOver).setOnClickListener(new AnimatedButtonListener(myActivity, this));
			showView(R.id.ButtonStartOver);
		}
		else
			vanishView(R.id.ButtonStartOver);

		// The code encodes a buddy link made from the team id; when no bitmap comes back, the
		// image view keeps what it had.
		Bitmap qr = myActivity.generateBarCode("kio://buddy/" + getTeam().getId());
        if (qr!=null)
            ((ImageView)getFragmentView().findViewById(R.id.qrcode)).setImageBitmap(qr);

		super.updateUI();
	}
}
