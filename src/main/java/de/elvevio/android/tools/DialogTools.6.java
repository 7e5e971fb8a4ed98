package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.elvevio.android.kickitout.AcademyActivity;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.ScoutListActivity;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.ShopActivity;
import de.elvevio.android.kickitout.StatsActivity;
import de.elvevio.android.kickitout.TrainingActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.OrganizeTournamentController;
import de.elvevio.android.kickitout.ui.PlayerViewProvider;
import de.elvevio.android.kickitout.view.QCircleView;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that build and show the game's dialogs and toasts, all using DLG_THEME.
 */
public class DialogTools {

	/**
	 * Theme passed to every dialog created here.
	 */
	public static int DLG_THEME;
	/**
	 * Last seek bar progress from the transfer list dialog, read when Yes is pressed.
	 */
	private static int seekBarValue = 0;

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
		// The face is shown only for a positive id that resolves to a cached player; otherwise the
		// face view keeps its layout default.
		if (faceId > 0) {
			Player p = MyPlayersHolder.getInstance().findCachedPlayer(faceId);
			if (p != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.face);
				Handler handler = new Handler();
				iv.setTag(R.id.TAGKEY_PLAYER, p.getId());
				// For goalies the two team colours are passed in swapped order.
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
				// The caller's handler runs before the dialog is dismissed, and a failing dismiss
				// is only logged.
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
		// Cancel appears only when there is a handler to skip. INVISIBLE keeps its space in the
		// layout.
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
		// If showing fails, the error is dropped and the dialog does not appear.
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Each check names a different activity class, so at most one branch applies. If the class has
	 * no check here or the item is owned, text stays 0 and no dialog appears.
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

	public static void showOrganizeTournamentDialog(final BaseKickitoutActivity activity,
			final Runnable onStart,
			final List<TeamBuddy> buddies) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_organize_tournament);
		// init runs before updateAsync, so the async update has initialized views to fill.
		final OrganizeTournamentController controller = new OrganizeTournamentController(activity, dialog.findViewById(R.id.layout_root));
		controller.init();
		controller.updateAsync();
		// On finish the dialog closes before onStart runs.
		controller.setOnFinish(new Runnable() {
			public void run() {
				dialog.dismiss();
				onStart.run();
			}
		});
		controller.setOnAddBuddies(new Runnable() {
			public void run() {
				// After buddies are chosen, the invited list is refilled from the controller.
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
		// The pack image is looked up by name from the rating. If no drawable is found, the empty
		// image is used and no rotate animation plays.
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
		// "$n" in the hint text becomes the number of matches played today.
		t.setText(activity.getText(R.string.crazy_programmer_hint).toString().replace("$n", Integer.toString(matchCount)));
		View b = dialog.findViewById(R.id.ButtonOkay);
		b.setOnClickListener(view -> {
			_lambda$showPlayedMatchesTodayHint$56(dialog, view);
		});
		dialog.setCanceledOnTouchOutside(true);
		try {
			dialog.show();
		}
		catch (Exception e) {
			// ignore
		}
	}

	public static void showPlayerChangeToast(BaseKickitoutActivity activity, int playerId, String playerChange) {
		Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		if (player != null) {
			// The text key is "playerchange_" plus the lowercased change, so playerChange must not
			// be null. A player who is not cached shows nothing.
			showPlayerChangeToast(activity, player, activity.getString("playerchange_" + playerChange.toLowerCase()));
		}
	}

	public static void showPlayerChangeToast(BaseKickitoutActivity activity, Player player, String info) {
		if (player == null) return;
		// Every step is inside the try, so any failure only logs and no toast appears.
		try {
			LayoutInflater li = activity.getLayoutInflater();
			View layout = li.inflate(R.layout.toast_info,
					null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			GUITools.setTypeface(text, activity.getAssets());
			GUITools.scaleViewAndChildren(text);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			// For goalies the team colours are swapped, as in the news dialog.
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
			// playerClass must be "superstar" or an entry of PLAYER_CLASSES, because the index is
			// used directly to read the per-class arrays.
			int index = Arrays.asList(Settings.PLAYER_CLASSES).indexOf(playerClass);
			int stadiumLevel = Settings.STADIUM_LEVEL_FOR_PLAYER_CLASSES[index];
			Resources res = context.getResources();
			String format = res.getString(R.string.playerclass_info);
			// The first class uses its own text.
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

	public static void showPlayerHairdresserDialog(final BaseKickitoutActivity activity, final int playerId, final OnStringChangeListener selectListener) {
		final Dialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_hairdresser);
		dialog.setCanceledOnTouchOutside(true);
		View root = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(root);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(fadeIn);
		ImageView face = (ImageView) dialog.findViewById(R.id.player);
		// The player must be cached, because its name is read without a null check.
		Player player = MyPlayersHolder.getInstance().findCachedPlayer(playerId);
		activity.fillImageViewWithPlayerFaceAsync(face, player);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(activity.getString(R.string.hairdresser) + ": " + player.getName());
		final FlowLayout fl = (FlowLayout) dialog.findViewById(R.id.haircuts);
		// The layout is cleared before the background task adds haircut views.
		fl.removeAllViews();
		activity.executeInBackground(() -> {
			_lambda$showPlayerHairdresserDialog$43(playerId, activity, dialog, fl, selectListener);
		});
		dialog.findViewById(R.id.close).setOnClickListener(view -> {
			_lambda$showPlayerHairdresserDialog$44(dialog, view);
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
		// The caller's face drawable is reused instead of being rendered again.
		iv.setImageDrawable(imageView.getDrawable());
		ImageView iv_health = ((ImageView) root.findViewById(R.id.ImageViewHealthIcon));
		if (iv_health != null) {
			int health = player.getHealth();
			// Health bands are 100 ok, 95 to 99 high, 81 to 94 medium, 30 to 80 critical, and 29
			// or below injury.
			iv_health.setImageResource(
					health == 100 ? R.drawable.health_ok :
							health > 94 ? R.drawable.health_high :
									health > 80 ? R.drawable.health_medium :
											health > 29 ? R.drawable.health_critical : R.drawable.injury);
		}
		QCircleView q = (QCircleView) root.findViewById(R.id.qcircle);
		// The shown strength is (Q + bonus) scaled by health percent and rounded, e.g. Q 60, bonus
		// 5, health 80 gives 65 * 80 * 0.01 = 52. The bonus is added here whether or not the
		// player is superstitious.
		int newQ = (int) Math.round((player.getQ() + bonus) * player.getHealth() * 0.01);
		q.setQ(newQ);
		q.setPlayerQ(player.getQ());
		((TextView) root.findViewById(R.id.strength)).setText(Integer.toString(player.getQ())
				+ (player.isSuperstitious() ? "+" + Integer.toString(bonus) : ""));
		((TextView) root.findViewById(R.id.healthValue)).setText(Integer.toString(player.getHealth()));
		TextView textViewBonus = (TextView) root.findViewById(R.id.bonus);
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
		// Players who resign at their next birthday, and players with Q below 30 whose quality has
		// no "+", get a warning instead of the dialog.
		if (p.resignsNextBirthday() || (p.getQ() < 30 && !p.getQuality().contains("+"))) {
			showWarning(context, context.getResources().getString(R.string.badplayernotransfer));
			return;
		}
		final Dialog dialog = new KioDialog(context, DLG_THEME);
		dialog.setContentView(R.layout.dlg_send_offer_for_player);
		TextView t = (TextView) dialog.findViewById(R.id.hint);
		t.setText(Html.fromHtml(GUITools.addFontTagRed(context.getString(R.string.auction_obligatory)) + " - " + context.getString(R.string.auction_hint)));
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
		// The offer percentage is 50 + progress, so the range is 50 to 500, and progress 0 matches
		// the 0.5 factor used for the first text.
		seekBar.setMax(450);
		// The value is static and shared by every transfer list dialog, so it is reset here;
		// otherwise a new dialog would send the previous dialog's value.
		seekBarValue = 0;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBarValue = progress;
				long price = p.getTransferFee() * (50L + progress) / 100L;
				price = 50L + progress;
				// The obligatory auction hint is visible once the percentage reaches 250, which is
				// progress 200 or more.
				dialog.findViewById(R.id.hint).setVisibility(price >= 250 ? View.VISIBLE : View.INVISIBLE);
				updateTransferlistDialogText(dialog, p, (50 + seekBarValue) * 0.01f, R.string.reallyTransferlist);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Unlike the info dialogs, this one closes only through its buttons.
		dialog.setCanceledOnTouchOutside(false);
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
				// The listener gets the percentage, 50 to 500, not the raw seek bar progress.
				onYes.onChangeLong(50 + seekBarValue);
			}
		}));

		dialog.show();
	}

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
				// The activity must be a PlayerDetailActivity, or the cast throws inside the
				// progress task.
				DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver), new Runnable() {
					public void run() {
						((PlayerDetailActivity) activity).putPlayerOnTransferlist(0L, 0);
					}
				});

			}
		});
		dialog.show();
	}
}
