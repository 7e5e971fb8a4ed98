/*
 * Shows a set of leaderboards side by side, one ListView per top-list type. onCreateView builds an
 * adapter for each entry of Settings.TOP_LIST_TYPES, update() fetches every list in its own
 * background task and hands it to its adapter on the UI thread, and updateUI() binds each ListView
 * to its adapter by position. Tapping a team emblem opens TeamInfoFragment for that team.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.TopListAdapter;
import de.elvevio.android.transport.ConnectivityException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopListFragment extends BaseKickitoutFragment implements View.OnClickListener {
    /**
     * Order matters: entry n is bound to the adapter of Settings.TOP_LIST_TYPES[n], so
     * TOP_LIST_TYPES needs at least these 20 entries, in matching order.
     */
    private final static int[] LISTVIEW_IDS = { R.id.list_prestige, R.id.list_matches, R.id.list_prestige_season, R.id.list_matches_season, R.id.list_last_strength, R.id.list_platinum_achievements, R.id.list_weeklycupwinners,
            R.id.list_solarcupwinners, R.id.list_galaxycupwinners, R.id.list_lastchampions, R.id.list_lastcupwinners, R.id.list_won_clan_cups, R.id.list_won_u21_cups, R.id.list_champions, R.id.list_cupwinners,
            R.id.list_worldleaguechampions, R.id.list_stars, R.id.list_veterans, R.id.list_wintercupwinners, R.id.list_worldcupwinners };
    
    /**
     * Keyed by top-list type and filled in onCreateView, which therefore has to run before
     * update() and updateUI().
     */
    private Map<String,TopListAdapter> adapters = new HashMap<>();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.emblem) {
            // Emblems carry their team id under TAGKEY_TEAM; an untagged emblem is ignored, and
            // the id is passed as the "teamId" argument that TeamInfoFragment reads.
            Integer teamId = (Integer) v.getTag(R.id.TAGKEY_TEAM);
            if (teamId == null) {
                return;
            }
            final Bundle args = new Bundle();
            args.putInt("teamId", teamId);
            myActivity.activateFragment(TeamInfoFragment.class, args);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        for(String topListType: Settings.TOP_LIST_TYPES) {
            TopListAdapter adp = new TopListAdapter(myActivity, R.layout.toplistrow);
            adp.setTopListType(topListType);
            adp.setOnClickListener(this);
            adapters.put(topListType, adp);
        }
        
        return setupLayout(inflater, R.layout.fragment_toplists, container);
    }
    
    @Override
    protected void update() {        
        for (String topListType: adapters.keySet()) {
            // Each type is fetched in its own task, so one failing list shows a connectivity
            // warning while the others still fill.
            executeInBackground(() -> {
                try {
                    final List topList = myActivity.getTopList(topListType);
                    myActivity.runOnUiThread(() -> {
                        adapters.get(topListType).setTopList(topList);
                        adapters.get(topListType).notifyDataSetInvalidated();
                    });
                } catch (ConnectivityException e) {
                    showError(R.string.warn_connectivity);
                }
            });
        }
        super.update();
    }
    
    @Override
    protected void updateUI() {
        int pos=0;
        for(int id: LISTVIEW_IDS) {
            ListView listView = (ListView)getFragmentView().findViewById(id);
            listView.setAdapter(adapters.get(Settings.TOP_LIST_TYPES[pos]));
            
            // Each adapter receives its own position as marker offset, the first list 0, the
            // second 1, and so on.
            adapters.get(Settings.TOP_LIST_TYPES[pos]).setMarkerOffset(pos++);
        }         
        for (String k: adapters.keySet()) {
            adapters.get(k).notifyDataSetInvalidated();
        }
        
        super.updateUI();
    }
}
