/*
 * Shows a yes/no dialog with an inventory item's name and description, built by
 * InventoryItemVisualizer. The confirm button gets an ActivateClickListener, and the activation it
 * triggers later reads this object's activity, entity and player fields. No listener is attached
 * for the other button.
 */
package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.InventoryItemVisualizer;

class InventoryItemDialog implements Runnable {
    final BaseKickitoutActivity activity;
    final InventoryEntity entity;
    final Player player;


    InventoryItemDialog( final BaseKickitoutActivity act,
                              final InventoryEntity entity, final Player player) {
        this.activity = act;
        this.entity = entity;
        this.player = player;
    }


    public void run() {
        final InventoryItemVisualizer v = new InventoryItemVisualizer(
                this.activity, this.entity);
        DialogTools.showYesNoDialog(this.activity, v.getName() + ": "
                        + v.getDescription(false), new ActivateClickListener(this),
                null);
    }
}
