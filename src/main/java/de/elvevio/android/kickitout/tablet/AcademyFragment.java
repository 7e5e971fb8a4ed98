/*
 * Builds the academy screen from the cached inventory: large tiles for rookie contracts that have
 * a subtype and small tiles for rookie points, all in one staggered fade-in sequence. update is
 * run from background tasks. It reads the inventory and counts rookie points, and if an Academy
 * entity exists it activates it and polls events; only then does the base class post updateUI to
 * the UI thread. Tapping a contract tile highlights it, stores it in contract and opens the rookie
 * contract dialog. The upgrade and exchange buttons then activate that stored contract in the
 * background and reload the screen.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.tools.InventoryFilter;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.RookieContractDialog;

import java.util.List;

public class AcademyFragment extends BaseKickitoutFragment implements View.OnClickListener {

    /**
     * Contract of the last tapped tile, set by showActions. It is null until a tile is tapped and
     * is cleared after its activation; ButtonExchangeSelected dereferences it, so it needs a prior
     * tile tap.
     */
    private InventoryEntity contract;
    private InventoryFilter inventoryFilter = new InventoryItemVisualizer(null, null);

    private List<InventoryEntity> inventory;
    private String currentFilter = "contract";
    private ViewGroup containerContracts;
    /**
     * Number of Rookie Point entities counted by update; updateUI reads it for the info hint and
     * showActions hands it to the contract dialog.
     */
    private int availableTalents;

    /**
     * Copies contract into a local first, so the background task activates the contract selected
     * at click time even if another tile is tapped while it runs. The progress shown here is
     * hidden again by showIconAndTextEvent or by updateUI.
     */
    private void activateContract(int aSelectedPosition, String aSelectedPlayerAbility) {
        showProgress();
        final InventoryEntity lContract = contract;
        executeInBackground(() -> {
            myActivity.activateInventoryEntity(lContract, aSelectedPosition, true,
                    aSelectedPlayerAbility);
            // Stops once the fragment is no longer attached, since getString and the UI calls
            // below need an attached fragment.
            if (!isAdded()) return;
            showIconAndTextEvent(R.drawable.academy, getString(R.string.okay));
            // Forget the activated contract before reloading, so the next action needs a fresh
            // tile selection, unless another tile was selected meanwhile.
            if (contract == lContract) contract = null;
            // Events are polled before update, so the reloaded inventory and the redrawn screen
            // reflect the activation.
            myActivity.pollAndHandleEventsNow();
            update();
        });
    }

    /**
     * Resets every tile in containerContracts to the plain background and then frames the tapped
     * one, so at most one tile looks selected; every child must contain an R.id.box view.
     */
    private void selectTile(View view) {

        for (int i = 0; i < containerContracts.getChildCount(); i++) {
            containerContracts.getChildAt(i).findViewById(R.id.box).setBackgroundResource(R.drawable.round_box_background);
        }

        view.findViewById(R.id.box).setBackgroundResource(R.drawable.round_box_background_frame);
    }

    /**
     * Looks the entity up by id in the cached inventory and keeps it as the current contract. It
     * then opens the dialog with the rookie point count, the team prestige and the activity's
     * updateAsync as callback.
     */
    private void showActions(int aEntityId, int aTeamPrestige) {

        contract = CachedInventory.getInstance().getInventoryEntityById(aEntityId);
        RookieContractDialog.showRookieContractDialog(myActivity, contract, availableTalents, myActivity::updateAsync, aTeamPrestige);
    }

    /**
     * Unlike the base overload with a worker count, this adds every entity, including zero counts,
     * keeps the buttons row and passes zero workers. The fade-in starts 60 ms later per offset, so
     * offset 3 waits 180 ms; the returned offset+1 positions the next tile.
     */
    public int addInventoryEntityViewToContainer(ViewGroup aContainer, View.OnClickListener aListener, int offset, InventoryEntity entity,
                                                 int aLayoutResource) {

        InventoryEntityViewProvider pvp = new InventoryEntityViewProvider(myActivity, entity, aLayoutResource, 0, getTeam().getCash(), aListener);
        View lView = pvp.createView(getInflater());
        Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
        anim.setStartOffset(offset * 60);
        lView.startAnimation(anim);

        aContainer.addView(lView);

        return offset + 1;
    }

    @Override
    public void onClick(View v) {

        String lSelectedAbility;
        int lSelectedPosition;
        // Contract tiles carry their entity id under TAGKEY_ITEM. The parent check keeps rookie
        // point tiles, which share this listener, from being treated as contract choices.
        if (v.getTag(R.id.TAGKEY_ITEM) != null && v.getParent() == containerContracts) {
            selectTile(v);
            showActions((Integer) v.getTag(R.id.TAGKEY_ITEM), getTeam().getPrestige());
        }

        // Each button maps to a position/ability pair for activateContract: the two upgrade
        // buttons send 1 or 2 with "upgrade", and the random exchange sends -1 with an empty
        // ability.
        if (v.getId() == R.id.ButtonUpgrade1) {
            lSelectedPosition = 1;
            lSelectedAbility = "upgrade";
            activateContract(lSelectedPosition, lSelectedAbility);
        }

        if (v.getId() == R.id.ButtonUpgrade2) {
            lSelectedPosition = 2;
            lSelectedAbility = "upgrade";
            activateContract(lSelectedPosition, lSelectedAbility);
        }

        if (v.getId() == R.id.ButtonExchangeRandom) {
            lSelectedPosition = -1;
            lSelectedAbility = "";
            activateContract(lSelectedPosition, lSelectedAbility);
        }

        // For subtypes ending in "_specialist_top", the spinner's selected item is sent as the
        // ability with position -1. Otherwise the spinner index is the position, e.g. selection 2
        // gives position 2 and an empty ability.
        if (v.getId() == R.id.ButtonExchangeSelected) {
            FBSpinner spinnerPosition = getFragmentView().findViewById(R.id.spinnerPosition);
            if (contract.getSubtype().endsWith("_specialist_top")) {
                lSelectedAbility = (String) spinnerPosition.getAdapter().getItem(spinnerPosition.getSelection());
                lSelectedPosition = -1;
            } else {
                lSelectedPosition = spinnerPosition.getSelection();
                lSelectedAbility = "";
            }
            activateContract(lSelectedPosition, lSelectedAbility);
        }

    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {

        View lView = setupLayout(aInflater, R.layout.fragment_academy, aContainer);
        // setupLayout has just stored the inflated view, so getFragmentView is non-null here;
        // container1 holds the contract tiles.
        containerContracts = getFragmentView().findViewById(R.id.container1);
        return lView;
    }

    @Override
    public void onNotificationMessage(Message m) {
        if (myActivity == null) return; // message can come when we are already closed

        // Inventory reload events trigger a full reload; the base call afterwards still handles
        // chat messages.
        if (m.what == EventType.RELOAD_INVENTORY) {
            updateAsync();
        }

        super.onNotificationMessage(m);
    }

    @Override
    protected void update() {
        // The fields are filled before super.update, because the updateUI it posts reads inventory
        // and availableTalents.
        inventory = CachedInventory.getInstance().getInventory();
        availableTalents = CachedInventory.getInstance().countInventoryEntityByType("Rookie Point");
        InventoryEntity academy = CachedInventory.getInstance().findInventoryEntityByType("Academy");
        if (academy != null) {
            Log.d("KiO", "ping academy...");
            // Activates the Academy entity with position 0, flag false and no ability, then polls
            // events, all before the screen is drawn; this step is skipped when the inventory has
            // no Academy.
            myActivity.activateInventoryEntity(academy, 0L, false, "");
            myActivity.pollAndHandleEventsNow();
        }
        super.update();
    }

    @Override
    protected void updateUI() {

        // The rookie point hint shows at 6 or fewer points; INVISIBLE keeps its space when it is
        // hidden.
        if (availableTalents <= 6) {
            showView(R.id.rookiePointInfo);
        } else {
            hideView(R.id.rookiePointInfo);
        }


        // Tiles are rebuilt from scratch, and contracts without a subtype are left out.
        containerContracts.removeAllViews();
        int offset = 0;
        for (InventoryEntity entity : inventory) {
            if ("Rookie Contract".equals(entity.getPhysicalEntityType())) {
                if (!TextUtils.isEmpty(entity.getSubtype())) {
                    offset = addInventoryEntityViewToContainer(containerContracts, this, offset, entity, R.layout.inventoryentity_tile_large);
                }
            }
        }

        // The hint text switches on whether any contract tile was added.
        fillTextView(R.id.contract_info, getString(containerContracts.getChildCount() > 0 ? R.string.academy_choose_info : R.string.academy_no_contract));

        ViewGroup containerPoints = getFragmentView().findViewById(R.id.container_points);
        containerPoints.removeAllViews();
        // offset continues from the contract loop, so point tiles fade in after contract tiles:
        // with two contract tiles, the first point tile starts at offset 2, which is 120 ms.
        for (InventoryEntity entity : inventory) {
            if ("Rookie Point".equals(entity.getPhysicalEntityType())) {
                offset = addInventoryEntityViewToContainer(containerPoints, this, offset, entity, R.layout.inventoryentity_tile);
            }
        }

        super.updateUI();
    }
}
