package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.tools.InventoryFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory rows (item, amount, upkeep), filled by InventoryEntityViewProvider. Only the entities
 * that the inventory filter accepts for the current filter tag are shown. Each row carries its
 * InventoryEntity under TAGKEY_ITEM, and a click on the row or one of its buttons is handed to the
 * list's item click listener. The context must be a BaseKickitoutActivity.
 */
public class InventoryAdapter extends ArrayAdapter<InventoryEntity> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<InventoryEntity> inventoryEntities = new ArrayList<InventoryEntity>();
	/** the entities that pass the filter, rebuilt in notifyDataSetChanged */
	private List<InventoryEntity> shown = new ArrayList<InventoryEntity>();
	private String currentFilter = "";
	private InventoryFilter inventoryFilter;
	private boolean showUpkeep = true;

	public InventoryAdapter(Context context, int layout, List<InventoryEntity> inventoryEntities) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
		setInventoryEntities(inventoryEntities);
	}

	private void filter() {
		List<InventoryEntity> result = new ArrayList<InventoryEntity>();
		for (InventoryEntity ie : inventoryEntities) {
			if (inventoryFilter == null
					|| inventoryFilter.acceptsPhysicalEntityType(ie.getPhysicalEntityType(), ie.getSubtype(), currentFilter)) {
				result.add(ie);
			}
		}
		shown = result;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public InventoryEntity getItem(int position) {
		return shown.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final InventoryEntity ie = getItem(position);
		final View v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		final View.OnClickListener listener = clicked -> {
			if (parent instanceof ListView) {
				((ListView) parent).performItemClick(v, position, getItemId(position));
			}
		};
		long cash = activity.getTeam() == null ? 0 : activity.getTeam().getCash();
		new InventoryEntityViewProvider(activity, ie, layout, 0, cash, listener).fillView(v);
		// The screens read the entity itself from the row.
		v.setTag(R.id.TAGKEY_ITEM, ie);
		if (!showUpkeep && v.findViewById(R.id.upkeep) != null) {
			v.findViewById(R.id.upkeep).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		filter();
		super.notifyDataSetChanged();
	}

	public void setInventoryEntities(List<InventoryEntity> inventoryEntities) {
		this.inventoryEntities = inventoryEntities == null ? new ArrayList<InventoryEntity>() : inventoryEntities;
		filter();
	}

	public void setCurrentFilter(String currentFilter) {
		this.currentFilter = currentFilter;
		filter();
	}

	public void setInventoryFilter(InventoryFilter inventoryFilter) {
		this.inventoryFilter = inventoryFilter;
		filter();
	}

	public void setShowUpkeep(boolean showUpkeep) {
		this.showUpkeep = showUpkeep;
	}
}
