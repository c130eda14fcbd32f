/*
 * Click handler for views tagged with a PathTag. Once its guards pass, it moves the fragment's map
 * to the tagged place, either zooming onto one point or fitting a two-corner rectangle.
 */
package com.renrilor.bus;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

class DetailClickListener implements View.OnClickListener {
    final PathSearchFragment mapFragment;
    DetailClickListener(PathSearchFragment mapFragment){
        this.mapFragment = mapFragment;
    }
    @Override
    public void onClick(View view) {
        // Clicks count only while the fragment's searchFrame is GONE, and they are dropped before
        // the debounce time is updated.
        if (this.mapFragment.searchFrame.getVisibility() != View.GONE) return;
        // Shares lastClickTime with the fragment: after a click recorded at 1000, a click at 1250
        // is dropped because it is under 300 ms later.
        if ((System.currentTimeMillis() - this.mapFragment.lastClickTime) < 300){
            return;
        }
        this.mapFragment.lastClickTime = System.currentTimeMillis();
        // The click time is recorded before this check, so a click during loading still restarts
        // the 300 ms window.
        if (this.mapFragment.loading){
            return;
        }

        PathSearchFragment.PathTag tag = (PathSearchFragment.PathTag) view.getTag();
        if (tag != null) {
            if (tag.label != null) {
                // labelled tags do not move the camera
                return;
            }
            // A tag without a corner is a single point shown at defaultZoom. With a corner, corner
            // and point span bounds that are fitted with 100 pixels of padding through map.b.
            if (tag.corner == null) {
                this.mapFragment.map.a(CameraUpdateFactory.newLatLngZoom(tag.point, PathSearchFragment.defaultZoom));
            } else {
                LatLngBounds bounds = new LatLngBounds(tag.corner, tag.point);
                this.mapFragment.map.b(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        }
    }
}
