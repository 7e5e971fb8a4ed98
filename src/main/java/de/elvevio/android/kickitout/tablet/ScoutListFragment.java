/*
 * Shows the scout's search form and the players the scout has found, and handles buying or
 * inspecting them. onCreateView builds the form from search params saved under the "scout_"
 * prefix. The Go button saves the edited params and starts a background scout search, then
 * refreshes about a second later. update() copies the inventory, the scout entity, the scout list
 * and the ICU count into fields, and updateUI() renders them: the away timer or search form, the
 * result list, and, when the list holds one ANONYMOUS player, an exclusive offer payable in ICU
 * alone or in ICU plus cash.
 */
package de.elvevio.android.kickitout.tablet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.PlayerSearchListAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.dialog.OfferForPlayerDialog;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.PlusMinusButtonListener;
import de.elvevio.android.tools.ShowAfterEndAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ScoutListFragment extends BaseKickitoutFragment implements View.OnClickListener{

	private int icu;
	private InventoryEntity scout;
	/**
	 * Starts as an empty list, not null, so row clicks and the size check in updateUI work before
	 * the first update() has run.
	 */
	private List<Player> scoutList=Collections.emptyList();
	private PlayerSearchListAdapter adapter;
	private ListView listView;
	private List<InventoryEntity> inventory;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper; it is used
	 * for the delayed refresh after a search starts and is handed to PlayerViewProvider.
	 */
	private Handler handler=new Handler();
	private View fillview;
	
	/**
	 * Fills the detail panel for one player and fades it in. Transfer, training, remove and
	 * not-for-sale are always hidden here. Offer is shown only for a player on a team (teamId !=
	 * 0) while the squad has fewer than 40 players and canBuy agrees. Crystal Ball is shown only
	 * if the inventory holds one and the player can still improve. Both buttons carry the Player
	 * object under TAGKEY_PLAYER, which onClick reads back.
	 */
	public void fillPlayerDetails(final Player p) {
		new PlayerViewProvider(myActivity, getTeam(), p, handler, true).fillView(fillview);

		fillview.findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailTraining).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailNotForSale).setVisibility(View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(
				p.getTeamId()!=0 && MyPlayersHolder.getInstance().countPlayers()<40
				&& canBuy(p)?View.VISIBLE:View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setOnClickListener(
				new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setTag(R.id.TAGKEY_PLAYER,p);
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(
				CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball")!=null 
					&& p.canImprove()?View.VISIBLE:View.GONE);
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setOnClickListener(
				new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setTag(R.id.TAGKEY_PLAYER,p);
		// fillview is set INVISIBLE in onCreateView; this listener is given fillview so that it
		// can act on the panel when the fade-in ends.
		Animation fadeInAnim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
		fadeInAnim.setAnimationListener(new ShowAfterEndAnimationListener(fillview));
		fillview.startAnimation(fadeInAnim);
	}

	private EditText etMinQ;

	private EditText etMaxQ;

	private EditText etMinAge;

	private EditText etMaxAge;

	private FBSpinner spinnerPos;

	/**
	 * Shared search state: loaded in onCreateView, changed directly by the feet button, filled
	 * from the widgets on Go, and saved under "scout_".
	 */
	private PlayerSearchParams params=new PlayerSearchParams();

	private FBSpinner spinnerSpecialist;

	private FBSpinner spinnerProspects;

	


	@Override
	public void onClick(View v) {
		// Routes four kinds of clicks: Go, Offer, Crystal Ball, and list rows, which carry a
		// player id under TAGKEY_PLAYER.
		if(v.getId()==R.id.buttonGo){
			// only start a search when the scout is not away
			if(scout!=null && "0".equals(scout.get("opt1"))){
				params.minQ=GUITools.parseIntSafe(etMinQ.getText().toString());
				params.maxQ=GUITools.parseIntSafe(etMaxQ.getText().toString());
				params.minAge=GUITools.parseIntSafe(etMinAge.getText().toString());
				params.maxAge=GUITools.parseIntSafe(etMaxAge.getText().toString());
				// The spinner position is an index into PLAYER_POSITIONS, the same array
				// onCreateView used to restore the selection.
				params.position=Settings.PLAYER_POSITIONS[spinnerPos.getSelection()];
				params.specialist=Settings.SPECIALIST_SEARCHPARAM.get(spinnerSpecialist.getSelection());
				params.plussigns=((ProspectsAdapter)spinnerProspects.getAdapter()).getPlusSigns(spinnerProspects.getSelection());
				// Saved before the search starts so the next onCreateView restores these values.
				myActivity.saveSearchParams("scout_",params);
				// The search runs through executeInBackground. When it returns, the fragment may
				// have been detached, and getString would then throw IllegalStateException; the
				// isAdded check returns before that can happen.
				executeInBackground(new Runnable() {
					public void run() {
						myActivity.startScoutSearch(params);
						if(!isAdded()){
							return;
						}
						String text=getString(R.string.scout_started);
						showIconAndTextEvent(R.drawable.scout, text);
						// Refreshes one second after the start message so the away timer and
						// results show the new scout state.
						handler.postDelayed(new Runnable() {
							public void run() {
								updateAsync();
							}
						}, 1000);
					}
		 		});
			}
		}else if(v.getId()==R.id.ButtonPlayerDetailOffer){
			Player p=(Player)v.getTag(R.id.TAGKEY_PLAYER);
			// The Offer button's tag is a Player, so it is read as one here. The dialog opens only
			// while the inventory has a scout.
			if(p!=null && CachedInventory.getInstance().hasScout()){
				OfferForPlayerDialog.show(myActivity, p, 0L);
	        }
		}else if(v.getId() == R.id.ButtonPlayerDetailCrystalBall){
			Player p=(Player)v.getTag(R.id.TAGKEY_PLAYER);
			if(p!=null){
				askIfReallyActivateCrystalBall(p);
			}
		}
		else if(v.getTag(R.id.TAGKEY_PLAYER)!=null){
			// List rows tag an Integer id, while the detail buttons tag a Player. This branch must
			// stay after the button branches, or the cast would fail on those buttons. The id is
			// matched against scoutList, and an id with no match does nothing.
			int playerId = (Integer)(v.getTag(R.id.TAGKEY_PLAYER));
			for(Player p:scoutList){
				if(p.getId()==playerId){
					fillPlayerDetails(p);
					break;
				}
			}
		}
	}


	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// Rows report clicks to this fragment through setListener, so they reach onClick.
		View v = setupLayout(inflater, R.layout.fragment_scoutlist, container);
		listView = (ListView)v.findViewById(R.id.ListViewScoutList);
		adapter=new PlayerSearchListAdapter(myActivity, R.layout.playerslistrow,
				new ArrayList<Player>());
		adapter.setListener(this);
		listView.setAdapter(adapter);
		hideView(R.id.close);

		fillview = v.findViewById(R.id.fl_player_ref);
		fillview.setVisibility(View.INVISIBLE);

		vanishView(R.id.searchplayer);
		vanishView(R.id.searchplayer_title);
		// Params are loaded before any widget is filled from them. allowAnyPosition is then forced
		// to false whatever value was stored.
		myActivity.loadSearchParams("scout_",params, null);
		params.allowAnyPosition=false;


		etMinQ=(EditText)v.findViewById(R.id.qmin);
		etMaxQ=(EditText)v.findViewById(R.id.qmax);
		etMinAge=(EditText)v.findViewById(R.id.agemin);
		etMaxAge=(EditText)v.findViewById(R.id.agemax);
		spinnerPos=(FBSpinner)v.findViewById(R.id.spinnerPosition);
		spinnerSpecialist=(FBSpinner)v.findViewById(R.id.spinnerSpecialist);
		spinnerProspects=(FBSpinner)v.findViewById(R.id.spinnerProspects);
		v.findViewById(R.id.countrySelector).setVisibility(View.GONE);

		spinnerPos.setAdapter(new PlayerPositionViewAdapter(myActivity,android.R.layout.simple_spinner_item,Settings.PLAYER_POSITIONS.length-1));
		spinnerPos.setSelection(Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(params.position));
		spinnerSpecialist.setAdapter(new ResourceStringsAdapter(myActivity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
		// indexOf returns -1 for a stored specialist not in the list, and the selection is then
		// left unchanged.
		int specpos=Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
		if(specpos>=0){
			spinnerSpecialist.setSelection(specpos);
		}
		spinnerProspects.setAdapter(new ProspectsAdapter(myActivity,android.R.layout.simple_spinner_item));

		
		
		// playerFeet button
		final ImageButton ib=(ImageButton)v.findViewById(R.id.buttonFeet);
		ib.setOnClickListener(new AnimatedButtonListener(myActivity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press cycles the foot filter null → LEFT → RIGHT → BOTH → null, with the
				// icon matching the new value. Any other stored string also resets to null.
				if(params.feet==null){
					ib.setImageResource(R.drawable.playerfeet_left);
					params.feet="LEFT";
				}else
				if("LEFT".equals(params.feet)){
					ib.setImageResource(R.drawable.playerfeet_right);
					params.feet="RIGHT";
				}else 
				if("RIGHT".equals(params.feet)){
					ib.setImageResource(R.drawable.playerfeet_both);
					params.feet="BOTH";
				}else{
					ib.setImageResource(R.drawable.empty);
					params.feet=null;
				}
			}
		}));

		vanishView(R.id.LayoutExclusiveOffers);
		
		InputMethodManager imm=(InputMethodManager)myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The loaded params are written into the fields as digits, and each field uses the numeric
		// input type.
		etMinQ.setText(Integer.toString(params.minQ));
		etMinQ.setInputType(InputType.TYPE_CLASS_NUMBER);
				
		etMaxQ.setText(Integer.toString(params.maxQ));
		etMaxQ.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		etMinAge.setText(Integer.toString(params.minAge));
		etMinAge.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		etMaxAge.setText(Integer.toString(params.maxAge));
		etMaxAge.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Hides any soft keyboard these fields have opened, so the form first appears without one.
		imm.hideSoftInputFromWindow(etMinQ.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etMaxQ.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etMinAge.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etMaxAge.getWindowToken(), 0);

		// Each minus or plus button changes its field by one, through PlusMinusButtonListener.
		v.findViewById(R.id.qminminus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(-1, etMinQ)));
		v.findViewById(R.id.qminplus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(+1, etMinQ)));
		v.findViewById(R.id.qmaxminus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(-1, etMaxQ)));
		v.findViewById(R.id.qmaxplus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(+1, etMaxQ)));
		v.findViewById(R.id.ageminminus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(-1, etMinAge)));
		v.findViewById(R.id.ageminplus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(+1, etMinAge)));
		v.findViewById(R.id.agemaxminus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(-1, etMaxAge)));
		v.findViewById(R.id.agemaxplus).setOnClickListener(new AnimatedClickListener(myActivity, R.anim.buttonpress, new PlusMinusButtonListener(+1, etMaxAge)));
		
		// One watcher is shared by all four fields, so quality and age alike are kept to 1..199.
		// For example, "250" becomes "199", "0" becomes "1" and "007" becomes "7". Text that does
		// not parse, such as "" or "-", is left alone. The replace fires this method again, but
		// the second pass finds the text already equal and stops.
		TextWatcher watcher=new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(s.toString());
					if(value>199) value=199;
					if(value<1) value=1;
					String clamped=Integer.toString(value);
					if(!clamped.equals(s.toString())){
						s.replace(0, s.length(), clamped);
					}
				}
				catch (NumberFormatException e) {
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		etMinQ.addTextChangedListener(watcher);
		etMaxQ.addTextChangedListener(watcher);
		etMinAge.addTextChangedListener(watcher);
		etMaxAge.addTextChangedListener(watcher);


		v.findViewById(R.id.buttonGo).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		return v;
	}
	


	/**
	 * Copies the cached inventory state into the fields that updateUI() reads. Every field is
	 * assigned before super.update() is called.
	 */
	protected void update() {
		inventory=CachedInventory.getInstance().getInventory();
		scout=CachedInventory.getInstance().findInventoryEntityByType("Scout");
		scoutList=myActivity.getScoutList();
		icu=CachedInventory.getInstance().countInventoryEntityByType("ICU");
		super.update();
	}

	protected void updateUI() {
		adapter.setPlayers(scoutList);
		ViewGroup container=(ViewGroup)getFragmentView().findViewById(R.id.container1);
		// The container is emptied first so repeated updates don't add the Jet and Airport entries
		// twice.
		container.removeAllViews();
		fillInventoryEntities(inventory, container, "Jet", this);
		fillInventoryEntities(inventory, container, "Airport", this);
		
		String title=getResources().getString(R.string.scoutListInfo);
		// The scout's opt1 is read as a time in epoch milliseconds. With no scout it defaults to
		// "0", which yields a negative difference and so shows the search form.
		String ts=scout!=null?scout.get("opt1"):"0";
		String AwayInfoMode=scout!=null?scout.get("opt2"):null;
		long t=Long.parseLong(ts);
		// The difference is in whole minutes, rounded toward zero. For example, 150000 ms ahead
		// gives 150000/1000/60 = 2, so the text says 2. With under 60 s left the result is 0, and
		// the form is shown again.
		int sec=(int)((t-new Date().getTime())/1000/60);
		TextView tv=(TextView)getFragmentView().findViewById(R.id.TextViewScoutListInfo);
		tv.setVisibility(View.GONE);
		if(sec>0){
			String text=title.replace("$m", Integer.toString(sec));
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
			getFragmentView().findViewById(R.id.searchplayer).setVisibility(View.GONE);
		}else{
			// If opt2 is "1", the highlighted discovery info is shown. If the squad is full, the
			// max-player warning is set later and replaces that text in the same TextView.
			if("1".equals(AwayInfoMode)){
				CharSequence sequence = Html.fromHtml(GUITools.addFontTagHighlight(getString(R.string.scout_discovery_info)));
			    tv.setText(sequence);
			    tv.setVisibility(View.VISIBLE);
			}
			if(!MyPlayersHolder.getInstance().canHaveAnotherPlayer()){
				tv.setText(R.string.warn_playermax);
				tv.setVisibility(View.VISIBLE);
			}
			getFragmentView().findViewById(R.id.searchplayer).setVisibility(View.VISIBLE);
		}
		
		// Hidden on every update and shown again only for a single ANONYMOUS result, so stale
		// offers from an earlier list disappear.
		vanishView(R.id.LayoutExclusiveOffers);
		if(scoutList.size()==1){
		final Player p=scoutList.get(0);
		if("ANONYMOUS".equals(p.get("teamName"))){
			showView(R.id.LayoutExclusiveOffers);
			
			// The offer prices are read from the player: opt1 is the ICU-only price, opt2 the ICU
			// part of the mixed price and opt3 its cash part. Shown here, opt3 is parsed as a long
			// and formatted as money.
			fillTextView(R.id.playerPriceIcuOnly,p.get("opt1"));
			fillTextView(R.id.playerPriceIcu,p.get("opt2"));
			fillTextView(R.id.playerPriceCash,GUITools.formatPrice(Long.parseLong(p.get("opt3"))));
			// An ICU-only price of "0" hides that option entirely.
			if("0".equals(p.get("opt1"))){
				vanishView(R.id.LayoutExclusiveOfferICUOnly);
			}else{
				showView(R.id.LayoutExclusiveOfferICUOnly);
			}
			// Enabled only when the ICU count from update() covers the opt1 price.
			getFragmentView().findViewById(R.id.ButtonBuyPlayerIcuOnly).setEnabled(
					icu>=Integer.parseInt(p.get("opt1")));
			getFragmentView().findViewById(R.id.ButtonBuyPlayerIcuOnly).setOnClickListener(
					myActivity.createAnimatedClickListener(
							new Runnable() {
								
								@Override
								public void run() {
									// The $n and $f placeholders are filled with the player name
									// and the ICU amount.
									String text=getString(R.string.reallyBuy)
											.replace("$n", p.getName())
											.replace("$f", p.get("opt1")+" "+getString(R.string.icu));
									DialogTools.showYesNoDialog(myActivity, text, 
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
											// The purchase goes through the progress dialog's
											// runnable, and buyPlayer is given the opt1 amount.
											DialogTools.doWithProgressDialog(myActivity, getString(R.string.waitforserver),
													new Runnable() {
														private void showResult(String result) {
															DialogTools.showTransferResultToast(myActivity, result);
														}

														@Override
														public void run() {
															try {
																final String result=TransferCsvWebservice.getInstance().buyPlayer(
																		LoginTokenProvider.get(),
																		p.getId(),
																		Long.parseLong(p.get("opt1")));
																// The toast is posted back through runOnUiThread; a
																// ConnectivityException is logged and warned of.
																myActivity.runOnUiThread(() -> showResult(result));
															} catch (ConnectivityException e) {
																Log.e("KiO", "error buying player for ICU", e);
																myActivity.showConnectivityWarningUsingHandler();
															}
														}
													});
												}},new View.OnClickListener(){
													// Answering no does nothing.
													@Override public void onClick(View view) { }
												});
									
								}
							}
							)
				);
			// Needs both enough ICU for opt2 and team cash of at least opt3.
			getFragmentView().findViewById(R.id.ButtonBuyPlayerIcu).setEnabled(
					icu>=Integer.parseInt(p.get("opt2")) && (getTeam().getCash()>=Long.parseLong(p.get("opt3"))));
			getFragmentView().findViewById(R.id.ButtonBuyPlayerIcu).setOnClickListener(
					myActivity.createAnimatedClickListener(
						new Runnable() {
							
							@Override
							public void run() {
								// Here $f is the formatted cash price, followed by "+" and the ICU
								// amount.
								String text=getString(R.string.reallyBuy)
										.replace("$n", p.getName())
										.replace("$f", 
												GUITools.formatPrice(
												Long.parseLong(p.get("opt3"))
												)+" + "+p.get("opt2")+" "+getString(R.string.icu));
								DialogTools.showYesNoDialog(myActivity, text, 
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
										DialogTools.doWithProgressDialog(myActivity, getString(R.string.waitforserver),
												new Runnable() {
													private void showResult(final String result) {
														DialogTools.showTransferResultToast(myActivity, result);
													}

													@Override
													public void run() {
														try {
															// For the mixed offer, buyPlayer receives opt2, the
															// ICU part, as its amount argument.
															final String result=TransferCsvWebservice.getInstance().buyPlayer(
																	LoginTokenProvider.get(),
																	p.getId(),
																	Long.parseLong(p.get("opt2")));
															myActivity.runOnUiThread(() -> showResult(result));
														} catch (ConnectivityException e) {
															// A connectivity failure is logged with the same
															// message as the ICU-only path, and the warning is
															// shown through the activity's handler.
															Log.e("KiO", "error buying player for ICU", e);
															myActivity.showConnectivityWarningUsingHandler();
														}
													}
												});
											}},new View.OnClickListener(){
												@Override public void onClick(View view) { }
											});
								
							}
						}
							)
				);
		}
		}
		// Called after all widgets are set, once the offer panel is either hidden or filled.
		super.updateUI();
	}

}
