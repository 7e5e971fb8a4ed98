/*
 * Shows the academy screen: a header row with the player's rookie point count, and a list of
 * inventory entries filtered down to rookie contracts. update() reads the cached inventory and
 * sets the fields that updateUI() then turns into views, so update must run first. During update,
 * an Academy entity is activated and pending events are polled. Tapping a tagged list row opens
 * the rookie contract dialog, passing updateAsync as its refresh callback. Messages about new
 * items, team reloads or inventory reloads also trigger updateAsync, so the screen rebuilds after
 * any of these.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RookieContractDialog;

import java.util.ArrayList;
import java.util.List;

public class AcademyActivity extends BaseKickitoutActivity {

    private InventoryAdapter m_adapter;
    private List<InventoryEntity> m_inventory;
    private boolean m_bFirstUpdate;
    /**
     * Number of Rookie Point entries found by the last update(); updateUI copies it into
     * m_rookieTalents.
     */
    private int m_iRookiePointCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.academy);
        m_bFirstUpdate = true;
    }

    private Handler handler = new Handler();
    /**
     * Rookie point count shown in the header and passed to the contract dialog; updateUI sets it
     * to 0 when there are none.
     */
    private int m_rookieTalents = 0;

    /**
     * Only views carrying a TAGKEY_ITEM tag open the dialog; it gets the current rookie count, the
     * team's prestige and updateAsync as its refresh callback.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // find item
        if (v.getTag(R.id.TAGKEY_ITEM) != null)
            RookieContractDialog.showRookieContractDialog(AcademyActivity.this,
                    (InventoryEntity) v.getTag(R.id.TAGKEY_ITEM),
                    m_rookieTalents, this::updateAsync, getTeam().getPrestige());
    }

    /**
     * A message can only match one of these types, so it triggers at most one updateAsync; every
     * message is still passed on to super.
     */
    protected void onNotificationMessage(Message msg) {
        if (msg.what == EventType.NEW_ITEM || msg.what == EventType.NEW_ITEM_EXT) {
            updateAsync();
        }
        if (msg.what == EventType.RELOAD_TEAM ||
                msg.what == EventType.RELOAD_INVENTORY)
            updateAsync();
        super.onNotificationMessage(msg);
    }

    protected void update() {

        // Takes the inventory list from the cache; updateUI hands this same list to the adapter.
        m_inventory = CachedInventory.getInstance().getInventory();

        // TEST ACADEMY
        InventoryEntity academy = CachedInventory.getInstance().findInventoryEntityByType("Academy");
        // When an Academy entity exists, it is activated with 0, false and an empty string, and
        // events are polled at once, before the rookie points are counted below.
        if (academy != null) {
            Log.d("KiO", "ping academy...");
            activateInventoryEntity(academy, 0, false, "");
            pollAndHandleEventsNow();
        }

        // count rookie points
        m_iRookiePointCount = CachedInventory.getInstance().countInventoryEntityByType("Rookie Point");

        super.update();
    }

    public void updateUI() {
        // viewgroup
        ViewGroup cont = findViewById(R.id.container);
        // Clears earlier content so that repeated updates do not stack header rows.
        cont.removeAllViews();
        // create first line
        // add as first element
        View view = this.getLayoutInflater().inflate(R.layout.inventoryrow, cont);

        // rookie kontrakte
        if (m_iRookiePointCount > 0) {
            m_rookieTalents = m_iRookiePointCount;
            vanishView(R.id.rookiePointInfo);
            view.setTag(R.id.TAGKEY_ITEM,
                    CachedInventory.getInstance().findInventoryEntityByType("Rookie Point"));
        } else {
            m_rookieTalents = 0;
            showView(R.id.rookiePointInfo);
        }
        TextView title = (TextView) view.findViewById(R.id.TextViewInventoryName);
        ImageView image = (ImageView) view.findViewById(R.id.ImageViewInventory);

        title.setText(R.string.rookie_point);
        image.setImageResource(R.drawable.rookie_point);
        ((TextView) view.findViewById(R.id.amount)).setText(Integer.toString(m_rookieTalents));

        GUITools.setTypefaceByTag(view);

        // A fresh adapter is built on every updateUI call, fed with the list that update() read.
        m_adapter = new InventoryAdapter(this, R.layout.inventoryrow, new ArrayList<>());
        m_adapter.setInventoryEntities(m_inventory);
        m_adapter.setCurrentFilter("contracts");

        // Keeps only entries whose category is "Rookie Contract" and whose name is non-empty.
        m_adapter.setInventoryFilter((category, name, tags) -> {
            return "Rookie Contract".equals(category) && !TextUtils.isEmpty(name);
        });
        // The text depends on the adapter's count: with one or more entries it shows the choose
        // info, and with none it shows the no-contract text.
        fillTextView(R.id.contract_info, getString(
                m_adapter.getCount() > 0 ? R.string.academy_choose_info : R.string.academy_no_contract));

        setListAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
        m_bFirstUpdate = false;

    }

}
