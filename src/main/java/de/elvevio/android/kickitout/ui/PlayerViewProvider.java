/*
 * Builds and fills the tile that shows one player of a team, in one of several layouts. Every
 * child view is looked up and null-checked, so one provider serves layouts that contain only some
 * of the views. The setters (layout, size, listener, field position, replace flag) feed fields
 * that createView and fillView read, so they must be called before the view is built or refilled.
 * fillView fills the tile in stages and returns early: a null player gives a placeholder, an empty
 * position stops after face, quality and health, no detail mode stops after the badges, and no
 * specialist stops before the help listeners. Click targets are tagged with TAGKEY_PLAYER (0 for
 * an empty slot) and TAGKEY_POSITION, so one shared listener can tell which player and slot was
 * tapped.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.view.HealthView;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;
import java.util.Locale;

public class PlayerViewProvider extends ViewProvider{
	
	private int playerAuctionFactor = 0;
	
	private Player player;
	private Team team;
	private OnClickListener listener;
	private BaseKickitoutActivity activity;
	/**
	 * Layout inflated by createView; change it with setLayoutResId before createView.
	 */
	private int layoutResId = R.layout.player_tile;
	/**
	 * Chooses between the big and the mini face bitmap in fillImageViewWithFace.
	 */
	private boolean big = true;
	private Handler handler;
	/**
	 * Field position passed to the quality calculations; null makes updateQCircle use its plain
	 * formula instead.
	 */
	private Vector2 posForQ = null;
	private boolean withDetails;
	private ISelectionStorage selectionStorage;
	/**
	 * Read by updateReplaceButton on every fill, including for a null player.
	 */
	private boolean showReplaceButton = false;
	
	public PlayerViewProvider(BaseKickitoutActivity activity, Team team, 
			Player player, Handler handler, boolean withDetails) {
		super();
		
		this.activity = activity;
		this.player = player;
		this.handler = handler;
		this.withDetails = withDetails;
		this.team = team;
		
		selectionStorage = activity.getSelectionStorage();
	}

	/**
	 * Shows the player's face in the face ImageView, asynchronously through FaceBitmapProducer
	 * using the given handler.
	 */
	private void fillImageViewWithFace(Player player, View v) {

		ImageView imageView = (ImageView)v.findViewById(R.id.face);
		
		// player colors unless unset, then the team's
		String color1 = player.get("color1");
		String color2=null;
		// The player's colors are used unless color1 is null or the literal text "null". In that
		// case both colors come from the team, so player and team colors are never mixed.
		if (color1==null || "null".equals(color1)) {
			color1 = team.get("color1");
			color2 = team.get("color2");
		}
		else
			color2 = player.get("color2");
		
		imageView.setTag(R.id.TAGKEY_PLAYER, player.getId());
		
		// goalkeepers get swapped colors
		if (big)
		{
			// Goalkeepers get the same two colors in swapped order.
			if ("GOAL".equals(player.getPlayerPosition()))
				FaceBitmapProducer.fillFaceAsyncBig(v.getContext(), imageView, handler, player.getId(), player.getFace(), color2, color1);	
			else
				FaceBitmapProducer.fillFaceAsyncBig(v.getContext(), imageView, handler, player.getId(), player.getFace(), color1, color2);
		} else {
			if ("GOAL".equals(player.getPlayerPosition()))
				FaceBitmapProducer.fillFaceAsyncMini(v.getContext(), imageView, handler, player.getId(), player.getFace(), color2, color1);	
			else
				FaceBitmapProducer.fillFaceAsyncMini(v.getContext(), imageView, handler, player.getId(), player.getFace(), color1, color2);
		}	

	}

	@Override
	public View createView(LayoutInflater inflater) {
		// Inflates with no parent. Unlike the pack tile, the content is filled before
		// scaleViewAndChildren walks the tree.
		View v = inflater.inflate(layoutResId, null);
		fillView(v);
		GUITools.scaleViewAndChildren(v);
		return v;
	}
	
	@Override
	public void fillView(final View v) {
		
		// An empty slot gets the dummy face, hidden indicators and blank texts. It stays clickable
		// and is tagged with player 0 and the slot's posForQ, so the listener can tell it is an
		// empty slot.
		if (player==null) {
			 ((ImageView)v.findViewById(R.id.face)).setImageResource(R.drawable.face_dummy);
			
			hideView(v, R.id.qcircle);
			hideView(v, R.id.feet);
			hideView(v, R.id.health);
			setVisibility(v.findViewById(R.id.ImageViewCurrentlySetup), View.GONE);
			setVisibility(v.findViewById(R.id.ImageViewInSavedSetup), View.GONE);

			fillTextView(v.findViewById(R.id.pos), "");
			fillTextView(v.findViewById(R.id.spec), "");
			fillTextView(v.findViewById(R.id.name), "");
			
			v.setTag(R.id.TAGKEY_PLAYER, 0);
			v.setTag(R.id.TAGKEY_POSITION, posForQ);
			v.setOnClickListener(listener);
			if (v.findViewById(R.id.player_tile)!=null) {
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_PLAYER, 0);
				v.findViewById(R.id.player_tile).setOnClickListener(listener);
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_POSITION, posForQ);
			}

			setVisibility(v.findViewById(R.id.replace), View.GONE);
			
			
			return;
		}
		
		GUITools.setTypefaceByTag(v);
		
		fillImageViewWithFace(player, v);

		QCircleView qcircle = (QCircleView)v.findViewById(R.id.qcircle);
		if (qcircle!=null) {
			int mascotBonus = 0;
			// The mascot bonus only applies to superstitious players; everyone else gets 0.
			if (player.isSuperstitious())
				mascotBonus = CachedInventory.getInstance().calcMascotBonus();

			updateQCircle(qcircle, posForQ,mascotBonus);

			// mascotBonus is reassigned above, so it is not effectively final. This final copy is
			// what lets the anonymous listener capture it.
			int bonus = mascotBonus;
			qcircle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v1) {
					DialogTools.showPlayerMatchQInfo(activity, player, (ImageView)v.findViewById(R.id.face), bonus);
				}
			});
		}

		
		ImageView feet = (ImageView)v.findViewById(R.id.feet);
		if (feet!=null) {
			GUITools.fillImageViewWithFeet(feet, player.getFoot());
		}
		
		QualityView qv = (QualityView)v.findViewById(R.id.qualityDetail);
		if (qv!=null) {
			String playerQStr = player.getQuality();
			if (player.getEffBoost()>0) {
				// Remaining boost time in whole seconds. A validity 90,000 ms ahead gives 90, and
				// the value turns negative once the validity has passed.
				int sec = (int) ((player.getBoostValidity()-System.currentTimeMillis())/1000);
				playerQStr += " " + activity.getString(R.string.boost) + " +" + player.getEffBoost() + " (" + GUITools.formatTimespan(activity, sec) + ")";
			}
			qv.setQuality(playerQStr);
		}
		
		HealthView hv = (HealthView)v.findViewById(R.id.healthDetail);
		if (hv!=null) {
			hv.setHealth(player.getHealth());
		}
		
		// Without a position the tile keeps only face, circle, feet, quality and health. Texts,
		// tags, the click listener and the badges are not set.
		if (TextUtils.isEmpty(player.getPlayerPosition()))
			return;
		
		// Locale.ENGLISH keeps the lowercasing locale-independent (no Turkish dotless i), so
		// "GOAL" always yields the key "shortPos_goal".
		String posMapStr = getString("shortPos_" + player.getPlayerPosition().toLowerCase(Locale.ENGLISH));
		final TextView posView = ((TextView)v.findViewById(R.id.pos));
		if (posView!=null)	{
			fillTextView(posView, posMapStr);
			posView.setTextColor(GUITools.POSITION_COLOR_MAP.get(player.getPlayerPosition()));
		}
		
		TextView goalsView = ((TextView)v.findViewById(R.id.goals));
		if (goalsView!=null)	{
			fillTextView(goalsView, Integer.toString(player.getGoals()));
		}
		
		String specStr = getPlayerSpecialist();
		String specAbbrevStr = getPlayerSpecialistAbbreviated();
		fillTextView(v.findViewById(R.id.spec), specAbbrevStr);
		
		BitmapDrawable posIconBmp = activity.getBitmapDrawable("position_" + player.getPlayerPosition().toLowerCase(Locale.ENGLISH));
		ImageView posIconView = ((ImageView)v.findViewById(R.id.ImageViewPlayerPosition));
		if (posIconView!=null)	posIconView.setImageDrawable(posIconBmp);

		posIconView = ((ImageView)v.findViewById(R.id.ImageViewPlayerPosition2));
		if (posIconView!=null)	posIconView.setImageDrawable(posIconBmp);

		PlayerFaceOverlayView overlay = ((PlayerFaceOverlayView)v.findViewById(R.id.overlay));
		if (overlay!=null) {
			overlay.setPlayer(player);
			overlay.setPositionOnField(posForQ);
			// The overlay shows the position-specific match quality, rounded to an int.
			double playerGameQuality = PlayerQCalculator.calculatePlayerGameQuality(activity, player, posForQ);
			overlay.setShowInfo(true);
			overlay.setMatchQ((int)Math.round(playerGameQuality));
		}

		String nameStr;
		if (withDetails)
			nameStr = player.getName() + ", " + player.getFirstname();
		else 
			nameStr = player.getName();
		
		// Shown as "name (age)", or "name, firstname (age)" in detail mode.
		fillTextView(v.findViewById(R.id.name), nameStr + " (" + player.getAge() + ")");
		int salary = player.getSalary();
		String salaryStr = getString(R.string.salary) + ": " + GUITools.formatPrice(salary);
		fillTextView(v.findViewById(R.id.playersalary), salaryStr);
		
		v.setTag(R.id.TAGKEY_PLAYER, player.getId());
		v.setOnClickListener(listener);
		
		if (v.findViewById(R.id.player_tile)!=null) {
			v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_PLAYER, player.getId());
			v.findViewById(R.id.player_tile).setOnClickListener(listener);
			v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_POSITION, posForQ);
		}

		ImageView health = (ImageView)v.findViewById(R.id.health);
		if (health!=null) {
			health.setVisibility(View.VISIBLE);
			GUITools.fillHealthIndicator(health, player.getHealth());
			TextView healthinfo = (TextView)v.findViewById(R.id.healthinfo);
			if (healthinfo!=null) {
				int minutesUntil = player.calcMinutesUntilFullHealth();
				// Only a positive wait is written; otherwise the text of healthinfo is not
				// touched.
				if (minutesUntil>0) {
					healthinfo.setText(Integer.toString(minutesUntil) + "\nmin");
				}
			}
		}

    	updateReplaceButton(v);
    	
    	// The country code is used as a drawable name in the app package. getIdentifier returns 0
    	// when no such drawable exists, so the flag is skipped.
    	int countryFlagResId = v.getResources().getIdentifier(player.get("countryCode"), "drawable", "de.elvevio.android.kickitout");
    	if (countryFlagResId>0) {
    		ImageView countryFlag = (ImageView)v.findViewById(R.id.ImageViewFlag);
    		if (countryFlag!=null) {
    			countryFlag.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(v.getResources(), countryFlagResId, 32, 24));
    			countryFlag.setImageResource(countryFlagResId);
    			countryFlag.setPadding(8, 3, 3, 3);
    		}
    	}
    	
    	setVisibility(v.findViewById(R.id.ImageViewTransferlist), player.getCurrentTransferFee()>0 ? View.VISIBLE : View.GONE);
    	setVisibility(v.findViewById(R.id.ImageViewCurrentlySetup), CurrentSetupHolder.isPlayerSetup(player.getId()) ? View.VISIBLE : View.GONE);

    	// other setups?
    	if (!CurrentSetupHolder.isPlayerSetup(player.getId())) {
    		setVisibility(v.findViewById(R.id.ImageViewInSavedSetup), selectionStorage.isPlayerInAnySavedSetup(this.player.getId()) ? View.VISIBLE : View.GONE);			
    	}
    			
    	// The new-player badge needs the player to be in this team and getInDays() below 3, so 2
    	// shows it and 3 hides it.
    	setVisibility(v.findViewById(R.id.ImageViewNewPlayer), this.player.getTeamId()==this.team.getId() && this.player.getInDays()<3 ? View.VISIBLE : View.GONE);
    	setVisibility(v.findViewById(R.id.ImageViewWillResign), this.player.resignsNextBirthday() ? View.VISIBLE : View.GONE);
    	setVisibility(v.findViewById(R.id.ImageViewContract), View.GONE);

		if (!withDetails)
			return;
		
    	// Stored only when positive and only in detail mode.
    	if (player.getAuctionFactor()>0)
    		playerAuctionFactor = player.getAuctionFactor();
    	
		// The first two characters of the position pick the long name, e.g. "GOAL" gives
		// "playerposition_GO". The position therefore needs at least two characters, or substring
		// throws.
		String info1Str = getString("playerposition_" + player.get("playerPosition").substring(0, 2)) + " (" + posMapStr + ")";
		if (!TextUtils.isEmpty(specStr)) {
			info1Str += ", " + GUITools.addFontTagHighlight(specStr 
					+ " (" + getPlayerSpecialistAbbreviated() + ")");
		}
		
		if (v.findViewById(R.id.playerinfo1)!=null) {
			((TextView)v.findViewById(R.id.playerinfo1)).setText(Html.fromHtml(info1Str));
			((TextView)v.findViewById(R.id.playerinfo1)).setTextColor(GUITools.POSITION_COLOR_MAP.get(player.getPlayerPosition()));
		}
			
		String info2Str = getString(R.string.goals) + ": " + player.get("goals") +
				", " + getString(R.string.matches) + ": " + player.get("matches");
		if (v.findViewById(R.id.playerinfo2)!=null) {
			((TextView)v.findViewById(R.id.playerinfo2)).setText(Html.fromHtml(info2Str));
		}
		
		// A salary of 0 replaces the whole line with the no-salary text. The buy price below is
		// still appended to it.
		if (salary == 0)
			salaryStr = getString(R.string.player_no_salary);
		else 
			salaryStr = getString(R.string.salary) + ": " + GUITools.formatPrice(salary) + " " + getString(R.string.perMatch);
		if (player.getLastTransferFee()>0) {
			salaryStr += " " + getString(R.string.buyPrice) + ": " + GUITools.formatPrice(player.getLastTransferFee());		
		}
		if (v.findViewById(R.id.playerinfo3)!=null) {
			((TextView)v.findViewById(R.id.playerinfo3)).setText(Html.fromHtml(salaryStr));
		}

		String transferInfo = "";
		if (player.getCurrentTransferFee()>0) {
			transferInfo = getString(R.string.onTranferListFor) + ": " + GUITools.formatPrice(player.getCurrentTransferFee()); 
			if (player.getAuctionFactor()>0)
				transferInfo += " " + getString(R.string.auction);
		}
		// Not-for-sale overrides any transfer-list text built above.
		if (player.isNotForSale())
			transferInfo = GUITools.addFontTagRed(getString(R.string.notforsale));
		if (v.findViewById(R.id.playerinfo4)!=null) {
			((TextView)v.findViewById(R.id.playerinfo4)).setText(Html.fromHtml(transferInfo));
		}

        String info5Str = "";
        // For the player's own team, the resignation warning wins over low health (below 90). For
        // any other team the line shows the team name, or an empty string when it is missing.
        if (player.getTeamId()==team.getId()) {
        	if (player.resignsNextBirthday())
        		info5Str = GUITools.addFontTagRed(getString(R.string.resignesSoon));
        	else if (player.getHealth()<90)
        		info5Str = GUITools.addFontTagRed(getString(R.string.lowhealth));
        }
        else {
        	info5Str = player.get("teamName"); // clubname
        	if (info5Str==null)
        		info5Str = "";
        }
        
		if (v.findViewById(R.id.playerinfo5)!=null) {
			((TextView)v.findViewById(R.id.playerinfo5)).setText(Html.fromHtml(info5Str));
		}
		
		ImageView classImage = ((ImageView)v.findViewById(R.id.ImageViewPlayerClass));
		if (classImage!=null) {
			// The class icon is hidden when activity.isKng() is true; otherwise it shows "player_"
			// plus the class and opens an info dialog on click.
			if (this.activity.isKng())
				classImage.setVisibility(View.GONE);
			else {
				classImage.setImageDrawable(getDrawable("player_" + player.getPlayerClass()));
				classImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DialogTools.showPlayerClassInfoDialog(v.getContext(), player.getPlayerClass(), 
								getString("playerclass_" + player.getPlayerClass()));
					}
				});
			}
		}

		// Players without a specialist, or with "NONE", get no help icon. They also skip the
		// specialist click handlers below.
		if (TextUtils.isEmpty(player.getSpecialist())
				|| "NONE".equals(player.getSpecialist())
				) {
			setVisibility(v.findViewById(R.id.positionHelp), View.GONE);
			return;
		}

		// This local listener shadows the field listener, so these two views open the specialist
		// dialog instead of the shared tile listener.
		OnClickListener listener = activity.createAnimatedClickListener(new Runnable() {
			
			@Override
			public void run() {
				DialogTools.showPlayerSpecialistInfo(activity, player, team, (ImageView)v.findViewById(R.id.face));		
			}
		});
		
		if (v.findViewById(R.id.playerinfo1)!=null) {
			v.findViewById(R.id.playerinfo1).setOnClickListener(listener);
		}
		
		if (v.findViewById(R.id.positionHelp)!=null) {
			v.findViewById(R.id.positionHelp).setOnClickListener(listener);
			v.findViewById(R.id.positionHelp).setVisibility(View.VISIBLE);
		}	

	}

	/**
	 * The index of the specialist code in Settings.SPECIALISTS selects a string from the parallel
	 * SPECIALIST_RESIDS array, and an unknown code gives "". Superstitious players get the mascot
	 * bonus appended, e.g. " (+5)", even when the specialist name is empty.
	 */
	public String getPlayerSpecialist() {
		if (player==null)
			return "";
		int specialistIndex = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());
		String specStr = "";
		if (specialistIndex>=0)
			specStr = getString(Settings.SPECIALIST_RESIDS[specialistIndex]);
		
		if (player.isSuperstitious()) {
			int mascotBonus = CachedInventory.getInstance().calcMascotBonus();
			specStr += (mascotBonus>0 ? " (+" + Integer .toString(mascotBonus) + ")" : "");
		}
		
		return specStr;
	}

	/**
	 * Same index lookup, into SPECIALIST_ABBR_RESIDS, which must stay aligned with
	 * Settings.SPECIALISTS.
	 */
	public String getPlayerSpecialistAbbreviated() {
		if (player==null)
			return "";

		int specialistIndex = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());
		String specAbbrStr = "";
		if (specialistIndex>=0)
			specAbbrStr = getString(Settings.SPECIALIST_ABBR_RESIDS[specialistIndex]);
		
		return specAbbrStr;
	}

	/**
	 * Same index lookup, into SPECIALIST_DESCR_RESIDS.
	 */
	public String getPlayerSpecialistDescription() {
		if (player==null)
			return "";
		int specialistIndex = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());
		String specAbbrStr = "";
		if (specialistIndex>=0)
			specAbbrStr = getString(Settings.SPECIALIST_DESCR_RESIDS[specialistIndex]);
		
		return specAbbrStr;
	}

	public void setBig(boolean big) {
		this.big = big;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	public void setPosForQ(Vector2 posForQ) {
		this.posForQ = posForQ;
	}
	
	/**
	 * Without a position, q is the boosted value scaled by health percent: Q 80, boost 5, bonus 0
	 * and health 90 give 85 × 0.9 = 76.5, rounded to 77. With a position, the calculator's rounded
	 * result replaces it. The circle also receives the unscaled sum (85) and the method returns q.
	 */
	public int updateQCircle(QCircleView qcircle, Vector2 pos, int mascotBonus) {
		if (player==null)
			return 0;
		qcircle.setVisibility(View.VISIBLE);
		int q = (int) Math.round((player.getQ() + player.getEffBoost() + mascotBonus) * player.getHealth() * 0.01);
		if (pos!=null) {
			q = (int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(qcircle.getContext(), player, pos));
		}
		qcircle.setQ(q);
		qcircle.setPlayerQ(player.getQ() + player.getEffBoost() + mascotBonus);	
		return q;
	}

	public void setShowReplaceButton(boolean showReplaceButton) {
		this.showReplaceButton = showReplaceButton;
	}

	/**
	 * The replace button follows showReplaceButton. It is enabled with the exchange icon only when
	 * a player exists and is not on the transfer list (fee 0); then it carries the player id and
	 * forwards clicks to the field listener through an AnimatedButtonListener. Otherwise it is
	 * disabled and shows the transfer-list icon.
	 */
	public void updateReplaceButton(View v) {
		final ImageButton button = ((ImageButton)v.findViewById(R.id.replace));
		if (button!=null) 
		{
			button.setVisibility(showReplaceButton ? View.VISIBLE : View.GONE);
			boolean isTransferTarget = showReplaceButton && player!=null &&  player.getCurrentTransferFee()==0;
			if (isTransferTarget) {
				button.setEnabled(true);
				button.setImageResource(R.drawable.player_exchange);
				button.setTag(R.id.TAGKEY_PLAYER, player.getId());
				button.setOnClickListener(new AnimatedButtonListener(button.getContext(), listener));
			}
			else {
				button.setEnabled(false);
				button.setImageResource(R.drawable.menuicon_transferlist);
			}
		}
	}
	
}
