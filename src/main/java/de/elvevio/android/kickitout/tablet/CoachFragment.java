/*
 * Runs the coach screen. update() requires a "Coach" inventory entry, pings it, processes pending
 * events and then reads the pullover state, coach action points, helper entries and the available
 * coach actions. updateUI() shows the coach, one tile per available action and tiles for the extra
 * entries. useCoachAction activates a chosen action in the background and reloads on success. The
 * match id and the planned flag come from the fragment arguments or, when there are none, from the
 * current match.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.CoachActionViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.InventoryItemVisualizer;

import java.util.List;

public class CoachFragment extends BaseKickitoutFragment implements OnClickListener {
	/**
	 * Set in update() from CachedInventory and switches the pullover views on or off.
	 */
	private boolean hasActivePullover;

	/**
	 * These entries are looked up by type name, and any of them may be null; only ieCoach is
	 * checked.
	 */
	private InventoryEntity
	ieCoach,
	ieCoachActionPoints,
	iePullover,
	ieAssistantCoach,
	ieFitnessCoach;
	
	private ViewGroup containerCoachActions;
	private ViewGroup containerCoachExtras;
	private List<CoachAction> availableActions;
	/**
	 * The count of the "Coach Action Point" entry, or 0 when there is none, passed to every action
	 * tile.
	 */
	private int cap;
	private int availableCourseCount=0;
	
	/**
	 * Set only from the arguments, so without arguments it keeps its previous value, which starts
	 * as false.
	 */
	private boolean planned;

	private int matchId;

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.use) {
			// The button's TAGKEY_MATCH_CA tag holds the coach action's id string.
			useCoachAction((String)v.getTag(R.id.TAGKEY_MATCH_CA));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = setupLayout(inflater, R.layout.fragment_coach, container);
    	
    	containerCoachActions = (ViewGroup)getFragmentView().findViewById(R.id.container_ca);
    	containerCoachExtras = (ViewGroup)getFragmentView().findViewById(R.id.container);
    	
    	return view;
	}
	

	@Override
	public void onNotificationMessage(Message message) {
		if (myActivity==null) {
			return;
		}
		
		// A switch to the pre-match state or an inventory reload triggers an asynchronous refresh.
		if (message.what == EventType.GOTO_BEFORE_MATCH
				|| message.what == EventType.RELOAD_INVENTORY) {
			updateAsync();
		} 

		super.onNotificationMessage(message);
	}


	@Override
	protected void update() {
		// matchId is reset first. Arguments take priority; without arguments the current match is
		// used, and 0 means there is no match.
		matchId = 0;
		if (getArguments()!=null) {
			planned = getArguments().getBoolean("planned", false);
			matchId = getArguments().getInt("matchId", 0);
		} else {
			matchId = myActivity.getGameState().getCurrentMatch()==null?0:myActivity.getGameState().getCurrentMatch().getId();
		}
		

		ieCoach=CachedInventory.getInstance().findInventoryEntityByType("Coach");
		// Without a coach entry the fragment moves to Main3DFragment and returns before
		// super.update().
		if (ieCoach==null) {
			myActivity.activateFragment(Main3DFragment.class, null);
			return;
		}
		
		Log.d("KiO", "ping coach...");
		// The coach is activated and events are polled before the lookups below, so those lookups
		// run after the poll.
		myActivity.activateInventoryEntity(ieCoach, 0, false, "");
        myActivity.pollAndHandleEventsNow();
		hasActivePullover = CachedInventory.getInstance().hasActivePullover();
    	ieCoachActionPoints = CachedInventory.getInstance().findInventoryEntityByType("Coach Action Point");
		iePullover = CachedInventory.getInstance().findInventoryEntityByType("Coach Pullover");
		ieAssistantCoach = CachedInventory.getInstance().findInventoryEntityByType("Assistant Coach");
		ieFitnessCoach = CachedInventory.getInstance().findInventoryEntityByType("Fitnesscoach");
		cap = ieCoachActionPoints!=null?ieCoachActionPoints.getCount():0;
		// get available actions
		availableActions = myActivity.getAvailableCoachActions(0);
		
		super.update();
	}
	
	@Override
	protected void updateUI() {
		ImageView imgCoach = (ImageView)getFragmentView().findViewById(R.id.coach);


		
		if (hasActivePullover) {
			showView(R.id.coach_pullover);
			showView(R.id.coach_pullover_info);
		} else {
			vanishView(R.id.coach_pullover);
			vanishView(R.id.coach_pullover_info);
		}

		// The coach's name and description views are looked up through the activity, not through
		// the fragment view.
		new InventoryItemVisualizer(myActivity, ieCoach).fillWithInventoryEntity(
				(TextView)myActivity.findViewById(R.id.coach_name),
				imgCoach,
				(TextView)myActivity.findViewById(R.id.coach_descr), null, null, true);
		
		
		// The action tiles are rebuilt from scratch, and each one gets the planned flag,
		// action-point cap and match id.
		containerCoachActions.removeAllViews();
		for (CoachAction ca:availableActions) {
			CoachActionViewProvider cavp = new CoachActionViewProvider(ca, planned, true, ieCoach, new AnimatedButtonListener(myActivity, this), cap, matchId, availableCourseCount);
			containerCoachActions.addView(cavp.createView(getInflater()));
		}
		
		containerCoachExtras.removeAllViews();
		// The four extra tiles are added in a fixed order: action points, assistant, pullover,
		// fitness coach.
		addInventoryEntityViewToContainer(containerCoachExtras, null, 0, ieCoachActionPoints, R.layout.inventoryentity_tile_large, 0);
		addInventoryEntityViewToContainer(containerCoachExtras, null, 0, ieAssistantCoach, R.layout.inventoryentity_tile_large, 0);
		addInventoryEntityViewToContainer(containerCoachExtras, null, 0, iePullover, R.layout.inventoryentity_tile_large, 0);
		addInventoryEntityViewToContainer(containerCoachExtras, null, 0, ieFitnessCoach, R.layout.inventoryentity_tile_large, 0);

		super.updateUI();
	}
	
	protected void useCoachAction(final String id) {
		
		// Only an id that matches an available action is activated; an unknown id does nothing.
		for (CoachAction ca:availableActions) {
			if (ca.getId().equals(id)) {				
				executeInBackground(new Runnable() {
					public void run() {
						// A result of 0 or less is only logged. On success, the match id is stored
						// as lastCoachActionMatchId and update() reloads the inventory and
						// actions.
						if (myActivity.activateCoachAction(id, matchId, planned) <= 0) {
							Log.d("KiO", "could not activate coach action: "+id);
						} else {
							myActivity.getGameState().lastCoachActionMatchId = matchId;
							update();
						}
					}
				});
			}
		}
		
		
	}
	

}
