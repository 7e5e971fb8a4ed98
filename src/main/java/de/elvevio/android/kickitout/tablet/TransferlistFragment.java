/*
 * Browses the transfer list page by page using the current search parameters, shows entries in a
 * list with three filter tabs, and fills a detail panel for a chosen player. update() asks the
 * activity to load LOAD_TL_COUNT entries from offset, and results come back through the
 * PlayerlistUpdater methods. clear and addPlayer fill masterTransferlistPart, and notifyChanged
 * posts through handler to pass it to the adapter. A new search saves the params, empties the
 * lists, resets offset and reloads; the filter tabs only change the adapter's mode.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import de.elvevio.android.kickitout.PlayerlistUpdater;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.dialog.OfferForPlayerDialog;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.ShowAfterEndAnimationListener;
import de.elvevio.android.tools.TransferlistSearchDialog;

import java.util.ArrayList;
import java.util.List;

public class TransferlistFragment extends BaseKickitoutFragment implements View.OnClickListener,PlayerlistUpdater {

	/**
	 * The tab buttons; setButtons compares each button's tag with mode to pick its background.
	 */
	private static final int[] FILTER_BUTTONS = new int[] {R.id.filter_all, R.id.filter_auctions, R.id.filter_noauctions};
	
	private static final int LOAD_TL_COUNT = 20;
	
	private TransferListAdapter adapter;

	/**
	 * Where the next page starts. It returns to 0 on each new search and grows by LOAD_TL_COUNT
	 * for each "show more", so after two taps it is 40.
	 */
	private int offset;
	private PlayerSearchParams params;
	private List<TransferlistEntry> masterTransferlistPart;
		
	private String mode = Settings.TRANSFERLIST_MODES[0];
	/**
	 * Detail panel, invisible until the first fill; ShowAfterEndAnimationListener is attached to
	 * its fade-in.
	 */
	private View fillview;
	
	public TransferlistFragment() {
		offset = 0;
		params = new PlayerSearchParams();
		masterTransferlistPart = new ArrayList<TransferlistEntry>();
	}
	
	/**
	 * Highlights only the tab whose tag equals mode and attaches this fragment as the click
	 * listener to every tab.
	 */
	private void setButtons() {
		for (int i = 0; i < FILTER_BUTTONS.length; i++) {
			final Button b = ((Button)getFragmentView().findViewById(FILTER_BUTTONS[i]));
			b.setBackgroundResource(mode.equals(b.getTag())?R.drawable.tabbg1sel:R.drawable.tabbg1);
			b.setOnClickListener(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View root = setupLayout(inflater,R.layout.fragment_transferlist,container);

		fillview = root.findViewById(R.id.fl_player_ref);
		fillview.setVisibility(View.INVISIBLE);
		
		root.findViewById(R.id.ButtonSearch).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		root.findViewById(R.id.filter_all).setOnClickListener(this);
		root.findViewById(R.id.filter_auctions).setOnClickListener(this);
		root.findViewById(R.id.filter_noauctions).setOnClickListener(this);
		// Loads the saved search params into params and hands over searchRunnable;
		// allowAnyPosition is then forced to true.
		myActivity.loadSearchParams("",params, searchRunnable);
		params.allowAnyPosition=true;
		
		adapter = new TransferListAdapter(myActivity,0,0,false);
		((ListView)root.findViewById(R.id.container1)).setAdapter(adapter);

		// Row taps and "show more" come back to onClick through this listener.
		adapter.setDetailClickListener(this);
		
		return root;
	}
	
	/**
	 * Replaces the current params with the dialog's result and starts a fresh search.
	 */
	private void updateTransferlist(PlayerSearchParams params) {
		
		this.params = params;
		searchRunnable.run();
	}

	@Override
	public void onResume() {
		super.onResume();
		setButtons();
	}
	protected void update() {
		  myActivity.loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
		super.update();
	}
	
	protected void updateUI() {
		super.updateUI();
	}
		
	public void clear() {
		masterTransferlistPart.clear();
	}

	public void addPlayer(TransferlistEntry transferlistEntry) {
		masterTransferlistPart.add(transferlistEntry);
	}
	


	/**
	 * Only thereIsMore is passed on; isMyNotify is not used.
	 */
	public void notifyThereIsMore(boolean thereIsMore,boolean isMyNotify) {
		adapter.setThereIsMore(thereIsMore);
	}


	/**
	 * The adapter update and hideProgress run through handler rather than directly on the caller's
	 * thread.
	 */
	public void notifyChanged() {
		handler.post(new Runnable() {
			public void run() {
				adapter.setMode(mode);
				adapter.setMasterTransferlistPart(masterTransferlistPart);
				hideProgress();
			}
		});
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.transferlistrow) {
			Player card = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			fillPlayerDetails(card);
		}
		// Requests the next page by advancing offset first, for example from 0 to 20, and then
		// loading 20 entries from there.
		if (v.getId() == R.id.showmore) {
			offset+=LOAD_TL_COUNT;
			myActivity.loadTransferlistAsync(params, LOAD_TL_COUNT, offset, this);
		}
		// The first two checks stand alone, while this one starts an else-if chain, so a view id
		// matches at most one branch of it.
		if (v.getId() == R.id.ButtonSearch) {
			TransferlistSearchDialog.createAndShow(myActivity, params, newParams -> updateTransferlist(newParams));
		} else if (v.getId() == R.id.filter_all) {
			mode = Settings.TRANSFERLIST_MODES[0];
			adapter.setMode(mode);
			adapter.notifyDataSetChanged();
			setButtons();
		} else if (v.getId() == R.id.filter_auctions) {
			mode = Settings.TRANSFERLIST_MODES[1];
			adapter.setMode(mode);
			adapter.notifyDataSetChanged();
			setButtons();
		} else if (v.getId() == R.id.filter_noauctions) {
			mode = Settings.TRANSFERLIST_MODES[2];
			adapter.setMode(mode);
			adapter.notifyDataSetChanged();
			setButtons();
		} else if (v.getId() == R.id.ButtonPlayerDetailCrystalBall) {
			Player card = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			if (card != null) {
				askIfReallyActivateCrystalBall(card);
			}
		} else if (v.getId() == R.id.ButtonPlayerDetailCrystalBallCareer) {
			Player card = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			if (card != null) {
				myActivity.askIfReallyActivateCrystalBallCareer(card);
			}
		}  else if (v.getId() == R.id.ButtonPlayerDetailOffer) {
			Player card = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			if (card != null) {
				OfferForPlayerDialog.show(myActivity, card, 0l);
			}
		}
	}
	
	public void fillPlayerDetails(Player card) {
		
		new PlayerViewProvider(myActivity, getTeam(), card, handler,true).fillView(fillview);
		
		fillview.findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailTraining).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailNotForSale).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailProlongation).setVisibility(View.GONE);
		
		// Offer appears only when the player has a team id other than 0, the user owns fewer than
		// 40 players, and canBuy allows it.
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(card.getTeamId()!=0&&MyPlayersHolder.getInstance().countPlayers()<40&&canBuy(card)?View.VISIBLE:View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setTag(R.id.TAGKEY_PLAYER,card);
		
		// Each crystal ball button depends on owning the matching Crystal Ball subtype, plus a
		// condition on the player: canImprove for the plain one, and not resigning at the next
		// birthday for the career one.
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball", "")!=null&&card.canImprove()?View.VISIBLE:View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setTag(R.id.TAGKEY_PLAYER,card);
		
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setVisibility(CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball","career")!=null&&!card.resignsNextBirthday()?View.VISIBLE:View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setTag(R.id.TAGKEY_PLAYER,card);
		
		Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
		anim.setAnimationListener(new ShowAfterEndAnimationListener(fillview));
		fillview.startAnimation(anim);
	}
	
	private Handler handler = new Handler();

	/**
	 * Saves params, then on the UI thread shows progress, empties both the collected entries and
	 * the adapter, and reloads from the first page.
	 */
	private Runnable searchRunnable = new Runnable() {
    	public void run() {
    		myActivity.saveSearchParams("", params);
    		myActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				showProgress();
    				masterTransferlistPart.clear();
    				adapter.clear();
    				adapter.notifyDataSetChanged();
    				// a new search starts again at the first page
    				offset = 0;
    				updateAsync();					
    			}
    		});
    	}
    };
}
