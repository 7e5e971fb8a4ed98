package de.elvevio.android.tools;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.MainMenuManager;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.EmblemViewAdapter;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PopupMenuEntry;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.transport.ImageDownloader;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that build the game's dialogs and toasts. DLG_THEME is passed to every KioDialog
 * and must be set before the first dialog is created.
 */
public class DialogTools {
    public static int DLG_THEME;
    private static MediaPlayer mediaPlayer;

    public static void showKitDesignDialog(final BaseKickitoutActivity activity, final OnKitChangeListener useHandler) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_kitdesign);
        GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
        Button ok = dialog.findViewById(R.id.ButtonSaveEmblem);
        GUITools.setTypeface(ok, activity.getAssets());

        int symbol = activity.getTeam().getEmblemType();
        // The emblem type packs two values as form * 100 + symbol, so 305 means form 3 and symbol
        // 5. The save handler rebuilds it the same way, which holds only while symbol stays below
        // 100.
        int form =symbol/100;

        final EmblemViewAdapter emblemAdapter = new EmblemViewAdapter(activity, android.R.layout.simple_spinner_item,activity.getTeam().get("color1"),activity.getTeam().get("color2"), EmblemViewAdapter.Type.PICS,form, activity.getTeam().getStars());
        final SmallFBSpinner spinnerEmblem = (SmallFBSpinner) dialog.findViewById(R.id.spinnerEmblem);
        spinnerEmblem.setAdapter(emblemAdapter);
        spinnerEmblem.setSelection(symbol%100);

        final View saveView = ok;

        final EmblemViewAdapter shapeAdapter = new EmblemViewAdapter(activity, android.R.layout.simple_spinner_item, "white","gray", EmblemViewAdapter.Type.SHAPES,0, activity.getTeam().getStars());
        final SmallFBSpinner spinnerEmblemForm = (SmallFBSpinner) dialog.findViewById(R.id.spinnerEmblemForm);
        spinnerEmblemForm.setAdapter(shapeAdapter);

        spinnerEmblemForm.setSelection(form);
        spinnerEmblemForm.setOnSpinListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emblemAdapter.setShapeType(spinnerEmblemForm.getSelection());
                // Choosing shape 0 also forces the emblem back to index 0.
                if (spinnerEmblemForm.getSelection()==0)
                spinnerEmblem.setSelection(0);
                emblemAdapter.notifyDataSetChanged();
                int si = spinnerEmblem.getSelection();
                // Re-applies the current index after the adapter data changed; the index itself
                // stays the same.
                spinnerEmblem.setSelection(si);
            }
        });

        final SmallFBSpinner colorTopSpinner = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorTop);
        colorTopSpinner.setOnSpinListener(v -> _lambda$showKitDesignDialog$4(emblemAdapter, colorTopSpinner,
                spinnerEmblem, spinnerEmblemForm, v));

        final DressTopViewAdapter topAdapter = new DressTopViewAdapter(activity, android.R.layout.simple_spinner_item);
        colorTopSpinner.setAdapter(topAdapter);
        colorTopSpinner.setSelection(topAdapter.getPosition(activity.getTeam().get("color1")));

        final SmallFBSpinner colorBottomSpinner = (SmallFBSpinner) dialog.findViewById(R.id.spinnerColorBottom);
        colorBottomSpinner.setOnSpinListener(v -> _lambda$showKitDesignDialog$5(emblemAdapter, colorBottomSpinner,
                spinnerEmblem, spinnerEmblemForm, v));

        final DressBottomViewAdapter bottomAdapter = new DressBottomViewAdapter(activity, android.R.layout.simple_spinner_item);
        colorBottomSpinner.setAdapter(bottomAdapter);
        colorBottomSpinner.setSelection(bottomAdapter.getPosition(activity.getTeam().get("color2")));

        saveView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Colors are saved by spinner position into Settings.COLORS, while the spinners
                // were positioned with the adapters' getPosition, so a color round-trips unchanged
                // only if both adapters list colors in Settings.COLORS order. The listener runs
                // before the try, so an exception from it is not caught here.
                useHandler.onChangeKit(Settings.COLORS[colorTopSpinner.getSelection()], Settings.COLORS[colorBottomSpinner.getSelection()],spinnerEmblemForm.getSelection()*100+spinnerEmblem.getSelection());
                try {
                    GUITools.playButtonAnim(activity, v);
                    dialog.dismiss();
                    // Runs inside the try, so a failure here is only logged and the kit change
                    // already passed to the listener stands.
                    ImageDownloader.purgeEmblemImage(activity.getTeam().getId());
                }catch (Exception e) {
                    Log.w("DialogTools", "Exception during kitdesign searchDialog: "+e.getLocalizedMessage());
                }            }
        });
        // The entry animation is started before show so it plays as the dialog appears.
        GUITools.playRoleInAnim(activity,dialog.findViewById(R.id.layout_bg));
        dialog.show();
    }

    public static boolean showLastDayOfSeasonNextDayDialog(final BaseKickitoutActivity activity, final Runnable onConfirm) {
        // The dialog only appears when the team's current day is the last day of the season.
        if (!(KngCalendar.getInstance().isLastDayOfSeason(activity.getTeam().getDay())))
            return false;
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_next_day);
        View btnOkay = dialog.findViewById(R.id.ButtonOkay);
        btnOkay.setOnClickListener(
                view -> _lambda$showLastDayOfSeasonNextDayDialog$18(dialog, onConfirm, view));
        dialog.show();
        return false;
    }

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
        // $p is replaced by the prestige still missing and $l by the next level, so with level 4
        // the text names level 5.
        level += "<br>" + activity.getString(R.string.level_info).replace("$p",
                Integer.toString(activity.getTeam().calcPrestigeUntilNextLevel()))
                .replace("$l", Integer.toString(activity.getTeam().calcLevel() + 1));

        tv.setText(Html.fromHtml(level));

        ProgressBar pb = (ProgressBar) dialog
                .findViewById(R.id.LevelupProgress);
        // The value is read as a percentage of the max of 100 set next.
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

    public static void showLevelUpDialog(final BaseKickitoutActivity activity, int level) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_level_up);
        dialog.setCanceledOnTouchOutside(true);

        // confetti in the team colors
        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);
        // OR-ing in 0xff000000 makes the color fully opaque whatever the top byte of toInt() was,
        // e.g. 0x336699 becomes 0xff336699.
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
        // Dialog.show can throw when the activity is no longer in a state to host a window; the
        // failure is ignored.
        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }
        if (activity.withSound()) {
            // The player is kept in a static field, and each sounded level-up replaces the
            // previous reference.
            mediaPlayer = MediaPlayer.create(activity, R.raw.success);
            mediaPlayer.start();
        }
    }

    public static void showLoginDialog(final BaseKickitoutActivity activity) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_login);
        dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        Button buttonLogin = dialog.findViewById(R.id.ButtonLogin);
        buttonLogin.setOnClickListener(new AnimatedButtonListener(activity,
                view -> _lambda$showLoginDialog$14(dialog, activity, view)));
        Button buttonSend = dialog.findViewById(R.id.ButtonSend);
        buttonSend.setOnClickListener(new AnimatedButtonListener(activity,
                view -> _lambda$showLoginDialog$15(dialog, activity, view)));

        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }
    }

    public static void showMainMenuPopup(final BaseKickitoutActivity activity) {

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_popupmenu);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.findViewById(R.id.layout_root);
        // The menu scales in from the lower right only on MainMenuActivity with
        // TOP_CORNER_NAVIGATION off; everywhere else it comes from the top right.
        root.startAnimation(AnimationUtils.loadAnimation(activity, (activity instanceof MainMenuActivity && !activity.getBooleanSetting("TOP_CORNER_NAVIGATION"))?R.anim.scale_in_from_lower_right:R.anim.scale_in_from_top_right));

        TextView headerView = (TextView) dialog.findViewById(R.id.TextViewMainMenuHeader);
        dialog.findViewById(R.id.close).setOnClickListener(v ->_lambda$showMainMenuPopup$28(activity,root,dialog, v));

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
            // Each icon is decoded at 72 x 72, choosing the disabled icon when the entry's target
            // is not available.
            button1.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(activity.getResources(), isMenuItemAvailable(activity, pme.getActivityClass(), pme.getExtra())? pme.getIconId():pme.getDisabledIconId(), 72, 72));
            button1.setOnClickListener(new PopupIconClickListener(dialog, mHandler, activity, pme.getActivityClass()));
            currentRow.addView(iconView);

            // Four icons per row. A full row is added right away, and the loop stops after six
            // full rows, so at most 24 entries are shown and any later ones are dropped.
            if (++current >=4 ) {
                popupTable.addView(currentRow);
                currentRow = new TableRow(popupTable.getContext());
                current =0;
                if (++lines > 5)
                    break;
            }
        }
        // Adds the last, partly filled row; with 10 entries that is a row of 2 after two rows of
        // 4. When the entry count is a multiple of 4 below 24, this adds an empty row. After a
        // break, lines is 6 and the row created at the break is skipped.
        if (lines <= 5)
            popupTable.addView(currentRow);

        try {
            dialog.show();
        } catch (Exception e) {
            // don't worry about it=)
        }    }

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
                        // Activation runs in the background, and the dialog closes at once without
                        // waiting for it to finish.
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

        // The Handler is bound to the calling thread's looper, so this must be called from a
        // thread that has one, normally the UI thread.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                int p = pb.getProgress();
                pb.setProgress(p + 1);
                // Progress is read before it is incremented, so the dialog is dismissed on the
                // 11th tick, about 11 seconds after show; that last setProgress(11) is above the
                // max of 10. Ticks keep running even after the Use button has already dismissed
                // the dialog.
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

    public static void showMessage(final BaseKickitoutActivity activity, final TeamMessage tm) {
        // Championship and tournament messages carry comma-separated fields: id, an ignored field,
        // type id, duration in days, and an optional icon. For "12,x,3,7,cup", duration is 7 and
        // icon is "cup"; without the fifth field the id is used as the icon.
        if ("TOURNAMENT_WINNER".equalsIgnoreCase(tm.get("subject").trim()) || tm.get("subject").trim().contains("$en:CHAMPIONSHIP")) {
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

            // Long.parseLong throws NumberFormatException if the fourth field is not a plain
            // number.
            showTrophyDialog(activity, 0, GUITools.getLocalizedMessageBody(activity, tm.get("subject"), tm.get("message")), activity.getTrophyDrawable(icon), Long.parseLong(durationDays));
        } else
        if ("PACK_PURCHASED".equals(tm.get("subject"))) {
            TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(',');
            split.setString(tm.get("message"));
            int packTypeId = Integer.valueOf(split.next());
            // Only the text up to the next comma is taken, so "3,hello,world" gives pack type 3
            // and the message "hello".
            String eventMessage = split.next();
            showPackOpenedDialog(activity, packTypeId, eventMessage);
            // The event is queued right after the dialog is shown, not when it is closed.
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

    public static void showMoraleToast(final BaseKickitoutActivity activity, int morale, String reason) {

            try {
                LayoutInflater li = activity.getLayoutInflater();
                View view;
                TextView moraleView;
                TextView reasonView;
                view = li.inflate(R.layout.toast_morale, null);
                GUITools.setTypefaceByTag(view);
                moraleView = (TextView) view.findViewById(R.id.text);
                // Only negative values turn red; zero keeps the layout's color.
                if (morale<0)
                    moraleView.setTextColor(GUITools.KIO_RED_INT);
                // The sign is always printed: 5 gives "+5", -3 gives "-3", 0 gives "+0".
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

    public static void showNewItemWithSubtypeToast(final BaseKickitoutActivity activity, String name, String subtype, String count) {
            Log.i("KiO", "new item: "+name +", subtype"+subtype);
            try {
                LayoutInflater li = activity.getLayoutInflater();
                View view = li.inflate(R.layout.toast_newitem, null);
                GUITools.scaleViewAndChildren(view);
                TextView tv = (TextView) view.findViewById(R.id.count);
                GUITools.setTypeface(tv, activity.getAssets());
                ImageView iv = (ImageView) view.findViewById(R.id.image);

                // A stand-alone entity with zeroed options and count 1 lets the inventory
                // visualizer draw the new item's image.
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

                // The count is set after the visualizer runs so this value is the one displayed.
                // It is hidden only for exactly "1"; "3" or "01" stays visible.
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

    public static void showNewPlayerDialog(final BaseKickitoutActivity activity, int playerId) {

        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_newplayer);
        // Touching outside closes the dialog, which stays possible even when the player is not
        // cached.
        dialog.setCanceledOnTouchOutside(true);

        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);
        pv.setColor1(0xff000000 | new RGB(activity.getTeam().get("color1")).toInt());
        pv.setColor2(0xff000000 | new RGB(activity.getTeam().get("color2")).toInt());
        pv.confetti();
        // The confetti uses the team colors set above.
        pv.setLifetime(20000);
        pv.setRandomStartV(80);

        View root = dialog.findViewById(R.id.layout_root);
        GUITools.setTypefaceByTag(root);
        Animation a = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in );

        root.startAnimation(a);

        // The player is looked up only in the cache. If it is missing, the dialog still appears
        // but close and to_player get no handlers, and only a touch outside closes it.
        Player p = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
        if (p!=null) {
            PlayerViewProvider pvp = new PlayerViewProvider(activity, activity.getTeam(), p, new Handler(), false);
            pvp.fillView(root);

            dialog.findViewById(R.id.close).setOnClickListener(v -> _lambda$showNewPlayerDialog$29(dialog, v));

            View to_player = dialog.findViewById(R.id.to_player);
            to_player.setOnClickListener(v -> _lambda$showNewPlayerDialog$30(activity, p, dialog, v));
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

                // A player missing from the cache makes p null, which throws on the next line and
                // ends in the catch below, so no toast appears.
                Player p = MyPlayersHolder.getInstance().findCachedPlayer(oldPlayerId);
                Bitmap bmp;
                // A goalkeeper is drawn with the two team colors swapped.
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

}
