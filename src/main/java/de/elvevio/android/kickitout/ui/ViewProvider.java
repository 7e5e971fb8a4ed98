/*
 * Base for objects that build a view from a LayoutInflater and later fill it, plus helpers that
 * look up strings, colours and drawables through the resources of the KickItOutApplication
 * instance. Icon names become drawable resource names by replacing spaces with underscores. If no
 * local drawable matches, the lookup falls back to an ImageDownloader, whose listener receives a
 * file name when a download completes. fillWithDrawable passes the lookup to the activity's
 * executeInBackground and posts each image change through runOnUiThread.
 */
package de.elvevio.android.kickitout.ui;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Locale;

abstract public class ViewProvider {
	abstract public void fillView(View root);
	abstract public View createView(LayoutInflater inflater);
	
	protected void fillTextView(View view, CharSequence text) {
		// Views that are not TextViews are ignored, so a findViewById result can be passed without
		// checking its type first.
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}
	
	protected String getString(int id) {
		return KickItOutApplication.getInstance().getResources().getString(id);
	}
	
	protected int getColor(int id) {
		return KickItOutApplication.getInstance().getResources().getColor(id);
	}
	
	public static void fillWithDrawable(final BaseKickitoutActivity activity, final ImageView view, final String icon) {

		activity.executeInBackground(new Runnable() {

			@Override
			public void run() {
				// A non-null result is set right away. If the result is null, the view only
				// changes if the listener below is called later with a file name.
				Drawable d = getDrawable(icon, new ImageDownloader.ImageLoaderListener() {
					@Override
					public void onImageDownloaded(final String filename) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Views may only be changed on the UI thread, so the downloaded
								// file is turned into a drawable and set there.
								view.setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(), filename));
							}
						});
					}
				});
				if (d != null) {
					// A final copy lets the anonymous Runnable capture the drawable.
					final Drawable d2 = d;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setImageDrawable(d2);
						}
					});
				}
			};
		});

	}
	
	public static Drawable getDrawable(String icon) {
		// Null becomes the empty string, which the overload below maps to R.drawable.empty.
		// Lower-casing uses Locale.ENGLISH so the resource name does not depend on the device
		// locale. No listener is passed, so no later callback happens.
		if (icon == null) icon = "";
		return getDrawable(icon.toLowerCase(Locale.ENGLISH), null);
	}
	
	/**
	 * Resolution order: an empty name gives R.drawable.empty, then a drawable resource with that
	 * name, then null for cup_ names, then whatever the downloader already holds, else null. The
	 * name is not lower-cased here; for example "golden boot" is looked up as "golden_boot".
	 */
	public static Drawable getDrawable(String icon, ImageDownloader.ImageLoaderListener listener) {
		String iconid = icon.replace(" ", "_");

		if (TextUtils.isEmpty(iconid))
			return KickItOutApplication.getInstance().getResources().getDrawable(R.drawable.empty);
		
		// getIdentifier returns 0 when no drawable with this name exists in the app package.
		int resId = KickItOutApplication.getInstance().getResources().getIdentifier(iconid, "drawable", "de.elvevio.android.kickitout");
		if (resId == 0) {
			// Returning null here skips the download, so getTrophyDrawable substitutes its
			// trainingball fallback.
			if(iconid.startsWith("cup_")){
				//no trophies
				return null;
			}
			//try to download remote file
			ImageDownloader downloader = new ImageDownloader(KickItOutApplication.getInstance().getContext(), iconid, listener);
			BitmapDrawable d = downloader.getDownloadedImage();
			if (d != null) return d;
			
			Log.d("KiO", "no drawable found for ID "+iconid);
			return null;
		}
		return KickItOutApplication.getInstance().getResources().getDrawable(resId);		
	}
	
	public static Drawable getTrophyDrawable(String trophy) {
		// The trophy must not be null. The lower-cased name is resolved without a listener, and
		// any null result falls back to the trainingball icon.
		Drawable d = getDrawable(trophy.toLowerCase(Locale.ENGLISH), null);
		if (d == null) return getDrawable("trainingball");
		return d;
	}
	
	protected Drawable getDrawable(int id) {
		return KickItOutApplication.getInstance().getResources().getDrawable(id);
	}
	
	protected String getString(String id) {
		// Uses the key itself as the fallback, so an unknown key is shown as its raw name.
		return getStringDef(id, id);
	}
	
	protected String getStringDef(String id, String def) {
		// Looks the string up by resource name. It returns def when no identifier exists, and "?"
		// when the identifier exists but getString throws.
		int resId = KickItOutApplication.getInstance().getResources().getIdentifier(id, "string", "de.elvevio.android.kickitout");
		if (resId == 0) {
			Log.w("KiO", "no string found for ID "+id);
			return def;
		}
		String str;
		try {
			str = KickItOutApplication.getInstance().getResources().getString(resId);
		} catch (Resources.NotFoundException e) {
			Log.e("KiO", "resource not found: "+id);
			str = "?";
		}
		return str;		
	}
	
	protected void setVisibility(View root, int visibility) {
		if (root == null) return;
		root.setVisibility(visibility);
	}
	
	protected void hideView(View root, int id) {
		// INVISIBLE keeps the view's space in the layout. An unknown id gives null, which
		// setVisibility ignores, but root itself must be non-null.
		setVisibility(root.findViewById(id), View.INVISIBLE);
	}

	
}
