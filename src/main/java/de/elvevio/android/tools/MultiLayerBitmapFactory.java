package de.elvevio.android.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws drawables on top of each other into one bitmap of the given size, first layer at the
 * bottom.
 */
public class MultiLayerBitmapFactory {

	private final int width;
	private final int height;
	private final Resources resources;
	private final List<Integer> layers = new ArrayList<>();
	private final List<Boolean> scaled = new ArrayList<>();

	public MultiLayerBitmapFactory(int width, int height, Resources resources) {
		this.width = width;
		this.height = height;
		this.resources = resources;
	}

	/**
	 * A scaled layer fills the whole bitmap; otherwise it keeps its own size, centred.
	 */
	public void addLayer(int resId, boolean scaleToFit) {
		layers.add(resId);
		scaled.add(scaleToFit);
	}

	/**
	 * Returns null when a layer cannot be loaded (for example a resource id of 0) or the bitmap
	 * cannot be created.
	 */
	public Bitmap createBitmap(boolean mutable) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < layers.size(); i++) {
				Drawable d = resources.getDrawable(layers.get(i), null);
				if (scaled.get(i) || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
					d.setBounds(0, 0, width, height);
				} else {
					int left = (width - d.getIntrinsicWidth()) / 2;
					int top = (height - d.getIntrinsicHeight()) / 2;
					d.setBounds(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
				}
				d.draw(canvas);
			}
			return mutable ? bitmap : Bitmap.createBitmap(bitmap);
		} catch (Resources.NotFoundException | OutOfMemoryError e) {
			return null;
		}
	}
}
