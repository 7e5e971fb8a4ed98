/*
 * Builds a player face bitmap of a fixed size by drawing drawable layers named after the face
 * parts, then a shirt in color1 and a collar in color2, each scaled over the whole canvas. When
 * caching is on and the player id is nonzero, results go through FileBasedFaceCache under the key
 * from id(), so a cached face skips all drawing. The static helpers fix three sizes, 300x400,
 * 150x200 and 75x100; only the mini variants keep the cache on. fillImageViewAsync renders on one
 * shared low-priority thread and posts the result through the caller's Handler.
 * prefillFaceCacheAsyncMini renders mini faces for many players on a thread of its own.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * draws face from overlay resources on the fly
 *
 */
public class FaceBitmapProducer {
    public static final String LOG_TAG = "FaceBitmapProducer";


    /**
     * Suffixes of drawable names: each part p is drawn from the resource "face_" + p, in array
     * order.
     */
    private String[] face;
    private String color1, color2;
    private int w, h;
    private Context context;
    private boolean useCache = true;
    /**
     * Player id; 0 turns off both cache reads and writes whatever useCache says.
     */
    private int id;


    /**
     * A single worker runs all async renders one after another, so only one face is being decoded
     * and drawn at a time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("facethread");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /**
     * Always redrawn: the cache is bypassed for both reading and writing.
     */
    public static Bitmap faceBig(Context c, int playerId, String[] face, String color1, String color2) {
        FaceBitmapProducer fbp = new FaceBitmapProducer(c, playerId, face, color1, color2, 300, 400);
        fbp.setUseCache(false);
        return fbp.get();
    }

    /**
     * 75x100 with the cache on, so a repeat call for the same player reads the stored PNG.
     */
    public static Bitmap faceMini(Context c, int playerId, String[] face, String color1, String color2) {
        return new FaceBitmapProducer(c, playerId, face, color1, color2, 75, 100).get();
    }

    /**
     * creates a 150x200 face bitmap without using the face cache
     */
    public static Bitmap faceSmallUncached(Context c, int playerId, String[] face, String color1, String color2) {
        FaceBitmapProducer fbp = new FaceBitmapProducer(c, playerId, face, color1, color2, 150, 200);
        fbp.setUseCache(false);
        return fbp.get();
    }

    /**
     * creates a 300x400 face bitmap without using the face cache
     * async version
     */
    public static void fillFaceAsyncBig(Context c, ImageView iv, Handler h,
                                        int playerId, String[] face, String color1, String color2) {
        FaceBitmapProducer fbp = new FaceBitmapProducer(c, playerId, face, color1, color2, 300, 400);
        fbp.setUseCache(false);
        fbp.fillImageViewAsync(iv, h);
    }

    public static void fillFaceAsyncMini(Context c, ImageView iv, Handler h,
                                         int playerId, String[] face, String color1, String color2) {
        // Unlike the big variant, this keeps the cache on, so a cached mini face is set without
        // going through the executor.
        new FaceBitmapProducer(c, playerId, face, color1, color2, 75, 100).fillImageViewAsync(iv, h);
    }

