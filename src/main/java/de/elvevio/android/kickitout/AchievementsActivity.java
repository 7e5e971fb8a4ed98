/*
 * Shows the team's achievements and offers buttons to the top lists and the statistics screens.
 * update() fetches the list from AchievementsHolder; if that fails with a ConnectivityException,
 * the previous list is kept and super.update() still runs. updateUI() clears the container and
 * refills it from m_achievements.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.game.AchievementsHolder;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class AchievementsActivity extends BaseKickitoutActivity {

    /**
     * Starts as an empty list rather than null, so updateUI can render even before any load
     * succeeds.
     */
    private List<Achievement> m_achievements = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);

        bindAnimatedButton(R.id.ButtonToplists, TopListActivity.class);
        bindAnimatedButton(R.id.ButtonArchivist, StatsActivity.class);
    }

    protected void update() {
        try {
            m_achievements = AchievementsHolder.getInstance().get();
        } catch (ConnectivityException e) {
            e.printStackTrace();
        }

        super.update();
    }

    protected void updateUI() {
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.removeAllViews();
        fillAchievementsInContainer(m_achievements, container, true);
    }

}
