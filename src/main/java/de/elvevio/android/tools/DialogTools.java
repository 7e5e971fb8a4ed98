/*
 * Builds, shows and closes the game's dialogs and toasts through static helpers. Each helper takes
 * the calling activity and, where the user makes a choice, a listener or Runnable that receives
 * the result. Most helpers inflate a layout into a new KioDialog, look up child views by id, wire
 * click listeners, start a fade or roll-in animation and then call show. Server work goes through
 * the activity's executeInBackground and comes back to the UI thread through runOnUiThread or a
 * Handler created on the calling thread, so callers must invoke these helpers on the UI thread. A
 * few static fields carry state between calls: the pending buddy-invitation dialog, the last
 * success-sound player, the matches that already got a coach comment, and the transfer seek bar
 * value. The private helpers near the end hold the bodies of the click and background lambdas used
 * by the public methods.
 */
package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import de.elvevio.android.kickitout.AcademyActivity;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MainMenuManager;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.PromotionActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.ScoutListActivity;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.ShopActivity;
import de.elvevio.android.kickitout.StatsActivity;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TrainingActivity;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.EmblemViewAdapter;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistsAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.ChatMessage;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerLookVariant;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.kickitout.ui.ClanMemberViewProvider;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.ui.OrganizeTournamentController;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static callbacks behind the game's dialogs; most dismissals swallow or log exceptions so a
 * dialog that is already gone does not crash the caller.
 * Static helpers that build and show the game's dialogs and toasts. Every dialog is a new
 * KioDialog created with DLG_THEME, so nothing is reused between calls.
 * Static helpers that build the game's dialogs and toasts. DLG_THEME is passed to every KioDialog
 * and must be set before the first dialog is created.
 * Static helpers that build and show the game's dialogs and toasts, all using DLG_THEME.
 * These are static helpers that build, style, fade in and show KioDialog instances. Each helper
 * reports its result only through the listener it is given.
 * These are static helpers that build KioDialog windows with DLG_THEME. The theme is read each
 * time a dialog is created and is 0 until it is assigned.
 * Static helpers that build and show the game's dialogs and toasts on the given activity; they
 * create views, so they must run on the UI thread.
 */
public class DialogTools {

	private static final int COACH_COMMENT_PROPABILITY = 100;

	/**
	 * Theme passed to every dialog created here; it stays 0 until assigned.
	 * Read each time a dialog is constructed, so assigning it affects only dialogs created
	 * afterwards.
	 * Theme passed to every dialog created here.
	 * Every dialog here is built with this theme, read at construction time. It should be assigned
	 * before the first show call.
	 * Every dialog here reads this theme when it is constructed, so a change affects only dialogs
	 * built afterwards.
	 */
	public static int DLG_THEME;

	private static final int MAX_MAINMENU_COLUMNS = 4, MAX_MAINMENU_ROWS = 5;
	
	private static final int MAINMENU_FIRST_ROW_OFFSET = 0;

	/**
	 * Holds the invitation dialog only while it shows a received invitation. showBuddyInvitation
	 * sets it to null when the own team is the one sending the invitation.
	 * closeBuddyFriendlyInvitationDialog dismisses whatever it holds and leaves the reference in
	 * place, so later calls act on the same dialog object.
	 */
	private static Dialog dlgBuddyInvitation;

	/**
	 * Most recent success-sound player started by a success, level-up or emblem dialog.
	 * releaseOnCompletion sets it back to null when that sound ends, but only if the field still
	 * points at the finished player, so a newer sound started in between keeps its reference.
	 */
	private static MediaPlayer mediaPlayer;
	
	/**
	 * Shared random source. It picks one flag among a league's allowed countries and the starting
	 * kit colors in the scenario dialog, so these can differ each time a view is built.
	 */
	public static Random rnd = new Random();
	
	/**
	 * Ids of matches that already got a coach interview dialog in this process. showCoachComment
	 * only adds to the set, so each qualifying match gets at most one interview until the process
	 * restarts.
	 */
	private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();

	/**
	 * Last progress of the transfer-list seek bar. It is reset to 0 each time that dialog opens,
	 * and the Yes handler adds 50 to it to get the percentage passed to the listener.
	 */
	private static int seekBarValue = 0;

