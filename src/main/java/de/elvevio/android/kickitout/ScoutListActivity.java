/*
 * Shows the players found by the team's scout, lets the user start a new scout search, and offers
 * a lone exclusive player for purchase. onCreate sets up the list adapter, loads the saved search
 * filter into params and hides the search button. update reads the scout entity, the scout list
 * and the ICU count into fields, and then calls the base class. updateUI draws from those fields,
 * so they must be filled before it runs. The search button opens a dialog on params.
 * searchRunnable starts a background search only when the scout entity's opt1 is exactly "0".
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.PlayerSearchListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScoutListActivity extends BaseKickitoutActivity implements View.OnClickListener {


    private ListView lv;
    /**
     * Search filter shared by the search dialog and searchRunnable. It is loaded and saved under
     * the "scout_" key prefix.
     */
    PlayerSearchParams params = new PlayerSearchParams();

    private List<Player> scoutList;
    private PlayerSearchListAdapter adapter;
    private InventoryEntity scout;
    /**
     * Number of "ICU" inventory entities. It is shown on screen and gates both buy buttons.
     */
    private int icu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scoutlist);
        GUITools.setTypeface((TextView) findViewById(R.id.TextViewScoutListHeader), getAssets());
        vanishView(R.id.LayoutExclusiveOffers);
        lv = (ListView) findViewById(R.id.ListViewScoutList);
        adapter = new PlayerSearchListAdapter(this, R.layout.playerslistrow, new ArrayList<Player>());
        // A row click opens the tapped player in foreign-player mode, passing the id and Player
        // object stored as view tags.
        adapter.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScoutListActivity.this, PlayerDetailActivity.class);
                intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
                intent.putExtra("playerId", (Integer) v.getTag(R.id.TAGKEY_PLAYER));
                intent.putExtra("player", (Player) v.getTag(R.id.TAGKEY_PLAYER_DETAIL));
                startActivity(intent);

            }
        });
        lv.setAdapter(adapter);
        // searchRunnable is passed as the callback, so a search can start from here once params
        // are loaded.
        loadSearchParams("scout_", params, searchRunnable);
        // Set after loading, so the stored filter cannot leave any-position searches switched on.
        params.allowAnyPosition = false;
        findViewById(R.id.buttonSearch).setOnClickListener(new AnimatedButtonListener(this, this));
        // Kept hidden until updateUI finds a scout whose countdown has run out.
        hideView(R.id.buttonSearch);
    }

    @Override
    protected void onResume() {
        // Shown before the base resume. updateUI removes it after drawing.
        showView(R.id.ProgressBarScoutList);
        super.onResume();
    }

    @Override
    protected void update() {
        CachedInventory.getInstance().getInventory();
        scout = CachedInventory.getInstance().findInventoryEntityByType("Scout");
        // scoutList, scout and icu are fields because updateUI reads them later.
        scoutList = getScoutList();
        icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        super.update();

    }

    @Override
    protected void updateUI() {
        adapter.setPlayers(scoutList);
        ((TextView) findViewById(R.id.TextViewSearchPlayerCash)).setText(GUITools.formatPrice(team.getCash()));
        fillTextView(R.id.TextViewIcu, Integer.toString(icu));

        String scoutListInfo = getResources().getString(R.string.scoutListInfo);
        if (scout != null) {
            // display info
            String opt1 = scout.get("opt1");
            String opt2 = scout.get("opt2");
            // opt1 holds a time in epoch milliseconds, and this takes the whole minutes left until
            // it. For example, opt1 = now + 150000 gives 150000 / 60000 = 2. A time less than a
            // minute away, or a past time, gives 0 or less and takes the else branch. A
            // non-numeric opt1 throws NumberFormatException.
            int minutes = (int) ((Long.parseLong(opt1) - new Date().getTime()) / (60 * 1000));
            TextView tv = ((TextView) findViewById(R.id.TextViewScoutListInfo));
            // Hidden by default; each branch below shows it only when it has text to display.
            tv.setVisibility(View.GONE);
            if (minutes > 0) {
                tv.setText(scoutListInfo.replace("$m", Integer.toString(minutes)));
                tv.setVisibility(View.VISIBLE);
                hideView(R.id.buttonSearch);
            } else {
                if ("1".equals(opt2)) {
                    tv.setText(Html.fromHtml(GUITools.addFontTagHighlight(getString(R.string.scout_discovery_info))));
                    tv.setVisibility(View.VISIBLE);
                }
                // Set after the discovery text, so when both apply the player-limit warning
                // replaces it.
                if (!MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
                    tv.setText(R.string.warn_playermax);
                    tv.setVisibility(View.VISIBLE);
                }
                showView(R.id.buttonSearch);
            }

            // check if for sale
            vanishView(R.id.LayoutExclusiveOffers);
            // The offer panel appears only when the list holds exactly one player whose teamName
            // is "ANONYMOUS".
            if (scoutList.size() == 1 && "ANONYMOUS".equals(scoutList.get(0).get("teamName"))) {
                showView(R.id.LayoutExclusiveOffers);
                final Player p = scoutList.get(0);
                // opt1 is the ICU-only price, opt2 the ICU part of the mixed price, and opt3 the
                // cash part.
                fillTextView(R.id.playerPriceIcuOnly, p.getOpt1());
                fillTextView(R.id.playerPriceIcu, p.getOpt2());
                fillTextView(R.id.playerPriceCash, GUITools.formatPrice(p.getLong("opt3")));

                // A zero ICU-only price removes that option from the panel.
                if ("0".equals(p.get("opt1"))) {
                    vanishView(R.id.LayoutExclusiveOfferICUOnly);
                }

                // Enabled only when the team has enough ICU. With icu = 3 and opt1 = "5", the
                // button is disabled.
                findViewById(R.id.ButtonBuyPlayerIcuOnly).setEnabled(icu >= Integer.parseInt(p.getOpt1()));
                findViewById(R.id.ButtonBuyPlayerIcuOnly).setOnClickListener(createAnimatedClickListener(new Runnable() {
                    @Override
                    public void run() {
                        String message = getString(R.string.reallyBuy).replace("$n", p.getName()).replace("$f",
                                p.get("opt1") + " " + getString(R.string.icu));
                        DialogTools.showYesNoDialog(ScoutListActivity.this, message, (View.OnClickListener) view -> {
                            // The purchase runs inside a progress dialog. The toast is posted back
                            // to the UI thread.
                            DialogTools.doWithProgressDialog(ScoutListActivity.this, getString(R.string.waitforserver), () -> {
                                try {
                                    String result = TransferCsvWebservice.getInstance().buyPlayer(LoginTokenProvider.get(), p.getId(),
                                            Long.parseLong(p.get("opt1")));
                                    runOnUiThread(() -> DialogTools.showTransferResultToast(ScoutListActivity.this, result));
                                } catch (ConnectivityException ce) {
                                    Log.e("KiO", "error buying player for ICU", ce);
                                    showConnectivityWarningUsingHandler();
                                    return;
                                }
                                // Reached only when buyPlayer returns. On ConnectivityException
                                // the error is logged and warned of, and the activity stays open.
                                finish();
                            });
                        }, view -> {
                        });
                    }
                }));
                // Both the ICU count and the team's cash must cover the mixed price. With icu = 4,
                // opt2 = "2", cash 900 and opt3 = "1000", the button is disabled.
                findViewById(R.id.ButtonBuyPlayerIcu).setEnabled(
                        icu >= Integer.parseInt(p.get("opt2")) && getTeam().getCash() >= Long.parseLong(p.get("opt3")));
                findViewById(R.id.ButtonBuyPlayerIcu).setOnClickListener(createAnimatedClickListener(new Runnable() {
                    @Override
                    public void run() {
                        String message = getString(R.string.reallyBuy).replace("$n", p.getName()).replace("$f",
                                GUITools.formatPrice(Long.parseLong(p.get("opt3"))) + " + " + p.get("opt2") + " " + getString(R.string.icu));
                        DialogTools.showYesNoDialog(ScoutListActivity.this, message, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DialogTools.doWithProgressDialog(ScoutListActivity.this, getString(R.string.waitforserver), new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String result = TransferCsvWebservice.getInstance().buyPlayer(LoginTokenProvider.get(), p.getId(),
                                                    Long.parseLong(p.get("opt2")));
                                            runOnUiThread(() -> DialogTools.showTransferResultToast(ScoutListActivity.this, result));
                                        } catch (ConnectivityException ce) {
                                            Log.e("KiO", "error buying player for ICU", ce);
                                            showConnectivityWarningUsingHandler();
                                            return;
                                        }
                                        // As with the ICU-only purchase, finish runs only when
                                        // buyPlayer returns without a ConnectivityException.
                                        finish();
                                    }
                                });
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                }));
            }

        }

        // Runs whether or not a scout exists, so the progress bar from onResume is always removed
        // after drawing.
        vanishView(R.id.ProgressBarScoutList);
        super.updateUI();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonSearch) {
            // The dialog edits params in place.
            DialogTools.showScoutSearchDialog(this, params);
        }
    }

    /**
     * Any opt1 other than exactly "0", such as a countdown time, falls through to the warning. A
     * missing scout does the same.
     */
    private Runnable searchRunnable = () -> {
        if (scout != null && "0".equals(scout.get("opt1"))) {
            saveSearchParams("scout_", params);
            // The search runs off the UI thread. The confirmation and the refresh are then posted
            // back to it, and updateAsync reloads the scout state shown on screen.
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    startScoutSearch(params);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogTools.showDialog(ScoutListActivity.this, R.string.scout_started, R.drawable.scout);
                            updateAsync();

                        }
                    });
                }
            });
        } else {
            DialogTools.showWarning(ScoutListActivity.this, "you have no scout or he is absent"); // TODO hard coded
        }
    };


}
