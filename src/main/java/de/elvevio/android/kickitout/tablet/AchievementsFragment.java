/*
 * Shows the team's achievements as tiles and reloads them when an achievement event arrives.
 * update, run from background tasks, fetches the list from the achievements holder. The base class
 * then posts updateUI, which rebuilds the tiles with a staggered fade-in.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.AchievementsHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.AchievementViewProvider;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class AchievementsFragment extends BaseKickitoutFragment {

    /**
     * Last list fetched in update. It stays null until the first update, which then sets at least
     * an empty list.
     */
    private List<Achievement> achievements;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {

        return setupLayout(aInflater, R.layout.fragment_achievements, aContainer);
    }

    @Override
    public void onNotificationMessage(Message m) {
        if (myActivity == null) return; // message can come when we are already closed

        // Achievement events reload the team and the list; the base call then handles chat
        // messages.
        if (m.what == EventType.ACHIEVEMENT) {
            updateAsync();
        }

        super.onNotificationMessage(m);
    }

    @Override
    protected void update() {
        // If the holder throws a ConnectivityException, achievements keeps whatever it held
        // before (an empty list if nothing was loaded yet), and the screen still refreshes.
        try {
            achievements = (List) AchievementsHolder.getInstance().get();
        } catch (ConnectivityException ignored) {
            if (achievements == null) achievements = Collections.emptyList();
        }
        super.update();
    }

    @Override
    protected void updateUI() {
        // Rebuilds container1 from scratch. Each tile's fade-in is delayed 50 ms per position, so
        // the fourth tile (offset 3) starts after 150 ms.
        ViewGroup container = getFragmentView().findViewById(R.id.container1);
        container.removeAllViews();
        int offset = 0;
        for (Achievement a : achievements) {
            View lTile = getInflater().inflate(R.layout.achievement_tile, null);
            new AchievementViewProvider(a, true).fillView(lTile);
            Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
            anim.setStartOffset(offset++ * 50);
            lTile.startAnimation(anim);
            container.addView(lTile);
        }
        super.updateUI();
    }
}
