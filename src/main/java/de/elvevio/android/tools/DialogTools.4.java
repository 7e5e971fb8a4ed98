package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that build and show the game's dialogs and toasts. Every dialog is a new
 * KioDialog created with DLG_THEME, so nothing is reused between calls.
 */
public class DialogTools {

	/**
	 * Holds only the player created by the most recent emblem dialog that had sound on. Each such
	 * dialog overwrites it.
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * Read each time a dialog is constructed, so assigning it affects only dialogs created
	 * afterwards.
	 */
	public static int DLG_THEME;

	/**
	 * Country picker dialog. The save handler receives the spinner, listener, activity and dialog
	 * so it can read the selection and report it.
	 */
	public static void showCountryChangeDialog(final Activity activity, final OnStringChangeListener listener) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);

		dialog.setContentView(R.layout.dlg_relocation);

		// Must come after setContentView, since the views have to exist before their typeface can
		// be set.
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		
		final SmallFBSpinner spinnerCountry = (SmallFBSpinner) dialog.findViewById(R.id.spinnerCountry);
		spinnerCountry.setAdapter(new CountryImageViewAdapter(activity,
                android.R.layout.simple_spinner_item));
		
		final Button buttonSaveCountry = (Button) dialog.findViewById(R.id.ButtonSaveCountry);
		
		buttonSaveCountry.setOnClickListener(v -> _lambda$showCountryChangeDialog$3(spinnerCountry, listener, activity, dialog, v));

		GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

		dialog.show();
	}

	/**
	 * Credits dialog with confetti in the team's two colours. Tapping outside closes it.
	 */
	public static void showCreditsDialog(final BaseKickitoutActivity activity) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_credits);
		dialog.setCanceledOnTouchOutside(true);
		final ParticleView particleView = (ParticleView) dialog.findViewById(R.id.particles);
		// OR-ing with 0xFF000000 forces the top byte to FF so the colour is fully opaque. For
		// example, 0x00336699 becomes 0xFF336699.
		particleView.setColor1(new RGB(activity.getTeam().get("color1")).toInt() | 0xFF000000);
		particleView.setColor2(new RGB(activity.getTeam().get("color2")).toInt() | 0xFF000000);
		particleView.confetti();
		
		GUITools.setTypefaceBoard((TextView) dialog.findViewById(R.id.title),activity.getAssets());
		

	    final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
	    
		// The dismiss runs through the activity's animated click listener.
		buttonOkay.setOnClickListener(activity.createAnimatedClickListener(() -> _lambda$showCreditsDialog$11(dialog)));
		
		dialog.show();
	}

	public static void showDialog(final Activity activity, int text, int icon) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_text_and_icon);
		dialog.setCanceledOnTouchOutside(true);
		final TextView textView = (TextView) dialog.findViewById(R.id.text);
		textView.setText(activity.getString(text));
		GUITools.setTypefaceRegular(textView,activity.getAssets());

		final ImageView imageView = (ImageView) dialog.findViewById(R.id.dialogIcon);
		// An icon id of 0 means no icon. GONE removes the image from the layout, so it takes no
		// space.
		imageView.setVisibility(icon==0 ? View.GONE : View.VISIBLE);
		if (icon!=0) imageView.setImageResource(icon);

		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		final Button buttonOkay = (Button) dialog.findViewById(R.id.ButtonOkay);
		GUITools.setTypeface(buttonOkay, activity.getAssets());
		buttonOkay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				// An exception from dismiss is logged as a warning instead of propagating out of
				// the click.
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
                // The dialog closes first and then the optional listener runs, receiving the OK
                // button as its view. A null listener just closes the dialog.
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

    public static void showDialog(final Activity activity, String text, int icon,
            final View.OnClickListener onOKClickListener) {
    	final Dialog dialog = new KioDialog(activity,DLG_THEME);
    	dialog.setContentView(R.layout.dlg_text_and_icon);
    	dialog.setCanceledOnTouchOutside(true);
    	final TextView textView = (TextView) dialog.findViewById(R.id.text);
    	// The text is parsed as HTML, so a literal "<" or "&" in it must be escaped.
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
	 * String.replace substitutes every "$1" with wildcard1 in decimal and every "$2" with
	 * wildcard2. For example, "$1 goals against $2" with 3 and "Lions" gives "3 goals against
	 * Lions". A null wildcard2 makes replace throw a NullPointerException.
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
		buttonOkay.setOnClickListener(v -> _lambda$showDialogWithWildcard$10(activity, dialog, v));

		try {
			dialog.show();
		} catch (Exception e) {
			// ignored when the dialog can no longer be shown
		}
	}

    /**
     * Shows the emblem with a scale-up animation, team-coloured fireworks and optional sound. The
     * theme argument goes to the emblem itself; the dialog still uses DLG_THEME. autoCloseDialog
     * is called only after show().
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
        // Same opaque-alpha forcing as in the credits dialog.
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
		// Sound plays only when the activity reports withSound(). The player is stored in the
		// static field.
		if (activity.withSound()) {
			mediaPlayer = MediaPlayer.create(activity, R.raw.success);
			mediaPlayer.start();
		}

        dialog.show();
        autoCloseDialog(activity, dialog, rootView);
    }

	/**
	 * Offers main menu, quit and close buttons. The two listeners are handed to the matching
	 * button handlers together with the dialog.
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
		buttonMainMenu.setOnClickListener(v -> _lambda$showExitDialog$0(activity, mainMenuListener, dialog, v));
		final Button buttonDismiss = (Button) dialog.findViewById(R.id.ButtonDismiss);
		GUITools.setTypeface(buttonDismiss, activity.getAssets());
		buttonDismiss.setOnClickListener(v -> _lambda$showExitDialog$1(activity, quitListener, dialog, v));
		dialog.findViewById(R.id.close).setOnClickListener(v -> _lambda$showExitDialog$2(activity, dialog, v));

		dialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		dialog.show();
	}

	/**
	 * Uses a ParticleView as the toast's view. Any exception, including from the sound, is logged
	 * and not rethrown.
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

			if (activity.withSound()) {
				// Unlike the emblem dialog, this player is kept only in a local variable.
				MediaPlayer mp = MediaPlayer.create(activity, R.raw.success);
				mp.start();
			}

		} catch (Exception e) {
			Log.w("KiO", "could not show fireworks toast, exception ", e);
		}
	}

	public static void showFormationTrainingToast(final BaseKickitoutActivity activity,
												  int formationTraining, String formationName) {
		try {
			// Inflated without a parent because a toast view is not attached to the activity's
			// hierarchy.
			final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(layout);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			// %d%% prints the number followed by a literal percent sign. For example, "4-4-2" and
			// 75 gives "4-4-2 → 75%".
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
	 * Shows "reallyInvite" with every "$n" replaced by the team's name. Yes dismisses the dialog
	 * and then passes the team id to the callback; No only dismisses.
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
	 * Shows the icon only; the text view is hidden.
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
	 * Same as the four-argument form with a null itemName.
	 */
	public static void showInfoToast(final BaseKickitoutActivity activity,
									 String message, String itemSubtype) {
		showInfoToast(activity, message, itemSubtype, null);
	}

	/**
	 * If itemSubtype is null or empty, the image is hidden. Otherwise an inventory map is built
	 * just for display: itemSubtype goes under "pet" and "name", itemName under "subtype", the
	 * options are "0", count is "1" and id is "0". InventoryItemVisualizer renders the icon from
	 * it.
	 */
	public static void showInfoToast(final BaseKickitoutActivity activity, String message,
								     String itemSubtype, String itemName) {
		try {
			final View layout = activity.getLayoutInflater().inflate(R.layout.toast_info, null);
			final TextView text = (TextView) layout.findViewById(R.id.text);
			GUITools.setTypefaceRegular(text,activity.getAssets());
			GUITools.scaleViewAndChildren(text);
			final ImageView image = (ImageView) layout.findViewById(R.id.image);
			if (TextUtils.isEmpty(itemSubtype))
				image.setVisibility(View.GONE);
			else {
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

			// Must stay after fillWithInventoryEntity, which is also given this TextView. Setting
			// the text here makes the message the final content.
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
	 * Dialog layout depends on the entity type. "Building Site" gets dlg_buildingsite and
	 * everything else gets dlg_inventory_detail. Optional buttons are null-checked because not
	 * every layout has them. The returned Runnable re-fills the views, so callers can run it again
	 * after the inventory changes.
	 */
	public static Runnable showInventoryDetailDialog(
			final BaseKickitoutActivity activity,
			final InventoryEntity entity, final InventoryEntityUseListener l) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(
				entity.getPhysicalEntityType().equals("Building Site") ? R.layout.dlg_buildingsite : R.layout.dlg_inventory_detail);
		dialog.setCanceledOnTouchOutside(true);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		final TextView textViewSubject = (TextView) dialog.findViewById(R.id.subject);
		final ImageView imageViewInventory = (ImageView) dialog.findViewById(R.id.ImageViewInventory);
		final TextView textViewText = (TextView) dialog.findViewById(R.id.text);
		final View buttonRecycle = dialog.findViewById(R.id.ButtonRecycle);
		// Shown only when the recycling cash for this type and subtype is above 0. For 0 or less
		// it is hidden and gets no listener.
		if (buttonRecycle != null) {
			int cash = Settings.findRecyclingCashForPet(entity.getPhysicalEntityType(), entity.getSubtype());
			buttonRecycle.setVisibility(cash>0 ? View.VISIBLE : View.GONE);
			if (cash>0)
				buttonRecycle.setOnClickListener(activity.createAnimatedClickListener(new RecycleRunnable(activity, entity, dialog)));
		}

		if (dialog.findViewById(R.id.ButtonDonate) != null) {
			if (Settings.mayDonatePet(entity.getPhysicalEntityType())) {
				dialog.findViewById(R.id.ButtonDonate).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.ButtonDonate).setOnClickListener(
						activity.createAnimatedClickListener(() -> _lambda$showInventoryDetailDialog$6(dialog, activity, entity)));
			} else {
				dialog.findViewById(R.id.ButtonDonate).setVisibility(View.GONE);
			}
		}

		dialog.findViewById(R.id.close).setOnClickListener(v -> _lambda$showInventoryDetailDialog$7(dialog, v));

		final FBSpinner spinner = (FBSpinner) dialog.findViewById(R.id.spinnerPosition);

		final View buttonUse = dialog.findViewById(R.id.ButtonUse);
		if (buttonUse != null) {
			buttonUse.setOnClickListener(v -> _lambda$showInventoryDetailDialog$8(l, entity, dialog, v));
			if (buttonUse instanceof TextView)
				GUITools.setTypeface((TextView) buttonUse, activity.getAssets());
		}
		GUITools.setTypefaceRegular(textViewSubject,activity.getAssets());
		GUITools.setTypefaceRegular(textViewText,activity.getAssets());

		// Only the id is captured. The refresh runnable works from this id, not from the entity
		// object passed in.
		final int entityId = entity.getId();

		final View buttonAccelerateCash = dialog.findViewById(R.id.ButtonAccelerateWithCash);

		final Runnable refreshState = () -> _lambda$showInventoryDetailDialog$9(entityId, dialog, activity, textViewSubject,
				imageViewInventory, textViewText, buttonUse, spinner, buttonAccelerateCash);

		// Runs once here so the views are filled before show(). The same runnable is returned for
		// later refreshes.
		refreshState.run();

		if (entity.getPhysicalEntityType().equals("Building Site")) {
			// Needs at least 1,000,000 cash. Below that, no listener is attached here.
			if (activity.getTeam().getCash()>=1000000L) {
				buttonAccelerateCash.setOnClickListener(new AnimatedButtonListener(dialog.getContext(),
						new AccelerateBuildingSiteListener(l, entity, null, null)));
			}
			// The cost is derived from the building hours and shown as the button label. The
			// listener is attached only when the inventory holds at least that many "ICU" entries.
			// The cost string is passed to the listener, while the cash variant passes null.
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
	 * A null list returns without showing anything. An empty list still shows the dialog, with the
	 * no-league hint visible.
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

		
		// Exceptions from dismiss are discarded silently here.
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

	/**
	 * The news body is rendered as HTML in a WebView, with the date appended in small print using
	 * the device locale.
	 */
	public static void showKioNewsDialog(final BaseKickitoutActivity activity, KioNews news) {
		final Dialog dialog = new KioDialog(activity,DLG_THEME);
		dialog.setContentView(R.layout.dlg_kionews);
		dialog.setCanceledOnTouchOutside(true);

		final TextView textViewTitle = (TextView) dialog.findViewById(R.id.title);
		textViewTitle.setText(news.getTitle());
		final WebView webViewContent = (WebView) dialog.findViewById(R.id.content);
		String content = news.getContent() + "<br/><small>" + GUITools.formatDate(news.getDate(), activity.getResources().getConfiguration().locale) + "</small>";
		// The content is passed as raw HTML with an empty base URL. Markup in the news content is
		// rendered, not escaped.
		webViewContent.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		GUITools.setTypefaceRegular(textViewTitle,activity.getAssets());

	    GUITools.playRoleInAnim(activity, dialog.findViewById(R.id.layout_bg));

		dialog.show();

        // Marked as read right after show() is called, whether or not the user scrolls through it.
        // For example, id 17 sets "read_news_17" to true.
        activity.setBooleanSetting("read_news_" + news.getId(), true);


	}

}
