package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.simulation.SpecialistRating;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.FootballfieldDrawable;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * game setup screen
 * 
 */
public class SetupSquadFragment extends BaseKickitoutFragment implements
		OnClickListener {

	/**
	 * position -> container resource id
	 */
	private static Map<String, Integer> POSITION_LISTCONTAINER = new HashMap<String, Integer>();

	static {
		// The keys must equal the values of Player.getPlayerPosition, because the containers are
		// looked up by them.
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[0],
				R.id.container_goalkeeper);
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[1],
				R.id.container_center_back);
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[2],
				R.id.container_wing_back);
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[3],
				R.id.container_def_midfield);
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[4],
				R.id.container_off_midfield);
		POSITION_LISTCONTAINER.put(Settings.PLAYER_POSITIONS[5],
				R.id.container_attacker);
	}

	/**
	 * scheme -> button
	 */
	private static Map<String, Integer> TACTICS_BUTTONS = new HashMap<String, Integer>();
	static {
		// The keys must match the scheme names from TacticsSchemeProvider. They are compared with
		// tacticsScheme and turned into an index on click.
		TACTICS_BUTTONS.put("4-4-2", R.id.tactics442);
		TACTICS_BUTTONS.put("4-3-3", R.id.tactics433);
		TACTICS_BUTTONS.put("4-2-4", R.id.tactics424);
		TACTICS_BUTTONS.put("3-5-2", R.id.tactics352);
		TACTICS_BUTTONS.put("3-4-3", R.id.tactics343);
		TACTICS_BUTTONS.put("4-2-3-1", R.id.tactics4231);
		TACTICS_BUTTONS.put("5-4-1", R.id.tactics541);
	}

	/**
	 * The list stays empty until update runs.
	 */
	private List<Player> players = Collections.emptyList();

	/**
	 * the currently selected player (if it is taken off the field). 0 if none
	 * selected
	 */
	private int selectedPlayerOnField;

	/**
	 * the currently selected player tile
	 */
	private View selectedPlayerTile;

	/**
	 * bestPlayerQ, bestPlayerId and bestPlayerQCircleView are recomputed on each tile click.
	 */
	private int bestPlayerQ;

	private int bestPlayerId;

	private View bestPlayerQCircleView;

	private static final long SWAP_ANIMATION_DURATION_MS = 300;

	/**
	 * The handler posts tile removal and player view work back to the thread that created the
	 * fragment.
	 */
	private Handler handler = new Handler();

	private ISelectionStorage selectionStorage;

	private KioDialog dialog;

	/**
	 * reference to the player views so we can easily fill them up later in an
	 * animation
	 */
	private View[] playerView = new View[11];

	private Map<Player, View> playerViewMap = new HashMap<Player, View>();

	/**
	 * This is an index into TacticsSchemeProvider.getTacticsSchemes.
	 */
	private int currentSchemeIndex;

	/**
	 * This also drops the gold specialist frames until onSetupChanged runs again.
	 */
	private void clearAllMarkers() {
		ViewGroup field = (ViewGroup) getFragmentView().findViewById(
				R.id.field);
		for (int i = 0; i < field.getChildCount(); i++) {
			((View) field.getChildAt(i).findViewById(R.id.player_tile))
					.setBackgroundResource(R.drawable.round_box_background);
		}
	}

	private void fillFieldWithPlayers(ViewGroup f) {

		// remove all players

		f.removeAllViews();

		// The index is reset to 0, so a scheme name that is not found falls back to the first
		// scheme.
		currentSchemeIndex = 0;
		// find scheme index
		for (int i = 0; i < TacticsSchemeProvider.getTacticsSchemes().length; i++) {
			if (CurrentSetupHolder.tacticsScheme
					.equals(TacticsSchemeProvider.getTacticsSchemes()[i])) {
				currentSchemeIndex = i;
				break;
			}
		}

		// Exactly eleven slots are filled, matching playerView. The scheme must give at least
		// eleven positions.
		for (int i = 0; i < 11; i++) {

			// create view for player

			Vector2 pos = TacticsSchemeProvider.getPlayerPositions(TacticsSchemeProvider
					.getTacticsSchemes()[currentSchemeIndex])[i];

			final int playerIdOnPos = CurrentSetupHolder
					.getPlayerOnPosNo(i);
			Player player = MyPlayersHolder.getInstance().findCachedPlayer(
					playerIdOnPos);

			PlayerViewProvider provider = new PlayerViewProvider(myActivity,
					getTeam(), player, handler, false);
			provider.setPosForQ(pos);
			provider.setLayoutResId(R.layout.player_tile_small);
			provider.setListener(this);
			provider.setBig(false);

			View playerOnFieldView = provider.createView(getInflater());

			playerView[i] = playerOnFieldView;
			// Empty slots all map to the same key if findCachedPlayer returns null for them, and
			// each one overwrites the last.
			playerViewMap.put(player, playerOnFieldView);

			// The layout params are set before addView, so each tile is added already at its
			// margins.
			movePlayerOnFieldToPos(f, pos, playerOnFieldView);

			f.addView(playerOnFieldView);
		}
	}

	/**
	 * find player that is currently setup at this position
	 * 
	 * @param pos
	 * @return null if there is no player
	 */
	private Player findCurrentlySetupPlayer(Vector2 pos) {

		int playerId = CurrentSetupHolder.findPlayerOnPos(pos);
		Player currentlySetupPlayer = MyPlayersHolder.getInstance()
				.findCachedPlayer(playerId);
		return currentlySetupPlayer;
	}

	/**
	 * finds the face image for the player
	 * 
	 * @param p
	 * @return
	 */
	private View findFaceWithPlayer(Player p) {
		for (View v : playerView) {
			PlayerFaceOverlayView faceView = (PlayerFaceOverlayView) v
					.findViewById(R.id.overlay);
			if (faceView != null && faceView.getPlayer() == p)
				return faceView;
		}
		return null;
	}

	/**
	 * tries to find an attached selection store. if not available or there is
	 * nothing saved, it will not do anything
	 * 
	 * @param selectionIndex
	 */
	@SuppressWarnings("unchecked")
	private void loadSelection(final int selectionIndex) {

		// check if we got a selection storage

		if (selectionStorage == null)
			return;

		Collection<SelectionInfo> selectionInfos = selectionStorage
				.loadSelectionInfo(selectionIndex);

		// check if there is something to load

		if (selectionInfos.isEmpty())
			return;

		// load the selection
		CurrentSetupHolder.clearCurrentSetup();
		Log.d("KiO", "loading selection " + selectionIndex);

		// load the scheme
		CurrentSetupHolder.tacticsScheme = selectionStorage.loadSelectionScheme(selectionIndex);

		// update the scheme index

		String[] tacticsSchemes = TacticsSchemeProvider.getTacticsSchemes();
		// If the stored scheme name is not found, currentSchemeIndex keeps its previous value.
		for (int i = 0; i < tacticsSchemes.length; i++) {
			if (CurrentSetupHolder.tacticsScheme.equals(tacticsSchemes[i])) {
				currentSchemeIndex = i;
				break;
			}
		}

		for (SelectionInfo selectionInfo : selectionInfos) {

			Player p = MyPlayersHolder.getInstance().findCachedPlayer(
					selectionInfo.getPlayerId());

			// check if still available

			if (p != null)
			{
				// A player with a non-zero transfer fee is not placed. Instead id 0 is set up at
				// that player's current field position, which leaves that slot empty.
				if (p.getCurrentTransferFee() == 0)
				{
					p.setPositionOnField(new Vector2(selectionInfo.getX(), selectionInfo
							.getY()));
					// setup player
					CurrentSetupHolder.setupPlayerOnPos(p.getId(),
							p.getPositionOnField());

					Log.d("KiO", "set player " + p + " to "
							+ selectionInfo.getX() + "/" + selectionInfo.getY());
				}
				else
					CurrentSetupHolder.setupPlayerOnPos(0, p.getPositionOnField());
			}
		}
		this.onSetupChanged();
	}

	/**
	 * moves a player view to the given position
	 * 
	 * @param f
	 * @param pos
	 * @param playerView
	 */
	private void movePlayerOnFieldToPos(ViewGroup f, Vector2 pos,
			final View playerView) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				scale(80), scale(80));
		int w = f.getWidth();
		int h = f.getHeight();
		// x is mapped from -1..1 onto the field width, shifted left by 0.1 of the width. For
		// example, with pos.x = 0 and w = 800, round(800 * 0.4) = 320, then scale(15) is added.
		int left = (int) Math.round(w * (((pos.x + 1.0) - 0.2) / 2))
				+ scale(15);
		// y runs bottom to top, so it is inverted. For example, with pos.y = 0 and h = 950,
		// round(950 * 0.6 / 1.9) = 300, then scale(10) is subtracted. Before the field is laid
		// out, w and h are 0 and only the scale offsets remain.
		int top = (int) Math.round(h * ((1.0 - pos.y - 0.4) / 1.9))
				- scale(10);
		params.leftMargin = left;
		params.topMargin = top;
		params.gravity = Gravity.TOP;
		playerView.setLayoutParams(params);
	}

	private void movePlayersOnField() {
		ViewGroup f = (ViewGroup) getFragmentView().findViewById(R.id.field);
		for (int i = 0; i < 11; i++) {
			Vector2 pos = TacticsSchemeProvider.getPlayerPositions(TacticsSchemeProvider
					.getTacticsSchemes()[currentSchemeIndex])[i];
			final int playerIdOnPos = CurrentSetupHolder
					.getPlayerOnPosNo(i);
			Player player = MyPlayersHolder.getInstance().findCachedPlayer(
					playerIdOnPos);

			PlayerViewProvider provider = new PlayerViewProvider(myActivity,
					getTeam(), player, handler, false);
			provider.setPosForQ(pos);
			provider.setLayoutResId(R.layout.player_tile_small);
			provider.setListener(this);
			provider.setBig(false);
			provider.fillView(playerView[i]);

			movePlayerOnFieldToPos(f, pos, playerView[i]);
		}
	}

	private void removeSelection(int selectionIndex) {
		// check if we got a selection storage

		if (selectionStorage == null)
			return;

		// remove selection
		selectionStorage.removeSelectionInfo(selectionIndex);
	}

	private void savePlayers() {

		Collection<Player> setupPlayers = new HashSet<Player>();
		// The scheme name for currentSchemeIndex is written into
		// CurrentSetupHolder.tacticsScheme on the UI thread before the request starts.
		final String scheme = TacticsSchemeProvider.getTacticsSchemes()[currentSchemeIndex];
		CurrentSetupHolder.tacticsScheme = scheme;
		Vector2[] positions = TacticsSchemeProvider.getPlayerPositions(scheme);
		for (Vector2 pos : positions) {
			Player p = findCurrentlySetupPlayer(pos);
			if (p != null) {

				setupPlayers.add(p);
			}
		}

		// reset setup of all players

		List<Player> freshPlayers = MyPlayersHolder.getInstance()
				.getCachedPlayers();
		// Every cached player is taken off the field first, so any player no longer in
		// the current setup is sent to the server as not set up.
		for (Player p : freshPlayers) {
			p.removeFromField();
		}

		// set positions for setup players

		Set<Entry<Integer, Vector2>> currentSetup = CurrentSetupHolder
				.getCurrentSetup().entrySet();
		for (Entry<Integer, Vector2> e : currentSetup) {
			Player p = MyPlayersHolder.getInstance().findCachedPlayer(e.getKey());
			if (p != null) {
				p.setPositionOnField(e.getValue());
			}
		}

		executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {

					// okay send the players

					List<Player> players = null;

						// The whole cached squad is sent, not just the eleven, because positions
						// of benched players must reach the server too.
						players = TeamCsvWebservice.getInstance().saveSquad(
								LoginTokenProvider.get(), MyPlayersHolder.getInstance().getCachedPlayers(), scheme);

					// update the cache if players updated

					if (players != null && players.size() > 0)
						MyPlayersHolder.getInstance().setPlayers(players);

					// The fragment may have been detached while the request ran, and showError and
					// getString need it attached.
					if (!isAdded())
						return;

					// check if everything is okay

					int countedSetupPlayers = MyPlayersHolder.getInstance()
							.countSetupPlayers();
					// A null reply counts as a failed save even when eleven players are counted
					// locally.
					if (countedSetupPlayers != 11 || players == null) {
						Log.w("KiO", "bad setup: " + countedSetupPlayers);
						showError(R.string.warn_squad_invalid);
					} else {
						showTextEvent(getString(R.string.okay));
					}

				} catch (ConnectivityException e) {
					Log.e("exception", e.getLocalizedMessage());
					showError(R.string.warn_connectivity);
				}
			}
		});
	}

	/**
	 * saves the current selection if a selection storage is registered
	 * 
	 * @param selectionIndex
	 */
	private void saveSelection(final int selectionIndex) {

		// check if we got a selection storage

		if (selectionStorage == null)
			return;

		Collection<SelectionInfo> selectedPlayers = new HashSet<SelectionInfo>();
		Log.d("KiO", "saving selection " + selectionIndex);
		Set<Entry<Integer, Vector2>> currentSetup = CurrentSetupHolder
				.getCurrentSetup().entrySet();
		for (Entry<Integer, Vector2> e : currentSetup) {
			Integer playerId = e.getKey();
			Player p = MyPlayersHolder.getInstance().findCachedPlayer(
					playerId);
			if (p != null)
				selectedPlayers.add(new SelectionInfo(p.getId(), e.getValue().x, e.getValue().y));
		}
		selectionStorage.saveSelectionInfo(selectionIndex, selectedPlayers, CurrentSetupHolder.tacticsScheme);
	}

	/**
	 * swap two tiles with nice animation. only the ui elements are animated,
	 * the margins are updated when the animations end
	 * 
	 * @param tileToAnimate1
	 * @param tileToAnimate2
	 */
	private void swapTilesAnimated(final View tileToAnimate1,
			final View tileToAnimate2) {
		// get current positions from the views' layout

		int leftTile1 = ((FrameLayout.LayoutParams) tileToAnimate1
				.getLayoutParams()).leftMargin;
		int leftTile2 = ((FrameLayout.LayoutParams) tileToAnimate2
				.getLayoutParams()).leftMargin;
		int topTile1 = ((FrameLayout.LayoutParams) tileToAnimate1
				.getLayoutParams()).topMargin;
		int topTile2 = ((FrameLayout.LayoutParams) tileToAnimate2
				.getLayoutParams()).topMargin;

		final int fleftTile1 = leftTile1;
		final int fleftTile2 = leftTile2;
		final int ftopTile1 = topTile1;
		final int ftopTile2 = topTile2;

		// This animation moves tile 2 onto tile 1 and is started on tile 2 below. For example,
		// lefts of 100 and 300 give a shift of -200.
		final Animation swapAnimation1 = new TranslateAnimation(0, leftTile1
				- leftTile2, 0, topTile1 - topTile2);
		swapAnimation1.setDuration(SWAP_ANIMATION_DURATION_MS);

		// replace tile 2 after animation with updated margin

		swapAnimation1.setAnimationListener(new SimpleAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// update position

				FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) tileToAnimate2
						.getLayoutParams();
				// The margins are applied only when the animation ends, so the view is laid out at
				// its new place once the translation is gone.
				params2.leftMargin = fleftTile1;
				params2.topMargin = ftopTile1;
				tileToAnimate2.setLayoutParams(params2);

				tileToAnimate2.setAnimation(null);

				// This runs once per finished animation, so one swap recomputes the setup twice.
				SetupSquadFragment.this.onSetupChanged();

			}
		});

		// animate tile 1

		final Animation swapAnimation2 = new TranslateAnimation(0, leftTile2
				- leftTile1, 0, topTile2 - topTile1);
		swapAnimation2.setDuration(SWAP_ANIMATION_DURATION_MS);
		swapAnimation2.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// update position to view
				FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) tileToAnimate1
						.getLayoutParams();
				params1.leftMargin = fleftTile2;
				params1.topMargin = ftopTile2;
				tileToAnimate1.setLayoutParams(params1);

				// remove animation

				tileToAnimate1.setAnimation(null);

				SetupSquadFragment.this.onSetupChanged();

			}
		});

		// start animations

		tileToAnimate1.startAnimation(swapAnimation2);
		tileToAnimate2.startAnimation(swapAnimation1);
	}

	/**
	 * depending on selectedTile, update q of all players
	 * 
	 * @param selectedPlayerPos
	 */
	private void updatePlayers(Vector2 selectedPlayerPos) {
		updatePlayersQ(R.id.field, selectedPlayerPos);

		updatePlayersQ(R.id.container_attacker, selectedPlayerPos);

		updatePlayersQ(R.id.container_off_midfield, selectedPlayerPos);

		updatePlayersQ(R.id.container_def_midfield, selectedPlayerPos);

		updatePlayersQ(R.id.container_wing_back, selectedPlayerPos);

		updatePlayersQ(R.id.container_center_back, selectedPlayerPos);

		updatePlayersQ(R.id.container_goalkeeper, selectedPlayerPos);
	}

	/**
	 * update all q views in container with given id
	 * 
	 * @param containerId
	 * @param selectedPos
	 */
	private void updatePlayersQ(int containerId, Vector2 selectedPos) {
		ViewGroup container = (ViewGroup) getFragmentView().findViewById(
				containerId);
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// Tiles without a player tag are skipped before the cast below.
			Object tag = child.getTag(R.id.TAGKEY_PLAYER);
			if (tag == null)
				// no player attached
				continue;

			int playerId = (Integer) child.getTag(R.id.TAGKEY_PLAYER);
			Player player = MyPlayersHolder.getInstance().findCachedPlayer(
					playerId);

			PlayerViewProvider provider = new PlayerViewProvider(myActivity,
					getTeam(), player, handler, false);

			provider.setListener(this);

			// update the replace button for this tile

			provider.setShowReplaceButton(selectedPlayerTile != null
					&& playerId != selectedPlayerOnField);
			provider.updateReplaceButton(child);

			QCircleView qCircle = (QCircleView) child.findViewById(R.id.qcircle);

			// Only superstitious players get the mascot bonus.
			int mascotBonus = (player != null)&&player.isSuperstitious() ? CachedInventory
					.getInstance().calcMascotBonus() : 0;

			if (selectedPlayerTile != null) {
				provider.updateQCircle(qCircle, selectedPos, mascotBonus);

				qCircle.setAnimation(null);

				// The comparison is strictly greater, so on a tie the first tile wins, in the
				// order given in updatePlayers.
				if (qCircle.getQ() > bestPlayerQ) {
					bestPlayerQ = qCircle.getQ();
					bestPlayerId = playerId;
					bestPlayerQCircleView = qCircle;
				}

			} else {
				// A null position shows the player's q without reference to a slot.
				provider.updateQCircle(qCircle, null, mascotBonus);
			}
		}
	}

	/**
	 * The rating is computed for the scheme at currentSchemeIndex.
	 */
	private void updateSpecialistRating(Map<Player, Vector2> setup) {
		String[] schemes = TacticsSchemeProvider.getTacticsSchemes();

		TextView labelSR = (TextView) getFragmentView().findViewById(R.id.TextViewSetupSquadSR);
		labelSR.setText(Integer.toString(myActivity.calculateNewSpecialistRating(setup, schemes[currentSchemeIndex])));
	}

	private void updateSuperstarsInfo(Map<Player, Vector2> setupPlayers) {

		TextView tv = (TextView) myActivity
				.findViewById(R.id.TextViewSuperstarsSetupCount);
		if (tv == null)
			return;

		int count = CurrentSetupHolder.countSetupSuperstars(setupPlayers
				.keySet());
		tv.setText("" + count);
		// More than three superstars are shown in red.
		tv.setTextColor(count > 3 ? GUITools.KIO_RED_INT : GUITools.KIO_GREEN_INT);
	}

	private void updateTacticsButtons() {
		for (Entry<String, Integer> e : TACTICS_BUTTONS.entrySet()) {
			View b = getFragmentView().findViewById(e.getValue());
			if (e.getKey().equals(CurrentSetupHolder.tacticsScheme))
				b.startAnimation(AnimationUtils.loadAnimation(myActivity,
						R.anim.pump_size));
			else {
				b.setAnimation(null);
			}

		}
	}

	private void updateU21Info(Map<Player, Vector2> setupPlayers) {

		TextView tv = (TextView) myActivity
				.findViewById(R.id.TextViewU21SetupCount);
		if (tv == null)
			return;

		int count = CurrentSetupHolder.countSetupU21Players(setupPlayers
				.keySet());
		tv.setText("U21: " + count);
		// Six or more U21 players are shown in blue.
		tv.setTextColor(count >= 6 ? GUITools.KIO_BLUE_INT : GUITools.KIO_YELLOW_INT);
	}

	/**
	 * user has clicked on player tile. if the tile was selected by user,
	 * remove selection, otherwise select it. player can only be selected if
	 * it is already setup or the tile is empty
	 * 
	 * @param clickedTile
	 */

	public void clickedPlayerTile(View clickedTile) {

		int playerId = (Integer) clickedTile.getTag(R.id.TAGKEY_PLAYER);
		// List tiles of players who are not set up cannot be selected. An empty field slot with id
		// 0 can.
		if (playerId != 0 && !CurrentSetupHolder.isPlayerSetup(playerId))
			return;

		clearAllMarkers();

		if (selectedPlayerTile != clickedTile) {

			// select this one
			selectedPlayerTile = clickedTile;
			selectedPlayerOnField = playerId;
			Log.d("KiO", "player selected: " + selectedPlayerOnField);

			selectedPlayerTile.findViewById(R.id.player_tile)
					.setBackgroundResource(
							R.drawable.round_box_background_frame);

		} else {
			// remove selection
			selectedPlayerOnField = 0;
			selectedPlayerTile = null;
		}

		// The pump animation from the previous best player is stopped before a new best is
		// searched.
		if (bestPlayerQCircleView != null
				&& bestPlayerQCircleView.getAnimation() != null) {
			bestPlayerQCircleView.getAnimation().reset();
			bestPlayerQCircleView.setAnimation(null);
		}

		// animate the circle with maximum q
		bestPlayerId = 0;
		bestPlayerQ = 0;
		bestPlayerQCircleView = null;
		Vector2 pos = (Vector2) clickedTile.getTag(R.id.TAGKEY_POSITION);
		updatePlayers(pos);
		if (bestPlayerId != 0) {
			if (bestPlayerQCircleView != null)
				bestPlayerQCircleView.startAnimation(AnimationUtils
						.loadAnimation(myActivity, R.anim.pump_size));
		}
	}

	/**
	 * user has clicked on replace button on a tile View. if the replacing
	 * player is on the field, then swap. else, replace with player from list
	 * 
	 * @param v
	 */

	public void clickedReplaceButton(View v) {

		// The replace button sits two levels below the tile root view.
		View tile = (View) v.getParent().getParent();
		int playerId = (Integer) v.getTag(R.id.TAGKEY_PLAYER);

		// check if we want to replace a player on the field
		// then we have to swap

		Log.d("KiO", "replacing " + selectedPlayerOnField + " with " + playerId);

		Vector2 selectedPlayerPos = (Vector2) selectedPlayerTile
				.getTag(R.id.TAGKEY_POSITION);

		// The setup map is keyed by player id. An entry means the replacing player is on the field
		// and must be swapped, not taken from a list.
		Vector2 replacingPlayerPos = CurrentSetupHolder.getCurrentSetup().get(
				playerId);

		if (replacingPlayerPos != null) {
			// swap with tile on field
			swapPlayersOnField(tile, playerId, selectedPlayerPos,
					replacingPlayerPos);
		} else {
			// replace from list
			replacePlayerOnFieldFromList(tile, playerId, selectedPlayerPos);
		}

		// just update like if we selected

		updatePlayers(null);

		onSetupChanged();
	}

	/**
	 * fill the player containers with the players that are not setup
	 */
	public void fillNotSetupPlayers() {
		List<Player> notSetupPlayers = new ArrayList<Player>();
		for (Player p : players) {
			if (!CurrentSetupHolder.isPlayerSetup(p.getId()))
				notSetupPlayers.add(p);
		}

		for (String position : POSITION_LISTCONTAINER.keySet()) {
			ViewGroup container = (ViewGroup) getFragmentView().findViewById(
					POSITION_LISTCONTAINER.get(position));
			fillContainerWithPlayers(container, position, notSetupPlayers,
					handler, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonAssistantCoach) {
			if (CachedInventory.getInstance().hasAssistantCoach()) {
				// show setup loading dialog
				if (selectionStorage != null)
					dialog = DialogTools.showSelectionDlg(myActivity,
							selectionStorage, this);
			}
		} else if (v.getTag(R.id.TAGKEY_TACTICS) != null) {
			int oldScheme = currentSchemeIndex;
			String newSchemeName = (String) v.getTag(R.id.TAGKEY_TACTICS);
			int newScheme = TacticsSchemeProvider.getTacticsSchemeIndex(newSchemeName);

			// switchScheme must be given the old name before currentSchemeIndex is overwritten.
			TacticsSchemeProvider.switchScheme(
					TacticsSchemeProvider.getTacticsSchemes()[oldScheme],
					TacticsSchemeProvider.getTacticsSchemes()[newScheme],
					CurrentSetupHolder.getCurrentSetup());

			currentSchemeIndex = newScheme;

			CurrentSetupHolder.tacticsScheme = newSchemeName;

			// The existing views are refilled and moved using the new index, so it has to be set
			// first.
			movePlayersOnField();

			updateTacticsButtons();

			onSetupChanged();

			showTextEvent(getString(R.string.tactics) + ": " + newSchemeName);

		} else if (v.getId() == R.id.ButtonLoadSelection) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			int selectNo = (Integer) v.getTag(R.id.TAGKEY_ID);
			loadSelection(selectNo);
			updateUI();
		} else if (v.getId() == R.id.ButtonSaveSelection) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			int selectNo = (Integer) v.getTag(R.id.TAGKEY_ID);
			saveSelection(selectNo);
		} else if (v.getId() == R.id.ButtonRemoveSelection) {
			DialogTools.showYesNoDialog(myActivity, getString(R.string.reallyDeleteSetup),
					new OnClickListener() {

				@Override
				public void onClick(View v2) {
					// The outer v, the remove button, supplies the slot number and the siblings,
					// not the dialog's v2.
					int selectNo = (Integer) v.getTag(R.id.TAGKEY_ID);
					removeSelection(selectNo);

					View parent = (View) v.getParent();
					parent.findViewById(R.id.ButtonLoadSelection)
							.setVisibility(View.INVISIBLE);
					parent.findViewById(R.id.ButtonRemoveSelection)
							.setVisibility(View.INVISIBLE);
				}
			}, null);
		} else if (v.getId() == R.id.ButtonSave) {
			savePlayers();
		}

		// check for clicked player tiles
		else if (v.getId() == R.id.replace && selectedPlayerTile != null) {
			clickedReplaceButton(v);
		}
		else {
			View clickedTile = v;
			// A view without a position tag is only handled if it is the field itself.
			if (v.getTag(R.id.TAGKEY_POSITION) == null) {
				// a click on the field toggles the current selection
				if (v.getId() != R.id.field)
					return;
				// Clicking the field with a selection passes the selected tile again, which
				// clickedPlayerTile treats as deselecting it.
				clickedTile = selectedPlayerTile;
				if (clickedTile == null)
					return;
			}
			clickedPlayerTile(clickedTile);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// try to get the selector if any

		try {
			// A failing storage is tolerated. Every selection method returns early when it is
			// null.
			selectionStorage = myActivity.getSelectionStorage();
		} catch (Exception e) {
			Log.w("KiO",
					"SelectionStorage won't be available because cannot create it",
					e);
			selectionStorage = null;
		}


		View view = setupLayout(inflater, R.layout.fragment_setupsquad,
				container);

		view.findViewById(R.id.ButtonSave).setOnClickListener(
				new AnimatedButtonListener(myActivity, this));

		for (Entry<String, Integer> e : TACTICS_BUTTONS.entrySet()) {
			View b = view.findViewById(e.getValue());
			b.setOnClickListener(new AnimatedButtonListener(myActivity, this));
			b.setEnabled(true);
			b.setTag(R.id.TAGKEY_TACTICS, e.getKey());
		}

		vanishView(R.id.spinnerTactics);

		// setup click listener for field

		view.findViewById(R.id.field).setOnClickListener(this);
		view.findViewById(R.id.field).setBackgroundDrawable(new FootballfieldDrawable());

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The storage is closed only if it was created.
		if (selectionStorage != null)
			selectionStorage.close();
	}

	@Override
	public void onNotificationMessage(Message msg2) {
		if (myActivity == null)
			return;

		// This event is not forwarded to the base class while this screen handles notifications.
		if (msg2.what == EventType.GOTO_BEFORE_MATCH) {
			Log.d("KiO",
					"before match on setup fragment: registering own update handler");
			return;
		}

		super.onNotificationMessage(msg2);
	}

	@Override
	public void onPause() {
		// This shows the event box again that updateUI hides.
		myActivity.showBeforeMatchInEventBox();
		super.onPause();
	}

	/**
	 * callback of fragment if the current setup has changed
	 */
	protected void onSetupChanged() {

		// collect player ratings

		String[] schemes = TacticsSchemeProvider.getTacticsSchemes();
		int sumTeamQ = 0;
		int numSetupPlayers = 0;
		int sumHealth = 0;
		Map<Player, Vector2> setupPlayers = new HashMap<Player, Vector2>();

		Vector2[] positions = TacticsSchemeProvider
				.getPlayerPositions(schemes[currentSchemeIndex]);
		for (Vector2 pos : positions) {
			Player p = findCurrentlySetupPlayer(pos);
			if (p == null)
				continue;
			int qPlayer = (int) Math.round(PlayerQCalculator
					.calculatePlayerGameQuality(myActivity, p, pos));
			numSetupPlayers++;
			sumTeamQ += qPlayer;
			sumHealth += p.getHealth();
			setupPlayers.put(p, pos);

		}
		// Missing players are not in the sum, but the divisor is always 11, so they count as 0.
		// For example, ten players summing 700 give round(63.6) = 64.
		int doubleTeamQ = (int) Math.round(sumTeamQ / 11.0);
		// Health is averaged over 11 in the same way. For example, a sum of 990 gives 90.
		int averageTeamFitness = Math.round(1.0f * sumHealth / 11.0f);

		myActivity.updateTeamQ(doubleTeamQ);

		//  re-colorize players in setup with effective specialist

		Vector2[] playerPositions = TacticsSchemeProvider
				.getPlayerPositions(schemes[currentSchemeIndex]);
		for (Vector2 pos : playerPositions) {
			Player p = findCurrentlySetupPlayer(pos);
			if (p == null)
				continue;
			View v = playerViewMap.get(p);
			if (v == null)
				continue;
			View tile = v.findViewById(R.id.player_tile);
			// The plain background is reset first, so a gold frame from an earlier setup
			// disappears when the player is no longer an effective specialist.
			tile.setBackgroundResource(R.drawable.round_box_background);
			if (SpecialistRating.isSpecialistEffective(setupPlayers, schemes[currentSchemeIndex], p, pos))
				tile.setBackgroundResource(R.drawable.round_box_background_framed_gold);
		}


		updateSpecialistRating(setupPlayers);
		updateU21Info(setupPlayers);
		updateSuperstarsInfo(setupPlayers);

		// check if "save" may be pressed

		if (myActivity.getGameState().maySaveSquad(doubleTeamQ, averageTeamFitness)
				&& doubleTeamQ != 0 && numSetupPlayers == 11)
			showView(R.id.ButtonSave);
		else {
			hideView(R.id.ButtonSave);
		}
	}

	/**
	 * replaces a player on the field with a player from the list
	 * 
	 * @param clickedTile
	 * @param playerId
	 * @param pos
	 */
	public void replacePlayerOnFieldFromList(final View clickedTile,
			int playerId, Vector2 pos) {
		// remove current player
		CurrentSetupHolder.removePlayerFrom(selectedPlayerOnField);

		// setup new player on position
		CurrentSetupHolder.setupPlayerOnPos(playerId, pos);

		// overwrite selected tile with the replacement player

		selectedPlayerTile.findViewById(R.id.player_tile).setBackgroundResource(R.drawable.round_box_background);

		// set new player and update the player view

		PlayerViewProvider provider = new PlayerViewProvider(myActivity,
				getTeam(), MyPlayersHolder.getInstance().findCachedPlayer(
						playerId), handler, false);
		provider.setListener(this);
		provider.setBig(false);
		provider.setPosForQ(pos);
		provider.fillView((View) selectedPlayerTile.getParent());
		playerViewMap.put(MyPlayersHolder.getInstance().findCachedPlayer(playerId),
				(View) selectedPlayerTile.getParent());
		selectedPlayerTile.startAnimation(AnimationUtils.loadAnimation(
				myActivity, R.anim.moveinleft));

		// animate and remove old one

		Animation animOut = AnimationUtils.loadAnimation(myActivity,
				R.anim.fadeout);
		animOut.setAnimationListener(new SimpleAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted rather than done inside the animation callback, which runs
				// while the parent is drawing.
				handler.post(new Runnable() {
					public void run() {
						((ViewGroup) clickedTile.getParent())
								.removeView(clickedTile);
						onSetupChanged();
					}
				});
			}
		});
		clickedTile.startAnimation(animOut);

		// place the removed player to lists

		if (selectedPlayerOnField != 0) {
			Player removedPlayer = MyPlayersHolder.getInstance()
					.findCachedPlayer(selectedPlayerOnField);
			// The list is chosen by the player's own position. A position missing from
			// POSITION_LISTCONTAINER would unbox null.
			addPlayerTileToContainer(
					(ViewGroup) getFragmentView().findViewById(
							POSITION_LISTCONTAINER.get(removedPlayer
									.getPlayerPosition())), handler, this,
					removedPlayer);
		}

		// remove current selection

		selectedPlayerOnField = 0;
		selectedPlayerTile = null;
		clearAllMarkers();

		// remove any animations

		if (bestPlayerQCircleView != null
				&& bestPlayerQCircleView.getAnimation() != null) {
			bestPlayerQCircleView.getAnimation().reset();
			bestPlayerQCircleView.setAnimation(null);
		}
	}

	/**
	 * swaps two players on the field with each other
	 * 
	 * @param clickedTile
	 * @param playerId
	 * @param selectedPlayerPos
	 * @param replacingPlayerPos
	 */
	public void swapPlayersOnField(View clickedTile, int playerId,
			Vector2 selectedPlayerPos, Vector2 replacingPlayerPos) {
		// update the position of both players: replacing now where the
		// selected player is
		CurrentSetupHolder.setupPlayerOnPos(playerId, selectedPlayerPos);

		// update position of selected player slot; no matter if selected
		// player was removed already
		CurrentSetupHolder.setupPlayerOnPos(selectedPlayerOnField,
				replacingPlayerPos);

		// update both player views

		selectedPlayerTile.findViewById(R.id.player_tile)
				.setBackgroundResource(R.drawable.round_box_background);

		// update the selected tile
		PlayerViewProvider provider = new PlayerViewProvider(myActivity,
				getTeam(), MyPlayersHolder.getInstance().findCachedPlayer(
						selectedPlayerOnField), handler, false);
		provider.setListener(this);
		provider.setBig(false);
		provider.setPosForQ(replacingPlayerPos);
		// Each view keeps its own player and gets the q for its destination position. The views
		// then trade places in swapTilesAnimated.
		provider.fillView((View) selectedPlayerTile.getParent());

		// update the replacing tile
		PlayerViewProvider provider2 = new PlayerViewProvider(myActivity,
				getTeam(), MyPlayersHolder.getInstance().findCachedPlayer(
						playerId), handler, false);
		provider2.setListener(this);
		provider2.setBig(false);
		provider2.setPosForQ(selectedPlayerPos);
		provider2.fillView(clickedTile);

		// animate swap

		swapTilesAnimated(clickedTile, (View) selectedPlayerTile.getParent());

		// remove current selection

		selectedPlayerOnField = 0;
		selectedPlayerTile = null;
		clearAllMarkers();
	}

	@Override
	protected void update() {

		players = MyPlayersHolder.getInstance().getCachedPlayers();

		// The setup is built from the players only when none exists, so an unsaved setup survives
		// a refresh.
		if (!CurrentSetupHolder.hasSetup())
			CurrentSetupHolder.loadSetupFromPlayers(players);

		super.update();
	}

	@Override
	protected void updateUI() {

		// The lists are filled before the field, and onSetupChanged runs after both so
		// playerViewMap holds the new views.
		fillNotSetupPlayers();

		fillFieldWithPlayers((ViewGroup) getFragmentView().findViewById(
				R.id.field));

		// update tactics buttons (style currently selected)

		updateTacticsButtons();

		// check if assistant coach is there

		View selectSetup = getFragmentView().findViewById(
				R.id.ButtonAssistantCoach);

		if (CachedInventory.getInstance().hasAssistantCoach()) {
			selectSetup.setVisibility(View.VISIBLE);

			// add animation
			selectSetup.setOnClickListener(new AnimatedButtonListener(
					myActivity, this));

		} else
			selectSetup.setVisibility(View.GONE);

		// hide the before match event box

		myActivity.hideBeforeMatchEventBox();

		onSetupChanged();


		// Fewer than eleven players set up triggers the help dialog on every UI update.
		if (MyPlayersHolder.getInstance().countSetupPlayers() < 11) {
			// show help dialog
			Log.w(getClass().getSimpleName(), "not 11 players but "+MyPlayersHolder.getInstance().countSetupPlayers());
			DialogTools.showSecretaryDialog(myActivity, getString(R.string.setupSquad), 
					getString(R.string.help_empty_slot));
		}

		super.updateUI();

	}
}