    /**
     * prefills the face cache using a background thread
     */
    public static void prefillFaceCacheAsyncMini(final Context c, final Collection<Player> players, final String color1, final String color2) {

        // The thread iterates over its own set, so the caller may change its collection meanwhile;
        // players that are equal by equals() are rendered once.
        final Set<Player> playersCopy = new HashSet<Player>();
        playersCopy.addAll(players);

        Thread t = new Thread() {

            @Override
            public void run() {
                Log.d("KiO", "prefilling/updating face cache");
                for (Player p : playersCopy) {
                    try {
                        // Goalkeepers get the colors swapped, so their shirt uses color2 and their
                        // collar color1.
                        if ("GOAL".equalsIgnoreCase(p.getPlayerPosition())) {
                            new FaceBitmapProducer(c, p.getId(), p.getFace(), color2, color1, 75, 100).get();
                        } else {
                            new FaceBitmapProducer(c, p.getId(), p.getFace(), color1, color2, 75, 100).get();
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "could not create face due to " + e);
                    }
                    try {
                        // The 500 ms pause spreads the decoding load; an interrupt ends the whole
                        // prefill.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

    }

    /**
     * The keys must match the format of id() for each of the three sizes, e.g. player 7 gives
     * "face_7_75_100".
     */
    public static void removeFromCache(int playerId) {

        FileBasedFaceCache fc = FileBasedFaceCache.getInstance();
        fc.remove("face_" + playerId + "_300_400");
        fc.remove("face_" + playerId + "_150_200");
        fc.remove("face_" + playerId + "_75_100");

    }


    /**
     * ui-safe face drawing
     */
    public void fillImageViewAsync(final ImageView iv, final Handler h) {
        // On a cache hit the bitmap is set directly on the calling thread and nothing is queued.
        if (useCache && id != 0) {
            Bitmap b = FileBasedFaceCache.getInstance().get(id());
            if (b != null) {
                iv.setImageBitmap(b);
                return;
            }
        }

        /*
        Only set the image resource if we are not in cache and about to load a new image
         */
        iv.setImageResource(R.drawable.empty);

        // get() runs on the face thread, so decoding and drawing stay off the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = get();
                // The result is handed to the Handler so the view is only touched on that
                // handler's thread.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The view may have been rebound to another player while rendering;
                            // the image is applied only if its TAGKEY_PLAYER tag still equals this
                            // id.
                            Integer pl = (Integer) iv.getTag(R.id.TAGKEY_PLAYER);
                            if (id == pl) {
                                iv.setImageBitmap(b);
                                iv.invalidate();
                            }
                        } catch (Exception e) {
                            //might have changed view
                        }
                    }
                });
            }
        });
    }


    /**
     * ui-blocking face drawing
     *
     * @return a face including shirt and collar in desired color
     */
    public Bitmap get() {

        // A cache hit returns at once, with no drawing and no new bitmap.
        if (useCache && id != 0) {
            Bitmap b = FileBasedFaceCache.getInstance().get(id());
            if (b != null) {
                return b;
            }
        }

        Bitmap bitmapOrg = null;

        try {
            // With no face parts, a blank bitmap of the requested size is returned and nothing is
            // cached.
            bitmapOrg = Bitmap.createBitmap(w, h, GUITools.preferredBitmapOptions());
            if (face == null) {
                return bitmapOrg;
            }
            Paint p = new Paint();
            p.setAntiAlias(true);
            Matrix m = new Matrix();
            m.setScale(-1f, 1f);
            m.postTranslate(w, 0);

            Canvas c = new Canvas(bitmapOrg);
            // paint face pieces
            Bitmap bb;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inPreferredConfig = GUITools.preferredBitmapOptions();
            opt.inInputShareable = true;
            // Smaller targets decode the resources subsampled, e.g. a 75x100 mini face uses sample
            // size 4, or 8 under low heap; 150x200 uses 2, or 4.
            if (h <= 100) {
                opt.inSampleSize = 4;
            } else if (h <= 200) {
                opt.inSampleSize = 2;
            }

            if(KickItOutApplication.hasLowHeap()) {
                opt.inSampleSize*=2;
            }

            Log.v("KiO", "FBP: h="+h+", sampleSize="+opt.inSampleSize+", mem="+KickItOutApplication.getInstance().getMaxMem()/1000L+"K, native="+Debug.getNativeHeapSize()/1000L+"K");
            // Layers are drawn in array order, so later parts cover earlier ones.
            for (String part : face) {
                // A name with no matching drawable gives 0; that part is logged and skipped.
                int resId = context.getResources().getIdentifier("face_" + part, "drawable", "de.elvevio.android.kickitout");
                if (resId != 0) {
                    bb = BitmapFactory.decodeResource(context.getResources(), resId, opt);
                    if (bb != null && !bb.isRecycled()) {
                        c.drawBitmap(bb, null, new Rect(0, 0, w - 1, h - 1), p);
                        // Each layer is recycled right after drawing, so only one decoded layer is
                        // held in memory at a time.
                        bb.recycle();
                    }
                } else {
                    Log.d(LOG_TAG, "not found: " + part);
                }
            }

            // paint shirt
            int resId = context.getResources().getIdentifier("face_shirt_" + color1, "drawable", "de.elvevio.android.kickitout");
            // The shirt goes over all face parts, and the collar after it over the shirt.
            if (resId != 0) {
                bb = BitmapFactory.decodeResource(context.getResources(), resId, opt);
                c.drawBitmap(bb, null, new Rect(0, 0, w - 1, h - 1), p);
                bb.recycle();
            }

            // paint collar
            resId = context.getResources().getIdentifier("face_collar_" + color2, "drawable", "de.elvevio.android.kickitout");
            if (resId != 0) {
                bb = BitmapFactory.decodeResource(context.getResources(), resId, opt);
                c.drawBitmap(bb, null, new Rect(0, 0, w - 1, h - 1), p);
                bb.recycle();
            }

            // Only fully drawn faces are stored; the out-of-memory path below never writes to the
            // cache.
            if (useCache && id != 0) {
                FileBasedFaceCache.getInstance().put(id(), bitmapOrg);
            }

            return bitmapOrg;
        } catch (OutOfMemoryError e) {
            Log.w(LOG_TAG, "out of memory, cannot draw currently");
            // On running out of memory, the plain empty drawable is returned instead of a face.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        }
    }

    public FaceBitmapProducer(Context c, int id, String[] face, String color1, String color2, int w, int h) {
        super();
        this.face = face;
        this.color1 = color1;
        this.color2 = color2;
        this.context = c;
        this.w = w;
        this.h = h;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Cache key and file name stem, e.g. id 7 at 75x100 gives "face_7_75_100".
     */
    public String id() {
        return "face_"+id+"_"+w+"_"+h;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
