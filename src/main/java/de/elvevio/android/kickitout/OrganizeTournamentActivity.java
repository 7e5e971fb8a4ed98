/*
 * Hosts the tournament-organizing screen and hands view setup and refreshes to a controller bound
 * to the layout root. The controller's finish callback opens the tournament screen and closes this
 * one. Its add-buddies callback starts buddy selection with request code 1, and a successful,
 * non-null result makes the controller refill the invited buddies.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;

import de.elvevio.android.kickitout.ui.OrganizeTournamentController;

public class OrganizeTournamentActivity extends BaseKickitoutActivity {

    private OrganizeTournamentController controller;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                controller.fillInvitedBuddies();
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organize_tournament);

		// This runs after setContentView so that findViewById can find the layout root.
		controller = new OrganizeTournamentController(this, findViewById(R.id.layout_root));
		controller.init();

		controller.setOnFinish(() -> {
            startActivity(new Intent(OrganizeTournamentActivity.this, TournamentActivity.class));
            finish();
        });

		controller.setOnAddBuddies(() -> {
            Intent i = new Intent(OrganizeTournamentActivity.this,
                    BuddyActivity.class);
            i.putExtra("SELECTED_BUDDIES", true);
            startActivityForResult(i, 1);
        });
	}

	@Override
	protected void update() {
        // The controller updates before the base class's own update, and updateUI below keeps the
        // same order.
        controller.update();
        super.update();
    }

	@Override
	protected void updateUI() {
        controller.updateUI();
        super.updateUI();
    }

}
