package de.elvevio.android.kickitout.view;

import de.elvevio.android.kickitout.model.Vector2;

/**
 * Something that moves along a VehiclePath: a car, bus, tram or a group of fans (types "1" and
 * "2"). pathProgress is the covered fraction of the path; LandscapeEngine advances it.
 */
public class Vehicle {

	public String type;
	public int color1;
	public VehiclePath path;
	public float pathProgress = 0;
	public float speed;
	private final float sizeFactor;

	public Vehicle(String type, int color1, int colorType, VehiclePath path, float sizeFactor, float speed) {
		this.type = type;
		this.color1 = color1;
		this.path = path;
		this.sizeFactor = sizeFactor;
		this.speed = speed;
	}

	/** null once the vehicle has left its path */
	public Vector2 currentPos() {
		return path.pointAt(pathProgress);
	}

	public int currentDirX() {
		Vector2 d = path.directionAt(pathProgress);
		return d == null ? 0 : (int) Math.signum(d.x);
	}

	public int currentDirY() {
		Vector2 d = path.directionAt(pathProgress);
		return d == null ? 0 : (int) Math.signum(d.y);
	}

	public float getSizeFactor() {
		return sizeFactor;
	}

	public boolean isFans() {
		return "1".equals(type) || "2".equals(type);
	}
}
