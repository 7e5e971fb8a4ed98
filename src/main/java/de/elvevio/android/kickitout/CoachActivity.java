/*
 * Shows the coach screen with the coach's card, an optional pullover notice, a counter row and a
 * list of coach actions. update() looks up the coach in the cached inventory and, unless isKng(),
 * activates it with the server and polls events before it reads the pullover state and the
 * action-point entry. updateUI() renders from those fields and starts updateActions(), which loads
 * the action list off the UI and posts it back through the handler. Team or inventory
 * notifications clear CoachActionsHolder and trigger another update.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.List;

public class CoachActivity extends BaseKickitoutActivity  {
	private CoachActionAdapter adapter;
	/**
	 * Set in update() only while a coach exists; updateUI() uses it to show or hide both pullover
	 * views together.
	 */
	private boolean hasActivePullover;
	/**
	 * Null when the inventory has no "Coach Action Point" entry, which updateUI() turns into a cap
	 * of 0.
	 */
	private InventoryEntity ieCoachActionPoints;

    private Handler handler = new Handler();
	/**
	 * In isKng() mode every coach action is listed; otherwise only the available ones are fetched,
	 * with 0L as the argument. The lookup is handed to executeInBackground.
	 */
	private void updateActions() {
        executeInBackground(() -> {
            List<CoachAction> coachActions;
            if (isKng()) {
               coachActions = getAllCoachActions();
            } else {
                coachActions = getAvailableCoachActions(0L);
            }
            // The adapter's list is replaced and the change is announced through the handler.
            // The handler was created with the activity, so both reach the ListView on its own thread.
            handler.post(()-> {
                adapter.setCoachActions(coachActions);
                adapter.notifyDataSetChanged();
            });
        });


	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach);
		adapter = new CoachActionAdapter(this,R.layout.coachactionrow);
		adapter.setLearned(true);
		// The course count is read here; updateUI() refreshes both the displayed count and
		// this adapter value.
		adapter.setAvailableCourseCount(CachedInventory.getInstance().countInventoryEntityByType("Coach Course"));
		adapter.setPlanned(getIntent().getBooleanExtra("planned", false));
		// The match id comes from the "match" extra; without it the current match's id is used, or
		// 0 when there is no current match.
		adapter.setMatchId(this.getIntent().getLongExtra("match", gameState.getCurrentMatch() == null?0:gameState.getCurrentMatch().getId()));
		setListAdapter(adapter);
	}

    @Override
    protected void onNotificationMessage(Message m) {
        EventType what = m.what;
        if (what == EventType.NEW_ITEM || what == EventType.NEW_ITEM_EXT || what == EventType.RELOAD_TEAM
                || what == EventType.RELOAD_INVENTORY) {
            // The holder is reset before updateAsync() so the refresh that follows starts from an
            // emptied CoachActionsHolder.
            CoachActionsHolder.getInstance().reset();
            updateAsync();
        }
        // All events, matched or not, still reach the base handler.
        super.onNotificationMessage(m);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	protected void update() {
		// A missing coach (none owned, or fired) ends the screen here and again in updateUI().
		InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
		if (coach != null) {
			// (inform server that we use coach)
			if (!isKng()) {
				Log.d("KiO", "ping coach...");
				// Activation uses 0L, false and an empty string and is followed at once by an
				// event poll.
				activateInventoryEntity(coach, 0L, false, "");
				pollAndHandleEventsNow();
			}
			hasActivePullover = CachedInventory.getInstance().hasActivePullover();
			ieCoachActionPoints = CachedInventory.getInstance().findInventoryEntityByType("Coach Action Point");
		} else {
			Log.d("KiO", "no coach or fired");
			// finish() is posted to the handler rather than called directly from update().
			handler.post(()->finish());
		}
		// The coach is stored even when null, so updateUI() can detect the missing coach through
		// getCoach() and finish.
		adapter.setCoach(coach);
		super.update();
	}

	@Override
	protected void updateUI() {
		if (adapter.getCoach() == null) {
			Log.d("KiO", "no coach");
			finish();
			return;
		}
		updateActions();

		ImageView coachImage = (ImageView) findViewById(R.id.coach);
		TextView title = (TextView) findViewById(R.id.title);
		TextView coachDescr = (TextView) findViewById(R.id.coach_descr);

		new InventoryItemVisualizer(this, adapter.getCoach()).fillWithInventoryEntity(title, coachImage, coachDescr, null, null, true);


		if (hasActivePullover) {
			showView(R.id.coach_pullover_info);
			showView(R.id.coach_pullover);
		} else {
			vanishView(R.id.coach_pullover_info);
			vanishView(R.id.coach_pullover);
		}

		ViewGroup root = (ViewGroup) findViewById(R.id.container);

		// we simply inflate here
		root.removeAllViews();
		View actionView = getLayoutInflater().inflate(R.layout.coach_action, root);

		TextView actionName = (TextView) actionView.findViewById(R.id.TextViewInventoryName);
		ImageView actionImage = (ImageView) actionView.findViewById(R.id.ImageViewInventory);
		TextView amount = (TextView) actionView.findViewById(R.id.amount);
		GUITools.scaleViewAndChildren(actionName);

		// Example: a point entry with count 3 gives cap 3, passed to the adapter and shown as "3";
		// no entry gives 0.
		int cap = ieCoachActionPoints != null ? ieCoachActionPoints.getCount() : 0;
		adapter.setCap(cap);
		adapter.setAvailableCourseCount(CachedInventory.getInstance().countInventoryEntityByType("Coach Course"));

		// In isKng() mode the row shows the owned course count; otherwise it shows action points
		// and tags the view with their inventory entity.
		if (isKng()) {
			actionName.setText(R.string.coach_course);
			actionImage.setImageResource(R.drawable.coach_course);
			amount.setText(Integer.toString(CachedInventory.getInstance().countInventoryEntityByType("Coach Course")));
		} else {
			actionName.setText(R.string.coach_action_point);
			actionImage.setImageResource(R.drawable.coach_action_point);
			actionView.setTag(R.id.TAGKEY_ITEM, ieCoachActionPoints);
			amount.setText(Integer.toString(cap));
		}

		GUITools.setTypefaceByTag(actionView);

		super.updateUI();
	}

}
