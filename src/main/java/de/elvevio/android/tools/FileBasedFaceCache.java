/*
 * Keeps rendered face bitmaps as PNG files in a facecache folder inside the application's cache
 * directory, one file per key. A single shared instance comes from getInstance; get decodes a file
 * and refreshes its modification time, put writes a new file, and remove deletes one. get gives
 * null for any miss, whether the directory, the file or the decode fails, so callers treat null as
 * "draw it yourself".
 */
package de.elvevio.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileBasedFaceCache {
    // four days
    private static final int TTL = 3600 * 24 * 4;
    private static final String FOLDER_NAME = "facecache";
    private static FileBasedFaceCache instance;

    /**
     * Maps a key to a path relative to the cache directory, e.g. "face_7_75_100" becomes
     * "facecache/face_7_75_100.png".
     */
    private String filename(String faceId) {
        return FOLDER_NAME + "/" + faceId + ".png";
    }

    /**
     * Synchronized so that first calls from the UI thread and the face thread at the same time
     * still create a single instance.
     */
    public static synchronized FileBasedFaceCache getInstance() {
        if (FileBasedFaceCache.instance == null) {
            FileBasedFaceCache.instance = new FileBasedFaceCache();
        }
        return FileBasedFaceCache.instance;
    }

    /**
     * Returns the decoded bitmap, or null when the cache directory or file is missing or
     * unreadable, the decode yields nothing, or an IOException or OutOfMemoryError is caught.
     */
    public Bitmap get(String facePartsCsv) {
        File cacheBase = KickItOutApplication.getInstance().getCacheDir();
        if (cacheBase != null && cacheBase.canRead()) {
            File faceFile = new File(cacheBase, filename(facePartsCsv));
            if (faceFile.exists() && faceFile.canRead()) {
                Bitmap b = null;
                try {
                    FileInputStream fis = new FileInputStream(faceFile);
                    try {
                        b = BitmapFactory.decodeStream(fis);
                    } finally {
                        // Closed in finally so the stream is released even if decoding throws.
                        fis.close();
                    }
                    // cache was read, update timestamp not to delete the file immediately
                    faceFile.setLastModified(System.currentTimeMillis());
                } catch (IOException e) {
                    Log.e("KiO", "ioexception", e);
                } catch (OutOfMemoryError e) {
                    Log.e("KiO", "out of memory", e);
                }
                return b;
            }
        }
        return null;
    }

    public boolean isInCache(String facePartsCsv) {
        File cacheBase = KickItOutApplication.getInstance().getCacheDir();
        if (cacheBase.canRead()) {
            File faceFile = new File(cacheBase, filename(facePartsCsv));
            if (faceFile.exists() && faceFile.canRead()) {
                return true;
            }
        }
        return false;
    }

    public void put(String facePartsCsv, Bitmap b) {
        File cacheBase = KickItOutApplication.getInstance().getCacheDir();
        if (cacheBase != null && cacheBase.canWrite()) {
            // The folder is created first because the temporary file is made inside it.
            new File(cacheBase, FOLDER_NAME).mkdirs();
            File faceFile = new File(cacheBase, filename(facePartsCsv));
            try {
                // Written beside the file and renamed onto it, so get() on another thread never
                // reads a half-written file.
                File part = File.createTempFile("face", ".part", faceFile.getParentFile());
                FileOutputStream fos = new FileOutputStream(part);
                b.compress(Bitmap.CompressFormat.PNG, 9, fos);
                fos.close();
                part.renameTo(faceFile);
            } catch (FileNotFoundException e) {
                Log.e("KiO", "file not found", e);
            } catch (IOException e) {
                Log.e("KiO", "ioexception", e);
            }
        }
    }

    /**
     * Does nothing when the file does not exist or is not writable.
     */
    public void remove(String facePartsCsv) {
        File cacheBase = KickItOutApplication.getInstance().getCacheDir();
        if (cacheBase.canWrite()) {
            new File(cacheBase, FOLDER_NAME).mkdirs();
            File faceFile = new File(cacheBase, filename(facePartsCsv));
            if (faceFile.canWrite()) {
                faceFile.delete();
            }
        }
    }

}
