package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Player rows of one position ("ALL" or "ANY" for every position), in the comparator's order,
 * filled by PlayerViewProvider. The row carries the player id under TAGKEY_PLAYER for the click
 * listener; a training button, where the layout has one, carries the Player itself for the
 * training listener. The shown rows are rebuilt in notifyDataSetChanged, so setPlayers and setPos
 * may be called off the UI thread. The context must be a BaseKickitoutActivity.
 */
public class PlayerListAdapter extends ArrayAdapter<Player> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private final Handler handler = new Handler();
	private List<Player> players;
	private List<Player> shown = new ArrayList<Player>();
	private String pos = "ALL";
	private Comparator<Player> comparator;
	private View.OnClickListener clickListener;
	private View.OnClickListener trainingListener;
	private Vector2 comparePos;

	public PlayerListAdapter(Context context, int layout, List<Player> players) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
		this.players = players;
		filter();
	}

	private void filter() {
		List<Player> result = new ArrayList<Player>();
		if (players != null) {
			for (Player p : players) {
				if ("ALL".equals(pos) || "ANY".equals(pos) || pos.equals(p.getPlayerPosition())) {
					result.add(p);
				}
			}
		}
		if (comparator != null) {
			Collections.sort(result, comparator);
		}
		shown = result;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Player getItem(int position) {
		return shown.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			GUITools.setTypefaceByTag(v);
		}
		fillPlayerIntoListrow(v, getItem(position), comparePos);
		return v;
	}

	/**
	 * Fills a player row; with a field position the row also shows the player's match Q there.
	 */
	public void fillPlayerIntoListrow(View row, Player player, Vector2 pos) {
		PlayerViewProvider provider = new PlayerViewProvider(activity, activity.getTeam(), player, handler, false);
		provider.setBig(false);
		provider.setPosForQ(pos);
		provider.setListener(clickListener);
		provider.fillView(row);

		fillInfo(row, R.id.playerinfo1, activity.getString(R.string.health) + ": " + player.getHealth() + "%");
		fillInfo(row, R.id.playerinfo2, pos == null ? "" : "Q: "
				+ Math.round(PlayerQCalculator.calculatePlayerGameQuality(activity, player, pos)));

		View training = row.findViewById(R.id.training);
		if (training != null) {
			training.setVisibility(trainingListener == null ? View.GONE : View.VISIBLE);
			training.setTag(R.id.TAGKEY_PLAYER, player);
			training.setOnClickListener(trainingListener == null ? null : new AnimatedButtonListener(activity, trainingListener));
		}
	}

	private static void fillInfo(View row, int id, String text) {
		View v = row.findViewById(id);
		if (v instanceof android.widget.TextView) {
			((android.widget.TextView) v).setText(text);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		filter();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		filter();
		super.notifyDataSetInvalidated();
	}

	public void setPlayers(List<Player> players) {
		this.players = players;
	}

	public void setPos(String pos, Comparator<Player> comparator) {
		this.pos = pos;
		this.comparator = comparator;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setTrainingListener(View.OnClickListener trainingListener) {
		this.trainingListener = trainingListener;
	}

	public void setComparePos(Vector2 comparePos) {
		this.comparePos = comparePos;
	}
}
