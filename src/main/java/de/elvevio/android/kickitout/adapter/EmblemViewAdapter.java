/*
 * Supplies emblem codes to a spinner and draws each one with EmblemView.loadEmblem, using the two
 * colours and the star count. PICS yields SYMBOL_COUNT codes that share the current form; SHAPES
 * yields SHAPE_COUNT codes whose symbol part is 0.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.view.EmblemView;

/**
 * Emblem choices for the kit design dialog. The emblem code is form * 100 + symbol; PICS lists the
 * symbols of the current form in the team colours, SHAPES lists the forms.
 */
public class EmblemViewAdapter extends ArrayAdapter<Integer> {

	public enum Type {
		PICS, SHAPES
	}

	public static final int SYMBOL_COUNT = 12;
	public static final int SHAPE_COUNT = 5;

	private Context mContext;
	private String color1;
	private String color2;
	private final Type type;
	private int form;
	/**
	 * Fixed at construction; the colours and the form can change later, the stars cannot.
	 */
	private final int stars;

	public EmblemViewAdapter(Context context, int textViewResourceId, String color1, String color2, Type type,
			int form, int stars) {
		super(context, textViewResourceId);
		this.mContext = context;
		this.color1 = color1;
		this.color2 = color2;
		this.type = type;
		this.form = form;
		this.stars = stars;
	}

	@Override
	public int getCount() {
		return type == Type.PICS ? SYMBOL_COUNT : SHAPE_COUNT;
	}

	@Override
	public Integer getItem(int position) {
		// For example, PICS with form 3 at position 5 gives 305; SHAPES at position 2 gives 200.
		return type == Type.PICS ? form * 100 + position : position * 100;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmblemView emblem;
		if (convertView != null && (convertView instanceof EmblemView)) {
			emblem = (EmblemView) convertView;
		} else {
			emblem = new EmblemView(mContext);
		}
		emblem.loadEmblem(getItem(position), color1, color2, stars);
		return emblem;
	}

	/**
	 * The setters do not notify; views change only when the list redraws.
	 */
	public void setColor1(String color1) {
		this.color1 = color1;
	}

	public void setColor2(String color2) {
		this.color2 = color2;
	}

	/**
	 * Changes the form part of the PICS codes only; SHAPES codes depend on position alone.
	 */
	public void setShapeType(int form) {
		this.form = form;
	}
}
