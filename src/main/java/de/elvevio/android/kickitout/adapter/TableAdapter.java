package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.ui.TableEntryViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * League table rows, filled by TableEntryViewProvider. The row and the emblem carry the team id
 * under TAGKEY_TEAM for the click listener. The context must be a BaseKickitoutActivity.
 */
public class TableAdapter extends ArrayAdapter<TableEntry> {

	/** places up to this one are marked as promotion places in divisions below the first */
	private static final int LAST_HIGHER_DIVISION_QUALIFIER_PLACE = 2;

	private BaseKickitoutActivity activity;
	private View.OnClickListener listener;
	private List<TableEntry> table = new ArrayList<TableEntry>();
	private int division = 0;

	public TableAdapter(Context context, int layout, View.OnClickListener listener) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return table.size();
	}

	@Override
	public TableEntry getItem(int position) {
		return table.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TableEntryViewProvider provider = new TableEntryViewProvider(activity.getTeam(), position, division,
				LAST_HIGHER_DIVISION_QUALIFIER_PLACE, getItem(position), listener);
		if (convertView == null) {
			return provider.createView((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		provider.fillView(convertView);
		return convertView;
	}

	public void setTable(List<TableEntry> table) {
		this.table = table == null ? new ArrayList<TableEntry>() : table;
	}

	public void setDivision(int division) {
		this.division = division;
	}
}
