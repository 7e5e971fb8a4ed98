/*
 * Draws an animated town scene on a SurfaceView and turns taps on its buildings into listener
 * callbacks. When the surface exists, a single "renderer" thread runs every 50 ms. Each run spawns
 * and moves vehicles and fans through LandscapeEngine, then repaints the whole canvas: ground
 * colour, grass tiles, the buildings the inventory holds, construction signs and vehicles, in
 * back-to-front order. While drawing, each building records a circular tap area, and the finished
 * set of areas is published at the end of the frame. onTouch on the UI thread reads that published
 * set. The render task starts in surfaceCreated and is cancelled in surfaceDestroyed and
 * onDetachedFromWindow.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.Inventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.tools.BuildingClickListener;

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

public class LandscapeView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private static final String LOG_TAG = "LandscapeView";
	
	/**
	 * Serves both as the delay between the end of one render run and the start of the next and as
	 * the elapsed time handed to spawning and movement. A slow frame therefore stretches real time
	 * without speeding the vehicles up.
	 */
	private static final long FRAME_INTERVAL_MS = 50;
	
	/**
	 * Fills the whole canvas before the grass tiles, so it shows only where the tiles don't reach,
	 * e.g. below row 12 on a phone canvas taller than 1.2 times its width.
	 */
	private static final int GROUND_COLOR = 0xffb5d265;
	private static final int GROUND_COLOR_WINTER = 0xffeeeeee;
	
	/**
	 * Chooses between the phone layout (10x12 tiles, vehicles one tile in size) and the tablet
	 * layout (10x8 tiles, vehicles 0.7 tile). It is also passed to path setup and movement.
	 */
	private boolean isTablet;

	/**
	 * When false, only the ground and grass are drawn, so no vehicles appear and the published tap
	 * map is empty, which makes every tap miss.
	 */
	private boolean drawBuildings=true;

	/**
	 * Switches the ground colour and the winter drawables for grass, trees and the academy; takes
	 * effect on the next frame.
	 */
	private boolean winter=false;

	private final Random rnd=new Random();

	private ScheduledExecutorService executorService;

	private ScheduledFuture<?> scheduledFuture;

	/**
	 * Shared by every bitmap draw and by the error text. drawColoredBitmap sets a colour filter on
	 * it and clears that filter again after its draw.
	 */
	private Paint paint;

	/**
	 * Queried on every frame, so buildings appear or disappear as soon as the inventory changes.
	 */
	private Inventory inventory;

	/**
	 * Null when one of the two short constructors is used; onTouch then ignores all taps.
	 */
	private BuildingClickListener listener;

	/**
	 * Caches drawables by resource id. It is only touched from doDraw on the render thread, so
	 * each drawable is loaded once per view.
	 */
	private Map<Integer, BitmapDrawable> bitmaps = new HashMap<Integer, BitmapDrawable>();

	/**
	 * Filled by the render thread while onTouch iterates it on the UI thread, hence the
	 * concurrent map. Keyed by entity type, so of several drawn levels of one type the one drawn
	 * last owns the tap area. Each frame fills a new map, which replaces this one when the frame
	 * is drawn.
	 */
	private volatile Map<String, ClickableArea> clickableAreas = new ConcurrentHashMap<String, ClickableArea>();
	/**
	 * Receives the tap areas of the frame being drawn. doDraw replaces it with a new map before
	 * any entry is added, so a published map is never written to again.
	 */
	private Map<String, ClickableArea> nextAreas = new ConcurrentHashMap<String, ClickableArea>();
	
	/**
	 * Static, so one set of vehicles is shared by every instance of this view and outlives a
	 * single view.
	 */
	private static Set<Vehicle> vehicles=new HashSet<Vehicle>();
	/**
	 * Built lazily on the first frame from that frame's tile size. Later frames skip the build
	 * because the list is no longer empty.
	 */
	private List<VehiclePath> streetPaths=new ArrayList<VehiclePath>();
	private List<VehiclePath> pavementPaths=new ArrayList<VehiclePath>();
	
	/**
	 * Reused for every bitmap draw to avoid allocating per draw; only the render thread writes
	 * them.
	 */
	private Rect rectSrc=new Rect();
	private RectF rectDest=new RectF();

	/**
	 * Phase origin for animatedSize; set in init.
	 */
	private long startTime=0;
	
	/**
	 * After a building is hit, further taps are ignored for this long. lastTouch starts at 0, so
	 * the first tap always passes the check.
	 */
	private static final long TOUCH_THRESHOLD_MS = 500;

	private long lastTouch;

	/**
	 * Tint for the first fan layer and passed to spawnFans. A value of 0 means no filter, so fans
	 * are drawn in their bitmap colours.
	 */
	private int color1;

	private int color2;
	

	/**
	 * Layout-inflation constructor: phone layout, a DummyInventory, no listener and colours 0.
	 */
	public LandscapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, new DummyInventory(), null, 0, 0);
	}

	/**
	 * Constructor that supplies the layout kind, the inventory queried each frame, the tap
	 * listener and the two fan colours.
	 */
	public LandscapeView(Context context, boolean tablet, Inventory inv, BuildingClickListener listener, int color1, int color2) {
		super(context);
		init(tablet, inv, listener, color1, color2);
	}

	public LandscapeView(Context context) {
		super(context);
		init(false, new DummyInventory(), null, 0, 0);
	}

	/**
	 * Keyed by entity type, so a later level of the same type replaces an earlier one. With
	 * Stadium levels 1 and 3 both owned, only level 3's circle stays tappable.
	 */
	private void addClickableArea(InventoryEntity ie, float x, float y, float size) {
		nextAreas.put(ie.getPhysicalEntityType(), new ClickableArea(x,y,size, ie));
	}

	/**
	 * Pulse factor 1 + 0.25·sin(t/300), ranging from 0.75 to 1.25 with a period of about 1885 ms.
	 * At t = 471 ms, sin(1.57) ≈ 1 gives 1.25.
	 */
	private float animatedSize() {
		return  1+((float)Math.sin((System.currentTimeMillis()-startTime)/300f))*0.25f;
	}
	
	/**
	 * Lays out the scene in tile units. Every position and width is a multiple of tileSize, so the
	 * picture scales with the canvas width.
	 */
	private void doDraw(Canvas c) {
		// The division is done on ints before the float conversion, so the tile size is truncated:
		// a width of 1085 gives 108, not 108.5.
		float tileSize=c.getWidth()/10;
		
		if (streetPaths.isEmpty()) LandscapeEngine.initStreetPaths(tileSize, isTablet, streetPaths);
		if (pavementPaths.isEmpty()) LandscapeEngine.initPavementPaths(tileSize, isTablet, pavementPaths);

		// A fresh map per frame drops the areas of buildings that are no longer drawn.
		nextAreas = new ConcurrentHashMap<String, ClickableArea>();
		String densityStr= Float.toString(tileSize);
		String densityDpiStr= Float.toString(getResources().getDisplayMetrics().density);
		long m=android.os.Debug.getNativeHeapAllocatedSize()/1024;
		long tot=android.os.Debug.getNativeHeapSize()/1024;
		String device=Build.DEVICE;
		String hardware=Build.HARDWARE;
		String model=Build.MODEL;
		String product=Build.PRODUCT;

				
		c.drawColor(winter ? GROUND_COLOR_WINTER : GROUND_COLOR);

		// An exception from any drawable or inventory lookup stops drawing the rest of the scene.
		// The areas collected so far are still published below.
		try {
			if (!isTablet) {
				// Phone grid: 10 columns by 12 rows of one-tile grass squares, starting at the
				// top-left corner.
				for (int i=0; i<10;i++) {
 					for (int i2=0; i2<12; i2++) {
						drawBitmap(c, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), i*tileSize, i2*tileSize, tileSize, null);
					}
				}
							
				// Later draws paint over earlier ones, so moving a line changes what overlaps
				// what, and for tap areas of the same type, which one wins.
				if (drawBuildings) {

					float x,y,size;
									
					// AIRPORT
					x=tileSize*2.5f;y=-1*tileSize;size=tileSize*8.0f;
					drawBuilding(c, "Airport", null, R.drawable.airport, x, y, size);
					x=tileSize*8.25f;y=tileSize*0;size=tileSize*0.8f;
					drawBuilding(c, "Jet", null, R.drawable.jet, x, y, size);
					x=tileSize*7.0f;y=tileSize*0.0f;size=tileSize*1.0f;
					drawBuildingSiteSign(c, "Airport", x, y, size);
					drawBitmap(c, getBitmap(R.drawable.street12), -5.0f*tileSize, -2.0f*tileSize, tileSize*10.0f, null);
					
					// PARK alt
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2.5f*tileSize, -0.5f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2f*tileSize, 0f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), -0.5f*tileSize, 1.1f*tileSize, 1.5f*tileSize, null);
														
					// STADIUM ALT
					drawBitmap(c, getBitmap(R.drawable.street11stadium), 2f*tileSize, 2.15f*tileSize, 6f*tileSize, null);
					drawBitmap(c, getBitmap(R.drawable.street17), 6f*tileSize, 0.4f*tileSize, 5f*tileSize, null);
					x=-3f*tileSize;y=5.05f*tileSize;size=6.0f*tileSize;
					drawBitmap(c, getBitmap(R.drawable.street9), x, y, size, null);

					// TRAINING
					x=0*tileSize;y=2.5f*tileSize;size=3.4f*tileSize;
					// Both levels sit at the same spot. Which ones are drawn depends on what the
					// inventory finds for each sub-id; if both exist, level 2 covers level 1 and
					// owns the tap area.
					drawBuilding(c, "Training Field", "1", R.drawable.training_field_1,  x, y, size);
					drawBuilding(c, "Training Field", "2", R.drawable.training_field_2,  x, y, size);
					x=1.5f*tileSize;y=3*tileSize;size=1.0f*tileSize;
					drawBuildingSiteSign(c, "Training Field", x, y, size);
					x=-0.7f*tileSize;y=2.5f*tileSize;size=4.5f*tileSize;
					drawBuilding(c, "Training Center", "1", R.drawable.training_center_1,  x, y, size);
					drawBuilding(c, "Training Center", "2", R.drawable.training_center_2,  x, y, size);
					x=1.5f*tileSize;y=3*tileSize;size=1.0f*tileSize;
					drawBuildingSiteSign(c, "Training Center", x, y, size);
					
					// CARPARK
					x=7*tileSize;y=5.5f*tileSize;size=3.4f*tileSize;
					drawBuilding(c, "Carpark", "1", R.drawable.carpark_1,  x, y, size);
					drawBuilding(c, "Carpark", "2", R.drawable.carpark_2,  x, y, size);
					drawBuilding(c, "Carpark", "3", R.drawable.carpark_3,  x, y, size);
					x=8.5f*tileSize;y=5f*tileSize;size=1f*tileSize;
					drawBuildingSiteSign(c, "Carpark", x, y, size);
					x=7*tileSize;y=3.5f*tileSize;size=3.4f*tileSize;
					drawBuilding(c, "Parking Deck", "1", R.drawable.parking_deck_1,  x, y, size);
					drawBuilding(c, "Parking Deck", "2", R.drawable.parking_deck_2,  x, 4.5f*tileSize, size);
					x=8.5f*tileSize;y=5f*tileSize;size=1f*tileSize;
					drawBuildingSiteSign(c, "Parking Deck", x, y, size);

					// Only vehicles whose centre lies in the upper seven tile rows are drawn here,
					// behind the trees and stadium that follow. RectF.contains excludes the bottom
					// edge, so a vehicle exactly at row 7 falls into the second pass.
					drawVehiclesClipped(c, tileSize, new RectF(0, 0, c.getWidth(), 7*tileSize));
					
					// more trees
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 5.0f*tileSize, 4.0f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 5.5f*tileSize, 4.4f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 5.8f*tileSize, 2.8f*tileSize, 1.5f*tileSize, null);

					// STADIUM
					x=2.5f*tileSize;y=6.5f*tileSize;size=5f*tileSize;
					drawBuilding(c, "Stadium", "0", R.drawable.stadium_0,  x, y, size);
					x=2f*tileSize;y=6f*tileSize;size=6.8f*tileSize;
					drawBuilding(c, "Stadium", "1", R.drawable.stadium_1,  x, y, size);
					drawBuilding(c, "Stadium", "2", R.drawable.stadium_2,  x, y, size);
					drawBuilding(c, "Stadium", "3", R.drawable.stadium_3,  x, y, size);
					
					x=2f*tileSize;y=5f*tileSize;size=6.8f*tileSize;
					drawBuilding(c, "Stadium", "4", R.drawable.stadium_4,  x, y, size);
					
					x=1.3f*tileSize;y=4.5f*tileSize;size=6.8f*tileSize;
					drawBuilding(c, "Stadium", "5", R.drawable.stadium_5,  x, y, size);
					drawBuilding(c, "Stadium", "6a", R.drawable.stadium_6_6a,  x, y, size);
					drawBuilding(c, "Stadium", "6b", R.drawable.stadium_6_6b,  x, y, size);
					drawBuilding(c, "Stadium", "6f", R.drawable.stadium_6_6f,  x, y, size);										
					x=4.5f*tileSize;y=6.5f*tileSize;size=1f*tileSize;
					drawBuildingSiteSign(c, "Stadium", x, y, size);
					
					// VILLA
					x=7f*tileSize;y=2.5f*tileSize;size=2.4f*tileSize;
					drawBuilding(c, "Villa", null, R.drawable.villa, x, y, size);
					x=8f*tileSize;y=3f*tileSize;size=1.0f*tileSize;
					drawBuildingSiteSign(c, "Villa", x, y, size);				

					drawBitmap(c, getBitmap(R.drawable.street11stadium), 2f*tileSize, 8f*tileSize, 6f*tileSize, null);
					drawBitmap(c, getBitmap(R.drawable.street9), 6f*tileSize, 5.7f*tileSize, 6.0f*tileSize, null);
					drawBitmap(c, getBitmap(R.drawable.street17), -2f*tileSize, 10.9f*tileSize, 5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), -0.5f*tileSize, 9.0f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 0.2f*tileSize, 8.1f*tileSize, 1.5f*tileSize, null);

					// OFFICE
					x=2f*tileSize;y=9.0f*tileSize;size=2.2f*tileSize;
					drawBuilding(c, "Office", "1", R.drawable.office_1,  x, y, size);
					drawBuilding(c, "Office", "2", R.drawable.office_2,  x, y, size);
					drawBuilding(c, "Office", "3", R.drawable.office_3,  x, y, size);
					drawBuilding(c, "Office", "4", R.drawable.office_4,  x, y, size);
					
					x=2.5f*tileSize;y=9.0f*tileSize;size=1f*tileSize;
					drawBuildingSiteSign(c, "Office", x, y, size);

					
					// The marker's y is the 9.0 tiles set for the office sign just above; moving
					// that assignment moves the marker too.
					InventoryEntity entity = inventory.findInventoryEntityByType("Office");
					if (entity!=null && entity.getOpt1()==0 && entity.getInt("opt3")<30) {
						// Subtracting a quarter tile times the pulse keeps the marker's left edge
						// half its width from 2.7 tiles, so it grows and shrinks around a fixed
						// centre column.
						drawBitmap(c, getBitmap(R.drawable.sponsor_contract), 2.7f*tileSize-tileSize*0.25f*animatedSize(), y-tileSize*0.25f*animatedSize(), tileSize*0.5f*animatedSize(), null);
					}
					
					// Second pass for vehicles from row 7 to the bottom of the canvas. They are
					// drawn over the stadium and office but under the academy and the later trees.
					drawVehiclesClipped(c, tileSize, new RectF(0, 7*tileSize, c.getWidth(), c.getHeight()));
					
					//ACADEMY
					x=5.0f*tileSize;y=9.0f*tileSize;size=3.2f*tileSize;
					drawBuilding(c, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy,  x, y, size);
					x=6.f*tileSize;y=9.0f*tileSize;size=1f*tileSize;
					drawBuildingSiteSign(c, "Academy", x, y, size);
					InventoryEntity entity1 = inventory.findInventoryEntityByType("Academy");
					// Like the sponsor marker, this pulsing point appears only while the academy
					// entity's opt1 is 0.
					if (entity1!=null && entity1.getOpt1()==0) {
						drawBitmap(c, getBitmap(R.drawable.rookie_point), 6.4f*tileSize-tileSize*0.25f*animatedSize(), 9.1f*tileSize-tileSize*0.25f*animatedSize(), tileSize*0.5f*animatedSize(), null);
					}
					
					// more trees
					drawBitmap(c, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 8.5f*tileSize, 9f*tileSize, 1.5f*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.2f*tileSize, 7.8f*tileSize, 1.5f*tileSize, null);

					// atmosphere
					drawBitmap(c, getBitmap(R.drawable.atmosphere), 0f, 0f, 10f*tileSize, null);
				}
			} else {
				
				// Tablet grid: 10 columns by 8 rows of grass.
				for (int i=0; i<10;i++) {
 					for (int i2=0; i2<8; i2++) {
						drawBitmap(c, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), i*tileSize, i2*tileSize, tileSize, null);
					}
				}
				if (drawBuildings) {
					float x,y,size;
					x=-3.0f*tileSize;y=1.56f*tileSize;size=4.5f*tileSize;
					drawBitmap(c, getBitmap(R.drawable.street9), x, y, size, null);
					x=0.5f*tileSize;y=-0.5f*tileSize;size=4.5f*tileSize;
					drawBitmap(c, getBitmap(R.drawable.street7), x, y, size, null);
					
					// AIRPORT
					x=3.5f*tileSize;y=-0.8f*tileSize;size=4.0f*tileSize;
					drawBuilding(c, "Airport", null, R.drawable.airport, x, y, size);
					x=5.7f*tileSize;y=0*tileSize;size=0.6f*tileSize;
					drawBuilding(c, "Jet", null, R.drawable.jet, x, y, size);
					x=4.5f*tileSize;y=0f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Airport", x, y, size);
					
					// CARPARK
					x=5.0f*tileSize;y=0.7f*tileSize;size=3.0f*tileSize;
					drawBuilding(c, "Carpark", "1", R.drawable.carpark_1,  x, y, size);
					drawBuilding(c, "Carpark", "2", R.drawable.carpark_2,  x, y, size);
					drawBuilding(c, "Carpark", "3", R.drawable.carpark_3,  x, y, size);
					x=6.0f*tileSize;y=1f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Carpark", x, y, size);					
					// DECK
					x=5.0f*tileSize;y=0.5f*tileSize;size=2.5f*tileSize;
					drawBuilding(c, "Parking Deck", "1", R.drawable.parking_deck_1,  x, y, size);
					drawBuilding(c, "Parking Deck", "2", R.drawable.parking_deck_2,  x, y, size);
					x=6.0f*tileSize;y=1f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Parking Deck", x, y, size);					


					x=7.5f*tileSize;y=-0.5f*tileSize;size=4.5f*tileSize;
					drawBitmap(c, getBitmap(R.drawable.street9), x, y, size, null);
					x=4.0f*tileSize;y=1.53f*tileSize;size=4.5f*tileSize;
					drawBitmap(c, getBitmap(R.drawable.street7), x, y, size, null);
					// TRAINING
					x=-0.5f*tileSize;y=0.2f*tileSize;size=2f*tileSize;
					drawBuilding(c, "Training Field", "1", R.drawable.training_field_1,  x, y, size);
					drawBuilding(c, "Training Field", "2", R.drawable.training_field_2,  x, y, size);
					x=0.5f*tileSize;y=0.2f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Training Field", x, y, size);


					x=-0.5f*tileSize;y=0.2f*tileSize;size=2.5f*tileSize;
					drawBuilding(c, "Training Center", "1", R.drawable.training_center_1,  x, y, size);
					drawBuilding(c, "Training Center", "2", R.drawable.training_center_2,  x, y, size);
					x=0.5f*tileSize;y=0.2f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Training Center", x, y, size);
					
					// Tablet vehicles are 0.7 tile in size, and the two vehicle passes split at
					// row 3 instead of 7.
					drawVehiclesClipped(c, 0.7f*tileSize, new RectF(0, 0, c.getWidth(), 3*tileSize));

					
					// park
					drawBitmap(c, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 0.2f*tileSize, 2.0f*tileSize, 1*tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1f*tileSize, 1.5f*tileSize, tileSize, null);						
					drawBitmap(c, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1.8f*tileSize, 1f*tileSize, tileSize, null);						
					
					// STADIUM
					drawBitmap(c, getBitmap(R.drawable.street11stadium), 0.45f*tileSize, 3.6f*tileSize, 4.5f*tileSize, null);
					drawBitmap(c, getBitmap(R.drawable.street15), 7.5f*tileSize, 3.3f*tileSize, 4.5f*tileSize, null);
					
					x=1.3f*tileSize;y=2f*tileSize;size=4f*tileSize;
					drawBuilding(c, "Stadium", "0", R.drawable.stadium_0,  x, y, size);
					x=0.8f*tileSize;y=2f*tileSize;size=4.5f*tileSize;
					drawBuilding(c, "Stadium", "1", R.drawable.stadium_1,  x, y, size);
					drawBuilding(c, "Stadium", "2", R.drawable.stadium_2,  x, y, size);
					drawBuilding(c, "Stadium", "3", R.drawable.stadium_3,  x, y, size);
					x=0.2f*tileSize;y=1.1f*tileSize;size=5f*tileSize;
					drawBuilding(c, "Stadium", "4", R.drawable.stadium_4,  x, y, size);
					drawBuilding(c, "Stadium", "5", R.drawable.stadium_5,  x, y, size);
					x=2.0f*tileSize;y=2.5f*tileSize;size=1.0f*tileSize;
					drawBuildingSiteSign(c, "Stadium", x, y, size);				

					// VILLA
					drawBuilding(c, "Villa", null, R.drawable.villa, 8.0f*tileSize, 2.0f*tileSize, 2.0f*tileSize);
					drawBuildingSiteSign(c, "Villa", 8.8f*tileSize, 2.5f*tileSize, 0.7f*tileSize);				

					// trees
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 6.2f*tileSize, 3.2f*tileSize, tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 6.6f*tileSize, 4.1f*tileSize, tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.1f*tileSize, 4.2f*tileSize, tileSize, null);

					
					// OFFICE
					x=0.0f*tileSize;y=4.2f*tileSize;size=1.6f*tileSize;
					drawBuilding(c, "Office", "1", R.drawable.office_1,  x, y, size);
					drawBuilding(c, "Office", "2", R.drawable.office_2,  -0.1f*tileSize, y, size);
					drawBuilding(c, "Office", "3", R.drawable.office_3,  -0.15f*tileSize, y, size);
					drawBuilding(c, "Office", "4", R.drawable.office_4,  -0.15f*tileSize, 3.9f*tileSize, size);
					x=0.5f*tileSize;y=4.3f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Office", x, y, size);

					drawVehiclesClipped(c, 0.7f*tileSize, new RectF(0, 3*tileSize, c.getWidth(), c.getHeight()));

					//ACADEMY
					x=4.0f*tileSize;y=3.5f*tileSize;size=2.6f*tileSize;
					drawBuilding(c, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy, x, y, size);
					x=5.0f*tileSize;y=4.0f*tileSize;size=0.7f*tileSize;
					drawBuildingSiteSign(c, "Academy", x, y, size);
					
					// trees
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.4f*tileSize, 2.0f*tileSize, tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 8.1f*tileSize, 1.6f*tileSize, tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.9f*tileSize, 0.9f*tileSize, tileSize, null);
					drawBitmap(c, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 9.2f*tileSize, 3.3f*tileSize, tileSize, null);						
					
					// atmosphere
					drawBitmap(c, getBitmap(R.drawable.atmosphere), 0f, 0f, 10f*tileSize, null);					
				}
			}

		}
		catch (Exception ex) {
			// String.valueOf turns a null message into the text "null", so an exception without a
			// message still shows up on screen.
			c.drawText(String.valueOf(ex.getMessage()), 0,500, paint);
		}
		// Publishes this frame's areas through the volatile field; the next onTouch on the UI
		// thread sees the complete map.
		clickableAreas = nextAreas;
	}

	/**
	 * Scales the bitmap to the given width and keeps its aspect ratio. For a 200x100 bitmap at
	 * width 108 the height is 54. With an entity, it records a circle at the centre of radius
	 * (108+54)/4 = 40.5, the mean of the half width and half height.
	 */
	private void drawBitmap(Canvas c, BitmapDrawable b, float x, float y, float width, InventoryEntity physicalEntity) {
		final float height = ((b.getBitmap().getHeight()*width) / b.getBitmap().getWidth());
		
		rectSrc.left=0;
		rectSrc.top=0;
		rectSrc.right=b.getBitmap().getWidth();
		rectSrc.bottom=b.getBitmap().getHeight();

		rectDest.left=x;
		rectDest.top=y;
		rectDest.right=x+width;
		rectDest.bottom=y+height;
		
		c.drawBitmap(b.getBitmap(), rectSrc, rectDest, paint);
		if (physicalEntity!=null) {
			addClickableArea(physicalEntity, x+width/2f, y+height/2f, (width+height)/4f);
		}
	}
	
	/**
	 * A null sub-id fragment looks the entity up by type alone; otherwise by type and fragment.
	 * Nothing is drawn or made tappable when the lookup returns null.
	 */
	private void drawBuilding(Canvas c, String physicalEntityType, String subIdFragment, int drawableId, float x, float y, float width) {
		InventoryEntity ie = subIdFragment==null ? inventory.findInventoryEntityByType(physicalEntityType) : inventory.findInventoryEntityByType(physicalEntityType, subIdFragment); 
		if (ie!=null) {
			drawBitmap(c, getBitmap(drawableId), x, y, width, ie);	
		}
	}

	/**
	 * Shown only while the inventory reports a building site for the type; passing a null entity
	 * makes the sign not tappable.
	 */
	private void drawBuildingSiteSign(Canvas c, String physicalEntityType, float x, float y, float width) {
		InventoryEntity ie = inventory.findBuildingSiteFor(physicalEntityType);
		if (ie!=null) {
			drawBitmap(c, getBitmap(R.drawable.building_site), x, y, width, null);
		}
		
	}

	/**
	 * LightingColorFilter with an add value of 0 multiplies each channel by the matching channel
	 * of color, so white areas take on the tint exactly. Color 0 skips the filter. No tap area is
	 * recorded.
	 */
	private void drawColoredBitmap(Canvas c, BitmapDrawable b, float x, float y, float width, int color) {
		Bitmap bitmap=b.getBitmap();
		if (color!=0) {
			LightingColorFilter colorFilter=new LightingColorFilter(color, 0);
			paint.setColorFilter(colorFilter);
		}
		final float height = ((bitmap.getHeight()*width) / bitmap.getWidth());
		
		rectSrc.left=0;
		rectSrc.top=0;
		rectSrc.right=bitmap.getWidth();
		rectSrc.bottom=bitmap.getHeight();

		rectDest.left=x;
		rectDest.top=y;
		rectDest.right=x+width;
		rectDest.bottom=y+height;
		
		c.drawBitmap(bitmap, rectSrc, rectDest, paint);
		paint.setColorFilter(null);
	}

	/**
	 * clipRect only selects vehicles by their centre position; pixels are not clipped, so a
	 * vehicle near the split line can overlap into the other band.
	 */
	private void drawVehiclesClipped(Canvas c, float tileSize, RectF clipRect) {
		for (Vehicle car:vehicles) {
			Vector2 currentPos=car.currentPos();
			if (currentPos==null) continue;
			
			int dirX=car.currentDirX();
			int dirY=car.currentDirY();

			if (clipRect.contains((float)currentPos.x+0, (float)currentPos.y+0)) {
				
				final float vehicleSize=tileSize*car.getSizeFactor();
				BitmapDrawable icon=null;
				int color=0;
				// Fan groups of type 1 or 2 are drawn as three stacked bitmaps at the same spot:
				// an untinted base, then layers tinted with color1 and color2. Other fan types
				// draw nothing.
				if (car.isFans()) {
					if ("1".equalsIgnoreCase(car.type)) {
						color=0;
						icon=getBitmap(R.drawable.fans1_0);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);
						
						color=color1;
						icon=getBitmap(R.drawable.fans1_1);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);
						
						color=color2;
						icon=getBitmap(R.drawable.fans1_2);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);						
					}					
					
					if ("2".equalsIgnoreCase(car.type)) {
						color=0;
						icon=getBitmap(R.drawable.fans2_0);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);
						
						color=color1;
						icon=getBitmap(R.drawable.fans2_1);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);
						
						color=color2;
						icon=getBitmap(R.drawable.fans2_2);
						drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize/2, vehicleSize, color);
					}					
				} else {
					// Cars and buses need a diagonal direction; a zero component in either axis
					// yields null and the vehicle is skipped for this frame.
					icon=getBitmapForVehicleAndDirection(car.type, dirX, dirY);
					if (icon == null) continue;
					
					color=car.color1;
					// Vertically the bitmap is offset by 0.375 of the vehicle size rather than
					// half, so the position sits lower in the picture than for fans.
					drawColoredBitmap(c, icon, (float)currentPos.x+0-vehicleSize/2, (float)currentPos.y+0-vehicleSize*0.75f/2, vehicleSize, color);
				}

			}

		}
	}

	/**
	 * Loads a drawable once and caches it. The cast requires the resource to be a bitmap; any
	 * other drawable throws, and the exception ends up in doDraw's catch.
	 */
	private BitmapDrawable getBitmap(int id) {
		BitmapDrawable res=bitmaps.get(id);
		if (res==null) {
			res=(BitmapDrawable) getResources().getDrawable(id);
			bitmaps.put(id, res);
		}
		return res;
	}


	/**
	 * Screen y grows downward, so a positive dirY selects the "s" variants and a negative one the
	 * "n" variants. For example, dirX = 1 and dirY = -1 gives car_ne.
	 */
	private BitmapDrawable getBitmapForVehicleAndDirection(String vehicleType, int dirX, int dirY) {
		int id=0;
		if ("car".equalsIgnoreCase(vehicleType)) {
			if (dirX>0 && dirY>0) {
				id=R.drawable.car_se;
			} else if (dirX>0 && dirY<0) {
				id=R.drawable.car_ne;
			} else if (dirX<0 && dirY>0) {
				id=R.drawable.car_sw;
			} else if (dirX<0 && dirY<0) {
				id=R.drawable.car_nw;
			} else return null;
			return getBitmap(id);
		} else if ("bus".equalsIgnoreCase(vehicleType)) {
			if (dirX>0 && dirY>0) {
				id=R.drawable.bus_se;
			} else if (dirX>0 && dirY<0) {
				id=R.drawable.bus_ne;
			} else if (dirX<0 && dirY>0) {
				id=R.drawable.bus_sw;
			} else if (dirX<0 && dirY<0) {
				id=R.drawable.bus_nw;
			} else return null;
			return getBitmap(id);			
		}
		
		return null;
	}

	/**
	 * Registering the callback here is what starts rendering later, once surfaceCreated fires. The
	 * paint's stroke style, colour and text size matter only for the error text.
	 */
	private void init(boolean tablet, Inventory inv, BuildingClickListener listener, int color1, int color2) {
		this.isTablet=tablet;
		this.inventory=inv;
		this.listener=listener;
		

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffff8800);
		paint.setStrokeWidth(2); 
		paint.setTextSize(40);
		setOnTouchListener(this);

		this.color1=color1;
		this.color2=color2;
		
		startTime=System.currentTimeMillis();
		
	}
	
	/**
	 * Each spawn check compares a random value in [0, 12000) against an amount times the frame
	 * time. A traffic amount of 2 with 50 ms gives a threshold of 100, so a vehicle spawns with a
	 * chance of about 0.83% per frame, roughly once every 6 s.
	 */
	private void render(long frameMs) {
		try {
			if (rnd.nextInt(12000)<GameState.getInstance().getTrafficAmount()*frameMs) {
				LandscapeEngine.spawnVehicle(streetPaths, vehicles);
			}

			// fans spawn at half the rate
			if (rnd.nextInt(12000)<GameState.getInstance().getFansAmount()*frameMs/2) {
				LandscapeEngine.spawnFans(pavementPaths, vehicles, color1, color2);
			}
			
			// Spawn and move failures are only logged, so drawing still happens for this frame.
			LandscapeEngine.move(frameMs, vehicles, isTablet);
			
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception during render: ", ex);
		}
		
		Canvas c=null;
		try {
			// lockCanvas returns null while no surface is ready; the frame is then skipped.
			c=getHolder().lockCanvas(null);
			synchronized(getHolder()) {
				if (c!=null) doDraw(c);
			}
		}
		finally {
			// Unlocking in finally posts the canvas even when doDraw throws, so the surface is not
			// left locked.
			if (c!=null) getHolder().unlockCanvasAndPost(c);
		}
	}
	
	public boolean isWinter() {
		return winter;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancelling with interrupt stops further render runs if the view leaves the window before
		// the surface is destroyed.
		if (scheduledFuture!=null) scheduledFuture.cancel(true);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is tested, and true is returned only on a hit, so misses and other
		// events pass on to other handlers.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			if (listener!=null && System.currentTimeMillis() > lastTouch + TOUCH_THRESHOLD_MS) {
				float tx=event.getX();
				float ty=event.getY();
				// Checks whether the tap lies inside each area's circle. If circles overlap, the
				// first one in the map's iteration order wins, and that order is not defined.
				for (ClickableArea ca:clickableAreas.values()) {
					if (Math.sqrt((tx-ca.x)*(tx-ca.x)+(ty-ca.y)*(ty-ca.y)) < ca.radius) {
						Log.d(LOG_TAG, "hit at " + tx+";"+ty+": "+ca.ie.getPhysicalEntityType());
						listener.onBuildingClicked(ca.ie);
						lastTouch=System.currentTimeMillis();
						return true;
					}
				}				
			}			
		}
		return false;
	}

	/**
	 * Read by doDraw, so a change shows from the next frame.
	 */
	public void setDrawBuildings(boolean showBuildings) {
		this.drawBuildings=showBuildings;
	}

	public void setWinter(boolean winter) {
		this.winter=winter;
	}

	/**
	 * Nothing is done on a size change. tileSize follows the canvas width every frame, but the
	 * vehicle paths keep the tile size they were built with.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surface created");
		// Each surface creation gets its own single-thread executor, so render runs never overlap
		// one another.
		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread t=new Thread(r);
				t.setName("renderer");
				return t;
			}
		});
		// The first frame runs at once; each later one starts 50 ms after the previous run
		// finishes.
		scheduledFuture = executorService.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				render(FRAME_INTERVAL_MS);
			}
		}, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surface destroyed");
		// Cancels the render task and then interrupts the executor's thread. This depends on
		// surfaceCreated having run first, since executorService is only assigned there.
		if (scheduledFuture!=null) scheduledFuture.cancel(true);
		executorService.shutdownNow();
	}
	

}
