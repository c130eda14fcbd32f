// Stand-in for Google Play services' FusedLocationProviderClient: every fix of the device's gps and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // Like the system's fused provider, one registration per callback, whichever client made it.
    private static final Map<LocationCallback, Updates> registered = new HashMap<>();
    private final LocationManager manager;

    private static final class Updates implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;

        Updates(LocationManager manager, LocationCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }
    }

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * The request's intervals and priority are ignored: each raw gps and network fix goes straight
     * to the callback, unlike the real client, which throttles updates by the request's settings.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        a(callback);
        Updates updates = new Updates(manager, callback);
        for (String p : PROVIDERS) {
            if (manager.getAllProviders().contains(p)) {
                manager.requestLocationUpdates(p, 0L, 0f, updates, looper != null ? looper : Looper.getMainLooper());
            }
        }
        registered.put(callback, updates);
    }

    public void a(LocationCallback callback) {
        Updates old = registered.remove(callback);
        if (old != null) old.manager.removeUpdates(old);
    }

    // The newest last-known fix of the gps and network providers (null when there is none).
    public c.b.a.a.i.k<Location> i() {
        Location best = null;
        for (String p : PROVIDERS) {
            Location l = manager.getAllProviders().contains(p) ? manager.getLastKnownLocation(p) : null;
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return new c.b.a.a.i.k<>(best, null);
    }
}
