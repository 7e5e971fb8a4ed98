package de.elvevio.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.PlayerDetailActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.EmblemViewAdapter;
import de.elvevio.android.kickitout.adapter.TransferListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerLookVariant;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.ui.ClanMemberViewProvider;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.webservice.PlayerCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static callbacks behind the game's dialogs; most dismissals swallow or log exceptions so a
 * dialog that is already gone does not crash the caller.
 */
public class DialogTools {

	private static void clearChatListenerAndDismiss(BaseKickitoutActivity activity, Dialog dlg, View v) {
		// The chat listener is cleared even when there is no dialog to dismiss.
		activity.setOnChatMessageListener(null);
		if (dlg != null)
			dlg.dismiss();
	}

	private static void fetchChatAfterNotification(Dialog finalDlg, BaseKickitoutActivity activity, String channel,
			boolean auto_scroll, boolean useAd, boolean nopics, ViewGroup content, int finalMsgCount1) {
		// The message count is passed as a decimal string key; chat is fetched again only if the
		// dialog exists.
		GameState.getInstance().clearNewChatMessageNotification(Long.toString((long) finalMsgCount1));
		if (finalDlg != null)
			fetchChat(activity, channel, auto_scroll, useAd, nopics, content, null, null);
	}

	private static void onSpecialistChosen(OnStringChangeListener listener, List itemKeys, KioDialog finalDlg,
			AdapterView arg0, View arg1, int arg2, long arg3) {
		// arg2 is the clicked position and indexes itemKeys; the listener is notified before the
		// dialog is dismissed.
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
		// Descending order: the higher clan score sorts first.
		return arg1.getClanScore() - arg0.getClanScore();
	}

	private static void openTeamAndDismiss(Dialog finalDlg, BaseKickitoutActivity activity, Team team, View v) {
		finalDlg.dismiss();
		activity.showOtherTeam(team.getId());
	}

	private static void addClanMemberRow(Team team, Clan clan, Dialog finalDlg, BaseKickitoutActivity activity, int y,
			ViewGroup td) {
		ClanMemberViewProvider provider = new ClanMemberViewProvider(
                team,
                clan.getFounder() == team.getId(),
                v -> openTeamAndDismiss(finalDlg, activity, team, v));
		// y is the 1-based rank after sorting, so the top seven members get the highlighted
		// background.
		provider.setBackgroundColor(y <= 7 ? activity.getResources().getColor(R.color.table_background_first)
				: activity.getResources().getColor(R.color.transparent));
		View view = provider.createView(activity.getLayoutInflater());
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		view.startAnimation(anim);
		td.addView(view);
	}

