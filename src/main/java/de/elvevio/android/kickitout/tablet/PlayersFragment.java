/*
 * Shows the team's squad as player tiles grouped by position, plus a detail panel for one selected
 * player with action buttons for transfer, training, removal, not-for-sale, crystal balls,
 * contract prolongation, renaming and boosts. update() reads the cached players and, if no setup
 * exists yet, builds one from them before the base class continues; updateUI() then fills six
 * position containers and chooses which player to show in the panel. onClick() is the single
 * dispatcher for tiles and detail buttons, which find their player through the TAGKEY_PLAYER tag
 * set in fillPlayerDetails(). Async server actions report back through Handlers that return early
 * when the fragment is no longer added, then redraw the panel or reload the list. The fields
 * players, currentDetailPlayerId and fillview are shared between these paths.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.PlayerActionExecutor;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.tools.ShowAfterEndAnimationListener;

import java.util.Collections;
import java.util.List;

public class PlayersFragment extends BaseKickitoutFragment  implements View.OnClickListener
{
	/**
	 * Starts as an empty immutable list so updateUI() has a non-null list before the first
	 * update() replaces it with the cached players.
	 */
	private List<Player> players=Collections.emptyList();
	/**
	 * Id of the player in the detail panel; 0 means none is selected. onCreateView() resets it,
	 * and updateUI() reads it to reselect the same player after a refresh.
	 */
	private int currentDetailPlayerId;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper; it is handed
	 * to PlayerViewProvider and to every fillContainerWithPlayers() call.
	 */
	private Handler handler=new Handler();
	/**
	 * The detail panel (fl_player). It is looked up again on every fillPlayerDetails() call,
	 * hidden in onCreateView() and hidden again after a player is removed.
	 */
	private View fillview;

	

	/**
	 * Activates the player through the activity off the UI thread, passing 0 and an empty string.
	 * It then hops back to the UI thread and shows the okay text only when the result is positive;
	 * otherwise nothing is shown.
	 */
	private void activateMotivator(final Player p)
	{
		executeInBackground(new Runnable() {
			@Override
			public void run() {
				final int ret=myActivity.activatePlayer(p, 0,"");
				
				myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ret>0) {
							showTextEvent(getString(R.string.okay));
						}
					}
				});
			}});
		
	}
	
	/**
	 * Asks for confirmation, and on yes activates a "Prolongation" inventory item for the player
	 * on a background thread. The item is looked up only at confirm time, and update() runs only
	 * when activation returns a positive result. The no listener is empty, so declining does
	 * nothing beyond the dialog's own handling.
	 */
	private void askIfReallyActivateProlongation(final Player p)
	{
		DialogTools.showYesNoDialog(myActivity, getString(R.string.really_prolongate), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				executeInBackground(new Runnable(){
					@Override
					public void run()
					{
						InventoryEntity ie= CachedInventory.getInstance().findInventoryEntityByType("Prolongation");
						int ret=myActivity.activateInventoryEntity(ie, p.getId(), true, "");
						if (ret>0)
						{
							update();
						}
					}
				});
				
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Walks the view tree depth-first and resets a player tile's background to the unframed box.
	 * Once a tile is found among a group's children, the rest of that group is skipped, so a tile
	 * is expected to have no tile siblings after it.
	 */
	private void clearAllMarkers(View v)
	{
		if (v instanceof ViewGroup)
		{
			ViewGroup vg=(ViewGroup) v;
			for (int i=0;i<vg.getChildCount();i++)
			{
				View child=vg.getChildAt(i);
				if (child.getId()==R.id.player_tile) {
					child.setBackgroundResource(R.drawable.round_box_background);
					return;
				}
				if (child instanceof ViewGroup)
				{
					clearAllMarkers(child);
				}
			}
		}
	
	}

	/**
	 * Toggles the not-for-sale flag by sending the negation of the player's current flag. On
	 * success it shows okay and redraws the panel. No failure handler is passed (null).
	 */
	private void onNotForSaleButtonClicked(final View v) {
		final Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
        if (p!=null) {
			new PlayerActionExecutor(myActivity, p).setPlayerSellableStatusAsync(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The response can arrive after the fragment was detached; touching resources
                    // or views then would fail.
                    if (!isAdded()) {
                        return;
                    }
                    showTextEvent(getString(R.string.okay));
                    fillPlayerDetails(p.getId());
                }
            }, null, !p.isNotForSale());
        }
	}


	/**
	 * Confirms, then fires the player. The message is the reallyFire string with "$n" replaced by
	 * the player's name.
	 */
	private void onRemoveButtonClicked(final View v) {
		final Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
		if (p!=null) {
			String confirmation_message=getResources().getString(R.string.reallyFire).replace("$n",p.getName());
			DialogTools.showYesNoDialog(myActivity, confirmation_message, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new PlayerActionExecutor(myActivity, p).removePlayerAsync(new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (!isAdded())
							{
								return;
							}
							showTextEvent(getString(R.string.okay));
							// The fired player must no longer appear in the panel, so the panel is
							// hidden before the list reloads.
							fillview.setVisibility(View.INVISIBLE);
							updateAsync();
						}
					},null);
					
				}
			},null);
			

		}
		
	}
	
	/**
	 * Fills the detail panel for the given player and sets each action button's enabled state,
	 * listener and tag from the player's state and the cached inventory. The id is stored before
	 * the lookup, so even an uncached player stays the selection that updateUI() retries.
	 */
	public void fillPlayerDetails(Integer playerId)
	{
		currentDetailPlayerId=playerId;
		Player p=MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		if (p==null)
			return;
		PlayerViewProvider pvp=new PlayerViewProvider(myActivity, getTeam(), p, handler,true);
		fillview=getFragmentView().findViewById(R.id.fl_player);
		pvp.fillView(fillview);
		final Player player=p;
		

		
		
		View.OnClickListener listener=myActivity.createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				DialogTools.showPlayerSpecialistInfo(myActivity, player, team,(ImageView) fillview.findViewById(R.id.face));
				
			}
		});

		fillview.findViewById(R.id.spec).setOnClickListener(listener);
		
		// A player can't be listed for transfer when he resigns next birthday, is not for sale, is
		// in the setup, or is under auction (auction factor above 0).
		if (p.resignsNextBirthday() || p.isNotForSale() || p.isSetup() || p.getAuctionFactor()>0)
		{
			disableButton(fillview.findViewById(R.id.ButtonPlayerDetailTransfer));
		} else
		{
			fillview.findViewById(R.id.ButtonPlayerDetailTransfer).setEnabled(true);
            fillview.findViewById(R.id.ButtonPlayerDetailTransfer).setOnClickListener(new AnimatedButtonListener(myActivity, this));
            fillview.findViewById(R.id.ButtonPlayerDetailTransfer).setTag(R.id.TAGKEY_PLAYER, p);
		}
		
		
		// Unlike the other buttons, training carries the Integer id, not the Player; onClick()
		// casts it that way and looks the player up again.
		fillview.findViewById(R.id.ButtonPlayerDetailTraining).setTag(R.id.TAGKEY_PLAYER, Integer.valueOf(p.getId()));

		// The same three conditions are checked again in onClick(), so a tap still shows why
		// training is impossible. For that reason the listener below is attached even when the
		// button is disabled.
		if (!p.trainingPossible() || !CachedInventory.getInstance().hasTrainingRequirements() || myActivity.getGameState().getNextTrainingPossibleInMatches(getTeam())>0) {
			disableButton(fillview.findViewById(R.id.ButtonPlayerDetailTraining));
		} else
		{
			fillview.findViewById(R.id.ButtonPlayerDetailTraining).setEnabled(true);
		}
		fillview.findViewById(R.id.ButtonPlayerDetailTraining).setOnClickListener(new AnimatedButtonListener(myActivity, this));


		// Players in the setup or under auction can't be fired.
		if (p.isSetup() || p.getAuctionFactor()>0)
		{
			disableButton(fillview.findViewById(R.id.ButtonPlayerDetailRemove));
		} else
		{
			fillview.findViewById(R.id.ButtonPlayerDetailRemove).setEnabled(true);
            fillview.findViewById(R.id.ButtonPlayerDetailRemove).setOnClickListener(new AnimatedButtonListener(myActivity, this));
            fillview.findViewById(R.id.ButtonPlayerDetailRemove).setTag(R.id.TAGKEY_PLAYER, p);
		}

		// Not-for-sale is always offered because it is a toggle in both directions.
		fillview.findViewById(R.id.ButtonPlayerDetailNotForSale).setEnabled(true);
        fillview.findViewById(R.id.ButtonPlayerDetailNotForSale).setOnClickListener(new AnimatedButtonListener(myActivity, this));
		fillview.findViewById(R.id.ButtonPlayerDetailNotForSale).setTag(R.id.TAGKEY_PLAYER, p);


		// The plain crystal ball needs a "Crystal Ball" item with an empty subtype and a player
		// who can still improve. The career variant below needs the "career" subtype and a player
		// who is not resigning.
		if (CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball","")==null
                || !p.canImprove())
		{
			disableButton(fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall));
		} else
		{
			fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setEnabled(true);
            fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setOnClickListener(new AnimatedButtonListener(myActivity, this));
            fillview.findViewById(R.id.ButtonPlayerDetailCrystalBall).setTag(R.id.TAGKEY_PLAYER, p);
		}

		if (CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball","career")==null
                || p.resignsNextBirthday())
		{
			disableButton(fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer));
		} else
		{
			fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setEnabled(true);
            fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setOnClickListener(new AnimatedButtonListener(myActivity, this));
            fillview.findViewById(R.id.ButtonPlayerDetailCrystalBallCareer).setTag(R.id.TAGKEY_PLAYER, p);
		}
		ImageButton prolongation=(ImageButton) fillview.findViewById(R.id.ButtonPlayerDetailProlongation);
		// The prolongation button appears only for a resigning player at or under the age limit.
		// If the inventory lacks a "Prolongation" item, it is visible but disabled. An older or
		// non-resigning player gets no button at all (GONE).
		if (p.getAge()<=Player.MAX_PROLONGATION_AGE && p.resignsNextBirthday()) {
			prolongation.setVisibility(View.VISIBLE);
			if (CachedInventory.getInstance().findInventoryEntityByType("Prolongation")==null)
			{
				prolongation.setEnabled(false);
			} else
			{
				prolongation.setEnabled(true);
				
			}
            prolongation.setOnClickListener(new AnimatedButtonListener(myActivity, this));
            prolongation.setTag(R.id.TAGKEY_PLAYER, p);
		} else
		{
			prolongation.setVisibility(View.GONE);			
		}
		
		ImageButton rename=(ImageButton) fillview.findViewById(R.id.ButtonPlayerDetailRename);
		rename.setTag(R.id.TAGKEY_PLAYER, p);
		// Rename is hidden entirely, not disabled, when no "Rename Player" item is owned.
		rename.setVisibility(CachedInventory.getInstance().findInventoryEntityByType("Rename Player")==null ?View.GONE: View.VISIBLE);
        rename.setOnClickListener(new AnimatedButtonListener(myActivity,this));

		fillview.findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(View.GONE);

		myActivity.addBoostOption(p, "simple", fillview.findViewById(R.id.ButtonPlayerDetailBoostSimple));
		myActivity.addBoostOption(p, "silver", fillview.findViewById(R.id.ButtonPlayerDetailBoostSilver));
		myActivity.addBoostOption(p, "girlfriend", fillview.findViewById(R.id.ButtonPlayerDetailBoostGirlfriend));
		myActivity.addBoostOption(p, "enlightenment", fillview.findViewById(R.id.ButtonPlayerDetailBoostEnlightenment));
		
		// The panel is faded in, and ShowAfterEndAnimationListener handles its visibility once the
		// animation ends.
		Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
		anim.setAnimationListener(new ShowAfterEndAnimationListener(fillview));
        fillview.startAnimation(anim);
	}

    /**
     * Dispatches tiles and detail buttons by view id. Tiles carry an Integer id tag, while most
     * buttons carry the Player.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.player_tile) {
            Integer id=(Integer) v.getTag(R.id.TAGKEY_PLAYER);

            if (id!=null) {
                // Frames are cleared across the whole players area first, so exactly the tapped
                // tile ends up framed. v itself has the tile id, so findViewById returns v.
                clearAllMarkers(getFragmentView().findViewById(R.id.players));
                v.findViewById(R.id.player_tile).setBackgroundResource(R.drawable.round_box_background_frame);
                fillPlayerDetails(id);
            }
        }
        else if (v.getId()==R.id.ButtonPlayerDetailTransfer) {
            onTransferButtonClicked(v);
        }
        else if  (v.getId()==R.id.ButtonPlayerDetailTraining) {
            Integer playerId=(Integer) v.getTag(R.id.TAGKEY_PLAYER);
            Player player=MyPlayersHolder.getInstance().findCachedPlayer(playerId);
            // The checks run in a fixed order, and the first failing one picks the message:
            // health, then training field, then interval. For example, a healthy player with a
            // field whose next training is 2 matches away gets the interval warning with $n = 2
            // and $m = the interval length.
            if (!player.trainingPossible())
            {
                DialogTools.showDialog(myActivity, R.string.warn_cannot_train_player, R.drawable.health_ok, null);
            } else
            if (!CachedInventory.getInstance().hasTrainingRequirements())
            {
                DialogTools.showDialog(myActivity, R.string.info_get_training_field, R.drawable.training_field_1, null);
            } else
            {
                if (myActivity.getGameState().getNextTrainingPossibleInMatches(getTeam())>0)
                {
                    String text=getResources().getString(R.string.trainingInterval).replace("$m", Integer.toString(myActivity.getGameState().getTrainingIntervalMatches()));
                    text = text.replace("$n",Integer.toString(myActivity.getGameState().getNextTrainingPossibleInMatches(getTeam())));

                    DialogTools.showWarning(myActivity, text);
                } else
                {
                    // Only when all checks pass does the training screen open with the player id.
                    Bundle args=new Bundle();
                    args.putInt("playerId", playerId);
                    myActivity.activateFragment(TrainingFragment.class,args);
                }
            }


        }
        else if (v.getId()==R.id.ButtonPlayerDetailRemove) {
            onRemoveButtonClicked(v);
        }
        else if (v.getId()==R.id.ButtonPlayerDetailNotForSale) {
            onNotForSaleButtonClicked(v);
        }
        else if  (v.getId()==R.id.ButtonPlayerDetailCrystalBall) {
            Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
            if (p!=null)
            {
                myActivity.askIfReallyActivateCrystalBall(p);
            }

        }
        else if (v.getId()==R.id.ButtonPlayerDetailCrystalBallCareer) {
            Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
            if (p!=null)
            {
                myActivity.askIfReallyActivateCrystalBallCareer(p);
            }

        }
        else if (v.getId()==R.id.help_playerdetail) {

            // The help text is looked up by resource name with an empty default; if it is missing
            // or empty, the tap does nothing.
            String help=myActivity.getStringDef("help_playerdetail","");
            String title=getString(R.string.help);
            if (!TextUtils.isEmpty(help))
            {
                DialogTools.showSecretaryDialog(myActivity, title, help);
            }
        }
        else
        if (v.getId()==R.id.ButtonPlayerDetailProlongation) {
            Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
            if (p!=null)
            {
                askIfReallyActivateProlongation(p);
            }

        }
        else
        if (v.getId()==R.id.ButtonPlayerDetailRename) {
            final Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
            if (p!=null)
            {
                DialogTools.showRenamePlayerDialog(myActivity, p.getId(), new OnStringChangeListener() {

                    @Override
                    public void onChangeString(final String name) {
                        // Names shorter than five characters (or null) are silently ignored; a
                        // four-character name never reaches the server.
                        if (name!=null && name.length()>=5)
                        {
                            executeInBackground(new Runnable(){
                                @Override
                                public void run()
                                {


                                    // The rename item is consumed off the UI thread, and update()
                                    // runs whatever the activation returned.
                                    myActivity.activateInventoryEntity(CachedInventory.getInstance().findInventoryEntityByType("Rename Player"),p.getId(),true,name);

                                    update();

                                }
                            });
                        }
                    }
                });
            }

        }
    }
    
	@Override
	public  View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// setupLayout() must run first, since getFragmentView() on the next line depends on the
		// inflated layout.
		View view= setupLayout(inflater, R.layout.fragment_players, container);
		fillview=getFragmentView().findViewById(R.id.fl_player);
		// The panel stays hidden until a player is selected.
		fillview.setVisibility(View.INVISIBLE);
		view.findViewById(R.id.help_playerdetail).setOnClickListener(new AnimatedButtonListener(myActivity,this));
		
		currentDetailPlayerId=0;
		return view;
	}
	

	@Override
	public void onNotificationMessage(de.elvevio.android.kickitout.model.Message msg) {
		super.onNotificationMessage(msg);
		if (msg.what== EventType.REFRESH_PLAYERS){
			updateAsync();
		}
	}

	/**
	 * A player who already has a current transfer fee is on the list, so the button offers
	 * removal, which sends fee 0 and factor 0. Otherwise a dialog returns a percentage val of the
	 * player's transfer fee.
	 */
	public void onTransferButtonClicked(View v) {
		
		final Player p=(Player) v.getTag(R.id.TAGKEY_PLAYER);
        if (p!=null && p.getCurrentTransferFee()>0)
        {
			DialogTools.showYesNoDialog(myActivity, getString(R.string.reallyRemoveFromTransferlist), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new PlayerActionExecutor(myActivity, p).putPlayerOnTransferlistAsync(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (!isAdded()) {
								return;
							}
							showTextEvent(getString(R.string.okay));
							fillPlayerDetails(p.getId());
						}
					}, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							showError(R.string.warn_transferlistfailed);
						}
					}, 0L, 0);
				}
			}, null);
        }
        else
        {
        	
			DialogTools.showPutPlayerOnTransferlistDialog(myActivity, p,new OnLongChangeListener()
				  {

					@Override
					public void onChangeLong(long val) {
						// Integer arithmetic truncates. For example, a transfer fee of 200000 at
						// val 150 gives 300000, and 199999 at val 1 gives 1999.
						long fee=(p.getTransferFee()*val/100l);
						new PlayerActionExecutor(myActivity, p).putPlayerOnTransferlistAsync(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (!isAdded()) {
                                    return;
                                }
                                showTextEvent(getString(R.string.okay));
                                fillPlayerDetails(p.getId());
                            }
                        }, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                showError(R.string.warn_transferlistfailed);
                            }
                        }, fee, val<250?0:(int) val);
					}
		
	            });
        }
	}

	@Override
	protected void update()
	{
		// Takes the players from the shared cache, not the server. If no setup has been loaded
		// yet, one is derived from these players before the base update continues.
		players=MyPlayersHolder.getInstance().getCachedPlayers();
		if (!CurrentSetupHolder.hasSetup())
		{
			CurrentSetupHolder.loadSetupFromPlayers(players);
		}

		super.update();

	}

	@Override
	
	protected void updateUI()
	{

			// Position containers are filled from attacker (PLAYER_POSITIONS[5]) down to
			// goalkeeper ([0]), each from the same full player list, with this fragment as the
			// tile click listener.
			ViewGroup container = (ViewGroup) getFragmentView().findViewById(R.id.container_attacker);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[5], players, handler, this);


			container = (ViewGroup) getFragmentView().findViewById(R.id.container_off_midfield);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[4], players, handler, this);

			container = (ViewGroup) getFragmentView().findViewById(R.id.container_def_midfield);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[3], players, handler, this);

			container = (ViewGroup) getFragmentView().findViewById(R.id.container_wing_back);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[2], players, handler, this);

			container = (ViewGroup) getFragmentView().findViewById(R.id.container_center_back);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[1], players, handler, this);

			container = (ViewGroup) getFragmentView().findViewById(R.id.container_goalkeeper);
			fillContainerWithPlayers(container, Settings.PLAYER_POSITIONS[0], players, handler, this);

		int playerId=0;
		Bundle args=getArguments();

		// Arguments take precedence over the last selection. As long as the fragment has
		// arguments, each refresh shows that player again rather than the one last tapped.
		if (args!=null)
		{

            playerId=args.getInt("playerId");        	
        	fillPlayerDetails(playerId);
        	
		} else
    	{
        	// Assigns and tests in one step: with no earlier selection (0) the first attacker is
        	// chosen, otherwise the previous player is redrawn.
        	if ((playerId=currentDetailPlayerId)==0)
        	{
				// no player shown yet: select the first attacker
				if (((ViewGroup) getFragmentView().findViewById(R.id.container_attacker)).getChildCount()>0)
				{
					// Routing through onClick() gives the same framing and panel fill as a real
					// tap. It does nothing if that tile has no id tag.
					View.OnClickListener listener= this;
					listener.onClick(((ViewGroup) getFragmentView().findViewById(R.id.container_attacker)).getChildAt(0).findViewById(R.id.player_tile));
                }
        	} else
        	{
        		fillPlayerDetails(playerId);
        	}
    	}
		// The base UI update runs last, after the containers and panel are filled.
		super.updateUI();
    }
            

	
}
