/*
 * Fetches a server-rendered image into the app's cache folder and serves it as a drawable. Each
 * constructor fixes a cache file name and the query string appended to the image service URL.
 * start or getDownloadedImage then either decodes a fresh cached file at once, or returns null and
 * runs the download on the AsyncTask's background thread. After a successful download the listener
 * receives the absolute file path, so callers show the drawable when one is returned and otherwise
 * wait for the callback. purgeEmblemImage deletes the cache file that the emblem-id constructor
 * writes.
 */
package de.elvevio.android.transport;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<Void,Void,Void> {
	private static final String LOG_TAG = "ImageDownloader";
	public static final String FOLDER_NAME = "images";
	public static final String BASE_URL = Settings.IMG_WS_URL;
	/**
	 * A file last modified 13 hours ago gives 46,800,000 ms, above this limit, so it is fetched
	 * again.
	 */
	private static final long MAX_AGE = 43200000L; // 12 hours
	private String imageName;
	private String urlParam;
	private String filepath;
	private Context context;
	private ImageLoaderListener listener;
	
	/**
	 * generates an emblem image
	 * 
	 * @param context
	 * @param emblemType
	 * @param color1
	 * @param color2
	 * @param stars
	 */
	public ImageDownloader(Context context,int emblemType,String color1,String color2,int stars,ImageLoaderListener listener) {
		// The name encodes every query value, so each parameter combination gets its own cache
		// file; type 3, colors red and blue and 2 stars give emblem_3_red_blue_2.
		this.imageName = "emblem_"+emblemType+"_"+color1+"_"+color2+"_"+stars;
		this.urlParam = "?emblemtype="+emblemType+"&color1="+color1+"&color2="+color2+"&stars="+stars+"&size=medium";
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * get emblem image via id
	 * @param context
	 * @param emblem
	 */
	public ImageDownloader(Context context, long emblem, ImageLoaderListener listener) {
		this.imageName = "emblem_"+emblem;
		this.urlParam = "?emblem="+emblem+"&size=medium";
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * get match image
	 * @param context
	 * @param matchId
	 */
	public ImageDownloader(Context context, final ImageLoaderListener listener,final long matchId) {
		this.imageName = "match_"+matchId;
		this.urlParam = "?match="+matchId;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The image string is used unchanged as both the cache file name and the img query value.
	 */
	public ImageDownloader(Context context, String image, ImageLoaderListener listener) {
		this.imageName = image;
		this.urlParam = "?img="+image;
		this.context = context;
		this.listener = listener;
	}



	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the main thread; the path is stored in the field, but only the listener call
		// inside downloadFileToSD passes it on.
		this.filepath = downloadFileToSD();
		return null;
	}

	/**
	 * Never throws: HttpURLConnection reports an HTTP error such as 404 as FileNotFoundException
	 * from getInputStream, and a timeout as InterruptedIOException, both dropped silently; these
	 * must be caught before the general IOException. Callers detect success only by the file
	 * existing afterwards.
	 */
	public static void downloadFileTo(String url, String filepath) {
		try {
			
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
			InputStream is = null;
			try {
				conn.setDoInput(true);
				conn.connect();

				is = conn.getInputStream();
				// The folder must exist before createNewFile; only the default images folder is
				// created, whatever path was passed.
				new File(KickItOutApplication.getInstance().getCacheDir()+File.separator+FOLDER_NAME).mkdirs();  
				File mediaFile = new File(filepath);  
				Log.d(LOG_TAG,"downloading from "+myFileUrl+" to "+mediaFile.getAbsolutePath()+"...");
				mediaFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(mediaFile);  
				try {
					Tools.copyStream(is,fos);
					fos.close();
				} catch (IOException e) {
					// A failed copy removes the partial file, so the non-empty check in
					// downloadFileToSD cannot accept a truncated image.
					try { fos.close(); } catch (IOException ignored) { }
					mediaFile.delete();
					throw e;
				}
				Log.d(LOG_TAG,"downloaded to "+mediaFile.getAbsolutePath()+", "+mediaFile.length()+" bytes");
			} finally {
				if (is != null) {
					try { is.close(); } catch (IOException ignored) { }
				}
				conn.disconnect();
			}
		} catch (FileNotFoundException e) {
			// ignored
		} catch (InterruptedIOException e) {
			// timeout, ignored
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exception during download from "+url,e);
		}
	}

	public static String getDefaultFilePath(String filename) {
		return KickItOutApplication.getInstance().getCacheDir()+File.separator+FOLDER_NAME+File.separator+filename;
	}
	
	private String getDownloadedFilesPath() {
		return getDefaultFilePath(this.imageName);
	}

	public String downloadFileToSD() {
		String url = BASE_URL;  
		downloadFileTo(url+this.urlParam,getDownloadedFilesPath());

		File f = new File(getDownloadedFilesPath());
		// A zero-length file is treated the same as a missing one.
		if (f.exists() && f.canRead() && f.length()!=0) {
			// This runs on the background thread, so the listener must not touch views directly.
			if (this.listener!=null)
				this.listener.onImageDownloaded(f.getAbsolutePath());
			return f.getAbsolutePath();
 
		}
		Log.w(LOG_TAG,"Image not found: "+url+this.urlParam);
		return null;
	}

	public BitmapDrawable getDownloadedImage() {
		File f = new File(getDownloadedFilesPath());
		if (f.exists() && f.canRead() && f.length()>0) {
			// Age is measured from the file's modification time, which the download resets.
			long timediff = System.currentTimeMillis()-f.lastModified();
			if (timediff > MAX_AGE) {
				// file is too old, re-download in background
				f.deleteOnExit();
				// An AsyncTask instance runs only once, so calling start again on an instance that
				// already began a download throws IllegalStateException.
				this.execute();
				return null;
			}
			// A fresh cached file is decoded synchronously on the caller's thread.
			return getDownloadedImage(context.getResources(),f.getAbsolutePath());
		} else {
			// download image in background
			this.execute();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	public void start() {
		getDownloadedImage();
	}

	public static BitmapDrawable getDownloadedImage(Resources resources,String filepath) {
		// decodeFile returns null for a file it cannot decode, and the drawable is still built
		// around that result.
		Bitmap myimage = BitmapFactory.decodeFile(filepath);
		return new BitmapDrawable(resources, myimage);
	}

	/**
	 * purge emblem image in cache folder
	 * @param emblemId
	 */
	public static void purgeEmblemImage(final long emblemId) {
		// Same path the emblem-id constructor produces; files from the color-based constructor are
		// not touched.
		final File file = new File(KickItOutApplication.getInstance().getCacheDir()+ File.separator+FOLDER_NAME+File.separator+"emblem_"+emblemId);
		file.delete();
	}
	
	public interface ImageLoaderListener {
		/**
		 * callback that an image is downloaded
		 * @param filePath
		 */
		public void onImageDownloaded(String filePath);
	}

}
