/*
 * Click handler for the dialog's confirm button: it runs ActivateRunnable inside a progress dialog
 * that shows the wait-for-server text.
 */
package de.elvevio.android.kickitout;

import android.view.View;

import de.elvevio.android.tools.DialogTools;

class ActivateClickListener implements View.OnClickListener {
    final InventoryItemDialog dialog;


    ActivateClickListener( final InventoryItemDialog dlg) {

        this.dialog = dlg;
    }


    public void onClick(final View v) {
        DialogTools.doWithProgressDialog(dialog.activity,
                dialog.activity.getString(R.string.waitforserver),
                new ActivateRunnable(this));
    }
}
