/*
 * Activates the dialog's inventory entity for the dialog's player id, with true and an empty
 * string; ActivateClickListener runs it under a progress dialog.
 */
package de.elvevio.android.kickitout;

class ActivateRunnable implements Runnable {
    final ActivateClickListener listener;


    ActivateRunnable(final ActivateClickListener l) {
        this.listener = l;
    }


    public void run() {
        InventoryItemDialog dlg = listener.dialog;
        dlg.activity.activateInventoryEntity(dlg.entity, dlg.player.getId(),
                true, "");
    }
}
