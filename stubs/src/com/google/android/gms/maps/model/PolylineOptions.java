// Stand-in for Google Play services' PolylineOptions: points and style of a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    public float width = 10f;
    public int color = 0xff000000;
    public int jointType;
    public CustomCap startCap, endCap;
    public List<?> pattern;

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions g(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions h(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions b(CustomCap cap) {
        startCap = cap;
        return this;
    }

    public PolylineOptions a(CustomCap cap) {
        endCap = cap;
        return this;
    }

    /**
     * Takes a list of any objects, where the real option takes only pattern items.
     */
    public PolylineOptions pattern(List<?> pattern) {
        this.pattern = pattern;
        return this;
    }
}
