/*
 * Static helpers that build vehicle paths for a landscape scene and advance, spawn and remove the
 * vehicles moving along them. The init methods fill a caller's list with prepared VehiclePath
 * objects whose points are multiplied by scale, choosing one of two layouts by isMaskedMatch. The
 * spawn methods pick a random path and add a Vehicle unless a rule blocks it, while move advances
 * every vehicle by elapsed time and drops those whose progress passes 1. All randomness comes from
 * one shared Random.
 */
package de.elvevio.android.kickitout.view;

import android.util.Log;

import de.elvevio.android.kickitout.model.Vector2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LandscapeEngine {

	/**
	 * Palette for cars and buses; spawnVehicle picks one entry uniformly.
	 */
	private static final int[] VEHICLE_COLORS = { 0xFFDD2288, 0xFF77DD22, 0xFFEEEEEE, 0xFF6655DD, 0xFF666666, 0xFFDDEE55, 0xFFEE66DD,
			0xFF55EEDD };

	private static final float FANS_SPEED = 2;
	/**
	 * Speed given to every car and bus; moveVehicle multiplies it by the elapsed milliseconds and
	 * a layout factor.
	 */
	private static final float VEHICLE_SPEED = 7;

	private static Random rnd = new Random();

	/**
	 * Adds two pavement paths in each layout, with ids "2" and "1"; each path gets prepare() after
	 * its last point and before it is added to the list.
	 */
	public static void initPavementPaths(float scale, boolean isMaskedMatch, List<VehiclePath> paths) {
		if (!isMaskedMatch) {
			{
				VehiclePath path = new VehiclePath("2");
				path.add(new Vector2(-1 * scale, 7.5 * scale));
				path.add(new Vector2(1 * scale, 6.8 * scale));
				path.add(new Vector2(4.5f * scale, 8.7f * scale));
				path.prepare();
				paths.add(path);
			}

			{
				VehiclePath path = new VehiclePath("1");
				path.add(new Vector2(10.5 * scale, 5.8f * scale));
				path.add(new Vector2(5.5f * scale, 8.7f * scale));
				path.prepare();
				paths.add(path);
			}

		} else {
			{
				VehiclePath path = new VehiclePath("2");
				path.add(new Vector2(-0.2f * scale, 2.7f * scale));
				path.add(new Vector2(2.5f * scale, 4.2f * scale));
				path.prepare();
				paths.add(path);
			}

			{
				VehiclePath path = new VehiclePath("1");
				path.add(new Vector2(10.1 * scale, 0.1f * scale));
				path.add(new Vector2(2.8f * scale, 4.2f * scale));
				path.prepare();
				paths.add(path);
			}

		}
	}

	
	/**
	 * The unmasked branch adds three street paths and the masked branch four, each prepared before
	 * being appended.
	 */
	public static void initStreetPaths(float scale, boolean isMaskedMatch, List<VehiclePath> paths) {
		if (!isMaskedMatch) {
			{
				VehiclePath path = new VehiclePath("ns");
				path.add(new Vector2(-1f * scale, 0.51f * scale));
				path.add(new Vector2(4.7 * scale, 3.9 * scale));
				path.add(new Vector2(-0.4f * scale, 6.8 * scale));
				path.add(new Vector2(4.7 * scale, 9.75f * scale));
				path.add(new Vector2(0.0f * scale, 12.5f * scale));
				path.prepare();
				paths.add(path);
			}

			{
				VehiclePath path = new VehiclePath("sp");
				path.add(new Vector2(1.0f * scale, 12.3f * scale));
				path.add(new Vector2(5.5f * scale, 9.7f * scale));
				path.add(new Vector2(10.f * scale, 7.1f * scale));
				path.prepare();
				paths.add(path);
			}

			{
				VehiclePath path = new VehiclePath("wnw");
				path.add(new Vector2(-1f * scale, 7.55f * scale));
				path.add(new Vector2(4.5f * scale, 4.375f * scale));
				path.add(new Vector2(10.f * scale, 1.2f * scale));
				path.prepare();
				paths.add(path);
			}
		} else {
			{
				VehiclePath path = new VehiclePath("ns");
				path.add(new Vector2(0f * scale, -0.6 * scale));
				path.add(new Vector2(6.3 * scale, 3.0f * scale));
				path.add(new Vector2(10.0f * scale, 0.8f * scale));
				path.prepare();
				paths.add(path);
			}

			{
				VehiclePath path = new VehiclePath("sw");
				path.add(new Vector2(10f * scale, 4.85f * scale));
				path.add(new Vector2(6.3 * scale, 2.7f * scale));
				path.add(new Vector2(1.0f * scale, 5.8f * scale));
				path.prepare();
				paths.add(path);
			}
			
			{
				VehiclePath path = new VehiclePath("wn");
				path.add(new Vector2(0f * scale, 2.6f * scale));
				path.add(new Vector2(5.5f * scale, -0.7 * scale));
				path.prepare();
				paths.add(path);
			}		

			{
				VehiclePath path = new VehiclePath("wse");
				path.add(new Vector2(0f * scale, 3.5f * scale));
				path.add(new Vector2(2.7f * scale, 5.05f * scale));
				path.add(new Vector2(6.3f * scale, 3.0f * scale));				
				path.add(new Vector2(10f * scale, 5.2f * scale));								
				path.prepare();
				paths.add(path);
			}		
		}
	}
	
	/**
	 * The tram path goes out and back: corner1, corner2, a point almost on corner2, then corner2
	 * and corner1 again, so a run ends where it started.
	 */
	public static void initTramPaths(float scale, boolean isMaskedMatch, List<VehiclePath> paths) {
		VehiclePath path = null;
		if (!isMaskedMatch) {
			path = new VehiclePath("tram");
			Vector2 corner1 = new Vector2(12f * scale, 3.95f * scale);
			Vector2 corner2 = new Vector2(8.5f * scale, 5.95f * scale);

			path.add(corner1);
			path.add(corner2);
			path.add(new Vector2(8.499 * scale, 5.9506f * scale));
			path.add(corner2);
			path.add(corner1);
		} else {
			path = new VehiclePath("tram");
			Vector2 corner1 = new Vector2(10f * scale, -0.66f * scale);
			Vector2 corner2 = new Vector2(6.5f * scale, 1.34f * scale);

			path.add(corner1);
			path.add(corner2);
			path.add(new Vector2(6.499 * scale, 1.3406f * scale));
			path.add(corner2);
			path.add(corner1);
		}
		
		// Both branches share this step: prepare once, then append the single tram path.
		path.prepare();
		paths.add(path);
	}

	/**
	 * Check if a vehicle moves on the same path with less progress than the given one
	 */
	public static boolean isVehicleOnPathBefore(VehiclePath path, float pathProgress, Collection<Vehicle> vehicles) {
		// Paths are matched with equals, and only vehicles with lower progress count, so a vehicle
		// further along never blocks a spawn.
		for (Vehicle vehicle : vehicles) {
			if (vehicle.path.equals(path) && vehicle.pathProgress < pathProgress) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by type string rather than path, so any existing vehicle of that type counts
	 * whatever its path.
	 */
	private static boolean isVehicleSpawned(String type, Collection<Vehicle> vehicles) {
		for (Vehicle vehicle : vehicles) {
			if (vehicle.type.equals(type))
				return true;
		}
		return false;
	}

	public static void move(long msElapsed, Collection<Vehicle> vehicles, boolean isMaskedMatch) {
		// An explicit Iterator is used so finished vehicles can be removed during the loop;
		// removing through the collection inside a for-each would throw for the standard
		// collections.
		Iterator<Vehicle> it = vehicles.iterator();
		while (it.hasNext()) {
			Vehicle vehicle = it.next();
			moveVehicle(vehicle, msElapsed, isMaskedMatch);
			// Progress is a fraction of path length; above 1.0 the vehicle has run past its end
			// and is dropped.
			if (vehicle.pathProgress > 1.0f)
				it.remove();
		}
	}

	public static void moveVehicle(Vehicle vehicle, long msElapsed, boolean isMaskedMatch) {
		float speedFactor = isMaskedMatch ? 0.01f : 0.005f;
		// Progress is turned into distance, advanced by ms * speed * factor, then turned back into
		// a fraction: length 100, progress 0.5, 20 ms, speed 7 and factor 0.005 give (50 + 0.7) /
		// 100 = 0.507.
		vehicle.pathProgress = vehicle.pathProgress * vehicle.path.getLength() + msElapsed * vehicle.speed * speedFactor;
		vehicle.pathProgress = vehicle.pathProgress / vehicle.path.getLength();
	}

	public static void spawnFans(List<VehiclePath> fanPaths, Collection<Vehicle> vehicles, int color, int colorType) {
		if (fanPaths.isEmpty())
			return;

		// The chosen path's id doubles as the vehicle type.
		VehiclePath randomFanPath = fanPaths.get(rnd.nextInt(fanPaths.size()));
		String fansType = randomFanPath.id;

		// The spawn is skipped while a vehicle on that path is still below 10% progress, which
		// spaces out vehicles near the start.
		if (isVehicleOnPathBefore(randomFanPath, 0.1f, vehicles))
			return;

		
		// Scale 0.5 and speed 2 * (1 + g/4) with g Gaussian, so the mean is 2 and the standard
		// deviation 0.5; g = 1 gives 2.5.
		vehicles.add(new Vehicle(fansType, color, colorType, randomFanPath, 0.5f, (float)(2 * (1+rnd.nextGaussian() / 4))));
	}

	

	/**
	 * Unlike the other spawners there is no spacing check on the path; a tram is added only when
	 * no vehicle of type "tram" is present.
	 */
	public static void spawnTram(List<VehiclePath> tramPaths, Set<Vehicle> vehicles) {
		if (tramPaths.isEmpty())
			return;

		VehiclePath randomTramPath = tramPaths.get(rnd.nextInt(tramPaths.size()));
		if(!isVehicleSpawned("tram", vehicles)) {
			// White color, color type 0, scale 1.25 and speed 14, twice the car and bus speed.
			Vehicle tram = new Vehicle("tram", 0xFFFFFFFF, 0, randomTramPath, 1.25f, 14);		
			vehicles.add(tram);
			Log.d("LE", "spawned tram on path " + tram.path.id);
		}
	}

	public static void spawnVehicle(List<VehiclePath> vehiclePaths, Collection<Vehicle> vehicles) {
		String vehicleType;
		float scaleFactor;
		if (vehiclePaths.isEmpty())
			return;

		// About 30% of spawns are buses (values 0 to 29 out of 0 to 99), scaled 0.7 against 0.5
		// for cars.
		if (rnd.nextInt(100) < 30) {
			vehicleType = "bus";
			scaleFactor = 0.7f;
		} else {
			vehicleType = "car";
			scaleFactor = 0.5f;
		}

		VehiclePath randomPavementPath = vehiclePaths.get(rnd.nextInt(vehiclePaths.size()));
		if (isVehicleOnPathBefore(randomPavementPath, 0.1f, vehicles))
			return;

		int color = VEHICLE_COLORS[rnd.nextInt(VEHICLE_COLORS.length)];
		vehicles.add(new Vehicle(vehicleType, color, 0, randomPavementPath, scaleFactor, VEHICLE_SPEED));
	}
}
