/*
 * Shared base for the tablet screens, bound to the hosting TabletActivity in onAttach. A refresh
 * runs in a fixed order: updateAsync shows progress and loads the team in the background, update
 * posts updateUI to the UI thread, and the base updateUI hides progress and offers the next
 * tutorial. Subclasses fill their data in update and draw in updateUI, calling super last in each.
 * startRegularUpdates runs an optional polling loop that onPause or a newer start ends. The other
 * helpers inflate the layout and help button, animate size changes, build inventory and player
 * tiles, and show messages in the activity's event box.
 */
package de.elvevio.android.kickitout.tablet;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TabletActivity;
import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class BaseKickitoutFragment extends Fragment {

    /**
     * resizeViewAnimated draws ANIMATION_STEPS + 1 frames (i from 0 to 50) and sleeps 5 ms after
     * each, about 255 ms of sleep in all.
     */
    protected static final int ANIMATION_STEPS = 50;
    protected static final int ANIMATION_FRAME_MS = 5;
    protected Random rnd = new Random();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * scheduleDelayedUpdate posts to it.
     */
    protected Handler handler = new Handler();
    /**
     * Written from background threads by updateAsync and the regular update loop, and read through
     * getTeam.
     */
    public Team team;
    /**
     * Volatile so that the background loop sees the stop written by onPause on the UI thread.
     */
    protected volatile boolean stopThread;
    /**
     * Bumped by each startRegularUpdates. A running loop keeps the value it saw at start and exits
     * once that value changes, so only the newest loop keeps refreshing.
     */
    private volatile int updateGeneration;

    private View fragmentView;
    private LayoutInflater inflater;
    /**
     * Wakes every 100 ms and refreshes once refreshInterval has passed since lastRefresh. With an
     * interval of 5000 ms, update runs about every 5 s, up to 100 ms late. The loop ends on
     * stopThread or on a newer generation.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            int myGeneration = updateGeneration;
            while (!stopThread && myGeneration == updateGeneration) {
                SystemClock.sleep(100);
                if (System.currentTimeMillis() > lastRefresh + refreshInterval) {
                    lastRefresh = System.currentTimeMillis();

                    team = myActivity.getTeam();
                    update();
                }
            }
        }
    };
    private long lastRefresh;
    private long refreshInterval;
    protected TabletActivity myActivity;
    /**
     * Display density, set in setupLayout. scale(v) turns dp into rounded pixels, e.g. 12.5 at
     * density 2.0 gives 25.
     */
    protected float scale;
    /**
     * Thread returned for the latest regular update loop.
     */
    protected Thread backgroundThread;
    protected EventListener eventListener;

    public View getFragmentView() {
        return fragmentView;
    }

    protected int scale(float v) {
        return Math.round(scale * v);
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Every resume reloads the team and redraws the screen.
     */
    public void onResume() {
        super.onResume();
        updateAsync();
    }

    /**
     * Ends any regular update loop; onResume here does not start it again.
     */
    public void onPause() {
        stopThread = true;
        super.onPause();
    }

    protected void startRegularUpdates(long refreshInterval) {
        startRegularUpdates(refreshInterval, updateRunnable);
    }

    /**
     * The generation is bumped and stopThread cleared before the new loop starts, so an older loop
     * exits and the new one is not stopped by a stale flag. Setting lastRefresh to now delays the
     * first refresh by one full interval.
     */
    protected void startRegularUpdates(long refreshInterval, Runnable actionToExecute) {
        updateGeneration++;
        stopThread = false;
        this.refreshInterval = refreshInterval;
        lastRefresh = System.currentTimeMillis();
        backgroundThread = executeInBackground(actionToExecute);
    }

    /**
     * Subclasses load their data, then call this to draw. updateUI runs on the UI thread only
     * while the fragment is attached and not detached, and any IllegalStateException it throws is
     * dropped.
     */
    protected void update() {
        myActivity.runOnUiThread(() -> {
            try {
                if (isAdded() && (!isDetached())) {
                    updateUI();
                }
            } catch (IllegalStateException ignored) {
            }
        });
    }

    /**
     * Delegates to the activity. Without one, it returns a new Thread that is not started, so the
     * task does not run.
     */
    protected Thread executeInBackground(Runnable theTask) {
        if (myActivity != null) return myActivity.executeInBackground(theTask);
        return new Thread(theTask);
    }

    /**
     * Shows progress first; the base updateUI hides it after the redraw. The background task uses
     * myActivity, so the fragment must be attached.
     */
    protected void updateAsync() {
        showProgress();

        executeInBackground(() -> {
            myActivity.loadTeam();
            team = myActivity.getTeam();
            update();
        });
    }

    /**
     * Subclasses call this after drawing, so progress is hidden only once the screen is filled.
     */
    protected void updateUI() {
        hideProgress();
        handleTutorial();
    }

    /**
     * Skipped when the SHOW_TUTORIAL preference, true by default, is off. A resource id of 0 means
     * no tutorial is due for this fragment.
     */
    private void handleTutorial() {

        // if no interactions wanted, return
        if (!myActivity.getSharedPreferences("KickItOutPrefs", 0).getBoolean("SHOW_TUTORIAL", true)) return;

        int resIdDef = myActivity.getTutorialManager().getNextTutorialResourceIdForFragment(this);

        if (resIdDef != 0) {
            DialogTools.showTutorialDialog(myActivity, resIdDef);
        }
    }

    /**
     * The cast requires the host to be a TabletActivity; the other members rely on myActivity
     * being set here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myActivity = (TabletActivity) activity;
        eventListener = myActivity.getEventListener();
        myActivity.assignTextColors();
    }

    /**
     * Only chat messages are handled here; subclasses handle their own events and then call super.
     */
    public void onNotificationMessage(Message m) {

        if (m.what == EventType.NEW_CHAT_MESSAGE) {
            myActivity.handleNewChatMessage(m.arg1);
        }
    }

    /**
     * Clearing the listener as well means that re-enabling the view alone does not restore its
     * click action.
     */
    protected void disableButton(View button) {
        button.setEnabled(false);
        button.setOnClickListener(null);
    }

    /**
     * Must run in onCreateView before getFragmentView, getInflater or scale are used. The help key
     * comes from the class name: for AcademyFragment in this package, removing the package,
     * "Fragment" and the dots and then lowercasing gives "academy", so the text is looked up as
     * "help_academy".
     */
    protected View setupLayout(LayoutInflater aInflater, int aLayoutId, ViewGroup aContainer) {
        inflater = aInflater;

        fragmentView = inflater.inflate(aLayoutId, aContainer, false);
        GUITools.setTypefaceByTag(fragmentView);

        scale = myActivity.getResources().getDisplayMetrics().density;

        // help button
        View helpButton = myActivity.findViewById(R.id.help_tablet);
        String helpClassName = getClass().getName();
        helpClassName = helpClassName.replace(getClass().getPackage().getName(), "").replace("Fragment", "").replace(".", "").toLowerCase(Locale.ENGLISH);
        // This screen's help text uses a key with a trailing 2.
        if ("friendlylounges".equals(helpClassName)) helpClassName += "2";
        String helpText = myActivity.getStringDef("help_" + helpClassName, "");
        if ("players".equals(helpClassName)) {
            myActivity.getStringDef("help_playerdetail", "");
        }
        // Without help text the button is made INVISIBLE, keeping its place. The button belongs to
        // the activity's layout, not to the fragment view.
        if (TextUtils.isEmpty(helpText)) {
            helpButton.setVisibility(View.INVISIBLE);
        } else {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new AnimatedButtonListener(myActivity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click may come after the fragment has left its activity, when getString
                    // would fail.
                    if (!isAdded()) return;
                    String title = getString(R.string.help);
                    if (!TextUtils.isEmpty(helpText)) {
                        DialogTools.showSecretaryDialog(myActivity, title, helpText);
                    }
                }
            }));
        }


        return fragmentView;
    }

    /**
     * Scales the width and height held in the view's layout params to aPercentage of their current
     * values. For example, 200 px at 50% drops 2 px per frame down to 100, and frame 25 gives 150.
     * It changes one LayoutParams object from a worker thread and posts each frame to aHandler, so
     * the params must hold pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    protected void resizeViewAnimated(View aView, int aPercentage, Runnable aAfterFinishHandler, Handler aHandler) {

        ViewGroup.LayoutParams lp = aView.getLayoutParams();
        int startWidth = lp.width;
        int startHeight = lp.height;
        final int endWidth = aPercentage * startWidth / 100;
        final int endHeight = aPercentage * startHeight / 100;

        final View v = aView;
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i <= ANIMATION_STEPS; i++) {
                    lp.width = startWidth + (endWidth - startWidth) * i / ANIMATION_STEPS;
                    lp.height = startHeight + (endHeight - startHeight) * i / ANIMATION_STEPS;
                    aHandler.post(new Runnable() {
                        public void run() {
                            v.setLayoutParams(lp);
                        }
                    });
                    try {
                        Thread.sleep(ANIMATION_FRAME_MS);
                    } catch (InterruptedException e) {
                        lp.width = endWidth;
                        lp.height = endHeight;
                        aHandler.post(new Runnable() {
                            public void run() {
                                v.setLayoutParams(lp);
                            }
                        });
                    }
                }
                // Posted after the last frame on the same handler, so it runs once the final size
                // has been applied.
                if (aAfterFinishHandler != null) {
                    aHandler.post(aAfterFinishHandler);
                }
            }
        };
        t.start();
    }

    /**
     * True only for a player of another team, when there is room for another own player and the
     * auction factor is 0 or less.
     */
    public boolean canBuy(Player aPlayer) {
        return aPlayer.getTeamId() != getTeam().getId() && MyPlayersHolder.getInstance().canHaveAnotherPlayer() && aPlayer.getAuctionFactor() <= 0;
    }

    protected void updatePrestige() {
        myActivity.updatePrestige();
    }

    protected void fillTextView(int aTextviewId, String aString) {
        ((TextView) getFragmentView().findViewById(aTextviewId)).setText(aString);
    }

    /**
     * GONE frees the view's space, while hideView's INVISIBLE keeps it. These three helpers ignore
     * ids missing from the layout, unlike fillTextView.
     */
    protected void vanishView(int aTextviewId) {
        View lText = getFragmentView().findViewById(aTextviewId);
        if (lText != null) lText.setVisibility(View.GONE);
    }

    protected void hideView(int aTextviewId) {
        View lText = getFragmentView().findViewById(aTextviewId);
        if (lText != null) lText.setVisibility(View.INVISIBLE);
    }

    protected void showView(int aTextviewId) {
        View lText = getFragmentView().findViewById(aTextviewId);
        if (lText != null) lText.setVisibility(View.VISIBLE);
    }


    protected Team getTeam() {
        return team;
    }

    protected void updateCash(long aAmount) {
        myActivity.updateCash(aAmount);
    }

    /**
     * isAdded is checked when the delay ends, since the fragment may have been removed in the
     * meantime.
     */
    protected void scheduleDelayedUpdate(int aAfterMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) updateAsync();
            }
        }, aAfterMs);
    }

    /**
     * Finds the first child whose TAGKEY_ITEM tag equals the entity id and removes only that one;
     * every child must carry that tag.
     */
    public void removeEntityView(ViewGroup aContainer, InventoryEntity aEntity) {
        for (int i = 0; i < aContainer.getChildCount(); i++) {
            View lViewToRemove = aContainer.getChildAt(i);
            if ((Integer) lViewToRemove.getTag(R.id.TAGKEY_ITEM) == aEntity.getId()) {
                aContainer.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Refills the matching tile in place and bounces it when the count differs from the one stored
     * under TAGKEY_COUNT, so every child checked needs both tags.
     */
    public void updateEntityView(ViewGroup aContainer, InventoryEntity aEntity, int aLayout, int aWorkerCount, View.OnClickListener aListener) {

        for (int i = 0; i < aContainer.getChildCount(); i++) {
            View lViewToUpdate = aContainer.getChildAt(i);
            if ((int) (Integer) lViewToUpdate.getTag(R.id.TAGKEY_ITEM) == aEntity.getId()) {
                int lOldCount = (Integer) lViewToUpdate.getTag(R.id.TAGKEY_COUNT);
                InventoryEntityViewProvider fep = new InventoryEntityViewProvider(myActivity, aEntity, aLayout, aWorkerCount, getTeam().getCash(), aListener);
                fep.fillView(lViewToUpdate);
                if (aEntity.getCount() != lOldCount) {
                    lViewToUpdate.startAnimation(AnimationUtils.loadAnimation(myActivity, R.anim.buttonbounce));
                }
                break;
            }
        }
    }

    public int addInventoryEntityViewToContainer(ViewGroup aContainer, View.OnClickListener aListener, int offset, InventoryEntity entity,
                                                 int aLayoutResource, int aCountWorkers) {

        // Null or zero-count entities are skipped and the offset is returned unchanged, so the
        // fade-in sequence has no gap.
        if (entity == null || entity.getCount() == 0) return offset;

        InventoryEntityViewProvider fep = new InventoryEntityViewProvider(myActivity, entity, aLayoutResource, aCountWorkers, getTeam().getCash(), aListener);
        View lView = fep.createView(getInflater());
        // These tiles are shown without their buttons row when the layout has one.
        if (lView.findViewById(R.id.buttons) != null) lView.findViewById(R.id.buttons).setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
        anim.setStartOffset(offset * 60);
        lView.startAnimation(anim);

        aContainer.addView(lView);

        return offset + 1;
    }

    /**
     * First sums the counts of all Worker entities. It then adds a tile for each entity of type
     * aClass and for each Building Site whose name starts with aClass, ignoring case, e.g. aClass
     * "Stadium" also matches a site named "stadium extension". It does not clear the container
     * first.
     */
    public void fillInventoryEntities(List<InventoryEntity> aList, ViewGroup aContainer, String aClass, View.OnClickListener aListener) {

        int countWorkers = 0;
        for (InventoryEntity entity : aList) {
            if ("Worker".equals(entity.getPhysicalEntityType())) {
                countWorkers += entity.getCount();
            }
        }

        int offset = 0;
        for (InventoryEntity entity : aList) {
            if (aClass.equals(entity.getPhysicalEntityType())
                    || ("Building Site".equals(entity.getPhysicalEntityType())
                    && entity.getName().toLowerCase().startsWith(aClass.toLowerCase()))) {
                offset = addInventoryEntityViewToContainer(aContainer, aListener, offset, entity, R.layout.inventoryentity_tile, countWorkers);
            }
        }

        // An empty container is hidden; this method never makes it visible again.
        if (aContainer.getChildCount() == 0) {
            aContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called from any thread. The text is shown in red in the activity's event box on the
     * UI thread, and progress is hidden.
     */
    public void showError(int aResId) {

        final int lResId = aResId;
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                myActivity.showTextInEventBox(GUITools.addFontTagRed(getString(lResId)), false);
                hideProgress();
            }
        });
    }

    /**
     * Same flow as showError, but shows an icon with plain text; AcademyFragment calls it from a
     * background task.
     */
    public void showIconAndTextEvent(int aResId, String aTextToShow) {

        final String lText = aTextToShow;
        final int lResId = aResId;
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                myActivity.showIconAndTextInEventBox(lResId, lText, false);
                hideProgress();
            }
        });
    }

    public void showTextEvent(String aTextToShow) {
        final String lText = aTextToShow;
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                myActivity.showTextInEventBox(lText, false);
                hideProgress();
            }
        });
    }

    /**
     * Returns null when the layout has no R.id.list, after logging the class name.
     */
    protected ListView setListAdapter(ListAdapter aAdapter) {
        ListView aListView = ((ListView) getFragmentView().findViewById(R.id.list));
        if (aListView != null) {
            aListView.setAdapter(aAdapter);
        } else {
            Log.e("KickItOut", "no list found for activity " + getClass().getName());
        }

        return aListView;
    }

    /**
     * Clears the container, then adds a tile for each player whose position equals aPosition,
     * ignoring case.
     */
    protected void fillContainerWithPlayers(ViewGroup aContainer, String aPosition, List<Player> aPlayers, Handler aHandler, View.OnClickListener aClickListener) {
        aContainer.removeAllViews();
        for (Player p : aPlayers) {
            if (aPosition.equalsIgnoreCase(p.getPlayerPosition())) {
                addPlayerTileToContainer(aContainer, aHandler, aClickListener, p);
            }
        }
    }


    /**
     * The provider is stored on the tile under TAGKEY_PVP so it can be fetched from the view
     * later.
     */
    protected void addPlayerTileToContainer(ViewGroup aContainer, Handler aHandler, View.OnClickListener aClickListener, Player p) {
        PlayerViewProvider pvp = new PlayerViewProvider(myActivity, team, p, aHandler, false);
        pvp.setBig(false);
        pvp.setListener(aClickListener);
        View pView = pvp.createView(getInflater());
        pView.setTag(R.id.TAGKEY_PVP, pvp);
        pView.startAnimation(AnimationUtils.loadAnimation(myActivity, R.anim.scalein));
        aContainer.addView(pView);
    }

    /**
     * Null-checked because these can be called before onAttach sets myActivity.
     */
    protected void showProgress() {
        if (myActivity != null) myActivity.showProgress();
    }

    protected void hideProgress() {
        if (myActivity != null) myActivity.hideProgress();
    }

    /**
     * The first callback activates the crystal ball for the player; the second, for the other
     * answer, does nothing.
     */
    protected void askIfReallyActivateCrystalBall(Player aPlayer) {
        DialogTools.showYesNoDialog(myActivity, getString(R.string.crystal_ball_query), view -> myActivity.activateCrystalBallForPlayer(aPlayer), view -> {
        });
    }


}
