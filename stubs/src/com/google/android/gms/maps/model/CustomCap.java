// Stand-in for Google Play services' CustomCap: a polyline end drawn with an image.
package com.google.android.gms.maps.model;

public final class CustomCap {
    public final BitmapDescriptor bitmap;
    public final float refWidth;

    public CustomCap(BitmapDescriptor bitmap, float refWidth) {
        this.bitmap = bitmap;
        this.refWidth = refWidth;
    }
}
