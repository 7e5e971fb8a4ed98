/*
 * Shared base for the game's screens. It ties the Android lifecycle to a background loop per
 * screen and to the event message queue, and gives subclasses blocking and asynchronous wrappers
 * around the CSV web services. onResume subscribes the screen to the queue, starts the loop thread
 * and calls updateAsync. onPause clears the subscription and the resumed flag, so the loop ends at
 * its next check. Server calls that act for the team pass the login token from LoginTokenProvider;
 * after a successful change they expire or refresh the shared singleton caches (MyTeamHolder,
 * MyPlayersHolder, CachedInventory and others) so later reads fetch new data. Device settings live
 * in one SharedPreferences file under fixed keys.
 */
package de.elvevio.android.kickitout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.elvevio.android.kickitout.dialog.OfferForPlayerDialog;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.CoachActionsHolder;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventListener;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameManager;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.game.TableHolder;
import de.elvevio.android.kickitout.game.TeamInfoManager;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentFilter;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Stadium;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.SpecialistRating;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;
import de.elvevio.android.kickitout.ui.AchievementViewProvider;
import de.elvevio.android.kickitout.ui.MatchResultViewProvider;
import de.elvevio.android.kickitout.ui.NewsViewProvider;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.ui.ViewProvider;
import de.elvevio.android.kickitout.ui.TutorialOverlay;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.storage.SelectionStoragePaper;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.TutorialManager;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Base of every screen. While a screen is resumed, a background loop calls regularJob() about once
 * a second and delivers the EventMessageQueue's messages to onNotificationMessage on the UI thread.
 * updateAsync() loads the team, runs update() in the background, and update() ends with updateUI()
 * on the UI thread. It also holds the settings helpers, the team and tournament state, and the
 * server calls that several screens share.
 */
