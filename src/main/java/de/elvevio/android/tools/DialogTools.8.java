package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.adapter.ProspectsAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.storage.ISelectionStorage;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * These are static helpers that build KioDialog windows with DLG_THEME. The theme is read each
 * time a dialog is created and is 0 until it is assigned.
 */
public class DialogTools {
    public static int DLG_THEME;

    /**
     * The scout search edits params in place. Nothing is written back until Go is pressed, and
     * closing the dialog leaves params unchanged.
     */
    public static void showScoutSearchDialog(final BaseKickitoutActivity activity, final PlayerSearchParams params) {
        final KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_transferlist_params);
        // The window flag keeps the keyboard closed when the dialog opens. The hide calls further
        // down repeat that request for the number fields.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText tfMinQ = dlg.findViewById(R.id.qmin);
        final EditText tfMaxQ = dlg.findViewById(R.id.qmax);
        final EditText tfMinAge = dlg.findViewById(R.id.agemin);
        final EditText tfMaxAge = dlg.findViewById(R.id.agemax);
        final EditText tfMinFee = dlg.findViewById(R.id.fee_min);
        final EditText tfMaxFee = dlg.findViewById(R.id.fee_max);
        dlg.findViewById(R.id.countrySelector).setVisibility(View.GONE);

        final FBSpinner spPos = dlg.findViewById(R.id.spinnerPosition);
        // When params.allowAnyPosition is false, the adapter is given one entry fewer than
        // Settings.PLAYER_POSITIONS holds.
        spPos.setAdapter(new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length - (params.allowAnyPosition ? 0 : 1)));
        List<String> asList = Arrays.asList(Settings.PLAYER_POSITIONS);

        spPos.setSelection(asList.indexOf(params.position));

        final FBSpinner spSpecialist = dlg.findViewById(R.id.spinnerSpecialist);
        spSpecialist.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(Settings.SPECIALIST_STRING_RESIDS));
        // A specialist not found in SPECIALIST_SEARCHPARAM gives -1, and the spinner then keeps
        // its default selection.
        int type = Settings.SPECIALIST_SEARCHPARAM.indexOf(params.specialist);
        if (type >= 0)
            spSpecialist.setSelection(type);

        final FBSpinner spProspects = dlg.findViewById(R.id.spinnerProspects);
        spProspects.setAdapter(new ProspectsAdapter(activity, android.R.layout.simple_spinner_item));

        dlg.findViewById(R.id.close).setOnClickListener(v -> _lambda$showScoutSearchDialog$55(dlg, v));


        final ImageButton ib = dlg.findViewById(R.id.buttonFeet);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
                // The dialog is closed before the fields are read. The text views are reached
                // through the captured references.
                dlg.dismiss();

                params.minQ = Integer.valueOf(tfMinQ.getText().toString());
                params.maxQ = Integer.valueOf(tfMaxQ.getText().toString());
                params.minAge = Integer.valueOf(tfMinAge.getText().toString());
                params.maxAge = Integer.valueOf(tfMaxAge.getText().toString());
                params.minFee = GUITools.parseIntSafe(tfMinFee.getText().toString());
                params.maxFee = GUITools.parseIntSafe(tfMaxFee.getText().toString());
                if (params.maxFee == 0)
                    params.maxFee = -1;
                // Each selection is read back by index. Spinner order must match
                // Settings.PLAYER_POSITIONS, and SPECIALIST_SEARCHPARAM must follow the order of
                // SPECIALIST_STRING_RESIDS.
                params.position = Settings.PLAYER_POSITIONS[spPos.getSelection()];
                params.specialist = Settings.SPECIALIST_SEARCHPARAM.get(spSpecialist.getSelection());
                params.plussigns = ((ProspectsAdapter) spProspects.getAdapter()).getPlusSigns(spProspects.getSelection());

                // onSearch runs only after every field of params has been rewritten.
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

        // Each arrow button changes its field by one step, using -1 or +1.
        dlg.findViewById(R.id.qminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMinQ)));
        dlg.findViewById(R.id.qminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMinQ)));
        dlg.findViewById(R.id.qmaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMaxQ)));
        dlg.findViewById(R.id.qmaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMaxQ)));
        dlg.findViewById(R.id.ageminminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMinAge)));
        dlg.findViewById(R.id.ageminplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMinAge)));
        dlg.findViewById(R.id.agemaxminus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(-1, tfMaxAge)));
        dlg.findViewById(R.id.agemaxplus).setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new PlusMinusButtonListener(1, tfMaxAge)));


        final TextWatcher watch = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
                try {
                    int i = Integer.parseInt(s.toString());
                    if (i > 199)
                        i = 199;
                    i = i < 1 ? 1 : i;
                    Integer.toString(i);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }

        };

        // The watcher is attached only after the fields are filled above, so those initial setText
        // calls do not reach it.
        tfMinQ.addTextChangedListener(watch);
        tfMaxQ.addTextChangedListener(watch);
        tfMinAge.addTextChangedListener(watch);
        tfMaxAge.addTextChangedListener(watch);
        dlg.show();
    }

    public static void showScoutsPlayerOfferList(BaseKickitoutActivity activity, final InventoryEntity scoutEntity) {

        KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_scoutlist);
        dlg.findViewById(R.id.close).setOnClickListener(v -> _lambda$showScoutsPlayerOfferList$19(dlg, v));
        ImageView scoutImage = (ImageView) dlg.findViewById(R.id.scout);
        // The scout image is looked up by name, built as "scout_" followed by the entity's
        // subtype.
        scoutImage.setImageDrawable(activity.getBitmapDrawable("scout_" + scoutEntity.getSubtype()));

        ((TextView) dlg.findViewById(R.id.TextViewCash)).setText(GUITools.formatPrice(activity.getTeam().getCash()));
        ((TextView) dlg.findViewById(R.id.TextViewIcu)).setText(GUITools.formatPrice(activity.getIcu()));
        ListView list = (ListView) dlg.findViewById(R.id.ListViewScoutList);

        final TransferListAdapter adapter = new TransferListAdapter(activity, 0, 0, false);
        adapter.setAfterBuyListener(v -> _lambda$showScoutsPlayerOfferList$20(dlg, v));

        adapter.setDetailClickListener(v -> _lambda$showScoutsPlayerOfferList$21(dlg, activity, v));

        list.setAdapter(adapter);

        // The list is shown empty at first. The adapter is filled by the background task while the
        // dialog is already open.
        activity.executeInBackground(() -> _lambda$showScoutsPlayerOfferList$23(activity, scoutEntity, adapter));

        dlg.show();

    }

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
                // Cancel and touching outside close the dialog without calling onSearchTeam. Only
                // OK passes the entered text on, and that text may be empty.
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
        // The text is parsed as HTML. When the subject is not empty, it goes through
        // GUITools.addFontTagHighlight, is bolded and is placed on its own line before the text.
        Spanned text2 = Html.fromHtml((TextUtils.isEmpty(subject) ? "" : "<b>" + GUITools.addFontTagHighlight(subject) + "</b><br>") + text);
        tvText.setText(text2);
        GUITools.setTypefaceRegular(tvText, activity.getAssets());

        Button okay = dialog.findViewById(R.id.ButtonOkay);
        GUITools.setTypeface(okay, activity.getAssets());
        okay.setOnClickListener(view -> _lambda$showSecretaryDialog$49(activity, dialog, view));

        // Any exception from show, such as a window token that is no longer valid, is swallowed,
        // and the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Each slot row offers save, load and remove. Load and remove are shown only when the slot
     * already holds a selection.
     */
    public static KioDialog showSelectionDlg(BaseKickitoutActivity activity, final ISelectionStorage selectionStorage, final android.view.View.OnClickListener selectionClickListener) {
        final KioDialog dlg = new KioDialog(activity, DLG_THEME);
        dlg.setContentView(R.layout.dlg_selection);
        dlg.setCanceledOnTouchOutside(true);
        android.view.View root = dlg.findViewById(R.id.layout_root);
        final ViewGroup container = (ViewGroup) dlg.findViewById(R.id.container);
        boolean hasAlmanac;
        // The number of slots is 16 while a "Tactics Almanac" is in the cached inventory, and 5
        // otherwise.
        final int setups = (hasAlmanac = null != CachedInventory.getInstance().findInventoryEntityByType("Tactics Almanac")) ? 16 : 5;
        if (hasAlmanac)
            ((ImageView) root.findViewById(R.id.almanac)).setVisibility(View.VISIBLE);
        else
            ((ImageView) root.findViewById(R.id.almanac)).setVisibility(View.GONE);

        for (int i = 0; i < setups; i++) {

            android.view.View v = activity.getLayoutInflater().inflate(R.layout.include_selection_slot, null);
            GUITools.setTypefaceByTag(v);
            // All three buttons share one listener. The slot index stored under TAGKEY_ID tells
            // that listener which slot was pressed.
            v.findViewById(R.id.ButtonSaveSelection).setTag(R.id.TAGKEY_ID, i);
            v.findViewById(R.id.ButtonSaveSelection).setOnClickListener(selectionClickListener);

            View loadSelectionButton = v.findViewById(R.id.ButtonLoadSelection);
            loadSelectionButton.setOnClickListener(selectionClickListener);
            loadSelectionButton.setTag(R.id.TAGKEY_ID, i);

            View removeSelectionButton = v.findViewById(R.id.ButtonRemoveSelection);
            removeSelectionButton.setOnClickListener(selectionClickListener);
            removeSelectionButton.setTag(R.id.TAGKEY_ID, i);

            Collection<SelectionInfo> selectInfo = selectionStorage.loadSelectionInfo(i);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the slot
            // holds a saved selection.
            loadSelectionButton.setVisibility(selectInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            removeSelectionButton.setVisibility(selectInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE);

            final TextView tvSelectionVariantName = (TextView) v.findViewById(R.id.selectionVariant);
            final int slotIndex = i;
            // The default slot name is a capital letter counted from 'A' (char 65). Slot 0 is "A",
            // slot 4 is "E" and slot 15 is "P".
            final String slotName = activity.getStringSetting("SETUP_SLOT_" + slotIndex, "" + (char) (65 + i));
            tvSelectionVariantName.setText(" " + slotName + " ");
            if (hasAlmanac) {
                // set colors
                tvSelectionVariantName.setTextColor(
                        GUITools.SELECTION_SLOT_COLORS[slotIndex / (setups / GUITools.SELECTION_SLOT_COLORS.length)]);
            }
            tvSelectionVariantName.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {

                    // The rename dialog starts from the name the slot had when this dialog was
                    // built, without the padding spaces.
                    showRenameSetupSlotDialog(activity, slotName.trim(), new OnStringChangeListener() {
                        @Override
                        public void onChangeString(String s) {
                            if (s != null && s.length() > 0) {
                                // A null or empty name is ignored, and longer names are cut to 10
                                // characters. "Counterattack" becomes "Counteratt".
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
        // Typefaces are applied to the root again after all slot rows have been added.
        GUITools.setTypefaceByTag(root);
        root.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

        try {
            dlg.show();
        } catch (Exception e) {
            // do nothing
        }
        // The dialog is returned even if show failed, so the caller can still dismiss it.
        return dlg;
    }

    /**
     * This shows a short custom toast at the bottom of the screen to confirm that the squad setup
     * was saved.
     */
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
            // A toast that fails to build or show is only logged under "KiO", and the caller
            // carries on.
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
        // When both prices are positive, the regular price wins. When neither is positive, the
        // price text and both currency icons stay as the layout defines them.
        if (item.getPrice() > 0) {
            dialog.findViewById(R.id.icu).setVisibility(View.GONE);
            dialog.findViewById(R.id.kdollar).setVisibility(View.VISIBLE);
            tvPrice.setText(GUITools.formatPrice(item.getPrice()));
        } else if (item.getPriceICU() > 0) {
            dialog.findViewById(R.id.icu).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.kdollar).setVisibility(View.GONE);
            tvPrice.setText(GUITools.formatPrice(item.getPriceICU()));
        }
        // Buying is possible only while the item reports itself as available.
        buybutton.setEnabled(item.isAvailable());
        buybutton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The detail dialog closes first. The purchase then runs behind a progress dialog
                // that shows the waitforserver message.
                dialog.dismiss();
                doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver),
                        () -> activity.buyShopItem(item.getId(), item.getName(), item.getPriceICU()));
            }
        });
        GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));
        dialog.show();
    }

}
