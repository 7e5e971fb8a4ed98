/*
 * Shows one player's details and wires the action buttons (transfer list, training, release,
 * offer, not-for-sale, crystal balls, prolongation or negotiation, rename, hairdresser, boosts),
 * whose visibility depends on the mode, team ownership, inventory and isKng(). onCreate reads the
 * mode from the intent action, and the player id and auction factor from the extras. update()
 * loads the player and then defers to the base class, and updateUI() rebuilds the views and button
 * states from that player field. Server calls run through executeInBackground or a progress
 * dialog, and their results lead to update(), finish() or a warning.
 */
package de.elvevio.android.kickitout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.elvevio.android.kickitout.dialog.OfferForPlayerDialog;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.NegotiationDialog;
import de.elvevio.android.tools.OnLongChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.transport.ConnectivityException;

public class PlayerDetailActivity extends BaseKickitoutActivity {

	/**
	 * Count of "ICU" inventory entities, refreshed on every update().
	 */
	private int icu;
	/**
	 * Read as an int from the "playerId" extra and used only when no Player object is passed in
	 * the extras.
	 */
	private long playerId = 0;
	private static int seekBarValue;
	private Player player;
	@SuppressWarnings("unused")
	private static final int MIN_Q_FOR_300PERCENT_TRANSFERLIST_OFFERS = 999;
	/**
	 * Created with the activity, so it posts to the main thread; background server calls use it to
	 * show warnings.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays PLM_VIEW when the launching intent carries no action.
	 */
	private PlayerDetailMode mode = PlayerDetailMode.PLM_VIEW;
	private double modFactor = 1.0d;
	private ISelectionStorage selectionStorage;
	/**
	 * Taken from the "playerAuctionFactor" extra, defaulting to 0; any positive value makes
	 * canBuy() return false.
	 */
	private int playerAuctionFactor = 0;

	/**
	 * The yes branch activates the "Prolongation" item in the background and refreshes only on a
	 * positive result; the no branch does nothing.
	 */
	private void askIfReallyActivateProlongation() {
		DialogTools.showYesNoDialog(this, getString(R.string.really_prolongate),
				view -> {
					executeInBackground(() -> {
						if (activateInventoryEntity(CachedInventory.getInstance()
								.findInventoryEntityByType("Prolongation"),
								player.getId(), true, "") > 0)
							update();
					});
				}, view -> {
				
		});
	}

	/**
	 * Runs under the progress dialog started by firePlayer's yes button and asks the server to
	 * release the player.
	 */
	private void firePlayerInternal() {
		try {
			int fireResult = PlayerCsvWebservice.getInstance().setFreePlayer(
					LoginTokenProvider.get(), player.getId());
			// Only a positive result refreshes the squad cache and closes the screen. A
			// connectivity failure shows a warning, and the screen stays open.
			if (fireResult > 0) {
				MyPlayersHolder.getInstance().update();
				finish();
			}

		} catch (ConnectivityException e) {
			Log.e("player", "fire", e);
			showConnectivityWarningUsingHandler();
		}
	}

	/**
	 * The negotiation dialog hands back the chosen offer, which is accepted in the background; the
	 * result is always logged, but the screen refreshes only when the result is positive.
	 */
	private void showNegotiations() {
		NegotiationDialog.show(this, offer -> {
			executeInBackground(() -> {
				try {
					int acceptResult = PlayerCsvWebservice
							.getInstance().acceptNegotiationOffer(
									LoginTokenProvider.get(),
									offer.getPlayerId(), offer.getId());
					Log.d("KiO", "accept negotiation offer result "
							+ acceptResult + " for "
							+ offer.getPlayerId() + ", offer Id was "
							+ offer.getId());
					if (acceptResult > 0)
						update();
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			});
		}, player);
	}

	/**
	 * only buy players of other teams without auction factor
	 */
	public boolean canBuy() {
		// isKng() short-circuits to false. Otherwise all three checks must pass, e.g. a player of
		// another team with squad room but playerAuctionFactor 250 gives false; note this uses the
		// extra, not the player's own auction factor.
		if (isKng())
			return false;
		return player.getTeamId() != team.getId() 
				&& MyPlayersHolder.getInstance().canHaveAnotherPlayer()
				&& (playerAuctionFactor <= 0);
	}

	/**
	 * Builds a yes/no confirmation with "$n" replaced by the player's name; no just dismisses, yes
	 * dismisses first and then runs the release under a wait dialog.
	 */
	protected void firePlayer() {
		final Dialog dialog = new KioDialog(this, DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_yes_no);
		dialog.setCanceledOnTouchOutside(true);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(text, getAssets());
		text.setText(getResources().getString(R.string.reallyFire).replace(
				"$n", player.getName()));

		GUITools.playRoleInAnim(this, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(this, dialog.findViewById(R.id.layout_root));

		Button buttonNo = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(buttonNo, getAssets());
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(getBaseContext(), v);
				dialog.dismiss();
			}
		});

