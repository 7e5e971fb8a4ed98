/*
 * Builds and fills a tile for one coach action, checked against a coach inventory entry. Learned
 * actions are read from the coach's opt3 as one string searched by substring, and opt2 holds the
 * coach's experience. In learn mode the tile shows a learned marker and a learn button, enabled
 * when courses remain, experience suffices and any prerequisite is learned. The description is
 * assembled as HTML with a highlighted title and coloured requirement notes. The use button
 * appears only when the action can be executed. availablePrematchActions maps the same learned
 * string to a count from 1 to 5.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.tools.GUITools;

public class CoachActionViewProvider extends ViewProvider {

	private CoachAction ca;
	private boolean planned;
	private InventoryEntity coach;
	private View.OnClickListener listener;
	private int cap;
	private long matchId;
	private int availableCourseCount;
	private final boolean learnMode;

	public CoachActionViewProvider(CoachAction ca, boolean planned, boolean learnMode, InventoryEntity coach, View.OnClickListener listener, int cap,
			long matchId, int availableCourseCount) {
		this.ca = ca;
		this.planned = planned;
		this.learnMode = learnMode;
		this.coach = coach;
		this.listener = listener;
		this.cap = cap;
		this.matchId = matchId;
		this.availableCourseCount = availableCourseCount;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.coachaction_tile, null);
		GUITools.scaleViewAndChildren(view);
		fillView(view);
		return view;
	}

	@Override
	public void fillView(View view) {

		// Without a coach nothing is filled and the tile keeps its layout defaults.
		if (coach == null)
			return;

		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView amount = (TextView) view.findViewById(R.id.amount);

		// A missing opt3 becomes empty, so every contains check below is false.
		String learned = coach.get("opt3") == null ? "" : coach.get("opt3");

		View used = view.findViewById(R.id.used);
		if (used != null) {
			used.setVisibility(View.GONE);
			if (learnMode) {
				// check availability

				boolean isLearned = learned.contains(ca.getId());
				used.setVisibility(isLearned ? View.VISIBLE : View.GONE);

				// With 1 course left, opt2 120, requiresXp 100, the action not yet learned and its
				// prerequisite learned, the learn button is enabled and tagged with the action id.
				boolean isLearnable = availableCourseCount > 0 && !isLearned && coach.getOpt2() >= ca.getRequiresXp();
				if (!TextUtils.isEmpty(ca.getRequiresCA())) {
					isLearnable = isLearnable && learned.contains(ca.getRequiresCA());
				}

				View learn = view.findViewById(R.id.learn);
				learn.setVisibility(isLearned ? View.GONE : View.VISIBLE);
				learn.setEnabled(isLearnable);
				if (isLearnable) {
					learn.setTag(R.id.TAGKEY_ACTION, ca.getId());
					learn.setOnClickListener(listener);

					Animation anim = AnimationUtils.loadAnimation(KickItOutApplication.getInstance().getContext(), R.anim.scalein);
					learn.startAnimation(anim);
				}

			}
		}

		// try to load image for the coach action
		String resourceName = "coach_action_" + ca.getId();
		// Falls back to the generic coach_action drawable when no resource named coach_action_<id>
		// exists.
		Drawable imageDrawable = getDrawable(resourceName);
		if (imageDrawable != null) {
			image.setImageDrawable(imageDrawable);
		} else {
			image.setImageResource(R.drawable.coach_action);
		}

		Button use = (Button) view.findViewById(R.id.use);

		// The first part before " - " is highlighted as the title and the rest is rejoined with
		// spaces. "Pressing - more intensity - less stamina" becomes a highlighted "Pressing" plus
		// " - more intensity less stamina ". A description without the separator still ends in " -
		// ".
		String[] split = TextUtils.split(ca.getDescription(), " - ");
		String desc = GUITools.addFontTagHighlight(split[0]) + " - ";
		for (int i = 1; i < split.length; i++)
			desc += split[i] + " ";

		if (ca.getRequiresXp() > 0 && learnMode) {
			String xpInfo = ", " + getString(R.string.requires) + " " + Integer.toString(ca.getRequiresXp()) + " " + getString(R.string.experience_points);
			boolean learnable = ca.getRequiresXp() <= coach.getInt("opt2");
			if (!learnable)
				xpInfo = GUITools.addFontTagRed(xpInfo);
			desc += xpInfo;
		}
		if (!TextUtils.isEmpty(ca.getRequiresCA()) && learnMode) {
			// The prerequisite's display name is taken from its own description resource, up to
			// the first '-'.
			String string = getString("coachaction_" + ca.getRequiresCA() + "_descr");
			TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter('-');
			sss.setString(string);
			String caName = sss.iterator().next();
			String caInfo = ", " + getString(R.string.requires) + " " + GUITools.addBoldTag(caName);
			// The prerequisite note turns green once it is learned and red until then.
			boolean learnable = learned.contains(ca.getRequiresCA());
			if (learnable)
				caInfo = GUITools.addFontTagGreen(caInfo);
			else
				caInfo = GUITools.addFontTagRed(caInfo);
			desc += caInfo;

		}

		description.setText(Html.fromHtml(desc));

		// Cost depends on whether the action is planned, and the same value is compared against
		// cap below.
		amount.setText(Integer.toString(ca.getCost(planned)));

		use.setText(R.string.execute);
		// Use needs enough experience, cost within cap, a usable action and any prerequisite
		// learned. Otherwise the button is INVISIBLE and keeps its space; cost 3 with cap 2 hides
		// it.
		boolean usable = ca.getRequiresXp() <= coach.getInt("opt2") && ca.getCost(planned) <= cap && ca.isUsable();
		if (usable && (TextUtils.isEmpty(ca.getRequiresCA()) || learned.contains(ca.getRequiresCA()))) {
			use.setEnabled(true);
			use.setVisibility(View.VISIBLE);
			use.setTag(R.id.TAGKEY_MATCH_CA, ca.getId());
			use.setOnClickListener(listener);
		} else {
			use.setEnabled(false);
			use.setVisibility(View.INVISIBLE);
		}

		view.findViewById(R.id.cap_icon).setVisibility(View.VISIBLE);
		amount.setVisibility(View.VISIBLE);

		// The typeface is applied last, after all texts are set.
		GUITools.setTypefaceByTag(view);

	}

	/**
	 * The highest learned level wins: a string containing both the 2nd and the 4th action gives 4,
	 * and none of them gives the default 1.
	 */
	public static int availablePrematchActions(String learned) {
		int ppa = 1;
		if (learned.contains("kng_5th_prematch_action")) {
			ppa = 5;
		} else if (learned.contains("kng_4th_prematch_action")) {
			ppa = 4;
		} else if (learned.contains("kng_3rd_prematch_action")) {
			ppa = 3;
		} else if (learned.contains("kng_2nd_prematch_action")) {
			ppa = 2;
		}
		return ppa;
	}
}