	/**
	 * fades out and dismisses the dialog after a short delay
	 */
	private static void autoCloseDialog(final BaseKickitoutActivity activity, final KioDialog dialog, final View root) {
		// The Handler binds to the calling thread's looper. After 3500 ms it starts the fadeout
		// animation on the root view, and the dialog is dismissed only when that animation ends.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
				// Dismissal waits for the animation's end callback so the fade stays visible to
				// the end. The empty catch absorbs the failure when the window is already gone,
				// for example after the user closed the dialog earlier with OK.
				fadeout.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				// Starting the animation is guarded as well, because by now the view may already
				// be detached through an earlier dismissal or a finished activity.
				try {
					root.startAnimation(fadeout);
				} catch (Exception e) {
				}
			}
		}, 3500L);
	}
	
	/**
	 * will close the buddy invitation dialog, if there is one
	 */
	public static void closeBuddyFriendlyInvitationDialog()
	{
		// Only a non-null reference is dismissed. A failure is logged instead of thrown, because
		// this is called from outside the dialog's own flow.
		if(dlgBuddyInvitation!=null)
		{
			try {
				dlgBuddyInvitation.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools","Exception during progress searchDialog: " + e.getLocalizedMessage());
			}
		}
		
	}
	

	/**
	 * Returns a built but unshown dialog; the caller shows and dismisses it. res is a drawable
	 * resource placed in the coach-action image, and touching outside cancels the dialog.
	 */
	public static Dialog createCoachActionProgressDialog(Activity activity, int res) {
		Dialog progressDialog = new KioDialog(activity, DLG_THEME);
		progressDialog.setContentView(R.layout.dlg_ca_progress);
		progressDialog.setCanceledOnTouchOutside(true);
		ImageView i = (ImageView)progressDialog.findViewById(R.id.coachaction);
		i.setImageResource(res);
		// The fade-in is requested here, before the caller shows the dialog, so it plays as the
		// content first appears.
		progressDialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		return progressDialog;

	}

	/**
	 * Same pattern as the coach-action variant, but with a text message in the regular typeface.
	 * The caller is responsible for show and dismiss; executeInBackgroundWithDialog does both for
	 * it.
	 */
	public static Dialog createProgressDialog(Activity activity, String msg) {
		Dialog progressDialog = new KioDialog(activity,DLG_THEME);
		progressDialog.setContentView(R.layout.dlg_progressbar);
		progressDialog.setCanceledOnTouchOutside(true);
		TextView txtMessage = (TextView)progressDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(txtMessage,activity.getAssets());
		txtMessage.setText(msg);
		progressDialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		return progressDialog;

	}
	
	/**
	 * Wraps a background task in a progress dialog: it builds the dialog with msg and hands it to
	 * executeInBackgroundWithDialog, which shows it, runs task and closes it again. task runs off
	 * the UI thread, so any view work inside it must be posted back with runOnUiThread or a
	 * Handler.
	 */
	public static void doWithProgressDialog(final BaseKickitoutActivity activity, String msg, final Runnable task) 
	{
		final Handler handler = new Handler();
		Dialog searchDialog = createProgressDialog(activity, msg);
		executeInBackgroundWithDialog(activity, searchDialog, task);	
	}

	/**
	 * will open the dialog and execute the task. When the task is complete, the dialog will be closed automatically
	 */
	public static void executeInBackgroundWithDialog(final BaseKickitoutActivity activity, final Dialog d, final Runnable r) {
		// Created on the calling UI thread, so the dismissal posted after the task lands back on
		// that thread, where views may be touched.
		final Handler handler = new Handler();
		// A failure to show is ignored, for instance when the activity is finishing; the task
		// still runs in the background.
		try {
			d.show();
		} catch (Exception e) {
		}

		// r runs on the activity's background executor, and the dismissal is posted only after r
		// returns normally. If r throws, this code posts no dismissal.
		activity.executeInBackground(() -> {
			r.run();

			handler.post(() -> {
                // The window and window-manager checks skip dismissal for a dialog whose window is
                // already gone, and the try logs any remaining failure instead of crashing the UI
                // thread.
                if (d.getWindow() != null && d.getWindow().getWindowManager() != null) {
                    try {
                        d.dismiss();
                    } catch (Exception e2) {
                        Log.w("DialogTools", "Exception during executeInBackgroundWithDialog: " + e2.getLocalizedMessage());
                    }
                }
            });
		});
	}

	/**
	 * will fetch the chat messages on a background thread and replace the
	 * content of the ViewGroup on the ui thread.
	 */
	public static void fetchChat(final BaseKickitoutActivity activity, final String chatTarget, final boolean isMatchChat, final boolean isLeagueChat,
			final boolean isOfflineChat, final ViewGroup chatContainer, final String message, final EditText txtMessage) {

		// Network work happens in the background task; the rebuilding of the chat views happens
		// afterwards on the UI thread.
		activity.executeInBackground(() -> {
            try {
                // Sending and fetching share one call. message is null from showChatDialog and
                // from notification refreshes, and holds the typed text from sendChatMessage. The
                // response is a JSON array of chat messages for the given target and scope flags.
                final String response = TeamCsvWebservice.getInstance().chat(LoginTokenProvider.get(), chatTarget,
                        isMatchChat, isLeagueChat, isOfflineChat, message);
                // Gson maps the JSON array to ChatMessage[]. A null or empty response yields null,
                // which clears the container and adds no rows.
                final ChatMessage[] msgs = new Gson().fromJson(response, ChatMessage[].class);
                activity.runOnUiThread(() -> {

                    // The whole container is rebuilt from the response each time, so no message is
                    // ever added twice across refreshes.
                    chatContainer.removeAllViews();
                    // The input field is cleared only after the server answered. A connectivity
                    // failure therefore keeps the typed text for another try.
                    if (txtMessage != null)
                        txtMessage.setText("");
                    if (msgs != null) {
                        // A date header goes in whenever the day-of-year changes between
                        // consecutive messages. Starting at 0 makes the first message always get
                        // one, since DAY_OF_YEAR starts at 1.
                        int lastDay = 0;
                        for (ChatMessage chatMessage : msgs) {
                            // getTimestamp is used as epoch milliseconds by the Date constructor,
                            // then turned into the device's default calendar to read the day.
                            Date d = new Date(chatMessage.getTimestamp());
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            int d2 = cal.get(Calendar.DAY_OF_YEAR);
                            if (d2 != lastDay) {
                                TextView tv = new TextView(activity);
                                tv.setText("[" + GUITools.formatDate(d, Locale.getDefault()) + "]");
                                tv.setTypeface(GUITools.typefaceRegular);
                                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                lastDay = d2;
                                chatContainer.addView(tv);
                            }
                            View row = activity.getLayoutInflater().inflate(R.layout.chatmessagerow, null);
                            final TextView txt = row.findViewById(R.id.text);

                            // The message body is HTML-escaped, so tags typed by users show as
                            // plain text. The time stamp, bold nickname and line break are markup
                            // added here.
                            txt.setText(Html.fromHtml("[" + GUITools.formatTime(d, Locale.getDefault())
                                    + "] <b>" + chatMessage.getNickname() + "</b>:<br>"
                                    + TextUtils.htmlEncode(chatMessage.getMessage())));
                            txt.setTypeface(GUITools.typefaceRegular);
                            txt.setTextColor(Color.BLACK);
                            // Own messages are found by comparing the clan-qualified nickname with
                            // the own team name. They get a green box and the own emblem on the
                            // left; other messages get a white box and the sender's emblem on the
                            // right. The unused emblem slot is set to GONE.
                            if (chatMessage.getNicknameWithClan().equals(activity.getMyTeamName())) {
                                txt.setBackgroundResource(R.drawable.round_box_background_green);
                                activity.initEmblemWithTeam(activity.getTeam(),
                                        (EmblemView) row.findViewById(R.id.emblemLeft), true);
                                row.findViewById(R.id.emblemRight).setVisibility(View.GONE);
                            } else {
                                txt.setBackgroundResource(R.drawable.round_box_background_white);
                                activity.initEmblemWithTeam(activity.getOtherTeam(chatMessage.getSenderId()),
                                        (EmblemView) row.findViewById(R.id.emblemRight), true);
                                row.findViewById(R.id.emblemLeft).setVisibility(View.GONE);
                            }
                            // A long press copies the raw, unescaped message text to the clipboard
                            // and confirms with a toast. Returning true consumes the event, so no
                            // normal click follows.
                            txt.setOnLongClickListener(v1 -> {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Message", chatMessage.getMessage());
                                clipboard.setPrimaryClip(clip);

                                showInfoToast(activity, activity.getString(R.string.copied_to_clipboard), null);

                                return true;
                            });

                            chatContainer.addView(row);
                        }

                        // The container's parent is expected to be a ScrollView, or the cast
                        // throws. The scroll is posted so it runs after the new rows are laid out
                        // and lands on the newest message.
                        final ScrollView parent = ((ScrollView) chatContainer.getParent());

                        parent.post(() -> parent.fullScroll(View.FOCUS_DOWN));
                    }
                });
            } catch (ConnectivityException e) {
                // A connectivity failure leaves the existing chat rows untouched and only shows
                // the warning.
                activity.showConnectivityWarningUsingHandler();
            }

        });
	}

	/**
	 * Will fill a league info screen in the activty given as the first
	 * parameter, using a dialog and root-view passed in the following
	 * parameters.
	 */
	public static void fillLeagueInfos(final BaseKickitoutActivity activity, final League league, final View root, final Dialog dialog) {
		// A null league leaves the row exactly as it was inflated.
		if(league==null)
		{
			return;
		}
		// Boxed to Long so that contains can match the league's List<Long> of team ids; a boxed
		// Integer would never equal a Long.
		Long myId = (long)activity.getTeam().getId();
		List<Long> teamIds = league.getTeamIds();
		
		boolean participatingInLeague = teamIds.contains(myId);
		
		// Scheduled means registration is over: the countdown reached zero or below and a start
		// date is known.
		boolean isScheduled = league.getCountdown()<=0 && league.getStartDate()!=null;
		
		ImageView flag = (root.findViewById(R.id.flag));
		List<String> countries = league.getCountries();
		// With no country restriction the world flag is shown. Otherwise one of the allowed
		// countries is picked at random, so the flag can change each time the row is built.
		if(countries.size()==0)
			flag.setImageResource(R.drawable.worldflag);
		else
			flag.setImageDrawable(activity.getDrawable(countries.get(rnd.nextInt(countries.size()))));
		
		if(league.isFree2Play())
		{
			ImageView imgTrophy = (root.findViewById(R.id.trophy));
			if(imgTrophy!=null)
			{
				imgTrophy.setImageResource(R.drawable.kio_champion_trophy);
			}			
		}
		
		// tactical?
		ImageView imgTactical = root.findViewById(R.id.tactical);
		// Tactical flag: 0 hides the icon, a negative value uses the low variant and a positive
		// value the normal one. The view is optional in the layout, hence the null check; tapping
		// the icon explains the tactical setting.
		if(imgTactical != null)
		{
			imgTactical.setVisibility((league.getTactical()!=0) ? View.VISIBLE : View.GONE);
			if(league.getTactical()<0)
			{
				imgTactical.setImageResource(R.drawable.tactical_low);				
			}
			if(league.getTactical()>0)
			{
				imgTactical.setImageResource(R.drawable.tactical);				
			}
			imgTactical.setOnClickListener(v -> showDialog(activity, R.string.help_tactical, R.drawable.tactical));
		}		
		
		TextView leaguename = (root.findViewById(R.id.leaguename));
		
		// Heading built from the division number, the name with the group name appended, and the
		// season value read from the league's generic field map.
		leaguename.setText(GUITools.formatLeagueDivisionNo(league)+" " + league.getName()+league.getGroupName() + " " + activity.getResources().getString(R.string.season) + " "+league.get("season"));
		
		final int countdown = league.getCountdown();
		final Date now = new Date();
		// Absolute start time: the current time plus the countdown seconds converted to
		// milliseconds.
		final Date date = new Date(countdown*1000+now.getTime());

		// Three cases: 0 shows the "when full" text, a countdown under two hours (7200 s) is shown
		// as a relative timespan, and anything longer as an absolute date and time in the device
		// locale. For example, 5400 s is shown as a timespan, 9000 s as a date.
		String dateStr = countdown==0 ? activity.getString(R.string.when_full) : (countdown<(2*3600) ? GUITools.formatTimespan(activity,countdown) :  GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale));
		
		boolean lastMinuteRegistration = league.isLastMinuteRegistration();
		final TextView t = ((TextView) root.findViewById(R.id.leagueinfo4));
		
        TextView leagueInfoView = (root.findViewById(R.id.leagueinfo1));     
        int slotsLeft = 0;
        
        // Free slots and registration hints apply only before the league is scheduled. slotsLeft
        // stays 0 otherwise, which later sends the status line into the running or winner branch.
        if (!isScheduled) {
        	// For example, a league for 16 teams with 13 registered leaves 3 slots.
        	slotsLeft = league.getTeamCount()-league.getTeamIds().size();
        	
        	if(slotsLeft>0)
        	{
        		// Last-minute registration and leagues without a pass requirement show the
        		// last-chance text. A required pass shows the pre-registration hint in red.
        		if(lastMinuteRegistration)
        		{
        			t.setText(activity.getString(R.string.leaguesLastChance));
        		}
        		else
        		{
        			if(league.needsPass())
        			{
        				// pass is needed: show the pre-registration hint
        				t.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.preregistration))));
        			}
        			else
        			{
        				t.setText(activity.getString(R.string.leaguesLastChance));
        			}
        		}
        	}
        	else
        	{
        		// A full, unscheduled league also gets the last-chance text here, but the status
        		// block further down replaces t's text with the red "league full" message.
        		t.setText(activity.getString(R.string.leaguesLastChance));
        	}

			// create start and free slots string
            Spanned leagueInfo = Html.fromHtml(
                GUITools.addFontTagHighlight(activity.getString(R.string.start)+ ": " )
                + dateStr
                + ". "
                + GUITools.addFontTagHighlight(activity.getString(R.string.freeSlots)+ ": ")
                + slotsLeft
                + "" + " " + (league.getTactical() > 0 ?
                GUITools.addFontTagHighlight(activity.getString(R.string.tactical)) : "" )+ ""
            );
            // The info line reads "Start: <date>. Free slots: <n>", plus a highlighted tactical
            // tag when the tactical value is positive.
            leagueInfoView.setText(leagueInfo);
            leagueInfoView.setVisibility(View.VISIBLE);
        } else {
        	leagueInfoView.setVisibility(View.GONE);
        }
		
		// calculate number of payouts (16 for groups, 2 for KO leagues)
        TextView info =  ((TextView) root.findViewById(R.id.leagueinfo3));
        
		// KO leagues, including KO with rematch, pay the first 2 places and other leagues the
		// first 16. The bonus always covers 16 places.
		int maxPayouts = league.isKO() || league.isKORematch() ? 2 : 16;
		int maxBonus = 16;
	
		// create payouts string
		String leaguePayout = "";
		// Each place's payout is the league payout times its factor, rounded. Zero results are
		// skipped. For example, factors 1.0, 0.5 and 0 on a payout of 1000 give 1000 + 500 before
		// price formatting.
		for(int i = 0;i<maxPayouts;i++) {
			int value = (int) Math.round(league.getPayout() * Settings.LEAGUE_PAYOUT_FACTOR[i]);
			if (value > 0) {
				if (leaguePayout.length() != 0) {
					leaguePayout += " + ";
				}
				leaguePayout += GUITools.formatPrice(value);
			}
		}
		
		// create prestige bonus string
		String leagueBonus = "";
		// Prestige bonus per place, built the same way but printed as plain integers without price
		// formatting.
		for(int i = 0;i<maxBonus;i++) {
			int value = (int) Math.round(league.getBonus() * Settings.LEAGUE_BONUS_FACTOR[i]);
			if (value > 0) {
				if (leagueBonus.length() != 0) {
					leagueBonus += " + ";
				}
				leagueBonus += Integer.toString(value);
			}
		}				
		Spanned leagueInfo = Html.fromHtml(
				GUITools.addFontTagHighlight(activity.getString(R.string.payout)+": ")+leaguePayout + ", "
				+ activity.getString(R.string.prestige) + ": " + leagueBonus);
		info.setText(leagueInfo);
			
		TextView teams =  (root.findViewById(R.id.leagueParticipants));

		// setSelected is what a marquee-ellipsized TextView needs before it scrolls, so a long
		// participant list can run across the row.
		teams.setSelected(true);

        String txt = GUITools.addFontTagHighlight(activity.getString(R.string.participants)+": ");

        // Lists up to 16 participants when the own team is in the league and 8 otherwise, ending
        // with "..." once the limit is reached.
        int maxCount = participatingInLeague ? 16 : 8;
        
        int addedCnt = 0;
        for(Long i : teamIds)
        {
    		// Names come from the local team cache only. The own team falls back to the activity's
    		// team name without a Q, and other unknown ids appear as "?".
    		Team t2 = TeamsCache.getInstance().getCachedTeam(i.longValue());
    		if(t2!=null)
    		{
            	txt+=t2.getName()+" (Q"+Integer.toString(t2.getQ())+") \u00B7 ";
    		}
    		else if(i.longValue()==activity.getTeam().getId())
    		{
            	txt+=activity.getTeam().getName() +  " \u00B7 ";
    		}
    		else
    		{
            	txt+="? \u00B7 ";
    		}
        	
    		addedCnt++;
    		// The ellipsis is added as soon as the count reaches the limit, even if that was the
    		// last team; for example, exactly 8 teams seen by a non-member still end with "...".
    		if(addedCnt>=maxCount)
    		{
    			txt+="...";
    			break;
    		}
        }
        	        
        teams.setText(Html.fromHtml(txt));
		
		// Status line: with free slots it changes only for members, to "participating". Otherwise
		// it shows full, running, next match or winner, depending on the schedule and the result.
		if (slotsLeft > 0) {
			if (participatingInLeague) {
				final int participating = R.string.leagueParticipating;
				t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(participating)))
						);
			}
		} else {
			if (!isScheduled) {
				final int full = R.string.leagueFull;
				
				t.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(full))));
			} else if (!league.isPlayed() || league.getWinner() <= 0) {
				// For a scheduled league without a winner, the next league match is fetched in the
				// background. The status then becomes either "running" or a clickable next-match
				// line.
				activity.executeInBackground(() -> {
					final List<Match> nextMatches = activity.getNextLeagueMatches(1);

					activity.runOnUiThread(() -> {

						// Non-members, and members with no upcoming match, see "running".
						if (nextMatches.isEmpty() || !participatingInLeague) {
							final int running = R.string.leagueRunning;
							t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(running))));
						} else {
							final long matchId = nextMatches.get(0).getId();
                            // Countdown in seconds. The same two-hour threshold as for the start
                            // date decides between relative and absolute display.
                            int cd = nextMatches.get(0).getCountdownSeconds();
                            final Date now12 = new Date();
							final Date date1 = new Date(now12.getTime() + cd * 1000);

							String dateStr1 = cd < (2 * 3600) ? GUITools.formatTimespan(activity, cd) : GUITools.formatDateTime(date1, activity.getResources().getConfiguration().locale);

                            String nextMatchStr = GUITools.addFontTagRed(
                                activity.getString(R.string.nextMatch)+ ": ")
                                + dateStr1;
							// The opponent is whichever side of the match is not the own team.
							final int nextMatchTeamId = nextMatches.get(0).getTeam1Id()==activity.getTeam().getId() ? nextMatches.get(0).getTeam2Id() : nextMatches.get(0).getTeam1Id();

							// The opponent's name is added only if it is already in the team
							// cache.
							Team nextMatchTeam = TeamsCache.getInstance().getCachedTeam(nextMatchTeamId);
							if(nextMatchTeam!=null)
								nextMatchStr+=" - "+nextMatchTeam.getName();
							
							
							// Match type "P" adds the localized cup label after the opponent.
							if("P".equals(nextMatches.get(0).getMatchType()))
							{
								nextMatchStr+=" ("+activity.getString("leagueCup")+")";
							}
							t.setText(Html.fromHtml(
									nextMatchStr)
									);

							// Tapping the next-match line opens that match by its id.
							t.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.showMatch(matchId, true);
								}
							}));

						}
					});
				
				});
			} else {
				// A played league with a winner shows the winner's name, looked up by id in
				// TeamsCache.
				final int winner = R.string.winner;

				t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(winner))+": "+ TeamsCache.getInstance().getTeam(league.getWinner()).getName()));
			}
		}
		
		// The register button is wired only when a dialog is given; a successful sign-up then
		// closes that dialog.
		if(dialog!=null)
		{
				
			 final Button button = (Button)root.findViewById(R.id.ButtonRegisterForLeague);

				GUITools.setTypeface(button, null);
				View.OnClickListener listener = null;
				// Registration needs all of these: not scheduled, the global game state not in a
				// league, a premium team or a free-to-play league, an allowed home country, the
				// team not yet listed, a free slot, and either last-minute registration, no pass
				// requirement or a matching league license in the cached inventory.
				boolean canRegister = (!isScheduled && !GameState.getInstance().participatingInLeague)
						&&
						(activity.getTeam().isPremium() || league.isFree2Play())
						&&
						activity.homeCountryFits(countries)
						&&
						!participatingInLeague
						&&
						slotsLeft>0
						&&
						(lastMinuteRegistration || !league.needsPass() || CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")));
						
				
				if(canRegister) 
				{
					button.setEnabled(true);

					// execute on server, then close dialog
					final int leagueId = league.getId();
					// This Handler belongs to the UI thread. It is passed to signupForLeague and
					// also used to post the success step back.
					final Handler handler = new Handler();
					// The click shows a "wait for server" progress dialog while signupForLeague
					// runs in the background; a positive team id counts as success.
					listener = activity.createAnimatedClickListener(() -> doWithProgressDialog(activity,activity.getResources().getString(R.string.waitforserver), () -> {
												int teamId = activity.signupForLeague(leagueId, handler);

												// Only on success is the JOINED_LEAGUE event queued
												// and the whole join dialog dismissed on the UI
												// thread. A zero or negative id leaves it open.
												if (teamId > 0)
													handler.post(new Runnable() {
														@Override
														public void run() {
															try {
																EventMessageQueue.getInstance().enqueue(EventType.JOINED_LEAGUE);
																dialog.dismiss();
															} catch (Exception e) {
															}
														}
													});
											}));
								
					}
				else
					{

					// The reason is picked by re-checking the conditions in order. It starts from
					// "already in a league", then checks the wrong country, a full league, a
					// missing pass, and finally the unknown case. A team that only fails the
					// premium or free-to-play test ends at warn_unknown. A team already listed in
					// this league keeps the first message.
					int errorMessage = R.string.warn_participating_in_league;
					if(!GameState.getInstance().participatingInLeague)
					{
						if(!activity.homeCountryFits(countries))
						{
							errorMessage = R.string.warn_wrong_country;
						}
						else
						if(!participatingInLeague)
						{
								if(slotsLeft<=0)
								{
									errorMessage = R.string.warn_league_full;
								}
								else
								{
									// user needs pass?
									if(!lastMinuteRegistration && league.needsPass() && !CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")))
									{
										errorMessage = R.string.warn_need_pass;
									}
									else
									{
										errorMessage = R.string.warn_unknown;
									}
								}
						}
					}
						
					button.setEnabled(false);

					final int msg = errorMessage;
					
					listener = activity.createAnimatedClickListener(new Runnable() {
						@Override
						public void run() {
							showWarning(activity, activity.getString(msg));
						}
					});
	                
				}
				button.setOnClickListener(listener);
			
		}
	}
	
	/**
	 * Returns false when the target screen needs an item the team lacks: scout, archivist,
	 * training requirements, academy or coach. It also returns false for the promotion screen when
	 * activity.isGoogle() is false, and for the eurocup tournament screen without a current
	 * eurocup tournament. Every other class is reported available.
	 */
	public static boolean isMenuItemAvailable(BaseKickitoutActivity activity, Class<?> clazz, String tournament) {
        if(clazz.equals(ScoutListActivity.class) && !CachedInventory.getInstance().hasScout()) {
            return false;
        }
        if (clazz.equals(StatsActivity.class) && !CachedInventory.getInstance().hasArchivist()) {
            return false;
        }
        if (clazz.equals(TrainingActivity.class) && !CachedInventory.getInstance().hasTrainingRequirements()) {
            return false;
        }
		if(clazz.equals(AcademyActivity.class)) {
			if (CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
				return false;
			}
		}
		if(clazz.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
			return false;
		}
		if(clazz.equals(PromotionActivity.class)) {
			if(!activity.isGoogle()) {
				return false;
			}
		}
		// The tournament string is compared ignoring case, and only "eurocup" is checked; null
		// skips this test.
		if(clazz.equals(TournamentActivity.class) && "eurocup".equalsIgnoreCase(tournament)) {
			if(TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.EUROCUP)==null) {
				return false;
			}
		}
		
		return true;
	}
    

	/**
	 * Start-button handler: checks the team name, reads the kit, country and difficulty choices,
	 * hands everything to tryToRegister and then closes the dialog.
	 */
	private static void _lambda$showStartScenarioDialog$25(final KioDialog dialog, final BaseKickitoutActivity activity, final Button buttonLogin, final Scenario scenario, View v) {

        final EditText editText_teamname = (EditText)dialog.findViewById(R.id.EditTextTeamName);
        // Unallowed characters are removed from the field itself before it is read, so the user
        // sees the cleaned name.
        GUITools.removeUnallowedChars(editText_teamname);
        final String teamname = editText_teamname.getText().toString().trim();
        // A name shorter than 8 characters after trimming stops here with a warning, and the
        // dialog stays open for another try.
        if(teamname.length()<8) {
            showWarning(activity, activity.getResources().getString(R.string.warn_minletters));
            return;
        }

        SmallFBSpinner colorTopSpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorTop);
        // Spinner positions index Settings.COLORS directly, so the kit adapters must list colors
        // in that order.
        final String colorTop = Settings.COLORS[colorTopSpinner.getSelection()];
        SmallFBSpinner colorBottomSpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorBottom);
        final String colorBottom = Settings.COLORS[colorBottomSpinner.getSelection()];

        SmallFBSpinner countrySpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerCountry);
        // The country is looked up in Settings.COUNTRIES by the spinner position.
        String country = Settings.COUNTRIES[countrySpinner.getSelection()];
        // Difficulty is the raw spinner position: 0 easy, 1 intermediate, 2 hard, matching the
        // string ids set in showStartScenarioDialog.
        int difficulty = ((SmallFBSpinner)dialog.findViewById(R.id.spinnerDifficulty)).getSelection();

        // The button is disabled before registering so a second tap cannot start another
        // registration. It is also passed to tryToRegister.
        buttonLogin.setEnabled(false);
		// Besides the form values, registration gets an empty string, the scenario id, the
		// device's Android id and the current login token.
		activity.tryToRegister(
				buttonLogin,
				editText_teamname,
				teamname,
				colorTop,
				colorBottom,
				country,
				difficulty,
				"",
				scenario.getId(),
				KickItOutApplication.getInstance().getAndroidId(),
				LoginTokenProvider.get());
		
		dialog.dismiss();
	}

	private static void _lambda$showSurprisePackContent$27(Dialog dialog, View v) {
		dialog.dismiss();
	}

	public static void showAchievementDialog(final BaseKickitoutActivity activity, String string, Drawable image, String position, String caption, long imageId) {
		activity.getTeam().getId();

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.popup_achievement);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		dialog.setCanceledOnTouchOutside(true);
		
		TextView text = (TextView)dialog.findViewById(R.id.text);
		text.setText(string);

		ImageView iv = (ImageView)dialog.findViewById(R.id.image);
		iv.setImageDrawable(image);
		
		ParticleView particles = (ParticleView)dialog.findViewById(R.id.particles);
		// Team colors are parsed by RGB and made fully opaque by OR-ing 0xFF000000 into the alpha
		// byte; for example, 0x00FF00 becomes 0xFF00FF00.
		particles.setColor1((new RGB(activity.getTeam().get("color1"))).toInt() | 0xFF000000);
		particles.setColor2((new RGB(activity.getTeam().get("color2"))).toInt() | 0xFF000000);
		particles.fireworks();
		
		Button btnOkay = (Button)dialog.findViewById(R.id.ButtonOkay);
		btnOkay.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Shows one of two variants. The invitation to send has OK and Cancel. The waiting screen
	 * after receiving an invitation has both buttons hidden. Each variant closes itself after a
	 * 30-step countdown.
	 */
	public static void showBuddyInvitation(final BaseKickitoutActivity activity, final Team buddy, boolean receivedInvitation) {
		// Built as a plain Dialog rather than KioDialog, still with DLG_THEME.
		final Dialog dialog = new Dialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_invite_buddy_to_friendly);

		TextView text_buddyname = (TextView)dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(text_buddyname, activity.getAssets());

		Resources res = activity.getResources();
			
		// Only the received-invitation dialog is remembered, so closeBuddyFriendlyInvitationDialog
		// can close it from elsewhere. The other variant clears the field.
		if(receivedInvitation)
			dlgBuddyInvitation = dialog;
		else
			dlgBuddyInvitation=null;
		
		String mesText = receivedInvitation ? 
				res.getString(R.string.messageBuddyWaitingToAcceptInvitation) : 
				res.getString(R.string.messageBuddyFriendlyInvitation);
		// $n in the message is replaced by the buddy's team name.
		mesText = mesText.replace("$n", buddy.getName());
		text_buddyname.setText(mesText);
		//Animate root layout
		View root = dialog.findViewById(R.id.layout_root);
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(anim);

		final ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.ProgressBarCountdown);
		
		// The bar counts 30 one-second ticks, driven by the self-posting runnable below.
		pb.setMax(30);
		pb.setProgress(0);
		final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        @Override 
		        public void run() {        
		            int progress = pb.getProgress();
		            pb.setProgress(progress + 1);              
		            // The check reads the value before the increment, so the first dismiss happens
		            // on the tick after the bar reaches 30, about 31 seconds after showing.
		            // Exceptions from dismiss are only logged.
		            if(progress>=30) {
			            try { dialog.dismiss(); } catch (Exception e) { 
			            	Log.w("DialogTools", "Exception during progress searchDialog: "+e.getLocalizedMessage());
			            }
		            } else {
		                // Re-posts itself every 1000 ms until the countdown ends.
		                handler.postDelayed(this, 1000);
		            }
		        }
		    }, 1000);		
		
		Button btnOkay = (Button)dialog.findViewById(R.id.ButtonOkay);
		btnOkay.setVisibility(receivedInvitation ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(btnOkay, activity.getAssets());
		btnOkay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				
				// A friendly needs exactly 11 players in the setup. Otherwise a warning is shown
				// and nothing is sent.
				if (MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
					showWarning(activity, activity.getString(R.string.notElevenPlayer));
					return;
				}
				
				// Registration runs in the background under a progress dialog. Afterwards the
				// invitation dialog is dismissed and the pre-match screen is started.
				doWithProgressDialog(activity, activity.getString(R.string.waitforserver), new Runnable() {
					@Override public void run() {
						activity.registerForFriendlyWithBuddy(buddy.getId());
							Intent i = new Intent(activity, BeforeMatchActivity.class);
							dialog.dismiss();
							activity.startActivity(i);
					}
				});		
			}
		});
		
		Button btnCancel = (Button)dialog.findViewById(R.id.ButtonCancel);
		btnCancel.setVisibility(receivedInvitation ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(btnCancel, activity.getAssets());
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				// The decline message is sent through the handler on the UI thread, then the
				// dialog closes. A failure is only logged, and the dialog stays open.
				handler.post(new Runnable() {
					
					@Override public void run() {
				        try {
				            activity.sendGenericMessage(buddy.getId(), "FRIENDLY_OFFER_DENIED", "");
				        	dialog.dismiss();
			            } catch (Exception e) {
			            	Log.w("DialogTools", "Exception during progress searchDialog: "+e.getLocalizedMessage());
			            }
					}
				});
				
			}
		});
		
        try { dialog.show(); } catch (Exception e) {};
  
	}

	/**
	 * Shows a short toast at the bottom, such as "Challenge: 40%", with the challenge icon. Any
	 * exception is logged instead of thrown.
	 */
	public static void showChallengeProgressToast(BaseKickitoutActivity activity, int progress) {
		try {
	        LayoutInflater inflater = activity.getLayoutInflater();
			
			View lt = inflater.inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(lt);
			GUITools.scaleViewAndChildren(lt);
			
			TextView text = (TextView)lt.findViewById(R.id.text);
			String txt = activity.getString(R.string.challenge)+": "+progress+"%";
			text.setText(txt);
			
			ImageView img = (ImageView)lt.findViewById(R.id.image);
			img.setImageResource(R.drawable.challenge);

			Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(lt);
			toast.show();
		} catch (Exception e) {
			Log.w("KiO", "could not show icon toast because of exception "+e.getMessage());
		}
		
	}
	
	/**
	 * challengeName is wrapped in a highlight font tag, and showSuccessDialog renders the whole
	 * text as HTML.
	 */
	public static void showChallengeSuccessDialog(BaseKickitoutActivity activity, String challengeName) {
		String text = activity.getString(R.string.challengeCompleted)+" "+GUITools.addFontTagHighlight(challengeName);
		showSuccessDialog(activity, text, R.drawable.challenge);
	}

	/**
	 * Opens a chat for the given scope and loads its messages at once. The chat refreshes whenever
	 * the activity reports a new message, until the close button clears that listener.
	 */
	public static void showChatDialog(final BaseKickitoutActivity activity, String title, final String scope, final boolean matchScope, final boolean clanScope, final boolean myClanScope) {
		KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_chat);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		dialog.findViewById(R.id.layout_root).requestFocus();
		
		TextView titleView = (TextView)dialog.findViewById(R.id.chat_title);
		final ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.container);
		
		vg.removeAllViews();
		// First fetch with no message: it only loads the history into the container.
		fetchChat(activity, scope, matchScope, clanScope, myClanScope, vg, null, null);
			
		titleView.setText(title);
		
		View sendBtn = dialog.findViewById(R.id.ButtonSend);
		final ViewGroup vg1 = vg;
		sendBtn.setOnClickListener(view -> sendChatMessage(dialog, activity, scope, matchScope, clanScope, myClanScope, vg1, view));

		View closeButton = dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(arg0 -> clearChatListenerAndDismiss(activity, dialog, arg0));

		// The refresh listener lives on the activity. clearChatListenerAndDismiss removes it when
		// the close button is used.
		activity.setOnChatMessageListener(cnt -> fetchChatAfterNotification(dialog, activity, scope, matchScope, clanScope, myClanScope, vg1, cnt));
        
		dialog.show();

	}

	/**
	 * Lists the given buddies that BuddiesCache does not mark as checked. OK runs onBuddiesChosen
	 * and then closes the dialog.
	 */
	public static void showChooseBuddiesDialog(BaseKickitoutActivity activity, final Runnable onBuddiesChosen, List<TeamBuddy> buddies) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_choose_buddies);
		ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.container);

		for(TeamBuddy b : buddies) {
			if(BuddiesCache.getInstance().isBuddyChecked((int) b.getBuddyId()))
				continue;

			View buddyView = activity.getLayoutInflater().inflate(R.layout.buddy_tile, null);
			BuddyViewProvider buddyVP = new BuddyViewProvider(activity.getTeam(), b, true, false, null);
			buddyVP.fillView(buddyView);

			vg.addView(buddyView);
		}
		
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBuddiesChosen.run();
				dialog.dismiss();
			}
		}));
		
		dialog.show();
	}

	/**
	 * An empty result for the filter shows a warning naming the title, instead of an empty dialog.
	 */
	public static void showChoosePlayerDialog(final BaseKickitoutActivity activity, String title, final AdapterView.OnItemClickListener listener, final PlayerFilter filter) {
		List<Player> players = MyPlayersHolder.getInstance().getCachedPlayersFiltered(filter);
		if(players.isEmpty()) {
			showWarning(activity, title + " - "+activity.getString(R.string.no_such_player));
			return;
		}
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_chooseplayer);

		dialog.setCanceledOnTouchOutside(true);
	
		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(view);
	
		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		view.startAnimation(anim);
		
		if(title!=null) {
			TextView text = (TextView)dialog.findViewById(R.id.title);
			text.setText(title);
		}
		
		final ListView listView = (ListView)dialog.findViewById(R.id.list);
		
		PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, players);
		adapter.setPlayers(players);
		// Sort order: by index in PLAYER_POSITIONS, descending, then by Q, descending. For
		// example, two players in the same position with Q 70 and 65 are listed 70 first.
		adapter.setPos("ALL", new Comparator<Player>() {
			@Override public int compare(Player arg0, Player arg1) {
			int i1 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(arg0.getPlayerPosition());
			int i2 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(arg1.getPlayerPosition());
			if(i1!=i2)
				return i2-i1;
			else
				return arg1.getQ()-arg0.getQ();
			}			
		});
		
		listView.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
		// Rows carry the player index under TAGKEY_PLAYER. It is passed as the id argument with
		// position 0, so listeners must read id, not position.
		adapter.setClickListener(new View.OnClickListener() { 
			@Override public void onClick(View row) {
				int playerIndex = (Integer)row.getTag(R.id.TAGKEY_PLAYER);
				listener.onItemClick(listView, row, 0, playerIndex);
			    dialog.dismiss();
			}
		});
		
		
		View closeButton = dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View arg0) {
			    try { dialog.dismiss(); } catch (Exception e) {}
			}
		});

        try { dialog.show(); } catch (Exception e) {}
	}

	/**
	 * Offers the specialist roles whose SPECIALIST_POSITIONS entry starts with the player's
	 * position. Each entry has the form "position/name"; only the part after the slash is listed
	 * and returned, so an entry "A/B" matches position A and shows B.
	 */
	public static void showChooseSpecialistDialog(final BaseKickitoutActivity activity, long playerId, final OnStringChangeListener listener) {
		Player player = activity.getPlayer(playerId);
		
		List<String> specialists = new ArrayList<String>();
		for (String s : Settings.SPECIALIST_POSITIONS) {
			if(s.startsWith(player.getPlayerPosition())) {
				specialists.add(s.substring(s.indexOf('/')+1) );
			}
		}

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_choose_specialist);

		final ListView listView = (ListView)dialog.findViewById(R.id.list);

		listView.setAdapter(new SpecialistsAdapter(activity, R.layout.specialist_row, specialists));
		listView.setOnItemClickListener((parent, view, position, id) -> onSpecialistChosen(listener, specialists, dialog, parent, view, position, id));
		
		View view = dialog.findViewById(R.id.layout_root);
		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		view.startAnimation(anim);

		dialog.show();

		dialog.findViewById(R.id.close).setOnClickListener(v -> dismissSpecialistDialog(activity, dialog, v));
	}

	/**
	 * Clan profile: the header is filled by ClanViewProvider, members and inventory load in the
	 * background, and Apply and Leave buttons appear depending on the own team's clan membership.
	 */
	public static void showClanDetailsDialog(final BaseKickitoutActivity activity, final Clan clan) {
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_details);
        dialog.setCanceledOnTouchOutside(true);

		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(view);

		view.findViewById(R.id.close).setOnClickListener(v -> dismissDialog(dialog, v));

        new ClanViewProvider(activity, clan, null, 0).fillView(view);
        
        final ViewGroup vgMembers = (ViewGroup)view.findViewById(R.id.clan_members);
        vgMembers.removeAllViews();
        
        // Members and inventory are loaded in two separate background tasks. Each adds its rows on
        // the UI thread as results arrive, so the two lists may fill in either order.
        activity.executeInBackground(() -> loadClanMembers(clan, activity, dialog, vgMembers));

        ViewGroup vgInventory = (ViewGroup)view.findViewById(R.id.clan_inventory);
        vgInventory.removeAllViews();
        activity.executeInBackground(() -> loadClanInventory(clan, activity, vgInventory));
	    
        if(!clan.isOpen()) 
        	view.findViewById(R.id.ClanClosed).setVisibility(View.VISIBLE);
        else
        	view.findViewById(R.id.ClanClosed).setVisibility(View.GONE);
        
        // Apply is offered only to a team without a clan, and only for an open clan.
        if(!TextUtils.isEmpty(activity.getTeam().getClan()) || !clan.isOpen())
        	view.findViewById(R.id.ButtonApply).setVisibility(View.GONE);
        else
        	view.findViewById(R.id.ButtonApply).setVisibility(View.VISIBLE);
        
        // Leave is offered to members of this clan, except its founder.
        if(clan.getAbbreviation().equals(activity.getTeam().getClan()) && clan.getFounder()!=activity.getTeam().getId()) {
            view.findViewById(R.id.ButtonLeaveClan).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ButtonLeaveClan).setVisibility(View.GONE);
        }
        
        View applyBtn = view.findViewById(R.id.ButtonApply);
        applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// The confirmation names the clan by its abbreviation before the request is sent.
				String txt = activity.getString(R.string.apply_for_membership)+" - "+clan.getAbbreviation()+"?";
				DialogTools.showYesNoDialog(activity, txt, new View.OnClickListener() {
					@Override public void onClick(View v) {
						DialogTools.doWithProgressDialog(activity, activity.getString(R.string.apply_for_membership), () -> {
							try {
								// The details dialog closes and the confirmation appears only when
								// the service returns true. A ConnectivityException shows the
								// connectivity warning and leaves the dialog open.
								if(TeamCsvWebservice.getInstance().applyForMembership(
										LoginTokenProvider.get(), 
										clan.getAbbreviation(), 
										clan.getFounder(),
										activity.getTeam().getId(),
										activity.getMyTeamName(),
										activity.getTeam().getPrestige())) {
									
									activity.runOnUiThread(() -> {
										dialog.dismiss();
										DialogTools.showDialog(activity, R.string.message_sent, R.drawable.clans);
									});
								}
							} catch (ConnectivityException e) {
								activity.showConnectivityWarningUsingHandler();
							}
						});
					}
				}, null);
			}
		});
        
        view.findViewById(R.id.ButtonLeaveClan).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				DialogTools.showYesNoDialog(activity, activity.getString(R.string.leave_clan)+": "+clan.getAbbreviation()+"?", new View.OnClickListener() {
					@Override public void onClick(View view) {
						DialogTools.doWithProgressDialog(activity, activity.getString(R.string.leave_clan)+"...", new Runnable() {
							@Override public void run() {
								try {
									TeamCsvWebservice.getInstance().leaveClan(LoginTokenProvider.get());
									// Dismissal is posted to the UI thread; a
									// ConnectivityException shows the connectivity warning and
									// leaves the dialog open.
									activity.runOnUiThread(new Runnable() {
										@Override public void run() {
											dialog.dismiss();
										}
									});
								} catch (ConnectivityException ce) {
									activity.showConnectivityWarningUsingHandler();
								}
							}
						});
					}
				}, null);
			}
		});
        
        try { dialog.show(); } catch (Exception e) {};
        
	}

	/**
	 * Collects the abbreviation, name and description. On OK, submitClanFoundation checks them and
	 * passes one "|"-separated definition string to the listener.
	 */
	public static void showClanFoundationDialog(final BaseKickitoutActivity activity, final OnStringChangeListener listener) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);

        dialog.setContentView(R.layout.dlg_clan_foundation);
		dialog.setCanceledOnTouchOutside(true);

		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
        EditText txt = (EditText)dialog.findViewById(R.id.clan_abbr);
        // The abbreviation is forced to capitals as it is typed.
        txt.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		GUITools.setTypefaceByTag(view);

		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		view.startAnimation(anim);
		
		// btnYes holds the Cancel button, which only dismisses. btnNo below holds the OK button,
		// which submits.
		Button btnYes = (Button)dialog.findViewById(R.id.ButtonCancel);
		GUITools.setTypeface(btnYes, activity.getAssets());
		btnYes.setOnClickListener(view1 -> dismissIfShowing(dialog, view1));
		Button btnNo = (Button)dialog.findViewById(R.id.ButtonOkay);		
		GUITools.setTypeface(btnNo, activity.getAssets());
		btnNo.setOnClickListener(v -> submitClanFoundation(activity, dialog, listener, v));
		
        try { dialog.show(); } catch (Exception e) {};
	}

	/**
	 * Shows the coach interview once per match, and only for league matches with a surprise or
	 * sensation. Each of the three options activates the coach item in the background with a
	 * different action code and closes the dialog immediately.
	 */
	public static void showCoachComment(final BaseKickitoutActivity activity, final InventoryEntity coach, final Match match, final Team team) {
		boolean surprise = match.hasSurpriseOrSensation();
		boolean leagueMatch = match.isLeague();
		
		if(!surprise || !leagueMatch) {
			return;
		} else {
			// The id is recorded before the dialog is built, so a match whose dialog fails to show
			// still counts as shown.
			if(shownCoachCommentForMatches.contains(match.getId()))
				return;
			else
				shownCoachCommentForMatches.add(match.getId());
		}

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_coach_interview);

		dialog.setCanceledOnTouchOutside(true);
		
		TextView subject = (TextView)dialog.findViewById(R.id.subject);
		GUITools.setTypefaceRegular(subject, activity.getAssets());
		
		ImageView coachImage = (ImageView)dialog.findViewById(R.id.coach);
		coachImage.setVisibility(View.VISIBLE);
		
		View addPrestige = dialog.findViewById(R.id.coach_interview_add_prestige);
		addPrestige.setOnClickListener(new View.OnClickListener() {				
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						activity.activateInventoryEntity(coach, 0, false, "interview_add_prestige");
					}
				});
				
				dialog.dismiss();
			}
		});
		
		View addMorale = dialog.findViewById(R.id.coach_interview_add_morale);
		addMorale.setOnClickListener(new View.OnClickListener() {				
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						activity.activateInventoryEntity(coach, 0, false, "interview_add_morale");
					}
				});
				
				dialog.dismiss();
			}
		});
		
		View addCap = dialog.findViewById(R.id.coach_interview_add_cap);
		addCap.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						activity.activateInventoryEntity(coach, 0, false, "interview_add_cap");
					}
				});
				
				dialog.dismiss();		
			}
		});
		
        try { dialog.show(); } catch (Exception e) {};
	}	

	public static void showCountryChangeDialog(final Activity activity, final OnStringChangeListener listener) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);

		dialog.setContentView(R.layout.dlg_relocation);

		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		final SmallFBSpinner spinnerCountry = (SmallFBSpinner) dialog.findViewById(R.id.spinnerCountry);
		spinnerCountry.setAdapter(new CountryImageViewAdapter(activity,
                android.R.layout.simple_spinner_item));
		
		final Button buttonSaveCountry = (Button) dialog.findViewById(R.id.ButtonSaveCountry);
		
		// The save handler passes Settings.COUNTRIES at the spinner position to the listener, then
		// closes.
		buttonSaveCountry.setOnClickListener(v -> onCountrySelected(spinnerCountry, listener, activity, dialog, v));

		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

		dialog.show();
	}

	public static void showCreditsDialog(final BaseKickitoutActivity activity) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_credits);
		dialog.setCanceledOnTouchOutside(true);
		final ParticleView particleView = (ParticleView) dialog.findViewById(R.id.particles);
		// Team colors are applied only when a team exists; otherwise the particle view keeps its
		// defaults.
		if (activity.getTeam() != null) {
			particleView.setColor1(new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000);
			particleView.setColor2(new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000);
		}
		particleView.confetti();
		
		GUITools.setTypefaceBoard((TextView) dialog.findViewById(R.id.title),activity.getAssets());
		

	    final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
	    
		buttonOkay.setOnClickListener(activity.createAnimatedClickListener(() -> dismissQuietly(dialog)));
		
		dialog.show();
	}

	/**
	 * text is a string resource shown as plain text. An icon of 0 hides the image view. OK plays
	 * the press animation and closes the dialog.
	 */
	public static void showDialog(final Activity activity, int text, int icon) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getString(text));
		GUITools.setTypefaceRegular(textView,activity.getAssets());

		final ImageView imageView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		imageView.setVisibility(icon==0 ? View.GONE : View.VISIBLE);
		if (icon!=0) imageView.setImageResource(icon);

		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
		buttonOkay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				} catch (Exception ee) {
					Log.w("DialogTools", "Exception during Dialog: " + ee.getLocalizedMessage());
				}
			}
		});

		try {
			dialog.show();
		} catch (Exception e) {
			// ignored when the dialog can no longer be shown
		}
		
	}

    /**
     * shows dialog with text and onclick listener to do something on dismiss
     */
    public static void showDialog(final Activity activity, int text, int icon,
                                  final View.OnClickListener onOKClickListener) {
        // Unlike the two-argument variant, OK plays no press animation here: it dismisses first
        // and then calls the optional listener with the button view.
        final Dialog dialog = new KioDialog(activity,DLG_THEME);
        dialog.setContentView(R.layout.dlg_text_and_icon);
        dialog.setCanceledOnTouchOutside(true);
        final TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText(activity.getString(text));
		GUITools.setTypefaceRegular(textView,activity.getAssets());

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.dialogIcon);
        imageView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) imageView.setImageResource(icon);

        dialog.findViewById(R.id.layout_root).startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
        buttonOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onOKClickListener!=null)
                	onOKClickListener.onClick(v);
            }
        });

        try {
            dialog.show();
        } catch (Exception i) {
            // ignored when the dialog can no longer be shown
        }
    }

    /**
     * Same as the resource variant, but text is HTML and is rendered with Html.fromHtml.
     */
    public static void showDialog(final Activity activity, String text, int icon,
            final View.OnClickListener onOKClickListener) {
    	final Dialog dialog = new KioDialog(activity,DLG_THEME);
    	dialog.setContentView(R.layout.dlg_text_and_icon);
    	dialog.setCanceledOnTouchOutside(true);
    	final TextView textView = (TextView) dialog.findViewById(R.id.text);
    	textView.setText(Html.fromHtml(text));
		GUITools.setTypefaceRegular(textView,activity.getAssets());
    
    	final ImageView imageView = (ImageView) dialog.findViewById(R.id.dialogIcon);
    	imageView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
    	if (icon != 0) imageView.setImageResource(icon);
    
    	dialog.findViewById(R.id.layout_root).startAnimation(
				AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
    
    	final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
    	buttonOkay.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			if (onOKClickListener!=null)
    				onOKClickListener.onClick(v);
    		}
    	});
    
    	try {
    		dialog.show();
    	} catch (Exception i) {
    		// ignored when the dialog can no longer be shown
    	}
    }

	/**
	 * Replaces $1 with wildcard1 and $2 with wildcard2 in the resource text; for example, "Got $1
	 * of $2" with 3 and "gold" gives "Got 3 of gold".
	 */
	public static void showDialogWithWildcard(final Activity activity, int text, int icon,
			int wildcard1, String wildcard2) {

		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(textView,activity.getAssets());
		String msg = activity.getString(text);
		msg = msg.replace("$1", Integer.toString(wildcard1));
		msg = msg.replace("$2", wildcard2);
		textView.setText(msg);

		final ImageView imageView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		imageView.setVisibility(icon==0 ? View.GONE : View.VISIBLE);
		if (icon!=0) imageView.setImageResource(icon);

		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
		buttonOkay.setOnClickListener(v -> onWildcardClicked(activity, dialog, v));

		try {
			dialog.show();
		} catch (Exception e) {
			// ignored when the dialog can no longer be shown
		}
	}

    /**
     * Shows the emblem loaded from type, t1, t2 and theme with a scale-up animation, plays
     * fireworks in the team colors and an optional success sound, and closes itself 3.5 s after
     * showing.
     */
    public static void showEmblemSuccessDialog(final BaseKickitoutActivity activity, String text,
                                               int type, String t1, String t2, int theme) {
        final KioDialog dialog = new KioDialog(activity,DLG_THEME);
        dialog.setContentView(R.layout.dlg_emblem_success);
        View rootView = dialog.findViewById(R.id.layout_root);
        rootView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        EmblemView emblemView = (EmblemView) rootView.findViewById(R.id.emblem);
        emblemView.loadEmblem(type, t1, t2, theme);
        emblemView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_up));
        TextView textView = (TextView) rootView.findViewById(R.id.text);
        textView.setText(Html.fromHtml(text));
        ParticleView particleView = (ParticleView) rootView.findViewById(R.id.particles);
        particleView.setColor1(new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000);
        particleView.setColor2(new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000);
        particleView.fireworks();

        final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
        buttonOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    dialog.dismiss();
                } catch (Exception i) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + i.getLocalizedMessage());
                }
            }
        });
		if (activity.withSound()) {
			// The player is kept in the static field, and releaseOnCompletion frees it when the
			// sound ends.
			mediaPlayer = MediaPlayer.create(activity, R.raw.success);
			releaseOnCompletion(mediaPlayer);
			mediaPlayer.start();
		}

        dialog.show();
        // The auto-close starts after show, so the 3500 ms delay counts from when the dialog
        // appears; OK may close it earlier.
        autoCloseDialog(activity, dialog, rootView);
    }

	/**
	 * The main-menu and dismiss buttons each run their listener before the dialog closes; the
	 * close icon only closes.
	 */
	public static void showExitDialog(Activity activity, String text,
									  View.OnClickListener mainMenuListener,
									  View.OnClickListener quitListener) {

		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_exit);
		dialog.setCanceledOnTouchOutside(true);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.ButtonMainMenu);
		GUITools.setTypeface(buttonMainMenu, activity.getAssets());
		buttonMainMenu.setOnClickListener(v -> onExitConfirmClicked(activity, mainMenuListener, dialog, v));
		final Button buttonDismiss = (Button) dialog.findViewById(R.id.ButtonDismiss);
		GUITools.setTypeface(buttonDismiss, activity.getAssets());
		buttonDismiss.setOnClickListener(v -> onExitOtherClicked(activity, quitListener, dialog, v));
		dialog.findViewById(R.id.close).setOnClickListener(v -> onExitCancelClicked(activity, dialog, v));

		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		dialog.show();
	}

	/**
	 * A ParticleView becomes the toast's content, so the fireworks play centered on screen for the
	 * short toast duration.
	 */
	public static void showFireworksToast(final BaseKickitoutActivity activity) {
		try {
			final ParticleView particleView = new ParticleView(activity);
			particleView.setColor1(new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000);
			particleView.setColor2(new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000);
			particleView.fireworks();
			final Toast toast = new Toast(activity);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(particleView);
			toast.show();

			// This player is not stored in the static field, so releaseOnCompletion only releases
			// it.
			if (activity.withSound()) {
				MediaPlayer mp = MediaPlayer.create(activity, R.raw.success);
				releaseOnCompletion(mp);
				mp.start();
			}

		} catch (Exception e) {
			Log.w("KiO", "could not show fireworks toast, exception ", e);
		}
	}

	public static void showFormationTrainingToast(final BaseKickitoutActivity activity,
												  int formationTraining, String formationName) {
		try {
			final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(layout);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			// For example, formationName "4-4-2" and 75 produce "4-4-2 → 75%".
			text.setText(String.format("%s → %d%%", formationName, formationTraining));
			final ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.brain);
			final Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		} catch (Exception e) {
			Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
		}
	}

	/**
	 * Yes closes the dialog and passes the new friend's team id to the callback; No only closes.
	 */
	public static void showFoundBuddyDialog(final Activity activity, final Team newFriend,
											final OnLongChangeListener callback) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_yes_no);
		dialog.setCanceledOnTouchOutside(true);

		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getResources().getString(
				R.string.reallyInvite).replace("$n", newFriend.getName()));

		dialog.findViewById(R.id.layout_bg);

		final Button buttonN = (Button) dialog.findViewById(R.id.ButtonN);
		buttonN.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				dialog.dismiss();
			}
		});
		final Button buttonY = (Button) dialog.findViewById(R.id.ButtonY);
		buttonY.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				dialog.dismiss();
				callback.onChangeLong(newFriend.getId());
			}
		});

		dialog.show();
	}

	/**
	 * The text view is hidden, so only the given icon shows in the toast.
	 */
	public static void showIconToast(final BaseKickitoutActivity activity,
									 Drawable icon) {
		try {
			final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			text.setVisibility(View.GONE);
			final ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageDrawable(icon);
			final Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		} catch (Exception e) {
			Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
		}
	}

	/**
	 * Delegates without an item name.
	 */
	public static void showInfoToast(final BaseKickitoutActivity activity,
									 String message, String itemSubtype) {
		showInfoToast(activity, message, itemSubtype, null);
	}

	public static void showInfoToast(final BaseKickitoutActivity activity, String message,
								     String itemSubtype, String itemName) {
		try {
			final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			GUITools.setTypefaceRegular(text,activity.getAssets());
			GUITools.scaleViewAndChildren(text);
			final ImageView image = (ImageView) layout.findViewById(R.id.image);
			// Without a subtype no icon is shown. With one, a fake inventory entity is built from
			// a map so InventoryItemVisualizer can pick the item's image.
			if (TextUtils.isEmpty(itemSubtype))
				image.setVisibility(View.GONE);
			else {
				// The map stands in for a single inventory row: itemSubtype goes to "pet" and
				// "name", itemName to "subtype", the option fields are "0", count is "1" and id is
				// "0".
				final Map<String, String> m = new HashMap<>();
				m.put("pet", itemSubtype);
				m.put("subtype", itemName);
				m.put("name", itemSubtype);
				m.put("opt1", "0");
				m.put("opt2", "0");
				m.put("opt3", "0");
				m.put("opt4", "0");
				m.put("opt5", "0");
				m.put("count", "1");
				m.put("id", "0");
				InventoryItemVisualizer iiv = new InventoryItemVisualizer(activity,
						new InventoryEntity(m));
				iiv.fillWithInventoryEntity(text, image, null, null, null, false);
			}

			// The message is set after the visualizer, which also writes into the same text view,
			// so the message replaces whatever it wrote.
			text.setText(message);
			final Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		} catch (Exception e) {
			Log.w("KiO", "could not show info toast for pet: " + itemSubtype + " because of exception " + e.getMessage());
		}
	}

	/**
	 * Returns the refresh Runnable so the caller can re-read the entity from CachedInventory and
	 * update the open dialog. The refresh dismisses the dialog if the entity no longer exists.
	 */
	public static Runnable showInventoryDetailDialog(
			final BaseKickitoutActivity activity,
			final InventoryEntity entity, final InventoryEntityUseListener l) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		// "Building Site" entities get their own layout with acceleration buttons; other items use
		// the generic detail layout.
		dialog.setContentView(
				entity.getPhysicalEntityType().equals("Building Site") ? R.layout.dlg_buildingsite : R.layout.dlg_inventory_detail);
		dialog.setCanceledOnTouchOutside(true);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		final TextView textViewSubject = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageViewInventory = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView textViewText = (TextView) dialog.findViewById(R.id.text);
		final View buttonRecycle = dialog.findViewById(R.id.ButtonRecycle);
		// Recycle is shown only if the entity's type and subtype give a positive recycling cash
		// value.
		if (buttonRecycle != null) {
			int cash = Settings.findRecyclingCashForPet(entity.getPhysicalEntityType(), entity.getSubtype());
			buttonRecycle.setVisibility(cash>0 ? View.VISIBLE : View.GONE);
			if (cash>0)
				buttonRecycle.setOnClickListener(activity.createAnimatedClickListener(new RecycleRunnable(activity, entity, dialog)));
		}

		// Donate appears only in layouts that contain the button and for types that may be
		// donated. It closes this dialog before opening the donate dialog.
		if (dialog.findViewById(R.id.ButtonDonate) != null) {
			if (Settings.mayDonatePet(entity.getPhysicalEntityType())) {
				dialog.findViewById(R.id.ButtonDonate).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.ButtonDonate).setOnClickListener(
						activity.createAnimatedClickListener(() -> dismissAndShowDonate(dialog, activity, entity)));
			} else {
				dialog.findViewById(R.id.ButtonDonate).setVisibility(View.GONE);
			}
		}

		dialog.findViewById(R.id.close).setOnClickListener(v -> dismissDialogQuietly(dialog, v));

		final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);

		final View buttonUse = dialog.findViewById(R.id.ButtonUse);
		if (buttonUse != null) {
			// Use passes the entity to the listener with 0 and two nulls, then closes quietly.
			buttonUse.setOnClickListener(v -> useInventoryEntity(l, entity, dialog, v));
			if (buttonUse instanceof TextView)
				GUITools.setTypeface((TextView) buttonUse, activity.getAssets());
		}
		GUITools.setTypefaceRegular(textViewSubject,activity.getAssets());
		GUITools.setTypefaceRegular(textViewText,activity.getAssets());

		final int entityId = entity.getId();

		final View buttonAccelerateCash = dialog.findViewById(R.id.ButtonAccelerateWithCash);

		// The argument order matters: buttonUse goes into the vLow slot and buttonAccelerateCash
		// into btnUse. As a result, the 1,000,000 cash threshold in refreshInventoryDetail enables
		// or disables the cash acceleration button.
		final Runnable refreshState = () -> refreshInventoryDetail(entityId, dialog, activity, textViewSubject,
				imageViewInventory, textViewText, buttonUse, spinner, buttonAccelerateCash);

		// Runs once now, so the views are filled before the dialog is shown.
		refreshState.run();

		if (entity.getPhysicalEntityType().equals("Building Site")) {
			// The cash acceleration listener is attached only when the team holds at least
			// 1,000,000 cash at opening time. Later refreshes only enable or disable the button.
			if (activity.getTeam().getCash()>=1000000L) {
				buttonAccelerateCash.setOnClickListener(new AnimatedButtonListener(dialog.getContext(),
						new AccelerateBuildingSiteListener(l, entity, null, null)));
			}
			// The ICU cost comes from the building hours. The button shows the cost and gets its
			// listener only if the count of ICU items covers it; the cost string is also passed to
			// the listener.
			final int icuCost = Settings.calcIcuAccelerationCost(entity.getBuildingTimeHours());
			((Button) dialog.findViewById(R.id.ButtonAccelerateWithIcu)).setText(Integer.toString(icuCost));
			if (CachedInventory.getInstance().countInventoryEntityByType("ICU") >= icuCost) {
				dialog.findViewById(R.id.ButtonAccelerateWithIcu).setOnClickListener(
						new AnimatedButtonListener(dialog.getContext(),
								new AccelerateBuildingSiteListener(l, entity, Integer.toString(icuCost), null)));
			}
		}

	    GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		dialog.show();

		return refreshState;
	}

	/**
	 * A null list shows nothing, and an empty list shows the no-league hint. Each row is filled by
	 * fillLeagueInfos with this dialog, so a successful sign-up closes the whole dialog.
	 */
	public static void showJoinLeaguesDialog(final BaseKickitoutActivity activity,
											 List<League> leagues) {

		if (leagues == null)
			return;

		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_joinleague);
		dialog.setCanceledOnTouchOutside(true);
		final View layoutRoot = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(layoutRoot);
		layoutRoot.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		if (leagues.size() == 0)
			dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.VISIBLE);
		else
			dialog.findViewById(R.id.TextViewNoLeagueHint).setVisibility(View.GONE);
		final ViewGroup vgLeagueContainer = (ViewGroup) dialog
				.findViewById(R.id.container);
		final LayoutInflater inflater = activity.getLayoutInflater();
		for (League fb : leagues) {
			final View row = inflater.inflate(R.layout.joinleaguelistrow, null);
			GUITools.setTypefaceByTag(row);
			fillLeagueInfos(activity, fb, row, dialog);
			vgLeagueContainer.addView(row);
		}

		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception i) { }
			}
		});
		
		try {
			dialog.show();
		} catch (Exception e1) {
			// ignored when the dialog can no longer be shown
		}
	}

	public static void showKioNewsDialog(final BaseKickitoutActivity activity, KioNews news) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_kionews);
		dialog.setCanceledOnTouchOutside(true);

		final TextView textViewTitle = (TextView) dialog.findViewById(R.id.title);
		textViewTitle.setText(news.getTitle());
		final WebView webViewContent = (WebView) dialog.findViewById(R.id.content);
		String content = news.getContent() + "<br/><small>" + GUITools.formatDate(news.getDate(), activity.getResources().getConfiguration().locale) + "</small>";
		// The news content is HTML loaded into a WebView with an empty base URL, followed by the
		// date in small type.
		webViewContent.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		GUITools.setTypefaceRegular(textViewTitle,activity.getAssets());

	    GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

		dialog.show();

        // Marks the news item as read once the dialog is shown, stored under "read_news_" plus its
        // id.
        activity.setBooleanSetting("read_news_" + news.getId(), true);


	}

    /**
     * The emblem type is stored as shape*100 + symbol. The shape, symbol and two color spinners
     * all update one shared EmblemViewAdapter, and save hands the color names and the combined
     * type to useHandler.
     */
    public static void showKitDesignDialog(final BaseKickitoutActivity activity, final OnKitChangeListener useHandler) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_kitdesign);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        Button ok = dialog.findViewById(R.id.ButtonSaveEmblem);
        GUITools.setTypeface(ok, activity.getAssets());

        int symbol = activity.getTeam().getEmblemType();
        // Integer division splits the stored type: 304/100 = 3 for the shape, and 304%100 = 4
        // below for the symbol.
        int form =symbol/100;

        final EmblemViewAdapter emblemAdapter = new EmblemViewAdapter(activity, android.R.layout.simple_spinner_item,activity.getTeam().get("color1"),activity.getTeam().get("color2"), EmblemViewAdapter.Type.PICS,form, activity.getTeam().getStars());
        final SmallFBSpinner spinnerEmblem = (SmallFBSpinner) dialog.findViewById(R.id.spinnerEmblem);
        spinnerEmblem.setAdapter(emblemAdapter);
        spinnerEmblem.setSelection(symbol%100);

        final View saveView = ok;

        // The shape adapter draws in fixed white and gray, so shapes look the same whatever the
        // team colors are.
        final EmblemViewAdapter shapeAdapter = new EmblemViewAdapter(activity, android.R.layout.simple_spinner_item, "white","gray", EmblemViewAdapter.Type.SHAPES,0, activity.getTeam().getStars());
        final SmallFBSpinner spinnerEmblemForm = (SmallFBSpinner) dialog.findViewById(R.id.spinnerEmblemForm);
        spinnerEmblemForm.setAdapter(shapeAdapter);

        spinnerEmblemForm.setSelection(form);
        spinnerEmblemForm.setOnSpinListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new shape updates the symbol adapter. Shape 0 resets the symbol to 0, and
                // re-selecting the current symbol redraws the image with the new shape.
                emblemAdapter.setShapeType(spinnerEmblemForm.getSelection());
                if (spinnerEmblemForm.getSelection()==0)
                spinnerEmblem.setSelection(0);
                emblemAdapter.notifyDataSetChanged();
                int si = spinnerEmblem.getSelection();
                spinnerEmblem.setSelection(si);
            }
        });

        final SmallFBSpinner colorTopSpinner = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorTop);
        // The top color becomes the emblem's first color, and the other spinners are re-selected
        // so they redraw.
        colorTopSpinner.setOnSpinListener(v -> setColor1FromSpinner(emblemAdapter, colorTopSpinner,
                spinnerEmblem, spinnerEmblemForm, v));

        final DressTopViewAdapter topAdapter = new DressTopViewAdapter(activity, android.R.layout.simple_spinner_item);
        colorTopSpinner.setAdapter(topAdapter);
        // Each color spinner starts at the position of the team's current color in its adapter.
        colorTopSpinner.setSelection(topAdapter.getPosition(activity.getTeam().get("color1")));

        final SmallFBSpinner colorBottomSpinner = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorBottom);
        colorBottomSpinner.setOnSpinListener(v -> setColor2FromSpinner(emblemAdapter, colorBottomSpinner,
                spinnerEmblem, spinnerEmblemForm, v));

        final DressBottomViewAdapter bottomAdapter = new DressBottomViewAdapter(activity, android.R.layout.simple_spinner_item);
        colorBottomSpinner.setAdapter(bottomAdapter);
        colorBottomSpinner.setSelection(bottomAdapter.getPosition(activity.getTeam().get("color2")));

        saveView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Saved values: the color names at the spinner positions in Settings.COLORS, and
                // the type as shape*100 + symbol, for example shape 2 and symbol 7 give 207. The
                // cached emblem image is purged after the dialog closes.
                useHandler.onChangeKit(Settings.COLORS[colorTopSpinner.getSelection()], Settings.COLORS[colorBottomSpinner.getSelection()],spinnerEmblemForm.getSelection()*100+spinnerEmblem.getSelection());
                try {
                    GUITools.playButtonAnim(activity, v);
                    dialog.dismiss();
                    ImageDownloader.purgeEmblemImage(activity.getTeam().getId());
                }catch (Exception e) {
                    Log.w("DialogTools", "Exception during kitdesign searchDialog: "+e.getLocalizedMessage());
                }            }
        });
        GUITools.playRoleInAnim(activity,dialog.findViewById(R.id.layout_bg));
        dialog.show();
    }

    /**
     * Returns false without showing anything unless the team's current day is the last of the
     * season. Otherwise it shows the dialog, whose OK closes it and runs onConfirm, and returns
     * true.
     */
    public static boolean showLastDayOfSeasonNextDayDialog(final BaseKickitoutActivity activity, final Runnable onConfirm) {
        if (!(KngCalendar.getInstance().isLastDayOfSeason(activity.getTeam().getDay())))
            return false;
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_next_day);
        View btnOkay = dialog.findViewById(R.id.ButtonOkay);
        btnOkay.setOnClickListener(
                view -> dismissAndRun(dialog, onConfirm, view));
        dialog.show();
        return true;
    }

    /**
     * Shows prestige and level, then level_info with $p replaced by the prestige still needed and
     * $l by the next level number; for example, level 4 gives $l = 5.
     */
    public static void showLevelDialog(final BaseKickitoutActivity activity) {
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_level_up);
        View layoutRoot  = dialog.findViewById(R.id.layout_root);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);

        layoutRoot.startAnimation(anim);
        TextView tv = (TextView) dialog.findViewById(R.id.text);

        String level = "";
        level += GUITools.addBoldTag(activity.getString(R.string.prestige) + ": ")
                + activity.getTeam().getPrestige() + " - ";
        level += GUITools.addBoldTag(activity.getString(R.string.level) + ": ")
                + activity.getTeam().calcLevel();
        level += "<br>" + activity.getString(R.string.level_info).replace("$p",
                Integer.toString(activity.getTeam().calcPrestigeUntilNextLevel()))
                .replace("$l", Integer.toString(activity.getTeam().calcLevel() + 1));

        tv.setText(Html.fromHtml(level));

        ProgressBar pb = (ProgressBar) dialog
                .findViewById(R.id.LevelupProgress);
        // The progress is set before the max; with the ProgressBar's default max of 100, a 0–100
        // value shows correctly.
        pb.setProgress(activity.getTeam().calcNextLevelProgress());
        pb.setMax(100);
        Button btnOk = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btnOk, activity.getAssets());
        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    dialog.dismiss();
                }catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: "+e.getLocalizedMessage());
                }            }
        });
        dialog.show();
    }

    /**
     * $l becomes the new level. The bar shows full, confetti plays in the team colors, and a
     * success sound starts after show when sound is enabled.
     */
    public static void showLevelUpDialog(final BaseKickitoutActivity activity, int level) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_level_up);
        dialog.setCanceledOnTouchOutside(true);

        // confetti in the team colors
        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);
        pv.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
        pv.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());

        pv.confetti();

        TextView textView = (TextView) dialog.findViewById(R.id.text);

        GUITools.setTypefaceRegular(textView, activity.getAssets());
        textView.setText(activity.getText(R.string.level_up).toString().replace(
                "$l", Integer.toString(level)));
        ProgressBar pb = (ProgressBar) dialog
                .findViewById(R.id.LevelupProgress);
        pb.setProgress(100);
        pb.setMax(100);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in );

        dialog.findViewById(R.id.layout_root).startAnimation(a);
        Button btn = dialog.findViewById(R.id.ButtonOkay);
        btn.setOnClickListener(activity.createAnimatedClickListener(new Runnable(){

            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }}));
        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }
        if (activity.withSound()) {
            mediaPlayer = MediaPlayer.create(activity, R.raw.success);
            releaseOnCompletion(mediaPlayer);
            mediaPlayer.start();
        }
    }

    public static void showLoginDialog(final BaseKickitoutActivity activity) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_login);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        Button buttonLogin = dialog.findViewById(R.id.ButtonLogin);
        // The login and password-resend buttons each hand the dialog to a private helper that
        // reads its fields and closes it.
        buttonLogin.setOnClickListener(new AnimatedButtonListener(activity,
                view -> doLoginFromDialog(dialog, activity, view)));
        Button buttonSend = dialog.findViewById(R.id.ButtonSend);
        buttonSend.setOnClickListener(new AnimatedButtonListener(activity,
                view -> resendPasswordFromDialog(dialog, activity, view)));

        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }
    }

    /**
     * Builds a grid of menu icons from MainMenuManager's entries, four per row. Unavailable
     * entries get their disabled icon but keep the click listener, which then explains what is
     * missing.
     */
    public static void showMainMenuPopup(final BaseKickitoutActivity activity) {

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_popupmenu);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.findViewById(R.id.layout_root);
        // On the main menu, unless top-corner navigation is set, the popup scales in from the
        // lower right; elsewhere it scales in from the top right.
        root.startAnimation(AnimationUtils.loadAnimation(activity, (activity instanceof MainMenuActivity && !activity.getBooleanSetting("TOP_CORNER_NAVIGATION"))?R.anim.scale_in_from_lower_right:R.anim.scale_in_from_top_right));

        TextView headerView = (TextView) dialog.findViewById(R.id.TextViewMainMenuHeader);
        dialog.findViewById(R.id.close).setOnClickListener(v ->playScaleAwayThenDismiss(activity,root,dialog, v));

        GUITools.setTypeface(headerView, activity.getAssets());

        Handler mHandler = new Handler();
        MainMenuManager mmm = new MainMenuManager();

        final TableLayout popupTable = (TableLayout) dialog.findViewById(R.id.PopupTable);
        popupTable.removeAllViews();
        LayoutInflater li = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableRow currentRow = new TableRow(popupTable.getContext());
        View iconView = li.inflate(R.layout.popupmenuicon, null);
        final ImageButton button = (ImageButton) iconView.findViewById(R.id.Button);
        final TextView menuText = (TextView) iconView.findViewById(R.id.MenuText);

        int current = 0;
        int lines = 0;

        for (PopupMenuEntry pme : mmm.getEntries()) {
            isMenuItemAvailable(activity, pme.getActivityClass(), pme.getExtra());
            iconView = li.inflate(R.layout.popupmenuicon, null);
            final TextView text = (TextView) iconView.findViewById(R.id.MenuText);
            if (text != null) {
                GUITools.setTypefaceRegular(text, activity.getAssets());
                text.setText(pme.getId());
            }
            final ImageButton button1 = (ImageButton) iconView.findViewById(R.id.Button);
            // Icons are decoded at 72×72 from resources, using the disabled icon when
            // isMenuItemAvailable returns false.
            button1.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), isMenuItemAvailable(activity, pme.getActivityClass(), pme.getExtra())? pme.getIconId():pme.getDisabledIconId(), 72, 72));
            button1.setOnClickListener(new PopupIconClickListener(dialog, mHandler, activity, pme.getActivityClass()));
            currentRow.addView(iconView);

            // After every 4 icons the row is added and a new one is started, and the loop stops
            // after the sixth full row, so at most 24 icons appear. For example, 10 entries give
            // two full rows, and the partial row of 2 is added after the loop.
            if (++current >=4 ) {
                popupTable.addView(currentRow);
                currentRow = new TableRow(popupTable.getContext());
                current =0;
                if (++lines > 5)
                    break;
            }
        }
        // The partial last row is added unless the loop stopped at the row limit.
        if (lines <= 5)
            popupTable.addView(currentRow);

        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }    }

    /**
     * Use activates the mascot in the background and closes the dialog. Otherwise the dialog
     * closes itself after the 10-tick countdown.
     */
    public static void showMascotMoraleDialog(final BaseKickitoutActivity activity, final InventoryEntity mascot) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_mascot_morale);

        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

        ImageView image = dialog.findViewById(R.id.image);
        InventoryItemVisualizer inventoryItemVis = new InventoryItemVisualizer(activity, mascot);
        inventoryItemVis.fillWithInventoryEntity(null,  image,null,null,null,false);

        View useButton = dialog.findViewById(R.id.ButtonUse);
        useButton.setOnClickListener(activity.createAnimatedClickListener(
                new Runnable() {
                    public void run() {
                        activity.executeInBackground(new Runnable(){
                            @Override
                            public void run() {
                                activity.activateInventoryEntity(mascot, 0L, false, "");
                            }
                        });
                        dialog.dismiss();
                    }
                }
        ));

        final ProgressBar pb = dialog.findViewById(R.id.ProgressBarCountdown);
        pb.setMax(10);
        pb.setProgress(0);

        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // As in the buddy countdown, the check reads the value before it is incremented,
                // so the dialog is dismissed on the eleventh tick, about 11 s after opening.
                int p = pb.getProgress();
                pb.setProgress(p + 1);
                if (p >= 10) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(r, 1000);

        dialog.show();
    }

    /**
     * Dispatches on the message subject: tournament winner and championship messages become a
     * trophy dialog, PACK_PURCHASED opens the pack dialog and queues an event, and anything else
     * is rendered by TeamMessageViewProvider in a container dialog.
     */
    public static void showMessage(final BaseKickitoutActivity activity, final TeamMessage tm) {
        if ("TOURNAMENT_WINNER".equalsIgnoreCase(tm.get("subject").trim()) || tm.get("subject").trim().contains("$en:CHAMPIONSHIP")) {
            // The body is comma-separated: tournament id, a skipped field, tournament type,
            // duration in days, and an optional icon name that defaults to the tournament id.
            TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(',');
            split.setString(tm.get("message"));
            String tournamentId = split.next();
            split.next();
            String tournamentTypeId = split.next();
            String durationDays = split.next();
            String icon = tournamentId;
            if (split.hasNext()) {
                icon = split.next();
            }

            tournamentTypeId = GUITools.getLocalizedMessageSubject(activity, tm.get("subject"));

            // The duration-days string is parsed into the long passed to showTrophyDialog; a
            // non-numeric value throws NumberFormatException here.
            showTrophyDialog(activity, 0, GUITools.getLocalizedMessageBody(activity, tm.get("subject"), tm.get("message")), activity.getTrophyDrawable(icon), Long.parseLong(durationDays));
        } else
        if ("PACK_PURCHASED".equals(tm.get("subject"))) {
            TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(',');
            split.setString(tm.get("message"));
            // The pack message carries the pack type id first, and only the second comma-separated
            // field becomes the dialog text.
            int packTypeId = Integer.valueOf(split.next());
            String eventMessage = split.next();
            showPackOpenedDialog(activity, packTypeId, eventMessage);
            EventMessageQueue.getInstance().enqueue(EventType.PACK_PURCHASED);
        } else {
            final KioDialog d = new KioDialog(activity, DLG_THEME);
            d.setContentView(R.layout.dlg_messagecontainer);

            TeamMessageViewProvider tmvp = new TeamMessageViewProvider(activity, tm, false);
            ViewGroup container = (ViewGroup) d.findViewById(R.id.container);
            View messageView = tmvp.createView(activity.getLayoutInflater());
            container.addView(messageView);
            d.show();

            View ok = d.findViewById(R.id.ButtonOkay);
            ok.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    d.dismiss();
                }
            });
        }

    }

    /**
     * %+d always prints a sign: 5 becomes "+5" and -3 stays "-3". Negative values are also colored
     * red.
     */
    public static void showMoraleToast(final BaseKickitoutActivity activity, int morale, String reason) {

            try {
                LayoutInflater li = activity.getLayoutInflater();
                View view;
                TextView moraleView;
                TextView reasonView;
                view = li.inflate(R.layout.toast_morale, null);
                GUITools.setTypefaceByTag(view);
                moraleView = (TextView) view.findViewById(R.id.text);
                if (morale<0)
                    moraleView.setTextColor(GUITools.KIO_RED_INT);
                moraleView.setText(String.format("%+d",morale));
                reasonView = (TextView) view.findViewById(R.id.reason);
                reasonView.setText(reason);

                Toast toast = new Toast(activity);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();
            } catch (Exception e) {
                Log.w("KiO", "could not show icon toast because of exception "+e.getMessage());
            }

    }

    /**
     * Builds a fake inventory entity from name and subtype to get the item image, then replaces
     * the count text with count. A count of "1" hides it.
     */
    public static void showNewItemWithSubtypeToast(final BaseKickitoutActivity activity, String name, String subtype, String count) {
            Log.i("KiO", "new item: "+name +", subtype"+subtype);
            try {
                LayoutInflater li = activity.getLayoutInflater();
                View view = li.inflate(R.layout.toast_newitem, null);
                GUITools.scaleViewAndChildren(view);
                TextView tv = (TextView) view.findViewById(R.id.count);
                GUITools.setTypeface(tv, activity.getAssets());
                ImageView iv = (ImageView) view.findViewById(R.id.image);

                Map<String, String> petMap = new HashMap<String, String>();
                petMap.put("pet", name);
                petMap.put("name", name);
                petMap.put("subtype", subtype);
                petMap.put("opt1", "0");
                petMap.put("opt2", "0");
                petMap.put("opt3", "0");
                petMap.put("opt4", "0");
                petMap.put("opt5", "0");
                petMap.put("count", "1");
                petMap.put("id", "0");

                new InventoryItemVisualizer(activity, new InventoryEntity(petMap)).fillWithInventoryEntity(tv, iv, null, null, null, false);

                tv.setText(count);
                tv.setVisibility("1".equalsIgnoreCase(count)?View.GONE:View.VISIBLE);

                Toast toast = new Toast(activity);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();
            } catch (Exception e) {
                Log.w("KiO", "could not show new item toast for pet: " + name +" because of exception "+e.getMessage());
            }
    }

    /**
     * If the player is not in the cache, the dialog still shows, but without player data and
     * without close or profile handlers.
     */
    public static void showNewPlayerDialog(final BaseKickitoutActivity activity, int playerId) {

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_newplayer);
        dialog.setCanceledOnTouchOutside(true);

        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);
        pv.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
        pv.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());
        pv.confetti();
        // Lifetime and random start speed are set only for this dialog's confetti.
        pv.setLifetime(20000);
        pv.setRandomStartV(80);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in );

        root.startAnimation(a);

        Player p = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
        if (p!=null) {
            PlayerViewProvider pvp = new PlayerViewProvider(activity, activity.getTeam(), p, new Handler(), false);
            pvp.fillView(root);

            dialog.findViewById(R.id.close).setOnClickListener(v -> dismissNewPlayer(dialog, v));

            View to_player = dialog.findViewById(R.id.to_player);
            to_player.setOnClickListener(v -> openPlayerDetail(activity, p, dialog, v));
        }

        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }
    }

    public static void showNewPlayerToast(final BaseKickitoutActivity activity, int oldPlayerId) {
            try {
                LayoutInflater li = activity.getLayoutInflater();
                View view = li.inflate(R.layout.toast_newitem, null);
                TextView tv = (TextView) view.findViewById(R.id.count);
                GUITools.setTypeface(tv, activity.getAssets());
                ImageView iv = (ImageView) view.findViewById(R.id.image);

                // A player missing from the cache makes the next line throw, and the catch logs
                // it.
                Player p = MyPlayersHolder.getInstance().findCachedPlayer(oldPlayerId);
                Bitmap bmp;
                // Goalkeepers get the two team colors swapped in their face image, as in the other
                // face helpers here.
                if ("GOAL".equals(p.getPlayerPosition())) {
                    bmp = FaceBitmapProducer.faceMini(activity, oldPlayerId, p.getFace(),activity.getTeam().get("color2"),activity.getTeam().get("color1"));
                } else {
                    bmp = FaceBitmapProducer.faceMini(activity, oldPlayerId, p.getFace(),activity.getTeam().get("color1"),activity.getTeam().get("color2"));
                }
                iv.setImageBitmap(bmp);

                tv.setVisibility(View.GONE);

                Toast toast = new Toast(activity);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                Log.d("KiO", "toast: new player - "+oldPlayerId);
                toast.show();
            } catch (Exception e) {
                Log.w("KiO", "could not show new player toast for player: " + oldPlayerId +" because of exception "+e.getMessage());
            }
    }

	/**
	 * A faceId above 0 loads that cached player's mini face asynchronously. The cancel button is
	 * visible only when a click handler is given, and OK runs the handler before closing.
	 */
	public static void showNewsInDialog(final Activity activity, String subject, String text,
			int faceId, final OnClickListener notTransparentClickHandler) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_message);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.subject);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		tv.setText(subject);
		tv = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		tv.setText(text);
		if (faceId > 0) {
			Player p = MyPlayersHolder.getInstance().findCachedPlayer(faceId);
			if (p != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.face);
				Handler handler = new Handler();
				iv.setTag(R.id.TAGKEY_PLAYER, p.getId());
				boolean isGoalie = "GOAL".equals(p.getPlayerPosition());
				if (isGoalie) {
					FaceBitmapProducer.fillFaceAsyncMini(activity, iv, handler, p.getId(), p.getFace(),
							p.get("color2"), p.get("color1"));
				} else {
					FaceBitmapProducer.fillFaceAsyncMini(activity, iv, handler, p.getId(), p.getFace(),
							p.get("color1"), p.get("color2"));
				}
				iv.setVisibility(View.VISIBLE);
			}
		}
		Button b = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (notTransparentClickHandler != null)
					notTransparentClickHandler.onClick(v);
				try {
					dialog.dismiss();
				}
				catch (Exception e) {
					Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
				}
			}
		});
		View cancel = dialog.findViewById(R.id.ButtonCancel);
		cancel.setVisibility(notTransparentClickHandler == null ? View.INVISIBLE : View.VISIBLE);
		if (notTransparentClickHandler != null) {
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					}
					catch (Exception e) {
						Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
					}
				}
			});
		}
		View root = dialog.findViewById(R.id.layout_root);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Maps the screen class to the missing item's text and icon. If nothing is missing, text stays
	 * 0 and no dialog appears; otherwise OK opens the shop.
	 */
	public static void showNotAvailableDueToMissingItemDialog(final BaseKickitoutActivity activity, Class<?> activityClass) {
		int text = 0;
		int icon = 0;
		Intent intent = null;
		if (activityClass.equals(ScoutListActivity.class) && !CachedInventory.getInstance().hasScout()) {
			intent = new Intent(activity, ShopActivity.class);
			text = R.string.info_get_scoutext;
			icon = R.drawable.scout;
		}
		if (activityClass.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
			intent = new Intent(activity, ShopActivity.class);
			text = R.string.info_get_coach;
			icon = R.drawable.coach;
		}
		if (activityClass.equals(StatsActivity.class) && !CachedInventory.getInstance().hasArchivist()) {
			intent = new Intent(activity, ShopActivity.class);
			text = R.string.info_get_archivist;
			icon = R.drawable.archivist;
		}
		if (activityClass.equals(AcademyActivity.class) && CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
			intent = new Intent(activity, ShopActivity.class);
			text = R.string.info_get_academy;
			icon = R.drawable.academy;
		}
		if (activityClass.equals(TrainingActivity.class) && !CachedInventory.getInstance().hasTrainingRequirements()) {
			intent = new Intent(activity, ShopActivity.class);
			text = R.string.info_get_training_field;
			icon = R.drawable.training_field_1;
		}

		if (text > 0) {
			final Intent i = intent;
			showDialog(activity, text, icon, new OnClickListener() {
				public void onClick(View v) {
					if (i != null) activity.startActivity(i);
				}
			});
		}
	}

	/**
	 * The controller fills and updates the layout. Its finish callback closes the dialog before
	 * running onStart, and adding buddies opens the buddy chooser, whose OK refreshes the invited
	 * list.
	 */
	public static void showOrganizeTournamentDialog(final BaseKickitoutActivity activity,
			final Runnable onStart,
			final List<TeamBuddy> buddies) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_organize_tournament);
		final OrganizeTournamentController controller = new OrganizeTournamentController(activity, dialog.findViewById(R.id.layout_root));
		controller.init();
		controller.updateAsync();
		controller.setOnFinish(new Runnable() {
			public void run() {
				dialog.dismiss();
				onStart.run();
			}
		});
		controller.setOnAddBuddies(new Runnable() {
			public void run() {
				showChooseBuddiesDialog(activity, new Runnable() {
					public void run() {
						controller.fillInvitedBuddies();
					}
				}, buddies);
			}
		});
		dialog.show();
	}

	// infos
	private static void showPackOpenedDialog(final BaseKickitoutActivity activity, final int packRating, String players) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_pack_opened);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.subject);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		tv.setText(activity.getString(R.string.pack_opened));
		tv = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		tv.setText(players);
		ImageView iv = (ImageView) dialog.findViewById(R.id.pack);
		// The drawable name is "pack_" plus the rating. A missing drawable falls back to the empty
		// image, without the rotate animation.
		Drawable d = activity.getDrawable("pack_" + packRating);
		if (d != null) {
			iv.setImageDrawable(d);
			GUITools.playRotateInAnim(activity, iv);
		}
		else iv.setImageResource(R.drawable.empty);
		dialog.show();
	}

	public static void showPlayedMatchesTodayHint(final BaseKickitoutActivity activity, int matchCount, Team team) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_programmer_message);
		TextView t = (TextView) dialog.findViewById(R.id.text);
		// $n in the hint text becomes the number of matches played today.
		t.setText(activity.getText(R.string.crazy_programmer_hint).toString().replace("$n", Integer.toString(matchCount)));
		View b = dialog.findViewById(R.id.ButtonOkay);
		b.setOnClickListener(view -> {
			dismissHint(dialog, view);
		});
		dialog.setCanceledOnTouchOutside(true);
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Looks up the player and the localized text "playerchange_" plus the lower-cased change code.
	 * A player not in the cache shows nothing.
	 */
	public static void showPlayerChangeToast(BaseKickitoutActivity activity, int playerId, String playerChange) {
		Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		if (player != null) {
			showPlayerChangeToast(activity, player, activity.getString("playerchange_" + playerChange.toLowerCase()));
		}
	}

	/**
	 * Shows the face and "Name: <b>info</b>" as HTML for the long toast duration; a null player
	 * returns at once.
	 */
	public static void showPlayerChangeToast(BaseKickitoutActivity activity, Player player, String info) {
		if (player == null) return;
		try {
			LayoutInflater li = activity.getLayoutInflater();
			View layout = li.inflate(R.layout.toast_info,
					null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			GUITools.setTypeface(text, activity.getAssets());
			GUITools.scaleViewAndChildren(text);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			Bitmap bitmap = "GOAL".equals(player.getPlayerPosition())
					? FaceBitmapProducer.faceMini(activity, player.getId(), player.getFace(), activity.getTeam().get("color2"), activity.getTeam().get("color1"))
					: FaceBitmapProducer.faceMini(activity, player.getId(), player.getFace(), activity.getTeam().get("color1"), activity.getTeam().get("color2"));
			image.setImageBitmap(bitmap);
			text.setText(Html.fromHtml(player.getName() + ": <b>" + info + "</b>"));
			Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			Log.d("KiO", "toast: player change - " + player.getId());
			toast.show();
		}
		catch (Exception e) {
			Log.w("KiO", "could not show player change toast for player: " + player.getId() + " because of exception " + e.getMessage());
		}
	}

	public static void showPlayerClassInfoDialog(final Context context, String playerClass, String team_id) {
		final Dialog dialog = new KioDialog(context, DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_class);
		dialog.setCanceledOnTouchOutside(true);
		View root = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(root);
		Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		if ("superstar".equals(playerClass)) {
			text.setText(R.string.playerclass_superstar);
		}
		else {
			// The class's index in PLAYER_CLASSES selects the stadium level and the Q range. $f is
			// one above the previous class's max Q (1 for the first class) and $t is this class's
			// max Q; for example, maxima 40 and 60 give index 1 the range 41–60.
			int index = Arrays.asList(Settings.PLAYER_CLASSES).indexOf(playerClass);
			int stadiumLevel = Settings.STADIUM_LEVEL_FOR_PLAYER_CLASSES[index];
			Resources res = context.getResources();
			String format = res.getString(R.string.playerclass_info);
			// The first class uses the wording of playerclass_info_all.
			if (index == 0) {
				format = res.getString(R.string.playerclass_info_all);
			}
			text.setText(format
					.replace("$c", team_id)
					.replace("$l", Integer.toString(stadiumLevel))
					.replace("$f", Integer.toString((index == 0 ? 0 : Settings.PLAYER_CLASS_MAX_Q[index - 1]) + 1))
					.replace("$t", Integer.toString(Settings.PLAYER_CLASS_MAX_Q[index])));
		}
		ImageView iv = (ImageView) dialog.findViewById(R.id.player);
		// The image resource is looked up by name, "player_" plus the class, in the app package;
		// superstar resolves the same way.
		int id = context.getResources().getIdentifier("player_" + playerClass, "drawable", "de.elvevio.android.kickitout");
		iv.setImageResource(id);
		Button b = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(b, context.getAssets());
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Loads the player's look variants in the background and shows each as a tappable face. A tap
	 * passes the variant number as a string to selectListener and closes.
	 */
	public static void showPlayerHairdresserDialog(final BaseKickitoutActivity activity, final int playerId, final OnStringChangeListener selectListener) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_hairdresser);
		dialog.setCanceledOnTouchOutside(true);
		View root = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(root);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		ImageView face = (ImageView) dialog.findViewById(R.id.player);
		Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		activity.fillImageViewWithPlayerFaceAsync(face, player);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(activity.getString(R.string.hairdresser) + ": " + player.getName());
		final FlowLayout fl = (FlowLayout) dialog.findViewById(R.id.haircuts);
		fl.removeAllViews();
		activity.executeInBackground(() -> {
			loadHairVariants(playerId, activity, dialog, fl, selectListener);
		});
		dialog.findViewById(R.id.close).setOnClickListener(view -> {
			dismissHairdresser(dialog, view);
		});
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	public static void showPlayerMatchQInfo(final BaseKickitoutActivity activity, Player player, final ImageView imageView, int bonus) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_matchq);
		View root = dialog.findViewById(R.id.layout_root);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		ImageView iv = ((ImageView) root.findViewById(R.id.face));
		iv.setImageDrawable(imageView.getDrawable());
		ImageView iv_health = ((ImageView) root.findViewById(R.id.ImageViewHealthIcon));
		if (iv_health != null) {
			int health = player.getHealth();
			// Health thresholds pick the icon: 100 ok, 95–99 high, 81–94 medium, 30–80 critical,
			// below 30 injury.
			iv_health.setImageResource(
					health == 100 ? R.drawable.health_ok :
							health > 94 ? R.drawable.health_high :
									health > 80 ? R.drawable.health_medium :
											health > 29 ? R.drawable.health_critical : R.drawable.injury);
		}
		QCircleView q = (QCircleView) root.findViewById(R.id.qcircle);
		// Match Q = (Q + bonus) scaled by the health percentage and rounded; for example, Q 70,
		// bonus 5 and health 80 give round(75 × 0.8) = 60.
		int newQ = (int) Math.round((player.getQ() + bonus) * player.getHealth() * 0.01);
		q.setQ(newQ);
		q.setPlayerQ(player.getQ());
		((TextView) root.findViewById(R.id.strength)).setText(Integer.toString(player.getQ())
				+ (player.isSuperstitious() ? "+" + Integer.toString(bonus) : ""));
		((TextView) root.findViewById(R.id.healthValue)).setText(Integer.toString(player.getHealth()));
		TextView textViewBonus = (TextView) root.findViewById(R.id.bonus);
		// The "+bonus" suffix and the specialist text appear only for superstitious players, while
		// newQ above includes bonus for every player.
		if (player.isSuperstitious()) {
			textViewBonus.setText(activity.getPlayerSpecialist(player));
		}
		else {
			textViewBonus.setText("");
		}
		Button b = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				}
				catch (Exception e) {
					Log.w("DialogTools", "Exception: ", e);
				}
			}
		});
		dialog.show();
	}

	public static void showPlayerSpecialistInfo(final BaseKickitoutActivity activity, Player player, Team team, final ImageView imageView) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_player_specialist);
		View root = dialog.findViewById(R.id.layout_root);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		ImageView iv = ((ImageView) root.findViewById(R.id.face));
		iv.setImageDrawable(imageView.getDrawable());
		Handler handler = new Handler();
		// The specialist name, description and abbreviation all come from a PlayerViewProvider
		// built for this player and team.
		PlayerViewProvider pvp = new PlayerViewProvider(activity, team, player, handler, false);
		((TextView) root.findViewById(R.id.TextViewSpecialist)).setText(pvp.getPlayerSpecialist());
		((TextView) root.findViewById(R.id.TextViewSpecialistDescr)).setText(pvp.getPlayerSpecialistDescription());
		((TextView) root.findViewById(R.id.TextViewSpecialistAbbr)).setText(pvp.getPlayerSpecialistAbbreviated());
		Button b = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				try {
					dialog.dismiss();
				}
				catch (Exception e) {
					Log.w("DialogTools", "Exception: ", e);
				}
			}
		});
		dialog.show();
	}

	public static void showPutPlayerOnTransferlistDialog(final Context context, final Player p, final OnLongChangeListener onYes) {
		// Players who resign at their next birthday, or who have Q below 30 and no "+" in their
		// quality, are refused with a warning.
		if (p.resignsNextBirthday() || (p.getQ() < 30 && !p.getQuality().contains("+"))) {
			showWarning(context, context.getResources().getString(R.string.badplayernotransfer));
			return;
		}
		final Dialog dialog = new KioDialog(context, DLG_THEME);
		dialog.setContentView(R.layout.dlg_send_offer_for_player);
		TextView t = (TextView) dialog.findViewById(R.id.hint);
		t.setText(Html.fromHtml(GUITools.addFontTagRed(context.getString(R.string.auction_obligatory)) + " - " + context.getString(R.string.auction_hint)));
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
		// The seek range 0–450 maps to a price factor from 50% to 500% of the transfer fee.
		seekBar.setMax(450);
		seekBarValue = 0;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBarValue = progress;
				long price = p.getTransferFee() * (50L + progress) / 100L;
				price = 50L + progress;
				// The auction hint becomes visible from 250% upward, that is from progress 200.
				dialog.findViewById(R.id.hint).setVisibility(price >= 250 ? View.VISIBLE : View.INVISIBLE);
				// For example, progress 100 gives factor 1.5, so a fee of 10,000 is shown as
				// 15,000.
				updateTransferlistDialogText(dialog, p, (50 + seekBarValue) * 0.01f, R.string.reallyTransferlist);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Touching outside does not close this dialog.
		dialog.setCanceledOnTouchOutside(false);
		// Initial text at progress 0, factor 0.5.
		updateTransferlistDialogText(dialog, p, 0.5, R.string.reallyTransferlist);
		GUITools.playRoleInAnim(context, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(context, dialog.findViewById(R.id.layout_root));
		Button b = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(b, context.getAssets());
		b.setOnClickListener(new AnimatedButtonListener(context, new OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(context, v);
				dialog.dismiss();
			}
		}));
		b = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(b, context.getAssets());
		b.setOnClickListener(new AnimatedButtonListener(context, new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The listener receives the percentage 50 + progress, for example 150 for progress
				// 100.
				onYes.onChangeLong(50 + seekBarValue);
			}
		}));

		dialog.show();
	}

	/**
	 * Yes closes the dialog and then, under a progress dialog, calls putPlayerOnTransferlist with
	 * 0 and 0; the activity must be a PlayerDetailActivity for that cast to work.
	 */
	public static void showRemovePlayerFromTransferListDialog(final BaseKickitoutActivity activity, final Player p) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_yes_no);
		TextView tv = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(tv, activity.getAssets());
		tv.setText(activity.getResources().getString(R.string.reallyRemoveFromTransferlist).replace("$n", p.getName()));
		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
		GUITools.playFadeInAnim(activity, dialog.findViewById(R.id.layout_root));
		Button b = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				dialog.dismiss();
			}
		});
		b = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(b, activity.getAssets());
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), new Runnable() {
					public void run() {
						((PlayerDetailActivity) activity).putPlayerOnTransferlist(0L, 0);
					}
				});

			}
		});
		dialog.show();
	}

    /**
     * OK passes the raw text to the listener and then closes. A listener exception is logged and
     * leaves the dialog open.
     */
    public static void showRenameDialog(final BaseKickitoutActivity activity, final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        String s = activity.getResources().getString(R.string.renameinfo);
        tvTitle.setText(s);

        final EditText et = (EditText) dialog.findViewById(R.id.textentry);
        Button btn = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    String text = et.getText().toString();
                    listener.onChangeString(text);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showRenamePlayerDialog(final BaseKickitoutActivity activity, final long pId, final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_rename_player);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        String s = activity.getResources().getString(R.string.rename_player_descr);
        tvTitle.setText(s);

        final EditText fname = (EditText) dialog.findViewById(R.id.firstname);
        final EditText lname = (EditText) dialog.findViewById(R.id.lastname);

        Button btn = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(v -> dismissRename(dialog, v));

        btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        // OK passes the two names as one string, "first,last".
        btn.setOnClickListener(v -> submitRename(activity, listener, fname, lname, dialog, v));
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showRenameSetupSlotDialog(final BaseKickitoutActivity activity, final String name, final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        String s = activity.getResources().getString(R.string.rename_setup_slot);
        tvTitle.setText(s);

        final EditText et = (EditText) dialog.findViewById(R.id.textentry);
        et.setText(name);
        InputFilter[] fa = new InputFilter[1];
        // LengthFilter(10) limits input to 10 characters, matching the cut applied again in
        // showSelectionDlg.
        fa[0] = new InputFilter.LengthFilter(10);
        et.setFilters(fa);

        Button btn = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    String text = et.getText().toString();
                    listener.onChangeString(text);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as showRenameDialog, with the stadium description as the title.
     */
    public static void showRenameStadiumDialog(final BaseKickitoutActivity activity, final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        String s = activity.getResources().getString(R.string.rename_stadium_descr);
        tvTitle.setText(s);

        final EditText et = (EditText) dialog.findViewById(R.id.textentry);
        Button btn = (Button) dialog.findViewById(R.id.ButtonCancel);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    String text = et.getText().toString();
                    listener.onChangeString(text);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + e.getLocalizedMessage());
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showReplacePlayerDialog(final BaseKickitoutActivity activity, final int pId, final Vector2 pPos, final AdapterView.OnItemClickListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_replaceplayer);
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        root.startAnimation(anim);

        final ListView lv = (ListView) dialog.findViewById(R.id.list);

        String title = activity.getResources().getString(R.string.replace);
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(title);

        // candidates: all own players except the one being replaced and those listed for transfer
        List<Player> myplayers = new ArrayList<Player>(MyPlayersHolder.getInstance().getCachedPlayers());
        Iterator<Player> it = myplayers.iterator();
        while (it.hasNext()) {
            Player p = it.next();
            if (p.getId() == pId || p.getCurrentTransferFee() > 0) {
                it.remove();
            }
        }

        final PlayerListAdapter a = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, myplayers);
        // Best-fit order ranks players by game quality at pPos, highest first; position order
        // follows PLAYER_POSITIONS, ascending.
        Comparator<Player> cPlayer = (o1, o2) -> compareGameQuality(activity, pPos, o1, o2);
        Comparator<Player> cPos = (o1, o2) -> comparePosition(o1, o2);
        final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.order);
        ResourceStringsAdapter adapter1 = new ResourceStringsAdapter(activity, 0);
        final int[] stringIds = new int[]{R.string.order_by_bestfit, R.string.order_by_positions};
        adapter1.setStringIds(stringIds);
        spinner.setAdapter(adapter1);
        adapter1.notifyDataSetChanged();

        // The last chosen order is kept in the "KickItOutPrefs" preferences: "pos" selects
        // position order, anything else best fit.
        String defaultSort = activity.getDefaultSort(activity.getSharedPreferences("KickItOutPrefs", 0));
        if ("pos".equalsIgnoreCase(defaultSort)) {
            a.setPos("ALL", cPos);
            spinner.setSelection(1);
        } else {
            a.setPos("ALL", cPlayer);
            spinner.setSelection(0);
        }
        a.setPlayers(myplayers);

        a.setComparePos(pPos);
        lv.setAdapter(a);
        a.notifyDataSetChanged();

        spinner.setOnSpinListener(v -> {
            // Switching the order re-sorts the list and stores the choice for next time.
            if (stringIds[spinner.getSelection()] == R.string.order_by_bestfit) {
                a.setPos("ALL", cPlayer);
                a.notifyDataSetChanged();
                activity.saveDefaultSort(activity.getSharedPreferences("KickItOutPrefs", 0), "best");
            } else if (stringIds[spinner.getSelection()] == R.string.order_by_positions) {
                a.setPos("ALL", cPos);
                a.notifyDataSetChanged();
                activity.saveDefaultSort(activity.getSharedPreferences("KickItOutPrefs", 0), "pos");
            }
        });

        View v = dialog.findViewById(R.id.playerrow);
        // A positive pId fills the header row with the player being replaced. Otherwise the row is
        // hidden but keeps its space.
        if (pId > 0) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(pId);
            a.fillPlayerIntoListrow(v, p, pPos);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
        a.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As in showChoosePlayerDialog, the player tag goes into the id argument.
                int tag = (Integer) v.getTag(R.id.TAGKEY_PLAYER);
                listener.onItemClick(lv, v, 0, tag);
                dialog.dismiss();
            }
        });
        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showRewardDialog(final Activity activity, int messageid, String message) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);
        // A positive messageid takes precedence over the message string.
        if (messageid > 0) {
            tvMessage.setText(activity.getString(messageid));
        } else {
            tvMessage.setText(message);
        }

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void showScenarioSuccessDialog(final BaseKickitoutActivity activity, int number) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_scenario_success);
        dialog.setCanceledOnTouchOutside(true);

        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);

        // confetti in the team colours, fully opaque
        int color1 = new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000;
        int color2 = new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000;
        pv.setColor1(color1);
        pv.setColor2(color2);

        pv.confetti();

        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, activity.getAssets());
        // $n becomes the scenario number. OK calls startOver and then closes.
        String text = activity.getString(R.string.scenario_success).replace("$n", Integer.toString(number));
        tv.setText(text);

        View root = dialog.findViewById(R.id.layout_root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        btn.setOnClickListener(activity.createAnimatedClickListener(() -> startOverAndDismiss(activity, dialog)));

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Edits params in place: the dialog is prefilled from it, Go writes the fields back and runs
     * params.onSearch.
     */
    public static void showScoutSearchDialog(final BaseKickitoutActivity activity, final PlayerSearchParams params) {
        final KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_transferlist_params);
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText tfMinQ = dlg.findViewById(R.id.qmin);
        final EditText tfMaxQ = dlg.findViewById(R.id.qmax);
        final EditText tfMinAge = dlg.findViewById(R.id.agemin);
        final EditText tfMaxAge = dlg.findViewById(R.id.agemax);
        final EditText tfMinFee = dlg.findViewById(R.id.fee_min);
        final EditText tfMaxFee = dlg.findViewById(R.id.fee_max);
        dlg.findViewById(R.id.countrySelector).setVisibility(View.GONE);

        final FBSpinner spPos = dlg.findViewById(R.id.spinnerPosition);
        // With allowAnyPosition false, the adapter is given one position fewer than
        // PLAYER_POSITIONS holds.
        spPos.setAdapter(new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length - (params.allowAnyPosition ? 0 : 1)));
        List<String> asList = Arrays.asList(Settings.PLAYER_POSITIONS);

        spPos.setSelection(asList.indexOf(params.position));

        final FBSpinner spSpecialist = dlg.findViewById(R.id.spinnerSpecialist);
        spSpecialist.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
        // The specialist is selected by its index in SPECIALIST_SEARCHPARAM; an unknown value
        // leaves the default selection.
        int type = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
        if (type >= 0)
            spSpecialist.setSelection(type);

        final FBSpinner spProspects = dlg.findViewById(R.id.spinnerProspects);
        spProspects.setAdapter(new ProspectsAdapter(activity, android.R.layout.simple_spinner_item));

        dlg.findViewById(R.id.close).setOnClickListener(v -> dismissScoutSearch(dlg, v));


        final ImageButton ib = dlg.findViewById(R.id.buttonFeet);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The foot filter cycles null → LEFT → RIGHT → BOTH → null, updating the icon each
                // time.
                if (params.feet == null) {
                    ib.setImageResource(R.drawable.playerfeet_left);
                    params.feet = "LEFT";
                } else if ("LEFT".equals(params.feet)) {
                    ib.setImageResource(R.drawable.playerfeet_right);
                    params.feet = "RIGHT";
                } else if ("RIGHT".equals(params.feet)) {
                    ib.setImageResource(R.drawable.playerfeet_both);
                    params.feet = "BOTH";
                } else {
                    ib.setImageResource(R.drawable.empty);
                    params.feet = null;
                }
            }
        }));

        dlg.findViewById(R.id.paramsScout).setVisibility(View.VISIBLE);

        // set parameters
        dlg.findViewById(R.id.buttonGo).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
            public void run() {
                dlg.dismiss();

                // parseIntSafe converts each field to a number before it is stored in params.
                params.minQ = GUITools.parseIntSafe(tfMinQ.getText().toString());
                params.maxQ = GUITools.parseIntSafe(tfMaxQ.getText().toString());
                params.minAge = GUITools.parseIntSafe(tfMinAge.getText().toString());
                params.maxAge = GUITools.parseIntSafe(tfMaxAge.getText().toString());
                params.minFee = GUITools.parseIntSafe(tfMinFee.getText().toString());
                params.maxFee = GUITools.parseIntSafe(tfMaxFee.getText().toString());
                // A max fee of 0 is stored as -1. Only positive values are written back into the
                // field on reopening, so it then shows empty.
                if (params.maxFee == 0)
                    params.maxFee = -1;
                params.position = Settings.PLAYER_POSITIONS[spPos.getSelection()];
                params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(spSpecialist.getSelection());
                // The adapter turns the prospects selection into its number of plus signs.
                params.plussigns = ((ProspectsAdapter) spProspects.getAdapter()).getPlusSigns(spProspects.getSelection());

                params.onSearch.run();
            }
        }));


        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        tfMinQ.setText(Integer.toString(params.minQ));
        tfMinQ.setInputType(InputType.TYPE_CLASS_NUMBER);
        tfMaxQ.setText(Integer.toString(params.maxQ));
        tfMaxQ.setInputType(InputType.TYPE_CLASS_NUMBER);
        tfMinAge.setText(Integer.toString(params.minAge));
        tfMinAge.setInputType(InputType.TYPE_CLASS_NUMBER);
        tfMaxAge.setText(Integer.toString(params.maxAge));
        tfMaxAge.setInputType(InputType.TYPE_CLASS_NUMBER);
        tfMinFee.setText(Long.toString(params.minFee));
        tfMinFee.setInputType(InputType.TYPE_CLASS_NUMBER);

        tfMaxFee.setText((params.maxFee > 0) ? Long.toString(params.maxFee) : "");
        tfMaxFee.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The keyboard is hidden for the four Q and age fields, and the soft input mode set above
        // keeps it hidden on open.
        imm.hideSoftInputFromWindow(tfMinQ.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tfMaxQ.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tfMinAge.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(tfMaxAge.getWindowToken(), 0);

        ib.setImageResource((params.feet == null) ? R.drawable.empty : ("LEFT".equals(params.feet) ? R.drawable.playerfeet_left : ("RIGHT".equals(params.feet) ? R.drawable.playerfeet_right : R.drawable.playerfeet_both)));
        ((ImageView) dlg.findViewById(R.id.qminminus)).setImageDrawable(new ArrowDrawable('W'));
        ((ImageView) dlg.findViewById(R.id.qmaxminus)).setImageDrawable(new ArrowDrawable('W'));
        ((ImageView) dlg.findViewById(R.id.agemaxminus)).setImageDrawable(new ArrowDrawable('W'));
        ((ImageView) dlg.findViewById(R.id.ageminminus)).setImageDrawable(new ArrowDrawable('W'));
        ((ImageView) dlg.findViewById(R.id.qminplus)).setImageDrawable(new ArrowDrawable('E'));
        ((ImageView) dlg.findViewById(R.id.qmaxplus)).setImageDrawable(new ArrowDrawable('E'));
        ((ImageView) dlg.findViewById(R.id.agemaxplus)).setImageDrawable(new ArrowDrawable('E'));
        ((ImageView) dlg.findViewById(R.id.ageminplus)).setImageDrawable(new ArrowDrawable('E'));

        dlg.findViewById(R.id.qminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMinQ)));
        dlg.findViewById(R.id.qminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMinQ)));
        dlg.findViewById(R.id.qmaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMaxQ)));
        dlg.findViewById(R.id.qmaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMaxQ)));
        dlg.findViewById(R.id.ageminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMinAge)));
        dlg.findViewById(R.id.ageminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMinAge)));
        dlg.findViewById(R.id.agemaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMaxAge)));
        dlg.findViewById(R.id.agemaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMaxAge)));


        // Q and age fields are clamped to 1–199 as they are typed: "250" becomes "199" and "0"
        // becomes "1". Empty or non-numeric text is left alone. The text is replaced only when it
        // differs, which stops the watcher from reacting again to its own edit.
        final TextWatcher watch = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                try {
                    int i = Integer.parseInt(arg0.toString());
                    if (i > 199)
                        i = 199;
                    i = i < 1 ? 1 : i;
                    String clamped = Integer.toString(i);
                    if (!clamped.contentEquals(arg0))
                        arg0.replace(0, arg0.length(), clamped);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
            }

        };

        tfMinQ.addTextChangedListener(watch);
        tfMaxQ.addTextChangedListener(watch);
        tfMinAge.addTextChangedListener(watch);
        tfMaxAge.addTextChangedListener(watch);
        dlg.show();
    }

    /**
     * Shows cash and ICU, then loads the scout's offers in the background into the transfer list
     * adapter. Buying closes the dialog, and tapping details opens the player in foreign-player
     * mode.
     */
    public static void showScoutsPlayerOfferList(BaseKickitoutActivity activity, final InventoryEntity scoutEntity) {

        KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_scoutlist);
        dlg.findViewById(R.id.close).setOnClickListener(v -> dismissScoutList(dlg, v));
        ImageView scoutImage = (ImageView) dlg.findViewById(R.id.scout);
        // The scout image is looked up as "scout_" plus the entity's subtype.
        scoutImage.setImageDrawable(activity.getBitmapDrawable("scout_" + scoutEntity.getSubtype()));

        ((TextView) dlg.findViewById(R.id.TextViewCash)).setText(GUITools.formatPrice(activity.getTeam().getCash()));
        ((TextView) dlg.findViewById(R.id.TextViewIcu)).setText(GUITools.formatPrice(activity.getIcu()));
        ListView list = (ListView) dlg.findViewById(R.id.ListViewScoutList);

        final TransferListAdapter adapter = new TransferListAdapter(activity, 0, 0, false);
        adapter.setAfterBuyListener(v -> dismissScoutOffer(dlg, v));

        adapter.setDetailClickListener(v -> openForeignPlayer(dlg, activity, v));

        list.setAdapter(adapter);

        activity.executeInBackground(() -> loadScoutOffers(activity, scoutEntity, adapter));

        dlg.show();

    }

    /**
     * Cancel uses cancel() rather than dismiss(). OK closes the dialog and passes the entered text
     * to onSearchTeam.
     */
    public static void showSearchTeamDialog(Activity activity, final OnStringChangeListener onSearchTeam) {
        final Activity a = activity;
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvTitle = dialog.findViewById(R.id.title);
        tvTitle.setText(activity.getResources().getText(R.string.searchteam));

        Button cancel = dialog.findViewById(R.id.ButtonCancel);
        cancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                GUITools.playButtonAnim(a, v);
                dialog.cancel();
            }
        });
        Button okay = dialog.findViewById(R.id.ButtonOkay);
        okay.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                GUITools.playButtonAnim(a, v);
                dialog.dismiss();
                onSearchTeam.onChangeString(((EditText) dialog.findViewById(R.id.textentry)).getText().toString());
            }
        });

        dialog.show();
    }

    public static void showSecretaryDialog(final BaseKickitoutActivity activity, String subject, String text) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        android.view.View root = dialog.findViewById(R.id.layout_root);
        root.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        TextView tvText = (TextView) dialog.findViewById(R.id.text);
        // A non-empty subject is put before the HTML text as a bold, highlighted line. OK closes
        // the dialog and advances the tutorial.
        Spanned text2 = Html.fromHtml((TextUtils.isEmpty(subject) ? "" : "<b>" + GUITools.addFontTagHighlight(subject) + "</b><br>") + text);
        tvText.setText(text2);
        GUITools.setTypefaceRegular(tvText, activity.getAssets());

        Button okay = dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(okay, activity.getAssets());
        okay.setOnClickListener(view -> onSecretaryClicked(activity, dialog, view));

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Lists the setup slots: 16 with a Tactics Almanac in the inventory, otherwise 5. The save,
     * load and remove buttons share selectionClickListener and carry the slot index under
     * TAGKEY_ID.
     */
    public static KioDialog showSelectionDlg(BaseKickitoutActivity activity, final ISelectionStorage selectionStorage, final android.view.View.OnClickListener selectionClickListener) {
        final KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_selection);
        dlg.setCanceledOnTouchOutside(true);
        android.view.View root = dlg.findViewById(R.id.layout_root);
        final ViewGroup container = (ViewGroup) dlg.findViewById(R.id.container);
        boolean hasAlmanac;
        final int setups = (hasAlmanac = null != CachedInventory.getInstance().findInventoryEntityByType("Tactics Almanac")) ? 16 : 5;
        if (hasAlmanac)
            ((ImageView) root.findViewById(R.id.almanac)).setVisibility(View.VISIBLE);
        else
            ((ImageView) root.findViewById(R.id.almanac)).setVisibility(View.GONE);

        for (int i = 0; i < setups; i++) {

            android.view.View v = activity.getLayoutInflater().inflate(R.layout.include_selection_slot, null);
            GUITools.setTypefaceByTag(v);
            v.findViewById(R.id.ButtonSaveSelection).setTag(R.id.TAGKEY_ID, i);
            v.findViewById(R.id.ButtonSaveSelection).setOnClickListener(selectionClickListener);

            View loadSelectionButton = v.findViewById(R.id.ButtonLoadSelection);
            loadSelectionButton.setOnClickListener(selectionClickListener);
            loadSelectionButton.setTag(R.id.TAGKEY_ID, i);

            View removeSelectionButton = v.findViewById(R.id.ButtonRemoveSelection);
            removeSelectionButton.setOnClickListener(selectionClickListener);
            removeSelectionButton.setTag(R.id.TAGKEY_ID, i);

            Collection<SelectionInfo> selectInfo = selectionStorage.loadSelectionInfo(i);
            // Load and remove are invisible for a slot with no stored selection info, but keep
            // their space.
            loadSelectionButton.setVisibility(selectInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            removeSelectionButton.setVisibility(selectInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE);

            final TextView tvSelectionVariantName = (TextView) v.findViewById(R.id.selectionVariant);
            final int slotIndex = i;
            // Slot names default to letters counting up from "A" (65), so slot 2 is "C", unless
            // renamed and stored under SETUP_SLOT_ plus the index.
            final String slotName = activity.getStringSetting("SETUP_SLOT_" + slotIndex, "" + (char) (65 + i));
            tvSelectionVariantName.setText(" " + slotName + " ");
            // With the almanac, the slots are colored in equal blocks: the index is divided by
            // setups divided by the number of colors, so consecutive slots share a color.
            if (hasAlmanac) {
                // set colors
                tvSelectionVariantName.setTextColor(
                        GUITools.SELECTION_SLOT_COLORS[slotIndex / (setups / GUITools.SELECTION_SLOT_COLORS.length)]);
            }
            tvSelectionVariantName.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {

                    showRenameSetupSlotDialog(activity, slotName.trim(), new OnStringChangeListener() {
                        @Override
                        public void onChangeString(String s) {
                            // Empty names are ignored, and longer names are cut to 10 characters
                            // before they are saved and shown.
                            if (s != null && s.length() > 0) {
                                String newSlotName = s.substring(0, Math.min(s.length(), 10));
                                activity.setStringSetting("SETUP_SLOT_" + slotIndex, newSlotName);
                                tvSelectionVariantName.setText(" " + newSlotName + " ");
                            }

                        }
                    });
                }
            });
            container.addView(v);
        }

        dlg.findViewById(R.id.close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
        GUITools.setTypefaceByTag(root);
        root.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        try {
            dlg.show();
        } catch (Exception e) {
            // do nothing
        }
        // Returns the shown dialog to the caller.
        return dlg;
    }

    public static void showSetupSavedToast(BaseKickitoutActivity activity) {
        Toast toast;
        try {
            View root = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
            GUITools.setTypefaceByTag(root);

            TextView tv = root.findViewById(R.id.text);
            tv.setText(R.string.squadsaved);

            ImageView img = root.findViewById(R.id.image);
            img.setImageResource(R.drawable.menuicon_setupsquad_glow);

            toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(root);
            toast.show();
        } catch (Exception e) {
            Log.w("KiO", "could not show icon toast because of exception " + e.getMessage());
        }
    }

    public static void showShopItemDetailDialog(final BaseKickitoutActivity activity, final ShopItem item) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_shopitem_detail);
        dialog.setCanceledOnTouchOutside(true);
        TextView subject = dialog.findViewById(R.id.subject);
        ImageView image = dialog.findViewById(R.id.ImageViewInventory);
        TextView text = dialog.findViewById(R.id.text);
        dialog.findViewById(R.id.close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        GUITools.setTypefaceRegular(subject, activity.getAssets());
        GUITools.setTypefaceRegular(text, activity.getAssets());
        GUITools.fillWithShopItem(activity, item, subject, image, text);
        final Button buybutton = (Button) dialog.findViewById(R.id.ButtonBuyShopItem);
        final TextView tvPrice = (TextView) dialog.findViewById(R.id.TextViewShopItemPrice);
        // The cash price with its icon is shown when price > 0; otherwise the ICU price, if that
        // is positive.
        if (item.getPrice() > 0) {
            dialog.findViewById(R.id.icu).setVisibility(View.GONE);
            dialog.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
            tvPrice.setText(GUITools.formatPrice(item.getPrice()));
        } else if (item.getPriceICU() > 0) {
            dialog.findViewById(R.id.icu).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.kdollar).setVisibility(View.GONE);
            tvPrice.setText(GUITools.formatPrice(item.getPriceICU()));
        }
        // Unavailable items keep the buy button disabled.
        buybutton.setEnabled(item.isAvailable());
        buybutton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                // Buying closes the detail and runs buyShopItem with the ICU price under a
                // progress dialog.
                doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver),
                        () -> activity.buyShopItem(item.getId(), item.getName(), item.getPriceICU()));
            }
        });
        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
        dialog.show();
    }

	public static void showStartScenarioDialog(final BaseKickitoutActivity base, final Scenario scenario, boolean enableStart, boolean hideParams) {
		final KioDialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_start_scenario);
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissStartScenario(dialog, v);
			}

		});
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		
		// hideParams hides the whole start form, leaving image, title and description.
		if(hideParams) {
			dialog.findViewById(R.id.startForm).setVisibility(View.GONE);
		}
		
		
	
		((ImageView)dialog.findViewById(R.id.scenarioImage)).setImageResource(scenario.getBgResId());
		((TextView)dialog.findViewById(R.id.title)).setText(scenario.getStrResId());
		((TextView)dialog.findViewById(R.id.scenarioDescr)).setText(base.getString("scenario_"+scenario.getId()+"_descr") 
				+ " \u00b7 Highscore: "+base.getScenarioScore(scenario.getId()));

		
		if(!scenario.allowsColorsChoice()) {
			dialog.findViewById(R.id.ChooseColors).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner s1 = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorTop);
			s1.setAdapter(new DressTopViewAdapter(base, android.R.layout.simple_spinner_item));
			// Kit colors start at random positions.
			s1.setSelection(rnd.nextInt(s1.getCount()));
			SmallFBSpinner s2 = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorBottom);
			s2.setAdapter(new DressBottomViewAdapter(base, android.R.layout.simple_spinner_item));
			s2.setSelection(rnd.nextInt(s2.getCount()));
		}

		SmallFBSpinner sc = (SmallFBSpinner) dialog.findViewById(R.id.spinnerCountry);
		CountryImageViewAdapter ca = new CountryImageViewAdapter(base,android.R.layout.simple_spinner_item);
		ca.setCountries(Settings.TEAM_REGISTRATION_COUNTRIES);
		sc.setAdapter(ca);
		
		// find out the users country and pre-select it in country spinner 
		String country = base.getResources().getConfiguration().locale.getCountry().toLowerCase(); // returns e.g. "DE" for locale "de_DE"
		// The device locale's country code, lower-cased, is pre-selected if the registration
		// country list contains it.
		int index = Arrays.asList(ca.getCountries()).indexOf(country);	
		if(index >= 0)
			sc.setSelection(index);
		
		
		if(!scenario.allowsCountryChoice()) {
			dialog.findViewById(R.id.TextViewCountry).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.spinnerCountry).setVisibility(View.INVISIBLE);
		}
		
		if(!scenario.allowsStartConditionsChoice()) {
			dialog.findViewById(R.id.TextViewDifficulty).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.spinnerDifficulty).setVisibility(View.INVISIBLE);
		} else {
			SmallFBSpinner sd = (SmallFBSpinner) dialog.findViewById(R.id.spinnerDifficulty);
			ResourceStringsAdapter ra = new ResourceStringsAdapter(base,0);
			ra.setStringIds(new int[] {R.string.easy, R.string.intermediate, R.string.hard});
			sd.setAdapter(ra);
		}

		final Button b = (Button) dialog.findViewById(R.id.ButtonStart);
		b.setEnabled(enableStart);
		// A disabled start on the last level shows that level's name on the button. On other
		// levels, the hint to finish an easier scenario appears.
		if(!enableStart) {
			String scenario_levels[] = base.getResources().getStringArray(R.array.scenario_levels);
			if(scenario.getLevel() == scenario_levels.length-1) {
				b.setText(scenario_levels[scenario_levels.length-1]);
			} else {
				// tell user to finish easier scenario before
				dialog.findViewById(R.id.finishEasierScenarioBeforeHint).setVisibility(View.VISIBLE);
			}
		}
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_lambda$showStartScenarioDialog$25(dialog, base, b, scenario, v);
			}

		});

		dialog.show();
	}
	
	/**
	 * message is HTML and the image scales up. Fireworks play in the team colors and, when sound
	 * is enabled, a success sound. OK closes.
	 */
	public static void showSuccessDialog(final BaseKickitoutActivity base, String message, int imageResId) {
		final KioDialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_success);
        View root = dialog.findViewById(R.id.layout_root);
        root.startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        
        ImageView iv_medal = (ImageView)root.findViewById(R.id.image);
        iv_medal.setImageResource(imageResId);
	    iv_medal.startAnimation(AnimationUtils.loadAnimation(base, R.anim.scale_up));
	    
        ((TextView)root.findViewById(R.id.text)).setText(Html.fromHtml(message));
        
        ParticleView pv = (ParticleView)root.findViewById(R.id.particles);        
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.fireworks();
        
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during progress searchDialog: "+ex.getLocalizedMessage());
				}
			}
		});

		if(base.withSound()) {
			mediaPlayer = MediaPlayer.create(base, R.raw.success);
			releaseOnCompletion(mediaPlayer);
			mediaPlayer.start();
		}
        dialog.show();
	}
	
	/**
	 * packContent is a comma-separated list of "type;item;amount" entries. Amounts for the same
	 * type and item are summed; for example, "coin;gold;2,coin;gold;3" yields one row with 5.
	 */
	public static void showSurprisePackContent(final BaseKickitoutActivity base, String packContent) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_surprise_pack_content);
		
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
		sp.setString(packContent);
		Map<String, Integer> dummyEntities = new HashMap<String, Integer>();
		while(sp.hasNext()) {
			String next = sp.next();
			if(TextUtils.isEmpty(next))
				continue;
			// An entry with fewer than three ";" parts, or a non-numeric amount, throws here.
			String[] fragments = next.split(";");
			
			String type = fragments[0];
			String contentItem = fragments[1];
			int amount = Integer.parseInt(fragments[2]);
			
			if(dummyEntities.containsKey(type+"_"+contentItem)) {
				dummyEntities.put(type+"_"+contentItem, dummyEntities.get(type+"_"+contentItem)+amount);
			} else {
				dummyEntities.put(type+"_"+contentItem, amount);
			}
			
		}
		LinearLayout linearListView = (LinearLayout)dialog.findViewById(R.id.pack_content_list);

		for(String key : dummyEntities.keySet()) {
			// The key is split on "_" back into type and item, and the item defaults to empty when
			// there is no second part.
			String[] keyFrag = key.split("_");
			int num = dummyEntities.get(key);
			InventoryEntity entity = DummyInventory.createDummy(keyFrag[0], keyFrag.length > 1 ? keyFrag[1] : "", num);
	        InventoryEntityViewProvider provider = new InventoryEntityViewProvider(base, entity, 
	        		R.layout.inventoryrow, 0, 0L, null);
	        View view = provider.createView(base.getLayoutInflater());
	        view.findViewById(R.id.info).setVisibility(View.GONE);
	        linearListView.addView(view);
		}
		
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_lambda$showSurprisePackContent$27(dialog, v);
			}

		});

		// The particles are configured after show, starting upward with a vertical speed of -100.
		dialog.show();
		ParticleView pv = (ParticleView)dialog.findViewById(R.id.particles);        
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.confetti();
        pv.setStartVY(-100);
	}
	
	
	public static void showSurveyInvitation(final BaseKickitoutActivity base) {
		
		// Yes opens the survey page through showUrl; No passes null, so it only closes.
		showYesNoDialog(base, "Bitte nimm an einer kleinen Umfrage teil und bewerte das Spiel, um uns bei der Weiterentwicklung zu helfen! Vielen Dank im Voraus!"
				,  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				base.showUrl("https://kwiksurveys.com/s/dKAUPSnn");
				
			}
		}, null);
		
	}
	
	public static void showTeamnameSuggestions(final BaseKickitoutActivity base, String ns,final OnStringChangeListener listener) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
		dialog.setContentView(R.layout.dlg_teamnamesuggestions);
		final View root = dialog.findViewById(R.id.layout_root);
		root.startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));

        // Back only closes the dialog.
        root.findViewById(R.id.back).setOnClickListener(base.createAnimatedClickListener(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		}));
        ViewGroup sug = (ViewGroup)root.findViewById(R.id.suggestions);
        
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
        sp.setString(ns);
        int i = 0;
        // at most seven suggestions are shown
        while(sp.hasNext() && i++<=6) {
        	final String s = sp.next();
        	TextView tvs = new TextView(dialog.getContext());
        	GUITools.setTypefaceRegular(tvs, base.getAssets());
        	tvs.setText(s);
        	tvs.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        	tvs.setOnClickListener(base.createAnimatedClickListener(new Runnable() {
				public void run() {
					// The chosen name goes to the listener before the dialog closes.
					listener.onChangeString(s);
					dialog.dismiss();
				}
			}));
        	sug.addView(tvs);
        }
        try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showTransferResultToast(final BaseKickitoutActivity b, final String result) {

		try {

			// icon toast
			View view = b.getLayoutInflater().inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(view);
			TextView tv = ((TextView) view.findViewById(R.id.text));

			String text = "";
			// Maps the server result code to a message. "level_too_low" leaves the text empty, and
			// unknown codes use the generic error.
			switch(result) {
			case "level_too_low":
				break;
			case "not_enough_icu":
				text = b.getString(R.string.warn_transfer_not_enough_icu);
				break;
			case "transfer_error":
				text = b.getString(R.string.warn_transfer_unknown_error);
				break;
			case "already_bought":
				text = b.getString(R.string.warn_transfer_failed_already_bought);
				break;
			case "success":
				text = b.getString(R.string.transfer_success);
				break;
			case "recently_sold":
				text = b.getString(R.string.warn_transfer_failed_recently_sold);
				break;
			case "not_on_transferlist":
				text = b.getString(R.string.warn_transfer_failed_not_on_list);
				break;
			case "transfer_fee_mismatch":
				text = b.getString(R.string.warn_transfer_failed_different_price);
				break;
			default:
				text = b.getString(R.string.warn_transfer_unknown_error);
			break;
			}


			tv.setText(text);

			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.menuicon_transferlist_glow);

			Toast toast = new Toast(b);

			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);

			toast.setView(view);
			toast.show();

		} catch (Exception ex) {
			Log.w("KiO", "could not show icon toast because of exception "
					+ ex.getMessage());
		}
	}
	public static void showTrophyDialog(final BaseKickitoutActivity base, int headerResId, String header, final Drawable d, final long celebrationEnds) {
		String[] topListTypes = Settings.TOP_LIST_TYPES;
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_cupwinner);
        dialog.setCanceledOnTouchOutside(true);
        
        ParticleView pv = (ParticleView)dialog.findViewById(R.id.particles);        
        pv.setColor1(new RGB(base.getTeam().get("color1")).toInt()|0xff000000);
        pv.setColor2(new RGB(base.getTeam().get("color2")).toInt()|0xff000000);
        pv.confetti();

        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());
        // A headerResId above 0 takes precedence over the header text.
        if(headerResId>0)
        	tv.setText(base.getString(headerResId));
        else
        	tv.setText(header);
        
        ((ImageView) dialog.findViewById(R.id.cup)).setImageDrawable(d);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);

        btn.setOnClickListener(base.createAnimatedClickListener(new Runnable() {
            public void run()
            {
                try
                {
                    dialog.dismiss();
                } catch (Exception ex)
                {
                    Log.w("DialogTools", "Exception during progress searchDialog: " + ex
                            .getLocalizedMessage());
                }
            }
        }));

        try {
			dialog.show();
		} catch (Exception e) {
			return;
		}
        
        
	}
	
	public static void showTutorialDialog(final BaseKickitoutActivity base, int textId) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        // $n becomes the team name. OK closes the dialog and advances the tutorial.
        tv.setText(Html.fromHtml(base.getResources().getString(textId).replace("$n", base.getTeam().getName())));
        GUITools.setTypefaceRegular(tv, base.getAssets());
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
                try {
                    dialog.dismiss();
                    base.getTutorialManager().doTutorialProgress();
				} catch (Exception ex) {
					 Log.w("DialogTools","Exception during progress tutorialDialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes any Context so it can be used outside an activity. OK plays the press animation and
	 * closes.
	 */
	public static void showWarning(final Context base, String text) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_warn);
        dialog.setCanceledOnTouchOutside(true);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());
        tv.setText(text);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, base.getAssets());
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during warning Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void showWarningExt(final BaseKickitoutActivity a, String text, String buttonText, final Class<? extends BaseKickitoutActivity> clazz) {
		final Dialog dialog = new KioDialog(a, DLG_THEME);
        dialog.setContentView(R.layout.dlg_warn);
        dialog.setCanceledOnTouchOutside(true);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, a.getAssets());
        tv.setText(text);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        // The OK button is relabeled with buttonText and opens clazz before closing.
        btn.setText(buttonText);
        GUITools.setTypeface(btn, a.getAssets());

        btn.setOnClickListener(a.createAnimatedClickListener(new Runnable() {
			public void run()
			{
				try {
					Intent myIntent;
					myIntent = new Intent(a, clazz);
					a.startActivity(myIntent);
					dialog.dismiss();
				    
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during warning Dialog: "+ex.getLocalizedMessage());
				}
			}
		}));
		
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The text is HTML. Yes needs a non-null oc and calls it before closing; No calls onoc only
	 * when it is non-null.
	 */
	public static void showYesNoDialog(final Activity base, String text, final View.OnClickListener oc, final View.OnClickListener onoc) {
		final Dialog dialog = new KioDialog(base, DLG_THEME);
        dialog.setContentView(R.layout.dlg_yes_no);
        dialog.setCanceledOnTouchOutside(true);
        
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, base.getAssets());

        tv.setText(Html.fromHtml(text));

        Button tvButtonY = (Button) dialog.findViewById(R.id.ButtonY);
        GUITools.setTypeface(tvButtonY, base.getAssets());
		tvButtonY.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				oc.onClick(v);
                try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
		Button tvButtonN = (Button) dialog.findViewById(R.id.ButtonN);
        GUITools.setTypeface(tvButtonN, base.getAssets());
		tvButtonN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GUITools.playButtonAnim(base, v);
				if(onoc != null)
					onoc.onClick(v);
                try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DialogTools","Exception during Dialog: "+ex.getLocalizedMessage());
				}
			}
		});
		
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(base, android.R.anim.fade_in));
		dialog.show();
	}
	
	/**
	 * Click handler for the main menu icons. It ignores taps for 1 s after one is accepted, plays
	 * the press animation, and 100 ms later either explains the missing item, opens webUrl in a
	 * browser, or starts the target activity.
	 */
	public static class PopupIconClickListener implements View.OnClickListener {
		private Dialog dialog;
		private Handler handler;
		private Context context;
		private String webUrl="";
		private boolean blocked = false;
		private BaseKickitoutActivity activity;
		private Class<?> clazz;
		public PopupIconClickListener(Dialog dialog,Handler handler,BaseKickitoutActivity a,Class<?> clazz) {
			this.clazz = clazz;
			this.dialog = dialog;
			this.handler = handler;
			this.activity=a;
			// Without a dialog, the activity serves as the context for animations and intents.
			if(dialog == null)
				context = activity;
			else
				context = dialog.getContext();
		}
		@Override
		public void onClick(View v) {
			// blocked is reset by the second posted runnable 1000 ms later, which drops repeated
			// taps.
			if(blocked)
				return;
			
			blocked = true;
			GUITools.playButtonAnim(context, v);
			handler.postDelayed(new Runnable() {
				public void run() {
					// Availability is checked without a tournament name, so the eurocup condition
					// does not apply here.
					if(!isMenuItemAvailable(activity, clazz, null)) {
						showNotAvailableDueToMissingItemDialog(activity, clazz);
					} else {
						// A non-empty webUrl takes precedence over the activity class.
						if(!TextUtils.isEmpty(webUrl)) {
							if(dialog != null)
								dialog.dismiss();
		    				Uri u = Uri.parse(PopupIconClickListener.this.webUrl);
		    				Intent i = new Intent(Intent.ACTION_VIEW, u);
		    				context.startActivity(i);
		    			} else {
		    				Intent myIntent;
		    				myIntent = new Intent(context, clazz);
		    				context.startActivity(myIntent);
		    				if(dialog != null) {
		    					try {
			    					dialog.dismiss();
								
			    				} catch (Throwable ex) {
									throw ex;
								}
		    				}
		    				if(!(activity instanceof MainMenuActivity) 
		    						&& !(activity instanceof BeforeMatchActivity)) {
		    					// close the calling activity unless it is the main menu or the pre-match screen
		    					activity.finish();
		    				}
		    				
		    			}
					}
					
				}
			}, 100 /*allow clickbutton animation*/);
			handler.postDelayed(new Runnable() {
				public void run() {
					blocked = false;
				}
			}, 1000 /*blocked from clicking*/);
			
		}
		/**
		 * Setting a URL makes the icon open that page instead of clazz.
		 */
		public void setWebUrl(String url) {
			this.webUrl = url;
		}
	}

	/**
	 * arbprovision is the price factor. The text gets the name for $n and the fee times the
	 * factor, rounded, for $c; the value view shows the same price.
	 */
	public static void updateTransferlistDialogText(Dialog dialog, Player p, double arbprovision, int textId) {
		TextView tv = (TextView) dialog.findViewById(R.id.text);
        String text = dialog.getContext().getResources().getString(textId)
                .replace("$n", p.getName())
                .replace("$c", GUITools.formatPrice(Math.round(p.getTransferFee()*arbprovision)));

        GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
        tv.setText(text);
        
        tv = (TextView) dialog.findViewById(R.id.value);
        GUITools.setTypefaceRegular(tv, dialog.getContext().getAssets());
        tv.setText(GUITools.formatPrice(Math.round(p.getTransferFee()*arbprovision)));
	}

	private static void sendChatMessage(KioDialog dlg, BaseKickitoutActivity activity, String scope,
			boolean matchScope, boolean clanScope, boolean myClanScope, ViewGroup content, View btn) {
		// The typed text goes with the fetch; fetchChat clears the field once the server answered.
		EditText txtMessage = (EditText) dlg.findViewById(R.id.textentry);
		fetchChat(activity, scope, matchScope, clanScope, myClanScope, content, txtMessage.getText().toString(), txtMessage);
	}

	/**
	 * The activity's chat listener is cleared first, so no later refresh targets the closed
	 * dialog.
	 */
	private static void clearChatListenerAndDismiss(BaseKickitoutActivity activity, Dialog dlg, View v) {
		activity.setOnChatMessageListener(null);
		if (dlg != null)
			dlg.dismiss();
	}

	private static void fetchChatAfterNotification(Dialog finalDlg, BaseKickitoutActivity activity, String channel,
			boolean auto_scroll, boolean useAd, boolean nopics, ViewGroup content, int finalMsgCount1) {
		// The message count, as a string, clears the matching notification. A refetch follows only
		// while the dialog reference exists.
		GameState.getInstance().clearNewChatMessageNotification(Long.toString(finalMsgCount1));
		if (finalDlg != null)
			fetchChat(activity, channel, auto_scroll, useAd, nopics, content, null, null);
	}

	private static void onSpecialistChosen(OnStringChangeListener listener, List itemKeys, KioDialog finalDlg,
			AdapterView arg0, View arg1, int arg2, long arg3) {
		// The clicked position indexes the list of names shown, and that name goes to the listener
		// before the dialog closes.
		listener.onChangeString((String) itemKeys.get(arg2));
		try {
			finalDlg.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception: " + z.getLocalizedMessage());
		}
	}

	private static void dismissSpecialistDialog(BaseKickitoutActivity activity, KioDialog finalDlg, View btn) {
		GUITools.playButtonAnim(activity, btn);
		try {
			finalDlg.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception: " + z.getLocalizedMessage());
		}
	}

	private static void dismissDialog(Dialog finalDlg, View v) {
		finalDlg.dismiss();
	}

	private static int compareClanScore(Team arg0, Team arg1) {
		// Descending clan score: the higher score sorts first.
		return arg1.getClanScore() - arg0.getClanScore();
	}

	private static void openTeamAndDismiss(Dialog finalDlg, BaseKickitoutActivity activity, Team team, View v) {
		finalDlg.dismiss();
		activity.showOtherTeam(team.getId());
	}

	/**
	 * Ranks 1–7 get the first-table background and later ranks a transparent one. The founder is
	 * flagged, and tapping a row closes the dialog and opens that team.
	 */
	private static void addClanMemberRow(Team team, Clan clan, Dialog finalDlg, BaseKickitoutActivity activity, int y,
			ViewGroup td) {
		ClanMemberViewProvider provider = new ClanMemberViewProvider(
                team,
                clan.getFounder() == team.getId(),
                v -> openTeamAndDismiss(finalDlg, activity, team, v));
		provider.setBackgroundColor(y <= 7 ? activity.getResources().getColor(R.color.table_background_first)
				: activity.getResources().getColor(R.color.transparent));
		View view = provider.createView(activity.getLayoutInflater());
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		view.startAnimation(anim);
		td.addView(view);
	}

	/**
	 * Runs in the background: fetches the members, sorts them by clan score and posts one UI task
	 * per row with its 1-based rank. A connectivity error leaves the list empty and shows no
	 * warning.
	 */
	private static void loadClanMembers(Clan clan, BaseKickitoutActivity activity, Dialog finalDlg, ViewGroup td) {
		// get clan members
		try {
			List<Team> clanMembers = TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clan.getAbbreviation());

			// sort clan members by their clanScore
			Collections.sort(clanMembers, (arg0, arg1) -> compareClanScore(arg0, arg1));

			// add team rows to ui
			int y = 1;
			for (Team team : clanMembers) {
				// finalY copies y because the lambda needs an effectively final value.
				int finalY = y;
				activity.runOnUiThread(
						() -> addClanMemberRow(team, clan, finalDlg, activity, finalY, td));
				y++;
			}
		} catch (ConnectivityException e) {
		}
	}

	/**
	 * No-op click handler, so inventory rows in the clan view do nothing when tapped.
	 */
	private static void ignoreClick(View it) {

	}

	private static void addInventoryRow(BaseKickitoutActivity activity, InventoryEntity entity, ViewGroup td) {
		// resource row
		InventoryEntityViewProvider vp = new InventoryEntityViewProvider(activity, entity, R.layout.inventoryrow, 0, 0L,
				it -> ignoreClick(it));
		View v = vp.createView(activity.getLayoutInflater());
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		v.startAnimation(anim);
		td.addView(v);
	}

	private static void loadClanInventory(Clan t, BaseKickitoutActivity activity, ViewGroup td) {
		// get inventory and put it to ui
		try {
			// Runs in the background like loadClanMembers and posts one UI task per inventory row;
			// a connectivity error leaves the list empty.
			List<InventoryEntity> clanInv = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), t.getAbbreviation());

			// sort inv by name, then by medal subtype
			Collections.sort(clanInv, new Comparator<InventoryEntity>() {

				// Order within equal names: platinum, gold, silver, beginner. Subtypes not in this
				// list get index -1 and sort before them.
				final List<String> medalSubtypes = Arrays.asList("platinum", "gold", "silver", "beginner");
				
				@Override
				public int compare(InventoryEntity o1, InventoryEntity o2) {
					int res = o1.getName().compareTo(o2.getName());
					if (res != 0)
						return res;
					return medalSubtypes.indexOf(o1.getSubtype()) - medalSubtypes.indexOf(o2.getSubtype());
				}
			});

			for (InventoryEntity entity : clanInv) {
				activity.runOnUiThread(() -> addInventoryRow(activity, entity, td));
			}
		} catch (ConnectivityException e) {
		}
	}

	private static void dismissIfShowing(Dialog finalDlg, View v) {
		if (finalDlg != null)
			finalDlg.dismiss();
	}

	private static void submitClanFoundation(BaseKickitoutActivity activity, Dialog dialog,
			OnStringChangeListener listener, View btn) {
		GUITools.playButtonAnim(activity, btn);
		try {
			// "|" is removed from each field because it separates the parts of the definition
			// string.
			String clanAbbr = ((EditText) dialog.findViewById(R.id.clan_abbr)).getText().toString().trim().replace("|", "");
			String clanName = ((EditText) dialog.findViewById(R.id.clan_name)).getText().toString().trim().replace("|", "");
			String clanDescr = ((EditText) dialog.findViewById(R.id.clan_descr)).getText().toString().replace("\r\n", " ")
					.replace("|", " ").trim();

			// Invalid input returns silently and leaves the dialog open. The name needs 1–30
			// characters, the abbreviation 3–5 and the description 1–255.
			if (clanName.length() == 0 || clanName.length() > 30)
				return;
			if (clanAbbr.length() < 3 || clanAbbr.length() > 5)
				return;
			if (clanDescr.length() == 0 || clanDescr.length() > 255)
				return;

			// For example, name "Kickers", description "Fun" and abbreviation "KCK" give
			// "Kickers|Fun|KCK|red|clan_KCK|".
			String def = clanName + "|" + clanDescr + "|" + clanAbbr + "|red|clan_" + clanAbbr + "|";
			listener.onChangeString(def);
			dialog.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress searchDialog: " + z.getLocalizedMessage());
		}
	}

	private static void onCountrySelected(SmallFBSpinner countrySpin, OnStringChangeListener listener, Activity context,
			Dialog dlg, View btn) {
		// The country name at the spinner position goes to the listener before the dialog closes.
		String country = Settings.COUNTRIES[countrySpin.getSelection()];
		listener.onChangeString(country);
		try {
			GUITools.playButtonAnim(context, btn);
			dlg.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during countrychange Dialog: " + z.getLocalizedMessage());
		}
	}

	/**
	 * Releases the player when its sound finishes playing.
	 */
	private static void releaseOnCompletion(MediaPlayer player) {
		player.setOnCompletionListener(mp -> {
			mp.release();
			// Clears the static field only if it still points at this player.
			if (mediaPlayer == mp)
				mediaPlayer = null;
		});
	}

	private static void dismissQuietly(Dialog dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	private static void onWildcardClicked(Activity context, Dialog dialog, View btn) {
		GUITools.playButtonAnim(context, btn);
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Log.w("DialogTools", "Exception during wildcard Dialog: " + e.getLocalizedMessage());
		}
	}

	/**
	 * The listener runs before the dialog closes, so it still sees the dialog open.
	 */
	private static void onExitConfirmClicked(Activity context, View.OnClickListener l, Dialog d, View btn) {
		GUITools.playButtonAnim(context, btn);
		l.onClick(btn);
		try {
			d.dismiss();
		} catch (Exception e) {
			Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
		}
	}

	private static void onExitOtherClicked(Activity context, View.OnClickListener l, Dialog d, View btn) {
		GUITools.playButtonAnim(context, btn);
		l.onClick(btn);
		try {
			d.dismiss();
		} catch (Exception e) {
			Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
		}
	}

	private static void onExitCancelClicked(Activity context, Dialog d, View btn) {
		GUITools.playButtonAnim(context, btn);
		try {
			d.dismiss();
		} catch (Exception e) {
			Log.w("DialogTools", "Exception during Dialog: " + e.getLocalizedMessage());
		}
	}

	/**
	 * The detail dialog closes before the donate dialog opens, so the two are never shown
	 * together.
	 */
	private static void dismissAndShowDonate(Dialog finalDlg, BaseKickitoutActivity ac, InventoryEntity it) {
		try {
			finalDlg.dismiss();
		} catch (Exception e) {
		}
		DonateDialog.showDonateDlg(ac, it);
	}

	private static void dismissDialogQuietly(Dialog finalDlg, View v) {
		try {
			finalDlg.dismiss();
		} catch (Exception e) {
		}
	}

	private static void useInventoryEntity(InventoryEntityUseListener listener, InventoryEntity it, Dialog finalDlg, View v) {
		// The entity goes to the listener with 0 and two nulls, then the dialog closes quietly.
		listener.use(it, 0, null, null);
		try {
			finalDlg.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Re-reads the entity by id. If it no longer exists, the dialog closes and nothing else is
	 * updated.
	 */
	private static void refreshInventoryDetail(int entityId, Dialog posDialog, BaseKickitoutActivity activity,
			TextView tvSubtitle, ImageView ivImage, TextView tvDescr, View vLow, FBSpinner spinnerTraining, View btnUse) {
		try {
			InventoryEntity entity = CachedInventory.getInstance().getInventoryEntityById(entityId);
			if (entity == null) {
				// entity is gone now?
				posDialog.dismiss();
				return;
			}
			new InventoryItemVisualizer(activity, entity).fillWithInventoryEntity(tvSubtitle, ivImage, tvDescr, vLow, spinnerTraining, false);

			// use button needs enough cash
			if (btnUse != null) {
				// The view passed as btnUse is enabled only while the team holds at least
				// 1,000,000 cash.
				if (activity.getTeam().getCash() >= 1000000) {
					btnUse.setEnabled(true);
				} else {
					btnUse.setEnabled(false);
				}
			}
			// update accelerate button -> ICU
			int cost = Settings.calcIcuAccelerationCost(entity.getBuildingTimeHours());
			View accWithIcu = posDialog.findViewById(R.id.ButtonAccelerateWithIcu);
			if (accWithIcu != null) {
				((Button) accWithIcu).setText(Integer.toString(cost));
				int icuCount = CachedInventory.getInstance().countInventoryEntityByType("ICU");
				if (icuCount >= cost) {
					accWithIcu.setEnabled(true);
				} else {
					accWithIcu.setEnabled(false);
				}
			}
		} catch (Exception z) {
			// Any failure is logged at error level, so a refresh does not throw into its caller.
			Log.e("KiO", "exception ", z);
		}
	}

	/**
	 * Sets the emblem's first color, then re-selects the other two spinners at their current
	 * positions so they redraw with the new color.
	 */
	private static void setColor1FromSpinner(EmblemViewAdapter adp, SmallFBSpinner col1, SmallFBSpinner col2, SmallFBSpinner pat,
			View d) {
		adp.setColor1(Settings.COLORS[col1.getSelection()]);
		col2.setSelection(col2.getSelection());
		pat.setSelection(pat.getSelection());
	}

	private static void setColor2FromSpinner(EmblemViewAdapter adp, SmallFBSpinner col1, SmallFBSpinner col2, SmallFBSpinner pat,
			View d) {
		// Here col1 is the bottom-color spinner, and its color becomes the emblem's second color.
		adp.setColor2(Settings.COLORS[col1.getSelection()]);
		col2.setSelection(col2.getSelection());
		pat.setSelection(pat.getSelection());
	}

	/**
	 * The dialog closes before r runs.
	 */
	private static void dismissAndRun(KioDialog dlg, Runnable r, View btn) {
		if (dlg != null)
			dlg.dismiss();
		r.run();
	}

	private static void doLoginFromDialog(Dialog d, BaseKickitoutActivity ac, View btn) {
		EditText team = (EditText) d.findViewById(R.id.EditTextTeamName);
		EditText pass = (EditText) d.findViewById(R.id.EditTextPassword);
		// The team name is lower-cased before login; the password is passed unchanged.
		ac.doLogin(team.getText().toString().toLowerCase(), pass.getText().toString());
		d.dismiss();
	}

	/**
	 * The dialog closes first. The request runs in the background, and a toast with the Secretary
	 * icon reports the result.
	 */
	private static void resendPasswordFromDialog(Dialog d, BaseKickitoutActivity ac, View btn) {
		String name = ((EditText) d.findViewById(R.id.EditTextTeamName2)).getText().toString();
		d.dismiss();

		ac.executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// just try...
					boolean success = ac.resendPassword(name);
					ac.runOnUiThread(() -> showPasswordSentToast(success, ac));
				} catch (ConnectivityException e1) {
					ac.showConnectivityWarningUsingHandler();
				}
			}

			private static void showPasswordSentToast(boolean success, BaseKickitoutActivity ac) {
				DialogTools.showInfoToast(ac, ac.getString(success ? R.string.passwordSent : R.string.passwordNotSent), "Secretary");
			}
		});
	}

	private static void playScaleAwayThenDismiss(BaseKickitoutActivity ac, View v, Dialog d, View btn) {
		// Plays the scale-away animation on the root view and dismisses when it finishes.
		GUITools.playAnimationThenRun(ac, v, R.anim.scaleaway, d::dismiss);
	}

	private static void dismissNewPlayer(Dialog d, View v) {
		d.dismiss();
	}

	private static void openPlayerDetail(BaseKickitoutActivity ac, Player p, Dialog d, View btn) {
		// Opens the player's detail screen by id, then closes.
		ac.startActivity(new Intent(ac, PlayerDetailActivity.class).putExtra("playerId", p.getId()));
		d.dismiss();
	}

	private static void dismissHint(Dialog d, View v) {
		d.dismiss();
	}

	private static void onHairVariantChosen(BaseKickitoutActivity ac, PlayerLookVariant v, OnStringChangeListener listener,
			Dialog d, View btn) {
		GUITools.playButtonAnim(ac, btn);
		try {
			// The variant number is passed as a string, then the dialog closes; a failure is
			// logged.
			listener.onChangeString(Integer.toString(v.getVariant()));
			if (d != null)
				d.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress dialog: " + z.getLocalizedMessage());
		}
	}

	private static void addHairVariantViews(List<PlayerLookVariant> unique, Dialog d, int face, BaseKickitoutActivity ac,
			FlowLayout container, OnStringChangeListener listener) {
		for (PlayerLookVariant upper : unique) {
			// Each face is rendered uncached in the team colors and added at its bitmap size.
			Bitmap playerFakeFaceBitmap = FaceBitmapProducer.faceSmallUncached(d.getContext(), face, upper.getFace(),
					ac.getTeam().get("color1"), ac.getTeam().get("color2"));
			ImageView iv = new ImageView(d.getContext());
			iv.setImageBitmap(playerFakeFaceBitmap);
			container.addView(iv, playerFakeFaceBitmap.getWidth(), playerFakeFaceBitmap.getHeight());
			iv.setOnClickListener(v -> onHairVariantChosen(ac, upper, listener, d, v));
		}
	}

	private static void loadHairVariants(int face, BaseKickitoutActivity ac, Dialog d, FlowLayout container,
			OnStringChangeListener listener) {
		try {
			// The player id arrives as face and is passed to getPlayerLookVariants with the
			// argument 24. The views are added on the UI thread.
			List<PlayerLookVariant> unique = PlayerCsvWebservice.getInstance().getPlayerLookVariants(face, 24);
			ac.runOnUiThread(
					() -> addHairVariantViews(unique, d, face, ac, container, listener));
		} catch (ConnectivityException e) {
			ac.showConnectivityWarningUsingHandler();
		}
	}

	private static void dismissHairdresser(Dialog d, View btn) {
		if (d != null)
			d.dismiss();
	}

	private static void dismissRename(Dialog d, View btn) {
		if (d != null)
			d.dismiss();
	}

	private static void submitRename(BaseKickitoutActivity ac, OnStringChangeListener listener, EditText first, EditText last,
			Dialog d, View btn) {
		GUITools.playButtonAnim(ac, btn);
		try {
			// Both names are joined with a comma into one string before they reach the listener.
			listener.onChangeString(first.getText().toString() + "," + last.getText().toString());
			if (d != null)
				d.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress dialog: " + z.getLocalizedMessage());
		}
	}

	/**
	 * Rounded game quality at the target position, higher first. For example, 71.6 and 68.2 round
	 * to 72 and 68, so the first player sorts ahead.
	 */
	private static int compareGameQuality(BaseKickitoutActivity ac, Vector2 target, Player p1, Player p2) {
		int gq1 = 0;
		gq1 += Math.round(PlayerQCalculator.calculatePlayerGameQuality(ac, p1, target));
		int gq2 = 0;
		gq2 += Math.round(PlayerQCalculator.calculatePlayerGameQuality(ac, p2, target));
		return gq2 - gq1;
	}

	/**
	 * Ascending index in PLAYER_POSITIONS. Unknown positions get -1 and come first.
	 */
	private static int comparePosition(Player p1, Player p2) {
		String[] positions = Settings.PLAYER_POSITIONS;
		return Arrays.asList(positions).indexOf(p1.getPlayerPosition()) - Arrays.asList(positions).indexOf(p2.getPlayerPosition());
	}

	private static void startOverAndDismiss(BaseKickitoutActivity ac, Dialog finalDlg) {
		try {
			// startOver runs before the dialog closes; a failure in either is logged.
			ac.startOver();
			finalDlg.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress searchDialog: " + z.getLocalizedMessage());
		}
	}

	private static void dismissScoutSearch(KioDialog dlg, View v) {
		try {
			dlg.dismiss();
		} catch (Exception e) {
		}
	}

	private static void dismissScoutList(KioDialog dlg, View v) {
		if (dlg != null)
			dlg.dismiss();
	}

	private static void dismissScoutOffer(KioDialog dlgScoutOffer, View v) {
		dlgScoutOffer.dismiss();
	}

	private static void openForeignPlayer(KioDialog dlgScoutList, BaseKickitoutActivity a, View row) {
		if (dlgScoutList != null)
			dlgScoutList.dismiss();
		// The row's tag holds the Player. Its id and auction factor go to the detail screen in
		// foreign-player mode.
		Player p = (Player) row.getTag(R.id.TAGKEY_PLAYER);
		Intent playerDetailIntent = new Intent(a, PlayerDetailActivity.class);
		playerDetailIntent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
		playerDetailIntent.putExtra("playerId", p.getId());
		playerDetailIntent.putExtra("playerAuctionFactor", p.getAuctionFactor());
		a.startActivity(playerDetailIntent);
	}

	private static void setOffers(TransferListAdapter tla, List mpt) {
		// inject transferlist
		tla.setMasterTransferlistPart(mpt);
	}

	private static void loadScoutOffers(BaseKickitoutActivity a, InventoryEntity entity, final TransferListAdapter tla) {
		// get offers from server
		final List mpt = a.getScoutOffers(entity.getId());

		// apply on UI thread
		a.runOnUiThread(() -> setOffers(tla, mpt));
	}

	private static void onSecretaryClicked(BaseKickitoutActivity ac, Dialog tutorialDialog, View btn) {
		GUITools.playButtonAnim(ac, btn);
		try {
			// The dialog closes before the tutorial advances; a failure is logged.
			tutorialDialog.dismiss();
			ac.getTutorialManager().doTutorialProgress();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress tutorialDialog: " + z.getLocalizedMessage());
		}
	}

	private static void dismissStartScenario(KioDialog dialog, View v) {
		if (dialog != null)
			dialog.dismiss();
	}
}
