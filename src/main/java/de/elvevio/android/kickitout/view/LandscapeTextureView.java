/*
 * Renders an animated landscape into a TextureView: a ground fill and grass tiles, building
 * sprites for the entities the Inventory holds, moving vehicles and fan groups, and an overlay, at
 * hand-placed positions for either a phone or a tablet layout. When the surface becomes available,
 * a single thread named "renderer" calls render with a fixed delay of 50 ms. Each call first
 * advances the simulation through LandscapeEngine and GameState, then locks the canvas and redraws
 * the whole scene back to front. Every building drawn records a circular click area in a fresh
 * map, which replaces the published map once the frame is done; onTouch reads that map on the UI
 * thread and hands a hit entity to the BuildingClickListener. Bitmaps and entity lookups are
 * cached per view, while the vehicle set is static and shared by all instances.
 */
package de.elvevio.android.kickitout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.Inventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.tools.BuildingClickListener;
import de.elvevio.android.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * TargetApi only tells lint that API 14 calls such as TextureView are intended here; it performs
 * no version check at run time.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LandscapeTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {
	/**
	 * Second tint, multiplied into the second fan overlay layer and passed to
	 * LandscapeEngine.spawnFans; a value of 0 leaves that layer untinted.
	 */
	private int color2;

	private static final String LOG_TAG = "LandscapeTextureView";
	private static final float VEHICLE_SPEED = 7;
	private static final float FANS_SPEED = 2;

	/**
	 * A touch that comes less than 500 ms after the last accepted hit is ignored, so one tap
	 * cannot open two buildings.
	 */
	private static final long TOUCH_THRESHOLD_MS = 500;
	/**
	 * Drawn over the whole canvas at the start of each frame, replacing the previous frame before
	 * any tile or sprite is painted.
	 */
	private static final int GROUND_COLOR = 0xffb5d265;
	private static final int GROUND_COLOR_WINTER = 0xffeeeeee;

	// random range for spawning per frame. higher number =>
	// less likely
	private static final int VEHICLE_SPAWN_PROBABILITY = 12000;

	// these are the color values of Vehicles that will be used
	// randomly
	private static final int[] VEHICLE_COLORS = new int[] { -2284920, -8921822, -1118482, -10070563, -10066330,
			-2232747, -1153315, -11145507 };

	/**
	 * Only the renderer thread uses this, to decide each frame whether a car or a fan group
	 * spawns.
	 */
	private final Random rnd = new Random();

	private Paint paint;
	private BuildingClickListener listener;
	private boolean isTablet;
	/**
	 * Keyed by drawable resource id, so each sprite is decoded once and reused on every later
	 * frame.
	 */
	private Map<Integer, BitmapDrawable> bitmaps = new HashMap<Integer, BitmapDrawable>();

	/**
	 * Set only when a click reaches the listener; it starts at 0, so the first touch is never
	 * throttled.
	 */
	private long lastTouch;
	private Inventory inventory;

	/**
	 * Static, so vehicles spawned by one instance stay in the set and are drawn by any other
	 * instance that runs later.
	 */
	private static Set<Vehicle> vehicles = new HashSet<Vehicle>();
	private int color1;

	/**
	 * The renderer thread writes this map in drawBitmap and the UI thread reads it in onTouch,
	 * hence a concurrent map. It is keyed by physical entity type, so when several levels of one
	 * type are drawn, the one drawn last owns the click area. Each frame fills a new map, which
	 * replaces this one when the frame is drawn.
	 */
	private volatile Map<String, ClickableArea> clickableAreas = new ConcurrentHashMap<String, ClickableArea>();
	/**
	 * Used only by the renderer thread; doDraw gives it a new map on each frame before it is
	 * filled.
	 */
	private Map<String, ClickableArea> nextAreas = new ConcurrentHashMap<String, ClickableArea>();
	/**
	 * Handle of the repeating render task, which both onDetachedFromWindow and
	 * onSurfaceTextureDestroyed cancel.
	 */
	private ScheduledFuture<?> scheduledFuture;
	/**
	 * Each of the three path lists is filled on the first frame from that frame's unit and layout,
	 * then reused unchanged for the life of the view.
	 */
	private List<VehiclePath> streetPaths = new ArrayList<VehiclePath>();
	private List<VehiclePath> pavementPaths = new ArrayList<VehiclePath>();
	private List<VehiclePath> tramPaths = new ArrayList<VehiclePath>();
	/**
	 * rectSrc and rectDest are overwritten on each bitmap draw instead of being allocated per
	 * sprite, so their values only matter within one call.
	 */
	private Rect rectSrc = new Rect();
	private RectF rectDest = new RectF();
	/**
	 * Time zero for animatedSize's sine wave.
	 */
	private long startTime = 0;

	/**
	 * When false, doDraw paints only the ground and grass and records no click areas, so no touch
	 * finds a building.
	 */
	private boolean drawBuildings = true;
	/**
	 * Switches the ground color and the grass, tree and academy sprites to their winter variants.
	 */
	private boolean winter = false;
	private ScheduledExecutorService executorService;
	/**
	 * Delay between the end of one frame and the start of the next, and also the fixed time step
	 * each frame simulates.
	 */
	private static final long FRAME_INTERVAL_MS = 50;

	/**
	 * iePetOnlyCache is keyed by entity type and iePetSubtypeCache by "type_subtype"; both keep an
	 * entity once it has been found.
	 */
	private Map<String, InventoryEntity> iePetOnlyCache = new HashMap<String, InventoryEntity>();
	private Map<String, InventoryEntity> iePetSubtypeCache = new HashMap<String, InventoryEntity>();

	/**
	 * Without an inventory from the caller, this view uses a DummyInventory, a null listener and
	 * colors of 0, so touches are ignored and fan layers stay untinted.
	 */
	public LandscapeTextureView(Context context) {
		super(context);
		init(false, new DummyInventory(), null, 0, 0);
	}

	public LandscapeTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, new DummyInventory(), null, 0, 0);
	}

	/**
	 * Use this constructor to get clickable buildings and tinted fans.
	 */
	public LandscapeTextureView(Context context, boolean isTablet, Inventory inventory, BuildingClickListener listener,
			int color1, int color2) {
		super(context);
		init(isTablet, inventory, listener, color1, color2);
	}

	/**
	 * Keyed by physical entity type, so a later call for the same type replaces the earlier area
	 * in this frame's map.
	 */
	private void addClickableArea(InventoryEntity ie, float x, float y, float radius) {
		nextAreas.put(ie.getPhysicalEntityType(), new ClickableArea(x, y, radius, ie));
	}

	/**
	 * Scale factor swinging between 0.75 and 1.25 about every 1885 ms (2π × 300); for example
	 * about 471 ms after startTime it reaches 1.25.
	 */
	private float animatedSize() {
		return 1 + (float) Math.sin((System.currentTimeMillis() - startTime) / 300.0f) * 0.25f;
	}

	/**
	 * draws the landscape. The positions of buildings, streets and decoration are hand-crafted for the phone and
	 * the tablet layout.
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 */
	private void doDraw(Canvas canvas) {
		// getWidth() and 10 are ints, so the division truncates before conversion: a
		// 1085-pixel-wide canvas gives a unit of 108.
		final float unit = canvas.getWidth() / 10;
		// A fresh map per frame means areas of buildings no longer drawn disappear once the frame
		// is published.
		nextAreas = new ConcurrentHashMap<String, ClickableArea>();

		// Paths are only built while a list is empty, so they keep the unit of the first frame
		// even if the canvas size later changes.
		if (streetPaths.isEmpty()) {
			LandscapeEngine.initStreetPaths(unit, isTablet, streetPaths);
		}
		if (tramPaths.isEmpty()) {
			LandscapeEngine.initTramPaths(unit, isTablet, tramPaths);
		}
		if (pavementPaths.isEmpty()) {
			LandscapeEngine.initPavementPaths(unit, isTablet, pavementPaths);
		}
		// The ground color is the backdrop under the grass tiles; the opaque view needs every
		// pixel painted each frame.
		canvas.drawColor(winter ? GROUND_COLOR_WINTER : GROUND_COLOR);
		try {
			if (!isTablet) {
				// draw grass
				for (int row = 0; row < 10; row++) {
					// The outer loop steps x and the inner loop steps y, so the phone layout lays
					// 10 columns by 12 rows of unit-wide grass tiles.
					for (int col = 0; col < 12; col++) {
						drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), row * unit,
								col * unit, unit, null);
					}
				}

				if (drawBuildings) {

					// From here on, order matters: later calls paint over earlier ones, so moving
					// a line changes which sprite covers which, not just where it sits.
					drawBuilding(canvas, "Airport", null, R.drawable.airport, 2.5f * unit, -1 * unit, 8 * unit);
					drawBuilding(canvas, "Jet", null, R.drawable.jet, 8.25f * unit, 0 * unit, 0.8f * unit);
					drawBuildingSiteSign(canvas, "Airport", 7.0f * unit, 0 * unit, 1 * unit);

					// vert. Strasse
					drawBitmap(canvas, getBitmap(R.drawable.street12), -5f * unit, -2f * unit, 10 * unit, null);

					// trees
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2.5f * unit,
							-0.5f * unit, 1.5f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2.0f * unit,
							0.0f * unit, 1.5f * unit, null);

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), -0.5f * unit,
							1.1f * unit, 1.5f * unit, null);
					// tribuene direkt beim Stadion
					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 2.0f * unit, 2.15f * unit, 6.0f * unit,
							null);
					drawBitmap(canvas, getBitmap(R.drawable.street17), 6.0f * unit, 0.4f * unit, 5.0f * unit, null);
					drawBitmap(canvas, getBitmap(R.drawable.street9), -3.0f * unit, 5.05f * unit, 6.0f * unit, null);

					// uebungsplatz

					drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, 0 * unit, 2.5f * unit,
							3.4f * unit);
					// Every level present in the inventory is drawn at the same spot, so a later
					// level is painted over an earlier one and takes over its click area.
					drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, 0 * unit, 2.5f * unit,
							3.4f * unit);

					drawBuildingSiteSign(canvas, "Training Field", 1.5f * unit, 3.0f * unit, 1 * unit);

					drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, -0.7f * unit, 2.5f
							* unit, 4.5f * unit);
					drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, -0.7f * unit, 2.5f
							* unit, 4.5f * unit);
					drawBuilding(canvas, "Training Center", "3a", R.drawable.training_center_3a, -0.7f * unit, 2.5f
							* unit, 4.5f * unit);

					drawBuildingSiteSign(canvas, "Training Center", 1.5f * unit, 3.0f * unit, 1 * unit);

					// Carpark levels share one position and width, so each level's sprite replaces
					// the previous one in place.
					drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, 7.0f * unit, 5.5f * unit, 3.4f * unit);
					drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, 7.0f * unit, 5.5f * unit, 3.4f * unit);
					drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, 7.0f * unit, 5.5f * unit, 3.4f * unit);

					drawBuildingSiteSign(canvas, "Carpark", 8.5f * unit, 5.0f * unit, 1 * unit);

					drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, 7.0f * unit, 3.5f * unit,
							3.4f * unit);
					// Levels 2 and 3 sit one unit lower than level 1; level 3 uses the sprite
					// without the tram.
					drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, 7.0f * unit, 4.5f * unit,
							3.4f * unit);
					drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_wo_tram, 7.0f * unit,
							4.5f * unit, 3.4f * unit);

					drawBuildingSiteSign(canvas, "Parking Deck", 8.5f * unit, 5.0f * unit, 1 * unit);

					// Vehicles in the upper band [0, 7 units) are drawn here, so the trees and
					// stadium painted afterwards cover them.
					drawVehiclesClipped(canvas, unit, new RectF(0, 0, canvas.getWidth(), 7f * unit));

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 5.0f * unit,
							4.0f * unit, 1.5f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 5.5f * unit,
							4.4f * unit, 1.5f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 5.8f * unit,
							2.8f * unit, 1.5f * unit, null);

					// Stadium level 0 is smaller and further in; levels 1 to 6f step wider and
					// higher up as the sprites grow.
					drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, 2.5f * unit, 6.5f * unit, 5f * unit);

					drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, 2.0f * unit, 6.0f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, 2.0f * unit, 6.0f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, 2.0f * unit, 6.0f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, 2.0f * unit, 5.0f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, 1.3f * unit, 4.5f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "6a", R.drawable.stadium_6_6a, 1.3f * unit, 4.5f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "6b", R.drawable.stadium_6_6b, 1.3f * unit, 4.5f * unit,
							6.8f * unit);
					drawBuilding(canvas, "Stadium", "6f", R.drawable.stadium_6_6f, 1.3f * unit, 4.5f * unit,
							6.8f * unit);
					drawBuildingSiteSign(canvas, "Stadium", 4.5f * unit, 6.5f * unit, 1 * unit);

					drawBuilding(canvas, "Villa", null, R.drawable.villa, 7.0f * unit, 2.5f * unit, 2.4f * unit);

					drawBuildingSiteSign(canvas, "Villa", 8.0f * unit, 3.0f * unit, 1 * unit);

					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 2.0f * unit, 8.0f * unit, 6.0f * unit,
							null);
					drawBitmap(canvas, getBitmap(R.drawable.street9), 6.0f * unit, 5.7f * unit, 6.0f * unit, null);
					drawBitmap(canvas, getBitmap(R.drawable.street17), -2.0f * unit, 10.9f * unit, 5.0f * unit, null);

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), -0.5f * unit,
							9.0f * unit, 1.5f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 0.2f * unit,
							8.1f * unit, 1.5f * unit, null);
					// The Christmas tree is added only while Tools.isNearXmas() holds; it never
					// takes a click area.
					if (Tools.isNearXmas()) {
						drawBitmap(canvas, getBitmap(R.drawable.tree_xmas), 1.8f * unit, 8.1f * unit, 1f * unit, null);
					}

					drawBuilding(canvas, "Office", "1", R.drawable.office_1, 2.0f * unit, 9.0f * unit, 2.2f * unit);
					drawBuilding(canvas, "Office", "2", R.drawable.office_2, 2.0f * unit, 9.0f * unit, 2.2f * unit);
					drawBuilding(canvas, "Office", "3", R.drawable.office_3, 2.0f * unit, 9.0f * unit, 2.2f * unit);
					drawBuilding(canvas, "Office", "4", R.drawable.office_4, 2.0f * unit, 9.0f * unit, 2.2f * unit);
					drawBuildingSiteSign(canvas, "Office", 2.5f * unit, 9.0f * unit, 1 * unit);
					// This lookup goes straight to the inventory on every frame, without the
					// drawBuilding caches.
					InventoryEntity officeIE = inventory.findInventoryEntityByType("Office");
					// The pulsing sponsor icon shows only while opt1 is 0 and opt3 is under 30; a
					// missing office shows nothing.
					if (officeIE != null && officeIE.getOpt1() == 0 && officeIE.getInt("opt3") < 30) {
						// The left edge moves by a quarter of the scaled width, so the icon grows
						// and shrinks about a fixed horizontal center of 2.7 units.
						drawBitmap(
								canvas,
								getBitmap(R.drawable.sponsor_contract),
								2.7f * unit - animatedSize() * 0.25f * unit,
								9f * unit - animatedSize() * 0.25f * unit,
								0.5f * unit * animatedSize(),
								null);
					}

					// Lower band [7 units, height): RectF.contains excludes the bottom edge of the
					// first band, so a vehicle exactly at 7 units is drawn only here, over the
					// offices and under the academy.
					drawVehiclesClipped(canvas, unit, new RectF(0, 7f * unit, canvas.getWidth(), canvas.getHeight()));

					drawBuilding(canvas, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy,
							5.0f * unit, 9.0f * unit, 3.2f * unit);
					drawBuildingSiteSign(canvas, "Academy", 6.0f * unit, 9.0f * unit, 1 * unit);
					// The rookie point pulses just like the sponsor icon, here only while the
					// academy's opt1 is 0.
					InventoryEntity academyIE = inventory.findInventoryEntityByType("Academy");
					if (academyIE != null && academyIE.getOpt1() == 0) {
						drawBitmap(
								canvas,
								getBitmap(R.drawable.rookie_point),
								6.4f * unit - animatedSize() * 0.25f * unit,
								9.1f * unit - animatedSize() * 0.25f * unit,
								0.5f * unit * animatedSize(),
								null);
					}

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 8.5f * unit,
							9.0f * unit, 1.5f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.2f * unit,
							7.8f * unit, 1.5f * unit, null);

					// The overlay is ten units wide and painted last, over every building and
					// vehicle; it registers no click area.
					drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0, 0, 10 * unit, null);
				}

			} else { // tablet layout

				// draw grass
				for (int row = 0; row < 10; row++) {
					// The tablet layout tiles only 8 rows, since its canvas is lower relative to
					// its width.
					for (int col = 0; col < 8; col++) {
						drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), row * unit,
								col * unit, unit, null);
					}
				}

				if (drawBuildings) {

					// vert. Strasse
					drawBitmap(canvas, getBitmap(R.drawable.street9), -3.0f * unit, 1.56f * unit, 4.5f * unit, null);

					// querstrasse
					drawBitmap(canvas, getBitmap(R.drawable.street7), 0.5f * unit, -0.5f * unit, 4.5f * unit, null);

					// hauptgebäude

					drawBuilding(canvas, "Airport", null, R.drawable.airport, 3.5f * unit, -0.8f * unit, 4 * unit);
					drawBuilding(canvas, "Jet", null, R.drawable.jet, 5.7f * unit, 0 * unit, 0.6f * unit);
					drawBuildingSiteSign(canvas, "Airport", 4.5f * unit, 0 * unit, 0.7f * unit);

					// parkplaetze

					drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, 5.0f * unit, 0.7f * unit, 3.0f * unit);
					drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, 5.0f * unit, 0.7f * unit, 3.0f * unit);
					drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, 5.0f * unit, 0.7f * unit, 3.0f * unit);
					drawBuildingSiteSign(canvas, "Carpark", 6.0f * unit, 1.0f * unit, 0.7f * unit);

					drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, 5.0f * unit, 0.5f * unit,
							2.5f * unit);
					drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, 5.0f * unit, 0.5f * unit,
							2.5f * unit);
					drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_wo_tram, 5.5f * unit,
							0.2f * unit, 2.5f * unit);
					// Both subtype-3 sprites share the cache key "Parking Deck_3" and the same
					// physical type, so the tracks sprite, drawn second, owns the click area.
					drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_tracks, 8f * unit,
							-1.23f * unit, 2.5f * unit);
					drawBuildingSiteSign(canvas, "Parking Deck", 6.0f * unit, 1.0f * unit, 0.7f * unit);

					// strassen

					drawBitmap(canvas, getBitmap(R.drawable.street9), 7.5f * unit, -0.5f * unit, 4.5f * unit, null);
					drawBitmap(canvas, getBitmap(R.drawable.street7), 4 * unit, 1.53f * unit, 4.5f * unit, null);

					// trainingsgelände

					drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, -0.5f * unit, 0.2f * unit,
							2.0f * unit);
					drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, -0.5f * unit, 0.2f * unit,
							2.0f * unit);
					drawBuildingSiteSign(canvas, "Training Field", 0.5f * unit, 0.2f * unit, 0.7f * unit);

					drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, -0.5f * unit,
							0.2f * unit, 2.5f * unit);
					drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, -0.5f * unit,
							0.2f * unit, 2.5f * unit);
					drawBuilding(canvas, "Training Center", "3a", R.drawable.training_center_3a, -0.5f * unit,
							0.2f * unit, 2.5f * unit);
					drawBuildingSiteSign(canvas, "Training Center", 0.5f * unit, 0.2f * unit, 0.7f * unit);

					// Tablet vehicles are sized from 0.7 units and the bands split at 3 units
					// instead of 7.
					drawVehiclesClipped(canvas, 0.7f * unit, new RectF(0, 0, canvas.getWidth(), 3.0f * unit));

					// deko

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 0.2f * unit,
							2.0f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1.0f * unit,
							1.5f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1.8f * unit,
							1.0f * unit, 1.0f * unit, null);
					// tribuene direkt beim Stadion
					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 0.45f * unit, 3.6f * unit, 4.5f * unit,
							null);
					drawBitmap(canvas, getBitmap(R.drawable.street15), 7.5f * unit, 3.3f * unit, 4.5f * unit, null);

					// stadionkram

					drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, 1.3f * unit, 2.0f * unit, 4.0f * unit);

					drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, 0.8f * unit, 2.0f * unit, 4.5f * unit);
					drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, 0.8f * unit, 2.0f * unit, 4.5f * unit);
					drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, 0.8f * unit, 2.0f * unit, 4.5f * unit);

					drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, 0.2f * unit, 1.1f * unit, 5.0f * unit);
					drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, 0.2f * unit, 1.1f * unit, 5.0f * unit);
					drawBuilding(canvas, "Stadium", "6a", R.drawable.stadium_6_6a, 0.2f * unit, 1.1f * unit,
							4.7f * unit);
					drawBuilding(canvas, "Stadium", "6b", R.drawable.stadium_6_6b, 0.2f * unit, 1.1f * unit,
							4.75f * unit);
					drawBuilding(canvas, "Stadium", "6f", R.drawable.stadium_6_6f, 0.2f * unit, 1.1f * unit,
							4.75f * unit);
					drawBuildingSiteSign(canvas, "Stadium", 2.0f * unit, 2.5f * unit, 1.0f * unit);

					drawBuilding(canvas, "Villa", null, R.drawable.villa, 7.9f * unit, 2.3f * unit, 2.0f * unit);
					drawBuildingSiteSign(canvas, "Villa", 8.8f * unit, 2.5f * unit, 0.7f * unit);

					// deko

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 6.2f * unit,
							3.2f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 6.6f * unit,
							4.1f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.1f * unit,
							4.2f * unit, 1.0f * unit, null);

					// buero gebaeude

					drawBuilding(canvas, "Office", "1", R.drawable.office_1, 0.0f * unit, 4.2f * unit, 1.6f * unit);
					drawBuilding(canvas, "Office", "2", R.drawable.office_2, -0.1f * unit, 4.2f * unit, 1.6f * unit);
					drawBuilding(canvas, "Office", "3", R.drawable.office_3, -0.15f * unit, 4.2f * unit, 1.6f * unit);
					drawBuilding(canvas, "Office", "4", R.drawable.office_4, -0.15f * unit, 3.9f * unit, 1.6f * unit);
					drawBuildingSiteSign(canvas, "Office", 0.5f * unit, 4.3f * unit, 0.7f * unit);

					// The lower tablet band is drawn before the academy, so the academy covers
					// vehicles behind it.
					drawVehiclesClipped(canvas, 0.7f * unit,
							new RectF(0, 3.0f * unit, canvas.getWidth(), canvas.getHeight()));
					drawBuilding(canvas, "Academy", null,
							winter ? R.drawable.academy_winter : R.drawable.academy, 4.0f * unit, 3.5f
									* unit, 2.6f * unit);
					drawBuildingSiteSign(canvas, "Academy", 5.0f * unit, 4.0f * unit, 0.7f * unit);

					// deko
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.4f * unit,
							2.0f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 8.1f * unit,
							1.6f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.9f * unit,
							0.9f * unit, 1.0f * unit, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 9.2f * unit,
							3.3f * unit, 1.0f * unit, null);

					// The tablet overlay also spans ten units and is drawn last.
					drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0, 0, 10 * unit, null);

				}

			}

		} catch (Exception e) {
			// A failure anywhere in the scene, such as a resource that is not a bitmap, cuts the
			// frame short and paints the message at y = 500 in the orange stroke paint;
			// String.valueOf turns a null message into "null".
			canvas.drawText(String.valueOf(e.getMessage()), 0, 500, paint);
		}
		// This runs even after an exception, so the map published then holds only the areas
		// recorded before the failure.
		clickableAreas = nextAreas;

	}

	/**
	 * draw a bitmap at a given position
	 * 
	 * @param canvas
	 *            canvas to draw on
	 * @param bmp
	 *            the bitmap to draw
	 * @param x
	 *            x position of the left edge
	 * @param y
	 *            y position of the top edge
	 * @param width
	 *            the width the bitmap should have; the height keeps the aspect ratio
	 * @param ie
	 *            if not null, a clickable area will be added for this ie
	 */
	private void drawBitmap(Canvas canvas, BitmapDrawable bmp, float x, float y, float width, InventoryEntity ie) {
		// Height keeps the bitmap's aspect ratio: a 200×100 bitmap drawn 340 px wide becomes 170
		// px high.
		float height = bmp.getBitmap().getHeight() * width / bmp.getBitmap().getWidth();
		rectSrc.left = 0;
		rectSrc.top = 0;
		rectSrc.right = bmp.getBitmap().getWidth();
		rectSrc.bottom = bmp.getBitmap().getHeight();
		rectDest.left = x;
		rectDest.top = y;
		rectDest.right = x + width;
		rectDest.bottom = y + height;
		canvas.drawBitmap(bmp.getBitmap(), rectSrc, rectDest, paint);
		if (ie != null) {
			// Radius is the mean of half the width and half the height: for 340×170 it is
			// (340+170)/4 = 127.5 px around the sprite's center.
			addClickableArea(ie, x + width / 2, y + height / 2, (width + height) / 4);
		}
	}

	private void drawBuilding(Canvas canvas, String inventoryEntityType, String inventoryEntitySubType,
			int resourceId, float x, float y, float size) {
		InventoryEntity ie = null;
		// An entity type with no subtype and one with a subtype use separate caches and inventory
		// lookups.
		if (inventoryEntitySubType == null) {
			ie = iePetOnlyCache.get(inventoryEntityType);
			if (ie == null) {
				ie = inventory.findInventoryEntityByType(inventoryEntityType);
				// A null result is stored too, but get returns null for it, so a missing entity is
				// looked up again on every frame until found; after that the cached object is
				// reused.
				iePetOnlyCache.put(inventoryEntityType, ie);
			}
		} else {
			ie = iePetSubtypeCache.get(inventoryEntityType + "_" + inventoryEntitySubType);
			if (ie == null) {
				ie = inventory.findInventoryEntityByType(inventoryEntityType, inventoryEntitySubType);
				iePetSubtypeCache.put(inventoryEntityType + "_" + inventoryEntitySubType, ie);
			}
		}
		if (ie != null) {
			drawBitmap(canvas, getBitmap(resourceId), x, y, size, ie);
		}
	}

	private void drawBuildingSiteSign(Canvas canvas, String inventoryEntityType, float x, float y, float size) {
		// The sign is decoration only: it gets no click area, even while the building site exists.
		InventoryEntity ieBuildingSite = inventory.findBuildingSiteFor(inventoryEntityType);
		if (ieBuildingSite != null) {
			int resourceId = R.drawable.building_site;
			drawBitmap(canvas, getBitmap(resourceId), x, y, size, null);
		}
	}

	/**
	 * draws a bitmap tinted with the given color
	 * 
	 * @param color
	 *            if 0, the bitmap is drawn unchanged
	 */
	private void drawColoredBitmap(Canvas canvas, BitmapDrawable bmp, float x, float y, float width, int color) {
		Bitmap bitmap = bmp.getBitmap();
		// LightingColorFilter multiplies each RGB channel by the color's channel and adds nothing,
		// so white leaves the sprite unchanged and darker colors darken it.
		if (color != 0) {
			LightingColorFilter lcf = new LightingColorFilter(color, 0);
			paint.setColorFilter(lcf);
		}
		float height = bitmap.getHeight() * width / bitmap.getWidth();
		rectSrc.left = 0;
		rectSrc.top = 0;
		rectSrc.right = bitmap.getWidth();
		rectSrc.bottom = bitmap.getHeight();

		rectDest.left = x;
		rectDest.top = y;
		rectDest.right = x + width;
		rectDest.bottom = y + height;

		canvas.drawBitmap(bitmap, rectSrc, rectDest, paint);
		// The filter is cleared because the same paint draws every other bitmap and the error
		// text.
		paint.setColorFilter(null);
	}

	/**
	 * draw vehicles within a given area
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 * @param unit
	 *            the pixel size of one world unit
	 * @param area
	 *            the rect in world coordinates where the vehicles should be drawn. Use this to clip them.
	 */
	private void drawVehiclesClipped(Canvas canvas, float unit, RectF area) {
		for (Vehicle v : vehicles) {
			Vector2 pos = v.currentPos();
			// A vehicle with no current position is skipped for this band.
			if (pos == null) {
				continue;
			}
			int dirX = v.currentDirX();
			int dirY = v.currentDirY();

			// Only vehicles whose position falls in this band are drawn here, which lets the
			// caller layer each band between different buildings.
			if (area.contains(0 + (float) pos.x, 0 + (float) pos.y)) {
				// With a unit of 100 and a size factor of 1, the sprite is 100 px wide.
				float sizePx = unit * v.getSizeFactor();
				if (v.isFans()) {
					// A fan group is three layers centered on its position: an untinted base, then
					// layers tinted with color1 and color2; types other than "1" and "2" draw
					// nothing.
					if ("1".equalsIgnoreCase(v.type)) {
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_0), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, 0);
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_1), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, color1);
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_2), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, color2);
					} else if ("2".equalsIgnoreCase(v.type)) {
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_0), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, 0);
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_1), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, color1);
						drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_2), 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - sizePx / 2, sizePx, color2);
					}
				} else {
					// everything else is a moving vehicle
					BitmapDrawable vehicleBitmap = getBitmapForVehicleAndDirection(v.type, dirX, dirY);

					// A null sprite comes from an unknown type or a direction with a zero
					// component, and such a vehicle is simply not drawn this frame.
					if (vehicleBitmap != null) {
						// The sprite is centered horizontally but its top sits 0.375 sizes above
						// the position: with 100 px at (500, 300) the top-left is (450, 262.5).
						drawColoredBitmap(canvas, vehicleBitmap, 0 + (float) pos.x - sizePx / 2, 0
								+ (float) pos.y - 0.375f * sizePx, sizePx, v.color1);
					}
				}
			}
		}
	}

	private BitmapDrawable getBitmap(int resource) {
		// Only the renderer thread reaches this cache, via doDraw, so the plain HashMap is not
		// shared with the UI thread.
		BitmapDrawable bmp = bitmaps.get(resource);
		if (bmp == null) {
			// The cast throws if the resource is not a bitmap; doDraw's catch then ends the frame.
			bmp = (BitmapDrawable) getResources().getDrawable(resource);
			bitmaps.put(resource, bmp);
		}
		return bmp;
	}

	private BitmapDrawable getBitmapForVehicleAndDirection(String type, int dirX, int dirY) {
		BitmapDrawable vehicleBitmap = null;
		// The signs of dirX and dirY pick one of four diagonal sprites: positive x with positive y
		// is south-east, positive x with negative y north-east, and so on.
		if ("bus".equalsIgnoreCase(type)) {
			if (dirX > 0 && dirY > 0) {
				vehicleBitmap = getBitmap(R.drawable.bus_se);
			} else if (dirX > 0 && dirY < 0) {
				vehicleBitmap = getBitmap(R.drawable.bus_ne);
			} else if (dirX < 0 && dirY > 0) {
				vehicleBitmap = getBitmap(R.drawable.bus_sw);
			} else if (dirX < 0 && dirY < 0) {
				vehicleBitmap = getBitmap(R.drawable.bus_nw);
			}
		} else if ("car".equalsIgnoreCase(type)) {
			if (dirX > 0 && dirY > 0) {
				vehicleBitmap = getBitmap(R.drawable.car_se);
			} else if (dirX > 0 && dirY < 0) {
				vehicleBitmap = getBitmap(R.drawable.car_ne);
			} else if (dirX < 0 && dirY > 0) {
				vehicleBitmap = getBitmap(R.drawable.car_sw);
			} else if (dirX < 0 && dirY < 0) {
				vehicleBitmap = getBitmap(R.drawable.car_nw);
			}
		} else if ("tram".equalsIgnoreCase(type)) {
			// Trams have only north-east and south-west sprites, so any other direction yields
			// null.
			if (dirX > 0 && dirY < 0) {
				vehicleBitmap = getBitmap(R.drawable.tram_ne);
			} else if (dirX < 0 && dirY > 0) {
				vehicleBitmap = getBitmap(R.drawable.tram_sw);
			}
		}
		return vehicleBitmap;
	}

	/**
	 * initializes class
	 */
	private void init(boolean tablet, Inventory i, BuildingClickListener l, int color1, int color2) {
		isTablet = tablet;
		inventory = i;
		listener = l;
		paint = new Paint();
		paint.setAntiAlias(true);
		// STROKE style and text size 40 only affect the error text; bitmap draws ignore them.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffff8800);
		paint.setStrokeWidth(2);
		paint.setTextSize(40);
		// The view is its own touch listener, and onTouch only acts when a listener was passed in.
		setOnTouchListener(this);
		this.color1 = color1;
		this.color2 = color2;
		// Taken once here, so the pulse phase runs from construction, not from when the surface
		// appears.
		startTime = System.currentTimeMillis();

		// Opaque tells the system nothing behind the view shows through, which holds because every
		// frame starts with a full-canvas color fill.
		setOpaque(true);
		setSurfaceTextureListener(this);
		setFocusable(false);
		setWillNotDraw(false);
	}

	private void render(long elapsedTimeMillis) {

		try {
			// Spawn chance per frame is bound/12000: with a traffic amount of 2 the bound is 2 ×
			// 50 = 100, so a vehicle spawns in about 100 of 12000 draws, near 0.8 %.
			if (rnd.nextInt(VEHICLE_SPAWN_PROBABILITY) < GameState.getInstance().getTrafficAmount()
					* elapsedTimeMillis) {
				LandscapeEngine.spawnVehicle(streetPaths, vehicles);
			}
			// Fans use half the bound: a fans amount of 4 gives 4 × 50 / 2 = 100, the same chance
			// as above.
			if (rnd.nextInt(VEHICLE_SPAWN_PROBABILITY) < GameState.getInstance().getFansAmount()
					* elapsedTimeMillis / 2) {
				LandscapeEngine.spawnFans(pavementPaths, vehicles, color1, color2);
			}
			// spawnTram is called on every frame while fans are present and the level-3 parking
			// deck exists in CachedInventory, not in this view's inventory field.
			if (GameState.getInstance().getFansAmount() > 0
					&& CachedInventory.getInstance().findInventoryEntityByType("Parking Deck", "3") != null) {
				LandscapeEngine.spawnTram(tramPaths, vehicles);
			}
			// The step is always FRAME_INTERVAL_MS, not measured time, so motion slows down when
			// frames take longer than planned.
			LandscapeEngine.move(elapsedTimeMillis, vehicles, isTablet);

		} catch (Exception e) {
			// A simulation failure is only logged, so the frame is still drawn from the current
			// vehicle state.
			Log.w(LOG_TAG, "Exception during render: ", e);
		}

		// onSurfaceTextureDestroyed synchronizes on the same object, so the surface cannot be
		// released while a canvas is locked here.
		synchronized (this) {
			Canvas c = null;
			try {
				c = lockCanvas();
				// lockCanvas returns null when no surface can be drawn on; then nothing is drawn
				// for this frame.
				if (c != null) doDraw(c);
			} finally {
				unlockCanvasAndPost(c);
			}
		}
	}

	public boolean isWinter() {
		return winter;
	}

	@Override
	protected void onDetachedFromWindow() {
		// cancel(true) interrupts a frame in progress and stops further runs of this task.
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void
			onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
		Log.d(LOG_TAG, "surface created");
		// A new single-thread executor is made each time a surface becomes available, so frames
		// never overlap and all drawing state stays on one thread.
		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setName("renderer");
				return thread;
			}
		});
		// With a fixed delay the next frame starts 50 ms after the previous one ends, so the real
		// period is 50 ms plus the render time.
		scheduledFuture = executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				render(FRAME_INTERVAL_MS);
			}
		}, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returning true lets the system release the SurfaceTexture as soon as this method returns,
	 * which is why rendering is stopped first under the lock render also holds.
	 */
	@Override
	public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(LOG_TAG, "surface destroyed");
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		// shutdownNow also interrupts the renderer thread so the executor can end.
		executorService.shutdownNow();
		return true;
	}

	/**
	 * Nothing reacts to a size change, so the vehicle paths stay scaled to the size of the first
	 * frame.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * for catching click events on the landscape. tests if a clickable area was hit and delegates to listener.
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press counts, not moves or releases, and only when a listener exists and the 500
		// ms throttle has passed.
		if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null
				&& System.currentTimeMillis() > lastTouch + TOUCH_THRESHOLD_MS) {
			float clickX = event.getX();
			float clickY = event.getY();
			for (ClickableArea ca : clickableAreas.values()) {
				// A hit needs a distance strictly below the radius: for center (250, 300), radius
				// 100 and a touch at (310, 380), the distance is exactly 100, so it misses.
				if (Math.sqrt((clickX - ca.x) * (clickX - ca.x)
						+ (clickY - ca.y) * (clickY - ca.y)) < ca.radius) {
					Log.d(LOG_TAG, "hit at " + clickX + ";" + clickY + ": " + ca.ie.getPhysicalEntityType());
					listener.onBuildingClicked(ca.ie);
					// The throttle restarts only on a hit, so misses never block the next touch.
					lastTouch = System.currentTimeMillis();
					return true;
				}
			}
		}
		// Returning false on a miss lets the event continue to the view's other handling.
		return false;
	}

	/**
	 * Read by the renderer thread on its next frame.
	 */
	public void setDrawBuildings(boolean drawBuildings) {
		this.drawBuildings = drawBuildings;
	}

	/**
	 * Read by the renderer thread from its next frame on, which switches ground, grass, tree and
	 * academy sprites together.
	 */
	public void setWinter(boolean winterMode) {
		winter = winterMode;
	}

}
