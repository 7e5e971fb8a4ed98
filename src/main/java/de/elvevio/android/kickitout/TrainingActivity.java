package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * Phone training screen, the same screen as the tablet's TrainingFragment: pick a player of the
 * squad, play the training minigame, and the result is sent as the player's training. An Integer
 * extra "player" preselects that player.
 */
public class TrainingActivity extends BaseKickitoutActivity implements View.OnClickListener {

	/** balls to catch for a full training */
	private static final int BALLS = 20;
	/** balls that Wondersocks put into the result row before the game starts */
	private static final int SOCKS_BALLS = 11;

	private PlayerListAdapter adapter;
	private FrameLayout trainingFieldContainer;
	private ViewGroup trainingResult;
	private TextView trainingCounter;
	private TrainingMinigame minigame;
	private InventoryEntity trainingField;
	private InventoryEntity trainingCenter;
	private int socks;
	private boolean useSocks;
	private List<Player> playersForTraining = new ArrayList<Player>();
	private Player trainedPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_training);

		adapter = new PlayerListAdapter(this, R.layout.playerslistrow_training, new ArrayList<Player>());
		((ListView) findViewById(R.id.container_players)).setAdapter(adapter);
		trainingFieldContainer = (FrameLayout) findViewById(R.id.training_field);
		trainingResult = (ViewGroup) findViewById(R.id.balls);
		trainingCounter = (TextView) findViewById(R.id.TextViewCounter);
		hideView(R.id.energydrink);
		hideView(R.id.energydrink_xxl);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The minigame must not go on while the screen is not visible.
		if (minigame != null) minigame.stop();
	}

	private void showPlayerToTrain(Player player) {
		View row = getLayoutInflater().inflate(R.layout.playerslistrow_small, null);
		ViewGroup content = (ViewGroup) findViewById(R.id.training_player);
		content.removeAllViews();
		GUITools.setTypefaceByTag(row);
		adapter.fillPlayerIntoListrow(row, player, null);
		content.addView(row);
		row.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));

		View trainButton = findViewById(R.id.ButtonTraining);
		trainButton.setEnabled(true);
		trainButton.setTag(R.id.TAGKEY_PLAYER, player);
		trainButton.setOnClickListener(new AnimatedButtonListener(this, this));

		findViewById(R.id.socks).setOnClickListener(new AnimatedButtonListener(this, this));
		findViewById(R.id.socks).setEnabled(true);
	}

	private void startTraining(Player player) {
		int ballInitialDelay = TrainingMinigame.calcInitialBallDelay(player.getQ());
		int ballAccel = TrainingMinigame.calcAccel(player.getQ());

		// Beer in the inventory slows the balls down by a random delay that grows with age.
		int extraDelay = 0;
		if (CachedInventory.getInstance().countInventoryEntityByType("Beer") > 0) {
			extraDelay = rnd.nextInt(player.getAge() - 10) + 5;
		}

		trainingResult.removeAllViews();
		updateCounter();

		int ballCount = 0;
		if (useSocks) {
			ballCount = SOCKS_BALLS;
			for (int i = 0; i < ballCount; i++) {
				addResultBall();
			}
		}
		if (minigame != null) minigame.stop();
		minigame = new TrainingMinigame(trainingFieldContainer, ballInitialDelay, minigameHandler, extraDelay, 30, 40,
				ballCount, ballAccel);
		minigame.start();
	}

	private void toggleUseSocks() {
		trainingResult.removeAllViews();
		if (!useSocks) {
			for (int i = 0; i < SOCKS_BALLS; i++) {
				addResultBall();
			}
		}
		useSocks = !useSocks;
		updateCounter();
	}

	/**
	 * Messages of the minigame: 2 ends with success 100, 3 ends with 0, 4 adds a result ball and
	 * 5 removes one.
	 */
	private final Handler minigameHandler = new Handler() {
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

	private void addResultBall() {
		ImageView ball = new ImageView(this);
		ball.setImageResource(R.drawable.trainingballsmall);
		ball.setLayoutParams(new ViewGroup.LayoutParams(scale(12), scale(12)));
		trainingResult.addView(ball);
		updateCounter();
	}

	private void removeBall() {
		if (trainingResult.getChildCount() > 0) {
			trainingResult.removeViewAt(trainingResult.getChildCount() - 1);
			updateCounter();
		}
	}

	private void updateCounter() {
		trainingCounter.setText(trainingResult.getChildCount() + "/" + BALLS);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.training) {
			showPlayerToTrain((Player) v.getTag(R.id.TAGKEY_PLAYER));
		}
		if (v.getId() == R.id.ButtonTraining) {
			// No second game and no socks change while one runs; showPlayerToTrain enables them again.
			v.setOnClickListener(null);
			v.setEnabled(false);
			trainedPlayer = (Player) v.getTag(R.id.TAGKEY_PLAYER);
			findViewById(R.id.socks).setOnClickListener(null);
			findViewById(R.id.socks).setEnabled(false);
			startTraining(trainedPlayer);
		}
		if (v.getId() == R.id.socks) {
			toggleUseSocks();
		}
	}

	/**
	 * Sends the training with the result of the game; the beers drunk are read before the game is
	 * dropped.
	 */
	private void trainingFinished(final int success) {
		int beers = minigame != null ? minigame.getDrunkBeer() : 0;
		new PlayerActionExecutor(this, trainedPlayer).training(success, useSocks, beers, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				trainingDone(getString(R.string.trainingSuccessful));
			}
		}, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				trainingDone(GUITools.addFontTagRed(getString(R.string.trainingUnsuccessful)));
			}
		});
	}

	private void trainingDone(String text) {
		if (isFinishing()) return;
		((ViewGroup) findViewById(R.id.training_player)).removeAllViews();
		DialogTools.showInfoToast(this, Html.fromHtml(text).toString(), "");
		trainingFieldContainer.removeAllViews();
		// A new player must be chosen before the next training.
		trainedPlayer = null;
		minigame = null;
		updateAsync();
	}

	@Override
	protected void update() {
		CachedInventory.getInstance().updateInventoryFromServer();
		trainingField = CachedInventory.getInstance().findInventoryEntityByType("Training Field");
		trainingCenter = CachedInventory.getInstance().findInventoryEntityByType("Training Center");
		socks = CachedInventory.getInstance().countInventoryEntityByType("Wondersocks");
		playersForTraining = MyPlayersHolder.getInstance().findPlayersForTraining();

		adapter.setPlayers(playersForTraining);
		adapter.setPos("ALL", null);
		// Rows offer the training button only while the game state allows a training.
		adapter.setTrainingListener(getGameState().trainingPossible(getTeam()) ? this : null);

		super.update();
	}

	@Override
	protected void updateUI() {
		ImageView imageView = (ImageView) findViewById(R.id.image);
		InventoryEntity building = trainingCenter != null ? trainingCenter : trainingField;
		if (building != null) {
			String name = (trainingCenter != null ? "training_center_" : "training_field_") + building.getSubtype();
			imageView.setImageDrawable(getBitmapDrawable(name));
			fillTextView(R.id.TextViewTrainingBuilding, getString(name));
			fillTextView(R.id.TextViewTrainingBuildingDescr, getString(name + "_descr"));
		}
		vanishView(R.id.container_extras);

		// A player handed over by the player screen is chosen once, while no game runs.
		int playerId = getIntent().getIntExtra("player", 0);
		if (playerId != 0 && trainedPlayer == null) {
			getIntent().removeExtra("player");
			Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
			if (player != null) {
				showPlayerToTrain(player);
			}
		}

		if (playersForTraining.isEmpty()) {
			showView(R.id.TextViewTrainingInfoNoPlayer);
		} else {
			vanishView(R.id.TextViewTrainingInfoNoPlayer);
		}
		int trainingNextIn = getGameState().getNextTrainingPossibleInMatches(getTeam());
		fillTextView(R.id.TextViewTrainingInfo2, trainingNextIn == 0 ? "" : getString(R.string.trainingInterval)
				.replace("$m", Integer.toString(getGameState().getTrainingIntervalMatches()))
				.replace("$n", Integer.toString(trainingNextIn)));

		// Socks show only when owned and stay disabled until a player is chosen.
		findViewById(R.id.socks).setVisibility(socks > 0 ? View.VISIBLE : View.GONE);
		if (trainedPlayer == null && ((ViewGroup) findViewById(R.id.training_player)).getChildCount() == 0) {
			findViewById(R.id.socks).setEnabled(false);
			disableButton(findViewById(R.id.ButtonTraining));
		}

		adapter.notifyDataSetChanged();
		super.updateUI();
	}
}
