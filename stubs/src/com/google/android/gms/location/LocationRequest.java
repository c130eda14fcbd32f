// Stand-in for Google Play services' LocationRequest: update intervals (ms) and priority.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval, fastestInterval;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest d(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest c(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Any int is kept, where the real request rejects an unknown priority.
     */
    public LocationRequest h(int priority) {
        this.priority = priority;
        return this;
    }
}
