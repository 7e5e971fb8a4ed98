/*
 * Holds static helpers that the UI layer calls to style, format and localize game data. Colors are
 * read from the app's resources when the class loads. Custom fonts are loaded through FontManager
 * on the first setter call and kept in static fields until resetFonts clears them. Delimited
 * strings are split with SimpleStringSplitter and turned into resource lookups or filled
 * templates; these include challenge award descriptions, message subjects and bodies, and
 * multi-language texts marked with '$'. Other methods map numbers to drawables, colors or text,
 * and start view animations; most kinds of animation are loaded once and then reused.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.view.FBSpinner;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * All members are static, so the cached typefaces, the cached animations and the mutable public
 * fields below are shared by every caller in the process.
 */
public class GUITools {

	/**
	 * These three text colors are not assigned anywhere in this class and keep the int default of
	 * 0 until other code sets them. While KIO_TEXTCOLOR_HIGHLIGHT_INT is still 0,
	 * addFontTagHighlight writes the color "000000".
	 */
	public static int KIO_TEXTCOLOR_INT;
	public static int KIO_TEXTCOLOR_BUTTON_INT;
	public static int KIO_TEXTCOLOR_HIGHLIGHT_INT;
	/**
	 * These finals are resolved during class loading. KickItOutApplication.getInstance() must
	 * therefore already return a usable application the first time any GUITools member is touched.
	 */
	public static final int KIO_RED_INT = KickItOutApplication.getInstance().getResources().getColor(R.color.kio_red);
	public static final int KIO_GREEN_INT = KickItOutApplication.getInstance().getResources().getColor(R.color.kio_green);
	public static final int KIO_ORANGE_INT = KickItOutApplication.getInstance().getResources().getColor(R.color.kio_orange);
	public static final int KIO_YELLOW_INT = KickItOutApplication.getInstance().getResources().getColor(R.color.kio_board_text);
	public static final int KIO_BLUE_INT = KickItOutApplication.getInstance().getResources().getColor(R.color.kio_newblue);
	/**
	 * Java runs static initializers in textual order, so KIO_RED_INT and KIO_GREEN_INT are already
	 * set here. The strings are six hex digits with no alpha and no leading '#'; the font-tag
	 * helpers add the '#' themselves.
	 */
	public static final String RGB_KIO_RED = colorString(KIO_RED_INT);
	public static final String RGB_KIO_GREEN = colorString(KIO_GREEN_INT);
	/**
	 * Each typeface stays null until its setter first runs. After that it is reused for every view
	 * until resetFonts sets it back to null.
	 */
	public static Typeface typeface;
	public static Typeface typefaceRegular;
	public static Typeface typefaceBoard;
	public static FBSpinner currentSpinnerPos;
	public static PlayerPositionViewAdapter currentPosAdapter;
	
	/**
	 * This flag is constant true, so in practice only typefaceSupportsCurrentLanguage can stop the
	 * font setters.
	 */
	private static final boolean USE_CUSTOM_TYPEFACE = true; 
    /**
     * Each animation is loaded with the Context of its first caller and the same instance is
     * reused for every later view. A listener or other change made on one of these objects
     * therefore affects every view that plays it.
     */
    private static Animation bounceAnim, moveinLeftAnim, moveinRightAnim, fadeinAnim, rolldownAnim, rollinAnim, rotateinAnim;

