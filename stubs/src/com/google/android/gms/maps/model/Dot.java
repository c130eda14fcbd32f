// Stand-in for Google Play services' Dot: a dot in a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot {
}