	private static void loadClanMembers(Clan clan, BaseKickitoutActivity activity, Dialog finalDlg, ViewGroup td) {
		// get clan members
		try {
			// Network call on the calling thread; rows are posted to the UI thread one by one. On
			// ConnectivityException no rows are added and nothing is shown.
			List<Team> clanMembers = TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clan.getAbbreviation());

			// sort clan members by their clanScore
			Collections.sort(clanMembers, (arg0, arg1) -> compareClanScore(arg0, arg1));

			// add team rows to ui
			int y = 1;
			for (Team team : clanMembers) {
				// A copy is needed because y changes each pass and the lambda may only capture an
				// effectively final value.
				int finalY = y;
				activity.runOnUiThread(
						() -> addClanMemberRow(team, clan, finalDlg, activity, finalY, td));
				y++;
			}
		} catch (ConnectivityException e) {
		}
	}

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
			List<InventoryEntity> clanInv = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), t.getAbbreviation());

			// sort inv by name, then by medal subtype
			Collections.sort(clanInv, new Comparator<InventoryEntity>() {

				// Medal order within one item name: platinum first, beginner last. A subtype not
				// in this list gives indexOf -1 and so sorts before platinum.
				final List<String> medalSubtypes = Arrays.asList("platinum", "gold", "silver", "beginner");
				
				@Override
				public int compare(InventoryEntity o1, InventoryEntity o2) {
					int res = o1.getName().compareTo(o2.getName());
					if (res != 0)
						return res;
					// Example: platinum (0) vs gold (1) gives -1, so platinum comes first.
					return medalSubtypes.indexOf(o1.getSubtype()) - medalSubtypes.indexOf(o2.getSubtype());
				}
			});

			for (InventoryEntity entity : clanInv) {
				// Rows are added in sorted order, each posted to the UI thread.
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
			String clanAbbr = ((EditText) dialog.findViewById(R.id.clan_abbr)).getText().toString().trim().replace("|", "");
			String clanName = ((EditText) dialog.findViewById(R.id.clan_name)).getText().toString().trim().replace("|", "");
			// Only "\r\n" pairs become spaces, and pipes become spaces here rather than being
			// removed.
			String clanDescr = ((EditText) dialog.findViewById(R.id.clan_descr)).getText().toString().replace("\r\n", " ")
					.replace("|", " ").trim();

			// Invalid input returns silently and the dialog stays open: name must be 1..30 chars,
			// abbreviation 3..5, description 1..255, all measured after trimming.
			if (clanName.length() == 0 || clanName.length() > 30)
				return;
			if (clanAbbr.length() < 3 || clanAbbr.length() > 5)
				return;
			if (clanDescr.length() == 0 || clanDescr.length() > 255)
				return;

			// Builds the pipe-delimited clan definition "name|descr|abbr|red|clan_abbr|", e.g.
			// "Kickers|Fun club|KIO|red|clan_KIO|"; pipes were stripped from every field above so
			// the field count stays fixed.
			String def = clanName + "|" + clanDescr + "|" + clanAbbr + "|red|clan_" + clanAbbr + "|";
			listener.onChangeString(def);
			dialog.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress searchDialog: " + z.getLocalizedMessage());
		}
	}

	private static void onCountrySelected(SmallFBSpinner countrySpin, OnStringChangeListener listener, Activity context,
			Dialog dlg, View btn) {
		// The spinner position indexes Settings.COUNTRIES, so spinner entries must match that
		// array's order.
		String country = Settings.COUNTRIES[countrySpin.getSelection()];
		listener.onChangeString(country);
		try {
			GUITools.playButtonAnim(context, btn);
			dlg.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during countrychange Dialog: " + z.getLocalizedMessage());
		}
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

	private static void onExitConfirmClicked(Activity context, View.OnClickListener l, Dialog d, View btn) {
		GUITools.playButtonAnim(context, btn);
		// The caller's listener runs before dismissal and outside the try, so if it throws the
		// dialog stays open.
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
	 * The donate dialog opens even if dismissing this one failed.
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
		listener.use(it, 0, null, null);
		try {
			finalDlg.dismiss();
		} catch (Exception e) {
		}
	}

	private static void refreshInventoryDetail(int entityId, Dialog posDialog, BaseKickitoutActivity activity,
			TextView tvSubtitle, ImageView ivImage, TextView tvDescr, View vLow, FBSpinner spinnerTraining, View btnUse) {
		try {
			InventoryEntity entity = CachedInventory.getInstance().getInventoryEntityById(entityId);
			// The entity may have left the cache since the dialog opened; the dialog is closed
			// instead of shown stale.
			if (entity == null) {
				// entity is gone now?
				posDialog.dismiss();
				return;
			}
			new InventoryItemVisualizer(activity, entity).fillWithInventoryEntity(tvSubtitle, ivImage, tvDescr, vLow, spinnerTraining, false);

			// use button needs enough cash
			if (btnUse != null) {
				// The use button is enabled only with at least 1000000 cash.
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
			// Any failure is only logged; the dialog stays as it is.
			Log.e("KiO", "exception ", z);
		}
	}

	private static void setColor1FromSpinner(EmblemViewAdapter adp, SmallFBSpinner col1, SmallFBSpinner col2, SmallFBSpinner pat,
			View d) {
		adp.setColor1(Settings.COLORS[col1.getSelection()]);
		col2.setSelection(col2.getSelection());
		pat.setSelection(pat.getSelection());
	}

	private static void setColor2FromSpinner(EmblemViewAdapter adp, SmallFBSpinner col1, SmallFBSpinner col2, SmallFBSpinner pat,
			View d) {
		adp.setColor2(Settings.COLORS[col1.getSelection()]);
		col2.setSelection(col2.getSelection());
		pat.setSelection(pat.getSelection());
	}

	/**
	 * r runs whether or not there was a dialog to dismiss, and always after the dismissal.
	 */
	private static void dismissAndRun(KioDialog dlg, Runnable r, View btn) {
		if (dlg != null)
			dlg.dismiss();
		r.run();
	}

	private static void doLoginFromDialog(Dialog d, BaseKickitoutActivity ac, View btn) {
		EditText team = (EditText) d.findViewById(R.id.EditTextTeamName);
		EditText pass = (EditText) d.findViewById(R.id.EditTextPassword);
		// The team name is lowercased; the password is passed unchanged.
		ac.doLogin(team.getText().toString().toLowerCase(), pass.getText().toString());
		d.dismiss();
	}

	private static void resendPasswordFromDialog(Dialog d, BaseKickitoutActivity ac, View btn) {
		String name = ((EditText) d.findViewById(R.id.EditTextTeamName2)).getText().toString();
		// The name is read before dismissal, and the dialog closes before the request is sent.
		d.dismiss();

		// resendPassword can throw ConnectivityException, so it runs in the background and the
		// toast is posted back to the UI thread.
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
		// The dialog is dismissed only after the scale-away animation has finished.
		GUITools.playAnimationThenRun(ac, v, R.anim.scaleaway, d::dismiss);
	}

	private static void dismissNewPlayer(Dialog d, View v) {
		d.dismiss();
	}

	private static void openPlayerDetail(BaseKickitoutActivity ac, Player p, Dialog d, View btn) {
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
			// The chosen variant is reported as a decimal string.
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
			Bitmap playerFakeFaceBitmap = FaceBitmapProducer.faceSmallUncached(d.getContext(), face, upper.getFace(),
					ac.getTeam().get("color1"), ac.getTeam().get("color2"));
			ImageView iv = new ImageView(d.getContext());
			iv.setImageBitmap(playerFakeFaceBitmap);
			// Each face view is sized exactly to its bitmap.
			container.addView(iv, playerFakeFaceBitmap.getWidth(), playerFakeFaceBitmap.getHeight());
			iv.setOnClickListener(v -> onHairVariantChosen(ac, upper, listener, d, v));
		}
	}

	private static void loadHairVariants(int face, BaseKickitoutActivity ac, Dialog d, FlowLayout container,
			OnStringChangeListener listener) {
		try {
			List<PlayerLookVariant> unique = PlayerCsvWebservice.getInstance().getPlayerLookVariants(face, 24);
			// The fetch ran off the UI thread; views are built on it.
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
			// First and last name are joined with a single comma.
			listener.onChangeString(first.getText().toString() + "," + last.getText().toString());
			if (d != null)
				d.dismiss();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress dialog: " + z.getLocalizedMessage());
		}
	}

	/**
	 * Descending by game quality at the target position, each value rounded to int before
	 * comparing.
	 */
	private static int compareGameQuality(BaseKickitoutActivity ac, Vector2 target, Player p1, Player p2) {
		int gq1 = 0;
		gq1 += Math.round(PlayerQCalculator.calculatePlayerGameQuality(ac, p1, target));
		int gq2 = 0;
		gq2 += Math.round(PlayerQCalculator.calculatePlayerGameQuality(ac, p2, target));
		return gq2 - gq1;
	}

	private static int comparePosition(Player p1, Player p2) {
		String[] positions = Settings.PLAYER_POSITIONS;
		// Orders by index in Settings.PLAYER_POSITIONS; a position not in that array gets -1 and
		// sorts first.
		return Arrays.asList(positions).indexOf(p1.getPlayerPosition()) - Arrays.asList(positions).indexOf(p2.getPlayerPosition());
	}

	private static void startOverAndDismiss(BaseKickitoutActivity ac, Dialog finalDlg) {
		try {
			// startOver runs first; if it throws, the dialog is not dismissed.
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
		// Each row must carry its Player under TAGKEY_PLAYER or p is null here.
		Player p = (Player) row.getTag(R.id.TAGKEY_PLAYER);
		Intent playerDetailIntent = new Intent(a, PlayerDetailActivity.class);
		// The detail activity is opened in foreign-player mode with id and auction factor as
		// extras.
		playerDetailIntent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_FOREIGN_PLAYER.name());
		playerDetailIntent.putExtra("playerId", p.getId());
		playerDetailIntent.putExtra("playerAuctionFactor", p.getAuctionFactor());
		a.startActivity(playerDetailIntent);
	}

	private static void setOffers(TransferListAdapter tla, List mpt) {
		// inject transferlist
		tla.setMasterTransferlistPart(mpt);
	}

	/**
	 * getScoutOffers runs on the calling thread; only the adapter update is posted to the UI
	 * thread.
	 */
	private static void loadScoutOffers(BaseKickitoutActivity a, InventoryEntity entity, final TransferListAdapter tla) {
		// get offers from server
		final List mpt = a.getScoutOffers(entity.getId());

		// apply on UI thread
		a.runOnUiThread(() -> setOffers(tla, mpt));
	}

	private static void onSecretaryClicked(BaseKickitoutActivity ac, Dialog tutorialDialog, View btn) {
		GUITools.playButtonAnim(ac, btn);
		try {
			tutorialDialog.dismiss();
			// Tutorial progress advances only if dismissal did not throw.
			ac.getTutorialManager().doTutorialProgress();
		} catch (Exception z) {
			Log.w("DialogTools", "Exception during progress tutorialDialog: " + z.getLocalizedMessage());
		}
	}

	private static void dismissStartScenario(KioDialog defcipDlg, View v) {
		if (defcipDlg != null)
			defcipDlg.dismiss();
	}
}
