/*
 * Shows the squad-setup screen, where up to eleven players sit on tiles placed on a football field
 * by the slot coordinates of the chosen tactics scheme. The user can drag a tile onto another to
 * swap players, tap a tile to pick a replacement, switch schemes with the spinner, and save or
 * load stored selections. Everything works on the shared CurrentSetupHolder map (player id to
 * field position, plus the scheme name). setupPlayersInLayout rebuilds the tiles from that map,
 * and updateAfterChange then recomputes strength, health and the save button's visibility. Saving
 * copies the map onto the cached players, uploads them in the background, and closes the screen
 * only when the server reply has exactly eleven players set up.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.TacticsSchemeViewAdapter;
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
import de.elvevio.android.kickitout.view.FootballfieldDrawable;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Squad setup screen.
 * Players are layed on a field and can be dragged around to swap their
 * positions. After saving, server reply is parsed into objects.
 */
public class SetupSquadActivity extends BaseKickitoutActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * The selection dialog from showSelectionDlg, kept so that its load and save buttons can
     * dismiss it before acting.
     */
    private Dialog dialog;
    private SmallFBSpinner spinnerTacticScheme;
    private ImageButton buttonAssistantCoach;

    /**
     * Index into availableTacticSchemes for the scheme on screen; it falls back to 0 whenever the
     * holder's scheme is not in the list.
     */
    private int currentSchemeIndex = 0;

    /**
     * Left and top of the dragged tile when the long press started; the tile is put back here
     * after every drop.
     */
    private int startX;
    private int startY;

    public int seconds;

    /**
     * Maps each tile's overlay view (key) to the inflated tile that contains it (value).
     * setupPlayersInLayout clears and refills it, so it holds only tiles on screen now.
     */
    private Map<View, View> draggableViews = new HashMap<>();
    /**
     * Tile being dragged, set by onLongClick and cleared on release; onTouch moves only the tile
     * that equals this.
     */
    private View draggingView;
    /**
     * Rounded average match quality over eleven slots; a value of 0 blocks saving in onClickSave.
     */
    private int currentStrength = 0;
    /**
     * Used to post UI work from the background save and to delay the layout pass in setupGrid.
     */
    private Handler handler = new Handler();
    /**
     * Null when not in a game; every selection load, save and remove returns early in that case.
     */
    private ISelectionStorage selectionStorage;
    /**
     * In KNG mode this stays empty until update fills it; otherwise onCreate seeds it from the
     * provider and update replaces it.
     */
    private List<String> availableTacticSchemes = new ArrayList<>();
    private int averageHealth;
    protected ImageButton buttonSave;


    /**
     * Matches by object identity against each overlay's player and returns null when that player
     * is on no tile. The cast holds because only overlay views are stored as keys.
     */
    private PlayerFaceOverlayView findOverlayForPlayer(Player player) {
        for (View view : draggableViews.keySet()) {
            PlayerFaceOverlayView overlayView = (PlayerFaceOverlayView) view;
            if (player == overlayView.getPlayer()) {
                return overlayView;
            }
        }
        return null;
    }

    /**
     * Replaces the whole current setup with a stored selection and its scheme; does nothing if
     * storage is absent or the selection is empty.
     */
    private void loadSelection(int selectionId) {
        if (selectionStorage == null) { // not in game
            return;
        }
        Collection<SelectionInfo> positions = selectionStorage.loadSelectionInfo(selectionId);
        if (positions.isEmpty()) { // no selection saved
            return;
        }
        // Every cached player is taken off the field and the holder is cleared first, so no
        // position from the old setup survives into the loaded one.
        List<Player> cachedPlayers = MyPlayersHolder.getInstance().getCachedPlayers();
        for (Player player : cachedPlayers) {
            player.removeFromField();
        }
        CurrentSetupHolder.clearCurrentSetup();
        Log.d("KiO", "loading selection " + selectionId);
        CurrentSetupHolder.tacticsScheme = selectionStorage.loadSelectionScheme(selectionId);
        for (SelectionInfo pos : positions) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(pos.getPlayerId());
            // Stored entries whose player is no longer cached are dropped without recording their
            // slot.
            if (p != null) {
                // A player is placed only with no transfer fee and health of at least 29; for
                // example, a player with health 28 leaves the slot registered under id 0 (empty).
                if (p.getCurrentTransferFee() == 0 && p.getHealth() >= 29) {
                    // check if player may be set to this pos
                    p.setPositionOnField(new Vector2(pos.getX(), pos.getY()));
                    CurrentSetupHolder.setupPlayerOnPos(p.getId(), p.getPositionOnField());

                    Log.d("KiO", "set player " + p + " to " + pos.getX() + "/" + pos.getY());
                } else {
                    CurrentSetupHolder.setupPlayerOnPos(0, new Vector2(pos.getX(), pos.getY()));
                }
            }
        }
    }

    /**
     * Tries to swap the dragged tile's player with whatever tile lies under the dragged tile's
     * centre, updating both the holder and both overlays. Returns true only when a swap was done.
     */
    private boolean moveToPosition(View draggedView, AbsoluteLayout.LayoutParams viewLP) {
        // Uses the centre of the dragged tile: with x 100 and width 60, centreW is 130.
        int centerW = viewLP.x + draggedView.getWidth() / 2;
        int centerY = viewLP.y + draggedView.getHeight() / 2;
        for (View view : draggableViews.values()) {
            if (view == draggedView) {
                continue;
            }
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            // Bounds are strict, so a centre lying exactly on a tile edge does not count as a hit.
            if (centerW > lp.x && centerW < lp.x + view.getWidth()) {
                if (centerY > lp.y && centerY < lp.y + view.getHeight()) {
                    PlayerFaceOverlayView targetOverlayView =
                            (PlayerFaceOverlayView) view.findViewById(R.id.overlay);

                    // now check: is there any player on the target view?
                    if (targetOverlayView != null && targetOverlayView.getPlayer() != null) {
                        // remove it
                        CurrentSetupHolder.removePlayerFrom(targetOverlayView.getPlayer().getId());

                    }
                    // where did he come from?
                    PlayerFaceOverlayView draggedOverlayView = (PlayerFaceOverlayView)
                            draggedView.findViewById(R.id.overlay);
                    // Nothing happens if the dragged tile has no player; the loop then ends and
                    // false is returned.
                    if (draggedOverlayView != null && draggedOverlayView.getPlayer() != null) {
                        // Overlays keep their field slot; only players move between them. So the
                        // dragged player takes the target overlay's slot, and the target's player
                        // (or id 0 for empty) takes the source slot.
                        CurrentSetupHolder.setupPlayerOnPos(draggedOverlayView.getPlayer().getId(),
                                targetOverlayView.getPositionOnField());
                        // exchange target and source
                        Player otherPlayer = targetOverlayView.getPlayer();
                        if (otherPlayer != null) {
                            CurrentSetupHolder.setupPlayerOnPos(otherPlayer.getId(),
                                    new Vector2(draggedOverlayView.getPositionOnField().x, draggedOverlayView.getPositionOnField().y));
                        } else {
                            CurrentSetupHolder.setupPlayerOnPos(0, new Vector2(draggedOverlayView.getPositionOnField().x,
                                    draggedOverlayView.getPositionOnField().y));
                        }
                        // After the holder is updated, the overlays trade players and redraw
                        // faces, and in KNG mode the tile backgrounds as well.
                        targetOverlayView.setPlayer(draggedOverlayView.getPlayer());

                        fillImageViewWithFace(draggedOverlayView.getPlayer(), view);
                        if (isKng()) {
                            setBackgroundForTile(draggedOverlayView.getPlayer(), view);
                        }

                        draggedOverlayView.setPlayer(otherPlayer);

                        fillImageViewWithFace(otherPlayer, draggedView);
                        if (isKng()) {
                            setBackgroundForTile(otherPlayer, draggedView);
                        }
                        draggedOverlayView
                                .setBackgroundColor(getResources().getColor(R.color.transparent));


                        targetOverlayView
                                .setBackgroundColor(getResources().getColor(R.color.transparent));
                        // Match quality is recomputed from each player's new position in the
                        // holder; the source tile keeps its old value when it becomes empty.
                        if (otherPlayer != null) {
                            draggedOverlayView.setMatchQ((int) Math.round(PlayerQCalculator
                                    .calculatePlayerGameQuality(this, otherPlayer, CurrentSetupHolder.getCurrentSetup().get(otherPlayer.getId()))));

                        }
                        targetOverlayView
                                .setMatchQ((int) Math.round(PlayerQCalculator
                                        .calculatePlayerGameQuality(this, targetOverlayView.getPlayer(), CurrentSetupHolder.getCurrentSetup().get(
                                                targetOverlayView.getPlayer().getId()))));

                        // Refreshes strength, counts and the save button for the new arrangement.
                        updateAfterChange();


                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void removeSelection(int id) {
        if (selectionStorage == null) { // not in game
            return;
        }
        selectionStorage.removeSelectionInfo(id);

    }

    /**
     * Stores the current setup and scheme under the given selection id.
     */
    private void saveSelection(int selectionId) {
        if (selectionStorage == null) {
            // not in game
            return;
        }
        Collection<SelectionInfo> selectionInfos = new HashSet<>();
        Log.d("KiO", "saving selection " + selectionId);
        Map<Integer, Vector2> currentSetup = CurrentSetupHolder.getCurrentSetup();
        for (Map.Entry<Integer, Vector2> entry : currentSetup.entrySet()) {
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(entry.getKey());
            // Entries whose id matches no cached player are skipped.
            if (player != null) {
                selectionInfos.add(new SelectionInfo(player.getId(), entry.getValue().x, entry.getValue().y));
            }
        }
        selectionStorage.saveSelectionInfo(selectionId, selectionInfos, CurrentSetupHolder.tacticsScheme);
    }

    /**
     * Writes the holder's positions onto the cached players, which saveSquad later uploads.
     */
    private void saveSetupToPlayers() {
        Log.d("KiO", "saving setup to players");
        List<Player> cachedPlayers = MyPlayersHolder.getInstance().getCachedPlayers();
        // Clearing every player first leaves anyone not in the current setup off the field.
        for (Player player : cachedPlayers) {
            player.removeFromField();
        }
        Map<Integer, Vector2> currentSetup = CurrentSetupHolder.getCurrentSetup();
        for (Map.Entry<Integer, Vector2> entry : currentSetup.entrySet()) {
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(entry.getKey());
            if (player != null) {
                player.setPositionOnField(entry.getValue());
            }
        }

    }

    /**
     * Occupied tiles get the setup background with a visible face; empty tiles get the empty-slot
     * background with the face removed from layout.
     */
    private void setBackgroundForTile(Player playerOnPos, View view) {
        if (playerOnPos != null) {
            View playerTileBg = view.findViewById(R.id.player_tile_bg);
            playerTileBg.setBackgroundResource(R.drawable.bg_player_setup);
            View face = view.findViewById(R.id.face);
            face.setVisibility(View.VISIBLE);
        } else {
            View playerTileBg = view.findViewById(R.id.player_tile_bg);
            playerTileBg.setBackgroundResource(R.drawable.no_player_setup);
            View face = view.findViewById(R.id.face);
            face.setVisibility(View.GONE);

        }
    }

    /**
     * Rebuilds all eleven tiles from the current scheme and setup, registering each overlay for
     * click, long click and touch. It needs the field layout to be measured, because tile
     * positions come from its width and height.
     */
    private void setupPlayersInLayout() {
        // set up tacticsScheme
        currentSchemeIndex = availableTacticSchemes.indexOf(CurrentSetupHolder.tacticsScheme);
        if (currentSchemeIndex == -1) {
            currentSchemeIndex = 0;
        }

        Log.i("KiO", "tactics scheme is: " + currentSchemeIndex + "=" + CurrentSetupHolder.tacticsScheme);

        AbsoluteLayout absoluteLayout = (AbsoluteLayout) findViewById(R.id.LayoutSquad);
        LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // run through!
        absoluteLayout.removeAllViews();
        draggableViews.clear();
        for (int posNo = 0; posNo < 11; posNo++) {
            final Vector2 v = TacticsSchemeProvider.getPlayerPositions(CurrentSetupHolder.tacticsScheme)[posNo];
            // The player id on each slot may be 0 or unknown, in which case playerOnPos1 is null
            // and the tile is drawn empty.
            int playerOnPos = CurrentSetupHolder.getPlayerOnPosNo(posNo);
            Player playerOnPos1 = MyPlayersHolder.getInstance().findCachedPlayer(playerOnPos);

            View tile = lf.inflate(R.layout.playerpositionlayout, null);

            fillImageViewWithFace(playerOnPos1, tile);
            PlayerFaceOverlayView overlayView = (PlayerFaceOverlayView) tile.findViewById(R.id.overlay);
            overlayView.setPlayer(playerOnPos1);
            overlayView.setPositionOnField(v);
            // In KNG mode a specialist icon marks superstitious players instead of the overlay's
            // abbreviation.
            if (isKng()) {
                overlayView.setDrawSpecialistAbbr(false);
                if (playerOnPos1 != null) {
                    if (playerOnPos1.isSuperstitious()) {
                        tile.findViewById(R.id.specialistIcon).setVisibility(View.VISIBLE);
                    } else {
                        tile.findViewById(R.id.specialistIcon).setVisibility(View.GONE);
                    }
                } else {
                    tile.findViewById(R.id.specialistIcon).setVisibility(View.GONE);
                }
            } else {
                overlayView.setDrawSpecialistAbbr(true);
            }
            // default layout
            // v: x -1 ... 1, y 0 ... 1
            // w 0.2 , h 0.4
            if (playerOnPos1 != null) {
                overlayView.setMatchQ(
                        (int) Math.round(
                                PlayerQCalculator.calculatePlayerGameQuality(this,
                                        playerOnPos1, v)));
            } else {
                Log.d("KiO", "no player found for pos " + v);
            }
            setBackgroundForTile(playerOnPos1, tile);
            overlayView.setLongClickable(true);
            overlayView.setHapticFeedbackEnabled(true);
            overlayView.setOnClickListener(this);
            overlayView.setOnLongClickListener(this);
            overlayView.setOnTouchListener(this);
            overlayView.setShowName(true);

            int absoluteH = absoluteLayout.getWidth();
            int absoluteV = absoluteLayout.getHeight();
            // Maps x from -1..1 and y from 0..1 (upwards) to pixels. Example: width 600 with v.x 0
            // gives 600*0.4 = 240; height 800 with v.y 0.2 gives 800*(0.4/2) = 160; the tile then
            // sits at 245/170.
            int x = (int) Math.round(absoluteH * ((v.x + 1 - 0.2) / 2f));
            int y = (int) Math.round(absoluteV * ((1 - v.y - 0.4) / 2f));
            absoluteLayout.addView(tile,
                    new AbsoluteLayout.LayoutParams(
                            scale(60),
                            scale(60),
                            x+5,
                            y+10)
            );
            GUITools.scaleViewAndChildren(tile);
            // The overlay is the key so that touch and long-click callbacks, which receive the
            // overlay, can find their tile.
            draggableViews.put(overlayView, tile);

        }

        // update spinner
        spinnerTacticScheme.setSelection(currentSchemeIndex);
        TextView squadPower = (TextView) findViewById(R.id.TextViewSetupSquadPower);
        GUITools.setTypeface(squadPower, getAssets());
        GUITools.playMoveInRightAnim(this, squadPower);
        GUITools.setTypeface((TextView) findViewById(R.id.TextViewU21SetupCount), getAssets());
        GUITools.setTypeface((TextView) findViewById(R.id.TextViewSuperstarsSetupCount), getAssets());
        GUITools.setTypeface((TextView) findViewById(R.id.TextViewSetupSquadSR), getAssets());
        GUITools.setTypeface((TextView) findViewById(R.id.TextViewSetupSquadKN), getAssets());

        // Strength and save-button state are recalculated after every rebuild.
        updateAfterChange();
    }

    /**
     * Lays out only when the field has a non-zero width; before measurement the tile positions
     * would all collapse, so that call does nothing.
     */
    public void checkWidthAndLayout() {
        AbsoluteLayout absoluteLayout = (AbsoluteLayout) findViewById(R.id.LayoutSquad);
        int w = absoluteLayout.getWidth();
        if (w > 0) {
            setupPlayersInLayout();
        }
    }

    /**
     * Draws the player's face in the team colours into the tile's face view, or a dummy face for
     * an empty slot. It returns without drawing until the team data is loaded.
     */
    public void fillImageViewWithFace(Player trainingPlayer, View v) {
        if (team == null) {
            // not there yet!
            return;
        }
        final ImageView imageView = (ImageView) v.findViewById(R.id.face);
        String colorHex1 = team.get("color1");
        String colorHex2 = team.get("color2");
        if (trainingPlayer != null) {
            imageView.setTag(R.id.TAGKEY_PLAYER, trainingPlayer.getId());

            // Goalkeepers get the two team colours swapped.
            if ("GOAL".equals(trainingPlayer.getPlayerPosition())) {
                // swap colours for GKs!
                String tmp = colorHex1;
                colorHex1 = colorHex2;
                colorHex2 = tmp;

            }
            // The image view is tagged with the player id before the face is rendered
            // asynchronously through the handler.
            FaceBitmapProducer.fillFaceAsyncMini(this, imageView, handler, trainingPlayer.getId(), trainingPlayer.getFace(),
                    colorHex1, colorHex2);
        } else {
            imageView.setImageResource(R.drawable.face_dummy);
        }
    }

    @Override
    public void onClick(View v) {
        // Spinner change: the provider moves the current setup from the old scheme to the new one,
        // then the code falls through to the relayout at the end.
        if (v.equals(spinnerTacticScheme)) {
            // switch tactics
            int newNo = spinnerTacticScheme.getSelection();
            // try to move currently setup players to new system
            TacticsSchemeProvider.switchScheme(
                    availableTacticSchemes.get(currentSchemeIndex),
                    availableTacticSchemes.get(newNo), CurrentSetupHolder.getCurrentSetup());
            currentSchemeIndex = newNo;
            CurrentSetupHolder.tacticsScheme = availableTacticSchemes.get(newNo);

        } else if (v.getId() == R.id.ButtonLoadSelection) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The selection id is carried as an Integer tag and unboxed here.
            int id = (int) v.getTag(R.id.TAGKEY_ID);
            // Loading changes the setup, so this branch also reaches the relayout below.
            loadSelection(id);
        } else if (v.getId() == R.id.ButtonSaveSelection) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            int id = (int) v.getTag(R.id.TAGKEY_ID);
            // Saving a selection changes nothing on screen, so this returns before the relayout.
            saveSelection(id);
            return;
        } else if (v.getId() == R.id.ButtonRemoveSelection) {
            int id = (int) v.getTag(R.id.TAGKEY_ID);
            View buttonLoad = (View) ((View) v.getParent()).findViewById(R.id.ButtonLoadSelection);
            // Deletion only happens after confirmation; afterwards the row's load and remove
            // buttons are hidden so the deleted slot cannot be used.
            DialogTools.showYesNoDialog(this, getString(R.string.reallyDeleteSetup), clickedView -> {
                removeSelection(id);
                buttonLoad.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
            }, null);
            return;
        } else {
            hideTutorialOverlay();

            // Tile tap: the target position is stored in gameState before the replacement dialog
            // opens, because the dialog's choice arrives later in onItemClick.
            createAnimatedParentViewClickListener(() -> {
                if (v instanceof PlayerFaceOverlayView) {
                    PlayerFaceOverlayView playerOverlay = (PlayerFaceOverlayView) v;
                    if (playerOverlay.getPlayer() != null) {
                        // update target position so we know where the chosen player will go
                        gameState.targetPosition = CurrentSetupHolder.getCurrentSetup().get(playerOverlay.getPlayer().getId());
                        DialogTools.showReplacePlayerDialog(SetupSquadActivity.this, playerOverlay.getPlayer().getId()
                                , gameState.targetPosition, SetupSquadActivity.this);
                    } else {
                        // For an empty tile the slot's own position is the target, and id 0 is
                        // passed as the player to replace.
                        gameState.targetPosition = playerOverlay.getPositionOnField();

                        DialogTools.showReplacePlayerDialog(SetupSquadActivity.this, 0
                                , gameState.targetPosition, SetupSquadActivity.this);

                    }

                }
            }).onClick(v);
            return;
        }
        setupPlayersInLayout();
    }

    /**
     * The button is disabled first so a second tap cannot start another save; if the checks fail
     * it stays disabled until updateUI enables it again.
     */
    public void onClickSave(View view) {
        // disable save button
        view.setEnabled(false);
        hideTutorialOverlay();
        GUITools.playButtonAnim(this.getBaseContext(), view);
        // Saving goes ahead only if game rules accept this strength and health and at least one
        // player adds quality.
        if (gameState.maySaveSquad(currentStrength, averageHealth) && currentStrength != 0) {
            DialogTools.doWithProgressDialog(SetupSquadActivity.this,
                    getResources().getString(R.string.waitforserver), () -> saveSetup());
        }
    }

    /**
     * Creates the view with all static elements
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the static screen. The save button starts hidden and is shown by
        // updateAfterChange once the squad is complete.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupsquad);
        findViewById(R.id.LayoutSquad).setBackgroundDrawable(new FootballfieldDrawable());
        selectionStorage = getSelectionStorage();
        spinnerTacticScheme = (SmallFBSpinner) findViewById(R.id.spinnerTactics);
        spinnerTacticScheme.setOnSpinListener(this);
        buttonSave = (ImageButton) findViewById(R.id.ButtonStartMatch);
        buttonSave.setVisibility(View.INVISIBLE);
        buttonSave.setOnClickListener(this::onClickSave);
        buttonAssistantCoach = (ImageButton) findViewById(R.id.ButtonAssistantCoach);
        // visible if hasassistentcoach or is KN game
        buttonAssistantCoach.setVisibility(
                CachedInventory.getInstance().hasAssistantCoach() || isKng() ? View.VISIBLE : View.GONE);
        buttonAssistantCoach.setOnClickListener(createAnimatedClickListener(() -> showSelectionDlg()));
        if (isKng()) {
            hideView(R.id.container_sr);
            showView(R.id.container_kn);
        } else {
            showView(R.id.container_sr);
            hideView(R.id.container_kn);
            // Outside KNG mode the provider's schemes are available at once; in KNG mode the list
            // stays empty until update fills it.
            availableTacticSchemes = Arrays.asList(TacticsSchemeProvider.getTacticsSchemes());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Storage exists only in a game, so closing it is guarded.
        if (selectionStorage != null) {
            selectionStorage.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Result of the replace dialog, where id is the chosen player's id. The player is first
        // removed from wherever he stood, then whoever occupies the target is evicted, then the
        // chosen player is placed there.
        if (id > 0 && gameState.targetPosition != null) {
            // set player to targetposition!
            CurrentSetupHolder.removePlayerFrom((int) id);

            Log.d("KiO", "processing playerposchange for player " + id + " to " + gameState.targetPosition);
            // ah, did another player already was withdrawn there? kick him!
            final Player playerOnPos = findCurrentlySetupPlayer(gameState.targetPosition);
            if (playerOnPos != null) {
                Log.d("KiO", "removing player from setup: " + playerOnPos.getId());

                {
                    CurrentSetupHolder.removePlayerFrom(playerOnPos.getId());
                }
            }

            CurrentSetupHolder.setupPlayerOnPos((int) id, new Vector2(gameState.targetPosition.x, gameState.targetPosition.y));
            // Clears any pending change so updateUI will not apply it a second time.
            gameState.playerPosChange = 0;
        }
        // The grid is rebuilt even when nothing was chosen, for example when id is 0.
        setupGrid();
    }

    @Override
    public boolean onLongClick(View view) {
        // Starts a drag by remembering the tile and its original corner. Empty slots cannot be
        // dragged. Returning true consumes the long press either way.
        if (view instanceof PlayerFaceOverlayView) {
            PlayerFaceOverlayView po = (PlayerFaceOverlayView) view;
            if (po.getPlayer() == null) {
                // empty position
                return true;
            }
            View v = draggableViews.get(view);
            if (v != null) {
                draggingView = v;
                startX = v.getLeft();
                startY = v.getTop();
            }
        }
        return true;
    }

    @Override
    protected void onNotificationMessage(Message msg) {
        // GOTO_BEFORE_MATCH notifications are ignored on this screen; all others go to the base
        // class.
        if (msg.what != EventType.GOTO_BEFORE_MATCH) {
            super.onNotificationMessage(msg);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on events for the tile chosen by the last long press; false for other tiles
        // lets normal click and long-click handling run.
        View v2 = draggableViews.get(v);
        if (v2 == draggingView) {
            int action = event.getAction();
            float xf = event.getX();
            float yf = event.getY();
            //   capture all MOVE/UP events
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_CANCEL) {
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // move!
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) draggingView.getLayoutParams();
                        // Event coordinates are relative to the touched overlay, so this is the
                        // finger's offset from the overlay centre. With width 60 and x 45 the tile
                        // moves 15 px right on each move event.
                        int newX = (int) xf - v.getWidth() / 2;
                        int newY = (int) yf - v.getHeight() / 2;
                        lp.x += newX;
                        lp.y += newY;
                        draggingView.setLayoutParams(lp);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // release!
                        draggingView = null;
                        lp = (AbsoluteLayout.LayoutParams) v2.getLayoutParams();
                        moveToPosition(v2, lp);

                        // put back position of this view to original
                        lp.x = startX;
                        lp.y = startY;
                        v2.setLayoutParams(lp);
                        return true;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Fixes the holder's scheme to the spinner's choice, copies the setup onto the cached players,
     * then uploads in the background.
     */
    public void saveSetup() {
        Collection<Player> playersOnField = new HashSet<>();
        String tacticsSchemeForCurrentMatchDay = availableTacticSchemes.get(currentSchemeIndex);
        CurrentSetupHolder.tacticsScheme = tacticsSchemeForCurrentMatchDay;
        for (Vector2 positionOnField : TacticsSchemeProvider.getPlayerPositions(tacticsSchemeForCurrentMatchDay)) {
            Player p = findCurrentlySetupPlayer(positionOnField);
            if (p != null) {
                playersOnField.add(p);
            }
        }
        // save setup to current players
        saveSetupToPlayers();

        // saveSetupToPlayers must finish first, because the upload sends the cached players'
        // positions.
        executeInBackground(this::saveSetupOnServer);
    }

    /**
     * Runs off the UI thread, so every dialog or toast is posted through the handler. The screen
     * closes only on success.
     */
    public void saveSetupOnServer() {
        boolean squadSaved = false;
        try {
            List<Player> players = TeamCsvWebservice.getInstance().saveSquad(LoginTokenProvider.get(),
                    MyPlayersHolder.getInstance().getCachedPlayers(),
                    CurrentSetupHolder.tacticsScheme);

            if (players != null && players.size() > 0) {
                // process result
                MyPlayersHolder.getInstance().setPlayers(players);
                int setupPlayerCount = MyPlayersHolder.getInstance().countSetupPlayers();
                // Only exactly eleven players on the field counts as a saved squad; any other
                // count shows the invalid-squad warning.
                if (setupPlayerCount == 11) {
                    handler.post(() -> {

                        DialogTools.showSetupSavedToast(SetupSquadActivity.this);
                    });
                    squadSaved = true;
                } else {
                    Log.d("KiO", "bad setup: " + setupPlayerCount);
                    handler.post(() -> {
                        String message = getResources().getString(R.string.warn_squad_invalid);
                        DialogTools.showWarning(SetupSquadActivity.this, message);
                    });
                }

            } else {
                Log.d("KiO", "bad setup");
                handler.post(() -> {

                    String message = getResources().getString(R.string.warn_squad_invalid);
                    DialogTools.showWarning(SetupSquadActivity.this, message);
                });
            }
        } catch (ConnectivityException e) {
            Log.e("exception", e.getLocalizedMessage());
            handler.post(() -> {

                String message = getResources().getString(R.string.warn_connectivity);
                DialogTools.showWarning(SetupSquadActivity.this, message);
            });
        }
        if (squadSaved) {
            finish();
        }
    }

    /**
     * The delay gives the field a chance to be measured before checkWidthAndLayout reads its
     * width.
     */
    protected void setupGrid() {
        // lay out after a short delay, once the field has a width
        handler.postDelayed(this::checkWidthAndLayout, 50);

    }


    /**
     * Opens the stored-selection dialog only with an assistant coach or in KNG mode, and only in a
     * game, where storage exists.
     */
    public void showSelectionDlg() {
        if (CachedInventory.getInstance().hasAssistantCoach() || isKng()) {
            if (selectionStorage != null) {
                dialog = DialogTools.showSelectionDlg(this, selectionStorage, this);
            }
        }
    }

    @Override
    protected void update() {
        // Reloads players, inventory and the scheme list. A connection failure shows a warning,
        // but super.update still runs.
        try {
            // updates cachedplayers from server
            MyPlayersHolder.getInstance().getPlayers();
            // just to update cachedinventory, we dont need the return value of this call
            CachedInventory.getInstance().getInventory();
            // Wrapped in an ArrayList so later code gets a list independent of the returned array.
            availableTacticSchemes = new ArrayList<>(Arrays.asList(availableTacticSchemes()));
        } catch (ConnectivityException ce) {
            showConnectivityWarningUsingHandler();
        }


        super.update();
    }

    /**
     * Recomputes squad strength, average health, the U21, superstar and formation-knowledge or
     * specialist figures, tile frames and the save button from the current setup.
     */
    @SuppressLint("SuspiciousIndentation")
    protected void updateAfterChange() {
        int quality = 0;
        int healthSum = 0;
        int setupPlayers = 0;

        // calculate strength
        Map<Player, Vector2> playersOnField = new HashMap<>();
        // Only slots of the current scheme count; every filled slot adds its player's quality and
        // health.
        for (Vector2 vec : TacticsSchemeProvider.getPlayerPositions(availableTacticSchemes.get(currentSchemeIndex))) {
            Player player = findCurrentlySetupPlayer(vec);

            if (player != null) {
                // overlays may be null at this point!!
                int quality_ = (int) Math.round(
                        PlayerQCalculator.calculatePlayerGameQuality(this,
                                player, vec));
                setupPlayers++;
                healthSum += player.getHealth();
                quality += quality_;
                playersOnField.put(player, vec);
            }
        }

        // Both sums are divided by 11 even with fewer players, so gaps lower the figures: nine
        // players totalling 630 quality give 630/11 = 57.27, rounded to 57.
        currentStrength = (int) Math.round(quality / 11d);
        averageHealth = Math.round((1f * healthSum) / 11);


        // update strength for page
        TextView textSquadPower = (TextView) findViewById(R.id.TextViewSetupSquadPower);
        // The label is only rewritten and animated when the value actually changes.
        if (!textSquadPower.getText().toString().equals(Integer.toString(currentStrength))) {
            textSquadPower.setText(Integer.toString(currentStrength));
            Animation anim = AnimationUtils.loadAnimation(SetupSquadActivity.this, R.anim.scalein);
            textSquadPower.startAnimation(anim);
        }

        TextView textSquadU21 = (TextView) findViewById(R.id.TextViewU21SetupCount);
        if (textSquadU21 != null) {
            int u21 = CurrentSetupHolder.countSetupU21Players(MyPlayersHolder.getInstance().getCachedPlayers());
            textSquadU21.setText("U21: " + u21);
            // Six or more U21 players show in blue, fewer in yellow.
            textSquadU21.setTextColor(u21 >= 6 ? GUITools.KIO_BLUE_INT : GUITools.KIO_YELLOW_INT);
        }
        TextView textSquadSuperstars = (TextView) findViewById(R.id.TextViewSuperstarsSetupCount);
        if (textSquadSuperstars != null) {
            int stars = CurrentSetupHolder.countSetupSuperstars(MyPlayersHolder.getInstance().getCachedPlayers());
            textSquadSuperstars.setText("" + stars);
            // More than three superstars show in red.
            textSquadSuperstars.setTextColor(stars > 3 ? GUITools.KIO_RED_INT : GUITools.KIO_GREEN_INT);

        }
        if (isKng()) {
            TextView kn = (TextView) findViewById(R.id.TextViewSetupSquadKN);
            kn.setText(Integer.toString(team.getFormationKnowledge(availableTacticSchemes.get(currentSchemeIndex))) + "%");

        } else {

            TextView sr = (TextView) findViewById(R.id.TextViewSetupSquadSR);
            View srBox = findViewById(R.id.container_sr);
            int newSr = calculateNewSpecialistRating(playersOnField, availableTacticSchemes.get(currentSchemeIndex));
            // The specialist box appears only for a positive rating and slides in only when it was
            // hidden before.
            if (newSr > 0) {
                sr.setText(Integer.toString(newSr));
                if (srBox.getVisibility() == View.GONE) {
                    Animation anim = AnimationUtils.loadAnimation(SetupSquadActivity.this, R.anim.moveinleft);
                    srBox.startAnimation(anim);
                }
                srBox.setVisibility(View.VISIBLE);

            } else {
                srBox.setVisibility(View.GONE);
            }
        }
        // frame the tiles of players whose specialist skill is effective
        for (Vector2 vec : TacticsSchemeProvider.getPlayerPositions(availableTacticSchemes.get(currentSchemeIndex))) {
            Player player = findCurrentlySetupPlayer(vec);

            // Gold frames mark players whose specialist skill is effective; KNG games never get
            // them.
            if (player != null && !isKng()) {
                boolean effective = SpecialistRating.isSpecialistEffective(playersOnField, availableTacticSchemes.get(currentSchemeIndex), player, vec);
                View overlay = findOverlayForPlayer(player);
                if (overlay != null) {
                    ((View) overlay.getParent()).setBackgroundResource(effective ? R.drawable.round_box_background_framed_gold : R.drawable.round_box_background);
                }
            }

        }

        // The save button is visible only when game rules accept the figures and all eleven slots
        // are filled.
        buttonSave.setVisibility(gameState.maySaveSquad(currentStrength, averageHealth) && setupPlayers == 11 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void updateUI() {
        // Fills the spinner from the current scheme list. Scheme and setup are derived from the
        // players' stored data when the holder has none.
        spinnerTacticScheme.setAdapter(new TacticsSchemeViewAdapter(this, android.R.layout.simple_spinner_item, availableTacticSchemes.toArray(new String[0])));

        if (!CurrentSetupHolder.hasScheme()) {
            // find tacticsScheme from meta data
            CurrentSetupHolder.findTacticsScheme(MyPlayersHolder.getInstance().getCachedPlayers());
        }
        if (!CurrentSetupHolder.hasSetup()) {
            // no setup, load from players
            CurrentSetupHolder.loadSetupFromPlayers(MyPlayersHolder.getInstance().getCachedPlayers());
        }


        // A positive playerPosChange is a player id waiting to go to gameState.targetPosition; it
        // is applied like a dialog choice and then reset.
        if (gameState.playerPosChange > 0) {
            Log.d("KiO", "processing playerposchange for player " + gameState.playerPosChange + " to " + gameState.targetPosition);
            // ah, did another player already was withdrawn there? kick him!
            final Player playerOnPos = findCurrentlySetupPlayer(gameState.targetPosition);
            if (playerOnPos != null) {
                Log.d("KiO", "removing player from setup: " + playerOnPos.getId());

                {
                    CurrentSetupHolder.removePlayerFrom(playerOnPos.getId());
                }
            }

            CurrentSetupHolder.setupPlayerOnPos(gameState.playerPosChange, new Vector2(gameState.targetPosition.x, gameState.targetPosition.y));
            gameState.playerPosChange = 0;
        }
        // Tiles are laid out after a delay, while the spinner index is set straight away from the
        // holder's scheme.
        setupGrid();
        spinnerTacticScheme.setVisibility(View.VISIBLE);
        currentSchemeIndex = availableTacticSchemes.indexOf(CurrentSetupHolder.tacticsScheme);
        if (currentSchemeIndex == -1) {
            currentSchemeIndex = 0;
        }
        spinnerTacticScheme.setSelection(currentSchemeIndex);

        vanishView(R.id.beforeMatchBox);
        // Re-enables the save button disabled in onClickSave.
        buttonSave.setEnabled(true);
        super.updateUI();
    }
}
