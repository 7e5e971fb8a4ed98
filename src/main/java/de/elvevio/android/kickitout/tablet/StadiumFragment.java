/*
 * Shows the stadium view, the ticket price spinners, stand-type inventory entries and the recent
 * home matches with visitor figures. update() reads the inventory and the stadium from
 * CachedInventory, fetches up to MATCHES_COUNT home matches and sums their visitors. updateUI()
 * then rebuilds every section from those fields. onClick sends spinner changes to a background
 * save, the refurbish button to a confirmed server call, and the upgrade button to ShopFragment
 * with a "focus" argument.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.MatchHistoryEntryViewProvider;
import de.elvevio.android.kickitout.ui.StadiumViewProvider;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the stadium.
 *
 */
public class StadiumFragment extends BaseKickitoutFragment implements View.OnClickListener {
    /**
     * Number of home matches requested; the visitor average and percentage are computed over
     * however many come back.
     */
    private static final int MATCHES_COUNT = 20;
    private List<InventoryEntity> inventory;
    private InventoryEntity mStadium;
    private ImageButton bUpgrade;
    private TinyFBSpinner spinnerPriceSeat;
    private TinyFBSpinner spinnerPriceStand;

    public StadiumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = setupLayout(inflater, R.layout.fragment_stadium, container);

        spinnerPriceSeat = (TinyFBSpinner) getFragmentView().findViewById(R.id.spinnerPriceSeat);
        spinnerPriceStand = (TinyFBSpinner) getFragmentView().findViewById(R.id.spinnerPriceStand);

        bUpgrade = (ImageButton) fragmentView.findViewById(R.id.ButtonUpgradeStadium);
        // Starts hidden; this class never makes it visible itself.
        bUpgrade.setVisibility(View.GONE);

