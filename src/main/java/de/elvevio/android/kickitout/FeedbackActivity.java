/*
 * Offers feedback by in-app form, e-mail, manual download or help, plus a list of mentoring teams.
 * Each topic button reveals the form and hides the other topic buttons, and its choice is stored
 * in topic for sending. ButtonSend posts the trimmed text to the feedback web service in the
 * background behind a progress dialog, guarded by blocked against repeated sends. update() loads
 * buddies and mentoring teams, and updateUI() binds those teams to a fresh adapter.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.elvevio.android.kickitout.adapter.MentorTeamAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseKickitoutActivity  implements View.OnClickListener {
	
	private EditText et;
	/**
	 * True while a send is in progress; set before the background work starts and cleared in its
	 * finally block.
	 */
	private boolean blocked = false;
	/**
	 * Topic sent with the feedback; stays empty if the form is submitted without a topic button.
	 */
	private String topic = "";

	private ListView mentorList;
	/**
	 * Starts empty so updateUI() can bind a list even if loading the mentoring teams fails.
	 */
	private List<Team> mentorTeams = Collections.emptyList();


	private Player createDummyPlayer(int look) {
		Map<String,String> attrs = new HashMap<String, String>();
		attrs.put("countryCode", "de");
		attrs.put("look",Integer.toString(look));
		attrs.put("age", "29");
		attrs.put("quality", "99");
		return new Player(attrs);
	}
	
	private Team createDummyTeam(String c1, String c2) {
		Map<String,String> attrs = new HashMap<String, String>();
		attrs.put("color1", c1);
		attrs.put("color2", c2);
		return new Team(attrs);
	}
	
	
	private void showManual() {
		// German users get the German manual; every other language gets the English one.
		String manualUrl = "de".equals(KickItOutApplication.getInstance().getLanguage()) ? "https://manual.example/download/guide-de.pdf" : "https://manual.example/download/guide-en.pdf";
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(manualUrl)));

	}
	
	private void showWarningWarning() {
		DialogTools.showDialog(this, R.string.warn_warn, R.drawable.smiley_thinking);
	}

	private void startWritingEmail() {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "support@feedback.example", null));
		// Example subject: "Kick it out Feedback - Lions (42)" for team Lions with id 42.
		String betreff = (isKng()?"Kick n goal":"Kick it out") + " Feedback - " + getTeam().getName() + " ("
				+ getTeam().getId() + ")";
		intent.putExtra(Intent.EXTRA_SUBJECT, betreff);
		intent.putExtra(Intent.EXTRA_TEXT, "");
		// A chooser with no title lets the user pick the mail app.
		startActivity(Intent.createChooser(intent, null));
	}

	public void onClick(View v) {
		GUITools.playButtonAnim(this, v);
		if (v.getId() == R.id.ButtonPayment) {
			showView(R.id.form);
			vanishView(R.id.ButtonBugreport);
			vanishView(R.id.ButtonSuggestion);
			vanishView(R.id.ButtonQuestion);
			topic="payment";
			// The payment template is followed by pending-payment details in brackets, which the
			// user can see and edit before sending.
			et.setText(Html.fromHtml(getString(R.string.paymentfeedbacktemplate) + " [internal data: " + paymentManager.gatherPendingPaymentsInformation() + "]"));
		}
		
		if (v.getId() == R.id.ButtonBugreport) {
			showView(R.id.form);
			vanishView(R.id.ButtonPayment);
			vanishView(R.id.ButtonSuggestion);
			vanishView(R.id.ButtonQuestion);
			topic="bug";
			showWarningWarning();
		}
		if (v.getId() == R.id.ButtonSuggestion) {
			showView(R.id.form);
			vanishView(R.id.ButtonPayment);
			vanishView(R.id.ButtonBugreport);
			vanishView(R.id.ButtonQuestion);
			topic="suggestion";
			showWarningWarning();
		}
		if (v.getId() == R.id.ButtonManual) {
			showManual();
		}

		// Unlike the other topic buttons, this one shows help and leaves the form hidden.
		if (v.getId() == R.id.ButtonQuestion) {
			showHelp(getHelpText());
		}

		if (v.getId() == R.id.ButtonEMail) {
				startWritingEmail();
		}

		if (v.getId() == R.id.ButtonSend) {

			// Whitespace-only text counts as empty and is not sent.
			final String what = et.getText().toString().trim();
			if (what.length() == 0)
				return;
			if (blocked)
				return;
			blocked = true;
			// The progress dialog runs this runnable, which hands the network call to a background
			// thread; results return through runOnUiThread.
			DialogTools.doWithProgressDialog(this, "sending...", new Runnable() {
				@Override
				public void run() {

					executeInBackground(new Runnable() {

						public void run() {
							try {
								TeamCsvWebservice.getInstance().sendFeedback(
										LoginTokenProvider.get(), what, "Android", topic, KickItOutApplication
												.getInstance().getClientVersionCode());
								// On success the text is cleared and the confirmation dialog's
								// button closes the activity.
								runOnUiThread(new Runnable() {
									public void run() {
										et.setText("");
										DialogTools.showDialog(FeedbackActivity.this,
												R.string.feedback_sent, R.drawable.menuicon_feedback,
												new View.OnClickListener() {
													public void onClick(View v) {
														finish();
													}
												});
									}
								});

							} catch (ConnectivityException e1) {
								// On a connectivity failure the text stays in the field; the
								// warning goes through a handler because this runs off the UI
								// thread.
								showConnectivityWarningUsingHandler();
								Log.e("KiO", "could not send feedback");
							} finally {
								// Runs on success and on any exception, so a later tap on Send can
								// try again.
								blocked = false;
							}
						}
					});

				}
			});
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		et = (EditText) findViewById(R.id.EditTextFeedback);
		vanishView(R.id.help);
		vanishView(R.id.form);
		prepareAndBindButton(R.id.ButtonPayment, this);
		prepareAndBindButton(R.id.ButtonBugreport, this);
		prepareAndBindButton(R.id.ButtonSuggestion, this);
		prepareAndBindButton(R.id.ButtonQuestion, this);
		prepareAndBindButton(R.id.ButtonManual, this);
		prepareAndBindButton(R.id.ButtonEMail, this);
		prepareAndBindButton(R.id.ButtonSend, this);

		mentorList = (ListView)findViewById(R.id.mentor_list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showView(R.id.ButtonPayment);
		if(isKng())
			vanishView(R.id.ButtonManual);
	}

	@Override
	protected void update() {
		try {
			BuddiesCache.getInstance().updateBuddiesFromServer();
			// The empty Long array and "mentoring" select the mentoring teams; on failure
			// mentorTeams keeps its previous value.
			mentorTeams = TeamCsvWebservice.getInstance().getTeamsInfo(new Long[]{}, "mentoring");
			Log.d(getClass().getSimpleName(), "loaded mentoring teams: "+mentorTeams.size());
		} catch(ConnectivityException e) {
			Log.w(getClass().getSimpleName(), "could not load mentoring teams");
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// A new adapter is built on every updateUI() call, so the list always matches the latest
		// loaded teams.
		MentorTeamAdapter adapter = new MentorTeamAdapter(this, new ArrayList<>());
		adapter.setMentors(mentorTeams);
		mentorList.setAdapter(adapter);
	}

}
