/*
 * Builds and refreshes the challenge box from the given Challenge. createView inflates the layout
 * and passes it to fillView, which can be called again on the same root to refresh it. fillView
 * first decides whether the challenge is active. If it is not, it shows a placeholder and blanks
 * the other fields; otherwise it writes the description with deadline and reward, the progress and
 * the percent.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.tools.GUITools;

import java.util.Date;

/**
 * The challenge info box: description with deadline and reward, progress as value/target, percent
 * and progress bar. Without an active challenge (none, or its deadline passed) the box says so.
 */
public class ChallengeInfoViewProvider extends ViewProvider {

	private final BaseKickitoutActivity activity;
	private final Challenge challenge;

	public ChallengeInfoViewProvider(BaseKickitoutActivity activity, Challenge challenge) {
		this.activity = activity;
		this.challenge = challenge;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.include_challenges, null);
		fillView(v);
		return v;
	}

	@Override
	public void fillView(View root) {
		// A null root is ignored, so fillView does nothing before a view exists.
		if (root == null)
			return;
		TextView text = (TextView) root.findViewById(R.id.TextViewChallenge);
		TextView progress = (TextView) root.findViewById(R.id.tvChallengeProgress);
		TextView percentage = (TextView) root.findViewById(R.id.tvChallengePercent);
		ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.ProgressBarChallenge);

		// A timeout of 0 means no deadline.
		boolean active = challenge != null
				&& (challenge.getTimeout() == 0 || challenge.getTimeout() > System.currentTimeMillis());
		// Inactive when there is no challenge or its nonzero timeout, in epoch ms, is not later
		// than the device clock. For example, a timeout equal to now counts as expired.
		if (!active) {
			fillTextView(text, getString(R.string.currentlynochallenge));
			fillTextView(progress, "");
			fillTextView(percentage, "");
			setVisibility(progressBar, View.INVISIBLE);
			return;
		}
		// The suffix is built only for a nonzero timeout, as " (" plus the localized word for
		// "to", the date formatted with the resources' locale, and ")". Without a deadline it is
		// empty.
		String deadline = challenge.getTimeout() == 0 ? "" : " (" + getString(R.string.to) + " "
				+ GUITools.formatDateTime(new Date(challenge.getTimeout()), activity.getResources().getConfiguration().locale) + ")";
		// The raw description is joined with the deadline and reward and parsed as HTML, so markup
		// in the description is rendered.
		fillTextView(text, Html.fromHtml(challenge.get("description") + deadline + " <b>" + getString(R.string.reward)
				+ "</b>: " + GUITools.getLocalizedChallengeAwardDescription(activity, challenge)));
		fillTextView(progress, challenge.getValue() + "/" + challenge.getTarget());
		fillTextView(percentage, challenge.calcPercentage() + "%");
		// The bar is made visible again because an earlier inactive fill of the same root may have
		// hidden it.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(challenge.calcPercentage());
		}
	}
}
