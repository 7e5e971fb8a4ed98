/*
 * Shows a dialog listing negotiation offers for one player, fetched from the player web service on
 * a background thread and given to a list adapter on the UI thread. Accepting an offer closes the
 * dialog and then passes the offer to the caller's OnNegotiationAccepted callback.
 */
package de.elvevio.android.tools;

import android.app.Dialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.NegotiationsAdapter;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class NegotiationDialog {

	public static void show(final BaseKickitoutActivity kickitoutActivity, final OnNegotiationAccepted onAccepted, final Player p) {
		final Dialog dialog = new KioDialog(kickitoutActivity, DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_negotiation);
		dialog.setCanceledOnTouchOutside(true);

		final View root = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(root);

		root.startAnimation(AnimationUtils.loadAnimation(kickitoutActivity, R.anim.fadein));

		final ListView listView = (ListView) dialog.findViewById(R.id.list);
		kickitoutActivity.executeInBackground(() -> {
			try {
				final List<NegotiationOffer> offers = PlayerCsvWebservice.getInstance().getNegotiationOffers(LoginTokenProvider.get(), p.getId());
				// An empty result gets the NO_OFFERS entry so the list shows a row instead of
				// staying blank.
				if (offers.isEmpty()) {
					offers.add(NegotiationOffer.NO_OFFERS);
				}
				kickitoutActivity.runOnUiThread(() -> {
					final NegotiationsAdapter negotiationsAdapter = new NegotiationsAdapter(kickitoutActivity, R.layout.negotiationrow);
					negotiationsAdapter.setOffers(offers);
					negotiationsAdapter.setOnNegotiationAcceptedClickListener(o -> {
						try {
							// Dismissal comes before the callback, so the callback runs with the
							// dialog closed; a failed dismiss doesn't stop it.
							dialog.dismiss();
						} catch (final Exception ignored) {
						}
						onAccepted.onAccepted(o);
					});
					listView.setAdapter(negotiationsAdapter);

				});
			} catch (final ConnectivityException e) {
				// On a connection failure no adapter is set, so the list stays empty and only the
				// warning appears.
				kickitoutActivity.showConnectivityWarningUsingHandler();
			}
		});


		final View closeButton = dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(v -> {

			try {
				dialog.dismiss();
			} catch (final Exception ignored) {
			}
		});

		try {
			dialog.show();
		} catch (final Exception e) {

		}
	}

	/**
	 * Callback receiving the offer the user accepted in the list.
	 */
	public interface OnNegotiationAccepted {
		void onAccepted(NegotiationOffer offer);
	}

}
