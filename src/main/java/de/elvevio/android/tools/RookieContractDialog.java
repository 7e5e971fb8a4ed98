/*
 * Builds and wires the rookie-contract dialog for one inventory entity, showing the contract, its
 * upgrade paths, and two ways to exchange it for a player. update inflates the layout and fills
 * every section from the entity's subtype, the player's balance and prestige, and the roster count
 * from MyPlayersHolder. Each action button is enabled only when its cost and limits are met.
 * Successful actions and the close button all end through one shared close action, which dismisses
 * the dialog and then runs the caller's onClose callback.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistAndPositionViewAdapter;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.view.FBSpinner;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Dialog whose content is rebuilt by each call to update, so one instance can be refilled with a
 * different entity.
 */
public class RookieContractDialog extends KioDialog {

    /**
     * Set by casting the constructor's context, so constructing with any other Context type throws
     * ClassCastException.
     */
    private BaseKickitoutActivity activity;

    public RookieContractDialog(Context context) {
        super(context, DialogTools.DLG_THEME);
        this.activity = (BaseKickitoutActivity) context;
    }

    /**
     * Seeding Random with the entity id gives the same entity the same country list every time the
     * dialog opens. The set starts with the team's own country and five fixed codes. Random picks
     * are added until it holds 8 distinct codes, so an own country already among the fixed five
     * yields one extra random code. The array follows HashSet iteration order, not insertion
     * order.
     */
    private String[] getAvailableCountriesForRookiePlayer(String myCountryCode, int seed) {
        Random rnd = new Random(seed);
        Set<String> set = new HashSet<String>();
        set.add(myCountryCode);
        set.add("de");
        set.add("fr");
        set.add("es");
        set.add("it");
        set.add("en");
        while(set.size()<8){
            set.add(Settings.COUNTRIES[rnd.nextInt(Settings.COUNTRIES.length)]);
        }
        String[] availableCountriesForRookiePlayers = set.toArray(new String[]{});
        return availableCountriesForRookiePlayers;
    }

    /**
     * Convenience entry point that creates the dialog, fills it for the entity and shows it,
     * returning the instance for later updates.
     */
    public static RookieContractDialog showRookieContractDialog(
            BaseKickitoutActivity context, InventoryEntity inventoryEntity, int balance, final Runnable onClose, int prestige) {
        RookieContractDialog dlg = new RookieContractDialog(context);
        dlg.update(inventoryEntity, balance, onClose, prestige);
        dlg.show();
        return dlg;
    }

