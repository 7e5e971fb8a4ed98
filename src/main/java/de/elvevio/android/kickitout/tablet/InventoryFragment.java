/*
 * Shows the cached inventory as tiles in one container, filtered by the category picked with a row
 * of tab buttons, and lets the user expand one tile to use, recycle or donate its item. update()
 * reads the inventory list, a fresh activator and the worker count from CachedInventory before
 * calling super.update(). updateUI() then matches the container to that list: it refreshes tiles
 * that already exist, drops tiles whose item is gone and appends tiles for new items that pass the
 * filter. All clicks arrive in onClick. The field selected is the state shared between tile
 * selection and the three item actions, and each action does nothing while it is null.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.InventoryEntityActivator;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.DonateDialog;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryFilter;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.RecycleRunnable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InventoryFragment extends BaseKickitoutFragment implements View.OnClickListener {
    /**
     * Tag of the active filter tab; onClick only switches to values from Settings.INVENTORY_TYPES,
     * and setButtons highlights the button whose tag equals it.
     */
    private String currentFilter = "infrastructure";
    private List<InventoryEntity> inventory;

    private ViewGroup container;
    private InventoryEntityActivator activator;
    /**
     * Only its acceptsPhysicalEntityType check is used here, together with currentFilter; it is
     * built with two null arguments.
     */
    private InventoryFilter inventoryFilter = new InventoryItemVisualizer(null,null);
    private Handler handler = new Handler();
    /**
     * Expanded tile or null; its TAGKEY_ITEM tag holds the entity id that the recycle, donate and
     * use actions look up again in CachedInventory.
     */
    private View selected;
    private int availableWorkers;

    private static final int FILTER_BUTTONS[] = {
            R.id.filter_infrastructure,
            R.id.filter_stadium,
            R.id.filter_personell,
            R.id.filter_trophies,
            R.id.filter_paperwork,
            R.id.filter_rare,
            R.id.filter_boosts,
            R.id.filter_other
    };

    /**
     * Needs selected to be non-null (onClick checks this); items whose type and subtype give no
     * positive recycling cash are skipped without any message, and the RecycleRunnable runs
     * directly on the calling thread.
     */
    private synchronized void recycleSelectedItem() {
        InventoryEntity ie = CachedInventory.getInstance().getInventoryEntityById(
                (Integer) selected.getTag(R.id.TAGKEY_ITEM));

        if (ie != null && Settings.findRecyclingCashForPet(ie.getPhysicalEntityType(), ie.getSubtype()) > 0) {
            (new RecycleRunnable(myActivity, ie, null)).run();
        }
    }

    /**
     * Collapses the previous tile to 50, clears every frame, and either deselects (same tile
     * clicked again) or frames the new tile and grows it to 200; selected only moves to the new
     * tile in the animation callback, so until then it still refers to the previous tile.
     */
    private void selectTile(final View item) {
        if (selected != null) {
            selected.findViewById(R.id.descr).setVisibility(View.GONE);
            selected.findViewById(R.id.buttons).setVisibility(View.GONE);
            selected.findViewById(R.id.upkeep).setVisibility(View.GONE);
            resizeViewAnimated(selected.findViewById(R.id.box), 50, null, handler);
        }

        // Resetting every child's background and pending animation leaves at most one framed tile
        // in the container.
        for (int a = 0; a < container.getChildCount(); a++) {
            View curItem = container.getChildAt(a);
            curItem.findViewById(R.id.box).setBackgroundResource(R.drawable.round_box_background);
            item.findViewById(R.id.descr).setVisibility(View.GONE);
            item.findViewById(R.id.buttons).setVisibility(View.GONE);
            item.findViewById(R.id.upkeep).setVisibility(View.GONE);
            if (curItem.getAnimation() != null) {
                curItem.getAnimation().reset();
                curItem.setAnimation(null);
            }
        }

        // toggle: unselect if already selected
        if (item == selected) {
            selected = null;
            return;
        }

        // The frame is set at once, while the details stay hidden until the resize finishes.
        item.findViewById(R.id.box)
                .setBackgroundResource(R.drawable.round_box_background_frame);
        resizeViewAnimated(item.findViewById(R.id.box), 200, () -> {
            selected = item;
            item.findViewById(R.id.descr).setVisibility(View.VISIBLE);
            item.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            item.findViewById(R.id.upkeep).setVisibility(View.VISIBLE);
        }, handler);
    }

    /**
     * Called again after each filter change and in onResume, so the highlight always follows
     * currentFilter; the click listener is set again each time.
     */
    private void setButtons() {
        // set selection of buttons
        for (int FILTER_BUTTON : FILTER_BUTTONS) {
            Button button = (Button) getFragmentView().findViewById(FILTER_BUTTON);
            button.setBackgroundResource(currentFilter.equals(button.getTag()) ? R.drawable.tabbg1sel : R.drawable.tabbg1);
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        // Filter tabs are recognised by their tag; clicking the tab that is already active falls
        // through to the checks below. Clearing the container first makes updateUI take its
        // empty-container branch and build the filtered tiles from scratch.
        for (String f : Settings.INVENTORY_TYPES)
            if (f.equals(v.getTag()) && !currentFilter.equals(f)) {
                currentFilter = f;
                container.removeAllViews();
                updateUI();
                setButtons();
                return;
            }

        // These checks are not exclusive: a view matching several of them triggers each matching
        // action in turn.
        if (v.getTag(R.id.TAGKEY_ITEM) != null) {
            selectTile(v);
        }
        if (v.getId() == R.id.ButtonRecycle && selected != null) {
            recycleSelectedItem();
        }
        if (v.getId() == R.id.ButtonDonate && selected != null) {
            InventoryEntity ie = CachedInventory.getInstance().getInventoryEntityById(
                    (Integer) selected.getTag(R.id.TAGKEY_ITEM));
            if (ie != null)
                DonateDialog.showDonateDlg((BaseKickitoutActivity) getActivity(), ie);
        }
        if (v.getId() == R.id.ButtonUse && selected != null) {
            useSelectedItem(0, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupLayout(inflater, R.layout.fragment_inventory, container);
        // The container is looked up after setupLayout so that getFragmentView can return the
        // inflated layout.
        this.container = getFragmentView().findViewById(R.id.container1);

        return view;
    }

    @Override
    public void onNotificationMessage(Message message) {
        if (myActivity == null)
            return;
        // Only reload and new-item events start a refresh; every other message is ignored and is
        // not passed to the base class.
        if (message.what == EventType.RELOAD_INVENTORY
                || message.what == EventType.NEW_ITEM_EXT) {
            updateAsync();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setButtons();
    }

    @Override
    protected synchronized void update() {
        // Runs before updateUI; until it has run, inventory is null and updateUI draws nothing.
        activator = new InventoryEntityActivator(myActivity);
        inventory = CachedInventory.getInstance().getInventory();
        availableWorkers = CachedInventory.getInstance().countInventoryEntityByType("Worker");
        super.update();

    }

    @Override
    protected synchronized void updateUI() {
        if (inventory == null) {
            return;
        }
        // Incremental path, used when tiles already exist, for example after a reload event.
        if (container.getChildCount() > 0) {

            // Views are collected first and removed after the loop, because removing while walking
            // by index would shift the children and skip the one after each removal.
            Set<View> removedViews = new HashSet<>();
            for (int a = 0; a < container.getChildCount(); a++) {
                View view = container.getChildAt(a);
                if (view.getTag(R.id.TAGKEY_ITEM) == null)
                    continue;

                Integer itemId = (Integer) view.getTag(R.id.TAGKEY_ITEM);
                InventoryEntity ie = CachedInventory.getInstance().findById(itemId);
                if (ie != null) {
                    updateEntityView(container, ie, R.layout.inventoryentity_tile,
                            availableWorkers, this);
                } else {
                    removedViews.add(view);
                }
            }
            // now really removing views
            for (View rv : removedViews)
                container.removeView(rv);

            {
                // adding inventory items that have no view yet
                for (InventoryEntity ie : inventory) {
                    // Tiles are added only for items the current filter accepts; the inner loop
                    // scans every child for a matching id, so the cost grows with items times
                    // tiles.
                    if (!inventoryFilter.acceptsPhysicalEntityType(ie.getPhysicalEntityType(),
                            ie.getSubtype(), currentFilter))
                        continue;
                    // check if an view exists for this itemId
                    boolean found = false;
                    for (int a = 0; a < container.getChildCount(); a++) {
                        View view = container.getChildAt(a);
                        if (view.getTag(R.id.TAGKEY_ITEM) == null)
                            continue;
                        Integer itemId = (Integer) view.getTag(R.id.TAGKEY_ITEM);
                        if (ie.getId() == itemId) {
                            found = true;
                            break;
                        }
                    }
                    // ..if not add view
                    if (!found)
                        addInventoryEntityViewToContainer(container, InventoryFragment.this,
                                container.getChildCount(),
                                ie, R.layout.inventoryentity_tile_large, availableWorkers);
                }
            }

        }
        // if container is empty, all items are added now
        else {
            // wrap is threaded through the calls: each call's return value becomes the position
            // argument of the next one, starting at 0.
            int wrap = 0;
            for (InventoryEntity ie : inventory) {
                if (!inventoryFilter.acceptsPhysicalEntityType(ie.getPhysicalEntityType(),
                        ie.getSubtype(), currentFilter)) {
                } else {
                    wrap = addInventoryEntityViewToContainer(container, InventoryFragment.this,
                            wrap,
                            ie, R.layout.inventoryentity_tile_large, availableWorkers);
                }

            }
        }
        // The total upkeep is rebuilt as HTML on every refresh, with the formatted price wrapped
        // in a red font tag.
        TextView totalUpkeep = getFragmentView().findViewById(R.id.total_upkeep);
        totalUpkeep.setText(Html.fromHtml(getString(R.string.total_upkeep)+": "+
                GUITools.addFontTagRed(GUITools
                        .formatPrice(CachedInventory.getInstance().calcTotalUpkeep()))));

        super.updateUI();
    }

    /**
     * onClick always passes 0 and null here; both go unchanged to activate. The callback does its
     * view work through runOnUiThread.
     */
    private synchronized void useSelectedItem(final int tradeKey, String tradePlayer) {
        final InventoryEntity ie = CachedInventory.getInstance().getInventoryEntityById(
                (Integer) selected.getTag(R.id.TAGKEY_ITEM));
        if (ie == null)
            return;
        showProgress();

        activator.activate(ie, (it, reply) -> {
            InventoryFragment.this.myActivity.runOnUiThread(InventoryFragment.this::hideProgress);
            // A positive reply counts as success; events are polled first so that the cache
            // reflects the activation before the tile is refreshed, or removed if the item is no
            // longer in the cache.
            if (reply > 0) {
                eventListener.pollAndHandleEventsNow();
                myActivity.runOnUiThread(() -> {
                    if (CachedInventory.getInstance().contains(ie.getId())){
                        updateEntityView(container, ie, R.layout.inventoryentity_tile_large,
                                availableWorkers, InventoryFragment.this);
                    } else {
                        removeEntityView(container, ie);
                    }

                    // Activating a tournament ticket also switches to the tournament screen.
                    if (it.getPhysicalEntityType().equals("Tournament Ticket")) {
                        myActivity.activateFragment(TournamentFragment.class, null);
                    }
                });

            } else {

                // Any reply of zero or less shows only the generic warning, and the tile stays as
                // it was.
                InventoryFragment.this.myActivity.runOnUiThread(() ->
                        InventoryFragment.this.myActivity.showError(R.string.warn_unknown));
            }
        }, tradeKey, tradePlayer);
    }
}
