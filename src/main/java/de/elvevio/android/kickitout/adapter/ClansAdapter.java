package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

/**
 * One clan ranking (a mode of Settings.CLAN_LIST_TYPES), loaded from the server by setMode and
 * filled by ClanViewProvider; rows carry the Clan under TAGKEY_CLAN. Every other row is marked,
 * starting with the marker offset. The context must be a BaseKickitoutActivity.
 */
public class ClansAdapter extends ArrayAdapter<Clan> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<Clan> clans = new ArrayList<Clan>();
	private String mode;
	private int markerOffset = 0;

	public ClansAdapter(Context context, int resource, int layout) {
		super(context, resource);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return clans.size();
	}

	@Override
	public Clan getItem(int position) {
		return clans.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		}
		new ClanViewProvider(activity, getItem(position), mode, position + 1).fillView(v);
		markRow(v, position, markerOffset);
		return v;
	}

	/** gives every other row a background, starting at the offset */
	static void markRow(View v, int position, int markerOffset) {
		v.setBackgroundResource((position + markerOffset) % 2 == 0 ? R.color.black_trans2 : R.color.transparent);
	}

	/** loads the ranking of that mode in the background and shows it */
	public void setMode(final String mode) {
		this.mode = mode;
		activity.executeInBackground(() -> {
			try {
				final List<Clan> result = TeamCsvWebservice.getInstance().getClans(LoginTokenProvider.get(), mode);
				activity.runOnUiThread(() -> {
					clans = result == null ? new ArrayList<Clan>() : result;
					notifyDataSetChanged();
					activity.vanishView(R.id.ProgressBar);
				});
			} catch (ConnectivityException e) {
				activity.showConnectivityWarningUsingHandler();
			}
		});
	}

	public void setMarkerOffset(int markerOffset) {
		this.markerOffset = markerOffset;
	}
}
