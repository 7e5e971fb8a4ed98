/*
 * Shows six clan ranking lists and, for a player in a clan, the clan's name, image, chat, a
 * management link for the founder and any still-valid clan challenge. onCreateView fills two maps
 * keyed by the mode strings in Settings.CLAN_LIST_TYPES, one for list views and one for adapters,
 * and updateUI sets each adapter's mode from its key. update() refreshes ClansHolder, loads the
 * clan inventory and then posts updateClanInventory to the UI thread, which reads that inventory
 * to build the challenge tile.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.URLSettings;
import de.elvevio.android.kickitout.adapter.ClansAdapter;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClansFragment extends BaseKickitoutFragment implements OnClickListener, OnItemClickListener {

	/**
	 * Both maps use the same mode keys and are filled together in onCreateView; updateUI expects
	 * an adapter for every mode.
	 */
	private Map<String, ClansAdapter> adapter = new HashMap<String,ClansAdapter>();
	private Map<String,ListView> listViews = new HashMap<String,ListView>();
	
	/**
	 * Written in update() and read on the UI thread by updateClanInventory.
	 */
	private List<InventoryEntity> clanInventory;

	/**
	 * Clicks in this fragment are handled by the item listener and the AnimatedClickListener
	 * lambdas, not here.
	 */
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = setupLayout(inflater, R.layout.fragment_clans, container);

    	
    	// Indexes 0 to 5 of CLAN_LIST_TYPES are mapped to the six list views; the loop below looks
    	// up a list view for every entry, so the array needs exactly six entries.
    	listViews.put(Settings.CLAN_LIST_TYPES[0], (ListView)getFragmentView().findViewById(R.id.clanlist_season11));
    	listViews.put(Settings.CLAN_LIST_TYPES[1], (ListView)getFragmentView().findViewById(R.id.clanlist_lastseason11));
    	listViews.put(Settings.CLAN_LIST_TYPES[2], (ListView)getFragmentView().findViewById(R.id.clanlist_newcomer11));
    	listViews.put(Settings.CLAN_LIST_TYPES[3], (ListView)getFragmentView().findViewById(R.id.clanlist_champions11));
    	listViews.put(Settings.CLAN_LIST_TYPES[4], (ListView)getFragmentView().findViewById(R.id.clanlist_clan_master_cup));
    	listViews.put(Settings.CLAN_LIST_TYPES[5], (ListView)getFragmentView().findViewById(R.id.clanlist_champions));
    	
    	// The marker offset alternates between lists, so the six lists get 0, 1, 0, 1, 0, 1.
    	int color=0;
    	for (String mode : Settings.CLAN_LIST_TYPES) {
    		ClansAdapter a = new ClansAdapter(myActivity, 0, R.layout.include_clanrow);
    		a.setMarkerOffset(color);
    		adapter.put(mode, a);
        	listViews.get(mode).setAdapter(a);
    		listViews.get(mode).setOnItemClickListener(this);
    		color=1-color;
    	}

		return view;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clan comes from the row's TAGKEY_CLAN tag, and rows without one are ignored.
		Clan c = (Clan)view.getTag(R.id.TAGKEY_CLAN);
		if (c!=null) {
			DialogTools.showClanDetailsDialog(myActivity, c);
		}
	}
	
	
	
	@Override
	protected void update() {
		// Here the base update runs before the clan data is loaded; the inventory is applied
		// separately through runOnUiThread. A connectivity failure is swallowed and leaves the
		// previous clanInventory in place.
		super.update();
		try {
			ClansHolder.getInstance().update();
			if (myActivity.getMyClan()!=null) {
				// The inventory is fetched only for a player in a clan, using the clan's
				// abbreviation.
				clanInventory = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), myActivity.getMyClan().getAbbreviation());
				myActivity.runOnUiThread(()->{updateClanInventory();});
			}
		} catch (ConnectivityException e) {}
	}
	
	private void updateClanInventory() {
		if (myActivity.getMyClan()==null || clanInventory==null) {
			return;
		}
		InventoryEntity challenge = null;
		for (InventoryEntity e:clanInventory) {
			// Takes the first "Clan Challenge" entry whose validity timestamp is still in the
			// future. If there is none, the container stays empty.
			if ("Clan Challenge".equalsIgnoreCase(e.getPhysicalEntityType()) && e.getValidity()>System.currentTimeMillis()) {
				challenge = e;
				break;
			}
		}
		// The container is cleared even when no challenge is found, so an expired challenge
		// disappears.
		ViewGroup container = (ViewGroup)getFragmentView().findViewById(R.id.challengeContainer);
		container.removeAllViews();
		if (challenge!=null) {
			View view = new InventoryEntityViewProvider(myActivity, challenge, R.layout.inventoryrow, 0, 0, null).createView(myActivity.getLayoutInflater());
			container.addView(view);
			// The "opt2" value is used as the clan score; "$s" gets the score and "$t" gets half
			// of it by integer division, so a score of 7 shows 3.
			int clanScore = challenge.getInt("opt2");
			final String info = myActivity.getString(R.string.clan_challenge_info).replace("$s", ""+clanScore).replace("$t", ""+clanScore/2);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogTools.showDialog(myActivity, info, R.drawable.clan_challenge, null);
				}
			});
		}
	}
	
	/**
	 * The same runnable is bound to both the clan image and the abbreviation.
	 */
	private Runnable showMyClanDetailsRunnable = new Runnable() {
		@Override
		public void run() {
			DialogTools.showClanDetailsDialog(myActivity, myActivity.getMyClan());
		}
	};
	
	
	@Override
	protected void updateUI() {
		// The management button is hidden first and shown again only for the founder, so it does
		// not linger for other players.
		vanishView(R.id.clanManagement);

    	if (myActivity.getMyClan()!=null) {
    		
    		fillTextView(R.id.clan_abbr, getString(R.string.clan_member_of)+" "+myActivity.getMyClan().getAbbreviation());
    		vanishView(R.id.no_clan_info);
    		if (!TextUtils.isEmpty(myActivity.getMyClan().getImage())) {
    			ImageView view = (ImageView)getFragmentView().findViewById(R.id.clan_image);
    			// The image is looked up by name with ".png" removed, and the callback, which
    			// receives a path, sets the downloaded image on the UI thread.
    			view.setImageDrawable(myActivity.getDrawable(myActivity.getMyClan().getImage().replace(".png", ""), (path)->{
    				myActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setImageDrawable(ImageDownloader.getDownloadedImage(getResources(), path));
						}
					});
    			}));
    		}

	    	
	    	if (myActivity.getMyClan().getFounder()==team.getId()) { // the founder can manage the clan
				showView(R.id.clanManagement);
				getFragmentView().findViewById(R.id.clanManagement).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, ()->{
					// The URL gets the login token plus the application's language.
					myActivity.showUrl(URLSettings.CLAN_MANAGEMENT_URL+LoginTokenProvider.get()+"&lang="+KickItOutApplication.getInstance().getLanguage());
				}));
			}
	    	
    		showView(R.id.clanChat);
    		getFragmentView().findViewById(R.id.clanChat).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, ()->{
				// The clan's new-chat notification is cleared before the chat dialog opens.
				GameState.getInstance().clearNewChatMessageNotification(myActivity.getMyClan().getAbbreviation());
				DialogTools.showChatDialog(myActivity, myActivity.getMyClan().getAbbreviation(), myActivity.getMyClan().getAbbreviation(), true, false, false);
			}));
    		
    		myActivity.bindClick(getFragmentView().findViewById(R.id.clan_image), showMyClanDetailsRunnable);
    		myActivity.bindClick(getFragmentView().findViewById(R.id.clan_abbr), showMyClanDetailsRunnable);

    	} else {
    		// Without a clan, the abbreviation and chat button are hidden, while no_clan_info
    		// stays visible.
    		vanishView(R.id.clan_abbr);
    		vanishView(R.id.clanChat);
    	}
		
    	// The mode is reapplied to every adapter on each UI refresh, using its map key.
    	for (String mode : Settings.CLAN_LIST_TYPES) {
    		adapter.get(mode).setMode(mode);
    	}
	
        super.updateUI();
	}


}