    /**
     * The map is filled in the static block below with one color per player position string.
     */
    public static final Map<String,Integer> POSITION_COLOR_MAP = new HashMap<String,Integer>();
    /**
     * Four fixed slot colors; code that indexes this array must stay within 0 to 3.
     */
    public static final int[] SELECTION_SLOT_COLORS = new int[] {
    	Color.parseColor("#508814"), 
    	Color.parseColor("#ff8f83"), 
    	Color.parseColor("#c8a7ff"),
    	Color.parseColor("#a7efc0")};

    
    static {
    	// The keys are the first six entries of Settings.PLAYER_POSITIONS, so that array needs at
    	// least six elements. If two of those entries were equal, the later put would replace the
    	// earlier color.
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[0],Color.parseColor("#d8846f"));
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[1],Color.parseColor("#c8a7ff"));
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[2],Color.parseColor("#9ec1fc"));
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[3],Color.parseColor("#72cc85"));
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[4],Color.parseColor("#fdd651"));
    	POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[5],Color.parseColor("#ff8f83"));
    }

    /**
     * One Random instance serves randomColor for every caller.
     */
    private static final Random rnd = new Random();
    
	/**
	 * The display names of inventory and event types. The INVENTORY_ arrays below group them, and
	 * getLocalizedMessageSubject reuses PET_WEEKLYCUP as a subject.
	 */
	public static final String PET_TEAM_EVENT 					= "Team Event";
	public static final String PET_FAN_CLUB						= "Fan Club";
	public static final String PET_MENTAL_COACH					= "Mental Coach";
	public static final String PET_RELOCATION 					= "Relocation";
	public static final String PET_RENAME 						= "Rename";
	public static final String PET_RENAME_STADIUM 				= "Rename Stadium";
	public static final String PET_SPECIALIST_ERASER 			= "Specialist Eraser";
	public static final String PET_ROCK_CONCERT 				= "Rock Concert";
	public static final String PET_SPONSOR_EVENT 				= "Sponsor Event";
	public static final String PET_WINTER_CUP 					= "Winter Cup";
	public static final String PET_KIO_U21_CUP 					= "KiO U21 Cup";
	public static final String PET_LEAGUE_CUP 					= "KiO League Cup";
	public static final String PET_CUP 							= "Cup";
	public static final String PET_KIOGALAXYCUP 				= "KiO Galaxy Cup";
	public static final String PET_MEGA_CHALLENGE 				= "Mega Challenge";
	public static final String PET_REFURBISHMENT 				= "Stadium Refurbishment";
	public static final String PET_CRYSTAL_BALL 				= "Crystal Ball";
	public static final String PET_COACH_PULLOVER 				= "Coach Pullover";
	public static final String PET_COACH_PULLOVER_ACTIVE 		= "Coach Pullover activated";
	public static final String PET_PROVISIONAL_STANDS 			= "Provisional Stands";
	public static final String PET_REGIONAL_CUP_SILVER 			= "Regional Cup Silver";
	public static final String PET_REGIONAL_CUP_GOLD 			= "Regional Cup Gold";
	public static final String PET_REGIONAL_CUP_PLATINUM 		= "Regional Cup Platinum";	
	public static final String PET_KIOCLANCUP 					= "Clan Cup";
	public static final String PET_KIOWORLDCUP 					= "KiO World Cup";
	public static final String PET_WONDER_SOCKS 				= "Wondersocks";
	public static final String PET_BEER 						= "Beer";
	public static final String PET_ENERGYDRINK 					= "Energydrink";
	public static final String PET_CATERING 					= "Catering";
	public static final String PET_LEAGUE 						= "League";
	public static final String PET_LEAGUE_LICENSE 				= "League License";
	public static final String PET_LEAGUE_CANCELLATION 			= "League Cancellation";
	public static final String PET_SLOTMACHINE 					= "Slotmachine";
	public static final String PET_TREASURE 					= "Treasure";
	public static final String PET_VIP_BOX 						= "VIP Box";
	public static final String PET_DEBT 						= "Debt";
	public static final String PET_COACH_COURSE 				= "Coach Course";
	public static final String PET_COACH_ACTION_POINT 			= "Coach Action Point";
	public static final String PET_BOOST 						= "Boost";
	public static final String PET_CONCENTRATED_FEED 			= "Concentrated Feed";
	public static final String PET_CONCENTRATED_FEED_ACTIVE 	= "Concentrated Feed activated";
	public static final String PET_ROOKIE_POINT 				= "Rookie Point";
	public static final String PET_ICU 							= "ICU";
	public static final String PET_STADIUM 						= "Stadium";
	public static final String PET_BEERSTAND 					= "Beerstand";
	public static final String PET_FANSHOP 						= "Fanshop";
	public static final String PET_REVELATION 					= "Revelation";
	public static final String PET_ENLIGHTENMENT 				= "Enlightenment";
	public static final String PET_JET 							= "Jet";
	public static final String PET_TRAININGCAMP 				= "Training Camp";
	public static final String PET_RENAME_PLAYER 				= "Rename Player";
	public static final String PET_TRAININGCENTER2 				= "Training Center II";
	public static final String PET_OTHER 						= "Other";
	public static final String PET_AIRPORT 						= "Airport";
	public static final String PET_SOLARCUP 					= "KiO Solar Cup";
	public static final String PET_WEEKLYCUP 					= "KiO Universe Cup";
	public static final String PET_WEEKLYCUP_Q_NAME 			= "KiO Universe Cup Qualifier";
	public static final String PET_OFFICE 						= "Office";
	public static final String PET_ACADEMY 						= "Academy";
	public static final String PET_VILLA 						= "Villa";
	public static final String PET_CARPARK 						= "Carpark";
	public static final String PET_BUILDING_SITE 				= "Building Site";
	public static final String PET_PARKINGDECK 					= "Parking Deck";
	public static final String PET_KIOTITANCUP 					= "KiO Titan Cup";
	public static final String PET_KIOCUP 						= "KiO Cup";
	public static final String PET_KIOPLATINUMCUP 				= "KiO Platinum Cup";
	public static final String PET_KIOSILVERCUP 				= "KiO Silver Cup";
	public static final String PET_KIOJUNIORCUP 				= "KiO Junior Cup";
	public static final String PET_KIOAMATEURCUP 				= "KiO Amateur Cup";
	public static final String PET_TRAININGCENTER 				= "Training Center";
	public static final String PET_BETA_TEST_LEAGUE 			= "Beta Test League";
	public static final String PET_JUNIOR_LEAGUE 				= "KiO Junior League";
	public static final String PET_KIOAMATEUR_LEAGUE 			= "KiO Amateur League";
	public static final String PET_ROOKIECONTRACT 				= "Rookie Contract";
	public static final String PET_CAMPAIGN 					= "Campaign";
	public static final String PET_TRAININGFIELD 				= "Training Field";
	public static final String PET_SPONSORCONTRACT 				= "Sponsor Contract";
	public static final String PET_CLAN_CHALLENGE				= "Clan Challenge";
	public static final String PET_SCOUT						= "Scout";
	public static final String PET_MASCOT 						= "Mascot";
	public static final String PET_SURPRISE 					= "Surprise";
	public static final String PET_COLLECTIBLE 					= "Collectible";
	public static final String PET_KIOCHAMPIONTROPHY 			= "KiO Champion Trophy";
	public static final String PET_WORKER 						= "Worker";
	public static final String PET_FLAGS 						= "Flags";
	public static final String PET_COACH 						= "Coach";
	public static final String PET_PLAYER_CONTRACT 				= "Player Contract";
	public static final String PET_EASTEREGG 					= "Easteregg";
	public static final String PET_FITNESSCOACH 				= "Fitnesscoach";
	public static final String PET_SECRETARY 					= "Secretary";
	public static final String PET_RESTAURANT 					= "Restaurant";
	public static final String PET_HAIRDRESSER 					= "Hairdresser";
	public static final String PET_ARCHIVIST 					= "Archivist";
	public static final String PET_FRIENDLYTOUR 				= "FriendlyTour";
	public static final String PET_SURPRISEPACK 				= "Surprise Pack";
	public static final String PET_SPECIALIST_TRAINING 			= "Specialist Training";
	public static final String PET_ASSISTANT_COACH 				= "Assistant Coach";
	public static final String PET_PRESENT 						= "Present";
	public static final String PET_CHIPSSTAND 					= "Chipsstand";
	public static final String PET_SAUSAGESTAND 				= "Sausagestand";
	public static final String PET_TACTICS 						= "Tactics";
	public static final String PET_TACTICS_ALMANAC 				= "Tactics Almanac";
	public static final String PET_PROLONGATION 				= "Prolongation";
	public static final String PET_TOURNAMENTACCESS 			= "Tournament Access Pass";
	public static final String PET_MAGIC_SHOES 					= "Magic Shoes";
	public static final String PET_CLAN_AGENT 					= "Clan Agent";
	public static final String PET_KIT_DESIGN 					= "Kit Design";
	public static final String PET_TOURNAMENT_TICKET 			= "Tournament Ticket";
	public static final String PET_CLAN_CHAMPIONSHIP_MEDAL = "Clan Championship Medal"; 
	public static final String PET_CLAN_FOUNDATION = "Clan Foundation";
	public static final String PET_CLAN_DELETION = "Clan Deletion";

    
	/**
	 * The category arrays overlap: PET_FAN_CLUB appears both here and in FANS, PET_CAMPAIGN in
	 * OTHER and SPONSORING, and several helper items are also in OTHER. A name can therefore match
	 * more than one category.
	 */
	public static final String[] INVENTORY_CATEGORY_PERSONELL = { PET_MASCOT, PET_OTHER, PET_COACH, 
		PET_ARCHIVIST, PET_FITNESSCOACH, PET_SCOUT, PET_ASSISTANT_COACH, PET_WORKER, PET_SECRETARY, PET_MENTAL_COACH, PET_CLAN_AGENT, PET_FAN_CLUB };
	public static final String[] INVENTORY_CATEGORY_FANS = { PET_FAN_CLUB };
	public static final String[] INVENTORY_CATEGORY_STADIUM = { PET_SAUSAGESTAND, PET_FANSHOP,
		PET_RESTAURANT, PET_BEERSTAND, PET_CHIPSSTAND, PET_SLOTMACHINE, PET_VIP_BOX, PET_CATERING };
	public static final String[] INVENTORY_CATEGORY_INFRASTRUCTURE = { PET_STADIUM,
		PET_JET, PET_TRAININGCENTER, PET_TRAININGFIELD, PET_TRAININGCENTER2, PET_REFURBISHMENT,
		PET_AIRPORT, PET_OFFICE, PET_ACADEMY, PET_VILLA, PET_PARKINGDECK, PET_CARPARK, PET_BUILDING_SITE, PET_TACTICS };
	public static final String[] INVENTORY_CATEGORY_TROPHIES = { PET_KIOCUP, PET_KIOJUNIORCUP,
		PET_KIOAMATEURCUP, PET_KIOPLATINUMCUP, PET_KIOTITANCUP, PET_WEEKLYCUP, PET_KIOCHAMPIONTROPHY,
		PET_REGIONAL_CUP_SILVER, PET_REGIONAL_CUP_GOLD, PET_REGIONAL_CUP_PLATINUM, PET_KIOGALAXYCUP, PET_KIOCLANCUP, PET_KIOWORLDCUP,
		PET_LEAGUE_CUP, PET_CUP, PET_KIO_U21_CUP, PET_SOLARCUP, PET_WINTER_CUP };
	public static final String[] INVENTORY_CATEGORY_PAPERWORK = { PET_SPONSORCONTRACT, PET_ROOKIECONTRACT,
		PET_TOURNAMENTACCESS, PET_LEAGUE_LICENSE, PET_DEBT, PET_TOURNAMENT_TICKET, PET_LEAGUE_CANCELLATION, 
		PET_PROLONGATION, PET_COLLECTIBLE, PET_PLAYER_CONTRACT };
	/**
	 * The literal "Relocation" is equal to PET_RELOCATION, so this entry matches the same name.
	 */
	public static final String[] INVENTORY_CATEGORY_OTHER = { PET_TRAININGCAMP, PET_KIT_DESIGN, PET_PRESENT,
		PET_SURPRISE, PET_WONDER_SOCKS, PET_CAMPAIGN, PET_ENERGYDRINK, "Relocation", PET_RENAME,
		PET_FLAGS, PET_EASTEREGG, PET_COACH_PULLOVER, PET_COACH_PULLOVER_ACTIVE, PET_CRYSTAL_BALL, PET_ROOKIE_POINT, PET_COACH_ACTION_POINT,
		PET_CONCENTRATED_FEED, PET_CONCENTRATED_FEED_ACTIVE, PET_MEGA_CHALLENGE, PET_RENAME_STADIUM, PET_RENAME_PLAYER, PET_FRIENDLYTOUR, PET_ROCK_CONCERT, PET_SURPRISEPACK, PET_CLAN_FOUNDATION, PET_TACTICS_ALMANAC,
		PET_CLAN_DELETION, PET_HAIRDRESSER, PET_BEER };
	/**
	 * The Boost and Team Event entries are built by appending a suffix to the base name. For
	 * example, PET_BOOST + "_protein" gives "Boost_protein", and PET_TEAM_EVENT + "_active" gives
	 * "Team Event_active".
	 */
	public static final String[] INVENTORY_CATEGORY_RARE = { PET_TREASURE, PET_ENLIGHTENMENT, PET_REVELATION,
		PET_SPECIALIST_TRAINING, PET_MAGIC_SHOES, PET_BOOST + "_enlightenment", PET_BOOST + "_protein", PET_SPONSOR_EVENT, PET_SPECIALIST_ERASER, PET_TEAM_EVENT, PET_TEAM_EVENT + "_active"};
	public static final String[] INVENTORY_CATEGORY_BOOSTS = { PET_BOOST };
	public static final String[] INVENTORY_CATEGORY_SPONSORING = { PET_CAMPAIGN, PET_SPONSORCONTRACT };
	public static final String[] INVENTORY_CATEGORY_CONTRACTS = { PET_PLAYER_CONTRACT };
	public static final String[] INVENTORY_CATEGORY_HELPER = { PET_ENERGYDRINK, PET_RENAME, PET_RENAME_PLAYER, PET_RENAME_STADIUM,
		PET_KIT_DESIGN, PET_PRESENT, PET_SURPRISE, PET_EASTEREGG, PET_SURPRISEPACK, PET_TOURNAMENTACCESS, PET_COACH_COURSE,
		PET_SPONSORCONTRACT, PET_DEBT, PET_COACH_PULLOVER, PET_HAIRDRESSER, PET_BEER };
	public static final String[] INVENTORY_CATEGORY_INFRA = { PET_STADIUM, PET_SAUSAGESTAND, PET_FANSHOP, PET_RESTAURANT,
		PET_BEERSTAND, PET_CHIPSSTAND, PET_VIP_BOX };
	
	/**
	 * The sort order lists only trophy names, from the weekly cup down to the silver regional cup.
	 */
	public static final String[] INVENTORY_SORT_ORDER = { PET_WEEKLYCUP, PET_KIOGALAXYCUP, PET_KIOCHAMPIONTROPHY, 
		PET_LEAGUE_CUP, PET_KIOTITANCUP, PET_KIOPLATINUMCUP, PET_KIOCUP, PET_SOLARCUP, PET_KIOAMATEURCUP, PET_KIOJUNIORCUP, PET_KIOCLANCUP,
		PET_REGIONAL_CUP_PLATINUM, PET_REGIONAL_CUP_GOLD, PET_REGIONAL_CUP_SILVER };
	
	/**
	 * helper function for loading Fonts
	 * @param tv the TextView the font is applied to
	 */
	public static void setTypefaceBoard(TextView tv, AssetManager movieManager) {
	    
	    // When the current language is excluded, the method returns before touching the view, so
	    // the TextView keeps whatever typeface it already had.
	    if (!USE_CUSTOM_TYPEFACE || !typefaceSupportsCurrentLanguage())
	        return;
	    
		// The first call runs FontManager.init with the current design flag and caches the "board"
		// face. Later calls skip init until resetFonts clears the field.
		if(typefaceBoard==null) {
		    FontManager.init(oldDesign(), movieManager);
		    typefaceBoard = FontManager.getInstance().getTypeface("board");
		}
		tv.setTypeface(typefaceBoard);
	}
	
	/**
	 * Works like setTypefaceBoard, but caches the "regular" face from FontManager in
	 * typefaceRegular.
	 */
	public static void setTypefaceRegular(TextView tv, AssetManager movieManager) {
	    
	    if (!USE_CUSTOM_TYPEFACE || !typefaceSupportsCurrentLanguage())
	        return;
	    
		if(typefaceRegular==null) {
		    FontManager.init(oldDesign(), movieManager);
		    typefaceRegular = FontManager.getInstance().getTypeface("regular");
		}
		tv.setTypeface(typefaceRegular);
	}
	/**
	 * Caches the "buttons" face in typeface. The Button overload below shares this cache, so
	 * whichever method runs first loads it for both.
	 */
	public static void setTypeface(TextView tv, AssetManager movieManager) {
	    
	    if (!USE_CUSTOM_TYPEFACE || !typefaceSupportsCurrentLanguage())
	        return;
	    
		if(typeface==null) {
		    FontManager.init(oldDesign(), movieManager);
			typeface = FontManager.getInstance().getTypeface("buttons");
		}
		tv.setTypeface(typeface);
	}

	/**
	 * Returns false for the ISO 639-1 codes el, tr, ko and vi, compared without regard to case.
	 * For those languages every font setter leaves views on their current typeface.
	 */
	private static boolean typefaceSupportsCurrentLanguage() {
	    return !("el".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage()))
	            && !("tr".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage()))
	            && !("ko".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage()))
	            && !("vi".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage()));
	}
	
	/**
	 * Button extends TextView, so this overload is chosen whenever the static type is Button. It
	 * uses the same "buttons" face and the same cached field as the TextView overload.
	 */
	public static void setTypeface(Button button, AssetManager movieManager) {

	    if (!USE_CUSTOM_TYPEFACE || !typefaceSupportsCurrentLanguage())
	        return;
		// Of the four setters, only this overload returns early on a null view; the other three
		// call setTypeface on whatever view they receive.
		if(button==null)
			return;
		if(typeface==null) {
		    FontManager.init(oldDesign(), movieManager);
		    typeface = FontManager.getInstance().getTypeface("buttons");
		}
		button.setTypeface(typeface);
	}

	/**
	 * calcScalingFactor returns 1 and the two-argument overload has an empty body, so this call
	 * leaves the view tree unchanged.
	 */
	public static void scaleViewAndChildren(View root) {
		float scaleFactor = calcScalingFactor();
		scaleViewAndChildren(root, scaleFactor);

	}

	public static float calcScalingFactor() {
		return 1F;
	}

	public static void scaleContents(View rootView, View rootContainer) {

		// Compute the scaling ratio
		float xScale =
				(float) rootContainer.getWidth() / rootView.getWidth();
		float yScale =
				(float) rootContainer.getHeight() / rootView.getHeight();
		// Taking the smaller ratio keeps both dimensions inside the container. For example, a
		// container of 540x960 and a view of 1080x1600 give 0.5 and 0.6, so the scale is 0.5.
		float scale = Math.min(xScale, yScale);


		// Scale our contents
		scaleViewAndChildren(rootView, scale);
	}

	public static void scaleViewAndChildren(final View root, final float scale) {
		// scaling is disabled
	}

	/**
	 * removes characters that are not allowed in names from the text of the given field
	 * @param et the field to clean up
	 */
	public static void removeUnallowedChars(EditText et) {
		// Reads the field's current text, strips each listed character, and writes the result
		// back. For example, "Kick#Off!" becomes "KickOff". Letters, digits, spaces, '-' and '.'
		// are not in the list and stay.
		String name=et.getText().toString();
		name=name.replace(":","").replace("_","");
		name=name.replace("~","");
		name=name.replace("'","");
		name=name.replace("`","");
		name=name.replace("#","");
		name=name.replace("'","");
		name=name.replace("^","");
		name=name.replace("°","");
		name=name.replace("\\","");
		name=name.replace("/","");
		name=name.replace("?","");
		name=name.replace("!","");
		name=name.replace("\"","");
		name=name.replace("$","");
		name=name.replace("%","");
		name=name.replace("&","");
		name=name.replace("+","");
		name=name.replace("*","");
		et.setText(name);
	}

	/**
	 * Longer strings are cut to maxLength characters and then get "...". The result can therefore
	 * be up to three characters longer than maxLength; for example, ("Barcelona", 5) gives
	 * "Barce...". Strings of maxLength or fewer characters are returned as given.
	 */
	public static String abbreviate(String s, int maxLength) {
		if(s.length()>maxLength) {
			s=s.substring(0,maxLength)+"...";
		}
		return s;
	}
	
	public static String getCoachComment(Context ctx, int deck, int indexInDeck) {
		String txt="";
		try {
			// Builds a string resource name from deck and index, such as "coachcomment_3_7" for
			// deck 3 and index 7, and resolves it against the app's package.
			int resIdComm = ctx.getResources().getIdentifier("coachcomment_"+deck+"_"+indexInDeck, "string",
					"de.elvevio.android.kickitout");
			// getIdentifier returns 0 when no resource has that name, so an unknown comment yields
			// "" instead of an exception.
			if(resIdComm>0)
				txt=ctx.getString(resIdComm);
		} catch(Exception e) {
			//nvm
		}
		return txt;
	}
	
	/**
	 * Formats only the time of day, in the locale's SHORT time style; the date part of the
	 * timestamp is not shown.
	 */
	public static String formatDateTimeSeconds(long databaseTimestampMillis, Locale locale) {
		Date d = new Date(databaseTimestampMillis);
		java.text.DateFormat dateFormat=DateFormat.getTimeInstance(DateFormat.SHORT,
		        locale);
		return dateFormat.format(d);
	}
	
	/**
	 * Picks a drawable for the first "IE" entry in the challenge's award description. If the
	 * description is null, has no such entry, or names no existing drawable, R.drawable.challenge
	 * is returned.
	 */
	public static int getChallengeAwardImage(BaseKickitoutActivity ctx, final Challenge challenge) {
		String awardDescr = challenge.getAwardDescr();
		if(awardDescr==null)
			return(R.drawable.challenge);
		// The award description is a ';'-separated list of entries. Each entry is a ','-separated
		// list whose first field names the kind of award. Empty entries, such as one left by a
		// trailing ';', are skipped.
		SimpleStringSplitter sp2 = new SimpleStringSplitter(';');
		sp2.setString(awardDescr);
		while(sp2.hasNext()) {
			String awd = sp2.next();
			if(awd.length()>0) {
				SimpleStringSplitter sp3 = new SimpleStringSplitter(',');
				sp3.setString(awd);
				String award = sp3.next();
				// An "IE" entry must carry a quantity, a category and a value after its kind
				// field. The quantity must parse as an int, or Integer.parseInt throws.
				if("IE".equals(award)) {
					int qty = Integer.parseInt(sp3.next());
					String category = sp3.next();
					String value = sp3.next();
					
					// The category is lowercased and its spaces become underscores, and a
					// non-empty value is appended the same way. For example, "Regional Cup" with
					// "Gold" gives "regional_cup_gold", and "Rock Concert" with an empty value
					// gives "rock_concert".
					String resource = category.toLowerCase().replace(' ','_');
					if(!TextUtils.isEmpty(value)) {
						resource = resource+"_"+value.toLowerCase().replace(' ','_');
					}
					
					int id = ctx.getResources().getIdentifier(resource,"drawable","de.elvevio.android.kickitout");
					// Returns as soon as the first "IE" entry is found, so later entries are never
					// examined, even when this lookup falls back to the default.
					return (id!=0?id:R.drawable.challenge);
				}
			}
		}
		
		return(R.drawable.challenge);
	}

	/**
	 * The tag helpers wrap text in simple HTML tags meant for rendering as rich text. The text is
	 * inserted as given, without escaping, so any markup it holds passes through.
	 */
	public static String addBoldTag(String string) {
		return("<b>"+string+"</b>");
	}
	
	public static String addFontTagRed(String string) {
		return("<font color=\"#"+RGB_KIO_RED+"\">"+string+"</font>");
	}
	
	public static String addFontTagGreen(String string) {
		return("<font color=\"#"+RGB_KIO_GREEN+"\">"+string+"</font>");
	}
	
	/**
	 * This helper calls colorString on every call, because KIO_TEXTCOLOR_HIGHLIGHT_INT can change
	 * after class load, unlike the red and green constants.
	 */
	public static String addFontTagHighlight(String string) {
		return("<font color=\"#"+colorString(KIO_TEXTCOLOR_HIGHLIGHT_INT)+"\">"+string+"</font>");
	}
	
	/**
	 * Only the red, green and blue channels are written, each as two lowercase hex digits, and
	 * alpha is dropped. For example, red 255, green 0 and blue 16 give "ff0010".
	 */
	private static String colorString(int color) {
		return(String.format("%02x%02x%02x", Color.red(color),Color.green(color),Color.blue(color)));
	}
	
	public static String addFontTagRedIf(String string, boolean b) {
		if(b)
			return(addFontTagRed(string));
		else
			return(string);
	}

	/**
	 * Returns "" for a null date. Otherwise it gives date and time, both in the locale's SHORT
	 * style.
	 */
	public static String formatDateTime(Date date, Locale locale) {
		if(date==null)return "";
		java.text.DateFormat dateFormat=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
				locale);
		return dateFormat.format(date);
	}
	
	public static String formatDate(Date date, Locale locale) {
		if(date==null)return "";
		java.text.DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.SHORT,
		        locale);
		return dateFormat.format(date);
	}
	
	/**
	 * Expects a ','-separated list of epoch-millisecond values. A token that is not a valid long
	 * makes Long.parseLong throw.
	 */
	public static String formatDates(String dates, Locale locale) {
		SimpleStringSplitter sp = new SimpleStringSplitter(',');
		sp.setString(dates);
		String datesF="";
		while(sp.hasNext()) {
			String nextStr = sp.next();
			// Empty tokens, such as the middle one in "1000,,2000", are skipped.
			if(nextStr.length()>0) {
				Date freeDate = new Date(Long.parseLong(nextStr));
				java.text.DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.SHORT,
				        locale);
				// Each date is prefixed with a space, so a non-empty result starts with a space,
				// while an input with no dates gives "".
				datesF+=" "+dateFormat.format(freeDate);
			}
		}
		return(datesF);
	}
	
	public static String formatTime(Date date, Locale locale) {
		if(date==null)return "";
		java.text.DateFormat dateFormat=DateFormat.getTimeInstance(DateFormat.SHORT,
		        locale);
		return(dateFormat.format(date));
	}

	/**
	 * Picks uniformly from Settings.COLORS. If that array were empty, nextInt(0) would throw
	 * IllegalArgumentException.
	 */
	public static String randomColor() {
		int index = rnd.nextInt(Settings.COLORS.length);
		return(Settings.COLORS[index]);
	}

	/**
	 * Looks up "coachcomment_" plus commentId, for example "coachcomment_intro" for the id
	 * "intro". A missing resource is logged at debug level and gives "".
	 */
	public static String getCoachComment(Context ctx, String commentId) {
		String comp = "";
		try {
			int resIdComm = ctx.getResources().getIdentifier("coachcomment_"+commentId, "string",
	                "de.elvevio.android.kickitout");
	        if(resIdComm>0)
		        comp = ctx.getString(resIdComm);
	        else
	        	Log.d("KiO","not found: coachcomment_"+commentId);
		} catch(Exception e) {
			//nvm
		}
		return(comp);
	}
	
	public static int preferredBitmapSampleSize() {
		return 100;
	}
	
	public static Bitmap.Config preferredBitmapOptions() {
		return(Bitmap.Config.ARGB_8888);
	}

	/**
	 * The integer resource is a percentage, so a value of 120 becomes 1.2F.
	 */
	public static float getTextScale() {
        int textscale = KickItOutApplication.getInstance().getResources().getInteger(R.integer.text_scaling);
		return(((float)textscale)*0.01F);
	}
	
	/**
	 * Returns quietly on a null view. The bounce animation is loaded once with the first caller's
	 * Context and then shared.
	 */
	public static void playButtonAnim(Context ctx,final View v) {
		if(v==null)
			return;
		if(bounceAnim==null)
			bounceAnim = AnimationUtils.loadAnimation(ctx, R.anim.buttonbounce);
		v.startAnimation(bounceAnim);
	}

	public static void playRoleInAnim(Context ctx,final View v) {
		if(v==null)
			return;
		if(rollinAnim==null)
			rollinAnim = AnimationUtils.loadAnimation(ctx, R.anim.rolein);
		v.startAnimation(rollinAnim);
	}

	/**
	 * Unlike playButtonAnim, the roll-down, move-in and rotate-in helpers have no null check on
	 * the view.
	 */
	public static void playRollDownAnim(Context ctx, View view) {
		if(rolldownAnim==null)
			rolldownAnim = AnimationUtils.loadAnimation(ctx, R.anim.rolldown);
		view.startAnimation(rolldownAnim);
	}

	public static void playMoveInLeftAnim(Context ctx, View view) {
		if(moveinLeftAnim==null)
			moveinLeftAnim = AnimationUtils.loadAnimation(ctx, R.anim.moveinleft);
		view.startAnimation(moveinLeftAnim);
	}
	public static void playMoveInRightAnim(Context ctx, View view) {
		if(moveinRightAnim==null)
			moveinRightAnim = AnimationUtils.loadAnimation(ctx, R.anim.moveinright);
		view.startAnimation(moveinRightAnim);
	}
	/**
	 * Loads a new animation on every call instead of caching it, so each view gets its own
	 * instance.
	 */
	public static void playSlowFadeInAnim(Context ctx, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slowfadein));
	}
	
	public static void playFadeInAnim(Context ctx,final View v) {
		if(v==null)
			return;
		if(fadeinAnim==null)
			fadeinAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
		v.startAnimation(fadeinAnim);
	}
	
	public static void playAnimationThenRun(Context ctx,final View v, int animRes, final Runnable run) {
		// A fresh instance is loaded on each call, so the listener attached below belongs only to
		// this run. It never reaches the cached animations used by the other helpers.
		Animation anim = AnimationUtils.loadAnimation(ctx, animRes);
		if(run!=null) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The Runnable runs from onAnimationEnd, after the animation finishes. It is
					// skipped if the view never plays the animation to its end.
					run.run();
				}
			});
		}
		v.startAnimation(anim);
	}
	
	/**
	 * Reads the boolean "DESIGN_KIO5" from the private "KickItOutPrefs" preferences, which
	 * defaults to false. The font setters pass this value to FontManager.init.
	 */
	public static boolean oldDesign() {
		return(KickItOutApplication.getInstance().getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE).getBoolean("DESIGN_KIO5", false));
	}

	public static void fillHealthIndicator(ImageView img, int health) {
		int resId=R.drawable.injury;
		// The health thresholds are 100 for ok, 95 to 99 for high, 81 to 94 for medium, 30 to 80
		// for critical, and 29 or less for injury. A value above 100, such as 101, is not equal to
		// 100 and so falls into the high band.
		if(health==100)
			resId=R.drawable.health_ok;
		else if(health>94)
			resId=R.drawable.health_high;
		else if(health>80)
			resId=R.drawable.health_medium;
		else if(health>29)
			resId=R.drawable.health_critical;
		img.setImageResource(resId);
	}

		/**
		 * Shares the cached rotate-in animation across all views.
		 */
		public static void playRotateInAnim(Context ctx,final View v) {
			if(rotateinAnim==null)
				rotateinAnim = AnimationUtils.loadAnimation(ctx, R.anim.rotatein);
			v.startAnimation(rotateinAnim);
		}

	/**
	 * Maps 1 to Monday up to 7 to Sunday. This differs from java.util.Calendar, where Sunday is 1.
	 * Values outside 1 to 7 throw ArrayIndexOutOfBoundsException.
	 */
	public static int getWeekdayCalRes(int weekday) {
		int[] resIds = {
		R.drawable.calendar_mon,
		R.drawable.calendar_tue,
		R.drawable.calendar_wed,
		R.drawable.calendar_thu,
		R.drawable.calendar_fri,
		R.drawable.calendar_sat,
				R.drawable.calendar_sun,
		};

		return(resIds[weekday-1]);
	}

	public static String getTournamentRoundName(Context ctx, int koSize, final int day, boolean tournamentIsKO, boolean tournamentIsLeague, boolean swapTeams) {
		String koRName="";
		if(tournamentIsKO) {
			// Only the sizes 1, 2, 4, 8, 16 and 32 have a name; any other knockout size leaves the
			// round name empty.
			if (koSize == 1)
				koRName = ctx.getText(R.string.finals).toString();
			else if (koSize == 2)
				koRName = ctx.getText(R.string.semifinals).toString();
			else if (koSize == 4)
				koRName = ctx.getText(R.string.quarterfinals).toString();
			else if (koSize == 8)
				koRName = ctx.getText(R.string.eighthfinals).toString();
			else if (koSize == 16)
				koRName = ctx.getText(R.string.sixteenthfinals).toString();
			else if (koSize == 32)
				koRName = ctx.getText(R.string.thirtysecondfinals).toString();

			// With swapTeams, odd days get the ko1 suffix and even days ko2. For example, koSize 4
			// on day 3 gives the quarter-finals string, a space, then ko1.
			if(swapTeams) {
				if(day%2==1)
					koRName+=" "+ctx.getString(R.string.ko1);
				else
					koRName+=" "+ctx.getString(R.string.ko2);
			}
		} else {
			// Outside knockout mode the day number is appended after either the league-round label
			// or the generic round label.
			if(tournamentIsLeague)
				koRName=ctx.getText(R.string.leagueround)+" "+day+"";
			else
				koRName=ctx.getString(R.string.round)+" "+day+"";
		}
		return(koRName);
	}

	/**
	 * Clears all three cached faces and resets FontManager. The next font setter call then runs
	 * FontManager.init again with the current oldDesign() value.
	 */
	public static void resetFonts() {
		typefaceRegular = null;
		typeface = null;
		typefaceBoard = null;
		FontManager.reset();
	}
	/**
	 * Trims the subject and compares without regard to case, so only BUDDY_INVITATION returns
	 * true. A null subject makes trim() throw a NullPointerException.
	 */
	public static boolean isMessageWithActivationButton(String subject) {
		if("BUDDY_INVITATION".equalsIgnoreCase(subject.trim()))
			return(true);
		else
			return(false);
	}
	/**
	 * Returns "" for null. Most keys are compared without regard to case, but OFFER, COUNTEROFFER,
	 * INSIGHT, PRESENT, PACK_PURCHASED and APPLY must match exactly in upper case after trimming.
	 * An unknown subject that does not start with '$' is returned unchanged and untrimmed.
	 */
	public static String getLocalizedMessageSubject(Context ctx,String subject) {
		if(subject==null)
			return("");
		else if("PLAYER_SOLD".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectPlayerSold).toString();
		else if("PLAYER_BUYED".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectPlayerBuyed).toString();
		else if("REFUSAL".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectRefusal).toString();
		else if("SENT: OFFER".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectSentOffer).toString();
		else if("SENT: COUNTEROFFER".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectSentCounterOffer).toString();
		else if("TOURNAMENT_WINNER".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectTournamentWinner).toString();
		else if("TOURNAMENT_SECOND".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectTournamentSecond).toString();
		else if("PLAYER_RESIGNED".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectPlayerResigned).toString();
		else if("PLAYER_WILL_RESIGN".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectPlayerWillResign).toString();
		else if("WEEKLY_TOURNAMENT".equalsIgnoreCase(subject.trim()))
			subject = PET_WEEKLYCUP;
		else if("BUDDY_INVITATION".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.messageSubjectBuddyInvitation).toString();
		else if("OFFER".equals(subject.trim()))
			subject = ctx.getString(R.string.messageSubjectOffer);
		else if("COUNTEROFFER".equals(subject.trim()))
			subject = ctx.getString(R.string.counteroffer);
		else if("INSIGHT".equals(subject.trim()))
			subject = ctx.getString(R.string.messageSubjectInsight);
        else if("PRESENT".equals(subject.trim()))
            subject = ctx.getString(R.string.present);
		else if("PACK_PURCHASED".equals(subject.trim()))
			subject = ctx.getString(R.string.pack_opened);
		else if("APPLY".equals(subject.trim()))
			subject = ctx.getString(R.string.clan_admin);
		else if("BANKRUPT".equalsIgnoreCase(subject.trim()))
			subject = ctx.getResources().getText(R.string.bankrupt).toString();
		else {

			// A subject starting with '$' carries several language variants. The device language
			// is tried first and then English. If neither is present the result is "".
			if(subject.trim().startsWith("$")) {
				String localizedMsg = extractLocalizedMessage(subject, ctx.getResources().getConfiguration().locale.getLanguage());
				if(localizedMsg.length()==0)
					subject = extractLocalizedMessage(subject, "en");
				else
					subject=localizedMsg;
			}
		}
		return(subject);
	}

	/**
	 * Appends optional parts after the description, separated by " · ". For example, a 12-hour
	 * build with upkeep 50 yields the description, then " · ", the building_time label, ": 12 ",
	 * the hours label, then " · ", the upkeep label and ": 50". Zero or negative values leave
	 * their part out.
	 */
	public static String getDescription(Context ctx, ShopItem si) {
		String result="";
		String desc=si.getDescription();
		result=desc;
		if(si.getBuildingTimeHours()>0)
			result+=" · "+ctx.getString(R.string.building_time)+": "+si.getBuildingTimeHours()+" "+ctx.getString(R.string.hours);
		if(si.getUpkeep()>0)
			result+=" · "+ctx.getString(R.string.upkeep)+": "+si.getUpkeep();
		return(result);
	}

	/**
	 * Does nothing when the shop item is null. The ImageView is hidden with GONE when the item's
	 * image resource gives no drawable.
	 */
	public static void fillWithShopItem(BaseKickitoutActivity ctx, ShopItem si, TextView name, ImageView image, TextView description) {
		if(si!=null) {
			name.setText(si.getName());
			Drawable drawable = ctx.getDrawable(si.getImage());
			if(drawable!=null)
				image.setImageDrawable(drawable);
			else
				image.setVisibility(View.GONE);
			description.setText(getDescription(ctx, si));
		}
	}

	public static String formatTimespan(Context ctx, int timeLeft) {
		String result;
		// timeLeft is in seconds. Values up to 100, including zero and negative ones, are shown as
		// plain seconds; for example, 90 gives "90" and the sec label.
		if (timeLeft > 100) {
			int timeInHours = timeLeft / 3600;
			int minutesLeft = (timeLeft / 60) % 60;
			// From 101 to 3599 seconds only whole minutes are shown, truncated; for example, 150
			// gives "2" and the min label.
			if (timeLeft < 3600) {
				result = Integer.toString(timeLeft / 60) + " " + ctx.getString(R.string.min);
			} else if (timeInHours > 23) {
				int days = timeInHours / 24;
				timeInHours = timeInHours % 24;

				result = Integer.toString(days) + " " + ctx.getString(R.string.days) + " " +
						Integer.toString(timeInHours) + " " + ctx.getString(R.string.hours) + " " +
						Integer.toString(minutesLeft) + " " + ctx.getString(R.string.min);
			} else {
				result = Integer.toString(timeInHours) + " " + ctx.getString(R.string.hours) + " " +
						Integer.toString(minutesLeft) + " " + ctx.getString(R.string.min);
			}
		} else
			result = Integer.toString(timeLeft) + " " + ctx.getString(R.string.sec);
		return(result);
	}

	/**
	 * @return string with price and € sign
	 */
	public static String formatExtensionPrice(int customerPriceCents) {
		// The cents are divided by 100 and formatted with the default locale's NumberFormat, which
		// drops trailing zeros. For example, 199 gives "1.99" and 150 gives "1.5" in an English
		// locale. The euro sign is then put in front whatever the locale.
		StringBuffer sb = NumberFormat.getInstance().format(((float) customerPriceCents) / 100F, new StringBuffer(), new FieldPosition(0));
		sb.insert(0, "€");
		return sb.toString();
	}

	/**
	 * @return number formatted for the default locale
	 */
	public static String formatPrice(long price) {
		// Uses default-locale grouping. For example, 1234567 becomes "1,234,567" in an English
		// locale or "1.234.567" in a German one.
		NumberFormat nf = NumberFormat.getInstance();
		StringBuffer sb = nf.format(price, new StringBuffer(), new FieldPosition(0));
		return sb.toString();
	}

	/**
	 * Leagues whose countries include de, at or ch get the number followed by a dot, such as "2.".
	 * All others get an English suffix: "1st", "2nd" and "3rd", and "th" for every other level,
	 * such as "4th".
	 */
	public static String formatLeagueDivisionNo(League league) {
		if(league.getCountries().contains("de") || league.getCountries().contains("at")
				|| league.getCountries().contains("ch"))
			return Integer.toString(league.getLevel())+".";
		int level = league.getLevel();
		if(level==1)
			return "1st";
		if(level==2)
			return "2nd";
		if(level==3)
			return "3rd";
		return Integer.toString(league.getLevel())+"th";
	}

	/**
	 * Uses the system display metrics, not the app's own resources, and truncates the result. For
	 * example, 75 px at density 2.0 gives 37 dp.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int dp = (int) (px / displayMetrics.density);
		return dp;
	}

	/**
	 * Multiplies by density and truncates the result. For example, 10 dp at density 1.5 gives 15
	 * px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density);
		return px;
	}

	/**
	 * The view is made visible even when feet matches none of left, right or both. In that case it
	 * keeps whatever image it already had.
	 */
	public static void fillImageViewWithFeet(ImageView imgfeet, String feet) {
		imgfeet.setVisibility(View.VISIBLE);
		if("left".equalsIgnoreCase(feet))
			imgfeet.setImageResource(R.drawable.playerfeet_left);
		if("right".equalsIgnoreCase(feet))
			imgfeet.setImageResource(R.drawable.playerfeet_right);
		if("both".equalsIgnoreCase(feet))
			imgfeet.setImageResource(R.drawable.playerfeet_both);
	}
	/**
	 * Takes 1 to 7, shifted down to index 0 to 6 of the weekdays array. Other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String formatWeekday(int i) {
		return KickItOutApplication.getInstance().getResources().getStringArray(R.array.weekdays)[i-1];
	}

	/**
	 * Repeats the character, so ('-', 3) gives "---". Zero or a negative count gives "".
	 */
	public static String multipleChars(char c,int times) {
		String cs="";
		for(int i=0;i<times;++i)
			cs+=c;
		return cs;
	}

	public static int getDrawableForMessageTags(String tags) {
		if(tags!=null) {
			// TextUtils.split treats "," as a regular expression and does not trim, so in "a,
			// challenge" the second tag is " challenge" and matches nothing. An empty string gives
			// an empty list.
			List<String> tagList = Arrays.asList(TextUtils.split(tags, ","));
			// The first match in this fixed check order wins, whatever the order of the tags in
			// the string. For example, "training,challenge" gives the challenge icon.
			if(tagList.contains("challenge"))
				return R.drawable.challenge;
			if(tagList.contains("tournament"))
				return R.drawable.menuicon_play_tournament;
			if(tagList.contains("transfer"))
				return R.drawable.menuicon_transferlist;
			if(tagList.contains("training"))
				return R.drawable.menuicon_training;
			if(tagList.contains("insight"))
				return R.drawable.coach_scout_insight;
			if(tagList.contains("coach"))
				return R.drawable.menuicon_coach;
			if(tagList.contains("scout"))
				return R.drawable.menuicon_scoutlist;
			if(tagList.contains("resign"))
				return R.drawable.will_resign;
			if(tagList.contains("rock_concert"))
				return R.drawable.rock_concert;
			if(tagList.contains("buddy"))
				return R.drawable.menuicon_buddies;
			if(tagList.contains("building_site"))
				return R.drawable.building_site;
			if(tagList.contains("promotion"))
				return R.drawable.menuicon_promotion;
			if(tagList.contains("pack"))
				return R.drawable.menuicon_getpacks;
			if(tagList.contains("debt"))
				return R.drawable.debt;
			if(tagList.contains("transferlist"))
				return R.drawable.menuicon_transferlist;
			if(tagList.contains("present"))
				return R.drawable.present;
			if(tagList.contains("enlightenment"))
				return R.drawable.enlightenment;
			if(tagList.contains("rename"))
				return R.drawable.rename;
			if(tagList.contains("crystal_ball"))
				return R.drawable.crystal_ball;
			if(tagList.contains("upkeep"))
				return R.drawable.menuicon_transactions;
			if(tagList.contains("league"))
				return R.drawable.menuicon_play_league;
			if(tagList.contains("rookie_contract"))
				return R.drawable.rookie_contract;
			if(tagList.contains("mascot"))
				return R.drawable.mascot_sheep;
			if(tagList.contains("offer"))
				return R.drawable.player_offer;
			if(tagList.contains("clans"))
				return R.drawable.clans;
			if(tagList.contains("level_up"))
				return R.drawable.level_up;
		}
		return R.drawable.menuicon_messages;
	}

	/**
	 * Styles only the children of the given view, not the root itself, and descends into nested
	 * ViewGroups. The tag "default" opts a Button or TextView out of styling.
	 */
	public static void setTypefaceByTag(View view) {
		
		if(view instanceof ViewGroup) {
			for(int i=0;i<((ViewGroup)view).getChildCount();++i) {
				View child = ((ViewGroup)view).getChildAt(i);
				// Button is tested before TextView because Button is a subclass of TextView.
				// Otherwise every Button would get the regular face instead of the button face.
				if(child instanceof Button) {
					if(!"default".equals(child.getTag()))
						GUITools.setTypeface((TextView)child, view.getContext().getAssets());
				} else if(child instanceof TextView) {
					// TextViews tagged "typefacehead" get the button face and those tagged "board"
					// get the board face. Other untagged or differently tagged TextViews get the
					// regular face.
					if("typefacehead".equals(child.getTag()))
						GUITools.setTypeface((TextView)child, view.getContext().getAssets());
					else if(!"default".equals(child.getTag())) {
					if("board".equals(child.getTag()))
						GUITools.setTypefaceBoard((TextView)child, view.getContext().getAssets());
					else
						GUITools.setTypefaceRegular((TextView)child, view.getContext().getAssets());
				}
				} else if(child instanceof ViewGroup) {
					setTypefaceByTag(child);
				}
			}
		}
		
	}
	/**
	 * For each known subject keyword this method loads a template string and fills its '$'
	 * placeholders from the ','-separated fields of body, in a fixed order. Missing or non-numeric
	 * fields where a number is parsed make the parse throw.
	 */
	public static String getLocalizedMessageBody(BaseKickitoutActivity ctx, String subject,String body) {

		if("PLAYER_SOLD".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messagePlayerSold);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// An example body is "17,Smith,250000,Team": $pid becomes 17, $n becomes Smith, $f
			// becomes 250000 formatted by formatPrice, and the optional fourth field fills $t.
			subject = subject.replace("$pid", sp.next()).replace("$n",sp.next()).replace("$f",GUITools.formatPrice(Long.parseLong(sp.next())));
			if(sp.hasNext())
				subject = subject.replace("$t",sp.next());
		} else if("PLAYER_BUYED".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messagePlayerBuyed);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = subject.replace("$pid", sp.next()).replace("$n",sp.next()).replace("$f",GUITools.formatPrice(Long.parseLong(sp.next())));
			if(sp.hasNext())
				subject = subject.replace("$t",sp.next());
		} else if("REFUSAL".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messageRefusal);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// $pid is replaced before $p. Since "$p" is a prefix of "$pid", the reverse order
			// would replace the start of "$pid" and leave "id" behind in the text.
			subject = subject.replace("$pid", sp.next()).replace("$t",sp.next());
			if(sp.hasNext())
				subject = subject.replace("$p",sp.next());
			if(sp.hasNext())
				subject = subject.replace("$b",sp.next());
		} else if("TOURNAMENT_WINNER".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messageTournamentWinner);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// The winner and runner-up bodies need exactly three fields, in the order $n, $c, $p.
			subject = subject.replace("$n", sp.next()).replace("$c", sp.next()).replace("$p", sp.next());
		} else if("TOURNAMENT_SECOND".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messageTournamentSecond);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = subject.replace("$n", sp.next()).replace("$c", sp.next()).replace("$p", sp.next());
		} else if("PLAYER_RESIGNED".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messagePlayerResigned);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = subject.replace("$pid", sp.next()).replace("$n",sp.next()).replace("$a",sp.next());

		} else if("PLAYER_WILL_RESIGN".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messagePlayerWillResign);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = subject.replace("$pid", sp.next()).replace("$n",sp.next()).replace("$a",sp.next()).replace("$r",sp.next());
		} else if("WEEKLY_TOURNAMENT".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messageWeeklyTournament);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// The first field is epoch milliseconds, shown in SHORT date-time form for the device
			// locale.
			subject = subject.replace("$d", GUITools.formatDateTime(new Date(Long.parseLong(sp.next())), ctx.getResources().getConfiguration().locale));
		} else if("BUDDY_INVITATION".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.messageBuddyInvitation);
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = subject.replace("$id", sp.next()).replace("$n",sp.next());
		} else if("INSIGHT".equalsIgnoreCase(subject.trim())) {
			// Returns early with its own result. The body is request, player id, value and an
			// optional qualifier. If the player is not found through ctx.getPlayer, the result is
			// "".
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			String request = sp.next();
			long playerId = Long.parseLong(sp.next());
			Player player=ctx.getPlayer(playerId);
			String result="";
			if(player!=null) {
				int value=Integer.parseInt(sp.next());
				String qualifier = sp.hasNext()?sp.next():"";
				// Only "mindiff" and "maxdiff" choose a template. For any other request the result
				// stays "", and the later replacements have nothing to act on.
				if("mindiff".equalsIgnoreCase(request)) {
					result=ctx.getString(R.string.messageInsightMin);
				}
				if("maxdiff".equalsIgnoreCase(request)) {
					result=ctx.getString(R.string.messageInsightMax);
				}
				result = result.replace("$n", player.getFirstname()+" "+player.getName()).replace("$p", Integer.toString(value)).replace("$q", qualifier);
			}
			return(result);
		} else if("COUNTEROFFER".equalsIgnoreCase(subject.trim()) || "SENT: COUNTEROFFER".equalsIgnoreCase(subject.trim())) {
			if("COUNTEROFFER".equalsIgnoreCase(subject.trim())) {
				subject=ctx.getString(R.string.messageCounterOffer);
			}
			if("SENT: COUNTEROFFER".equalsIgnoreCase(subject.trim())) {
				subject=ctx.getString(R.string.messageSentCounterOffer);
			}
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// The field order is tid, price, buyer, one ignored field, market value and player
			// name. All fields are read before anything is replaced, so a short body throws before
			// any text is returned.
			int tid = Integer.parseInt(sp.next());
			// The price is parsed as a long, so a body price beyond the int range is accepted.
			long price = Long.parseLong(sp.next());
			int buyer = Integer.parseInt(sp.next());
			sp.next();
			long marketValue=Long.parseLong(sp.next());
			String playerName = sp.next();
			subject = subject.replace("$b", GUITools.formatPrice(price)).replace("$p",playerName).replace("$n", GUITools.formatPrice(marketValue));
			String sender = ctx.getString(R.string.somebody);
			// A buyer of 0 keeps the generic somebody text. Otherwise the team name comes from
			// TeamsCache.
			if(buyer!=0)
				sender = TeamsCache.getInstance().getTeam(buyer).getName();
			subject = subject.replace(
					"$t", sender);
		} else if("OFFER".equalsIgnoreCase(subject.trim()) || "SENT: OFFER".equalsIgnoreCase(subject.trim())) {
			if("OFFER".equalsIgnoreCase(subject.trim())) {
				subject=ctx.getString(R.string.messageOffer);
			}
			if("SENT: OFFER".equalsIgnoreCase(subject.trim())) {
				subject=ctx.getString(R.string.messageSentOffer);
			}
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			// The player's name and transfer fee come from the cached own players when the id is
			// found. Otherwise they stay "" until the optional fields below supply them.
			long pid = Long.parseLong(sp.next());
			String pname="";
			Player player=MyPlayersHolder.getInstance().findCachedPlayer((int)pid);
			String value="";
			if(player!=null) {
				value=GUITools.formatPrice(player.getTransferFee());
				pname=player.getName();
			}
			long price = Long.parseLong(sp.next());
			int buyer=Integer.parseInt(sp.next());
			// Only if a fourth field exists does it fill $n, followed by an optional market value
			// and player name. The buyer is then set to 0 so no team lookup happens, and the later
			// "$n" replacement finds nothing left to replace.
			if(sp.hasNext()) {
				subject = subject.replace("$n", sp.next());
				if(sp.hasNext()) {
					value = GUITools.formatPrice(Long.valueOf(sp.next()));
					if(sp.hasNext())
						pname = sp.next();
				}
				buyer=0;
			}
			subject = subject.replace("$b", GUITools.formatPrice(price)).replace("$p",pname).replace("$v", value);
			String sender = ctx.getString(R.string.somebody);
			if(buyer!=0)
				sender = TeamsCache.getInstance().getTeam(buyer).getName();
			subject = subject.replace(
					"$n", sender);
		} else if("PRESENT".equalsIgnoreCase(subject.trim())) {
            subject=ctx.getString(R.string.messagePresentFromBuddy);
			SimpleStringSplitter sp=new SimpleStringSplitter(',');
			sp.setString(body);
			subject=subject.replace("$t",sp.next());
        } else if("PACK_PURCHASED".equalsIgnoreCase(subject.trim())) {
            SimpleStringSplitter sp = new SimpleStringSplitter(',');
            sp.setString(body);
            // The first field must parse as an integer. The second field, the pack name, is
            // returned as it stands, without using a template.
            int packId = Integer.valueOf(sp.next());
            String pack = sp.next();
            return pack;
        } else if("APPLY".equalsIgnoreCase(subject.trim())) {
			SimpleStringSplitter sp = new SimpleStringSplitter(',');
			sp.setString(body);
			subject = ctx.getString(R.string.message_apply_clan);
			subject = subject.replace("$c", sp.next()).replace("$t", sp.next()).replace("$i", sp.next()).replace("$p", sp.next());
		} else if("BANKRUPT".equalsIgnoreCase(subject.trim())) {
			subject=ctx.getString(R.string.msg_bankrupt);
		}
		else {
			// Unlike getLocalizedMessageSubject, a '$' subject here takes its language variants
			// from body and not from the subject. Any other unknown subject returns the raw body.
			if(subject.trim().startsWith("$")) {
				String localizedMsg = extractLocalizedMessage(body, ctx.getResources().getConfiguration().locale.getLanguage());
				if(localizedMsg.length()==0)
					subject = extractLocalizedMessage(body, "en");
				else
					subject=localizedMsg;
			} else
				subject=body;
		}
		return(subject);
	}
	/**
	 * A '$' subject is first reduced to the device-language or English variant. Then $b is
	 * replaced with playerDaemon.
	 */
	public static String getLocalizedMascotDescription(Context ctx, String subject,String playerDaemon, String payload) {
		if(subject.trim().startsWith("$")) {
			String localizedMsg = extractLocalizedMessage(subject, ctx.getResources().getConfiguration().locale.getLanguage());
			if(localizedMsg.length()==0)
				subject = extractLocalizedMessage(subject, "en");
			else
				subject=localizedMsg;
		}
			
		subject=subject.replace("$b", playerDaemon);
		// A payload other than empty or "0" is read as epoch milliseconds, and the date is
		// appended in parentheses. A non-numeric payload makes Long.parseLong throw.
		if(!TextUtils.isEmpty(payload) && !"0".equals(payload))
			subject=subject+" ("+formatDateTime(new Date(Long.parseLong(payload)),ctx.getResources().getConfiguration().locale)+")";
		return(subject);
	}
	/**
	 * Splits on '$' and returns the text after "<lang>:" in the first matching item. For example,
	 * "$en:Goal!$de:Tor!" with lang "de" yields "Tor!". Returns "" when no item matches.
	 */
	private static String extractLocalizedMessage(String subject, String lang) {
		
		SimpleStringSplitter sp = new SimpleStringSplitter('$');
		sp.setString(subject.trim());
		while(sp.hasNext()) {
			String item=sp.next();
			// The prefix is compared in lower case, so stored prefixes must be lowercase. A
			// translation that itself contains '$' would be cut at that character.
			if(item.startsWith(lang.toLowerCase()+":")) {
				subject=item.substring(lang.length()+1);
				return(subject);
			}
		}
		return("");
	}
	
	/**
	 * Only the eight listed exact score strings return true. Any other string, including null or
	 * one with spaces, returns false.
	 */
	public static boolean isCloseResult(String result) {
		return("0:0".equals(result) 
				|| "1:0".equals(result)
				|| "1:1".equals(result)
				|| "0:1".equals(result)
				|| "2:1".equals(result)
				|| "1:2".equals(result)
				|| "2:2".equals(result)
				|| "2:3".equals(result)
				);
	}
	
	/**
	 * The challenge's target replaces $t; for example, a target of 5 turns "$t" in the text into
	 * "5".
	 */
	public static String getLocalizedChallengeSubject(BaseKickitoutActivity ctx, final Challenge challenge) {
		String subject="";
		subject = ctx.getStringDef("challenge_"+challenge.getProperty(), challenge.get("description"));
		subject = subject.replace("$t", Integer.toString(challenge.getTarget()));
		return(subject);
	}
	
	/**
	 * Builds a ", "-separated list with one piece per recognized award entry, using the same ';'
	 * and ',' layout as getChallengeAwardImage. Entries of any other kind are skipped without
	 * adding text.
	 */
	public static String getLocalizedChallengeAwardDescription(BaseKickitoutActivity ctx, final Challenge challenge) {
		String descr="";
		String awardDescr = challenge.getAwardDescr();
		if(awardDescr==null)
			return("");
		SimpleStringSplitter sp2 = new SimpleStringSplitter(';');
		sp2.setString(awardDescr);
		while(sp2.hasNext()) {
			String awd = sp2.next();
			if(awd.length()>0) {
				SimpleStringSplitter sp3 = new SimpleStringSplitter(',');
				sp3.setString(awd);
				String award = sp3.next();
				if("IE".equals(award)) {
					int qty = Integer.parseInt(sp3.next());
					String category = sp3.next();
					String value = sp3.next();
					if(descr.length()>0)
						descr+=", ";
					String invName = InventoryItemVisualizer.getName(ctx, category, value);
					// The item name may carry $q and $d placeholders, which have no values here,
					// so each is shown as "?". For example, 2 of an item gives "2x" followed by
					// the name.
					invName=invName.replace("$q","?").replace("$d","?");
					String invItemName = Integer.toString(qty)+"x "+invName;
					descr+=invItemName;
				} else if("SE".equals(award)) {
					String extSet = sp3.next();
					if(descr.length()>0)
						descr+=", ";
					descr+=ctx.getString("extset_"+extSet);
				} else if("MO".equals(award)) {
					int value = Integer.parseInt(sp3.next());
					String awardArea = sp3.next();
					if(descr.length()>0)
						descr+=", ";
					descr+=ctx.getString(R.string.morale);
					descr+=" +"+Integer.toString(value);
				} else if("CS".equals(award)) {
					int value = Integer.parseInt(sp3.next());
					String awardArea = sp3.next();
					if(descr.length()>0)
						descr+=", ";
					descr+=ctx.getString(R.string.clan_prestige);
					descr+=" +"+Integer.toString(value);
				} else if("SU".equals(award)) {
					// All four fields must parse as ints even though only the level is shown. The
					// text is the string resource "stadium" plus the level, such as "stadium3".
					int level = Integer.parseInt(sp3.next());
					int duration = Integer.parseInt(sp3.next());
					int size = Integer.parseInt(sp3.next());
					int drive = Integer.parseInt(sp3.next());
					if(descr.length()>0)
						descr+=", ";
					descr+=ctx.getString("stadium"+Integer.toString(level));
				} else if("YP".equals(award)) {
					int height = Integer.parseInt(sp3.next());
					int prestige = Integer.parseInt(sp3.next());
					int morale = Integer.parseInt(sp3.next());
					int persType = Integer.parseInt(sp3.next());
					int trophy = Integer.parseInt(sp3.next());
					if(descr.length()>0)
						descr+=", ";
					descr+=Integer.toString(height)+" "+ctx.getString(R.string.player);
				}
			}
		}
		return(descr);
	}

	public static String addFontTagRedOrGreen(String s, boolean red) {
		return(red?addFontTagRed(s):addFontTagGreen(s));
	}

	public static int parseIntSafe(String cr) {
		// isDigitsOnly rejects signs, so "-5" gives 0, and null or empty text gives 0 as well.
		// Digit strings beyond the int range fail in parseInt and fall back to 0.
		if(!TextUtils.isEmpty(cr) && TextUtils.isDigitsOnly(cr)) {
			try {
				int int_cr = Integer.parseInt(cr);
				return(int_cr);
			} catch(NumberFormatException e) {
				// out of int range, fall back to 0
			}
		}
		return(0);
	}

	public static int getHealthColor(double health) {

		try {
			Resources resources = KickItOutApplication.getInstance().getResources();
			if(resources==null)
				return(R.color.kio_health_green);
			// The color bands are 100 or more for green, above 94 for yellow, above 80 for orange,
			// and red otherwise. For example, 90 gives orange and 80 gives red.
			if(health>=100)
				return(resources.getColor(R.color.kio_health_green));
			else if(health>94)
				return(resources.getColor(R.color.kio_health_yellow));
			else if(health>80)
				return(resources.getColor(R.color.kio_health_orange));
			else
				return(resources.getColor(R.color.kio_health_red));
		} catch(NullPointerException e) {
			return(R.color.kio_text);
		}
	}
}
