package de.elvevio.android.kickitout.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of a played match: both teams, the score and the match events ("minute:GOAL:side:
 * scorer", "minute:END:goals1:goals2"). Animated, the events appear in match time and the score
 * counts up; otherwise all is shown at once. When the report is complete, the team is reloaded on
 * a background thread to find the prestige and payout that the match brought, and the display
 * complete runnable runs on that thread. With match actions and a coach, a button opens the coach
 * actions for this match.
 */
public class MatchResultViewProvider extends ViewProvider {

	/** playback time of one match minute */
	private static final int MS_PER_MINUTE = 100;

	private final BaseKickitoutActivity activity;
	private final Match match;
	private final InventoryEntity coach;
	private final boolean animated;
	private final boolean showMatchActions;
	private final Handler handler;
	private final List<Runnable> scheduled = new ArrayList<Runnable>();
	private Runnable displayCompleteRunnable;
	private volatile boolean stopped = false;
	private final int prestigeBefore;
	private final long cashBefore;
	private int prestige = 0;
	private long payout = 0;
	private int goals1 = 0;
	private int goals2 = 0;

	public MatchResultViewProvider(BaseKickitoutActivity activity, Match match, InventoryEntity coach, boolean animated,
			boolean showMatchActions, Handler handler) {
		this.activity = activity;
		this.match = match;
		this.coach = coach;
		this.animated = animated;
		this.showMatchActions = showMatchActions;
		this.handler = handler;
		Team team = activity.getTeam();
		prestigeBefore = team == null ? 0 : team.getPrestige();
		cashBefore = team == null ? 0 : team.getCash();
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.matchreport, null);
		GUITools.setTypefaceByTag(v);
		fillView(v);
		return v;
	}

	@Override
	public void fillView(final View v) {
		((EmblemView) v.findViewById(R.id.emblem1)).loadEmblemForTeamAsync(match.getTeam1Id());
		((EmblemView) v.findViewById(R.id.emblem2)).loadEmblemForTeamAsync(match.getTeam2Id());
		activity.executeInBackground(() -> {
			final Team t1 = activity.getTeam1(match);
			final Team t2 = activity.getTeam2(match);
			activity.runOnUiThread(() -> {
				fillTextView(v.findViewById(R.id.team1), t1 == null ? "?" : t1.getName());
				fillTextView(v.findViewById(R.id.team2), t2 == null ? "?" : t2.getName());
			});
		});

		View coachButton = v.findViewById(R.id.ButtonCoach);
		if (showMatchActions && coach != null) {
			coachButton.setVisibility(View.VISIBLE);
			coachButton.setOnClickListener(activity.createAnimatedClickListener(() -> {
				Intent intent = new Intent(activity, CoachActivity.class);
				intent.putExtra("match", (long) match.getId());
				activity.startActivity(intent);
			}));
		}

		final ViewGroup events = (ViewGroup) v.findViewById(R.id.container_events);
		events.removeAllViews();
		List<String> matchEvents = match.getEvents() == null ? new ArrayList<String>() : match.getEvents();
		if (!animated) {
			for (String e : matchEvents)
				showEvent(v, events, e);
			showScore(v, match.getGoals1(), match.getGoals2());
			complete(v);
			return;
		}
		showScore(v, 0, 0);
		for (final String e : matchEvents) {
			Runnable r = () -> showEvent(v, events, e);
			scheduled.add(r);
			handler.postDelayed(r, minute(e) * MS_PER_MINUTE);
		}
		Runnable end = () -> {
			showScore(v, match.getGoals1(), match.getGoals2());
			complete(v);
		};
		scheduled.add(end);
		handler.postDelayed(end, 91 * MS_PER_MINUTE);
	}

	private static int minute(String event) {
		try {
			return Integer.parseInt(event.substring(0, event.indexOf(':')));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void showScore(View v, int g1, int g2) {
		goals1 = g1;
		goals2 = g2;
		fillTextView(v.findViewById(R.id.result), " " + g1 + ":" + g2 + " ");
	}

	private void showEvent(View v, ViewGroup events, String event) {
		String[] parts = event.split(":");
		if (parts.length < 2 || "END".equals(parts[1]))
			return;
		TextView line = new TextView(activity);
		line.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
		if ("GOAL".equals(parts[1]) && parts.length >= 4) {
			boolean home = "1".equals(parts[2]);
			if (home) showScore(v, goals1 + 1, goals2); else showScore(v, goals1, goals2 + 1);
			line.setGravity(home ? Gravity.START : Gravity.END);
			line.setText(parts[0] + "' " + parts[3] + " (" + goals1 + ":" + goals2 + ")");
		} else {
			line.setText(parts[0] + "' " + event.substring(event.indexOf(':', parts[0].length() + 1) + 1));
		}
		events.addView(line);
	}

	/** finds what the match brought, then tells the caller */
	private void complete(final View v) {
		if (stopped)
			return;
		// Posted, so that a caller that sets the runnable right after createView is in time.
		handler.post(() -> activity.executeInBackground(() -> {
			MyTeamHolder.getInstance().expire();
			activity.loadTeam();
			Team team = activity.getTeam();
			if (team != null) {
				prestige = Math.max(0, team.getPrestige() - prestigeBefore);
				payout = Math.max(0, team.getCash() - cashBefore);
			}
			if (stopped)
				return;
			activity.runOnUiThread(() -> fillTextView(v.findViewById(R.id.info),
					getString(R.string.prestige) + " +" + prestige + "   " + getString(R.string.cash) + " +" + GUITools.formatPrice(payout)));
			if (displayCompleteRunnable != null)
				displayCompleteRunnable.run();
		}));
	}

	public void setDisplayCompleteRunnable(Runnable displayCompleteRunnable) {
		this.displayCompleteRunnable = displayCompleteRunnable;
	}

	public int getPrestige() {
		return prestige;
	}

	public long getPayout() {
		return payout;
	}

	/** ends the playback; the display complete runnable is not run any more */
	public void stop() {
		stopped = true;
		for (Runnable r : scheduled)
			handler.removeCallbacks(r);
		scheduled.clear();
	}
}
