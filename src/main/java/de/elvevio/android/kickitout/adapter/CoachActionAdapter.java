/*
 * Lists the coach actions of one coach for one match. Before showing, the screen configures coach,
 * actions, cap, learned state, course count, planned flag, match id and remaining action count
 * through the setters. getView passes all of these to CoachActionViewProvider, with this adapter
 * as click listener. onClick reads the action ids that the rows tagged on the pressed button and
 * disables it. Under a progress dialog it then runs either the activation or the course learning,
 * and finally asks the activity to update. Each successful use lowers
 * totalNumberOfAvailableActions, which decides whether rows get the cap or zero.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.ui.CoachActionViewProvider;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * Coach action rows, filled by CoachActionViewProvider. "use" runs the action for the match (at
 * most totalNumberOfAvailableActions times), "learn" spends a Coach Course on it; afterwards the
 * screen is refreshed. The context must be a BaseKickitoutActivity.
 */
public class CoachActionAdapter extends ArrayAdapter<CoachAction> implements View.OnClickListener {

	private BaseKickitoutActivity activity;
	private final int layout;
	private InventoryEntity coach;
	private List<CoachAction> coachActions = new ArrayList<CoachAction>();
	/**
	 * Handed to every row as usableCap, but zeroed in getView once no actions are left.
	 */
	private int cap = 0;
	private boolean learned = false;
	private int availableCourseCount = 0;
	private boolean planned = false;
	private long matchId = 0;
	/**
	 * MAX_VALUE means no limit until setTotalNumberOfAvailableActions is called.
	 */
	private int totalNumberOfAvailableActions = Integer.MAX_VALUE;

	public CoachActionAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return coachActions.size();
	}

	@Override
	public CoachAction getItem(int position) {
		return coachActions.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			// Scaling happens only on fresh inflation, so a recycled row is not scaled again.
			GUITools.scaleViewAndChildren(v);
		}
		// For example, with cap 3 and 2 actions left, rows get 3; with 0 actions left, rows get 0.
		int usableCap = totalNumberOfAvailableActions > 0 ? cap : 0;
		new CoachActionViewProvider(getItem(position), planned, learned, coach, this, usableCap, matchId,
				availableCourseCount).fillView(v);
		return v;
	}

	@Override
	public void onClick(View v) {
		GUITools.playButtonAnim(activity, v);
		// Both ids come from tags set by the row provider. A missing id skips the server call, but
		// the screen is still updated.
		final String useId = (String) v.getTag(R.id.TAGKEY_MATCH_CA);
		final String learnId = (String) v.getTag(R.id.TAGKEY_ACTION);
		// The button is disabled before the server call so it cannot be pressed again while the
		// request runs.
		v.setEnabled(false);
		DialogTools.doWithProgressDialog(activity, activity.getString(R.string.waitforserver), () -> {
			if (v.getId() == R.id.use && useId != null) {
				// A result above zero counts as success and uses up one available action.
				if (activity.activateCoachAction(useId, (int) matchId, planned) > 0) {
					totalNumberOfAvailableActions--;
				}
			} else if (v.getId() == R.id.learn && learnId != null) {
				// If the inventory holds no Coach Course, nothing is sent.
				InventoryEntity course = CachedInventory.getInstance().findInventoryEntityByType("Coach Course");
				if (course != null) {
					activity.activateInventoryEntity(course, 0, false, learnId);
				}
			}
			// Runs after either branch, even when nothing was sent.
			activity.updateAsync();
		});
	}

	public InventoryEntity getCoach() {
		return coach;
	}

	public void setCoach(InventoryEntity coach) {
		this.coach = coach;
	}

	public void setCoachActions(List<CoachAction> coachActions) {
		// Null becomes an empty list. The list is not refreshed here, so callers must notify.
		this.coachActions = coachActions == null ? new ArrayList<CoachAction>() : coachActions;
	}

	public void setCap(int cap) {
		this.cap = cap;
	}

	public void setLearned(boolean learned) {
		this.learned = learned;
	}

	public void setAvailableCourseCount(int availableCourseCount) {
		this.availableCourseCount = availableCourseCount;
	}

	public void setPlanned(boolean planned) {
		this.planned = planned;
	}

	public void setMatchId(long matchId) {
		this.matchId = matchId;
	}

	public void setTotalNumberOfAvailableActions(int totalNumberOfAvailableActions) {
		this.totalNumberOfAvailableActions = totalNumberOfAvailableActions;
	}
}
