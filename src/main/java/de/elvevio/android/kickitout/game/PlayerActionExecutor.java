/*
 * Performs server actions for one player on a background thread supplied by the activity. Each
 * action is a webservice call that passes the login token and the player's id. On success the
 * cached player list is updated and the success handler, if given, receives an empty message. On
 * failure the failure handler receives one, or the connectivity warning is shown when there is
 * none; a ConnectivityException always shows that warning. training differs as described on it.
 */
package de.elvevio.android.kickitout.game;

import android.os.Handler;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

public class PlayerActionExecutor extends BaseActionExecutor {
	/**
	 * The player every action targets; only training checks it for null, and returns early when it
	 * is.
	 */
	private Player player;
	
	public PlayerActionExecutor(BaseKickitoutActivity activity, Player player) {
		super(activity);
		this.player = player;
	}
	
	public void putPlayerOnTransferlistAsync(final Handler successHandler,
			final Handler failureHandler, final long fee, final int auctionFactor) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					// A result of zero or more counts as success and a negative one as failure;
					// fee and auctionFactor are passed through unchanged.
					int offered = TransferCsvWebservice.getInstance().offerPlayer(LoginTokenProvider.get(), player.getId(), fee, auctionFactor);
					
					if (offered>=0) {
						// The player list is updated before the handler is signalled, so the
						// success path sees the update call first.
						MyPlayersHolder.getInstance().update();
						if (null!=successHandler)successHandler.sendEmptyMessage(0);
					} else {
						if (null != failureHandler) {
							failureHandler.sendEmptyMessage(0);
						} else {
							activity.showConnectivityWarningUsingHandler();
						}
					}
					
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});	
	}
	
	public void removePlayerAsync(final Handler successHandler,
			final Handler failureHandler) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Same convention as offering: any result of zero or more is success.
					int success = PlayerCsvWebservice.getInstance().setFreePlayer(LoginTokenProvider.get(), player.getId());
					if (success>=0) {
						MyPlayersHolder.getInstance().update();
						if (null!=successHandler) successHandler.sendEmptyMessage(0);
					} else {
						if (null!=failureHandler) {
							failureHandler.sendEmptyMessage(0);
						} else {
							activity.showConnectivityWarningUsingHandler();
						}
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}
	
	public void setPlayerSellableStatusAsync(final Handler successHandler,
			final Handler failureHandler, final boolean notforsale) {
		activity.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					// This call reports success as a boolean rather than an int code.
					boolean success = PlayerCsvWebservice.getInstance().playerNotForSale(LoginTokenProvider.get(), player.getId(), notforsale);
					if (success) {
						MyPlayersHolder.getInstance().update();
						if (null!=successHandler) successHandler.sendEmptyMessage(0);
					} else {
						if (null!=failureHandler) {
							failureHandler.sendEmptyMessage(0);
						} else {
							activity.showConnectivityWarningUsingHandler();
						}
					}
				} catch (ConnectivityException e) {
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
	}
	
	public void training(final int trainingCode, final boolean training1on1, final int trainingColor, final Handler successHandler,
			final Handler failureHandler) {
		activity.executeInBackground(() -> {
			try {
				if (player==null) return;
				// Success here needs a result above zero, unlike the zero-or-more rule of the
				// other actions. Players are updated and the team cache expired before the result
				// is checked, so this happens on failure too, and with no failure handler a
				// failure shows no warning.
				int success = TeamCsvWebservice.getInstance().training(LoginTokenProvider.get(), player, trainingCode, training1on1, trainingColor);
				MyPlayersHolder.getInstance().update();
				MyTeamHolder.getInstance().expire();
				if (success>0) {
					if (null!=successHandler) successHandler.sendEmptyMessage(0);
				} else {
					if (null!=failureHandler) {
						failureHandler.sendEmptyMessage(0);
					}
				}
			} catch (ConnectivityException e) {
				activity.showConnectivityWarningUsingHandler();
			}
		});
	}
}