        return fragmentView;
    }

    /**
     * Reads both spinner selections on the background thread and hands them to the activity to
     * save.
     */
    private synchronized void saveTicketPrices() {
        executeInBackground(new Runnable() {

            @Override
            public void run() {

                myActivity.saveTicketPrices(spinnerPriceSeat.getSelection(), spinnerPriceStand.getSelection());
            }
        });
    }

    /**
     * Asks for confirmation with the fixed price of 1,000,000 shown in red. On Yes the stadium
     * entity is activated under a progress dialog, and an update is then started on the UI thread.
     */
    private void refurb() {

        DialogTools.showYesNoDialog(myActivity, getString(R.string.stadium_refurbishment_descr) + " " + GUITools.addFontTagRed(GUITools.formatPrice(1000000L)), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogTools.doWithProgressDialog(myActivity, getResources().getString(R.string.waitforserver), new Runnable() {

                    @Override
                    public void run() {
                        myActivity.activateInventoryEntity(mStadium, 0L, false, "");

                        myActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateAsync();

                            }
                        });


                    }
                });


            }
        },null);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.spinnerPriceSeat || v.getId() == R.id.spinnerPriceStand) {
            saveTicketPrices();
        }
        if (v.getId() == R.id.ButtonRefurbish) {

            refurb();

        }
        if (v.getId() == R.id.ButtonUpgradeStadium) {

            Bundle args = new Bundle();

            // The focus id is subtype + 5001, so subtype "2" gives 5003; ShopFragment.updateUI
            // switches to the category of the item with that id and pins it first.
            args.putInt("focus", Integer.valueOf(mStadium.get("subtype")) + 5000 + 1);


            myActivity.activateFragment(ShopFragment.class, args);

        }
    }

    @Override
    protected void update() {
        inventory = CachedInventory.getInstance().getInventory();

        mStadium = CachedInventory.getInstance().findStadium();

        // Only the match history fetch is guarded. On a connectivity error, history and
        // totalVisitors keep their previous values, because the sum is reset only after a
        // successful fetch.
        try {
            history = MatchCsvWebservice.getInstance().getHomeMatchHistory(LoginTokenProvider.get(), MATCHES_COUNT);
            totalVisitors = 0;
            for (Match m : history) {
                totalVisitors += m.getVisitors();
            }
        } catch (ConnectivityException e) {
            showError(R.string.warn_connectivity);
        }

        super.update();
    }

    private List<Match> history = new ArrayList<Match>();

    @Override
    public void onNotificationMessage(Message message) {
        if (myActivity == null)
            return;

        // New items need only a redraw from the cached fields, while a match result needs a new
        // history and so starts a full update; other messages are not passed to the base class.
        if (message.what == EventType.NEW_ITEM || message.what == EventType.NEW_ITEM_EXT) {
            updateUI();
        }
        if (message.what == EventType.GOTO_MATCH_RESULT) {
            updateAsync();
        }
    }
    /**
     * Sum of visitors over history, kept in step with it by update().
     */
    private int totalVisitors = 0;
    @Override
    protected void updateUI() {
        StadiumViewProvider p = new StadiumViewProvider(getTeam());
        p.setListener(this);
        p.fillView(getFragmentView());

        ViewGroup v = (ViewGroup) getFragmentView().findViewById(R.id.container1);
        v.removeAllViews();
        // Stand types go into container1 in this fixed order.
        fillInventoryEntities(inventory, v, "Beerstand", this);
        fillInventoryEntities(inventory, v, "Sausagestand", this);
        fillInventoryEntities(inventory, v, "Restaurant", this);
        fillInventoryEntities(inventory, v, "Fanshop", this);

        //refurb-button
        int decayCount = CachedInventory.getInstance().findStadiumDecaySeats() + CachedInventory.getInstance().findStadiumDecayStands();

        // Visible only when seats or stands show decay, and enabled only when cash exceeds
        // 1,000,000, so exactly 1,000,000 leaves it disabled.
        View b = getFragmentView().findViewById(R.id.ButtonRefurbish);
        b.setVisibility(decayCount > 0 ? View.VISIBLE : View.GONE);
        if (team.getCash() > 1000000L) {
            b.setEnabled(true);
            b.setOnClickListener(new AnimatedButtonListener(myActivity, this));
        } else {
            b.setEnabled(false);
        }

        ViewGroup matchesContainer = (ViewGroup) getFragmentView().findViewById(R.id.container_matches);
        matchesContainer.removeAllViews();

        boolean fbRefresh = false;
        // Each match row opens its match. If any row reports that it needs a refresh, another
        // update is scheduled after 10,000 ms.
        for ( final Match m : history) {
            MatchHistoryEntryViewProvider matchViewProvider = new MatchHistoryEntryViewProvider(myActivity, m);
            View view = matchViewProvider.createView(getInflater());
            view.setOnClickListener(new AnimatedButtonListener(myActivity, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    myActivity.showMatch(m.getId(), true);

                }
            }));
            matchesContainer.addView(view);
            fbRefresh |= matchViewProvider.getRefreshNeeded();
        }
        if (fbRefresh) {
            scheduleDelayedUpdate(10000);
        }


        TextView tvVisitors = (TextView) getFragmentView().findViewById(R.id.visitors_info);

        String vtext = "";


        // The average is total visitors over match count. The percentage is total visitors times
        // 100 over match count times (opt1 + opt2), both using integer division. Example: 20
        // matches, 240,000 visitors and opt1 + opt2 = 15,000 give 12,000 per match and 80. With no
        // history the text stays empty.
        if (!history.isEmpty()) {
            vtext = getString(R.string.visitors_per_match).
                    replace("$v", Integer.toString(totalVisitors / history.size())).
                    replace("$p", Integer.toString((totalVisitors*100) / (history.size() * (Integer.parseInt(mStadium.get("opt1")) + Integer.parseInt(mStadium.get("opt2"))))));
        }


        // Html.fromHtml lets the string resource carry markup.
        tvVisitors.setText(Html.fromHtml(vtext));


        super.updateUI();
    }

}
