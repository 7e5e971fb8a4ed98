/*
 * Runs the app's main screen: a header of team figures plus one of several page layouts (3D
 * landscape, icon menu, newspaper, or tabbed pager) placed into the shared content container,
 * chosen by Settings.PAGES[currentPageIndex]. update() reloads the team, inventory, players,
 * transactions, challenges and coach actions and then hands over to super.update(). updateUI()
 * fills the header, then calls updateUICurrentPage(), which rebuilds or refreshes the current page
 * and calls updateRegularly(). updateRegularly() re-posts itself every 60 seconds through the
 * handler until onPause() removes the callback. Swipes move currentPageIndex through moveToPage(),
 * which refreshes the page when the slide animation ends, and notification messages are routed to
 * narrower refresh methods.
 */
package de.elvevio.android.kickitout;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import de.elvevio.android.kickitout.adapter.ChallengesAdapter;
import de.elvevio.android.kickitout.adapter.CoachActionAdapter;
import de.elvevio.android.kickitout.adapter.ContainerPagerAdapter;
import de.elvevio.android.kickitout.adapter.KngCalendarAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.ShownEvent;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.view.CollapseRoundBoxFrameLayout;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.LandscapeTextureView;
import de.elvevio.android.kickitout.view.MarqueeView;
import de.elvevio.android.kickitout.view.ScrollViewWithMaxHeight;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.BuildingClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.FlowLayout;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.RGB;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.tools.SwipeDetector;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainMenuActivity extends BaseKickitoutActivity implements SwipeDetector.SwipeInterface, View.OnClickListener {

  /**
   * Upper bound on rows in the event box: addEventToBox drops the oldest row once this count is
   * exceeded.
   */
  private static final int EVENTBOX_MAX_ENTRIES = 15;
  private static final int EVENTBOX_SCROLL_MIN = 5;
  /**
   * Starts as an empty list so fillCoachActions can mark and show it before the first background
   * computation replaces it with getAvailableCoachActions(0).
   */
  private List<CoachAction> availableActions = Collections.emptyList();
  /**
   * Number of inventory entities of type "ICU", counted in update() and shown in updateUI().
   */
  private int icu;

  /**
   * In seconds; updateRegularly multiplies it by 1000 for postDelayed, giving 60000 ms between
   * refreshes.
   */
  private static final int PAGEUPDATE_INTERVAL = 60;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity. It carries the periodic refresh, the delayed event-box scroll and the face
   * loading in the newspaper.
   */
  Handler handler = new Handler();
  /**
   * A single Runnable instance, so that handler.removeCallbacks in onPause cancels exactly what
   * updateRegularly posted.
   */
  Runnable updateRegularlyRunnable = () -> updateRegularly();

  /**
   * Index into Settings.PAGES. The swipe handlers wrap it at both ends, and updateRegularly and
   * onPause read it to decide landscape-only work.
   */
  private int currentPageIndex = 1;
  private SwipeDetector swipeDetector;
  private ViewGroup contentView;
  private boolean emailHintShown;
  private BuildingClickListener buildingClickListener;

  /**
   * Inflates one small event row with the event's icon and HTML text, and routes a tap on the row
   * to the event's own listener. The delete button removes both the row and the event in
   * NotificationHandler's list, so a later updateEventBox rebuild does not bring it back.
   */
  private void addEventToBox(ShownEvent shownEvent) {

    // Looked up on every call, because the container belongs to whichever page layout is currently
    // inflated.
    final ViewGroup eventsContainer = (ViewGroup) findViewById(R.id.events_container);
    View eventView = getLayoutInflater().inflate(R.layout.eventbox_icontext_small, null);

    ((ImageView) eventView.findViewById(R.id.image)).setImageDrawable(shownEvent.getDrawable());
    ((TextView) eventView.findViewById(R.id.text)).setText(Html.fromHtml(shownEvent.getText()));
    eventView.setOnClickListener(shownEvent.getOnClickListener());
    eventView.findViewById(R.id.delete).setOnClickListener((v) -> { eventsContainer.removeView(eventView); NotificationHandler.getShownEvents().remove(shownEvent); });
    GUITools.setTypefaceByTag(eventView);
    GUITools.scaleViewAndChildren(eventView);

    // Rows are appended at the end, so the newest event is last and the oldest is at index 0.
    eventsContainer.addView(eventView);

    // Trims to at most 15 rows: adding a 16th removes child 0. Only the view is dropped here; the
    // event stays in NotificationHandler's list, so a rebuild re-adds it and trims again.
    if (eventsContainer.getChildCount() > EVENTBOX_MAX_ENTRIES) {
      eventsContainer.removeViewAt(0);
    }
  }

  /**
   * Builds the challenges page of the pager from the already cached challenges, without fetching.
   * updateChallengesMenu later only notifies this adapter.
   */
  private void fillChallengesMenu(ViewGroup viewGroup) {
    viewGroup.addView(getLayoutInflater().inflate(R.layout.include_challenges, null));

    final ChallengesAdapter adapter = new ChallengesAdapter(this, R.layout.row_challenge);
    adapter.setChallenges(ChallengesHolder.getInstance().getCached());
    final ListView challengesList = (ListView) viewGroup.findViewById(R.id.challenges);
    challengesList.setAdapter(adapter);

  }

  /**
   * Builds the coach page in two phases. First it shows the coach row and the previously computed
   * actions, all marked unusable. A background task then reloads coach actions, recomputes them,
   * and swaps them into the adapter on the UI thread with cap 1.
   */
  private void fillCoachActions(ViewGroup viewGroup) {
    Log.i("KiOTiming", "fillCoachActions");
    viewGroup.addView(getLayoutInflater().inflate(R.layout.include_coach_actions, null));

    final ViewGroup coachContainer = (ViewGroup) viewGroup.findViewById(R.id.coachContainer);
    // Colour value 0 is fully transparent ARGB, so the page background shows through.
    coachContainer.setBackgroundColor(0);
    final InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
    // Without a coach the method ends before the list gets an adapter. updateCoachActions checks
    // for a null adapter to cover this case.
    if (coach == null) {
      return;
    }
    final View coachRowView = getLayoutInflater().inflate(R.layout.inventoryrow, null);
    new InventoryEntityViewProvider(this, coach, 0, 0, 0, null).fillView(coachRowView);
    // Tapping the coach row opens the coach screen.
    coachRowView.setOnClickListener(v -> {
        startActivity(new Intent(this, CoachActivity.class));
    });

    coachContainer.addView(coachRowView);
    GUITools.scaleViewAndChildren(coachRowView);

    final CoachActionAdapter adapter = new CoachActionAdapter(this, R.layout.coachactionrow_mainscreen);
    adapter.setCoach(coach);
    // The stale actions from the last computation are shown but disabled until the background
    // recomputation below replaces them.
    for (CoachAction coachAction : availableActions) {
      coachAction.setUnusable();
    }
    adapter.setCoachActions(availableActions);
    final ListView coachActionsList = (ListView) viewGroup.findViewById(R.id.coach_actions);
    coachActionsList.setAdapter(adapter);
    // Network loading runs off the UI thread; only the adapter update is posted back with
    // runOnUiThread.
    executeInBackground(() -> {
      if (isKng()) {
        updateCurrentTournamentMatches();
      }
      // A ConnectivityException is swallowed, so the available actions are still computed from
      // whatever the holder already has.
      try {
        CoachActionsHolder.getInstance().get();
      } catch (ConnectivityException e) {
      }
      availableActions = getAvailableCoachActions(0);
      // Adapter changes must run on the UI thread; the coach is set again together with the new
      // list and a cap of 1.
      runOnUiThread(() -> {
        adapter.setCoach(coach);
        adapter.setCap(1);
        adapter.setCoachActions(availableActions);
        adapter.notifyDataSetChanged();
      });
    });
  }

  /**
   * Shows the 3D landscape page. The inflated layout is reused when it is already the first child
   * of the content view and is replaced otherwise. Team and challenge infos and the landscape view
   * are then refreshed, the horizontal icon menu is rebuilt, and the saved collapsed state of the
   * icon bar is restored.
   */
  private void fillLandscape() {


    View landscape = null;
    // The id of the first child tells which page layout is present; an empty container or any
    // other page forces a fresh inflate.
    if (contentView.getChildCount() == 0 || contentView.getChildAt(0).getId() != R.id.mainpage3d) {

      contentView.removeAllViews();
      landscape = getLayoutInflater().inflate(R.layout.fragment_mainpage_3d, null);
      contentView.addView(landscape);

      GUITools.setTypefaceByTag(landscape);
      Log.d("KiO", "inflated 3d mainpage");

    } else {
      landscape = contentView.getChildAt(0);
    }
    // The swipe listener is set again on each call, so a reused or a freshly inflated landscape
    // both react to swipes.
    landscape.findViewById(R.id.landscape).setOnTouchListener(swipeDetector);

    updateTeamInfos();
    updateChallengeInfo();
    fillLandscape(landscape);

    final ViewGroup hmenu = (ViewGroup) findViewById(R.id.hmenu);
    // Cleared first so that repeated calls do not pile up duplicate icons.
    hmenu.removeAllViews();
    final MainMenuGenerator mainMenuGenerator = new MainMenuManagerHorizontal();
    List<PopupMenuEntry> menuEntries = mainMenuGenerator.getEntries();
    for (final PopupMenuEntry pme : menuEntries) {
        final View v = getLayoutInflater().inflate(R.layout.popupmenuicon_hor, null);

        TextView menuText = (TextView) v.findViewById(R.id.MenuText);
        if (menuText != null) {
            GUITools.setTypefaceRegular(menuText, getAssets());
            menuText.setText(pme.getId());
        }

        final ImageButton button = (ImageButton) v.findViewById(R.id.Button);
        // The button's layout id is replaced by the entry's own id, so every icon in the bar gets
        // a distinct id.
        button.setId(pme.getButtonId());

        Runnable listener = null;

        // An available entry gets its normal icon and opens its activity. An unavailable one gets
        // the disabled icon and a dialog explaining which item is missing.
        if (MainMenuManagerHorizontal.isMenuItemAvailable(this, pme.getActivityClass())) {
            // Icons are decoded down-sampled for a 72x72 target, which keeps memory use small for
            // every menu entry.
            button.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(getResources(), pme.getIconId(), 72, 72));
            listener = new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainMenuActivity.this, pme.getActivityClass());

                    // The new activity scales up from the bounds of the tapped button.
                    ActivityOptions options =
                            ActivityOptions.makeScaleUpAnimation(button, 0,
                                    0, button.getWidth(), button.getHeight());

                    MainMenuActivity.this.startActivity(intent, options.toBundle());
                }
            };
        } else {
            button.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(getResources(), pme.getDisabledIconId(), 72, 72));
            listener = new Runnable() {
                public void run() {
                    DialogTools.showNotAvailableDueToMissingItemDialog(MainMenuActivity.this, pme.getActivityClass());
                }
            };
        }

        button.setOnClickListener(createAnimatedClickListener(listener));

        hmenu.addView(v);
    }

    final View ButtonMenu = findViewById(R.id.ButtonMenu);
    // The separate menu button is only shown when top-corner navigation is off; here the setting
    // is read without an explicit default.
    if (getBooleanSetting("TOP_CORNER_NAVIGATION")) {
        ButtonMenu.setVisibility(View.GONE);
    } else {

        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              getEventListener().notifyAnyUserAction();
              DialogTools.showMainMenuPopup(MainMenuActivity.this);
          }});
    }

    final CollapseRoundBoxFrameLayout iconBarContainer = (CollapseRoundBoxFrameLayout) findViewById(R.id.iconbar);

    // Restores the collapsed state that onPause saved for the icon bar.
    if (getBooleanSetting("infobox_iconbar_collapsed")) {
      iconBarContainer.collapse();
    } else {
      iconBarContainer.unCollapse();
    }
  }

  /**
   * Creates the LandscapeTextureView and its building click handler only when the landscape
   * container is still empty, so a reused layout keeps its existing view and listener.
   */
  private void fillLandscape(View landscape) {

    final ViewGroup landscapeContainer = (ViewGroup) landscape.findViewById(R.id.landscape);
    if (landscapeContainer.getChildCount() == 0) {
      buildingClickListener = new BuildingClickListener() {
              @Override
              public void onBuildingClicked(final InventoryEntity building) {
                getEventListener().notifyAnyUserAction();
                // Buildings are told apart by physical entity type. Each type string appears in
                // one branch, so a tap triggers at most one action; an unmatched type does
                // nothing.
                if ("Training Field".equals(building.getPhysicalEntityType()) || "Training Center".equals(building.getPhysicalEntityType())) {
                  startActivity(new Intent(MainMenuActivity.this, TrainingActivity.class));
                }
                if ("Academy".equals(building.getPhysicalEntityType())) {
                  startActivity(new Intent(MainMenuActivity.this, AcademyActivity.class));
                }
                if ("Villa".equals(building.getPhysicalEntityType())) {
                  // For the villa and the office, activation runs in the background while the
                  // detail dialog opens at once on the UI thread.
                  executeInBackground(new Runnable() {
                    @Override
                    public void run() {
                      activateInventoryEntity(building, 0, false, "");
                    }
                  });
                  DialogTools.showInventoryDetailDialog(MainMenuActivity.this, building, null);
                }
                if ("Office".equals(building.getPhysicalEntityType())) {
                  executeInBackground(new Runnable() {
                    @Override
                    public void run() {
                      activateInventoryEntity(building, 0, false, "");
                    }
                  });
                  DialogTools.showInventoryDetailDialog(MainMenuActivity.this, building, null);
                }
                if ("Stadium".equals(building.getPhysicalEntityType())) {
                  // An existing but unplayed current match leads to the pre-match screen;
                  // otherwise, including when there is no match, the stadium opens.
                  if ((GameState.getInstance().getCurrentMatch() != null) && !GameState.getInstance().getCurrentMatch().isPlayed()) {
                    startActivity(new Intent(MainMenuActivity.this, BeforeMatchActivity.class));
                  } else {
                    startActivity(new Intent(MainMenuActivity.this, StadiumActivity.class));
                  }
                }
                if ("Airport".equals(building.getPhysicalEntityType())) {
                  // The airport only reacts when a scout is in the inventory; without one the tap
                  // has no effect.
                  if (CachedInventory.getInstance().hasScout()) {
                    startActivity(new Intent(MainMenuActivity.this, ScoutListActivity.class));
                  }
                }
              }
      };
      // The team's two colours, parsed by RGB, are passed as the accept and decline colours of the
      // landscape view.
      int colorAccept = new RGB(getTeam().get("color1")).toInt();
      int colorDecline = new RGB(getTeam().get("color2")).toInt();

      LandscapeTextureView ltv = new LandscapeTextureView(this, false, CachedInventory.getInstance(), buildingClickListener, colorAccept, colorDecline);
      landscapeContainer.addView(ltv);
      // The winter look is set once, when the view is created.
      ltv.setWinter(isWinter());
    }
  }

  /**
   * Shows the plain icon-menu page. It is inflated and filled only when it is not already the
   * current content, but the news ticker is refreshed on every call.
   */
  private void fillMenu() {
    if (contentView.getChildCount() == 0 || contentView.getChildAt(0).getId() != R.id.ScrollViewMain) {
      contentView.removeAllViews();
      // inflate with contentView as root attaches the layout and returns contentView, so the
      // typeface pass covers the whole new page.
      GUITools.setTypefaceByTag(getLayoutInflater().inflate(R.layout.fragment_mainpage_basic, contentView));

      final ViewGroup container = (ViewGroup) contentView.findViewById(R.id.container);
      fillSimpleMenu(container, new MainMenuManagerSimple());
    }

    updateNewsticker();

  }

  /**
   * Pager variant of the icon menu: it appends the scrolling-menu layout to the page container and
   * fills it with the simple menu entries.
   */
  private void fillMenu(ViewGroup viewGroup) {
    viewGroup.addView(getLayoutInflater().inflate(R.layout.include_scrolling_menu, null));
    final ViewGroup container = (ViewGroup) viewGroup.findViewById(R.id.container);
    fillSimpleMenu(container, new MainMenuManagerSimple());
  }

  /**
   * Clears the target and adds an empty newspaper at once. A background task fetches the news
   * lines, and the articles are added later on the UI thread.
   */
  private void fillNewspaper(ViewGroup viewGroup){

    viewGroup.removeAllViews();
    final ViewGroup newspaper = (ViewGroup) getLayoutInflater().inflate(R.layout.newspaper, null);
    GUITools.setTypefaceByTag(newspaper);

    executeInBackground(new Runnable() {

      @Override
      public void run() {
        try {
          final List<String> news = EventsCsvWebService.getInstance().getLatestNewsExt();
          runOnUiThread(new Runnable(){

            @Override
            public void run() {
              int i = 0;
              for (final String s : news) {
                // Each news line is split on '|' (escaped because split takes a regex). Field 0 is
                // HTML text, field 1 an optional image type, and the following fields depend on
                // that type; for example "text|drawable|name" shows the drawable named in field 2.
                final String[] fields = TextUtils.split(s,"\\|");
                if (fields.length == 0) {
                  continue;
                }
                // Layouts alternate by article count. Lines skipped as empty do not advance i, so
                // the first shown article always uses article1 and the second article2.
                final View articleView = getLayoutInflater().inflate((i%2) == 0 ? R.layout.newspaper_article1 : R.layout.newspaper_article2,null);
                ((TextView) articleView.findViewById(R.id.news)).setText(Html.fromHtml(fields[0]));

                final ImageView iv = (ImageView) articleView.findViewById(R.id.image);
                // Hidden by default; each branch makes it visible only once it has an image.
                iv.setVisibility(View.GONE);
                if (fields.length > 1) {
                  final String type = fields[1];
                  if ("player".equalsIgnoreCase(type)) {
                    // Player articles render a small face from fields 3 to 5, with field 3 split
                    // on commas.
                    iv.setTag(R.id.TAGKEY_PLAYER, 0);

                    FaceBitmapProducer.fillFaceAsyncMini(MainMenuActivity.this, iv, handler, 0, TextUtils.split(fields[3], ","), fields[4], fields[5]);

                    iv.setVisibility(View.VISIBLE);
                  } else if ("emblem".equalsIgnoreCase(type)) {
                    // Emblem articles parse fields 2 and 5 as integers and download the image
                    // asynchronously. The callback posts back to the UI thread before touching the
                    // ImageView.
                    final ImageDownloader id = new ImageDownloader(MainMenuActivity.this, Integer.parseInt(fields[2]), fields[3], fields[4], Integer.parseInt(fields[5]),
                            new ImageDownloader.ImageLoaderListener() {
                              @Override
                              public void onImageDownloaded(final String filename) {
                                runOnUiThread(new Runnable(){
                                  @Override
                                  public void run() {
                                    iv.setImageDrawable(ImageDownloader.getDownloadedImage(getResources(), filename));
                                    iv.setVisibility(View.VISIBLE);
                                  }
                                });
                              }
                            });
                    id.start();

                  } else if ("drawable".equalsIgnoreCase(type)) {
                    iv.setImageDrawable(getDrawable(fields[2]));
                    iv.setVisibility(View.VISIBLE);
                  }
                }

                ((ViewGroup) newspaper.findViewById(R.id.newscontent)).addView(articleView);
                i++;
              }
            }});
        } catch (Exception e) {
          // Only failures of the fetch are caught here; the article-building runnable runs later
          // on the UI thread, outside this try.
          Log.e("KiO", "exception", e);
        }
      }
    });

    viewGroup.addView(newspaper);
  }

  /**
   * Replaces the container's content with a FlowLayout (-1 is MATCH_PARENT) holding one icon per
   * menu entry. Available entries start their activity with a scale-up animation; unavailable ones
   * show the disabled icon and get no click listener.
   */
  private void fillSimpleMenu(ViewGroup container, MainMenuGenerator mainMenuGenerator) {
    final FlowLayout fl = new FlowLayout(this);
    container.removeAllViews();
    container.addView(fl, new FlowLayout.LayoutParams(-1, -1));

    List<PopupMenuEntry> menuEntries = mainMenuGenerator.getEntries();
    for (final PopupMenuEntry pme : menuEntries) {
      final View v = getLayoutInflater().inflate(R.layout.menuicon_mainscreen, null);
      TextView menuText = (TextView) v.findViewById(R.id.MenuText);
      if (menuText != null) {
        GUITools.setTypefaceRegular(menuText, getAssets());
        menuText.setText(pme.getId());
      }

      final ImageButton button = (ImageButton) v.findViewById(R.id.Button);

      // Availability here also considers the entry's extra, unlike the horizontal menu check in
      // fillLandscape.
      boolean isMenuItemAvailable = DialogTools.isMenuItemAvailable(this, pme.getActivityClass(), pme.getExtra());

      if (isMenuItemAvailable) {
        button.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(getResources(), pme.getIconId(), 72, 72));

        Runnable listener = () -> {
            Intent intent = new Intent(this, pme.getActivityClass());
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(button, 0, 0, button.getWidth(), button.getHeight());

            // The "extra" intent extra is only set when the entry has a non-empty value.
            if (!TextUtils.isEmpty(pme.getExtra())) {
              intent.putExtra("extra", pme.getExtra());
            }

            startActivity(intent, options.toBundle());
        };

        button.setOnClickListener(createAnimatedClickListener(listener));
      } else {
        button.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(getResources(), pme.getDisabledIconId(), 72, 72));
      }

      fl.addView(v);
    }

    // Scaling runs after all icons are added, so it covers every child of the flow layout.
    GUITools.scaleViewAndChildren(fl);

  }

  /**
   * Pager page for team management: appends the office layout and fills it with
   * MainMenuManagerOffice entries.
   */
  private void fillTeamManagementMenu(ViewGroup viewGroup) {

    viewGroup.addView(getLayoutInflater().inflate(R.layout.include_office_menu, null));
    final ViewGroup container = (ViewGroup) viewGroup.findViewById(R.id.container);
    fillSimpleMenu(container, new MainMenuManagerOffice());

  }

  private void moveToPage(int index, Animation animation) {
    // The index is stored at once. With a null animation nothing is refreshed, so callers here
    // always pass an animation.
    currentPageIndex = index;
    // the page is refreshed once the switching animation has ended
    if (animation != null) {
      contentView.startAnimation(animation);
      animation.setAnimationListener(new SimpleAnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
          updateUICurrentPage();
        }

      });
    }
  }

  /**
   * True when the lower-cased country of the current locale appears in Settings.AD_COUNTRIES.
   */
  private boolean showAds() {

    if (Settings.AD_COUNTRIES.contains(getResources().getConfiguration().locale.getCountry().toLowerCase())) {
      return true;
    } else {
      return false;
    }
  }

  private void updateChallengeInfo() {

    final Challenge challenge = ChallengesHolder.getInstance().getFirstActiveChallenge();
    // A challenge counts as active when it exists and has either no deadline (timeout 0) or a
    // deadline still in the future. With timeout 0 the description also gets no "(to date)"
    // suffix.
    boolean active = (challenge != null) && ((challenge.getTimeout() == 0) || (challenge.getTimeout() > System.currentTimeMillis()));

    int infobox = getMainScreenMode(getSharedPreferences("KickItOutPrefs", 0));

    TextView textView = (TextView) findViewById(R.id.TextViewChallenge);

    // The challenge views only exist in some page layouts; when they are absent the method stops
    // here.
    if (textView == null) {
      return;
    }
    textView.setText("");

    final TextView tvProgress = (TextView) findViewById(R.id.tvChallengeProgress);
    final TextView tvPercentage =  (TextView) findViewById(R.id.tvChallengePercent);
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBarChallenge);

    if (active) {
      textView.setText(Html.fromHtml(challenge.get("description") + " "
              + (challenge.getTimeout() == 0 ? "" : (" (" + getResources().getString(R.string.to) + " " + GUITools.formatDateTime(new Date(challenge.getTimeout()),
                            getResources().getConfiguration().locale) + ")"))
              + " <b>" + getString(R.string.reward) + "</b>: " + GUITools.getLocalizedChallengeAwardDescription(this, challenge) + " "));

      tvProgress.setText(Integer.toString(challenge.getValue()) + "/" + Integer.toString(challenge.getTarget()));
      tvPercentage.setText(Integer.toString(challenge.calcPercentage()) + "%");

      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(challenge.calcPercentage());
    }

    // A freshly updated challenge clears the saved collapsed flag and forces the box to be treated
    // as active, so it opens unless the main screen mode is 0.
    if (gameState.isChallengeUpdated()) {
      setBooleanSetting("infobox_challenge_collapsed", false);
      active = true;
    }

    final CollapseRoundBoxFrameLayout challengeInfoBox = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_challenge);
    if (challengeInfoBox != null) {
      // With nothing active, the box is reset to the "no challenge" text with an empty progress
      // display and collapsed.
      if (!active) {
        progressBar.setVisibility(View.INVISIBLE);
        textView.setText(R.string.currentlynochallenge);
        tvProgress.setText("");
        tvPercentage.setText("");
        challengeInfoBox.collapse();
      } else {
        // An active box stays collapsed if the user collapsed it earlier or the main screen mode
        // is 0.
        if (getBooleanSetting("infobox_challenge_collapsed") || (infobox == 0)) {
          challengeInfoBox.collapse();
        } else {
          challengeInfoBox.unCollapse();
        }
      }
    }
    isKng();
  }

  private void updateChallengesMenu(View viewGroup) {
    // Relies on fillChallengesMenu having set a ChallengesAdapter on this list.
    final ListView list = (ListView) viewGroup.findViewById(R.id.challenges);
    final ChallengesAdapter adapter = (ChallengesAdapter) list.getAdapter();
    adapter.notifyDataSetChanged();
  }

  /**
   * Page-refresh callback for the coach page. It pushes the holder's cached actions into the
   * adapter, which is absent when no coach was found at fill time, and redraws the coach view.
   */
  private void updateCoachActions(View viewGroup) {
    final ListView coachActions = (ListView) viewGroup.findViewById(R.id.coach_actions);
    final CoachActionAdapter adapter = (CoachActionAdapter) coachActions.getAdapter();
    if (adapter != null) {
      adapter.setCoachActions(CoachActionsHolder.getInstance().getCached());
      adapter.notifyDataSetChanged();
    }

    final InventoryEntity coach = CachedInventory.getInstance().findInventoryEntityByType("Coach");
    if (coach == null) {
      return;
    }
    final View coachContainer = viewGroup.findViewById(R.id.coachContainer);
    final InventoryEntityViewProvider ivp = new InventoryEntityViewProvider(this, coach, 0, 0, 0, null);
    ivp.fillView(coachContainer);

  }

  private void updateEventBox() {
    // Only the event box of the pager layout is rebuilt, and only when it is present, from the
    // full list in NotificationHandler.
    if (isKng()) {
      final ViewGroup eventBox = (ViewGroup) findViewById(R.id.events_container);
      if (eventBox != null) {
        eventBox.removeAllViews();
        for (ShownEvent se : NotificationHandler.getShownEvents()) {
          addEventToBox(se);
        }

        final ScrollViewWithMaxHeight sv = (ScrollViewWithMaxHeight) findViewById(R.id.events_scroller);

        // Half a second later the scroller moves to the bottom, where addEventToBox places the
        // newest rows.
        handler.postDelayed(() -> {
            sv.fullScroll(ScrollView.FOCUS_DOWN);
        }, 500);
      }
    }

  }

  /**
   * Green dot while the event listener reports a connection, red otherwise.
   */
  private void updateOnlineStatus() {
    ((ImageView) findViewById(R.id.online_status)).setImageResource(getEventListener().isConnected() ? R.drawable.circle_green : R.drawable.circle_red);
  }

  /**
   * Creates the four-page pager when the content view does not already hold it, restores the saved
   * page and saves every page change. When the pager already exists, it only refreshes the
   * calendar, the pager pages and the event box.
   */
  private void updateOrCreatePager() {

    // The pager's id is resolved by name at runtime and compared with the first child's id to
    // detect an existing pager.
    if (contentView.getChildCount() == 0 || ( contentView.getChildAt(0).getId() != getResources().getIdentifier("PagerMain", "id", "de.elvevio.android.kickitout"))) {
      contentView.removeAllViews();
      final View pagerLayout = getLayoutInflater().inflate(R.layout.fragment_mainpage_pager, contentView);
      GUITools.setTypefaceByTag(pagerLayout);
      final ContainerPagerAdapter adapter = new ContainerPagerAdapter(this,this);
      // Page order is training, team, team management, challenges; the saved page index refers to
      // this order. Pages with a null update callback are only filled, never refreshed.
      adapter.addPage(getString(R.string.training), (viewGroup) -> fillCoachActions(viewGroup), (viewGroup) -> updateCoachActions(viewGroup));
      adapter.addPage(getString(R.string.team), (viewGroup) -> fillMenu(viewGroup), null);
      adapter.addPage(getString(R.string.team_management), (viewGroup) -> fillTeamManagementMenu(viewGroup), null);
      adapter.addPage(getString(R.string.challenges), (viewGroup) -> fillChallengesMenu(viewGroup), (viewGroup) -> updateChallengesMenu(viewGroup));

      final ViewPager pager = (ViewPager) pagerLayout.findViewById(R.id.pager);
      pager.setAdapter(adapter);

      final SharedPreferences sharedPreferences = getSharedPreferences("KickItOutPrefs", 0);
      pager.setCurrentItem(getMainScreenPage(sharedPreferences));

      pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            saveMainScreenPage(getSharedPreferences("KickItOutPrefs", 0), position);
        }
      });

      if (isKng()) {
        final RecyclerView calendar = (RecyclerView) pagerLayout.findViewById(R.id.calendar);
        calendar.setAdapter(new KngCalendarAdapter(this, KngCalendar.getInstance()));
        final LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        calendar.setLayoutManager(llm);
        // Calendar positions are zero-based, so day 1 scrolls to position 0.
        llm.scrollToPosition(team.getDay() - 1);

        // fill list of events:
        for (ShownEvent shownEvent : NotificationHandler.getShownEvents()) {
          // Events are added only when the pager is first built; the refresh branch uses
          // updateEventBox, which clears before re-adding.
          addEventToBox(shownEvent);
        }
      }

    } else {
      // is already a pager, just refresh pages
      final View pagerLayout = contentView.getChildAt(0);
      final RecyclerView calendar = (RecyclerView) pagerLayout.findViewById(R.id.calendar);
      // The calendar adapter only exists when it was set up in the creation branch under the same
      // isKng() condition.
      if (isKng()) {
      calendar.getAdapter().notifyDataSetChanged();
      calendar.getLayoutManager().scrollToPosition(team.getDay() - 1);
      }
      final ViewPager pager = (ViewPager) pagerLayout.findViewById(R.id.pager);
      pager.getAdapter().notifyDataSetChanged();

      updateEventBox();
    }

  }

  /**
   * Periodic refresh: reschedules itself, reloads the team in the background when the holder asks
   * for it, refreshes the news ticker and, on the landscape page, the last three matches.
   */
  private void updateRegularly() {
    int infoboxMode = getMainScreenMode(getSharedPreferences("KickItOutPrefs", 0));

    // Posting comes first, so the 60-second chain continues even if later steps return early;
    // onPause is where it is cancelled.
    handler.postDelayed(updateRegularlyRunnable, PAGEUPDATE_INTERVAL * 1000);

    // After the team reload, updateUI runs on the UI thread, which in turn refreshes the current
    // page.
    if (isKng() && MyTeamHolder.getInstance().shallUpdate()) {
      executeInBackground(() -> { loadTeam(); runOnUiThread(() -> updateUI()); });
    }

    updateNewsticker();

    // The last-matches box exists only on the landscape page; it shows three matches and follows
    // the same collapse rules as the challenge box.
    if (Settings.PAGES[currentPageIndex] == Settings.MainPage.LANDSCAPE) {
      updateLastMatches((ViewGroup) root.findViewById(R.id.LinearLayoutMatches), 3, 0, null, null);

      final CollapseRoundBoxFrameLayout lastMatchesInfoBox = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_lastmatches);
      if (lastMatchesInfoBox != null) {
        if (getBooleanSetting("infobox_lastmatches_collapsed") || (infoboxMode == 0)) {
          lastMatchesInfoBox.collapse();
        } else {
          lastMatchesInfoBox.unCollapse();
        }
      }

    }

  }

  private void updateUICurrentPage() {
    // Each page type has its own fill or refresh path; a reused layout is refreshed rather than
    // inflated again.
    switch (Settings.PAGES[currentPageIndex]) {
      case LANDSCAPE:
        fillLandscape();
        break;
      case MENU:
        fillMenu();
        break;
      case MAGAZINE:
        fillNewspaper(contentView);
        break;
      case PAGER:
        updateOrCreatePager();
        break;
    }

    // Every page refresh also calls updateRegularly, which posts the next periodic run.
    updateRegularly();
  }

  @Override
  public void bottom2top(View v) {
  }

  /**
   * Team infos are redrawn after the base class has handled a new chat message.
   */
  @Override
  public void handleNewChatMessage(int number) {
    super.handleNewChatMessage(number);
    updateTeamInfos();
  }

  @Override
  public void left2right(View v) {
    // Steps one page back with wrap-around: from index 0 it first becomes PAGES.length and then
    // PAGES.length - 1, the last page.
    int index = currentPageIndex;
    if (index <= 0) {
      index = Settings.PAGES.length;
    }
    index = index -1;

    moveToPage(index , AnimationUtils.loadAnimation(this, R.anim.moveoutright));
  }

  @Override
  public void onClick(View v) {
    // Tapping the news ticker jumps to the last page. Tapping the ICU count opens the promotion
    // screen, and the level or prestige views open the level dialog.
    if (v.getId() == R.id.TextViewNews) {
      moveToPage(Settings.PAGES.length - 1, AnimationUtils.loadAnimation(this, R.anim.moveoutleft));
    } else if (v.getId() == R.id.TextViewMainMenuIcu) {
      startActivity(new Intent(this, PromotionActivity.class));
    } else if (v.getId() == R.id.TextViewMainMenuLevel || v.getId() == R.id.LevelupProgress || v.getId() == R.id.TextViewMainMenuPrestige) {
      DialogTools.showLevelDialog(this);
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.mainpage);

    bindAnimatedButton(R.id.infobox_morale, () -> DialogTools.showSecretaryDialog(this, getString(R.string.morale), getString(R.string.help_morale)));

    // fill contact string
    TextView copyrightView = (TextView) findViewById(R.id.TextViewCopyright);
    copyrightView.setText(Html.fromHtml(getString(R.string.copyright)));
    copyrightView.setMovementMethod(LinkMovementMethod.getInstance());

    swipeDetector = new SwipeDetector(this);

    contentView = (ViewGroup) findViewById(R.id.content);

    if (!isKng()) {
      contentView.setOnTouchListener(swipeDetector);
      vanishView(R.id.infobox_season);
    } else {
      vanishView(R.id.TextViewMainMenuLevel);
      vanishView(R.id.LevelupProgress);
    }
  }

  @Override
  protected void onDestroy () {
      super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Unless the service should keep running after finish, Back asks for confirmation. Confirming
    // finishes the activity and stops the event listener, and returning true consumes the key
    // either way.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && !getBooleanSetting("CONTINUE_SERVICE_ON_FINISH")) {
      DialogTools.showYesNoDialog(this, getString(R.string.info_finish), (View v) -> {
          finish();
          KickItOutApplication.getInstance().getEventListener().stopListening();
      }, (View v) -> {});
      return true;
    }
        return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNotificationMessage(Message msg) {
    super.onNotificationMessage(msg);
    // Dispatches on the event type. Morale changes trigger a full async update only outside the
    // Kng mode, while reloads always do.
    final EventType what = (EventType) msg.what;
    if (what == EventType.UPDATE_NOTIFICATION_INFO) {
      updateNewsticker();
    } else if (what == EventType.CHALLENGE_UPDATED) {
      updateChallengeInfo();
    } else if ((what == EventType.MORALE_CHANGE) && !isKng()) {
      Log.i("KiOTiming", "updating due to MORALE_CHANGE");
      updateAsync();
    } else if (what == EventType.NEW_MESSAGE) {
      updateTeamInfosAsync(false, true, true);
    } else if (what == EventType.MATCH_COMPLETED) {
      updateEventBox();
    } else if (what == EventType.RELOAD_TEAM) {
      Log.i("KiOTiming", "updating due to RELOAD_TEAM");
      updateAsync();
    } else if (what == EventType.UPDATE_TEAM_INFOS) {
      // This event carries the new team infos as a list in msg.obj.
      teamInfos = (List) msg.obj;
      updateTeamInfos();
    } else if ((what == EventType.CONNECTION_ESTABLISHED) || (what == EventType.CONNECTION_LOST)) {
      // Connection changes are applied through runOnUiThread because they touch a view.
      runOnUiThread(() -> updateOnlineStatus());
    }
  }

  @Override
  protected void onPause() {

    // Stops the ticker scrolling while the screen is not visible.
    MarqueeView mTickerView = (MarqueeView) findViewById(R.id.TextViewNews);
    if (mTickerView != null) {
      mTickerView.stopMove();
    }

    // Ends the periodic refresh chain started by updateRegularly.
    handler.removeCallbacks(updateRegularlyRunnable);

    // Collapsed states of the three info boxes are saved only while the landscape page is current,
    // and are read back by fillLandscape, updateChallengeInfo and updateRegularly.
    if (Settings.PAGES[currentPageIndex] == Settings.MainPage.LANDSCAPE) {
      final CollapseRoundBoxFrameLayout challengesInfoBox = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_challenge);
      if (challengesInfoBox != null) {
        setBooleanSetting("infobox_challenge_collapsed", challengesInfoBox.isCollapsed());
      }

      final CollapseRoundBoxFrameLayout lastMatchesInfoBox = (CollapseRoundBoxFrameLayout) findViewById(R.id.infobox_lastmatches);
      if (lastMatchesInfoBox != null) {
        setBooleanSetting("infobox_lastmatches_collapsed", lastMatchesInfoBox.isCollapsed());
      }

      final CollapseRoundBoxFrameLayout iconBarInfoBox = (CollapseRoundBoxFrameLayout) findViewById(R.id.iconbar);
      if (iconBarInfoBox != null) {
        setBooleanSetting("infobox_iconbar_collapsed", iconBarInfoBox.isCollapsed());
      }
    }

    super.onPause();
  }

  @Override
  public void right2left(View v) {
    // Steps one page forward, wrapping from the last page to index 0.
    int index = currentPageIndex + 1;
    if (index >= Settings.PAGES.length) {
      index = 0;
    }
    moveToPage(index, AnimationUtils.loadAnimation(this, R.anim.moveoutleft));
  }

  @Override
  public void tap(View v) {
    // do nothing
  }

  @Override
  public void top2bottom(View v) {
  }

  /**
   * Reloads the game data in a fixed order: team, inventory (then the ICU count), players, the
   * current setup built from those players, transactions and cash per match, challenges and team
   * infos. A ConnectivityException in this sequence shows a warning and skips super.update().
   */
  @Override
  protected void update() {
    try {
      long t = System.currentTimeMillis();
      loadTeam();

      // The inventory is loaded before the ICU entities are counted, so the count reflects the
      // fresh inventory.
      CachedInventory.getInstance().getInventory();
      icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");

      MyPlayersHolder.getInstance().getPlayers();

      CurrentSetupHolder.loadSetupFromPlayers(MyPlayersHolder.getInstance().getPlayers());

      TransactionsHolder.getInstance().get();
      TransactionsHolder.getInstance().calcCashPerMatch();

      ChallengesHolder.getInstance().get();

      updateTeamInfosAsync(false, true, false);

      // Once the current tournament has been played, the current match is always cleared, and the
      // tournament itself only outside the Kng mode.
      if ((tournamentState.getCurrentTournament() != null) && tournamentState.getCurrentTournament().isPlayed()) {
        if (!isKng()) {
          tournamentState.setCurrentTournament(null);
        }
        gameState.setCurrentMatch(null);
      }

      // Coach actions are loaded separately, so failing to load them only logs a warning and does
      // not abort the update.
      try {
        CoachActionsHolder.getInstance().get();
      } catch (ConnectivityException e) {
        Log.w("KiO", "could not reload coachactions");
      }


      Log.i("KiOTiming", "update done after t=" + (System.currentTimeMillis()-t));

    } catch (ConnectivityException e) {
      showConnectivityWarningUsingHandler();
      return;
    }
    super.update();
  }

  /**
   * Fetches the latest news text in the background and shows it as scrolling, link-enabled HTML on
   * the UI thread. Does nothing when the current layout has no ticker.
   */
  public void updateNewsticker() {
    final TextView ticker = (TextView) findViewById(R.id.TextViewNews);
    if (ticker == null) {
      return;
    }
    ticker.setOnClickListener(this);
    executeInBackground(() -> {
      try {
        final String newsticker = LatestNewsHolder.getInstance().get();
        runOnUiThread(() -> {
          String text = newsticker;
          // Only non-empty text is localized; an empty string is shown as it is.
          if (newsticker.length() > 0) {
            text = GUITools.getLocalizedMessageSubject(MainMenuActivity.this, newsticker);
          }
          ticker.setSelected(true);
          ticker.setMovementMethod(LinkMovementMethod.getInstance());
          ticker.setText(Html.fromHtml(text));
        });
      } catch (ConnectivityException e) {
        showConnectivityWarningUsingHandler();
      }
    });
  }

  /**
   * Fills the header with team name, emblem, flag, cash, power, health, morale, ICU count and
   * level or season, then the current page. It also handles pending intent commands, extension
   * messages and a one-time review prompt. It does nothing until a team is loaded.
   */
  @Override
  protected void updateUI() {
    if (team == null) {
      return;
    }

    handleIntentExtras();

    Intent intent = getIntent();
    // A "play_buddy" command registers a friendly match with the id extra (default 0) behind a
    // progress dialog, then opens the pre-match screen.
    if ("play_buddy".equals(intent.getStringExtra("command"))){
        final long userId = intent.getLongExtra("id", 0);
        DialogTools.doWithProgressDialog(this, getString(R.string.waitforserver), () -> { registerForFriendlyWithBuddy(userId); startActivity(new Intent(this, BeforeMatchActivity.class)); });
    }

    // A success message is just cleared; only failures are shown to the user.
    if (gameState.extensionActivationSuccess.length() > 0) {

      gameState.extensionActivationSuccess = "";

    }

    if (gameState.extensionActivationFailure.length() > 0) {
      String s = getResources().getString(R.string.extinstallfailure);
      // "$n" in the localized template is replaced by the failure text before the dialog is shown.
      s = s.replace("$n", gameState.extensionActivationFailure);
      DialogTools.showNewsInDialog(this, getResources().getString(R.string.extensions), s, 0, null);
      gameState.extensionActivationFailure = "";
    }


    TextView teamTextView = (TextView) findViewById(R.id.TextViewMainMenuYourTeam);
    GUITools.setTypefaceRegular(teamTextView, getAssets());
    teamTextView.setText(getMyTeamName());

    // Top-corner navigation defaults to on here and is never used in the Kng mode. It moves the
    // emblem left and shows a "more" menu instead of the logo button.
    if (getBooleanSetting("TOP_CORNER_NAVIGATION", true) && !isKng()) {
        EmblemView emblemLeft = (EmblemView) findViewById(R.id.emblemLeft);
        initEmblemWithTeam(team, emblemLeft, true);
        vanishView(R.id.emblem);
        showView(R.id.emblemLeft);
        vanishView(R.id.ImageViewLogo);
        showView(R.id.moreMenu);
        findViewById(R.id.moreMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEventListener().notifyAnyUserAction();
                DialogTools.showMainMenuPopup(MainMenuActivity.this);
            }
        });
    } else {
        EmblemView emblem = (EmblemView) findViewById(R.id.emblem);
        initEmblemWithTeam(team, emblem, true);
        vanishView(R.id.emblemLeft);
        showView(R.id.emblem);

        // In the Kng mode the logo turns into an exit button whose dialog offers going to the main
        // menu or, after a second confirmation, starting over. Otherwise it opens the credits.
        if ( isKng() ) {
            ( (ImageView) findViewById(R.id.ImageViewLogo)).setImageResource(R.drawable.exit);
        }
        showView(R.id.ImageViewLogo);
        vanishView(R.id.moreMenu);
        findViewById(R.id.ImageViewLogo).setOnClickListener((v) -> {
          if (isKng()) {
            DialogTools.showExitDialog(MainMenuActivity.this, team.getScenario(), (v2) -> gotoMainMenu(), (v2) -> DialogTools.showYesNoDialog(MainMenuActivity.this, getString(R.string.start_over_warning), new View.OnClickListener(){

                  @Override
                  public void onClick(View v) {
                    startOver();
                  }}, null));
          } else {
            DialogTools.showCreditsDialog(MainMenuActivity.this);
          }
        });
    }

    final String countryCode = team.get("countryCode");
    if (countryCode != null) {
      // The country code is looked up as a drawable name; getIdentifier returns 0 when no such
      // flag exists, so no flag is set in that case.
      int flagId = getResources().getIdentifier(countryCode, "drawable", "de.elvevio.android.kickitout");
      if (flagId > 0) {
        final ImageView flag = (ImageView) findViewById(R.id.ImageViewFlag);
        if (flag != null) {
          flag.setImageResource(flagId);
        }
      }
    }

    fillTextView(R.id.TextViewVersionInfo, getClientVersionName());

    if (KickItOutApplication.getInstance().isDebugVersion()) {
      bindAnimatedButton(findViewById(R.id.TextViewVersionInfo), () -> sendPing());
    }

    TextView tempTextView = (TextView) findViewById(R.id.TextViewMainMenuCash);
    tempTextView.setText(GUITools.formatPrice(team.getCash()));
    // Cash is drawn in red while the inventory reports a debt.
    tempTextView.setTextColor(CachedInventory.getInstance().hasDebt() ? getResources().getColor(R.color.kio_health_red) : GUITools.KIO_TEXTCOLOR_INT);

    ImageView iv2 = (ImageView) findViewById(R.id.years);
    initImageViewWithYears(team.calcYearsInGame(), iv2);

    tempTextView = (TextView) findViewById(R.id.TextViewMainMenuPower);
    tempTextView.setText(Integer.toString(MyPlayersHolder.getInstance().calcTeamQ()));

    tempTextView = (TextView) findViewById(R.id.TextViewMainMenuEnergy);
    final ImageView ivHealthIndicator =  (ImageView) findViewById(R.id.health_indicator);
    // Average health is shown only when exactly 11 players are in the setup; any other count hides
    // the number and shows the incomplete-setup image.
    if (MyPlayersHolder.getInstance().countSetupPlayers() == 11) {
        int teamHealth = MyPlayersHolder.getInstance().calcSetupPlayersAverageHealth();
        tempTextView.setText(Integer.toString(teamHealth));
        tempTextView.setVisibility(View.VISIBLE);
        GUITools.fillHealthIndicator(ivHealthIndicator , teamHealth);
    } else {
        tempTextView.setVisibility(View.GONE);
        ivHealthIndicator.setImageResource(R.drawable.setup_incomplete);
    }

    tempTextView = (TextView) findViewById(R.id.TextViewMainMenuMorale);
    // In the Kng mode morale shows as "morale/limit", where the limit is 11 minus the distinct
    // personalities; morale 5 with 3 personalities gives "5/8".
    tempTextView.setText(isKng() ? String.format("%d/%d", team.getMorale(), 11-MyPlayersHolder.getInstance().countDistinctPersonalities()) : String.format("%d", team.getMorale()) );

    tempTextView = (TextView) findViewById(R.id.TextViewMainMenuIcu);
    tempTextView.setText(Integer.toString(icu));

    tempTextView.setOnClickListener(this);

    if (isKng()) {
        tempTextView = (TextView) findViewById(R.id.season);
        tempTextView.setText( getString(R.string.season)+" "+team.getSeason());
        tempTextView.setVisibility(View.VISIBLE);

        tempTextView = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
        // The subtitle joins the scenario name and the current league name with a middle dot,
        // leaving the name empty when there is no league.
        Tournament t = TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.LEAGUE);
        String tName = "";
        if (t != null) {
            tName = t.getName();
        }
        tempTextView.setText(getString(this.getCurrentScenario().getStrResId()) + " \u00B7 " + tName);
    } else {

      // Outside the Kng mode the level, prestige toward the next level and the level-up progress
      // are shown, and all three open the level dialog on tap.
      tempTextView = (TextView) findViewById(R.id.TextViewMainMenuLevel);
      tempTextView.setText(Integer.toString(team.calcLevel()));
      tempTextView.setOnClickListener(this);
      tempTextView = (TextView) findViewById(R.id.TextViewMainMenuPrestige);
      tempTextView.setText( getString(R.string.level) + ": " + Integer.toString(team.calcLevel()) + " (" + GUITools.formatPrice(team.getPrestige()) + "/" + GUITools.formatPrice(team.calcPrestigeForNextLevel()) + " " + getString(R.string.prestige) + ")");
      tempTextView.setOnClickListener(this);
      ProgressBar pb = (ProgressBar) findViewById(R.id.LevelupProgress);
      // The progress value is read as a percentage, since the bar's maximum is 100.
      pb.setProgress(team.calcNextLevelProgress());
      pb.setMax(100);
      pb.setOnClickListener(this);
    }
    updateOnlineStatus();

    updateUICurrentPage();

    // rate app dialog?
    if ((team.getMatches() >= 100) && (team.getMatches() < 1000) && !getBooleanSetting("pleaseRateShown10")) {
      // Only between 100 and 999 played matches, and only once: the flag is set right after the
      // review flow is requested, whatever its outcome.
      final ReviewManager manager = ReviewManagerFactory.create(this);
      Task<ReviewInfo> request = manager.requestReviewFlow();
      request.addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          // We can get the ReviewInfo object
          ReviewInfo reviewInfo = task.getResult();
          Task<Void> flow = manager.launchReviewFlow(MainMenuActivity.this, reviewInfo);
          flow.addOnCompleteListener(task2 -> {
          // The flow has finished. The API does not indicate whether the user
          // reviewed or not, or even whether the review dialog was shown. Thus, no
          // matter the result, we continue our app flow.
          });
        } else {
          // There was some problem, continue regardless of the result.
        }
      });

      setBooleanSetting("pleaseRateShown10", true);
    }

    // On screens at most 480 px high the main scroll view is moved down by 100 density-scaled
    // pixels.
    if (getResources().getDisplayMetrics().heightPixels <= 480) {
      final ScrollView sv = (ScrollView) findViewById(R.id.ScrollViewMain);
      if (sv != null) {
        sv.scrollBy(0,Math.round(100.0f * scale));
      }
    }

    // The base class update runs after all fields of this screen are filled.
    super.updateUI();
  }

}