public class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "KiO";
	/**
	 * The loop runs regularJob about once a second.
	 */
	private static final int REGULAR_JOB_INTERVAL_MS = 1000;

	/**
	 * The own team as last loaded. onCreate takes it from MyTeamHolder's cache, so it may be null
	 * until loadTeam or getTeam finds one; clearInternalTeamData sets it back to null.
	 */
	protected Team team;
	/**
	 * Process-wide singletons: every screen shares the same current match and tournament, so what
	 * one screen sets here is what the next one reads.
	 */
	protected GameState gameState = GameState.getInstance();
	protected TournamentState tournamentState = TournamentState.getInstance();
	protected BasePaymentManager paymentManager;
	/**
	 * Filled by getExtensionInfos with the server's last answer.
	 */
	protected List<ExtensionInfo> extensionInfos;
	/**
	 * The infos shown one at a time in the news box by updateTeamInfos; currentTeamInfoIndex picks
	 * the one on screen.
	 */
	protected List<TeamInfo> teamInfos = new ArrayList<>();
	protected Clan myClan;
	protected Random rnd = new Random();
	protected View root;
	/**
	 * Display density read in onCreate; scale(dp) multiplies by it, so at 2.0 a size of 16 dp
	 * becomes 32 px.
	 */
	protected float scale;
	/**
	 * Bound to the main looper, so whatever is posted to it runs on the UI thread; delayMessage
	 * and the face loader use it.
	 */
	Handler handlerB = new Handler(Looper.getMainLooper());
	protected FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * True between onResume and onPause; the background loop ends when it reads false.
	 */
	private boolean resumed;
	/**
	 * The loop thread started last. startRegularJobs checks isAlive on it, so a quick pause and
	 * resume while the old loop sleeps does not start a second loop.
	 */
	private Thread regularJobThread;
	/**
	 * Set by an open chat dialog; while it is null, handleNewChatMessage drops the notice.
	 */
	private OnChatMessageListener onChatMessageListener;
	/**
	 * The overlay on screen, or null; it is kept so onPause can hide it and handleTutorial does
	 * not open a second one.
	 */
	private TutorialOverlay tutorialOverlay;
	/**
	 * Opened lazily by getSelectionStorage and closed in onDestroy.
	 */
	private ISelectionStorage selectionStorage;
	/**
	 * Index into teamInfos; updateTeamInfos clamps it and onSwitchedNews wraps it.
	 */
	private int currentTeamInfoIndex;

	/**
	 * Receives the count of a new chat message while a chat dialog is open.
	 */
	public interface OnChatMessageListener {
		void onChatMessage(int count);
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scale = getResources().getDisplayMetrics().density;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Only the cached team is read here, with no server call on the UI thread; the updateAsync
		// in onResume loads the current one.
		team = MyTeamHolder.getInstance().getCachedTeam();
		// the screens use it directly; each prepares the store connection when it needs one
		paymentManager = new PaymentManager(this);
		assignTextColors();
	}

	/** GUITools' text colours, while 0 (a design change resets them), from the current design's colours */
	public void assignTextColors() {
		if (GUITools.KIO_TEXTCOLOR_INT != 0) return;
		boolean old = GUITools.oldDesign();
		// Normal text and button text get one shared colour. The old design uses the dark text
		// with a green highlight, the new one the default text with a blue highlight.
		GUITools.KIO_TEXTCOLOR_INT = GUITools.KIO_TEXTCOLOR_BUTTON_INT = getResources().getColor(old ? R.color.kio_text_dark : R.color.kio_text);
		GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT = getResources().getColor(old ? R.color.kio_green : R.color.kio_newblue);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The first child of the content frame is the root of the inflated layout; handleTutorial
		// passes it to TutorialOverlay. Only this overload of setContentView sets root.
		root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		GUITools.setTypefaceByTag(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the loop starts: the thread from startRegularJobs leaves its loop at once if
		// resumed is false.
		resumed = true;
		// Messages go straight to this screen while it is in front; those queued meanwhile
		// are delivered by the loop.
		EventMessageQueue.getInstance().setSubscriber(message -> {
			runOnUiThread(() -> onNotificationMessage(message));
			return true;
		});
		// ensureActive is requested only when a login token exists; on the start screen, before
		// registration or login, the token is empty.
		if (LoginTokenProvider.get().length() > 0) {
			KickItOutApplication.getInstance().getEventListener().ensureActive();
		}
		// Started after the subscriber is set, so messages left in the queue by another screen are
		// polled and shown here.
		startRegularJobs();
		// Every resume reloads the team and redraws the screen through update and updateUI.
		updateAsync();
	}

	@Override
	protected void onPause() {
		// Cleared first, so the loop stops at its next check, at most about one sleep interval
		// later.
		resumed = false;
		// With no subscriber, new messages stay in the queue until the loop of the next resumed
		// screen polls them.
		if (EventMessageQueue.getInstance().getSubscriber() != null) {
			EventMessageQueue.getInstance().setSubscriber(null);
		}
		// The overlay is dropped without calling doTutorialProgress, unlike hideTutorialOverlay,
		// so no tutorial progress is counted for it.
		if (tutorialOverlay != null) {
			tutorialOverlay.hide();
			tutorialOverlay = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes the storage that getSelectionStorage opened.
		if (selectionStorage != null) {
			selectionStorage.close();
			selectionStorage = null;
		}
		if (paymentManager != null) {
			paymentManager.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press counts as user activity for the event listener, before the normal key
		// handling.
		getEventListener().notifyAnyUserAction();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A thread still alive from an earlier resume goes on serving this screen, because it rereads
	 * resumed on each pass, so no second thread is started.
	 */
	private void startRegularJobs() {
		if (regularJobThread != null && regularJobThread.isAlive()) return;
		regularJobThread = executeInBackground(() -> {
			// isFinishing also ends the loop when the screen is closing, even if onPause has not
			// run yet.
			while (resumed && !isFinishing()) {
				// The queue is drained first. Each message goes to the UI thread and the loop
				// polls again at once without sleeping, so regularJob runs only once the queue is
				// empty.
				final Message m = EventMessageQueue.getInstance().poll();
				if (m != null) {
					runOnUiThread(() -> onNotificationMessage(m));
					continue;
				}
				try {
					regularJob();
				} catch (ConnectivityException e) {
					Log.d(LOG_TAG, "regular job: " + e.getMessage());
				}
				try {
					Thread.sleep(REGULAR_JOB_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
	}

	/**
	 * Runs on the background loop about once a second while the screen is resumed.
	 */
	protected void regularJob() {
	}

	/**
	 * Loads in the background; subclasses load their data, then call super, which shows it with
	 * updateUI on the UI thread.
	 */
	protected void update() {
		// Posted rather than run directly, because update runs on the background thread from
		// updateAsync; a screen that is already finishing skips the redraw.
		runOnUiThread(() -> {
			if (!isFinishing()) updateUI();
		});
	}

	protected void updateUI() {
		// A subclass that overrides updateUI keeps the match icon and the tutorial only if it
		// calls super.
		updateCurrentMatchIcon();
		handleTutorial();
	}

	public void updateAsync() {
		// Each call starts a new thread, so two quick calls load and update in parallel, and their
		// updateUI calls may arrive in either order.
		executeInBackground(() -> {
			// loadTeam runs first, so update and updateUI see the team as MyTeamHolder now has it,
			// or the previous one if loading failed.
			loadTeam();
			update();
		});
	}

	protected void forceUpdate() {
		// The dialog's action opens the store page, then finishes this screen.
		DialogTools.showDialog(this, R.string.must_update, R.drawable.kio_logo, v -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KickItOutApplication.GOOGLE_PLAY_URI)));
			finish();
		});
	}

	/**
	 * Shared handling of the events that a screen does not handle itself.
	 */
	protected void onNotificationMessage(Message msg) {
		NotificationHandler.handleNotificationMessage(this, msg);
	}

	public void delayMessage(final Message msg, int ms) {
		// The post is not tied to this screen's lifecycle. It still enqueues after the screen
		// closes, and the queue passes the message on like any other.
		handlerB.postDelayed(() -> EventMessageQueue.getInstance().enqueue(msg), ms);
	}

	public void updateCurrentMatchIcon() {
		// Screens without an R.id.current_match view skip this.
		View icon = findViewById(R.id.current_match);
		if (icon != null) {
			// Shown only for a current match that is not yet played; no match, or a played one,
			// hides it with GONE.
			icon.setVisibility(gameState.getCurrentMatch() != null && !gameState.getCurrentMatch().isPlayed() ? View.VISIBLE : View.GONE);
		}
	}

	public void handleNewChatMessage(int buddyId) {
		// With no chat dialog registered the notice is dropped; the listener receives buddyId in
		// its count argument.
		if (onChatMessageListener != null) {
			onChatMessageListener.onChatMessage(buddyId);
		}
	}

	public void setOnChatMessageListener(OnChatMessageListener listener) {
		onChatMessageListener = listener;
	}

	/**
	 * Hook for subclasses. onItemClick calls it for ListView rows, and setListAdapter routes those
	 * rows to this screen.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Other AdapterView types are ignored here.
		if (parent instanceof ListView) {
			onListItemClick((ListView) parent, view, position, id);
		}
	}

	// ---------------------------------------------------------------- threads and views

	/**
	 * Starts the task on a new thread and returns it.
	 */
	public Thread executeInBackground(Runnable task) {
		// A plain thread per task, with no pool. Callers that keep the returned Thread can test
		// isAlive on it, as startRegularJobs does.
		Thread t = new Thread(task);
		t.start();
		return t;
	}

	public View.OnClickListener createAnimatedClickListener(Runnable r) {
		// Wraps r in the button-press animation through AnimatedClickListener.
		return new AnimatedClickListener(this, R.anim.buttonpress, r);
	}

	/**
	 * Plays the press animation on the parent of the clicked view, then runs r.
	 */
	public View.OnClickListener createAnimatedParentViewClickListener(final Runnable r) {
		return v -> {
			// A view whose parent is not a View, such as the top view of a window, plays the
			// animation on itself.
			View parent = v.getParent() instanceof View ? (View) v.getParent() : v;
			GUITools.playAnimationThenRun(this, parent, R.anim.buttonpress, r);
		};
	}

	/**
	 * Activates the entity with the option and value in the background; after runs on the UI thread
	 * when the server accepted it.
	 */
	public View.OnClickListener createAnimatedActivationListener(final InventoryEntity entity, final int opt, final String value,
			final boolean flag, final Runnable after) {
		// Two steps: the click's runnable only starts a thread, so the blocking server call never
		// runs on the UI thread.
		return createAnimatedClickListener(() -> executeInBackground(() -> {
			int result = activateInventoryEntity(entity, opt, flag, value);
			// Zero or less covers both a refused activation and a connection failure, which
			// activateInventoryEntity turns into 0 after showing its own connectivity warning; the
			// user then sees both warnings.
			if (result > 0) {
				// activateInventoryEntity has expired the cached team, so this loadTeam fetches
				// the changed team before after runs.
				loadTeam();
				if (after != null) runOnUiThread(after);
			} else {
				runOnUiThread(() -> DialogTools.showWarning(this, getString(R.string.problem)));
			}
		}));
	}

	public void bindAnimatedButton(int viewId, final Class<? extends Activity> activityClass) {
		// Each click starts a new instance of the screen; no intent flags are set.
		bindAnimatedButton(findViewById(viewId), () -> startActivity(new Intent(this, activityClass)));
	}

	public void bindAnimatedButton(int viewId, Runnable r) {
		bindAnimatedButton(findViewById(viewId), r);
	}

	public void bindAnimatedButton(View v, Runnable r) {
		// A missing view is ignored, so layouts may lack some buttons.
		if (v != null) v.setOnClickListener(createAnimatedClickListener(r));
	}

	public void bindActivity(View v, final Class<?> activityClass) {
		bindAnimatedButton(v, () -> startActivity(new Intent(this, activityClass)));
	}

	public void bindClick(View v, final Runnable r) {
		// A plain click, without animation.
		if (v != null) v.setOnClickListener(view -> r.run());
	}

	public void bindButton(int viewId, View.OnClickListener listener) {
		View v = findViewById(viewId);
		// The listener is wrapped in AnimatedButtonListener; an id that the layout lacks is
		// ignored.
		if (v != null) v.setOnClickListener(new AnimatedButtonListener(this, listener));
	}

	public void prepareAndBindButton(int viewId, View.OnClickListener listener) {
		View v = findViewById(viewId);
		if (v == null) return;
		// Only TextViews get the font (a Button is a TextView); the listener is set as given,
		// without animation.
		if (v instanceof TextView) GUITools.setTypeface((TextView) v, getAssets());
		v.setOnClickListener(listener);
	}

	public void fillTextView(int viewId, CharSequence text) {
		fillTextView(findViewById(viewId), text);
	}

	public void fillTextView(View v, CharSequence text) {
		// instanceof is false for null, so a missing view or one that is not a TextView is skipped
		// without an error.
		if (v instanceof TextView) ((TextView) v).setText(text);
	}

	/**
	 * Unlike fillTextView, the vanish, hide and show helpers ignore ids missing from the layout.
	 */
	public void showView(int viewId) {
		View v = findViewById(viewId);
		if (v != null) v.setVisibility(View.VISIBLE);
	}

	public void hideView(int viewId) {
		View v = findViewById(viewId);
		// INVISIBLE keeps the view's space in the layout; the GONE used by vanishView gives it up.
		if (v != null) v.setVisibility(View.INVISIBLE);
	}

	public void vanishView(int viewId) {
		View v = findViewById(viewId);
		if (v != null) v.setVisibility(View.GONE);
	}

	public void disableButton(View button) {
		if (button == null) return;
		// The button is disabled and its listener removed, so enabling it again does not bring
		// back the old click action.
		button.setEnabled(false);
		button.setOnClickListener(null);
	}

	public int scale(float dp) {
		// Rounded to the nearest pixel: at density 1.5, 15 dp gives 22.5, which is returned as 23.
		return Math.round(scale * dp);
	}

	/**
	 * Returns null when the layout has no R.id.list.
	 */
	public ListView setListAdapter(ListAdapter adapter) {
		ListView lv = (ListView) findViewById(R.id.list);
		if (lv != null) {
			lv.setAdapter(adapter);
			// This screen becomes the item listener, so row clicks reach onListItemClick through
			// onItemClick.
			lv.setOnItemClickListener(this);
		} else {
			// The adapter is not kept anywhere when the list is missing, and the caller gets null.
			Log.e(LOG_TAG, "no list found for activity " + getClass().getName());
		}
		return lv;
	}

	public void showUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void showFireworksToast() {
		DialogTools.showFireworksToast(this);
	}

	/**
	 * Callable from any thread; the tablet shows the warning in its event box instead.
	 */
	public void showConnectivityWarningUsingHandler() {
		KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
	}

	/**
	 * The help text of this screen: string "help_" plus the class name without "Activity",
	 * lower case; "" when there is none.
	 */
	public String getHelpText() {
		// The class name loses "Activity" and is lower-cased with Locale.ENGLISH, so the key does
		// not depend on the device language: ShopActivity looks up help_shop.
		return getStringDef("help_" + getClass().getSimpleName().replace("Activity", "").toLowerCase(Locale.ENGLISH), "");
	}

	public void showHelp(String text) {
		// Null or empty text shows nothing, which is the case when getHelpText finds no help.
		if (text != null && text.length() > 0) DialogTools.showSecretaryDialog(this, getString(R.string.help), text);
	}

	public TutorialManager getTutorialManager() {
		return TutorialManager.getInstance(getApplicationContext());
	}

	/**
	 * The tutorial is on unless the preference is stored as false. A tutorial with a target button
	 * points at it with an overlay; one without opens the tutorial dialog.
	 */
	private void handleTutorial() {
		// A screen with no team yet, such as the start screen before login, never shows a
		// tutorial; an overlay that is already up blocks a second one.
		if (!getBooleanSetting("SHOW_TUTORIAL", true) || tutorialOverlay != null || getTeam() == null) return;
		int resId = getTutorialManager().getNextTutorialResourceIdForActivity(this);
		// A resource id of 0 means no tutorial step is due for this screen.
		if (resId == 0) return;
		int targetId = getTutorialManager().getNextTutorialTargetButtonIdForActivity(this);
		// A target id that the layout lacks falls back to the dialog, as a target id of 0 does.
		View target = targetId != 0 ? findViewById(targetId) : null;
		if (target != null) {
			tutorialOverlay = new TutorialOverlay(this, getString(resId), root, target);
			tutorialOverlay.show();
		} else {
			// The dialog path stores no overlay, so hideTutorialOverlay has nothing to count for
			// it.
			DialogTools.showTutorialDialog(this, resId);
		}
	}

	public void hideTutorialOverlay() {
		if (tutorialOverlay != null) {
			tutorialOverlay.hide();
			tutorialOverlay = null;
			// Progress advances only when an overlay was actually up, so repeated calls count
			// once.
			getTutorialManager().doTutorialProgress();
		}
	}

	// ---------------------------------------------------------------- resources and images

	/**
	 * The string resource of that name, or the name itself when there is none.
	 */
	public String getString(String resourceName) {
		// Lookup by name: fillPersonalitiesInfo relies on it, so a personality without a resource
		// shows its key.
		return getStringDef(resourceName, resourceName);
	}

	public String getStringDef(String resourceName, String def) {
		// getIdentifier returns 0 for an unknown name, and that case yields def instead of a
		// Resources.NotFoundException.
		int id = getResources().getIdentifier(resourceName, "string", getPackageName());
		return id == 0 ? def : getString(id);
	}

	public Drawable getDrawable(String name) {
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		// An unknown name gives null, not an exception; initImageViewWithYears relies on this to
		// step down.
		return id == 0 ? null : getResources().getDrawable(id);
	}

	/**
	 * A drawable resource of that name, else the server image of that name once downloaded; the
	 * listener is told when the download is done.
	 */
	public Drawable getDrawable(String name, ImageDownloader.ImageLoaderListener listener) {
		return ViewProvider.getDrawable(name, listener);
	}

	public BitmapDrawable getBitmapDrawable(String name) {
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id == 0) return null;
		// Decoded at full size, unlike decodeSampledBitmapFromResource; null when decoding fails.
		Bitmap b = BitmapFactory.decodeResource(getResources(), id);
		return b == null ? null : new BitmapDrawable(getResources(), b);
	}

	public void loadBitmapAsync(final int resId, final ImageView iv) {
		executeInBackground(() -> {
			// Decoding runs on a background thread, so a large image does not hold up the UI; only
			// setImageBitmap runs on the UI thread.
			final Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
			runOnUiThread(() -> iv.setImageBitmap(b));
		});
	}

	/**
	 * Two passes: the first reads only the size, and the sample factor is the largest power of two
	 * that keeps both sides at or above the requested size. For 1000x800 at 200x200 the factor
	 * goes to 2 (500x400), then 4 (250x200); 8 would give a width of 125, below 200, so 4 is used
	 * and the bitmap is about 250x200.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the call fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		// Reset before the second pass, which decodes the pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public Drawable getTrophyDrawable(Tournament tournament) {
		return getTrophyDrawable(tournament.getTrophyName());
	}

	public Drawable getTrophyDrawable(String icon) {
		return ViewProvider.getTrophyDrawable(icon);
	}

	/**
	 * One ring per year in the game, up to the largest "years_" image.
	 */
	public void initImageViewWithYears(int years, ImageView iv) {
		// Steps down from years to 1 until a years_ image exists. With years_1 to years_5 present,
		// 7 years tries years_7 and years_6, then shows years_5; 0 years or fewer hides the view.
		Drawable d = null;
		for (int y = years; y > 0 && d == null; y--) {
			d = getDrawable("years_" + y);
		}
		if (d == null) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setImageDrawable(d);
			iv.setVisibility(View.VISIBLE);
		}
	}

	public void fillImageViewWithPlayerFaceAsync(ImageView iv, Player p) {
		// Own players take the colours of the loaded team; other players only those of a team in
		// TeamsCache, with no server call, and a team not in the cache gives white for both
		// colours.
		Team t = p.getTeamId() == getTeam().getId() ? getTeam() : TeamsCache.getInstance().getCachedTeam(p.getTeamId());
		String c1 = t != null ? t.get("color1") : "white";
		String c2 = t != null ? t.get("color2") : "white";
		FaceBitmapProducer.fillFaceAsyncMini(this, iv, handlerB, p.getId(), p.getFace(), c1, c2);
	}

	public void initEmblemWithTeam(Team team, EmblemView emblem, boolean isAlly) {
		// Does nothing for a null team or emblem; the emblem loads its image for the team id by
		// itself.
		if (team == null || emblem == null) return;
		emblem.loadEmblemForTeamAsync(team.getId());
	}

	/**
	 * The text as a black-and-white QR code; null if it can't be encoded.
	 */
	public Bitmap generateBarCode(String text) {
		// The bitmap is 200 by 200 pixels, the same size that is asked of the encoder, so matrix
		// and bitmap line up pixel for pixel.
		final int size = 200;
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			// A WriterException, for example text too long for a QR code, is logged and null is
			// returned.
			Log.w(LOG_TAG, "could not encode QR code: " + e);
			return null;
		}
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// One setPixel per point, 40,000 calls for 200x200: set points black, all others white.
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				b.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		return b;
	}

	public void showWonMatchDialog(MatchResultViewProvider vp) {
		// The text gives the prestige label with +N, a middle dot, then the formatted payout from
		// the match result.
		DialogTools.showRewardDialog(this, R.string.matchwon,
				getString(R.string.prestige) + " +" + vp.getPrestige() + " \u00b7 " + GUITools.formatPrice(vp.getPayout()));
	}

	// ---------------------------------------------------------------- settings

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; every setting helper here reads and writes this one file.
		return getSharedPreferences(KickItOutApplication.PREFS_NAME, 0);
	}

	public boolean getBooleanSetting(String key) {
		// Missing keys read as false; handleTutorial reads SHOW_TUTORIAL with true as its default
		// instead.
		return getBooleanSetting(key, false);
	}

	public boolean getBooleanSetting(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public void setBooleanSetting(String key, boolean value) {
		// apply writes to disk later but updates the in-memory values at once, so a read right
		// after sees the new value.
		prefs().edit().putBoolean(key, value).apply();
	}

	public int getIntSetting(String key) {
		// Missing int keys read as 0.
		return getIntSettingDefault(key, 0);
	}

	public int getIntSettingDefault(String key, int def) {
		return prefs().getInt(key, def);
	}

	public void setIntSetting(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public String getStringSetting(String key, String def) {
		return prefs().getString(key, def);
	}

	public void setStringSetting(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	/**
	 * These helpers take the SharedPreferences from the caller, which need not be the file that
	 * prefs() opens.
	 */
	public int getMainScreenMode(SharedPreferences settings) {
		return settings.getInt("MAIN_SCREEN_MODE", 0);
	}

	public void saveMainScreenMode(SharedPreferences settings, int mode) {
		settings.edit().putInt("MAIN_SCREEN_MODE", mode).apply();
	}

	public int getMainScreenPage(SharedPreferences settings) {
		return settings.getInt("MAIN_SCREEN_PAGE", 0);
	}

	public void saveMainScreenPage(SharedPreferences settings, int page) {
		settings.edit().putInt("MAIN_SCREEN_PAGE", page).apply();
	}

	public String getDefaultSort(SharedPreferences settings) {
		// A sort that was never saved reads as "pos".
		return settings.getString("DEFAULT_SORT", "pos");
	}

	public void saveDefaultSort(SharedPreferences settings, String sort) {
		settings.edit().putString("DEFAULT_SORT", sort).apply();
	}

	public boolean withSound() {
		// Reading goes through the application, while setWithSound writes the SOUND key in this
		// file.
		return KickItOutApplication.getInstance().withSound();
	}

	public void setWithSound(boolean withSound) {
		setBooleanSetting("SOUND", withSound);
	}

	/**
	 * Fields are stored under the prefix, so the transfer list ("") and the scout ("scout_") keep
	 * their own search; afterLoad becomes the params' onSearch, which the scout search dialog runs
	 * on "Go" (running it here would start a search, or warn, each time a screen opens).
	 */
	public void loadSearchParams(String prefix, PlayerSearchParams params, Runnable afterLoad) {
		SharedPreferences p = prefs();
		// Each field defaults to the value the params already hold, so a search that was never
		// saved keeps what the caller put in.
		params.minQ = p.getInt(prefix + "search_minQ", params.minQ);
		params.maxQ = p.getInt(prefix + "search_maxQ", params.maxQ);
		params.minAge = p.getInt(prefix + "search_minAge", params.minAge);
		params.maxAge = p.getInt(prefix + "search_maxAge", params.maxAge);
		// the scout searches one position: his dialog offers no "ANY"
		params.position = p.getString(prefix + "search_position", "scout_".equals(prefix) ? Settings.PLAYER_POSITIONS[0] : params.position);
		params.specialist = p.getString(prefix + "search_specialist", params.specialist);
		params.country = p.getString(prefix + "search_country", params.country);
		params.plussigns = p.getInt(prefix + "search_plussigns", params.plussigns);
		params.onSearch = afterLoad;
	}

	public void saveSearchParams(String prefix, PlayerSearchParams params) {
		// Writes the same prefixed keys that loadSearchParams reads, in one apply.
		prefs().edit()
				.putInt(prefix + "search_minQ", params.minQ)
				.putInt(prefix + "search_maxQ", params.maxQ)
				.putInt(prefix + "search_minAge", params.minAge)
				.putInt(prefix + "search_maxAge", params.maxAge)
				.putString(prefix + "search_position", params.position)
				.putString(prefix + "search_specialist", params.specialist)
				.putString(prefix + "search_country", params.country)
				.putInt(prefix + "search_plussigns", params.plussigns)
				.apply();
	}

	/**
	 * Server-side team setting; true when the server answered "ok".
	 */
	public boolean saveTeamSetting(String key, String value) {
		try {
			// equalsIgnoreCase is false for a null answer, so only "ok" in any case counts; a
			// connection failure warns and returns false.
			return "ok".equalsIgnoreCase(TeamCsvWebservice.getInstance().saveTeamSetting(LoginTokenProvider.get(), key, value));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return false;
		}
	}

	/** keeps the e-mail address as the team's and sends the password to it */
	public boolean registerEmailAddress(String email) {
		// The same request as resendPassword, but with the token and the e-mail set and no team
		// name.
		return "ok".equalsIgnoreCase(TeamCsvWebservice.getInstance().sendPasswordToEmail(LoginTokenProvider.get(), email, ""));
	}

	// ---------------------------------------------------------------- platform and mode

	/**
	 * The season-mode game flavour ("kng") instead of the standard game ("kio").
	 */
	public boolean isKng() {
		return "kng".equals(BuildConfig.FLAVOR_game);
	}

	public boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	public boolean isWinter() {
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// Calendar months are 0-based constants. December, January and February count as winter,
		// in the device's default time zone.
		return month == Calendar.DECEMBER || month == Calendar.JANUARY || month == Calendar.FEBRUARY;
	}

	public boolean isGoogle() {
		return getResources().getBoolean(R.bool.google);
	}

	public boolean isAmazon() {
		return getResources().getBoolean(R.bool.amazon);
	}

	public boolean isSamsung() {
		return getResources().getBoolean(R.bool.samsung);
	}

	public boolean isPackageInstalled(String packageName) {
		try {
			// Flags 0: only whether the package exists matters, and NameNotFoundException means it
			// is not installed.
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getClientVersionName() {
		return KickItOutApplication.getInstance().getClientVersionName();
	}

	/**
	 * ICU (the premium currency) belongs to the career; the other scenarios play without it.
	 */
	public boolean currentScenarioAllowsIcu() {
		Scenario s = getCurrentScenario();
		// A null scenario counts as career; getCurrentScenario returns null only when
		// Settings.SCENARIOS is empty.
		return s == null || "career".equals(s.getId());
	}

	/**
	 * New teams see the basic screens only, until their tenth match.
	 */
	public boolean hideAdvancedFeatures() {
		// No team yet counts as not new. At 9 matches the advanced features are hidden; from 10 on
		// they are shown.
		return getTeam() != null && getTeam().getMatches() < 10;
	}

	/**
	 * Only the career goes on into a new season; a scenario ends with its season.
	 */
	public boolean allowsSeasonChange() {
		Scenario s = getCurrentScenario();
		// The same test as currentScenarioAllowsIcu: null or career.
		return s == null || "career".equals(s.getId());
	}

	// ---------------------------------------------------------------- events and state

	public EventListener getEventListener() {
		return KickItOutApplication.getInstance().getEventListener();
	}

	/**
	 * Polls the server's events now, off the UI thread.
	 */
	public void pollAndHandleEventsNow() {
		// On the main thread the poll moves to a new thread, so the UI thread never waits for it.
		// Any other thread runs it inline and waits; updateTeamInfosAsync relies on this to gather
		// the infos after the poll.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			executeInBackground(() -> getEventListener().pollAndHandleEventsNow());
		} else {
			getEventListener().pollAndHandleEventsNow();
		}
	}

	public GameState getGameState() {
		return gameState;
	}

	public TournamentState getTournamentState() {
		return tournamentState;
	}

	public BasePaymentManager getPaymentManager() {
		return paymentManager;
	}

	/**
	 * Sends a ping event to this team through the server; its round trip is shown when it
	 * comes back.
	 */
	public void sendPing() {
		// Marked before the request, so the measured round trip includes sending.
		NotificationHandler.notifyLastSentPing();
		executeInBackground(() -> {
			try {
				TeamCsvWebservice.getInstance().ping(LoginTokenProvider.get());
				// Polled at once, inline on this thread, so the ping event is picked up without
				// waiting for the next poll.
				pollAndHandleEventsNow();
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	/**
	 * Acts on the links that UriReceiverActivity hands to the main screen: "buddy" (a team id from
	 * a scanned code: ask whether to invite that team as buddy) and "activate" (a promotion code).
	 * Each is handled once.
	 */
	public void handleIntentExtras() {
		final Intent intent = getIntent();
		final String buddy = intent.getStringExtra("buddy");
		final String code = intent.getStringExtra("activate");
		// Removed from the activity's own intent before any work starts, so a later call on the
		// same intent finds nothing.
		intent.removeExtra("buddy");
		intent.removeExtra("activate");
		if (buddy != null) {
			executeInBackground(() -> {
				try {
					// A non-numeric id throws NumberFormatException and is only logged, like a
					// connection failure; a team that is not found shows nothing.
					final Team t = getOtherTeam(Integer.parseInt(buddy.trim()));
					// The dialog's callback gets the team id, sends the invitation on another
					// thread, then shows the result in a toast with the team's name.
					if (t != null) runOnUiThread(() -> DialogTools.showFoundBuddyDialog(this, t, id -> executeInBackground(() -> {
						boolean ok = createNewBuddyInvitation(id);
						runOnUiThread(() -> DialogTools.showInfoToast(this, getString(ok ? R.string.okay : R.string.problem), t.getName()));
					})));
				} catch (NumberFormatException | ConnectivityException e) {
					Log.d(LOG_TAG, "no buddy from link " + buddy + ": " + e);
				}
			});
		}
		if (code != null) {
			executeInBackground(() -> {
				try {
					// activatePromocode answers above 0 on success; the toast shows the code
					// either way.
					final boolean ok = activatePromocode(code) > 0;
					runOnUiThread(() -> DialogTools.showInfoToast(this, getString(ok ? R.string.okay : R.string.problem), code));
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			});
		}
	}

	public void gotoMainMenu() {
		// Tablets open TabletActivity, phones MainMenuActivity.
		Intent intent = new Intent(this, isTablet() ? TabletActivity.class : MainMenuActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to the existing main menu instance and closes the
		// screens above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Forgets this team on the device and goes back to the start screen, where a new team can be
	 * registered.
	 */
	public void startOver() {
		// Local data goes first, then the token is emptied; with an empty token loadTeam returns
		// at once and onResume does not ask the event listener to stay active.
		clearInternalTeamData();
		LoginTokenProvider.saveLoginToken("");
		Intent intent = new Intent(this, KickitoutActivity.class);
		// NEW_TASK with CLEAR_TOP starts the start screen fresh, and finish closes this screen
		// too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	public void clearInternalTeamData() {
		// The holder is cleared, expired and its persisted copy removed, so the next team is not
		// taken from the old data.
		MyTeamHolder.getInstance().clear();
		MyTeamHolder.getInstance().expire();
		MyTeamHolder.getInstance().removePersisted();
		// An empty list is set rather than null, so code that loops over the squad finds no
		// players until it reloads.
		MyPlayersHolder.getInstance().setPlayers(new ArrayList<>());
		MyPlayersHolder.getInstance().expire();
		MessagesHolder.getInstance().reset();
		CurrentSetupHolder.clearCurrentSetup();
		gameState.setCurrentMatch(null);
		gameState.participatingInLeague = false;
		tournamentState.setCurrentTournament(null);
		// The screen's own copies go too; getTeam then reads the holder's cache again.
		team = null;
		myClan = null;
	}

	public void trackStart() {
		Log.i(LOG_TAG, "start " + getClientVersionName());
	}

	public void trackRegistration(String teamName) {
		Log.i(LOG_TAG, "registered team " + teamName);
	}

	public void sorryWeAreBanned(TeamBannedException e) {
		// The server's message is appended when there is one; closing the dialog finishes the
		// screen.
		DialogTools.showDialog(this, getString(R.string.banned) + (e.getMessage() != null ? " " + e.getMessage() : ""),
				R.drawable.kio_logo, v -> finish());
	}

	/**
	 * Shows the team info at the current index in the news box; a click opens the screen that
	 * the info is about, a swipe steps through the infos.
	 */
	public void updateTeamInfos() {
		View box = findViewById(R.id.infobox_mainnews);
		// Nothing is shown without infos or without the news box in this layout.
		if (teamInfos == null || teamInfos.isEmpty() || box == null) return;
		// The list may have shrunk since the index was set, so the index is clamped to the last
		// info: index 4 with 3 infos shows the info at index 2.
		if (currentTeamInfoIndex >= teamInfos.size()) currentTeamInfoIndex = teamInfos.size() - 1;
		TeamInfo info = teamInfos.get(currentTeamInfoIndex);
		// The last two arguments are flags: whether infos follow the current one, and whether
		// infos come before it.
		new NewsViewProvider(info.getObject(), info.getText(), info.getOpt(), new NewsViewProvider.NewsClickedListener() {
			@Override
			public void onNewsClicked(Object newsObject, long opt) {
				// Set by the branches below; null means the click opens no screen.
				Class<?> target = null;
				if (newsObject instanceof Player) {
					showPlayerDetail(((Player) newsObject).getId());
				} else if (newsObject instanceof KioNews) {
					DialogTools.showKioNewsDialog(BaseKickitoutActivity.this, (KioNews) newsObject);
				} else if (newsObject instanceof Special) {
					Special sp = (Special) newsObject;
					// A special that is not active at the moment does nothing on click.
					if (!sp.isCurrentlyActive()) return;
					// Special types are compared ignoring case; an unknown type opens nothing.
					if ("SHOPITEM_DISCOUNT_PERCENT".equalsIgnoreCase(sp.getType()) || "SHOPITEM_AVAILABILITY".equalsIgnoreCase(sp.getType())) {
						target = ShopActivity.class;
					} else if ("PACK_PURCHASE_REWARD".equalsIgnoreCase(sp.getType())) {
						target = GetPacksActivity.class;
					} else if ("SPECIAL_TOURNAMENT".equalsIgnoreCase(sp.getType())) {
						target = TournamentLoungeActivity.class;
					}
				} else if (newsObject instanceof Integer) {
					// An Integer news object is a drawable id, and the id picks the screen; for
					// buddy chat, opt holds the buddy's team id.
					int res = (Integer) newsObject;
					if (res == R.drawable.buddy_chat) {
						Team t = TeamsCache.getInstance().getCachedTeam(opt);
						// A buddy that is not in the cache opens the chat with an empty name;
						// there is no server call here.
						showBuddyChat(opt, t != null ? t.getName() : "");
					} else if (res == R.drawable.menuicon_messages) {
						target = MessagesActivity.class;
					} else if (res == R.drawable.menuicon_play_buddies) {
						target = FriendlyLounges2Activity.class;
					} else if (res == R.drawable.menuicon_play_tournament || res == R.drawable.menuicon_league) {
						target = TournamentActivity.class;
					} else if (res == R.drawable.kio_champion_trophy) {
						target = LeaguesActivity.class;
					} else if (res == R.drawable.coach_pullover) {
						target = InventoryActivity.class;
					} else if (res == R.drawable.get_ruby) {
						target = ShopActivity.class;
					} else if (res == R.drawable.secretary_xmas) {
						target = BuddyActivity.class;
					} else if (res == R.drawable.clans) {
						target = ClansActivity.class;
					}
				}
				if (target != null) startActivity(new Intent(BaseKickitoutActivity.this, target));
			}

			@Override
			public void onSwitchedNews(int step) {
				// Stepping back from the first info wraps to the last: with 3 infos, index 0 and
				// step -1 gives -1, then 2. Stepping past the end is clamped back to the last info
				// by updateTeamInfos.
				currentTeamInfoIndex += step;
				if (currentTeamInfoIndex < 0) currentTeamInfoIndex = teamInfos.size() - 1;
				updateTeamInfos();
			}
		}, this, currentTeamInfoIndex < teamInfos.size() - 1, currentTeamInfoIndex > 0).fillView(box);
	}

	/**
	 * Gathers the team infos in the background and hands them to the screen as an
	 * UPDATE_TEAM_INFOS message.
	 */
	public void updateTeamInfosAsync(final boolean reloadTeam, final boolean summaryOnly, final boolean pollEvents) {
		executeInBackground(() -> {
			try {
				// Expiring first makes loadTeam fetch a new team rather than return the cached
				// one.
				if (reloadTeam) {
					MyTeamHolder.getInstance().expire();
					loadTeam();
				}
				// This runs on a background thread, so the poll runs inline and finishes before
				// the infos are gathered.
				if (pollEvents) pollAndHandleEventsNow();
				// Without a team, for instance after a failed load, no message is sent.
				if (getTeam() == null) return;
				List<TeamInfo> infos = new TeamInfoManager(gameState, tournamentState, this).gatherTeamInfos(getTeam(), summaryOnly);
				// Delivered through the queue rather than set here, so the infos reach, on the UI
				// thread, whichever screen is resumed when gathering ends.
				EventMessageQueue.getInstance().enqueue(EventType.UPDATE_TEAM_INFOS, 0, infos);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public List<Special> loadSpecials() {
		try {
			return TeamCsvWebservice.getInstance().getSpecials(LoginTokenProvider.get());
		} catch (ConnectivityException e) {
			// A connection failure gives an empty list, with no warning.
			return new ArrayList<>();
		}
	}

	// ---------------------------------------------------------------- team, login, scenario

	public Team getTeam() {
		// Reads only MyTeamHolder's cache and never calls the server, so it can return null before
		// the first load.
		if (team == null) team = MyTeamHolder.getInstance().getCachedTeam();
		return team;
	}

	/**
	 * Blocking; reloads the team when its cache ran out. A connectivity failure keeps the old team
	 * and shows a warning.
	 */
	public void loadTeam() {
		// Without a login token, as on the start screen or after startOver, there is no team to
		// load.
		if (LoginTokenProvider.get().length() == 0) return;
		try {
			Team t = MyTeamHolder.getInstance().getTeam();
			// A null answer keeps the previous team and clan.
			if (t != null) {
				team = t;
				String clan = t.getClan();
				// A missing or empty clan id clears myClan; otherwise the clan is looked up in
				// ClansHolder.
				myClan = clan == null || clan.length() == 0 ? null : ClansHolder.getInstance().findClanById(clan);
			}
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		} catch (Exception e) {
			Log.w(LOG_TAG, "could not load team: " + e);
		}
	}

	public String getMyTeamName() {
		return getTeam() == null ? "" : getTeam().getName();
	}

	public Clan getMyClan() {
		return myClan;
	}

	public int getIcu() {
		// Counted from the cached inventory only; the count is current after an
		// updateInventoryFromServer call.
		return CachedInventory.getInstance().countInventoryEntityByType("ICU");
	}

	/**
	 * Blocking when the team is not cached yet.
	 */
	public Team getOtherTeam(int teamId) {
		// The own team needs no lookup. Otherwise the cache is tried, and only on a miss
		// getTeamNow, the blocking case, which should not run on the UI thread.
		if (getTeam() != null && teamId == getTeam().getId()) return getTeam();
		Team t = TeamsCache.getInstance().getCachedTeam(teamId);
		return t != null ? t : TeamsCache.getInstance().getTeamNow(teamId);
	}

	public Player getPlayer(long playerId) {
		// the own squad, read anew once an action (not for sale, an item used) expired it
		for (Player q : MyPlayersHolder.getInstance().getPlayers()) {
			if (q.getId() == playerId) return q;
		}
		// another team's player (transfer list, scout): PlayerDetail's foreign mode
		return PlayerCsvWebservice.getInstance().getPlayer((int) playerId);
	}

	public String getPlayerSpecialist(Player p) {
		// A PlayerViewProvider without a view is built only for its specialist text, using the own
		// team.
		return new PlayerViewProvider(this, getTeam(), p, null, false).getPlayerSpecialist();
	}

	public String getPlayerSpecialistAbbreviated(Player p) {
		return new PlayerViewProvider(this, getTeam(), p, null, false).getPlayerSpecialistAbbreviated();
	}

	/**
	 * Logs in on a background thread and starts over with the new team; a failure shows a warning.
	 */
	public void doLogin(final String name, final String password) {
		// The progress dialog runs the login off the UI thread; the answer is checked on the UI
		// thread.
		DialogTools.doWithProgressDialog(this, getString(R.string.waitforserver), () -> {
			final String token = GameManager.login(this, name.trim(), password);
			runOnUiThread(() -> {
				// Rejected: null, the text "null", an answer starting with "error", or one whose
				// trimmed length is not LOGIN_TOKEN_LENGTH.
				if (token == null || token.equals("null") || token.startsWith("error")
						|| token.trim().length() != KickItOutApplication.LOGIN_TOKEN_LENGTH) {
					DialogTools.showWarning(this, getString(R.string.problem));
				} else {
					// The old team's data is cleared before the new token is saved; the token is
					// then also kept as the career token.
					clearInternalTeamData();
					LoginTokenProvider.saveLoginToken(token.trim());
					saveTokenForScenario("career", token.trim());
					// A team that logs in already exists, so its tutorial is switched off.
					setBooleanSetting("SHOW_TUTORIAL", false);
					startActivity(new Intent(this, KickitoutActivity.class));
					finish();
				}
			});
		});
	}

	/**
	 * Asks the server to send the team's password to its stored email address.
	 */
	public boolean resendPassword(String teamName) {
		// The token and e-mail are empty; the trimmed team name is the only field that names the
		// team.
		return "ok".equalsIgnoreCase(TeamCsvWebservice.getInstance().sendPasswordToEmail("", "", teamName.trim()));
	}

	/**
	 * Registers the team in the background. A 24-character answer is the new login token: it is
	 * stored and the start screen opens. Otherwise the button is enabled again with a warning; a
	 * taken name also marks the name field.
	 */
	public void tryToRegister(final Button registerButton, final EditText teamNameEdit, final String teamName,
			final String colorTop, final String colorBottom, final String countryCode, final int difficulty,
			final String bonusCode, final String scenarioId, final String deviceId, final String oldTeamLoginToken) {
		// The device language, in lower case, is sent to the server along with the team.
		final String language = getResources().getConfiguration().locale.getLanguage().toLowerCase();
		DialogTools.doWithProgressDialog(this, getString(R.string.waitforserver), () -> {
			String result;
			try {
				// A null old token is sent as empty.
				result = TeamCsvWebservice.getInstance().registerTeam(teamName, colorTop, colorBottom, countryCode, language,
						deviceId, bonusCode, difficulty, scenarioId, oldTeamLoginToken == null ? "" : oldTeamLoginToken);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
				// After a connection failure the button is enabled again, so the user can retry.
				runOnUiThread(() -> registerButton.setEnabled(true));
				return;
			}
			// A null answer becomes empty, which fails the length test below.
			final String r = result == null ? "" : result.trim();
			runOnUiThread(() -> {
				// Accepted only at token length and when it does not start with "error" in any
				// case.
				if (r.length() == KickItOutApplication.LOGIN_TOKEN_LENGTH && !r.toLowerCase().startsWith("error")) {
					clearInternalTeamData();
					LoginTokenProvider.saveLoginToken(r);
					// A missing or empty scenario id means the career, the same default that
					// getCurrentScenario uses.
					saveTokenForScenario(scenarioId == null || scenarioId.length() == 0 ? "career" : scenarioId, r);
					trackRegistration(teamName);
					Intent intent = new Intent(this, KickitoutActivity.class);
					// FIRST_START marks this start as the first after registration, which
					// doLogin's start does not set.
					intent.putExtra("FIRST_START", true);
					startActivity(intent);
					finish();
				} else {
					registerButton.setEnabled(true);
					// TOOMANYTEAMS is compared exactly, after the trim. Every other answer counts
					// as a registration error and also marks the name field when one is given.
					if ("TOOMANYTEAMS".equals(r)) {
						DialogTools.showWarning(this, getString(R.string.registration_error_too_many_teams));
					} else {
						if (teamNameEdit != null) teamNameEdit.setError(getString(R.string.registration_error));
						DialogTools.showWarning(this, getString(R.string.registration_error));
					}
				}
			});
		});
	}

	/**
	 * The login token of this device's team in that scenario; null when it has none.
	 */
	public String getTokenForScenario(String scenarioId) {
		// Keys are SCENARIO_TOKEN_ plus the scenario id, one token per scenario on this device;
		// doLogin and tryToRegister write them.
		return getStringSetting("SCENARIO_TOKEN_" + scenarioId, null);
	}

	public void saveTokenForScenario(String scenarioId, String token) {
		setStringSetting("SCENARIO_TOKEN_" + scenarioId, token);
	}

	public Scenario getCurrentScenario() {
		String id = getTeam() == null ? null : getTeam().getScenario();
		// No team, or an empty scenario, means the career; an id not in Settings.SCENARIOS falls
		// back to the first scenario.
		if (id == null || id.length() == 0) id = "career";
		for (Scenario s : Settings.SCENARIOS) {
			if (s.getId().equals(id)) return s;
		}
		return Settings.SCENARIOS.length > 0 ? Settings.SCENARIOS[0] : null;
	}

	public int getScenarioScore(String scenarioId) {
		// 0 when nothing was saved; hasSolvedScenarioWithLevel treats any score above 0 as solved.
		return getIntSettingDefault("SCENARIO_SCORE_" + scenarioId, 0);
	}

	/**
	 * Keeps the best score of each scenario.
	 */
	public void saveScenarioScore(Scenario scenario, int score) {
		// Only a higher score overwrites: with 120 stored, a new 100 keeps 120 and a new 150 saves
		// 150. A null scenario is ignored.
		if (scenario != null && score > getScenarioScore(scenario.getId())) {
			setIntSetting("SCENARIO_SCORE_" + scenario.getId(), score);
		}
	}

	public boolean hasSolvedScenarioWithLevel(int level) {
		for (Scenario s : Settings.SCENARIOS) {
			if (s.getLevel() == level && getScenarioScore(s.getId()) > 0) return true;
		}
		return false;
	}

	/**
	 * True when the league is open to this team's country: an empty list means all countries.
	 */
	public boolean homeCountryFits(List<String> countries) {
		if (countries == null || countries.isEmpty()) return true;
		// Without a team the code is "", which only a list entry that trims to empty matches.
		String cc = getTeam() == null ? "" : getTeam().getCountryCode();
		for (String c : countries) {
			// Entries are trimmed and compared ignoring case, so " DE" matches a team code of
			// "de".
			if (c.trim().equalsIgnoreCase(cc)) return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- matches

	public Team getTeam1(Match m) {
		// These may block in getOtherTeam when a team is not in the cache.
		return getOtherTeam(m.getTeam1Id());
	}

	public Team getTeam2(Match m) {
		return getOtherTeam(m.getTeam2Id());
	}

	public String getTeam1Q(Match m) {
		Team t = getTeam1(m);
		// "?" stands for a team that could not be found.
		return t == null ? "?" : Integer.toString(t.getQ());
	}

	public String getTeam2Q(Match m) {
		Team t = getTeam2(m);
		return t == null ? "?" : Integer.toString(t.getQ());
	}

	public String getPairing(Match m) {
		Team t1 = getTeam1(m), t2 = getTeam2(m);
		// Gives "A - B", with "?" for a side that could not be found.
		return (t1 == null ? "?" : t1.getName()) + " - " + (t2 == null ? "?" : t2.getName());
	}

	public String getPairingInfo(Match m) {
		String info = getPairing(m);
		// A played match gets its score added, as in "A - B 3:1".
		return m.isPlayed() ? info + " " + m.getGoals1() + ":" + m.getGoals2() : info;
	}

	/**
	 * The first unplayed match of this team in the tournament, or null.
	 */
	public Match getMyNextMatch(Tournament t) {
		if (t == null || getTeam() == null) return null;
		// A blocking server read of the tournament's matches; the first unplayed one with the team
		// on either side is returned, in the server's order.
		List<Match> matches = getTournament(t.getId());
		if (matches == null) return null;
		for (Match m : matches) {
			if (!m.isPlayed() && (m.getTeam1Id() == getTeam().getId() || m.getTeam2Id() == getTeam().getId())) return m;
		}
		return null;
	}

	public List<Match> getNextLeagueMatches(int count) {
		List<Match> l = MatchCsvWebservice.getInstance().getNextLeagueMatches(LoginTokenProvider.get(), count);
		// A null answer becomes an empty list, so callers can loop over it.
		return l == null ? new ArrayList<>() : l;
	}

	public Match getWithEvents(long matchId) {
		return MatchCsvWebservice.getInstance().get(matchId, true, true);
	}

	/**
	 * Reloads the current match from the server and keeps it current.
	 */
	public Match updateCurrentMatch() {
		Match current = gameState.getCurrentMatch();
		if (current == null) return null;
		Match m = MatchCsvWebservice.getInstance().get(current.getId(), true, true);
		// A failed reload keeps the old current match but returns null to the caller.
		if (m != null) gameState.setCurrentMatch(m);
		return m;
	}

	/**
	 * Tells the server that the team is ready for its current match (a tournament's, or a friendly).
	 */
	public void notifyReadyForCurrentMatch(boolean async) {
		// Match and tournament are read at call time, so an async run uses the state from the
		// call, not from when the thread runs.
		final Match m = gameState.getCurrentMatch();
		final Tournament t = tournamentState.getCurrentTournament();
		// Without a current match there is nothing to declare ready.
		if (m == null) return;
		Runnable r = () -> {
			try {
				// A current tournament takes precedence and is declared ready by its id; otherwise
				// the match itself is declared ready.
				Match ready = t != null ? TournamentCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), t.getId())
						: MatchCsvWebservice.getInstance().notifyReady(LoginTokenProvider.get(), m.getId(), true);
				// Recorded even when the server returned no match; the current match is replaced
				// only by an answer that is not null.
				gameState.notifyDeclaredReady(m.getId());
				if (ready != null) gameState.setCurrentMatch(ready);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		};
		// With async false the server call runs on the caller's thread and blocks it.
		if (async) executeInBackground(r);
		else r.run();
	}

	public boolean isTiredPlayerSetup() {
		for (Player p : MyPlayersHolder.getInstance().getCachedPlayers()) {
			// Cached players only. Any player in the setup with health below 50 counts: 49 does,
			// 50 does not.
			if (CurrentSetupHolder.isPlayerSetup(p.getId()) && p.getHealth() < 50) return true;
		}
		return false;
	}

	public MatchPairingStats getHistory(int team1Id, int team2Id) {
		return MatchCsvWebservice.getInstance().getPairingStats(team1Id, team2Id);
	}

	public void updateLastMatches(ViewGroup container, int max, int teamId, Object unused1, Object unused2) {
		if (container == null) return;
		// A teamId of 0 means the own team; it stays 0 when there is no team.
		final int id = teamId == 0 && getTeam() != null ? getTeam().getId() : teamId;
		// MatchHistoryLoader runs on its own thread and gets 0 as the opponent here, where
		// updateOurMatches passes one.
		executeInBackground(new MatchHistoryLoader(this, id, 0, max, container));
	}

	public void updateOurMatches(ViewGroup container, int max, int teamId, int opponentId) {
		if (container == null) return;
		executeInBackground(new MatchHistoryLoader(this, teamId, opponentId, max, container));
	}

	/**
	 * Minutes of traffic before the match: more visitors, more time on the road.
	 */
	public int calcTrafficAmount(Match m) {
		int visitors = m.getVisitors();
		// a coming home match has no visitors yet: a full stadium then
		Stadium s = visitors > 0 ? null : CachedInventory.getInstance().findStadium();
		// A stadium with 3,000 seats and 1,500 stances counts as 4,500 visitors, which gives 55
		// minutes; with no stadium the visitors stay 0 and the result is 10.
		if (s != null) visitors = s.getSeats() + s.getStances();
		// 10 minutes plus one per full 100 visitors, by integer division: 2,550 visitors give 10 +
		// 25 = 35.
		return 10 + visitors / 100;
	}

	public void notifyMatchPlayedToday(int matchId) {
		// The key changes with the day of the year, so each day's count starts again from 0.
		String key = "MATCHES_PLAYED_DAY_" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int count = getIntSettingDefault(key, 0) + 1;
		setIntSetting(key, count);
		// The hint appears exactly at the 5th and at the 10th match of a day, not between them or
		// after.
		if (count == 5 || count == 10) DialogTools.showPlayedMatchesTodayHint(this, count, getTeam());
	}

	public void showMatch(long matchId, boolean animated) {
		Intent intent = new Intent(this, MatchResultActivity.class);
		// Extras for MatchResultActivity: the match id, and whether the match plays animated.
		intent.putExtra("match", matchId);
		intent.putExtra("show", animated);
		startActivity(intent);
	}

	public void showMatch(Match m) {
		showMatch(m.getId(), false);
	}

	public void showOtherTeam(long teamId) {
		Intent intent = new Intent(this, OtherTeamActivity.class);
		// Put as an int extra, so the long id is cast.
		intent.putExtra("teamId", (int) teamId);
		startActivity(intent);
	}

	public void showPlayerDetail(int playerId) {
		Intent intent = new Intent(this, PlayerDetailActivity.class);
		intent.putExtra("playerId", playerId);
		startActivity(intent);
	}

	public void showTournament(int tournamentId) {
		Intent intent = new Intent(this, TournamentActivity.class);
		intent.putExtra("id", tournamentId);
		startActivity(intent);
	}

	public void showLeague(int leagueId, int teamId) {
		Intent intent = new Intent(this, LeaguesActivity.class);
		intent.putExtra("id", leagueId);
		startActivity(intent);
	}

	public void showBuddyChat(long teamId, String name) {
		DialogTools.showChatDialog(this, name, Long.toString(teamId), false, false, false);
	}

	// ---------------------------------------------------------------- tournaments and leagues

	public Tournament getTournamentById(int id) {
		return TournamentCsvWebservice.getInstance().getTournamentById(id);
	}

	public List<Tournament> getTournaments() {
		return TournamentCsvWebservice.getInstance().getTournaments(LoginTokenProvider.get(), 100, false, true, false, isTablet());
	}

	/**
	 * The matches of a tournament, league or league cup.
	 */
	public List<Match> getTournament(int id) {
		return TournamentCsvWebservice.getInstance().getTournamentMatches(id, false);
	}

	public List<TableEntry> getTable(int tournamentId) {
		// Read through TableHolder rather than straight from the web service.
		return TableHolder.getInstance().getForTournament(tournamentId);
	}

	public List<Scorer> getScorer(int tournamentId) {
		return TournamentCsvWebservice.getInstance().getScorer(tournamentId);
	}

	public List getTopList(String type) {
		return TeamCsvWebservice.getInstance().getTopList(type);
	}

	public League getLeague(int leagueId) {
		// Each league read here also has its winner fetched into the team cache, which adds a
		// blocking getTeamNow call.
		return cacheWinner(TournamentCsvWebservice.getInstance().getLeagueById(leagueId));
	}

	/**
	 * Fetches a league's winner into the team cache, where the league screens read its name.
	 */
	private League cacheWinner(League league) {
		// A winner of 0 or less means there is none yet; a null league passes through unchanged.
		if (league != null && league.getWinner() > 0)
			TeamsCache.getInstance().getTeamNow(league.getWinner());
		return league;
	}

	/**
	 * mode: KickItOutApplication.GET_LEAGUES_MODE_* (2 = my leagues, 4 = my league cups).
	 */
	public List<League> getLeagues(int mode, String country, int offset, int count) {
		// A null country is sent as empty.
		List<League> leagues = TournamentCsvWebservice.getInstance().getLeagues(LoginTokenProvider.get(), country == null ? "" : country, mode, count, offset);
		// Each league with a winner adds one getTeamNow call, so a page of leagues costs up to one
		// extra call per league.
		leagues.forEach(this::cacheWinner);
		return leagues;
	}

	public List<LeagueCup> getLeagueCups(int offset, int count) {
		return TournamentCsvWebservice.getInstance().getLeagueCups(LoginTokenProvider.get(), offset, count);
	}

	public List<LeagueCup> getLeagueCupsForLeague(int leagueId) {
		return TournamentCsvWebservice.getInstance().getLeagueCupsForLeague(leagueId);
	}

	public League getLeagueForLeagueCup(int leagueCupId) {
		return cacheWinner(TournamentCsvWebservice.getInstance().getLeagueForLeagueCup(leagueCupId));
	}

	public int findLeagueIdByDefinition(String definition, int division, int group, int season) {
		return TournamentCsvWebservice.getInstance().findLeagueIdByDefinition(definition, division, season, group);
	}

	/**
	 * Signs up for the league; the handler gets what=1 on success, 0 on failure. Returns the
	 * server's answer (>0 = signed up).
	 */
	public int signupForLeague(int leagueId, Handler handler) {
		int result;
		try {
			result = TournamentCsvWebservice.getInstance().signupForLeague(LoginTokenProvider.get(), leagueId);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			result = 0;
		}
		// On success the league flag is set, the team is expired and the inventory refreshed, so
		// later reads see the signup.
		if (result > 0) {
			gameState.participatingInLeague = true;
			MyTeamHolder.getInstance().expire();
			CachedInventory.getInstance().updateInventoryFromServer();
		}
		// what is 1 or 0, so a caller on the UI thread can learn the outcome of this blocking call
		// through its handler.
		if (handler != null) handler.sendEmptyMessage(result > 0 ? 1 : 0);
		return result;
	}

	public int registerForTournament(int tournamentId) {
		int result = TournamentCsvWebservice.getInstance().registerForTournament(LoginTokenProvider.get(), tournamentId);
		// Only a successful registration refreshes the tournament state.
		if (result > 0) tournamentState.refreshTournament();
		return result;
	}

	/**
	 * Picks up the running tournament that the server has this team in (after a restart, say),
	 * unless the team left it by itself; true if the team is in one.
	 */
	public boolean rejoinTournament() {
		// A current tournament already means the team is in one, so no server call is made.
		if (tournamentState.getCurrentTournament() != null) return true;
		List<Tournament> own = TournamentCsvWebservice.getInstance().getTournaments(LoginTokenProvider.get(), 10, true, false, false, isTablet());
		for (Tournament t : own) {
			// The first tournament that is neither played, cancelled nor recently left is taken,
			// and its matches are loaded with it.
			if (!t.isPlayed() && !t.isCancelled() && !tournamentState.isRecentlyLeftTournament(t.getId())) {
				tournamentState.setCurrentTournament(t);
				tournamentState.setCurrentTournamentMatches(TournamentCsvWebservice.getInstance().getTournamentMatches(t.getId(), false));
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the current tournament is over for this team: it is then left.
	 */
	public boolean checkForTournamentFinish() {
		Tournament t = tournamentState.getCurrentTournament();
		if (t == null || getTeam() == null) return false;
		// Over means played, or the team is no longer in it. It is then marked as recently left,
		// so rejoinTournament does not pick it up again.
		if (t.isPlayed() || !tournamentState.stillInTournament(getTeam().getId())) {
			tournamentState.addCurrentAsRecentlyLeftTournament();
			tournamentState.setCurrentTournament(null);
			return true;
		}
		return false;
	}

	public void updateCurrentTournamentMatches() {
		Tournament t = tournamentState.getCurrentTournament();
		if (t != null) {
			tournamentState.setCurrentTournamentMatches(TournamentCsvWebservice.getInstance().getTournamentMatches(t.getId(), true));
		}
	}

	/**
	 * Joins the lines with <br/> and parses them as HTML, so the bold and font tags from GUITools
	 * show as styling. Parsing runs on the caller's thread; only the view change runs on the UI
	 * thread.
	 */
	private void showLines(View v, List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			if (sb.length() > 0) sb.append("<br/>");
			sb.append(l);
		}
		final CharSequence text = Html.fromHtml(sb.toString());
		runOnUiThread(() -> {
			// A TextView has its text replaced. A ViewGroup gets a new TextView appended, so two
			// calls add two blocks; other views are left as they are.
			if (v instanceof TextView) {
				((TextView) v).setText(text);
			} else if (v instanceof ViewGroup) {
				TextView tv = new TextView(this);
				tv.setText(text);
				// a ScrollView hosts one child: the lines go into the content inflated there
				ViewGroup g = (ViewGroup) v;
				if (g instanceof ScrollView && g.getChildCount() > 0) g = (ViewGroup) g.getChildAt(0);
				g.addView(tv);
			}
		});
	}

	public void showTeamStats(View v) {
		Team t = getTeam();
		List<String> lines = new ArrayList<>();
		// Each value is wrapped in bold tags for showLines.
		lines.add(getString(R.string.prestige) + ": " + GUITools.addBoldTag(Integer.toString(t.getPrestige())));
		lines.add(getString(R.string.matches) + ": " + GUITools.addBoldTag(Integer.toString(t.getMatches())));
		lines.add(getString(R.string.cash) + ": " + GUITools.addBoldTag(GUITools.formatPrice(t.getCash())));
		lines.add(getString(R.string.players) + ": " + GUITools.addBoldTag(Integer.toString(MyPlayersHolder.getInstance().countPlayers())));
		showLines(v, lines);
	}

	public void showHighestResults(final View v) {
		executeInBackground(() -> {
			// A copy, so sorting does not reorder the holder's list.
			List<Match> matches = new ArrayList<>(MatchHistoryHolder.get());
			// Sorted by goal difference, largest first: 5:0 (5) comes before 3:2 (1). Equal
			// differences keep their order, since List.sort is stable.
			matches.sort((a, b) -> Math.abs(b.getGoals1() - b.getGoals2()) - Math.abs(a.getGoals1() - a.getGoals2()));
			List<String> lines = new ArrayList<>();
			// At most the first 10. getPairingInfo may fetch teams, which is why this runs in the
			// background.
			for (int i = 0; i < matches.size() && i < 10; i++) lines.add(getPairingInfo(matches.get(i)));
			showLines(v, lines);
		});
	}

	public void showLastMatches(final View v) {
		executeInBackground(() -> {
			List<String> lines = new ArrayList<>();
			// Every match in the history, in the holder's order.
			for (Match m : MatchHistoryHolder.get()) lines.add(getPairingInfo(m));
			showLines(v, lines);
		});
	}

	public void showLastWonTournaments(final ViewGroup v) {
		executeInBackground(() -> {
			List<String> lines = new ArrayList<>();
			for (Tournament t : TournamentCsvWebservice.getInstance().getWonTournaments(getTeam().getId(), 100)) {
				lines.add(t.getName());
			}
			showLines(v, lines);
		});
	}

	public void showSpecialTournaments(final ViewGroup v, final TournamentFilter filter, final int max) {
		executeInBackground(() -> {
			List<String> lines = new ArrayList<>();
			for (Tournament t : TournamentCsvWebservice.getInstance().getSpecialTournaments(max, 0, filter)) lines.add(t.getName());
			showLines(v, lines);
		});
	}

	public void showMyLeagues(final ViewGroup v, final int mode, final int max) {
		executeInBackground(() -> {
			List<String> lines = new ArrayList<>();
			// Leagues of the given mode, from offset 0, for any country.
			for (League l : getLeagues(mode, "", 0, max)) lines.add(l.getName());
			showLines(v, lines);
		});
	}

	public void fillAchievementsInContainer(List<Achievement> achievements, ViewGroup container, boolean sameClan) {
		// Cleared first, so a refill does not duplicate tiles.
		container.removeAllViews();
		for (Achievement a : achievements) {
			View tile = getLayoutInflater().inflate(R.layout.achievement_tile, null);
			new AchievementViewProvider(a, sameClan).fillView(tile);
			container.addView(tile);
		}
	}

	// ---------------------------------------------------------------- buddies, messages, clan

	public boolean createNewBuddyInvitation(long teamId) {
		boolean ok = TeamCsvWebservice.getInstance().sendBuddyInvitation(LoginTokenProvider.get(), teamId);
		// The time of the last successful invitation is kept in the shared game state.
		if (ok) gameState.lastBuddyInvite = System.currentTimeMillis();
		return ok;
	}

	/**
	 * Two phones bumped at the same moment become buddies: the server pairs the bumps by time.
	 */
	public void createBumpBuddyInvitation(long time) {
		executeInBackground(() -> {
			try {
				TeamCsvWebservice.getInstance().bumpBuddy(LoginTokenProvider.get(), time);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public void confirmNewBuddyInvitiation(final int teamId) {
		executeInBackground(() -> {
			try {
				TeamCsvWebservice.getInstance().confirmBuddyInvitation(LoginTokenProvider.get(), teamId);
				// The confirmation reaches the resumed screen as a RELOAD_BUDDIES event through
				// the queue.
				EventMessageQueue.getInstance().enqueue(EventType.RELOAD_BUDDIES);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public int inviteBuddyForFriendly(long teamId) {
		return MatchCsvWebservice.getInstance().inviteBuddy(LoginTokenProvider.get(), teamId);
	}

	public void registerForFriendlyWithBuddy(final long buddyId) {
		executeInBackground(() -> {
			try {
				Match m = MatchCsvWebservice.getInstance().registerForFriendly(LoginTokenProvider.get(), 0, (int) buddyId);
				// A match means a friendly was set up: it becomes the current match and
				// GOTO_BEFORE_MATCH is queued with its id. Null queues NO_FRIENDLY_OPPONENT.
				if (m != null) {
					gameState.setCurrentMatch(m);
					EventMessageQueue.getInstance().enqueue(EventType.GOTO_BEFORE_MATCH, m.getId());
				} else {
					EventMessageQueue.getInstance().enqueue(EventType.NO_FRIENDLY_OPPONENT);
				}
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public void sendGenericMessage(final long teamId, final String subject, final String body) {
		executeInBackground(() -> {
			try {
				EventsCsvWebService.getInstance().sendMessage(LoginTokenProvider.get(), teamId, subject, body);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	private void answerMessage(final long messageId, final boolean accept) {
		executeInBackground(() -> {
			try {
				int r = accept ? TransferCsvWebservice.getInstance().acceptOffer(LoginTokenProvider.get(), messageId)
						: TransferCsvWebservice.getInstance().denyOffer(LoginTokenProvider.get(), messageId);
				// The message leaves the local list whatever the server answered, as long as the
				// call itself did not fail.
				MessagesHolder.getInstance().remove(messageId);
				// Only an accepted offer that the server confirmed expires the squad and the team,
				// for reloading.
				if (r > 0 && accept) {
					MyPlayersHolder.getInstance().expire();
					MyTeamHolder.getInstance().expire();
				}
				// NEW_MESSAGE is queued after either answer.
				EventMessageQueue.getInstance().enqueue(EventType.NEW_MESSAGE);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public void acceptOffer(long messageId) {
		answerMessage(messageId, true);
	}

	public void denyOffer(long messageId) {
		answerMessage(messageId, false);
	}

	public void deleteMessage(final long messageId) {
		executeInBackground(() -> {
			try {
				EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), messageId);
				// Removed locally only after the server call returned without a connection
				// failure.
				MessagesHolder.getInstance().remove(messageId);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	private void answerClanApplication(final int teamId, final boolean accept) {
		executeInBackground(() -> {
			try {
				if (accept) TeamCsvWebservice.getInstance().addToClan(LoginTokenProvider.get(), teamId);
				else TeamCsvWebservice.getInstance().denyApply(LoginTokenProvider.get(), teamId);
				// The clan data is reset after either answer, so it is read again.
				ClansHolder.getInstance().reset();
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public void addToMyClan(int teamId) {
		answerClanApplication(teamId, true);
	}

	public void denyApply(int teamId) {
		answerClanApplication(teamId, false);
	}

	// ---------------------------------------------------------------- players, transfers, setup

	public int activatePlayer(Player p, int option, String value) {
		int r = PlayerCsvWebservice.getInstance().activatePlayer(LoginTokenProvider.get(), p.getId(), option, value);
		// Only success expires the squad; the server's answer is returned unchanged.
		if (r > 0) MyPlayersHolder.getInstance().expire();
		return r;
	}

	/**
	 * Blocking; sets whether the own player may be bought by others.
	 */
	public boolean playerNotForSale(int playerId, boolean notForSale) {
		try {
			boolean ok = PlayerCsvWebservice.getInstance().playerNotForSale(LoginTokenProvider.get(), playerId, notForSale);
			if (ok) MyPlayersHolder.getInstance().expire();
			return ok;
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return false;
		}
	}

	public void activateCrystalBallForPlayer(final Player p) {
		// Looked up by type in the cached inventory; if there is none, the missing-item dialog
		// opens instead of a server call.
		final InventoryEntity ball = CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball");
		if (ball == null) {
			DialogTools.showNotAvailableDueToMissingItemDialog(this, PlayerDetailActivity.class);
			return;
		}
		executeInBackground(() -> {
			// The player id is the activation's target, with an empty value.
			int r = activateInventoryEntity(ball, p.getId(), false, "");
			if (r <= 0) runOnUiThread(() -> DialogTools.showWarning(this, getString(R.string.problem)));
		});
	}

	public void askIfReallyActivateCrystalBall(Player p) {
		// The no button does nothing.
		DialogTools.showYesNoDialog(this, getString(R.string.crystal_ball_query), v -> activateCrystalBallForPlayer(p), v -> {
		});
	}

	public void askIfReallyActivateCrystalBallCareer(Player p) {
		// The career variant looks up the ball with "career" and also sends "career" as the value.
		final InventoryEntity ball = CachedInventory.getInstance().findInventoryEntityByType("Crystal Ball", "career");
		if (ball == null) {
			DialogTools.showNotAvailableDueToMissingItemDialog(this, PlayerDetailActivity.class);
			return;
		}
		DialogTools.showYesNoDialog(this, getString(R.string.crystal_ball_query), v -> executeInBackground(() -> {
			if (activateInventoryEntity(ball, p.getId(), false, "career") <= 0) {
				runOnUiThread(() -> DialogTools.showWarning(this, getString(R.string.problem)));
			}
		}), v -> {
		});
	}

	/**
	 * Shows the boost button only when the boost item is in the inventory; a click applies it to
	 * the player.
	 */
	public void addBoostOption(final Player p, final String boostType, View button) {
		if (button == null) return;
		final InventoryEntity boost = CachedInventory.getInstance().findInventoryEntityByType("Boost", boostType);
		// A count of 0 or less counts as missing, and the button is hidden with GONE.
		if (boost == null || boost.getCount() <= 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		// The boost type is the activation value; after success updateAsync redraws the screen.
		button.setOnClickListener(createAnimatedActivationListener(boost, p.getId(), boostType, false, this::updateAsync));
	}

	public List<Player> getScoutList() {
		return PlayerCsvWebservice.getInstance().getScoutList(LoginTokenProvider.get());
	}

	public List getScoutOffers(int scoutEntityId) {
		return PlayerCsvWebservice.getInstance().getScoutOffers(LoginTokenProvider.get(), scoutEntityId);
	}

	public void startScoutSearch(PlayerSearchParams params) {
		try {
			PlayerCsvWebservice.getInstance().startScoutSearch(LoginTokenProvider.get(), params);
			CachedInventory.getInstance().updateInventoryFromServer();
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
	}

	/**
	 * Loads a page of the transfer list in the background and hands it to the updater on the UI
	 * thread.
	 */
	public void loadTransferlistAsync(final PlayerSearchParams params, final int count, final int offset, final PlayerlistUpdater updater) {
		executeInBackground(() -> {
			try {
				// One more entry than shown is requested: with count 20, 21 are asked for and at
				// most 20 are added; a 21st entry tells the updater there is more.
				final List<TransferlistEntry> entries = TransferCsvWebservice.getInstance().getTransferlist(LoginTokenProvider.get(), params, count + 1, offset);
				// Whether the team has a scout is read here, off the UI thread, and passed along
				// with the more flag.
				final boolean premium = CachedInventory.getInstance().hasScout();
				runOnUiThread(() -> {
					// Offset 0 is a new search, so the list is cleared first; later pages append.
					if (offset == 0) updater.clear();
					for (int i = 0; i < entries.size() && i < count; i++) updater.addPlayer(entries.get(i));
					updater.notifyThereIsMore(entries.size() > count, premium);
					updater.notifyChanged();
				});
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	public Set<Settings.BuyPlayerLockReason> findBuyPlayerLockReasons(Player p) {
		// An empty set means nothing blocks the purchase; several reasons can apply at once.
		Set<Settings.BuyPlayerLockReason> reasons = EnumSet.noneOf(Settings.BuyPlayerLockReason.class);
		Team t = getTeam();
		// Without a team no reason is found and the set stays empty.
		if (t == null) return reasons;
		// LEVEL when the player's getQ exceeds calcMaxPurchasablePlayerStrength; likewise a fee of
		// 2,000,000 against 1,500,000 cash gives CASH below.
		if (p.getQ() > t.calcMaxPurchasablePlayerStrength()) reasons.add(Settings.BuyPlayerLockReason.LEVEL);
		if (!MyPlayersHolder.getInstance().canHaveAnotherPlayer()) reasons.add(Settings.BuyPlayerLockReason.PLAYERMAX);
		if (CachedInventory.getInstance().hasDebt()) reasons.add(Settings.BuyPlayerLockReason.DEBT);
		if (p.getCurrentTransferFee() > t.getCash()) reasons.add(Settings.BuyPlayerLockReason.CASH);
		return reasons;
	}

	/**
	 * Shows the personalities of the own squad: each one with its number of players.
	 */
	public void fillPersonalitiesInfo(View container) {
		if (!(container instanceof ViewGroup)) return;
		ViewGroup vg = (ViewGroup) container;
		vg.removeAllViews();
		// TreeMap keeps the personalities sorted by name, so the order stays the same between
		// calls.
		java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
		for (Player p : MyPlayersHolder.getInstance().getCachedPlayers()) {
			String pers = p.getPersonality();
			// Players without a personality are not counted; merge adds 1 for each player.
			if (pers != null && pers.length() > 0) counts.merge(pers, 1, Integer::sum);
		}
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			TextView tv = new TextView(this);
			// The label comes from personality_ plus the lower-cased name, or that key itself when
			// no resource exists; two players with personality P give the text of personality_p
			// followed by 2.
			tv.setText(getString("personality_" + e.getKey().toLowerCase()) + " " + e.getValue());
			vg.addView(tv);
		}
	}

	public int calculateNewSpecialistRating(Map<Player, Vector2> setup, String scheme) {
		return SpecialistRating.calculate(setup, scheme);
	}

	/**
	 * The formations this team can play: in the season mode only those it has learned, else all.
	 */
	public String[] availableTacticSchemes() {
		String[] all = TacticsSchemeProvider.getTacticsSchemes();
		// The standard game, or no team yet, offers every scheme.
		if (!isKng() || getTeam() == null) return all;
		List<String> known = new ArrayList<>();
		for (String scheme : all) {
			// A scheme counts as learned when its knowledge is above 0.
			if (getTeam().getFormationKnowledge(scheme) > 0) known.add(scheme);
		}
		// If none is learned, all are returned rather than an empty choice.
		return known.isEmpty() ? all : known.toArray(new String[0]);
	}

	/**
	 * The own player set up at that position of the field, or null.
	 */
	public Player findCurrentlySetupPlayer(Vector2 pos) {
		return MyPlayersHolder.getInstance().findCachedPlayer(CurrentSetupHolder.findPlayerOnPos(pos));
	}

	public ISelectionStorage getSelectionStorage() {
		// Opened on first use and kept until onDestroy closes it.
		if (selectionStorage == null) selectionStorage = new SelectionStoragePaper(this, "selection");
		return selectionStorage;
	}

	/**
	 * Loads the player of another team and opens the offer dialog for them (a COUNTEROFFER's
	 * first and fifth fields: player id and value).
	 */
	public void loadPlayerAndShowOfferDialog(final int playerId, final int marketValue) {
		executeInBackground(() -> {
			try {
				final Player p = PlayerCsvWebservice.getInstance().getPlayer(playerId);
				if (p != null) runOnUiThread(() -> OfferForPlayerDialog.show(this, p, marketValue));
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});
	}

	/**
	 * Offers the price for another team's player; the owner answers with a message.
	 */
	public void sendOfferForPlayer(Player p, Double price) {
		try {
			// price is a factor on the transfer fee, rounded to a whole amount: 1.2 on 100,000
			// offers 120,000. The call blocks; only the toast goes to the UI thread.
			final boolean ok = TransferCsvWebservice.getInstance().sendOffer(LoginTokenProvider.get(), p.getId(), Math.round(price * p.getTransferFee())) > 0;
			runOnUiThread(() -> DialogTools.showInfoToast(this, getString(ok ? R.string.offer_sent : R.string.problem), p.getName()));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
	}

	public void placeCounterOfferForPlayer(final int playerId, final int senderId, final long bid, final long newBid, final String playerName) {
		try {
			// Blocks like sendOfferForPlayer; newBid is the amount sent to the server.
			final boolean ok = TransferCsvWebservice.getInstance().placeCounterOffer(LoginTokenProvider.get(), playerId, senderId, newBid) > 0;
			runOnUiThread(() -> DialogTools.showInfoToast(this, getString(ok ? R.string.offer_sent : R.string.problem), playerName));
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
	}

	// ---------------------------------------------------------------- inventory, shop, payment, coach

	/**
	 * Uses the entity on the server (for a player, a building or with a value such as a name);
	 * the inventory and team are reloaded after success. Returns the server's answer, >0 = done.
	 */
	public int activateInventoryEntity(InventoryEntity entity, long playerId, boolean flag, String value, String value2) {
		// The two values are sent as one text joined by a comma: "a" and "b" become "a,b".
		return activateInventoryEntity(entity, playerId, flag, value + "," + value2);
	}

	/**
	 * inviteSelf: the organiser's own team plays in the tournament that the ticket sets up.
	 */
	public int activateInventoryEntity(InventoryEntity entity, long playerId, boolean flag, String value, boolean inviteSelf) {
		// The self flag is appended after a space: a value of x with inviteSelf becomes "x
		// self=1".
		return activateInventoryEntity(entity, playerId, flag, value + (inviteSelf ? " self=1" : " self=0"));
	}

	public int activateInventoryEntity(InventoryEntity entity, long playerId, boolean flag, String value) {
		int r;
		try {
			// A null value is sent as empty.
			r = TeamCsvWebservice.getInstance().activateInventoryEntity(LoginTokenProvider.get(), entity.getId(), playerId, flag, value == null ? "" : value);
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			// A connection failure warns and returns 0, which callers cannot tell apart from a
			// refusal.
			return 0;
		}
		if (r > 0) {
			// Success refreshes the inventory and expires the team and squad, so the next reads
			// fetch what the activation changed.
			CachedInventory.getInstance().updateInventoryFromServer();
			MyTeamHolder.getInstance().expire();
			MyPlayersHolder.getInstance().expire();
		}
		return r;
	}

	/**
	 * The secretary works in the restaurant: she is used with the restaurant's id.
	 */
	public void useSecretary(final InventoryEntity secretary, final InventoryEntity restaurant) {
		executeInBackground(() -> {
			// Without a restaurant the target id is 0; the value sent is "secretary".
			int r = activateInventoryEntity(secretary, restaurant == null ? 0 : restaurant.getId(), false, "secretary");
			runOnUiThread(() -> {
				// Success redraws through updateAsync; failure shows a warning.
				if (r > 0) updateAsync();
				else DialogTools.showWarning(this, getString(R.string.problem));
			});
		});
	}

	public List<ShopItem> filterShopItems(List<ShopItem> items, String category) {
		List<ShopItem> result = new ArrayList<>();
		if (items == null) return result;
		for (ShopItem si : items) {
			// A null or empty category keeps every item; otherwise categories match ignoring case.
			if (category == null || category.length() == 0 || category.equalsIgnoreCase(si.getCategory())) result.add(si);
		}
		return result;
	}

	/**
	 * Buys in the background; a success message names the item.
	 */
	public void buyShopItem(final int id, final String name, final long priceIcu) {
		executeInBackground(() -> {
			int result;
			try {
				result = ShopCsvWebservice.getInstance().buyShopItem(LoginTokenProvider.get(), id);
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
				return;
			}
			// On success the inventory is refreshed and the team reloaded here on the background
			// thread, before the toast and updateAsync run on the UI thread.
			if (result > 0) {
				CachedInventory.getInstance().updateInventoryFromServer();
				MyTeamHolder.getInstance().expire();
				loadTeam();
			}
			runOnUiThread(() -> {
				if (result > 0) {
					// $n in the message is replaced by the item name in the highlight font.
					DialogTools.showInfoToast(this, getString(R.string.shopmessage).replace("$n", GUITools.addFontTagHighlight(name)), "");
					updateAsync();
				} else {
					DialogTools.showWarning(this, getString(R.string.couldnotbuy));
				}
			});
		});
	}

	public void saveTicketPrices(int seatIdx, int standIdx) {
		try {
			// Blocking; seatIdx and standIdx are sent to the server as given.
			TeamCsvWebservice.getInstance().saveTicketPrices(LoginTokenProvider.get(), seatIdx, standIdx);
			CachedInventory.getInstance().updateInventoryFromServer();
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
		}
	}

	public List<ExtensionInfo> getExtensionInfos() {
		// The answer also replaces the extensionInfos field.
		extensionInfos = ShopCsvWebservice.getInstance().getExtensionInfos(LoginTokenProvider.get());
		return extensionInfos;
	}

	public List<Extension> getYourExtensions() {
		return ShopCsvWebservice.getInstance().getExtensions(LoginTokenProvider.get());
	}

	/**
	 * Hands a completed store purchase to the server, which unlocks the extension.
	 */
	public boolean finishPaymentOnServer(String token, String extension, String shopName) {
		try {
			// Success refreshes the inventory and expires the team, so the next read shows the
			// extension.
			boolean ok = ShopCsvWebservice.getInstance().finishPayment(LoginTokenProvider.get(), token, extension, shopName);
			if (ok) {
				CachedInventory.getInstance().updateInventoryFromServer();
				MyTeamHolder.getInstance().expire();
			}
			return ok;
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return false;
		}
	}

	public int activatePromocode(String code) {
		// The code is trimmed before sending; only success refreshes the inventory.
		int r = TeamCsvWebservice.getInstance().activatePromocode(LoginTokenProvider.get(), code.trim());
		if (r > 0) CachedInventory.getInstance().updateInventoryFromServer();
		return r;
	}

	public List<PromotionCampaign> getAvailablePromotionCampaigns() {
		return TeamCsvWebservice.getInstance().getPromotionCampaigns(LoginTokenProvider.get());
	}

	public List<CoachAction> getAllCoachActions() {
		return TeamCsvWebservice.getInstance().getAllCoachActions(LoginTokenProvider.get());
	}

	public List<CoachAction> getAvailableCoachActions(long matchId) {
		// The match id is cast to int for the server call.
		return TeamCsvWebservice.getInstance().getAvailableCoachActions(LoginTokenProvider.get(), (int) matchId);
	}

	public int activateCoachAction(String id, int matchId, boolean planned) {
		int r = MatchCsvWebservice.getInstance().activateCoachAction(LoginTokenProvider.get(), id, matchId, planned);
		if (r > 0) {
			// On success the match id is kept in the game state and the coach actions cache is
			// reset, so it is read again.
			gameState.lastCoachActionMatchId = matchId;
			CoachActionsHolder.getInstance().reset();
		}
		return r;
	}
}
