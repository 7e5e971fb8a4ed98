/*
 * Shows a counter-offer dialog in which a seek bar raises the amount above an incoming bid, then
 * sends the chosen amount through the activity on confirm. show copies its arguments into static
 * fields, builds the dialog and attaches a listener. Each slider move recomputes the amount,
 * refreshes the text through update and stores the amount as the confirm button's tag. The confirm
 * handler reads that tag back, so the tag is the only hand-off between slider and server call.
 */
package de.elvevio.android.kickitout.dialog;

import android.app.Dialog;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;

public class CounterOfferForPlayerDialog {

	public static final int MAX_COUNTEROFFER_PERCENT = 250;
	private static int playerId;
	private static String senderName;
	private static int senderId;
	private static int actualValue;
	private static int firstBid;
	private static long newBid;

    public static void show(final BaseKickitoutActivity activity, int playerId, final String playerName, int bid, int actualValue, int senderId, String senderName) {
        // Returning here keeps the percent computation below from dividing by zero, and no dialog
        // is shown.
        if (actualValue==0)
            return;
        CounterOfferForPlayerDialog.playerId = playerId;
		CounterOfferForPlayerDialog.firstBid = bid;
    	CounterOfferForPlayerDialog.actualValue = actualValue;
		CounterOfferForPlayerDialog.senderId = senderId;
		CounterOfferForPlayerDialog.senderName = senderName;
        final Dialog dialog = new KioDialog(activity, DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_send_counter_offer_for_player);
		final Button buttonYes = (Button) dialog.findViewById(R.id.ButtonY);

		SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekBar);
		// Integer percent of the player's value that the bid represents. The bar's range runs from
		// this percent up to 250. Example: bid 1000 and value 2000 give 50, so the bar max is 200.
		final int bidInPercent = bid * 100/actualValue;
		sb.setMax(MAX_COUNTEROFFER_PERCENT - bidInPercent);
		// Before any slider move the tag holds the exact bid as an Integer. Later moves store a
		// Long, which is why the confirm handler reads it as Number.
		buttonYes.setTag(R.id.TAGKEY_ITEM, bid);
		// Progress is set before the listener exists, so the initial text comes from the explicit
		// update call that follows. senderName must already be set, because update reads it.
		sb.setProgress(0);
		update(dialog, playerName, bid, bid);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress adds percentage points to the bid's percent. With bidInPercent 50,
				// value 2000 and progress 30, the amount is (50+30)*2000/100 = 1600. The long
				// multiply keeps the product out of int range.
				newBid = (bidInPercent*1L+progress)*actualValue/100;
				update(dialog, playerName, (int)newBid, bid);
				buttonYes.setTag(R.id.TAGKEY_ITEM, newBid);
			}



			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});



        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(activity, dialog.findViewById(R.id.layout_root));
        Button buttonNo = (Button) dialog.findViewById(R.id.ButtonN);

        // set listeners to button
		buttonNo.setOnClickListener(v -> dialog.dismiss());

		buttonYes.setOnClickListener(v -> {
			dialog.dismiss();

			DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), () -> {
				dialog.dismiss();
				// The original bid is passed next to the chosen amount taken from the tag.
				activity.placeCounterOfferForPlayer(playerId, senderId, bid, ((Number) buttonYes.getTag(R.id.TAGKEY_ITEM)).longValue(),playerName);
			});
		});

        dialog.show();
	}

	/**
	 * Fills the template placeholders: $n is the player name, $t the static senderName, $c the
	 * shown amount (bid) and $b the original bid (bid2).
	 */
	private static void update(Dialog dialog, String playerName, int bid, int bid2) {
		TextView text = (TextView) dialog.findViewById(R.id.text);
		final String message = dialog.getContext().getResources()
				.getString(R.string.counter_offer_template).replace("$n", playerName)
				.replace("$t", senderName)
				.replace("$c", GUITools.formatPrice(bid))
				.replace("$b", GUITools.formatPrice(bid2));
		GUITools.setTypefaceRegular(text, dialog.getContext().getAssets());
		text.setText(message);

		TextView value = (TextView) dialog.findViewById(R.id.value);
		GUITools.setTypefaceRegular(value, dialog.getContext().getAssets());
		value.setText(GUITools.formatPrice(bid));
		TextView playerValue = (TextView) dialog.findViewById(R.id.player_value);
		GUITools.setTypefaceRegular(playerValue, dialog.getContext().getAssets());
		playerValue.setText(playerName);
	}
	
}
