// Stand-in for Google Play services' CameraUpdateFactory: works out target and zoom, no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final int VIEW_PX = 1080;

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    // Centre of the bounds, and the zoom at which their larger span fills the view less the padding
    // (the world is 256 px wide at zoom 0).
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double span = Math.max(Math.abs(ne.a - sw.a), Math.abs(ne.b - sw.b));
        double px = Math.max(VIEW_PX - 2 * padding, 1);
        float zoom = span <= 0 ? 21f : (float) (Math.log(360 * px / (256 * span)) / Math.log(2));
        return new CameraUpdate(new LatLng((sw.a + ne.a) / 2, (sw.b + ne.b) / 2), zoom);
    }
}
