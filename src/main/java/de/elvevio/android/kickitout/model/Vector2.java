package de.elvevio.android.kickitout.model;

/** A point; positions on the field run x -1..1 (left to right) and y -1..1 (own goal to the other). */
public class Vector2 {
	public double x;
	public double y;

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector2))
			return false;
		Vector2 v = (Vector2) o;
		return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}
}
