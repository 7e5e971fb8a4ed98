/*
 * Shows the league table of the tournament whose id arrives in the "id" intent extra, with an
 * optional "division" extra passed to the TableAdapter. update fetches the rows through getTable
 * and keeps them in the table field, and updateUI gives them to the adapter and hides the progress
 * bar. Tapping a row, or an emblem the adapter reports to this listener, opens OtherTeamActivity
 * for that team.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;

import java.util.List;

public class TableActivity extends BaseKickitoutActivity implements View.OnClickListener {
	private TableAdapter adapter;
	private List<TableEntry> table;
	private Handler handler = new Handler();
	private int tournamentId = 0;
	private int division = 0;

	@Override
	public void onClick(View v) {
		// Emblem views carry their team id in the TAGKEY_TEAM tag. The adapter receives this
		// activity as its click listener.
		if (v.getId() == R.id.emblem) {
			Intent intent = new Intent(this, OtherTeamActivity.class);
			intent.putExtra("teamId", (Integer) v.getTag(R.id.TAGKEY_TEAM));
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null && i.getExtras() != null) {
			// If extras are present, "id" must be among them: a missing value would fail on
			// unboxing. "division" falls back to 0.
			tournamentId = (Integer) i.getExtras().get("id");
			Integer div = (Integer) i.getExtras().get("division");
			division = div != null ? div : 0;
		}
		setContentView(R.layout.leaguetable);
		
		ListView tl = (ListView) findViewById(R.id.ListViewTable);
		adapter = new TableAdapter(this, R.layout.tablelistrow, this);
		adapter.setDivision(division);
		tl.setAdapter(adapter);
		tl.setOnItemClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.TextViewTableHeader);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, OtherTeamActivity.class);
		// Position indexes the same list that updateUI gave the adapter.
		intent.putExtra("teamId", table.get(position).getTeamId());
		startActivity(intent);
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		if (msg.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			// A cache update only redraws the rows; it does not fetch the table again.
			adapter.notifyDataSetChanged();
		} else {
			super.onNotificationMessage(msg);
		}
	}

	@Override
	protected void update() {
		table = getTable(tournamentId);
		super.update();
	}

	@Override
	protected void updateUI() {
		adapter.setTable(table);
		adapter.notifyDataSetChanged();
		// The progress bar is hidden once rows are shown.
		findViewById(R.id.ProgressBar).setVisibility((View.GONE));
		super.updateUI();
	}
}
