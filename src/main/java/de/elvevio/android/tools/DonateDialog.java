/*
 * Shows a dialog for donating 1, 10 or 100 units of an inventory item. Each button is enabled only
 * when the item's count covers its amount; a click closes the dialog, calls the donation
 * webservice inside a progress dialog, lowers the local count on success and reopens the dialog
 * while units remain. showDonateDlg builds and shows the first instance.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

public class DonateDialog extends KioDialog implements View.OnClickListener {

    private BaseKickitoutActivity activity;

    public DonateDialog(Context context) {
        super(context, DialogTools.DLG_THEME);
    }

    /**
     * Rebuilds the whole layout on each call, so it can run again to refresh the buttons after a
     * donation.
     */
    private void createAndShow(final BaseKickitoutActivity activity, final InventoryEntity inventoryEntity) {
        this.activity = activity;
        setContentView(R.layout.dlg_donation);

        View rootView = findViewById(R.id.layout_root);

        InventoryEntityViewProvider provider = new InventoryEntityViewProvider(activity, inventoryEntity, 0, 0, 0L, this);
        provider.fillView(rootView);

        findViewById(R.id.close).setOnClickListener(r -> {
            try {
                dismiss();
            } catch (Exception ignore) {}
        });
        final Button donate1Button = (Button) findViewById(R.id.donate1);
        // With a count of 42, only the 1 and 10 buttons are enabled.
        donate1Button.setEnabled(inventoryEntity.getCount() >= 1);
        donate1Button.setOnClickListener(v -> donate(1, inventoryEntity));
        final Button donate10Button = (Button) findViewById(R.id.donate10);
        donate10Button.setEnabled(inventoryEntity.getCount() >= 10);
        donate10Button.setOnClickListener(v -> donate(10, inventoryEntity));
        final Button donate100Button = (Button) findViewById(R.id.donate100);
        donate100Button.setEnabled(inventoryEntity.getCount() >= 100);
        donate100Button.setOnClickListener(v -> donate(100, inventoryEntity));

        setCanceledOnTouchOutside(true);
        GUITools.setTypefaceByTag(rootView);
        try {
            show();
        } catch (Exception ignore) {}
    }

    private void donate(final int amount, final InventoryEntity inventoryEntity) {
        try {
            dismiss();
        } catch (Exception ignore) {}
        // Kept in a local so the lambdas hold this activity even if createAndShow reassigns the
        // field.
        final BaseKickitoutActivity activity = this.activity;
        DialogTools.doWithProgressDialog(activity, activity.getString(R.string.donation), () -> {
            try {
                int donatedAmount = TeamCsvWebservice.getInstance().donate(LoginTokenProvider.get(), inventoryEntity.getId(), amount);
                // A non-positive result counts as failure: a warning is shown on the UI thread and
                // the local count is left unchanged.
                if (donatedAmount <= 0) {
                    activity.runOnUiThread(() -> DialogTools.showWarning(activity, activity.getString("donation_failed")));
                    return;
                }
                // The requested amount, not the returned one, is subtracted.
                inventoryEntity.decCount(amount);
            } catch (ConnectivityException e) {
                // After a connectivity error the count is unchanged and control falls through, so
                // the dialog reopens if units remain.
                activity.showConnectivityWarningUsingHandler();
            }
            // The dialog comes back only while units remain; at 0 it stays closed.
            if (inventoryEntity.getCount() > 0) {
                activity.runOnUiThread(() -> {
                    createAndShow(activity, inventoryEntity);
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    public static DonateDialog showDonateDlg(BaseKickitoutActivity activity, InventoryEntity inventoryEntity) {
        DonateDialog dialog = new DonateDialog(activity);
        dialog.createAndShow(activity, inventoryEntity);
        return dialog;
    }

}
