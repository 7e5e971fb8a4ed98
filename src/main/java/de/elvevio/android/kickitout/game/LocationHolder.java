/*
 * Keeps the most recent Location handed to it. Construction reads an initial location, then builds
 * a request and registers this object as the c_2 callback. Each onLocationUpdated call overwrites
 * the stored value that getLastLocation returns, and stop calls f on the same chain.
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import q4.c_2;
import q4.e_2;

import v4.a_2;
import v4.b_2;

public class LocationHolder implements c_2 {

    private Location mLastLocation;
    private static final String LOG_TAG = "LocationHolder";
    /**
     * 10 * 60 * 1000 = 600000 ms, that is ten minutes, passed to d on the request builder.
     */
    private static final long LOCATION_UPDATE_INTERVAL_MS = 10 * 60 * 1000;

    private final Context context;

    public LocationHolder(Context context) {
        this.context = context;
        init();
    }


    private void init() {
        Log.i(LOG_TAG, "init locationHolder... enabled: " + e_2.f(context).d().e().e() + ", available: " + e_2.f(context).d().e().a() + ", gps: " + e_2.f(context).d().e().b() + ", nw: " + e_2.f(context).d().e().c() + ", pas: " + e_2.f(context).d().e().d());
        // A failure reading the initial location is logged and swallowed, so the registration
        // below still runs and mLastLocation can stay null until the first callback.
        try {
            onLocationUpdated(e_2.f(context).d().b());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "could not init locationHolder", e);
        }
        b_2 request = new b_2.a_2().b(a_2.LOW).c(500.0F).d(LOCATION_UPDATE_INTERVAL_MS).a();
        e_2.f(context).d().a(request).c().d(this);
        Log.i(LOG_TAG, "location client connected");
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    @Override
    public void onLocationUpdated(Location loc) {
        Log.i(LOG_TAG, "found location: " + loc);
        mLastLocation = loc;
    }

    public void stop() {
        e_2.f(context).d().f();
    }
}
