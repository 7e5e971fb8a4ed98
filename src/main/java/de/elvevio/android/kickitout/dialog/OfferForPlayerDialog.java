/*
 * Shows an offer dialog for a player, where a seek bar picks a multiple of the player's transfer
 * fee and the confirm button sends that factor to the activity. Progress 0 to 250 maps to factors
 * 0.5 to 3.0. The current factor travels to the confirm handler as the button's Double tag.
 */
package de.elvevio.android.kickitout.dialog;

import android.app.Dialog;
import android.widget.Button;
import android.widget.SeekBar;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;

public class OfferForPlayerDialog {

	private static int seekBarValue;
	
	public static void show(final BaseKickitoutActivity activity, final Player player, long offer) {
		final Dialog dialog = new KioDialog(activity, DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_send_offer_for_player);
		final Button buttonYes = (Button) dialog.findViewById(R.id.ButtonY);

		SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekBar);
		sb.setMax(250);
		// Maps the starting amount back to progress, using the current transfer fee when no offer
		// is given. Example: current fee 1200 and fee 1000 give round(120)-50 = 70, which is
		// factor 1.2. Amounts under half the fee clamp to 0.
		seekBarValue = Math.round(((float) (offer == 0 ? player.getCurrentTransferFee() : offer) / player.getTransferFee() )* 100) - 50;
		if (seekBarValue < 0)
			seekBarValue = 0;
		buttonYes.setTag(R.id.TAGKEY_ITEM, 0.01*(seekBarValue+50));
		sb.setProgress(seekBarValue);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekBarValue = progress;
				
				long newOffer = player.getTransferFee()*(50L+progress)/100;
				double factor = 0.01f*(50L+progress);
				DialogTools.updateTransferlistDialogText(dialog, player, factor, R.string.reallyOffer);
				buttonYes.setTag(R.id.TAGKEY_ITEM, factor);
			}



			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// setProgress ran before the listener was attached, so the initial text is written here.
		DialogTools.updateTransferlistDialogText(dialog, player, (seekBarValue+50)*0.01, R.string.reallyOffer);

        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(activity, dialog.findViewById(R.id.layout_root));
        Button buttonNo = (Button) dialog.findViewById(R.id.ButtonN);

        // set listeners to buttons
		buttonNo.setOnClickListener(v -> dialog.dismiss());
        buttonYes.setOnClickListener(v -> {
			dialog.dismiss();


			// The tag is set as a double both initially and in the listener, so the cast to Double
			// holds.
			DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> activity.sendOfferForPlayer(player, (Double) buttonYes.getTag(R.id.TAGKEY_ITEM)));
        });

        dialog.show();
	}
	
}