    /**
     * Must run before the dialog is shown, as it replaces the whole content view and rebinds every
     * listener.
     */
    public RookieContractDialog update(InventoryEntity entity, int balance, final Runnable onClose, int prestige) {
        setContentView(R.layout.dlg_rookiecontract);
        GUITools.setTypefaceByTag(findViewById(R.id.layout_root));

        TextView subjectTV = (TextView) findViewById(R.id.subject);
        ImageView imageView = (ImageView) findViewById(R.id.ImageViewInventory);
        TextView textView = (TextView) findViewById(R.id.text);
        FBSpinner spinnerPosition = (FBSpinner) findViewById(R.id.spinnerPosition);
        FBSpinner spinnerCountries = (FBSpinner) findViewById(R.id.spinnerCountry);
        TextView amountCountry = (TextView) findViewById(R.id.amountCountry);
        // Starts at "0" to match the own-country selection made below.
        amountCountry.setText("0");

        CountryImageViewAdapter countryAdapter = new CountryImageViewAdapter(
                activity,
                android.R.layout.simple_spinner_item);
        countryAdapter.setCountries(
                getAvailableCountriesForRookiePlayer(activity.getTeam().getCountryCode(),entity.getId()));
        spinnerCountries.setAdapter(countryAdapter);
        // Shows "0" when the team's own country is chosen and "5" for any other country.
        spinnerCountries.setOnSpinListener(v -> {
            amountCountry.setText(
                    countryAdapter.getCountries()[spinnerCountries.getSelection()]
                    .equals(activity.getTeam().getCountryCode()) ? "0" : "5");
        });
        // Preselects the team's own country using its position in the adapter's list.
        spinnerCountries.setSelection(countryAdapter.getPosition(activity.getTeam().getCountryCode()));

        (new InventoryItemVisualizer(activity, entity))
                .fillWithInventoryEntity(subjectTV, imageView, textView, null, spinnerPosition, false);

        // Keeps the position spinner visible after the visualizer has filled it.
        spinnerPosition.setVisibility(View.VISIBLE);

        // Shared by the close button, both upgrade buttons, random exchange and selected exchange,
        // so the dialog always closes before onClose runs.
        final Runnable closeAction = () -> {
            dismiss();
            onClose.run();
        };

        findViewById(R.id.close).setOnClickListener(v -> closeAction.run());

        // Both upgrade slots start hidden, and each loop below reveals at most one of them.
        findViewById(R.id.FrameLayoutUpgrade1).setVisibility(View.GONE);
        findViewById(R.id.FrameLayoutUpgrade2).setVisibility(View.GONE);

        // Slot 1 takes the first horizontal descriptor whose source subtype matches the entity;
        // break ignores later matches. In the label, $c becomes the localized target name and $n
        // the cost. The red prestige note is appended only when the player's prestige is below the
        // requirement.
        for (Settings.RookieContractUpgradeDescriptor upgradeDescriptor : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS) {
            if (upgradeDescriptor.getFrom().equals(entity.getSubtype()) && upgradeDescriptor.isHorizontal()) {
                findViewById(R.id.FrameLayoutUpgrade1).setVisibility(View.VISIBLE);
                String upgradeTo = activity.getString(R.string.upgrade_to).replace(
                        "$c", activity.getString("rookie_contract_" + upgradeDescriptor.getTo()));
                int cost = upgradeDescriptor.getCost();
                upgradeTo = upgradeTo.replace("$n", Integer.toString(cost));
                if (upgradeDescriptor.getMinPrestige() > 0) {
                    String prestigeText = " " + activity.getString(R.string.requires) + " " +
                            Integer.toString(upgradeDescriptor.getMinPrestige()) + " " +
                            activity.getString(R.string.prestige);
                    if (prestige < upgradeDescriptor.getMinPrestige())
                        upgradeTo = upgradeTo + GUITools.addFontTagRed(prestigeText);
                }
                ((TextView) findViewById(R.id.TextViewUpgrade1)).setText(Html.fromHtml(upgradeTo));
                ((TextView) findViewById(R.id.amount1))
                        .setText(Integer.toString(cost) + (cost < 10 ? " " : ""));
                // Needs both enough balance and enough prestige. Otherwise the button is disabled
                // and gets no listener. For example, a cost of 5 with a balance of 4 disables it,
                // and its amount label reads "5 " because single digits are padded.
                if (balance >= cost && prestige >= upgradeDescriptor.getMinPrestige()) {
                    findViewById(R.id.ButtonUpgrade1).setOnClickListener(
                            activity.createAnimatedActivationListener(
                                    entity, 1, "upgrade", false, closeAction));
                } else {
                    findViewById(R.id.ButtonUpgrade1).setEnabled(false);
                }
                break;
            }
        }
        // Same logic as slot 1, but for the first non-horizontal matching descriptor, shown in
        // slot 2 and activated with index 2.
        for (Settings.RookieContractUpgradeDescriptor upgradeDescriptor : Settings.ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS) {
            if (upgradeDescriptor.getFrom().equals(entity.getSubtype()) && !upgradeDescriptor.isHorizontal()) {
                findViewById(R.id.FrameLayoutUpgrade2).setVisibility(View.VISIBLE);
                String upgradeTo = activity.getString(R.string.upgrade_to).replace(
                        "$c", activity.getString("rookie_contract_" + upgradeDescriptor.getTo()));
                int cost = upgradeDescriptor.getCost();
                upgradeTo = upgradeTo.replace("$n", Integer.toString(cost));
                if (upgradeDescriptor.getMinPrestige() > 0) {
                    String prestigeText = " " + activity.getString(R.string.requires) + " " +
                            Integer.toString(upgradeDescriptor.getMinPrestige()) + " " +
                            activity.getString(R.string.prestige);
                    if (prestige < upgradeDescriptor.getMinPrestige())
                        upgradeTo = upgradeTo + GUITools.addFontTagRed(prestigeText);
                }
                ((TextView) findViewById(R.id.TextViewUpgrade2)).setText(Html.fromHtml(upgradeTo));
                ((TextView) findViewById(R.id.amount2))
                        .setText(Integer.toString(cost) + (cost < 10 ? " " : ""));
                if (balance >= cost && prestige >= upgradeDescriptor.getMinPrestige()) {
                    findViewById(R.id.ButtonUpgrade2).setOnClickListener(
                            activity.createAnimatedActivationListener(
                                    entity, 2, "upgrade", false, closeAction));
                } else {
                    findViewById(R.id.ButtonUpgrade2).setEnabled(false);
                }
                break;
            }
        }

        // Strips the _specialist, _top and _u19 suffixes so variants of one base subtype share the
        // same player_ drawable.
        String subType = entity.getSubtype().replace("_specialist", "").replace("_top", "").replace("_u19", "");
        ((ImageView) findViewById(R.id.ButtonExchangeRandom))
                .setImageDrawable(activity.getDrawable("player_" + subType));
        // Random exchange is wired, with index -1 and the random flag set, only when the roster
        // has room and the subtype is not platinum_specialist_top.
        if (MyPlayersHolder.getInstance().canHaveAnotherPlayer() && !entity.getSubtype().contains("platinum_specialist_top"))
            findViewById(R.id.ButtonExchangeRandom)
                    .setOnClickListener(activity.createAnimatedActivationListener(entity, -1, "", true, closeAction));
        else {
            // For _specialist_top subtypes the random-exchange frame is hidden. Otherwise the
            // button stays visible but only shows the player-count warning, with $p set to the
            // current count and $m to 40.
            if (entity.getSubtype().contains("_specialist_top"))
                findViewById(R.id.FrameLayoutExchange1).setVisibility(View.GONE);
            findViewById(R.id.ButtonExchangeRandom).setOnClickListener(
                    v -> {
                        String txt = activity
                                .getString(R.string.playerCount)
                                .replace("$p", Integer.toString(MyPlayersHolder.getInstance().countPlayers()))
                                .replace("$m", Integer.toString(40));
                        DialogTools.showWarning(activity, txt);
                    });
        }

        ((ImageView) findViewById(R.id.ButtonExchangeSelected))
                .setImageDrawable(activity.getDrawable("player_" + subType));
        ((TextView) findViewById(R.id.amount3))
                .setText(Integer.toString(7) + " ");
        // The label, the amount text and the balance check below all use the same literal 7.
        String expl = activity.getString(R.string.exchange_select).replace(
                "$n", Integer.toString(7));
        ((TextView) findViewById(R.id.TextViewUpgrade4)).setText(expl);

        // Created on the thread running update, so closeAction is posted back to this thread's
        // looper whichever thread runs the activation work.
        final Handler handler = new Handler();
        // The selected-exchange button is active only when the balance is at least 7. Otherwise it
        // is disabled and the position spinner keeps the visualizer's adapter.
        if (balance >= 7) {
            ArrayAdapter posAdapter;
            // _specialist_top subtypes use an adapter whose items are passed on as position
            // strings. All others use PlayerPositionViewAdapter, whose selected index is passed
            // instead. That adapter is also stored in GUITools.currentPosAdapter.
            if (entity.getSubtype().contains("_specialist_top"))
                posAdapter = new SpecialistAndPositionViewAdapter(activity, android.R.layout.simple_spinner_item, 0);
            else {
                PlayerPositionViewAdapter pa = new PlayerPositionViewAdapter(
                        activity,
                        android.R.layout.simple_spinner_item,
                        Settings.PLAYER_POSITIONS.length - 1);
                posAdapter = pa;
                GUITools.currentPosAdapter = pa;
            }
            spinnerPosition.setAdapter(posAdapter);
            findViewById(R.id.ButtonExchangeSelected).setOnClickListener(
                    activity.createAnimatedClickListener(() -> {
                        // The roster limit is checked again on click, because the count may have
                        // changed since the dialog was built.
                        if (!MyPlayersHolder.getInstance().canHaveAnotherPlayer()) {
                            String txt = activity
                                    .getString(R.string.playerCount)
                                    .replace("$p", Integer.toString(MyPlayersHolder.getInstance().countPlayers()))
                                    .replace("$m", Integer.toString(40));
                            DialogTools.showWarning(activity, txt);
                        } else {
                            // Dismisses before the progress dialog starts; closeAction still runs
                            // afterwards to deliver onClose.
                            dismiss();
                            DialogTools.doWithProgressDialog(activity,
                                    activity.getString(R.string.waitforserver),
                                    () -> {
                                        // Specialist-top entities pass index -1 plus the chosen
                                        // position string. Other entities pass the spinner index
                                        // with an empty position string. Both send the chosen
                                        // country code.
                                        if (entity.getSubtype().contains("_specialist_top"))
                                            activity.activateInventoryEntity(
                                                    entity,
                                                    -1,
                                                    true,
                                                    (String) spinnerPosition.getAdapter().getItem(
                                                            spinnerPosition.getSelection()),
                                                    (String) spinnerCountries.getAdapter().getItem(
                                                            spinnerCountries.getSelection()));
                                        else
                                            activity.activateInventoryEntity(
                                                    entity,
                                                    spinnerPosition.getSelection(),
                                                    true,
                                                    "",
                                                    (String) spinnerCountries.getAdapter().getItem(
                                                            spinnerCountries.getSelection()));
                                        handler.post(closeAction);
                                    });
                        }
                    }));
        } else {
            // Disabled when the balance is below 7.
            findViewById(R.id.ButtonExchangeSelected).setEnabled(false);
        }

        View layout_bg = findViewById(R.id.layout_bg);
        // Plays the entrance animation on the background layout once all content is set.
        GUITools.playRoleInAnim(activity, layout_bg);

        return this;
    }
}
