/*
 * Fills an existing stadium panel from the cached inventory: ticket price spinners for seats and
 * stands, the stadium name, images, capacity lines and an upgrade button. It cannot inflate its
 * own view, so callers pass a layout that already holds these widgets. setListener must be called
 * before fillView, because the spinners and upgrade button take whatever listener is set at that
 * moment. Image views and the upgrade button are skipped when the layout lacks them.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.TicketPriceAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Stadium;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.TinyFBSpinner;
import de.elvevio.android.tools.GUITools;

public class StadiumViewProvider extends ViewProvider {

    private final Team myTeam;
    /**
     * Shared by both spinners and the upgrade button; null until setListener is called.
     */
    private View.OnClickListener listener;

    public StadiumViewProvider(Team myTeam) {
        this.myTeam = myTeam;
    }

    public View createView(LayoutInflater inflater) {
        // Only fillView on a view supplied by the caller is supported.
        throw new IllegalStateException("this class cannot create a view");
    }

    public void fillView(View v) {
        TinyFBSpinner spinnerPriceSeat = (TinyFBSpinner) v.findViewById(R.id.spinnerPriceSeat);
        TinyFBSpinner spinnerPriceStand = (TinyFBSpinner) v.findViewById(R.id.spinnerPriceStand);
        TicketPriceAdapter adapterSeat;
        spinnerPriceSeat.setOnSpinListener(listener);
        adapterSeat = new TicketPriceAdapter(v.getContext(), android.R.layout.simple_spinner_item, 17);
        spinnerPriceSeat.setAdapter(adapterSeat);
        TicketPriceAdapter adapterStand;
        spinnerPriceStand.setOnSpinListener(listener);
        adapterStand = new TicketPriceAdapter(v.getContext(), android.R.layout.simple_spinner_item, 13);
        spinnerPriceStand.setAdapter(adapterStand);
        // Selections are applied after the adapters are set, since each index refers to an item of
        // its adapter.
        spinnerPriceSeat.setSelection(CachedInventory.getInstance().getTicketPriceSeat());
        spinnerPriceStand.setSelection(CachedInventory.getInstance().getTicketPriceStand());
        Stadium stadium = CachedInventory.getInstance().findStadium();
        InventoryEntity buildingSite = CachedInventory.getInstance().findStadiumBuildingSite();
        String name = stadium.getName();
        // Underscores are dropped before the check, so "Stadium_1" becomes "Stadium1", eight
        // characters, and is replaced by the text for the identifier; any other name keeps its own
        // text and gets that text appended in parentheses when the two differ, e.g. "Arena (Big
        // Arena)".
        name = name.replace("_", "");
        if (name.toLowerCase().startsWith("stadium") && name.length() == 8) name = getString(stadium.getIdentifier());
        else {
            String translatedName = getString(stadium.getIdentifier());
            if (!translatedName.equals(name)) name += " (" + translatedName + ")";
        }
        TextView textViewStadiumName = (TextView) v.findViewById(R.id.TextViewStadiumName);
        textViewStadiumName.setText(name);
        ImageView imageViewStadium = (ImageView) v.findViewById(R.id.stadium);
        // These image views exist only in some layouts, hence the null checks.
        if(imageViewStadium != null)
            imageViewStadium.setImageDrawable(ViewProvider.getDrawable(stadium.getIdentifier()));
        ImageView imageViewStadium3d = (ImageView) v.findViewById(R.id.stadium3d);
        if(imageViewStadium3d != null)
            imageViewStadium3d.setImageDrawable(ViewProvider.getDrawable("bg_" + stadium.getIdentifier()));
        TextView textViewStadiumS2 = (TextView) v.findViewById(R.id.TextViewStadiumAttr);
        String str = KickItOutApplication.getInstance().getResources().getString(R.string.stadiumAttr) + ": " + stadium.get("subtype");
        // Upgrade is offered only while the subtype does not start with "6" and the inventory
        // holds no stadium building site; otherwise the button keeps whatever visibility the
        // layout gives it.
        if (!stadium.getSubtype().startsWith("6") && buildingSite == null) {
            ImageButton imageViewUpgrade = (ImageButton) v.findViewById(R.id.ButtonUpgradeStadium);
            if(imageViewUpgrade != null){
                imageViewUpgrade.setVisibility(View.VISIBLE);
                imageViewUpgrade.setOnClickListener(listener);
            }
        }
        int buildingTime = stadium.getInt("buildingtime");
        int workers = stadium.getInt("workers");
        // fromHtml renders the markup in the attribute text.
        textViewStadiumS2.setText(Html.fromHtml(str));
        TextView textViewStadiumS3 = (TextView) v.findViewById(R.id.TextViewStadiumS1);
        // opt2 and opt1 must be numeric strings or parseInt throws; each line ends in a break so
        // that a red unusable count can follow, here the number of workers when it is positive.
        String str2 = KickItOutApplication.getInstance().getResources().getString(R.string.stances) + ": " + GUITools.formatPrice(Integer.parseInt(stadium.get("opt2"))) + "<br>";
        if (workers > 0)
            str2 = str2 + GUITools.addFontTagRed(getString(R.string.unusable) + ": " + workers);
        textViewStadiumS3.setText(Html.fromHtml(str2));
        TextView textViewStadiumS4 = (TextView) v.findViewById(R.id.TextViewStadiumS2);
        String str3 = KickItOutApplication.getInstance().getResources().getString(R.string.seats) + ": " + GUITools.formatPrice(Integer.parseInt(stadium.get("opt1"))) + "<br>";
        // The building time marks the seats line the same way when it is positive.
        if (buildingTime > 0)
            str3 = str3 + GUITools.addFontTagRed(getString(R.string.unusable) + ": " + buildingTime);
        textViewStadiumS4.setText(Html.fromHtml(str3));
    }

    public void setListener(View.OnClickListener l) {
        this.listener = l;

    }

}
