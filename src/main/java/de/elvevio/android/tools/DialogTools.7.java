package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.ParticleView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * These are static helpers that build, style, fade in and show KioDialog instances. Each helper
 * reports its result only through the listener it is given.
 */
public class DialogTools {
    /**
     * Every dialog here is built with this theme, read at construction time. It should be assigned
     * before the first show call.
     */
    public static int DLG_THEME;

    public static void showRenameDialog(final BaseKickitoutActivity activity, final OnStringChangeListener listener) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_edittext_okcancel);
        // Tapping outside closes the dialog without calling the listener, just like Cancel.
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

            // The listener runs before dismiss. If it throws, the warning is logged and the dialog
            // stays open with the entered text.
            public void onClick(View v) {
                GUITools.playButtonAnim(activity, v);
                try {
                    // The text is handed over as typed, with no trimming, and an empty entry is
                    // passed on too.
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
        // A failure to show is swallowed. The caller gets no signal, and the listener is never
        // invoked.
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
        btn.setOnClickListener(v -> _lambda$showRenamePlayerDialog$45(dialog, v));

        btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(btn, activity.getAssets());
        btn.setOnClickListener(v -> _lambda$showRenamePlayerDialog$46(activity, listener, lname, fname, dialog, v));
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * This opens a text entry prefilled with the current slot name and passes the confirmed text
     * to the listener.
     */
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
        // This limits entry to 10 characters. It is set after setText, so a longer preset name is
        // kept in full until the user edits it.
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

    /**
     * This shows the player's own squad as replacement candidates, sortable by best fit to pPos or
     * by position. A tapped row is reported to the listener and then the dialog closes.
     */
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
        // An iterator is used so that removing entries during the loop does not throw
        // ConcurrentModificationException. Only the copy is pruned, never the cached list.
        Iterator<Player> it = myplayers.iterator();
        while (it.hasNext()) {
            Player p = it.next();
            if (p.getId() == pId || p.getCurrentTransferFee() > 0) {
                it.remove();
            }
        }

        final PlayerListAdapter a = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, myplayers);
        Comparator<Player> cPlayer = (o1, o2) -> _lambda$showReplacePlayerDialog$47(activity, pPos, o1, o2);
        Comparator<Player> cPos = (o1, o2) -> _lambda$showReplacePlayerDialog$48(o1, o2);
        final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.order);
        ResourceStringsAdapter adapter1 = new ResourceStringsAdapter(activity, 0);
        // Array order must match spinner positions: index 0 is best fit and index 1 is positions,
        // which the setSelection calls below rely on.
        final int[] stringIds = new int[]{R.string.order_by_bestfit, R.string.order_by_positions};
        adapter1.setStringIds(stringIds);
        spinner.setAdapter(adapter1);
        adapter1.notifyDataSetChanged();

        String defaultSort = activity.getDefaultSort(activity.getSharedPreferences("KickItOutPrefs", 0));
        // Only "pos" (in any case) selects position order. Null, "best" or any other stored value
        // falls back to best fit.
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
            // The spinner choice is matched by string id, not index. The saved values "best" and
            // "pos" must stay in step with the check on the stored default sort.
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
        // A positive id shows the player being replaced. Zero or below hides the row with
        // INVISIBLE, which keeps its layout space.
        if (pId > 0) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(pId);
            a.fillPlayerIntoListrow(v, p, pPos);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
        a.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row's player id is unboxed from the view tag, so a row without that tag
                // throws here. It is passed as the listener's id argument, while position is
                // always 0.
                int tag = (Integer) v.getTag(R.id.TAGKEY_PLAYER);
                listener.onItemClick(lv, v, 0, tag);
                // Dismissal only happens after the listener returns, so an exception from the
                // listener leaves the dialog open.
                dialog.dismiss();
            }
        });
        View close = dialog.findViewById(R.id.close);
        // Any exception from dismissing is ignored, so a close tap never propagates an error.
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

    /**
     * This shows a single-button message dialog with either a string resource or literal text.
     */
    public static void showRewardDialog(final Activity activity, int messageid, String message) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_tutorial);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);
        // A positive resource id takes precedence. With 0 or below, the given message string is
        // shown instead.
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

    /**
     * This shows a success message for the given scenario number, with confetti in the team's two
     * colours.
     */
    public static void showScenarioSuccessDialog(final BaseKickitoutActivity activity, int number) {
        final Dialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_scenario_success);
        dialog.setCanceledOnTouchOutside(true);

        ParticleView pv = (ParticleView) dialog.findViewById(R.id.particles);

        // confetti in the team colours, fully opaque
        int color1 = new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000;
        // Setting the top byte to 0xFF overrides any stored alpha. For example, 0x00336699 becomes
        // 0xFF336699.
        int color2 = new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000;
        pv.setColor1(color1);
        pv.setColor2(color2);

        // The colours are set first, so they are already in place when the confetti starts.
        pv.confetti();

        TextView tv = (TextView) dialog.findViewById(R.id.text);
        GUITools.setTypefaceRegular(tv, activity.getAssets());
        // Every "$n" in the resource text is replaced. For example, number 3 turns "$n" into "3".
        String text = activity.getString(R.string.scenario_success).replace("$n", Integer.toString(number));
        tv.setText(text);

        View root = dialog.findViewById(R.id.layout_root);

        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        root.startAnimation(anim);

        Button btn = (Button) dialog.findViewById(R.id.ButtonOkay);
        btn.setOnClickListener(activity.createAnimatedClickListener(() -> _lambda$showScenarioSuccessDialog$26(activity, dialog)));

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

}