		Button buttonYes = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(buttonYes, getAssets());
		buttonYes.setOnClickListener(v -> {
			GUITools.playButtonAnim(getBaseContext(), v);
			dialog.dismiss();
			DialogTools.doWithProgressDialog(
					PlayerDetailActivity.this,
					getResources().getString(R.string.waitforserver),
					PlayerDetailActivity.this::firePlayerInternal);
		});

		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playerdetail);
		// valueOf needs the action string to match a PlayerDetailMode constant name exactly, or it
		// throws IllegalArgumentException.
		if (getIntent().getAction() != null)
			mode = PlayerDetailMode.valueOf(getIntent().getAction());
		// getExtras() must not be null here; Bundle.getInt returns 0 when the key is absent.
		playerId = getIntent().getExtras().getInt("playerId");
		playerAuctionFactor = getIntent().getExtras().getInt("playerAuctionFactor", 0);
	
		selectionStorage = getSelectionStorage();
	}

	@Override
	protected void onNotificationMessage(Message message) {
		super.onNotificationMessage(message);
		EventType what = message.what;
		// Only these two events trigger a refresh; other messages are left to the base class.
		if(what == EventType.REFRESH_PLAYERS || what == EventType.PLAYER_PROLONGATION)
			updateAsync();
	}

	/**
	 * Sends the inverse of the current not-for-sale flag, so each tap toggles it, then reloads the
	 * player.
	 */
	protected void playerNotForSale() {
		DialogTools.doWithProgressDialog(
				PlayerDetailActivity.this,
				getResources().getString(R.string.waitforserver), ()-> {
					playerNotForSale(player.getId(), !player.isNotForSale());
					update();
				});
	}

	/**
	 * The dialog reports a percentage that is turned into a factor, e.g. 300 becomes 3.0, and
	 * listing runs in the background.
	 */
	protected void putPlayerOnTransferlist() {
		DialogTools.showPutPlayerOnTransferlistDialog(this, player,
				new OnLongChangeListener() {

					@Override
					public void onChangeLong(final long newAskingPricePercent) {
						executeInBackground( ()-> putPlayerOnTransferlist(newAskingPricePercent * 0.01d));
					}
				});
	}
	
	/**
	 * Asking price is the transfer fee times the factor, rounded, e.g. fee 10000 at factor 3.0
	 * gives 30000. A percentage of at least 250 is also sent as the auction factor (300 here);
	 * below that, e.g. 120 giving 12000, the auction factor is 0.
	 */
	private void putPlayerOnTransferlist(double newAskingPriceFactor) {
		long newWunschgeld = Math.round((player.getTransferFee() * newAskingPriceFactor));
		double percent = newAskingPriceFactor * 100d;
		if (percent >= 250) {
			putPlayerOnTransferlist(newWunschgeld, (int) Math.round(percent));
		} else {
			putPlayerOnTransferlist(newWunschgeld, 0);
		}
	}

	/**
	 * A non-negative server result is taken as the new fee, stored on the local player together
	 * with the auction factor, and the screen closes. A negative result posts a warning through
	 * the handler because this runs off the main thread.
	 */
	public void putPlayerOnTransferlist(long transferFee, int auctionFactor) {
		try {
			int wunschgeld = TransferCsvWebservice.getInstance().offerPlayer(
					LoginTokenProvider.get(), player.getId(), transferFee,
					auctionFactor);
			if (wunschgeld >= 0) {
				player.setTransferFee(wunschgeld);
				player.setAuctionFactor(auctionFactor);
				finish();
			} else
				handler.post(() -> DialogTools
						.showWarning(
								PlayerDetailActivity.this,
								getResources()
										.getString(
												R.string.warn_transferlistfailed)));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
	}

	/**
	 * Checks run in order, and each failure shows its own message: the player must be trainable,
	 * the training requirements must be in inventory, and no matches may remain until the next
	 * training. The warning fills "$m" with the interval and "$n" with the remaining matches.
	 */
	protected void trainPlayer() {
		if (!player.trainingPossible()) {
			DialogTools.showDialog(PlayerDetailActivity.this,
					R.string.warn_cannot_train_player, R.drawable.health_ok,
					null);
		} else if (!CachedInventory.getInstance()
				.hasTrainingRequirements()) {

			DialogTools.showDialog(PlayerDetailActivity.this,
					R.string.info_get_training_field,
					R.drawable.training_field_1, null);
		} else if (gameState
				.getNextTrainingPossibleInMatches(getTeam()) > 0) {
			DialogTools.showWarning(
					PlayerDetailActivity.this,
					getResources()
							.getString(R.string.trainingInterval)
							.replace("$m",
									Integer.toString(gameState
											.getTrainingIntervalMatches()))
							.replace(
									"$n",
									Integer.toString(gameState
											.getNextTrainingPossibleInMatches(getTeam()))));
		} else {
			Intent intent = new Intent(PlayerDetailActivity.this,
					TrainingActivity.class);
			// The id is passed boxed as an Integer under the "player" key.
			intent.putExtra("player", Integer.valueOf(player.getId()));
			startActivity(intent);
		}

	}

	@Override
	protected void update() {
		// A Player object in the extras takes precedence, and each update() re-reads that same
		// extra instead of looking up playerId.
		if (getIntent().getExtras().containsKey("player")) {
			player = (Player) getIntent().getExtras().get("player");
		} else 
			player = getPlayer(playerId);
		// If no player is found, the screen closes and the base update is skipped.
		if (player == null) {
			finish();
			return;
		}
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
		super.update();
	}

	@Override
	protected void updateUI() {
		// team comes from the base class; until both it and the player are loaded, nothing is
		// drawn.
		if (player == null || team == null)
			return;

		new PlayerViewProvider(this, getTeam(), player, handler, true)
				.fillView(root);

		findViewById(R.id.ButtonPlayerDetailTransfer)
				.setOnClickListener(
						createAnimatedClickListener(
								() -> {
									// A positive current fee means the player is already listed,
									// so the button offers removal instead of listing.
									if (player.getCurrentTransferFee() > 0)
										DialogTools
												.showRemovePlayerFromTransferListDialog(
														PlayerDetailActivity.this,
														player);
									else
										putPlayerOnTransferlist();
								}));

		View trainingButton = findViewById(R.id.ButtonPlayerDetailTraining);
		if (isKng()) {
			trainingButton.setVisibility(View.GONE);
		} else {
			trainingButton.setOnClickListener(createAnimatedClickListener(
					() -> trainPlayer()));
		}
		((ImageButton) findViewById(R.id.ButtonPlayerDetailRemove))
				.setOnClickListener(createAnimatedClickListener(() ->
						firePlayer()));
				
		ImageButton offerViewButton = (ImageButton) findViewById(R.id.ButtonPlayerDetailOffer);
		// This is only the initial state; the mode blocks below override the offer button's
		// visibility.
		offerViewButton.setVisibility(canBuy() ? View.VISIBLE : View.GONE);
		offerViewButton.setOnClickListener(createAnimatedClickListener(
				() -> OfferForPlayerDialog.show(PlayerDetailActivity.this,
						player, 0L)));

		View notForSaleView = findViewById(R.id.ButtonPlayerDetailNotForSale);
		// Shown only for an own player without an auction factor and only when isKng() is false.
		notForSaleView
				.setVisibility((player.getTeamId() == team.getId() )
						&& player.getAuctionFactor() == 0 && !isKng()
						? View.VISIBLE : View.GONE);
		notForSaleView
				.setOnClickListener(createAnimatedClickListener(
						() -> playerNotForSale()));

		View cyrstalBallRing = findViewById(R.id.ButtonPlayerDetailCrystalBall);
		// The plain crystal ball needs an item with an empty subtype and a player who can improve;
		// the career variant needs the "career" subtype and a player who does not resign next
		// birthday.
		cyrstalBallRing
				.setVisibility(CachedInventory.getInstance()
						.findInventoryEntityByType(
								"Crystal Ball", "") != null
						&& player.canImprove() ? View.VISIBLE
						: View.GONE);
		cyrstalBallRing
				.setOnClickListener(createAnimatedClickListener(
						() -> askIfReallyActivateCrystalBall(player)));

		View cyrstalBallRetireRing = findViewById(R.id.ButtonPlayerDetailCrystalBallCareer);
		cyrstalBallRetireRing
				.setVisibility(CachedInventory.getInstance()
						.findInventoryEntityByType(
								"Crystal Ball", "career") != null
						&& !player.resignsNextBirthday() ? View.VISIBLE
						: View.GONE);
		cyrstalBallRetireRing
				.setOnClickListener(createAnimatedClickListener(
						() -> askIfReallyActivateCrystalBallCareer(player)));


		View prolongationButton = findViewById(R.id.ButtonPlayerDetailProlongation);
		Runnable action;
		// The click action is chosen together with visibility. Normally it shows the prolongation
		// item for players up to MAX_PROLONGATION_AGE who resign next birthday; under isKng() it
		// instead opens negotiations for players who do not resign.
		if (!isKng()) {
			prolongationButton
					.setVisibility(CachedInventory.getInstance()
							.findInventoryEntityByType(
									"Prolongation") != null
							&& (player.getAge() <= Player.MAX_PROLONGATION_AGE)
							&& player.resignsNextBirthday() ? View.VISIBLE
							: View.GONE);
			action = () -> askIfReallyActivateProlongation();
		} else {
			prolongationButton.setVisibility(!player.resignsNextBirthday() ? View.VISIBLE : View.GONE);
			action = () -> showNegotiations();
		}
		prolongationButton.setOnClickListener(createAnimatedClickListener(action));

		View renameButton = findViewById(R.id.ButtonPlayerDetailRename);
		renameButton
				.setVisibility(player.getTeamId() == team.getId()
						&& CachedInventory.getInstance()
								.findInventoryEntityByType(
										"Rename Player") != null ? View.VISIBLE
						: View.GONE);
		renameButton
				.setOnClickListener(createAnimatedClickListener(new Runnable() {
					@Override
					public void run() {
						DialogTools
								.showRenamePlayerDialog(
										PlayerDetailActivity.this,
										PlayerDetailActivity.this.player.getId(),
										new OnStringChangeListener() {
											@Override
											public void onChangeString(
													final String newName) {
												// Null names and names shorter than 5 characters are
												// ignored without feedback. The team is reloaded and
												// the screen refreshed whatever the activation
												// result.
												if (newName != null
														&& newName.length() >= 5)
													executeInBackground(() -> {
														activateInventoryEntity(
																CachedInventory
																		.getInstance()
																		.findInventoryEntityByType(
																				"Rename Player"),
																PlayerDetailActivity.this.player
																		.getId(),
																true,
																newName);
														loadTeam();
														update();
													});
											}
										});
					}
				}));

		View hairdresserButton = findViewById(R.id.ButtonPlayerDetailHairdresser);
		hairdresserButton
				.setVisibility(player.getTeamId() == team.getId()
						&& CachedInventory.getInstance()
								.findInventoryEntityByType(
										"Hairdresser") != null ? View.VISIBLE
						: View.GONE);
		hairdresserButton.setOnClickListener(createAnimatedClickListener(
				() -> DialogTools.showPlayerHairdresserDialog(
						PlayerDetailActivity.this, player.getId(),
						newFaceId -> {
							// Only a non-null, digits-only face id is sent, and the cached face
							// bitmap is dropped only on a positive result so the new face is
							// redrawn.
							if (newFaceId != null
									&& TextUtils.isDigitsOnly(newFaceId))
								executeInBackground(() -> {
									if (activateInventoryEntity(CachedInventory
											.getInstance()
											.findInventoryEntityByType(
													"Hairdresser"),
											player.getId(), true, newFaceId) > 0)
										FaceBitmapProducer
												.removeFromCache(player.getId());
								});
						})));

		// Boost buttons start hidden; only PLM_VIEW brings them back through addBoostOption.
		vanishView(R.id.ButtonPlayerDetailBoostEnlightenment);
		vanishView(R.id.ButtonPlayerDetailBoostGirlfriend);
		vanishView(R.id.ButtonPlayerDetailBoostSilver);
		vanishView(R.id.ButtonPlayerDetailBoostSimple);
		
		

		// Listing requires that the player does not resign, is not marked not-for-sale, is not in
		// the setup (unless isKng()) and has no auction factor. The training button is enabled
		// only under the same three checks trainPlayer() makes.
		if (mode == PlayerDetailMode.PLM_VIEW) {
			findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(
					(!player.resignsNextBirthday())
							&& !player.isNotForSale()
							&& ((!player.isSetup()) || isKng())
							&& (player.getAuctionFactor() <= 0)
							? View.VISIBLE : View.GONE);
			View trainingButton2 = findViewById(R.id.ButtonPlayerDetailTraining);
			if (player.trainingPossible()
					&& CachedInventory.getInstance().hasTrainingRequirements()
					&& gameState.getNextTrainingPossibleInMatches(getTeam()) == 0) {
				trainingButton2.setEnabled(true);
			} else {
				trainingButton2.setEnabled(false);
			}
			findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(
					(!player.isSetup()) && (player.getAuctionFactor() <= 0)
							? View.VISIBLE : View.GONE);
			findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(View.GONE);
			findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(
					CachedInventory.getInstance().findInventoryEntityByType(
							"Crystal Ball", "") != null
							&& player.canImprove() ? View.VISIBLE
							: View.GONE);

			addBoostOption(player, "simple", findViewById(R.id.ButtonPlayerDetailBoostSimple));
			addBoostOption(player, "silver", findViewById(R.id.ButtonPlayerDetailBoostSilver));
			addBoostOption(player, "girlfriend", findViewById(R.id.ButtonPlayerDetailBoostGirlfriend));
			addBoostOption(player, "enlightenment", findViewById(R.id.ButtonPlayerDetailBoostEnlightenment));

		}
		// Own-player actions are hidden. An offer requires a team id other than 0, fewer than 40
		// players in the own squad, and canBuy().
		if (mode == PlayerDetailMode.PLM_FOREIGN_PLAYER) {
			findViewById(R.id.ButtonPlayerDetailTransfer).setVisibility(
					View.GONE);
			findViewById(R.id.ButtonPlayerDetailTraining).setVisibility(
					View.GONE);
			findViewById(R.id.ButtonPlayerDetailRemove).setVisibility(View.GONE);
			findViewById(R.id.ButtonPlayerDetailOffer).setVisibility(
					player.getTeamId() != 0 && MyPlayersHolder.getInstance().countPlayers() < 40 
							&& canBuy() ? View.VISIBLE : View.GONE);
			findViewById(R.id.ButtonPlayerDetailCrystalBall).setVisibility(
					CachedInventory.getInstance().findInventoryEntityByType(
							"Crystal Ball", "") != null
							&& player.canImprove() ? View.VISIBLE
							: View.GONE);
			vanishView(R.id.ButtonPlayerDetailProlongation);
		}

		// The transfer-list badge needs a positive current fee and a team id above 0.
		findViewById(R.id.ImageViewTransferlist).setVisibility(
				player.getCurrentTransferFee() > 0 && player.getTeamId() > 0 ? 
						View.VISIBLE : View.GONE);
		// The new-player badge appears for own players with fewer than 3 days since joining.
		findViewById(R.id.ImageViewNewPlayer).setVisibility(
				player.getInDays() < 3
						&& player.getTeamId() == getTeam().getId() 
						? View.VISIBLE : View.GONE);

		// Both badges are reset first so state from an earlier refresh does not linger; the
		// current setup takes precedence over saved setups.
		vanishView(R.id.ImageViewCurrentlySetup);
		vanishView(R.id.ImageViewInSavedSetup);
		if (player.getTeamId() == team.getId() && player.isSetup()) {
			showView(R.id.ImageViewCurrentlySetup);
		} else {
			if (selectionStorage.isPlayerInAnySavedSetup(player.getId())) {
				showView(R.id.ImageViewInSavedSetup);
			}
		}

		super.updateUI();
	}

	/**
	 * Constant names double as the intent action strings that onCreate parses.
	 */
	public enum PlayerDetailMode {
		PLM_VIEW, PLM_FOREIGN_PLAYER
	}
}
