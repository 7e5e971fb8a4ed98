/*
 * Shows a filtered view of transfer-market entries and lets the user buy them. Callers fill the
 * master list through add or setMasterTransferlistPart; notifyDataSetChanged rebuilds the visible
 * list from it according to the current mode. getCount, getItem and getView read only the visible
 * list, and getCount adds one "show more" row when thereIsMore is set. Each row's buy button
 * routes to onClick, which checks lock reasons and asks for confirmation, then runs buyPlayer
 * under a progress dialog. buyPlayer calls the web service and, on success, records the player's
 * position and expires the cached team.
 */
package de.elvevio.android.kickitout.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.Settings.BuyPlayerLockReason;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferListAdapter extends ArrayAdapter<TransferlistEntry>
		implements OnClickListener {

	private BaseKickitoutActivity activity;
	private int minQ = 0;
	private int maxQ = 100;

	/**
	 * Filtered list that backs getCount, getItem and getView. It is cleared and refilled on every
	 * notifyDataSetChanged. Because getView assigns its entries to Player, TransferlistEntry is a
	 * Player.
	 */
	private List<TransferlistEntry> transferlistPart = new ArrayList<TransferlistEntry>();
	private boolean thereIsMore = false;
	private String mode = Settings.TRANSFERLIST_MODES[0];
	/**
	 * Unfiltered source list. The default CopyOnWriteArrayList lets notifyDataSetChanged iterate a
	 * snapshot while add runs, but setMasterTransferlistPart can replace it with any List.
	 */
	private List<TransferlistEntry> masterTransferlistPart = new CopyOnWriteArrayList<TransferlistEntry>();
	/**
	 * Bound to the looper of the thread that builds the adapter, and handed to FaceBitmapProducer
	 * for each face image.
	 */
	private Handler handler = new Handler();

	private OnClickListener detailClickListener;

	private final boolean premium;

	private android.view.View.OnClickListener afterBuyListener;

	private LayoutInflater layoutInflater;

	public TransferListAdapter(final Context context, final int resource,
			final int textViewResourceId, boolean premium) {
		super(context, resource, textViewResourceId);
		// The context must be a BaseKickitoutActivity, otherwise this cast throws
		// ClassCastException.
		this.activity = (BaseKickitoutActivity) context;
		this.premium = premium;
		layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Synchronized on the adapter, so a purchase and a list rebuild never overlap. The result
	 * toast is posted through runOnUiThread so that it appears on the UI thread whichever thread
	 * runs this method.
	 */
	private synchronized void buyPlayer(final Player player2) {
		try {
			String rc = TransferCsvWebservice.getInstance().buyPlayer(
					LoginTokenProvider.get(), player2.getId(),
					player2.getCurrentTransferFee());

			activity.runOnUiThread(() -> {
				DialogTools.showTransferResultToast(activity, rc);
			});

			
			
				
				// Only the literal result "success" changes game state; any other code is reported
				// by the toast alone.
				if ("success".equals(rc)) {
					// remember the position of the bought player
					GameState.getInstance().playersPosition = player2
							.getPlayerPosition();
					// invalidate players list
					MyTeamHolder.getInstance().expire();
				}
			
				
			
			

		} catch (ConnectivityException e) {
			// A connection failure shows no result toast. It is logged, and the activity's
			// handler-based warning is shown instead.
			Log.e("KiO", "error buying player", e);
			activity.showConnectivityWarningUsingHandler();
		}
	}

	private void doBuyPlayer(final Player player2) {
		DialogTools.doWithProgressDialog(activity, activity.getResources().getString(R.string.waitforserver),
				() -> buyPlayer(player2));
	}

	/**
	 * Adds only to the master list without notifying. A new entry becomes visible only after the
	 * next notifyDataSetChanged or setter call.
	 */
	public synchronized void add(final TransferlistEntry object) {
		masterTransferlistPart.add(object);
	}

	@Override
	public synchronized void clear() {
		// Empties the master list and refilters. If thereIsMore is still set, the "show more" row
		// remains.
		masterTransferlistPart.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With 20 filtered entries and thereIsMore set, the count is 21, and position 20 becomes
		// the "show more" row in getView.
		return transferlistPart.size() + (thereIsMore ? 1 : 0);
	}

	@Override
	public TransferlistEntry getItem(final int position) {
		return transferlistPart.get(position);
	}

	public int getMaxQ() {
		return maxQ;
	}

	public int getMinQ() {
		return minQ;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * this is called by android
	 */
	@Override
	public View getView(final int position, final View view,
			final ViewGroup parent) {

		// The "show more" row uses the same detailClickListener as the player rows, but it carries
		// no player tag.
		if (position >= transferlistPart.size()) {
			View moreLink = layoutInflater.inflate(R.layout.showmorelistrow,
					null);
			moreLink.setOnClickListener(detailClickListener);
			return moreLink;
		}

		final View v;
		
		// A new row is inflated on every call instead of reusing view, so each row starts from the
		// layout defaults.
		v = layoutInflater.inflate(R.layout.transferlistrow, null);

		
		GUITools.setTypefaceByTag(v);
		GUITools.scaleViewAndChildren(v);

		final Player player = transferlistPart.get(position);
		// An entry with no position gets the bare inflated row, with no text or listeners.
		if (player == null || player.getPlayerPosition() == null)
			return v;
		// full name with first name and age
		TextView tvHeader = (TextView) v.findViewById(R.id.playerheader);
		TextView tvOwner = (TextView) v.findViewById(R.id.playerowner);
		TextView tvPrice = (TextView) v.findViewById(R.id.playerPrice);
		ImageView icu = (ImageView) v.findViewById(R.id.icu);

		String fullName;
		// Name "Smith", first name "Anna" and age 24 give "Smith, A. (24)"; without a first name
		// the result is "Smith. (24)". The short position string "shortPos_<position>" is then
		// appended.
		if (player.get("firstname") != null && player.get("firstname").length() > 0) {
			fullName = player.get("name") +
					", " + player.get("firstname").substring(0, 1) + ". (" +
					player.get("age") + ")";
		} else {
			fullName = player.get("name") + ". (" + player.get("age") + ")";
		}
		fullName += " "
				+ activity.getString("shortPos_"
						+ player.getPlayerPosition().toLowerCase());

		
		final String playerSpecialistAbbreviated = activity
				.getPlayerSpecialistAbbreviated(player);
		if (!TextUtils.isEmpty(playerSpecialistAbbreviated)) {
			fullName = fullName
					+ " "
					+ GUITools
							.addFontTagHighlight(playerSpecialistAbbreviated);
		}

		// Parsed as HTML because the specialist abbreviation is wrapped in font tags.
		tvHeader.setText(Html.fromHtml(fullName));
		tvOwner.setText("");
		// Both a missing team name and the text "null" leave the owner field empty.
		if (player.get("teamName") != null && !"null".equals(player.get("teamName"))) {
			tvOwner.setText(player.get("teamName"));
		}
		// In Kng mode the owner line also shows the salary, and the contract image is the drawable
		// "player_contract_" plus the contract length.
		if (activity.isKng()) {
			tvOwner.setText(tvOwner.getText() + " " + activity.getString(R.string.salary)
					+ " " + player.get("salary"));
			// CONTRACT
			ImageView contractInfo = (ImageView) v.findViewById(R.id.contract_info);
			if (contractInfo!=null){
				String imageName = "player_contract_"+player.get("contractLength");
				Drawable drawable = activity.getDrawable(imageName);
				contractInfo.setImageDrawable(drawable);
			}
		}
		

		final boolean auction = player.getAuctionFactor() > 0;
		// A positive fee is a money price, and an auction adds a red ⇊. Otherwise the negated fee
		// is shown with the icu icon, e.g. a fee of -50 shows "50".
		if (player.getCurrentTransferFee() > 0) {
			tvPrice.setText(Html
					.fromHtml(GUITools.formatPrice(player
							.getCurrentTransferFee())
							+ (auction ? GUITools.addFontTagRed("⇊") : "")));
			if (icu!=null)
				icu.setVisibility(View.GONE);
		} else {
			final long icuPrice = -player.getCurrentTransferFee();
			tvPrice.setText(Integer.toString((int) icuPrice));
			if (icu!=null)
				icu.setVisibility(View.VISIBLE);
		}

		
		ImageView playerclass = (ImageView) v.findViewById(R.id.playerclass);
		// Kng mode hides the class icon. Otherwise the icon is the drawable "player_<class>", and
		// tapping it opens the class info dialog.
		if (activity.isKng() ) {
			// no classes in kng
			if (playerclass!=null)
				playerclass.setVisibility(View.GONE);
			
		} else {
			int resIdClass = activity.getResources().getIdentifier(
					"player_" + player.getPlayerClass(), "drawable",
					"de.elvevio.android.kickitout");
			playerclass.setImageResource(resIdClass);
			playerclass.setOnClickListener(v1 -> {
				DialogTools.showPlayerClassInfoDialog(activity, player.getPlayerClass(), activity.getString("playerclass_" + player.getPlayerClass()));
			});
		}

		
		ImageView personality = (ImageView) v.findViewById(R.id.personality);
		if (personality!=null){
			String imageName = "personality_"+player.getPersonality().toLowerCase();
			Drawable drawable = activity.getDrawable(imageName);
			personality.setImageDrawable(drawable);
		}
		
		
		ImageView playerfeet = (ImageView) v.findViewById(R.id.playerfeet);
		GUITools.fillImageViewWithFeet(playerfeet, player.getFoot());


		QualityView qualityView = (QualityView)v.findViewById(R.id.qualityDetail);
		qualityView.setQuality(player.getQuality());

		// colors
		String color1 = player.get("color1");
		String color2 = player.get("color2");
		// A player with no colours, either null or the text "null", uses the user's own team
		// colours for the face.
		if (player.get("color1") == null || "null".equals(player.get("color1"))) {
			// neutral face colors fallback:
			color1 = activity.getTeam().get("color1");
			color2 = activity.getTeam().get("color2");
		}

		ImageView pic = (ImageView) v.findViewById(R.id.face);
		pic.setTag(R.id.TAGKEY_PLAYER, player.getId());
		// Goalkeepers get the two colours in swapped order.
		if ("GOAL".equals(player.getPlayerPosition())) {
			FaceBitmapProducer.fillFaceAsyncMini(getContext(), pic, handler,
					player.getId(), player.getFace(), color2, color1);
		} else {
			FaceBitmapProducer.fillFaceAsyncMini(getContext(), pic, handler,
					player.getId(), player.getFace(), color1, color2);
		}

		// flag
		int resId = parent.getResources().getIdentifier(
				player.get("countryCode"), "drawable",
				"de.elvevio.android.kickitout");
		// The flag is set only when a drawable named after the country code exists. An
		// OutOfMemoryError leaves the flag empty, but it is still sized and padded.
		if (resId > 0) {
			final ImageView flag = (ImageView) v.findViewById(R.id.flag);
			try {
				flag.setImageResource(resId);
			} catch (OutOfMemoryError e) {
				// flag is left out
			}
			flag.setMaxHeight(tvHeader.getHeight());
			flag.setPadding(8, 3, 3, 3);
		}

		// button

		final boolean enabled = activity.findBuyPlayerLockReasons(player)
				.isEmpty();
		Button btnBuy = (Button) v.findViewById(R.id.ButtonBuyPlayer);
		btnBuy.setTag(player);
		btnBuy.setOnClickListener(this);
		btnBuy.setEnabled(enabled);


		if (!enabled) {
			// When the player's strength is above what the team may buy, outside Kng, the button
			// shows the level text plus the minimum level calcMinLevelForPurchaseOfPlayerStrength
			// returns for that strength.
			if (player.getQ() > activity.getTeam()
					.calcMaxPurchasablePlayerStrength() && !activity.isKng()) {
				// higher than max level
				int minLevel = Settings
						.calcMinLevelForPurchaseOfPlayerStrength(player.getQ());
				btnBuy.setText(activity.getString(R.string.level) + " " + minLevel);
			}
		}

		// member data for player details dialog
		v.setTag(R.id.TAGKEY_PLAYER, player);
		v.setOnClickListener(detailClickListener);

		return v;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isThereMore() {
		return thereIsMore;
	}

	@Override
	public synchronized void notifyDataSetChanged() {

		try {

   		transferlistPart.clear();

   		// The four recognised modes keep: all, entries whose icu price is 0; auctions only, an
   		// auction factor above 0; without auctions, a factor of exactly 0; premium, an icu price
   		// above 0. For example, an entry with icu price 0 and factor 2 appears under all and
   		// auctions only.
   		final boolean showAll = "tlist_type_all".equals(mode);
   		final boolean showAuctionsOnly = "tlist_type_auctions_only".equals(mode);
   		final boolean showWithoutAuctions = "tlist_type_without_auctions".equals(mode);
   		final boolean showPremium = "tlist_type_premium".equals(mode);

   		for (TransferlistEntry transferListEntry : masterTransferlistPart) {
   			// an unknown mode shows nothing
   			boolean fits = showAll || showAuctionsOnly || showWithoutAuctions || showPremium;

   			if (showAll && transferListEntry.getIcuPrice() != 0) {
   				fits = false;
   			}
   			if (showAuctionsOnly && transferListEntry.getAuctionFactor() <= 0) {
   				fits = false;
   			}
   			if (showWithoutAuctions && transferListEntry.getAuctionFactor() != 0) {
   				fits = false;
   			}
   			if (showPremium && (transferListEntry.getIcuPrice() <= 0)) {
   				fits = false;
   			}

   			if (fits) {
   				transferlistPart.add(transferListEntry);
   			}
   		}

   		// If a ConcurrentModificationException interrupts the loop, the visible list stays partly
   		// filled and this call is skipped.
   		super.notifyDataSetChanged();
		
		} catch (ConcurrentModificationException e) {
			// ignored
		}

	}

	@Override
	public void onClick(final View v) {
		// The adapter listens only on buy buttons. findViewById on a view returns that view itself
		// when the ids match, so this check passes only for a buy button.
		final Button btnBuy = (Button) v.findViewById(R.id.ButtonBuyPlayer);
		if (v != btnBuy)
			return;

		GUITools.playButtonAnim(activity, v);

		final Player player = (Player) btnBuy.getTag();
		final Set<BuyPlayerLockReason> lockReasons = activity
				.findBuyPlayerLockReasons(player);

		// Lock reasons are checked again at click time. Each reason maps to the string
		// "warn_<reason name in lowercase>", and the strings are joined with spaces into one
		// warning.
		if (!lockReasons.isEmpty()) {
			// cannot buy player, anymore
			String errorBuy = "";
			for (BuyPlayerLockReason bplr : lockReasons) {
				final String lockReason = activity.getString("warn_"
						+ bplr.name().toLowerCase());
				errorBuy = errorBuy + lockReason + " ";
			}
			DialogTools.showWarning(activity, errorBuy);

			return;
		}

		final Dialog dialog = new KioDialog(activity,
				DialogTools.DLG_THEME);
		dialog.setContentView(R.layout.dlg_yes_no);
		dialog.setCanceledOnTouchOutside(true);

		TextView txtMsg = (TextView) dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(txtMsg, activity.getAssets());
		String msg = activity.getResources().getString(R.string.reallyBuy);
		msg = msg.replace("$n", player.getName());

		final String fee;
		final String commission;

		// A negative fee is an icu price, e.g. -30 becomes "30" followed by the icu string, with
		// commission "0". For a money fee, fee*0/100 gives 0 for every fee, e.g. 1000*0/100 = 0.
		if (player.getCurrentTransferFee() < 0) {
			final long icuPrice = -player.getCurrentTransferFee();
			fee = Integer.toString((int) icuPrice) + " "
					+ activity.getString(R.string.icu);
			commission = "0";
		} else {

			fee = GUITools.formatPrice(player.getCurrentTransferFee());
			commission = Long.toString((player.getCurrentTransferFee()
					* 0 / 100));
		}

		// Fills the $n, $f, $p and $c placeholders of the reallyBuy text. $p is always "0".
		msg = msg.replace("$f", fee);
		msg = msg.replace("$p", Integer.toString(0));
		msg = msg.replace("$c", commission);
		txtMsg.setText(msg);

		
		View bot = dialog.findViewById(R.id.layout_bg);
		GUITools.playRoleInAnim(activity, bot);

		final Button btnN = (Button) dialog.findViewById(R.id.ButtonN);
		GUITools.setTypeface(btnN, activity.getAssets());
		btnN.setOnClickListener(v1 -> {
			GUITools.playButtonAnim(activity, v1);
			dialog.dismiss();
		});
		final Button btnY = (Button) dialog.findViewById(R.id.ButtonY);
		GUITools.setTypeface(btnY, activity.getAssets());
		btnY.setOnClickListener(v12 -> {
			GUITools.playButtonAnim(activity, v12);
			dialog.dismiss();
			// The after-buy listener runs with the yes button as its view, before the purchase
			// request starts.
			if (afterBuyListener!=null)
				afterBuyListener.onClick(v12);
			
			doBuyPlayer(player);
		});

		dialog.show();
	}

	public void setAfterBuyListener(android.view.View.OnClickListener afterBuyListener) {
		this.afterBuyListener = afterBuyListener;
	}

	public void setDetailClickListener(final OnClickListener detailClickListener) {
		this.detailClickListener = detailClickListener;
	}

	/**
	 * A null list keeps the current master list but still refilters. A non-null list is kept by
	 * reference, so the caller's later changes appear at the next refilter.
	 */
	public synchronized void setMasterTransferlistPart(
			final List<TransferlistEntry> transferlistPart) {
		if (transferlistPart != null) {
			this.masterTransferlistPart = transferlistPart;
		}
		notifyDataSetChanged();
	}


	/**
	 * Stores the value and refilters the visible list.
	 */
	public void setMaxQ(final int maxQ) {
		this.maxQ = maxQ;
		notifyDataSetChanged();
	}

	public void setMinQ(final int minQ) {
		this.minQ = minQ;
		notifyDataSetChanged();
	}

	/**
	 * A mode outside the four recognised strings empties the visible list.
	 */
	public void setMode(final String mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Does not notify, so the extra row appears or disappears only at the next
	 * notifyDataSetChanged.
	 */
	public void setThereIsMore(final boolean thereIsMore) {
		this.thereIsMore = thereIsMore;
	}

}
