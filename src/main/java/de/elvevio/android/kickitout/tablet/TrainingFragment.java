/*
 * Lets the user pick one of their players from a list and train them by playing a minigame inside
 * trainingFieldContainer, then sends the result to the server as a training action. update() reads
 * inventory and game state into fields, and updateUI() paints them. onClick routes the list row,
 * the train button and the socks toggle. While the game runs, it posts messages to
 * minigameHandler, which adds or removes ball icons in trainingResult and finishes the training.
 * trainedPlayer and minigame are set when training starts and cleared in the server callbacks,
 * which then start a fresh update.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.PlayerActionExecutor;
import de.elvevio.android.kickitout.game.TrainingMinigame;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

public class TrainingFragment extends BaseKickitoutFragment implements View.OnClickListener {
		
	private PlayerListAdapter adapter;
	private FrameLayout trainingFieldContainer;
	private ViewGroup trainingResult;
	private TextView trainingCounter;
	private TrainingMinigame minigame;
	/**
	 * Set in update() from the game state; when false, the adapter gets a null training listener,
	 * so list rows cannot select a player.
	 */
	private boolean trainingPossible;
	private InventoryEntity trainingField;
	private InventoryEntity trainingCenter;
	private List<InventoryEntity> inventory;
	private int socks;
	/**
	 * Flipped by the socks button. When true, training starts with 11 result balls already placed
	 * and the minigame is given a ball count of 11. It is reset to false in trainingFinished.
	 */
	private boolean useSocks;
	private List<Player> playersForTraining;
	private Player trainedPlayer;
	
	/**
	 * Replaces whatever is in training_player with one small row for this player and fades it in.
	 * It then arms the train and socks buttons, which updateUI leaves disabled.
	 */
	private void showPlayerToTrain(Player card) {
		
		View root = getInflater().inflate(R.layout.playerslistrow_small,null);
		ViewGroup content = (ViewGroup)getFragmentView().findViewById(R.id.training_player);
		content.removeAllViews();
		
		GUITools.setTypefaceByTag(root);
		adapter.fillPlayerIntoListrow(root, card,null);
		content.addView(root);
		root.startAnimation(AnimationUtils.loadAnimation(myActivity, R.anim.fadein));
		
		View trainButton = getFragmentView().findViewById(R.id.ButtonTraining);
		trainButton.setEnabled(true);
		// onClick reads this tag back to learn which player to train.
		trainButton.setTag(R.id.TAGKEY_PLAYER,card);
		trainButton.setOnClickListener(new AnimatedButtonListener(myActivity,this));
		
		getFragmentView().findViewById(R.id.socks).setOnClickListener(new AnimatedButtonListener(myActivity,this));
		getFragmentView().findViewById(R.id.socks).setEnabled(true);
	}
	
	private void startTraining(Player player) {
		// The start delay and the acceleration of the balls both come from the player's getQ value
		// through TrainingMinigame.
		int ballInitialDelay = TrainingMinigame.calcInitialBallDelay(player.getQ());		
		int ballAccel = TrainingMinigame.calcAccel(player.getQ());
		
		int beers = CachedInventory.getInstance().countInventoryEntityByType("Beer");
		int extraDelay = 0;
		
		// Owning at least one Beer adds a random extra delay based on age: for age 25, nextInt(15)
		// gives 0 to 14, so extraDelay is 5 to 19.
		if (beers > 0) {
			int age = player.getAge();
			extraDelay = rnd.nextInt(age - 10) + 5 ;
		}
		
		// Clears earlier result balls, so the counter starts at 0/20, or at 11/20 after the sock
		// balls are added below.
		trainingResult.removeAllViews();
		updateCounter();
		
		int ballCount = 0;
		if (useSocks) {
			ballCount = 11;
			for (int i = 0; i < ballCount; i++) {
				addResultBall();
			}
		}
		// Any earlier game is stopped before being replaced, so two games never post to the
		// handler at once.
		if (minigame != null) minigame.stop();
		minigame = new TrainingMinigame(trainingFieldContainer, ballInitialDelay, minigameHandler, extraDelay, 30, 40, ballCount, ballAccel);
		minigame.start();
	}
	
	
	/**
	 * Checks useSocks before flipping it. Turning socks on leaves exactly 11 balls shown; turning
	 * them off leaves none.
	 */
	private void toggleUseSocks() {
		trainingResult.removeAllViews();
		if (!useSocks) {
			
			for (int i = 0; i < 11; i++) {
				addResultBall();
			}
		}
		useSocks = !useSocks;
		updateCounter();
	}
	
	/**
	 * Messages 2 and 3 end training with success 100 or 0. Messages 4 and 5 add or remove one
	 * result ball. Any other message goes to the base Handler.
	 */
	private Handler minigameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	 
			switch (msg.what) {
			case 2:
				trainingFinished(100);
				break;
			case 3:
				trainingFinished(0);
				break;
			case 4:
				addResultBall();
				break;
			case 5:
				removeBall();
				break;
			default:
				super.handleMessage(msg);
			}   	 		
		}
	};
	 
	 /**
	  * Each ball is a 12 by 12 scaled icon. The number of child views in trainingResult is the
	  * value shown by the counter.
	  */
	 protected void addResultBall() {
		 ImageView ball = new ImageView(myActivity);
		 ball.setImageResource(R.drawable.trainingballsmall);
		 ball.setLayoutParams(new ViewGroup.LayoutParams(scale(12), scale(12)));
		 trainingResult.addView(ball);
		 updateCounter();
	 }
	 
	 public boolean isMinigameRunning() {
		 return minigame != null && minigame.isRunning();
	 }
	
	public void onClick(View v) {
		if (v.getId() == R.id.training) {
			Player card = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			showPlayerToTrain(card);
		}
		if (v.getId() == R.id.ButtonTraining) {
			
			// disable
			v.setOnClickListener(null);
			
			// With the listener cleared and the button disabled, a second tap cannot start another
			// game. The socks button is locked too, so useSocks cannot change mid-game.
			v.setEnabled(false);
			trainedPlayer = (Player)v.getTag(R.id.TAGKEY_PLAYER);
			getFragmentView().findViewById(R.id.socks).setOnClickListener(null);
			getFragmentView().findViewById(R.id.socks).setEnabled(false);
			startTraining(trainedPlayer);
		}
		if (v.getId() == R.id.socks) {
			toggleUseSocks();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = setupLayout(inflater,R.layout.fragment_training,container);
		
		// The adapter starts with an empty list; update() supplies the players.
		adapter = new PlayerListAdapter(myActivity, R.layout.playerslistrow_training, new ArrayList<Player>());
		((ListView)root.findViewById(R.id.container_players)).setAdapter(adapter);
		trainingFieldContainer = (FrameLayout)getFragmentView().findViewById(R.id.training_field);
		trainingResult = (ViewGroup)getFragmentView().findViewById(R.id.balls);
		trainingCounter = (TextView)getFragmentView().findViewById(R.id.TextViewCounter);
		hideView(R.id.energydrink);
		hideView(R.id.energydrink_xxl);
		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (minigame != null) minigame.stop();
	}
	
	/**
	 * Removes the most recent ball; with no balls it does nothing, so the count never drops below
	 * zero.
	 */
	protected void removeBall() {
		if (trainingResult.getChildCount() > 0) {
			 trainingResult.removeViewAt(trainingResult.getChildCount()-1);
			 updateCounter();
		 }
	}

	/**
	 * Sends the success value, the sock flag and the number of beers taken from the running game
	 * to PlayerActionExecutor. The first handler shows the success message and the second the
	 * failure message. Both clear the player row and the field, drop trainedPlayer and minigame,
	 * and schedule a reload.
	 */
	protected void trainingFinished(final int success) {
		
		int beers = 0;
		if (minigame != null) {
			beers = minigame.getDrunkBeer();
		}
		
		new PlayerActionExecutor(myActivity, trainedPlayer).training(success, useSocks, beers,  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Does nothing when the fragment is no longer attached by the time the server
				// answers.
				if (!isAdded()) return;
						    	
				ViewGroup content = (ViewGroup)getFragmentView().findViewById(R.id.training_player);
				content.removeAllViews();
				
				showIconAndTextEvent(R.drawable.menuicon_training, getString(R.string.trainingSuccessful));
				trainingFieldContainer.removeAllViews();
				trainedPlayer = null;
				minigame = null;
				updateAsync();
			}
		}, 
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isAdded()) return;
						    	
				ViewGroup content = (ViewGroup)getFragmentView().findViewById(R.id.training_player);
				content.removeAllViews();
				showIconAndTextEvent(R.drawable.cross, GUITools.addFontTagRed(getString(R.string.trainingUnsuccessful)));
				trainingFieldContainer.removeAllViews();
				trainedPlayer = null;
				minigame = null;
				updateAsync();
			}
		});
		// Set right after the request is handed off, not inside either callback.
		useSocks = false;
	}
	
	/**
	 * Refreshes the cached inventory from the server first, then reads the training field,
	 * training center, sock count and trainable players from it, before the base update runs.
	 */
	protected void update() {
		CachedInventory.getInstance().updateInventoryFromServer();
		trainingField = CachedInventory.getInstance().findInventoryEntityByType("Training Field");
		trainingCenter = CachedInventory.getInstance().findInventoryEntityByType("Training Center");
		socks = CachedInventory.getInstance().countInventoryEntityByType("Wondersocks");
		inventory = CachedInventory.getInstance().getInventory();
		playersForTraining = MyPlayersHolder.getInstance().findPlayersForTraining();
		
		adapter.setPlayers(playersForTraining);
		adapter.setPos("ALL",null);
		
		trainingPossible = myActivity.getGameState().trainingPossible(getTeam());

		adapter.setTrainingListener(trainingPossible?this:null);
		
		super.update();
	}
	
	
	public void updateCounter() {
		// Counts the ball views over a fixed 20; for example, 11 sock balls plus 3 added by the
		// game shows "14/20".
		trainingCounter.setText(Integer.toString(trainingResult.getChildCount()) +"/"+ Integer.toString(20));
	}

	@Override
	protected void updateUI() {
		
		ImageView imageView = (ImageView)getFragmentView().findViewById(R.id.image);
		TextView trainingBuildingTextView = (TextView)getFragmentView().findViewById(R.id.TextViewTrainingBuilding);
		TextView trainingBuildingDescrTextView = (TextView)getFragmentView().findViewById(R.id.TextViewTrainingBuildingDescr);
		
		// The training center is checked after the training field, so when both exist, the
		// center's image and texts are the ones left showing.
		if (trainingField != null) {
			
			// Resource names are built from a prefix plus the subtype, with "_descr" added for the
			// description text.
			imageView.setImageDrawable(myActivity.getBitmapDrawable("training_field_"+trainingField.getSubtype()));
			trainingBuildingTextView.setText(myActivity.getString("training_field_"+trainingField.getSubtype()));
			trainingBuildingDescrTextView.setText(myActivity.getString("training_field_"+trainingField.getSubtype()+"_descr"));
		}
		if (trainingCenter != null) {
			imageView.setImageDrawable(myActivity.getBitmapDrawable("training_center_"+trainingCenter.getSubtype()));
			trainingBuildingTextView.setText(myActivity.getString("training_center_"+trainingCenter.getSubtype()));
			trainingBuildingDescrTextView.setText(myActivity.getString("training_center_"+trainingCenter.getSubtype()+"_descr"));
		}
		
		
		View.OnClickListener ingameItemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Integer entityId = (Integer) v.getTag(R.id.TAGKEY_ITEM);
				if (entityId != null) {

					InventoryEntity entity = CachedInventory.getInstance().getInventoryEntityById(entityId);
					DialogTools.showInventoryDetailDialog(myActivity, entity, null);
				}
			}
		}; 
		
		
		ViewGroup container = (ViewGroup)getFragmentView().findViewById(R.id.container_extras);
		container.setVisibility(View.GONE);
		
		// Shown only when at least one Wondersocks is owned. It stays disabled until
		// showPlayerToTrain enables it.
		getFragmentView().findViewById(R.id.socks).setVisibility(socks>0?View.VISIBLE:View.GONE);
		getFragmentView().findViewById(R.id.socks).setEnabled(false);

		disableButton(getFragmentView().findViewById(R.id.ButtonTraining));
		
		// When the fragment was opened with a player id, that cached player is preselected,
		// provided it is found.
		BaseBundle args = getArguments();
		
		if (args != null){
			Integer playerId = args.getInt("playerId");
			if (playerId != null) {
				Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
				if (player != null) {
					showPlayerToTrain(player);
				}
			}
		}
		 
		if (playersForTraining.isEmpty()) {
			showView(R.id.TextViewTrainingInfoNoPlayer);
		} else {
			vanishView(R.id.TextViewTrainingInfoNoPlayer);
		}
		// next training possible
		TextView tvTrainingWarning2 = (TextView)getFragmentView().findViewById(R.id.TextViewTrainingInfo2);
		String trainingIntervalText = getResources().getString(R.string.trainingInterval);
		int trainingNextIn = myActivity.getGameState().getNextTrainingPossibleInMatches(getTeam());
		// Empty when the next training is possible in 0 matches. Otherwise $m becomes the interval
		// and $n the matches left; for an interval of 3 with 2 left, both placeholders take those
		// numbers.
		String trainingIntervalText2 = trainingNextIn==0?"": trainingIntervalText.replace("$m", Integer.toString(myActivity.getGameState().getTrainingIntervalMatches())).replace("$n", Integer.toString(trainingNextIn));
		tvTrainingWarning2.setText(trainingIntervalText2);
		
		adapter.notifyDataSetChanged();
		
		super.updateUI();
		
	}

}
