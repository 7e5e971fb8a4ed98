/*
 * Click handler for one division button in the league chooser. When built, it captures a
 * container, a position, a league, an id array, a spinner and a follow-up listener. On each click
 * it passes all of them, plus the clicked view, to LeaguesChooserDialog.onDivisionButtonClick. The
 * fields are final, so the captured values stay fixed after construction.
 */
package de.elvevio.android.tools;

import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.view.FBSpinner;

public final class LeaguesChooserClickListener implements View.OnClickListener {
	public final ViewGroup container;
	public final int position;
	public final LeagueDefinition league;
	public final int[] ids;
	public final FBSpinner spinner;
	public final View.OnClickListener listener;

	public LeaguesChooserClickListener(final ViewGroup container, final int position, final LeagueDefinition league, final int[] ids,
			final FBSpinner spinner, final View.OnClickListener listener) {
		this.container = container;
		this.position = position;
		this.league = league;
		this.ids = ids;
		this.spinner = spinner;
		this.listener = listener;
	}

	@Override
	public final void onClick(final View view) {
		LeaguesChooserDialog.onDivisionButtonClick(this.container, this.position, this.league, this.ids, this.spinner, this.listener, view);
	}
}
