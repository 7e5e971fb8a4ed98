/*
 * Shows a payment-problem feedback form, buttons for support email and the manual, and a list of
 * mentoring teams. onCreateView wires the buttons and prefills the text field. update refreshes
 * buddies and fetches the mentoring teams into mentorTeams, and updateUI later binds whatever
 * mentorTeams holds to the list. Sending trims the text, skips it when empty, and posts it in the
 * background with fixed platform and category labels.
 */
package de.elvevio.android.kickitout.tablet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.MentorTeamAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFragment extends BaseKickitoutFragment implements
		View.OnClickListener {

	private EditText etFeedback;
    private ListView mentorList;
    private List<Team> mentorTeams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = setupLayout(inflater, R.layout.fragment_feedback, container);
		root.findViewById(R.id.ButtonSend).setOnClickListener(new AnimatedButtonListener(myActivity,this));
		
		etFeedback = (EditText) root.findViewById(R.id.EditTextFeedback);
        // Html.fromHtml turns the template's markup into styled text, so the field starts with the
        // formatted template rather than raw tags.
        etFeedback.setText(Html.fromHtml(getString(R.string.paymentfeedbacktemplate)));
		
        root.findViewById(R.id.ButtonEMail).setOnClickListener(v->startWritingEmail());
        root.findViewById(R.id.ButtonManual).setOnClickListener(v->showManual());

        mentorList = (ListView) root.findViewById(R.id.mentor_list);

		return root;
	}
	
	@Override
	protected void update() {
	    try{
	        // The buddies refresh shares the try block with the team fetch, so a
	        // ConnectivityException here skips the fetch and mentorTeams keeps its previous value,
	        // which is null on the first run.
	        BuddiesCache.getInstance().updateBuddiesFromServer();
	        // Passes an empty id array together with the "mentoring" selector.
	        mentorTeams = TeamCsvWebservice.getInstance().getTeamsInfo(new Long[0],"mentoring");
        }catch (ConnectivityException e){
	        Log.w(getClass().getSimpleName(),"could not load mentoring teams");
        }
        // Runs even after a connectivity failure, so the base update still proceeds with whatever
        // mentorTeams holds.
        super.update();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Each call builds a fresh adapter from an empty list, fills it through setMentors, and
        // replaces the list's previous adapter.
        MentorTeamAdapter adapter = new MentorTeamAdapter(getActivity(),new ArrayList<Team>());
        adapter.setMentors(mentorTeams);
        mentorList.setAdapter(adapter);
    }

    private void showManual(){
		// Only the exact code "de" selects the German manual; any other value, including null,
		// gets the English one.
		String lang = KickItOutApplication.getInstance().getLanguage();
		Uri pdfFinalUrl;
		if("de".equals(lang)){
			pdfFinalUrl = Uri.parse("https://game.example/download/manual-de.pdf");
		}else{
			pdfFinalUrl = Uri.parse("https://game.example/download/manual-en.pdf");
		}
		Intent web = new Intent(Intent.ACTION_VIEW,pdfFinalUrl);
		startActivity(web);
	}

	private void startWritingEmail(){
        // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the subject carries
        // the team's name and id in parentheses.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@game.example", null));
        i.putExtra(
                Intent.EXTRA_SUBJECT,
                "Kick it out Feedback - "
                        + getTeam().getName() + " (" + getTeam().getId() + ")");
        i.putExtra(Intent.EXTRA_TEXT, "");
        // A chooser with a null title lets the user pick the mail app each time.
        startActivity(Intent.createChooser(i, null));
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonSend) {

			final String text = etFeedback.getText().toString().trim();
			if (text.length() == 0)
				return;

			// The listener is removed before sending so repeated taps cannot submit the same text
			// twice. It is restored only if the send fails.
			v.setOnClickListener(null);
			executeInBackground(() -> {
				try {
					TeamCsvWebservice.getInstance().sendFeedback(LoginTokenProvider.get(), text,
							"Android",
							"payment problem (Tablet User)",
                            KickItOutApplication.getInstance().getClientVersionCode());
				} catch (ConnectivityException e) {
					showError(R.string.warn_connectivity);
					Log.e("KiO", "could not send feedback");
					// The listener is put back on the UI thread with a new AnimatedButtonListener
					// wrapping this fragment, matching the one set in onCreateView, so the user
					// can retry.
					myActivity.runOnUiThread(() -> v.setOnClickListener(new AnimatedButtonListener(myActivity, this)));
					return;
				}
				myActivity.runOnUiThread(() -> {
					// The fragment may have been detached while the request ran; getString on a
					// detached fragment throws, so the success message is skipped then.
					if (!isAdded())
						return;
					showIconAndTextEvent(
							R.drawable.menuicon_feedback,
							getString(R.string.feedback)
									+ " "
									+ getString(R.string.okay));
				});
			});

		}
	}

}
