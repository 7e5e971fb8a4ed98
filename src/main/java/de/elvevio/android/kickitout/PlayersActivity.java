/*
 * Shows the team's players as swipeable pages, one list page per entry of
 * Settings.PLAYER_POSITIONS. Each position gets one PlayerListAdapter, built once in onCreate and
 * kept in the adapters map. PlayersPagerAdapter looks these up by position each time it builds a
 * page. update fetches players through MyPlayersHolder, while updateUI pushes the holder's cached
 * players into every adapter. A REFRESH_PLAYERS notification triggers updateUI, but only once a
 * team is loaded. Tapping a row opens PlayerDetailActivity in the mode this screen was started
 * with.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * controller for the player list.
 *
 */
public class PlayersActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Comes from the starting intent's action and is handed on unchanged as the action of every
	 * PlayerDetailActivity intent; PLM_VIEW applies when no action is set.
	 */
	private PlayerDetailActivity.PlayerDetailMode mode = PlayerDetailActivity.PlayerDetailMode.PLM_VIEW;
	
	private ViewPager pager;
	
	private PlayersPagerAdapter pagerAdapter;
	/**
	 * Keyed by position string and filled once in onCreate; pages are recreated by the pager but
	 * always reuse these same adapter instances.
	 */
	private Map<String, PlayerListAdapter> adapters = new HashMap<String, PlayerListAdapter>();



	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.playerslist);

		


		if (getIntent().getAction() != null) {
			// valueOf throws IllegalArgumentException if the action is not exactly the name of a
			// PlayerDetailMode constant.
			mode = PlayerDetailActivity.PlayerDetailMode.valueOf(getIntent().getAction());
		}
		
		
		pagerAdapter = new PlayersPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		PagerTabStrip mTabs = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		mTabs.setTabIndicatorColorResource(R.color.kio_highlight);
		
		for(String pos: Settings.PLAYER_POSITIONS)
		{
			PlayerListAdapter adapter = new PlayerListAdapter(this, R.layout.playerslistrow, new ArrayList<>());
			adapter.setPos(pos,null);
			adapter.setClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View pV) {
					Intent i = new Intent(PlayersActivity.this, PlayerDetailActivity.class);
					i.setAction(mode.name());
					// The player id is read from the row view's TAGKEY_PLAYER tag.
					i.putExtra("playerId", (Integer) pV.getTag(R.id.TAGKEY_PLAYER));
					startActivity(i);
				}
			});
			adapters.put(pos, adapter);
		}
		
		pager.setOnPageChangeListener(this);
		
		bindAnimatedButton(R.id.ButtonSetupSquad, SetupSquadActivity.class);
		bindAnimatedButton(R.id.ButtonTransferlist, TransferlistActivity.class);
		
		
		
	}
	
	
	@Override
	protected void onNotificationMessage(Message pPMsg) {
		if(pPMsg.what==EventType.REFRESH_PLAYERS)
		{
			// Skipped while no team is loaded; the notification is still passed to the base class
			// below.
			if(getTeam()!=null)
			{
				Log.d("KiO","refreshing player list");
				
				updateUI();
				
			}
		}
		

		
		super.onNotificationMessage(pPMsg);
	}


	private class PlayersPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount() {
			return Settings.PLAYER_POSITIONS.length;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new ListView is built each time a page is created, but it is bound to the shared
			// adapter for that position, so its data survives the page being destroyed.
			ListView lv = new ListView(PlayersActivity.this);
			lv.setCacheColorHint(0);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			lv.setOnItemClickListener(PlayersActivity.this);
			lv.setAdapter(adapters.get(Settings.PLAYER_POSITIONS[position]));
			container.addView(lv, 0);
			return lv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View pArg0, Object pArg1) {
			// instantiateItem returns the ListView itself as the page key, so identity comparison
			// is enough.
			return pArg0==pArg1;
		}
		
		@Override
		public void restoreState(Parcelable pState, ClassLoader pLoader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores anything passed in.
			return null;
		}

		@Override
	    public CharSequence getPageTitle(int position) {
	       // The string resource name is the 15-character prefix plus the first two characters of
	       // the upper-cased position, because the result is cut to 17 characters.
	       return getString(("playerposition_"+Settings.PLAYER_POSITIONS[position].toUpperCase()).substring(0,17));
	    }
		
	}



	@Override
	public void onPageScrollStateChanged(int pArg0) {
		
	}

	@Override
	public void onPageScrolled(int pArg0, float pArg1, int pArg2) {
		
	}

	@Override
	public void onPageSelected(int pArg0) {
	}
	
	@Override
	protected void update() {
		try {
			// The returned list is not used here; updateUI reads getCachedPlayers instead.
			MyPlayersHolder.getInstance().getPlayers();
		} catch (ConnectivityException pE) {
			showConnectivityWarningUsingHandler();
		}
	    super.update();
	}
	
	@Override
	protected void updateUI() {
		for(String pos: Settings.PLAYER_POSITIONS)
		{
			PlayerListAdapter adapter =  adapters.get(pos);
			adapter.setPlayers(MyPlayersHolder.getInstance().getCachedPlayers());
			// The position is set again after the full cached list is handed over, for every page
			// on every refresh.
			adapter.setPos(pos,null);
			adapter.notifyDataSetInvalidated();	
		}
	    // The personalities panel is shown and filled only when isKng is true; otherwise its
	    // visibility is left unchanged.
	    if(isKng())
	    {
	    	showView(R.id.containerPersonalities);
	    	fillPersonalitiesInfo(findViewById(R.id.containerPersonalities));
	    }
	    super.updateUI();
	}

    
    
}
