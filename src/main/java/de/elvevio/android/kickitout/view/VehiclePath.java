package de.elvevio.android.kickitout.view;

import de.elvevio.android.kickitout.model.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Polyline that cars, buses, trams and fans follow in the landscape. Points are added in order and
 * prepare() measures the segments; a position on the path is given as a fraction of its length.
 */
public class VehiclePath {

	public String id;
	private final List<Vector2> points = new ArrayList<Vector2>();
	/** distance from the start to each point, filled by prepare() */
	private float[] distances = new float[0];
	private float length = 0;

	public VehiclePath(String id) {
		this.id = id;
	}

	public void add(Vector2 point) {
		points.add(point);
	}

	public void prepare() {
		distances = new float[points.size()];
		length = 0;
		for (int i = 1; i < points.size(); i++) {
			Vector2 a = points.get(i - 1);
			Vector2 b = points.get(i);
			length += (float) Math.hypot(b.x - a.x, b.y - a.y);
			distances[i] = length;
		}
	}

	public float getLength() {
		return length;
	}

	/**
	 * Index of the segment that holds the given fraction of the length, or -1 outside 0..1 or on a
	 * path without segments.
	 */
	private int segmentAt(float progress) {
		if (points.size() < 2 || length <= 0 || progress < 0 || progress > 1)
			return -1;
		float d = progress * length;
		for (int i = 1; i < distances.length; i++) {
			if (d <= distances[i])
				return i - 1;
		}
		return distances.length - 2;
	}

	/** the point at the given fraction of the length, or null outside the path */
	public Vector2 pointAt(float progress) {
		int s = segmentAt(progress);
		if (s < 0)
			return null;
		Vector2 a = points.get(s);
		Vector2 b = points.get(s + 1);
		float segLength = distances[s + 1] - distances[s];
		double t = segLength > 0 ? (progress * length - distances[s]) / segLength : 0;
		return new Vector2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}

	/** the direction of the segment at the given fraction, or null outside the path */
	public Vector2 directionAt(float progress) {
		int s = segmentAt(progress);
		if (s < 0)
			return null;
		Vector2 a = points.get(s);
		Vector2 b = points.get(s + 1);
		return new Vector2(b.x - a.x, b.y - a.y);
	}
}
