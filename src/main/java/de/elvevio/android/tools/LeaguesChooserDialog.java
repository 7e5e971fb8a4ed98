/*
 * Builds and shows a dialog that lists league definitions as rows of division buttons, with a
 * season spinner covering the current season and the nine before it. createAndShow wires the
 * spinner and close button, then hands installButtons' runnable to the activity's background
 * executor, which loads the definitions off the UI thread and rebuilds the rows on it. Division 1
 * buttons call the caller's listener directly, while higher divisions first reveal group buttons
 * through onDivisionButtonClick. Each button reaching the caller's listener carries league name,
 * division, group and season as view tags.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.IntValuesAdapter;
import de.elvevio.android.kickitout.game.LeagueDefinitionsHolder;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class LeaguesChooserDialog extends KioDialog {

	/**
	 * Number of seasons offered in the spinner, ending with the current one.
	 */
	private static final int LEAGUES_CHOOSER_BACK_SEASONS = 10;

	public LeaguesChooserDialog(Context context) {
		super(context, DialogTools.DLG_THEME);
	}

	private void createAndShow(final BaseKickitoutActivity activity, final View.OnClickListener onClickListener) {
		setContentView(R.layout.dlg_leaguedefinitions);
		final ViewGroup container = (ViewGroup) findViewById(R.id.container);
		final FBSpinner spinSeason = (FBSpinner) findViewById(R.id.spinner_season);
		final int[] seasons = new int[LEAGUES_CHOOSER_BACK_SEASONS];
		// With calcSeason returning S, index 0 holds S-9 and index 9 holds S, so the last index is
		// the current season.
		for (int i = 0; i < seasons.length; i++) {
			seasons[i] = Tools.calcSeason() - seasons.length + 1 + i;
		}
		spinSeason.setAdapter(new IntValuesAdapter(activity, 0).setValues(seasons));
		spinSeason.setSelection(seasons.length - 1);
		// A season change rebuilds every row so that the season tag on division 1 buttons matches
		// the new selection.
		spinSeason.setOnSpinListener(view -> activity.executeInBackground(installButtons(activity, onClickListener, spinSeason, seasons, container)));

		setCanceledOnTouchOutside(true);
		final View root = findViewById(R.id.layout_root);

		activity.executeInBackground(installButtons(activity, onClickListener, spinSeason, seasons, container));

		findViewById(R.id.close).setOnClickListener(v -> {
			try {
				dismiss();
			} catch (final Exception e) {

			}
		});
		GUITools.setTypefaceByTag(root);

		try {
			show();
		} catch (final Exception e) {

		}

	}


	/**
	 * Returns the work instead of running it, so the same rebuild serves the first fill and each
	 * spinner change. On ConnectivityException the container keeps its old rows and only a warning
	 * is shown.
	 */
	private Runnable installButtons(final BaseKickitoutActivity activity, final View.OnClickListener onClickListener, final FBSpinner spinSeason, final int[] seasons, final ViewGroup container) {
		return () -> {
			try {
				final List<LeagueDefinition> leagueDefinitions = LeagueDefinitionsHolder.getInstance().get();
				activity.runOnUiThread(() -> {
					// Clearing first stops repeated rebuilds from stacking duplicate rows.
					container.removeAllViews();
					for (final LeagueDefinition leagueDefinition : leagueDefinitions) {
						final View v = activity.getLayoutInflater().inflate(R.layout.leaguedefinition_listrow, null);
						GUITools.setTypefaceByTag(v);
						final ViewGroup groups = (ViewGroup) v.findViewById(R.id.groups);
						groups.setVisibility(View.GONE);
						final TextView league = (TextView) v.findViewById(R.id.leaguename);
						league.setText(leagueDefinition.get("name"));
						final ImageView flag = (ImageView) v.findViewById(R.id.flag);
						final List<String> countries = leagueDefinition.getCountries();
						// An empty country list gets the world flag; otherwise a random country is
						// picked each time the row is built.
						if (countries.size() == 0) {
							flag.setImageResource(R.drawable.worldflag);
						} else {
							flag.setImageDrawable(activity.getDrawable((countries.get(DialogTools.rnd.nextInt(countries.size())))));
						}
						final ViewGroup viewGroup = (ViewGroup) v.findViewById(R.id.divisions);
						for (int vvi = 0; vvi < viewGroup.getChildCount(); vvi++) {
							final View i = viewGroup.getChildAt(vvi);
							if (i instanceof Button) {
								// Captions must be plain division numbers; buttons above the
								// league's lowest division are hidden, e.g. lowest division 3
								// shows 1 to 3.
								final int division = Integer.parseInt((String) ((Button) i).getText());
								i.setVisibility(division <= leagueDefinition.getLowestDivision() ? View.VISIBLE : View.GONE);
								// Division 1 has a single group, so it is tagged fully here with
								// the season read at build time.
								if (division == 1) {
									i.setTag(R.id.TAGKEY_LD, leagueDefinition.get("name"));
									i.setTag(R.id.TAGKEY_DIVISION, division);
									i.setTag(R.id.TAGKEY_GROUP, 1);
									i.setTag(R.id.TAGKEY_SEASON, seasons[spinSeason.getSelection()]);
									i.setOnClickListener(onClickListener);
								} else {
									i.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(final View v) {
											onDivisionButtonClick(groups, division, leagueDefinition, seasons, spinSeason, onClickListener, v);

										}
									});
								}

							}
						}
						container.addView(v);
					}
				});

			} catch (final ConnectivityException e) {
				activity.showConnectivityWarningUsingHandler();
			}
		};
	}

	/**
	 * Division d offers 2^(d-1) groups, so division 3 shows groups 1 to 4 and hides the rest. The
	 * season tag here is read from the spinner at click time.
	 */
	public static void onDivisionButtonClick(final ViewGroup groups, final int division, final LeagueDefinition leagueDefinition, final int[] seasons, final FBSpinner spinSeason,
											 final View.OnClickListener onClickListener, final View v) {
		for (int g = 0; g < groups.getChildCount(); g++) {
			final View j = groups.getChildAt(g);
			if (j instanceof Button) {
				final int group = Integer.parseInt((String) ((Button) j).getText());
				j.setVisibility(group <= Math.pow(2, division - 1) ? View.VISIBLE : View.GONE);
				j.setTag(R.id.TAGKEY_LD, leagueDefinition.get("name"));
				j.setTag(R.id.TAGKEY_DIVISION, division);
				j.setTag(R.id.TAGKEY_GROUP, group);
				j.setTag(R.id.TAGKEY_SEASON, seasons[spinSeason.getSelection()]);
				j.setOnClickListener(onClickListener);
			}
		}
		groups.setVisibility(View.VISIBLE);
	}

	/**
	 * The returned dialog is showing, unless show threw, which is swallowed.
	 */
	public static LeaguesChooserDialog showLeagueDefinitionsDlg(final BaseKickitoutActivity kickitoutActivity, final View.OnClickListener onClickListener) {
		final LeaguesChooserDialog dlg = new LeaguesChooserDialog(kickitoutActivity);
		dlg.createAndShow(kickitoutActivity, onClickListener);
		return dlg;
	}

}
