// Stand-in for Google Play services' camera-idle listener of the map.
package com.google.android.gms.maps.c_2;

public interface a_2 {
    void i();
}
