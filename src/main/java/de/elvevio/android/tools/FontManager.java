/*
 * Loads three typefaces once per process from the app's assets and hands them out by tag. init
 * builds the shared instance from one of two font sets chosen by the kio5 flag; getInstance
 * returns null before init and after reset. init does nothing while an instance exists, so reset
 * must come first to switch font sets.
 */
package de.elvevio.android.tools;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    /**
     * These values are the map keys the constructor fills, so they can be passed straight to
     * getTypeface.
     */
    public static final String BOARD = "board";
    public static final String BUTTONS = "buttons";
    public static final String REGULAR = "regular";

    public static String fontPathRegular = "fonts/RobotoCondensed-Regular.ttf";
    public static String fontPathBoard = "fonts/edundot.ttf";
    public static String fontPathButtons = "fonts/Sanitechtro.ttf";
    public static String fontPathRegular5 = "fonts/Updike.ttf";
    public static String fontPathBoard5 = "fonts/Updike.ttf";
    public static String fontPathButtons5 = "fonts/shermlock.ttf";

    private static FontManager instance;
    private Map<String,Typeface> fonts=new HashMap<>();
    private static final String LOG_TAG = "FontManager";

    public FontManager(boolean kio5, AssetManager assets) {
        Log.d(LOG_TAG, "new font manager, kio5="+kio5);
        // In the kio5 set, regular and board both load the same font file.
        if(kio5) {
            fonts.put("regular", Typeface.createFromAsset(assets, fontPathRegular5));
            fonts.put("board", Typeface.createFromAsset(assets, fontPathBoard5));
            fonts.put("buttons", Typeface.createFromAsset(assets, fontPathButtons5));
        } else {
            fonts.put("regular", Typeface.createFromAsset(assets, fontPathRegular));
            fonts.put("board", Typeface.createFromAsset(assets, fontPathBoard));
            fonts.put("buttons", Typeface.createFromAsset(assets, fontPathButtons));
        }
    }

    public static FontManager getInstance() {
        return instance;
    }

    public static void reset() {
        if(instance!=null) {
            instance.fonts.clear();
            Log.d(LOG_TAG, "resetting font manager");
            instance = null;
        }
    }

    public static void init(boolean kio5, AssetManager assets) {
        if(instance==null) {
            instance = new FontManager(kio5, assets);
        }
    }
    /**
     * Returns null for a tag other than the three known ones.
     */
    public Typeface getTypeface(String tag) {
        return fonts.get(tag);
    }

}
