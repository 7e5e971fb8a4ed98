/*
 * Lists the team's messages, filtered either by a tag taken from one of eight filter buttons or,
 * for the time filter, by a sent-date range chosen with date dialogs. update fetches messages from
 * MessagesHolder. updateUI rebuilds the visible list with the current filter. deleteAllMessages
 * removes on the server every message that filter matches. tagFilter, filterFrom and filterTo are
 * shared by the rendering and deletion paths, so both pick the same messages.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;

import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends BaseKickitoutActivity {
    /**
     * An empty immutable list until the first successful update. A failed load keeps whatever list
     * was loaded before.
     */
    private List<TeamMessage> messages = Collections.emptyList();
    private ViewGroup container;
    /**
     * Null means no filter. Otherwise it holds the tag of the selected filter button.
     */
    private String tagFilter;
    /**
     * filterFrom stays null until the from-date picker is opened. filterTo starts at the moment
     * the activity object is created.
     */
    private Date filterFrom = null;
    private Date filterTo = new Date();
    /**
     * Each button's view tag is used as the filter string, and onClickedFilterButton keeps at most
     * one of these buttons selected.
     */
    private static final int[] MESSAGEFILTER_BUTTON_RESIDS = new int[] {
            R.id.messagefilter_challenge,
            R.id.messagefilter_crystal_ball,
            R.id.messagefilter_offer,
            R.id.messagefilter_scout,
            R.id.messagefilter_tournament,
            R.id.messagefilter_transfer,
            R.id.messagefilter_insight,
            R.id.messagefilter_time,
    };

    public MessagesActivity() {
        tagFilter = null;
    }

    @SuppressLint("NewApi")
    private void chooseMessagesFilterFrom() {
        // A missing start date defaults to today. The hour, minute and second fields are zeroed,
        // and c.set(year, month, day) leaves them zeroed, so the chosen day starts at midnight.
        if (filterFrom == null) {
            filterFrom = new Date();
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(filterFrom);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        DatePickerDialog dialog = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                c.set(year, monthOfYear, dayOfMonth);
                filterFrom = c.getTime();
                updateUI();
            }

        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @SuppressLint("NewApi")
    private void chooseMessagesFilterTo() {
        // Unlike the from picker, this keeps filterTo's time of day. If filterTo was 14:30 and
        // another day is picked, the new bound is that day at 14:30.
        final Calendar c = Calendar.getInstance();
        c.setTime(filterTo);

        DatePickerDialog dialog = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                c.set(year, monthOfYear, dayOfMonth);
                filterTo = c.getTime();
                updateUI();
            }

        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * mass-delete messages
     */
    @SuppressLint("UseSparseArrays")
    private void deleteAllMessages() {
        executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Ids are collected first with the same predicate as updateUI, then deleted one by
                // one. A ConnectivityException for one id is ignored and the loop moves on to the
                // next. Afterwards the holder cache is reset and update reloads from scratch,
                // still on the background thread.
                List<Long> ids = new ArrayList<>();
                Log.d("KiO", "deleting all messages (for tag)");
                for (TeamMessage msg : messages) {
                    // Under the "time" filter, a message also passes if its tags contain "time",
                    // whatever its date.
                    if (tagFilter == null ||
                            msg.getTags().contains(tagFilter) ||
                            ("time".equalsIgnoreCase(tagFilter) &&
                                    Tools.fitsFromTo(msg.getSentDate(), filterFrom, filterTo))
                    ) {
                        ids.add(msg.getId());
                    }
                }
                for (long id : ids) {
                    try {
                        EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), id);
                    } catch (ConnectivityException e) {
                    }
                }
                MessagesHolder.getInstance().reset();
                update();
            }
        });

    }

    public void onClickedFilterButton(View button) {
        // Clicking the selected button again clears the filter and deselects it. If it was the
        // time button, the date box is hidden as well.
        if (button.isSelected()) {
            tagFilter = null;
            button.setSelected(false);
            if (button.getId() == R.id.messagefilter_time)
                vanishView(R.id.messages_time_filter_box);
        } else {
            // Only the time button opens the date box, with a roll-down animation; choosing any
            // other filter hides it.
            if (button.getId() == R.id.messagefilter_time) {
                showView(R.id.messages_time_filter_box);
                findViewById(R.id.messages_time_filter_box).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rolldown));
            } else {
                vanishView(R.id.messages_time_filter_box);
            }
            // Every filter button is deselected before the clicked one is selected, so at most one
            // stays selected.
            for (int resid : MESSAGEFILTER_BUTTON_RESIDS) {
                View b = findViewById(resid);
                b.setSelected(false);
            }
            tagFilter = (String) button.getTag();
            button.setSelected(true);
        }
        updateUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        container = (ViewGroup) findViewById(R.id.container);

        // Mass deletion runs only after the yes/no dialog is confirmed.
        findViewById(R.id.ButtonDeleteAll).setOnClickListener(createAnimatedClickListener(() -> {
            DialogTools.showYesNoDialog(MessagesActivity.this,
                    getString(R.string.delete_all_messages_sure),
                    view -> deleteAllMessages(), null);
        }));

        for (int resid : MESSAGEFILTER_BUTTON_RESIDS) {
            bindButton(resid, this::onClickedFilterButton);
        }
    }

    @Override
    protected void onNotificationMessage(Message message) {
        // A NEW_MESSAGE event reloads the list asynchronously. Every other message goes to
        // NotificationHandler rather than to the base class.
        if (message.what == EventType.NEW_MESSAGE) {
            updateAsync();
        } else {
            NotificationHandler.handleNotificationMessage(MessagesActivity.this, message);
        }
    }

    @Override
    protected void update() {
        try {
            // The holder's list is assigned through a raw cast to the TeamMessage list. Offering
            // teams are cached right after loading.
            messages = (List) MessagesHolder.getInstance().get();
            MessagesHolder.getInstance().cacheOfferingTeams();
        } catch (ConnectivityException e) {
            Log.d("KiO", "could not load messages due to exception " + e.getMessage());
        }
        super.update();
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateUI() {
        // The list is rebuilt completely on each call, so a filter change only needs updateUI and
        // no reload.
        container.removeAllViews();
        for (TeamMessage message : messages) {
            if (tagFilter == null ||
                    message.getTags().contains(tagFilter) ||
                    ("time".equalsIgnoreCase(tagFilter) &&
                            Tools.fitsFromTo(message.getSentDate(), filterFrom, filterTo))
            ) {
                TeamMessageViewProvider vp = new TeamMessageViewProvider(MessagesActivity.this, message, true);
                View view = vp.createView(getLayoutInflater());
                container.addView(view);
            }
        }
        // The unread count is reset on every render, whichever filter is active.
        gameState.resetUnreadMessagesCount();

        // Visibility depends on the whole list, not the filtered subset, so the button can show
        // while the filter hides every message.
        findViewById(R.id.ButtonDeleteAll).setVisibility(messages.size() > 0 ? View.VISIBLE : View.GONE);

        final Locale locale = Locale.getDefault();

        fillTextView(R.id.messages_set_from, GUITools.formatDate(filterFrom, locale));
        fillTextView(R.id.messages_set_to, GUITools.formatDate(filterTo, locale));

        final MessagesActivity activity = this;
        // Both date buttons are rebound on every render. A picked date triggers updateUI, which
        // rewrites these labels.
        bindAnimatedButton(R.id.messages_set_from, activity::chooseMessagesFilterFrom);

        bindAnimatedButton(R.id.messages_set_to, activity::chooseMessagesFilterTo);

        super.updateUI();
    }
}
