/*
 * ImageView that shows an emblem image from ImageDownloader, built either from emblem parameters
 * or from a team id. Each load clears the image, cancels the previous downloader and creates a new
 * one. A non-null getDownloadedImage result is shown at once; otherwise the listener's callback is
 * posted to the view's Handler, which decodes the file and sets it. Callbacks compare their own
 * downloader with currentDownloader, so a result that arrives after a newer load is dropped. The
 * colour, type and star fields are only stored and returned, and loading neither reads nor updates
 * them.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.elvevio.android.tools.RGB;
import de.elvevio.android.transport.ImageDownloader;

public class EmblemView extends ImageView  {

	private int emblemType;
	private RGB color1, color2;
	private int stars;
	/**
	 * A Handler created with no arguments is bound to the constructing thread's Looper, so posted
	 * Runnables run on that thread.
	 */
	private Handler h = new Handler();
	/**
	 * The most recent downloader. It is cancelled on the next load and decides whether a callback
	 * is still current.
	 */
	private ImageDownloader currentDownloader;
	

	public EmblemView(Context context) {
		super(context);
		commonConstructor();
	}
	
	private void commonConstructor() {
		color1 = new RGB("blue");
		color2 = new RGB("red");
		// Padding is in raw pixels, not dp.
		setPadding(6, 6, 6, 6);
		// -1 marks that no emblem type has been set.
		emblemType = -1;
		stars = 0;
	}

	public EmblemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor();
	}

	public EmblemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor();
	}
	public RGB getColor1() {
		return color1;
	}
	public RGB getColor2() {
		return color2;
	}
	public int getEmblemType() {
		return emblemType;
	}
	public int getStars() {
		return stars;
	}

	public void loadEmblem(int emblemType, String color1,
			String color2, int stars) {
		// A one-element array lets the listener, which is created before the downloader exists,
		// refer to that downloader once it is stored after construction.
		final ImageDownloader[] self = new ImageDownloader[1];
		setImageDrawable(null);
		if (currentDownloader != null) currentDownloader.cancel(true);
		
		currentDownloader = new ImageDownloader(getContext(), emblemType,
				color1, color2, stars, new ImageDownloader.ImageLoaderListener() {					
					@Override
					public void onImageDownloaded(final String infoFile) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								// A newer load has replaced this downloader, so its image is
								// discarded.
								if (self[0] != currentDownloader) return;
								Bitmap b = BitmapFactory.decodeFile(infoFile);
								setImageDrawable(new BitmapDrawable(getContext().getResources(),b));
								EmblemView.this.invalidate();	
							}								
						};
						// Posting moves decoding and setImageDrawable off the callback's thread
						// and onto the Handler's thread.
						h.post(r);
					}
				});
		
		self[0] = currentDownloader;
		// This synchronous check covers an image the downloader can already return, with no
		// callback needed.
		BitmapDrawable d = currentDownloader.getDownloadedImage();
		if (d != null) {
			setImageDrawable(currentDownloader.getDownloadedImage());
			this.invalidate();
		}

		
	}

	/**
	 * Loads the image from the server.
	 * However if the image is cached, fill the emblem immediately.
	 */
	public void loadEmblemForTeamAsync(final long teamId) {
		// Same sequence as loadEmblem, but the downloader is keyed by team id.
		final ImageDownloader[] self = new ImageDownloader[1];
		setImageDrawable(null);
		if (currentDownloader != null) currentDownloader.cancel(true);
		
		currentDownloader = new ImageDownloader(getContext(), teamId, new ImageDownloader.ImageLoaderListener() {					
			//will be executed when image has been downloaded
			@Override
			public void onImageDownloaded(final String infoFile) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (self[0] != currentDownloader) return;
						Bitmap b = BitmapFactory.decodeFile(infoFile);
						setImageDrawable(new BitmapDrawable(getContext().getResources(),b));
						EmblemView.this.invalidate();	
					}								
				};
				h.post(r);
			}
		});
		
		self[0] = currentDownloader;
		//if cached => apply image immediately
		BitmapDrawable d = currentDownloader.getDownloadedImage();
		if (d != null) {
			setImageDrawable(currentDownloader.getDownloadedImage());
			this.invalidate();
		}

		
	}
	public void setColor1(RGB color1) {
		this.color1 = color1;
	}
	public void setColor2(RGB color2) {
		this.color2 = color2;
	}
	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}
	public void setStars(int stars) {
		this.stars = stars;
	}
	
	
	
	
}
