/*
 * Shows the team's stadium screen: the stadium picture, a building site with acceleration buttons,
 * icon rows for stadium extras, ticket price spinners, and buttons to refurbish, expand and save
 * prices. update() collects data from the inventory cache, the team and the shop holder into
 * fields, and updateUI() builds the views from those fields. Inventory and team notifications
 * trigger a fresh asynchronous update. Changing either price spinner starts a pumping animation on
 * the save button once per activity.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvevio.android.kickitout.adapter.TicketPriceAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.StadiumViewProvider;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.tools.AccelerateBuildingSiteListener;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class StadiumActivity extends BaseKickitoutActivity implements View.OnClickListener {

    /**
     * Cash snapshot taken in update(); it gates the cash acceleration button, while the refurbish
     * button reads team cash directly.
     */
    private long availableCash;

    private InventoryEntity stadium;
    private InventoryEntity buildingSiteFor;
    /**
     * Sum of decayed seats and stands; any positive value shows the refurbish button.
     */
    private int decay;
    private boolean canExpandStadium;
    private List<InventoryEntity> inventory;
    private TinyFBSpinner spinnerPriceSeat;
    private TinyFBSpinner spinnerPriceStand;
    /**
     * Stays null until the first spinner change; once set, later changes do not restart the
     * animation.
     */
    private Animation saveButtonAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stadium);

        spinnerPriceSeat = (TinyFBSpinner) findViewById(R.id.spinnerPriceSeat);
        spinnerPriceSeat.setOnSpinListener(this);
        TicketPriceAdapter adapter = new TicketPriceAdapter(this, android.R.layout.simple_spinner_item, 17);
        spinnerPriceSeat.setAdapter(adapter);

        spinnerPriceStand = (TinyFBSpinner) findViewById(R.id.spinnerPriceStand);
        spinnerPriceStand.setOnSpinListener(this);
        adapter = new TicketPriceAdapter(this, android.R.layout.simple_spinner_item, 13);
        spinnerPriceStand.setAdapter(adapter);
    }

    @Override
    protected void onNotificationMessage(Message o) {
        // Any of these four events can change the stadium, its extras or the cash, so all of them
        // lead to the same full refresh.
        if((o.what == EventType.NEW_ITEM)
                || (o.what == EventType.NEW_ITEM_EXT)
                || (o.what == EventType.RELOAD_TEAM)
                || (o.what == EventType.RELOAD_INVENTORY)) {
            updateAsync();
        }
        super.onNotificationMessage(o);
    }

    @Override
    protected void update() {
        // Cached for fillStadiumEnhancements, which scans this list once for each extra type.
        inventory = CachedInventory.getInstance().getInventory();
        stadium = CachedInventory.getInstance().findStadium();
        buildingSiteFor = CachedInventory.getInstance().findBuildingSiteFor("stadium");
        decay = CachedInventory.getInstance().findStadiumDecaySeats() + CachedInventory.getInstance().findStadiumDecayStands();
        availableCash = getTeam().getCash();
        // A connectivity failure is swallowed, so canExpandStadium keeps its previous value and
        // super.update() still runs.
        try {
            ShopHolder.getInstance().update();
            canExpandStadium = ShopHolder.getInstance().canExpandStadium();
        } catch (ConnectivityException e) {

        }
        super.update();
    }

    private void updateStadium() {
        // The provider fills the stadium views under root and reports clicks back to this
        // activity.
        StadiumViewProvider provider = new StadiumViewProvider(team);
        provider.setListener(this);
        View container = findViewById(R.id.root);
        provider.fillView(container);
        // Icons carry their inventory id in the TAGKEY_ITEM tag; a view without that tag is
        // ignored instead of opening a detail dialog.
        View.OnClickListener defaultInventoryClickListener = v1 -> {
            Integer itemId = (Integer) v1.getTag(R.id.TAGKEY_ITEM);
            if(itemId== null)
                return;
            InventoryEntity item = CachedInventory.getInstance().getInventoryEntityById(itemId);
            DialogTools.showInventoryDetailDialog(this, item, null);

        };

        //buildings in building
        if(buildingSiteFor!=null) {
            View buildinsiteContainer = findViewById(R.id.container_buildingsite);
            GUITools.playFadeInAnim(this, buildinsiteContainer);
            buildinsiteContainer.setVisibility(View.VISIBLE);
            fillTextView(R.id.TextViewBuildingSite, getString(buildingSiteFor.getName()));
            String descr = getResources().getString(R.string.building_site_descr);
            // The "$t" placeholder in the description becomes the formatted remaining building
            // time.
            descr = descr.replace("$t", GUITools.formatTimespan(this, buildingSiteFor.getBuildingTime()));
            fillTextView(R.id.TextViewBuildingSiteDuration, descr);
            // Enabled only with at least 1,000,000 cash, at least one worker, and a building time
            // of exactly 0 or at least 3600*6 = 21600; e.g. a time of 7200 keeps the button
            // disabled.
            findViewById(R.id.ButtonAccelerateWithCash).setEnabled(availableCash >= 1000000 && buildingSiteFor!=null && (buildingSiteFor.getBuildingTime() >= 3600*6 || buildingSiteFor.getBuildingTime() == 0) && buildingSiteFor.getInt("workers") > 0);
            // Both acceleration buttons share this listener: it runs the activation in a
            // background task with the cost it is given and returns 1.
            InventoryEntityUseListener inventoryUseClickListener = (inventoryEntity, itemCostCash, itemCostString, buttonUpdater ) -> {
                executeInBackground((Runnable)() -> activateInventoryEntity(inventoryEntity, itemCostCash, false, itemCostString));
                return 1;
            };
            findViewById(R.id.ButtonAccelerateWithCash)
                    .setOnClickListener(
                            new AnimatedButtonListener(this, new AccelerateBuildingSiteListener(inventoryUseClickListener, buildingSiteFor, null, null)));


            int icuCost = Settings.calcIcuAccelerationCost(buildingSiteFor.getBuildingTimeHours());
            fillTextView(R.id.ButtonAccelerateWithIcu, Integer.toString(icuCost));

            int availableIcu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
            // The ICU button gets a listener here only when the team holds enough ICU; otherwise
            // none is attached in this method.
            if( availableIcu >= icuCost) {
                findViewById(R.id.ButtonAccelerateWithIcu)
                        .setOnClickListener(
                                new AnimatedButtonListener(this,
                                        new AccelerateBuildingSiteListener(inventoryUseClickListener, buildingSiteFor, Integer.toString(icuCost), null)));
            }
        } else {
            vanishView(R.id.container_buildingsite);
        }

        // Each extra type has its own container, filled by matching the inventory's physical
        // entity type against the exact string.
        fillStadiumEnhancements(R.id.containerExtBeer, "Beerstand", defaultInventoryClickListener);
        fillStadiumEnhancements(R.id.containerExtSausages, "Sausagestand", defaultInventoryClickListener);
        fillStadiumEnhancements(R.id.containerExtFanshop, "Fanshop", defaultInventoryClickListener);
        fillStadiumEnhancements(R.id.containerExtFanclubs, "Fan Club", defaultInventoryClickListener);
        fillStadiumEnhancements(R.id.containerExtVipBoxes, "VIP Box", defaultInventoryClickListener);
        fillStadiumEnhancements(R.id.containerExtRestaurants, "Restaurant", defaultInventoryClickListener);
    }

    /**
     * Clears the container first so repeated updates do not stack icons, then adds one 40x40
     * scaled icon per unit; e.g. an entry with count 3 adds three icons. A container left without
     * icons is hidden.
     */
    @SuppressWarnings("ResourceType")
    public void fillStadiumEnhancements(int containerId, String physicalEntityType, View.OnClickListener clickListener) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        container.removeAllViews();
        for (InventoryEntity ie:inventory) {
            if(physicalEntityType.equals(ie.getPhysicalEntityType())) {
                for (int i=0; i<ie.getCount(); i++) {
                    ImageView iv = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scale(40), scale(40));
                    iv.setLayoutParams(lp);
                    GUITools.scaleViewAndChildren(iv);
                    iv.setImageResource(new InventoryItemVisualizer(this, ie).getDrawableResId());
                    iv.setTag(R.id.TAGKEY_ITEM, Integer.valueOf(ie.getId()));
                    iv.setOnClickListener(clickListener);
                    container.addView(iv);
                }
            }
        }
        if(container.getChildCount()==0) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateUI() {
        updateStadium();
        bindAnimatedButton(R.id.ButtonShop, ShopActivity.class);
        bindAnimatedButton(R.id.ButtonPlayBuddy, FriendlyLounges2Activity.class);
        bindAnimatedButton(R.id.ButtonPlayTournament, TournamentLoungeActivity.class);
        // The refurbish button shows only when there is decay, and is enabled only when cash
        // covers the 1,000,000 price quoted in its dialog.
        findViewById(R.id.ButtonRefurbish).setVisibility(decay > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.ButtonRefurbish).setEnabled(team.getCash() >= 1000000);
        // Expansion is offered only when the shop holder knows a next stadium for the current
        // subtype.
        findViewById(R.id.ButtonExpandStadium).setVisibility(
                ShopHolder.getInstance().getNextStadium(stadium.getSubtype())!=null ? View.VISIBLE : View.GONE);
        // An opt1 value of 0 hides the seats row.
        if(stadium.getInt("opt1")==0) {
            hideView(R.id.llSeats);
        }
        bindAnimatedButton(R.id.ButtonExpandStadium,
                () -> DialogTools.showShopItemDetailDialog(this,
                        ShopHolder.getInstance().getNextStadium(stadium.getSubtype())
                ));
        bindAnimatedButton(R.id.ButtonSaveTicketPrices,
                () -> DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), () -> {
                    TinyFBSpinner spinSeat = (TinyFBSpinner) findViewById(R.id.spinnerPriceSeat);
                    TinyFBSpinner spinStand = (TinyFBSpinner) findViewById(R.id.spinnerPriceStand);
                    saveTicketPrices(spinSeat.getSelection(), spinStand.getSelection());
                    // The activity closes once the prices are saved.
                    finish();
                }));
        bindAnimatedButton(R.id.ButtonRefurbish, () -> {
            DialogTools.showYesNoDialog(this,
                    getString(R.string.stadium_refurbishment_descr) + " " + GUITools.addFontTagRed(GUITools.formatPrice(1000000l)),
                    v -> {
                        DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), () -> {
                            // The refurbishment is an activation of the stadium entity with zero
                            // cost and an empty cost string; the refresh that follows is posted to
                            // the UI thread.
                            activateInventoryEntity(stadium, 0l, false, "");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAsync();
                                }
                            });
                        });
                    }, null
            );
        });
        super.updateUI();
    }

    @Override
    public void onClick(View view) {
        // Stadium view clicks also arrive here through the provider listener, so only the two
        // spinners start the animation.
        if(view == spinnerPriceSeat || view == spinnerPriceStand) {
            if(saveButtonAnimation == null) {
                this.saveButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.pump_size);
                View btn = findViewById(R.id.ButtonSaveTicketPrices);
                btn.startAnimation(this.saveButtonAnimation);
            }
        }
    }
}
