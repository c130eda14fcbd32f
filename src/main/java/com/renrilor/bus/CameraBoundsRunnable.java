/*
 * Frames the map on the rectangle a PathTag spans. corner and point become LatLngBounds, and a
 * bounds camera update with 100 pixels of padding goes to the fragment's map.a.
 */
package com.renrilor.bus;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

class CameraBoundsRunnable implements Runnable {
    final PathSearchFragment mapFragment;
    final PathSearchFragment.PathTag corners;
    CameraBoundsRunnable(PathSearchFragment mapFragment, PathSearchFragment.PathTag corners){
        this.mapFragment = mapFragment;
        this.corners = corners;
    }
    @Override
    public void run() {
        // corner fills the southwest slot and point the northeast one, so LatLngBounds throws if
        // corner lies north of point.
        LatLngBounds bounds = new LatLngBounds(this.corners.corner, this.corners.point);
        this.mapFragment.map.a(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }
}
