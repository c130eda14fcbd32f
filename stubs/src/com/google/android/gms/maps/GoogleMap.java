// Stand-in for Google Play services' GoogleMap: keeps camera, markers, polylines and layer flags; no rendering.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.c_2.a_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public static class UiSettings {
        public boolean myLocationButton = true;

        public void a(boolean enabled) {
            myLocationButton = enabled;
        }
    }

    private a_2 idleListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = () -> { if (idleListener != null) idleListener.i(); };
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings ui = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerListener;
    private boolean traffic;
    public boolean myLocation;

    // The camera comes to rest at once; the idle listener hears of it once, from the main looper.
    private void moveTo(LatLng target, float zoom) {
        // Zoom is held to a fixed 2 to 21, where the real limits depend on the map type and place.
        camera = new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public void a(CameraUpdate update) {
        moveTo(update.target, update.zoom);
    }

    public void b(CameraUpdate update) {
        moveTo(update.target, update.zoom);
    }

    public CameraPosition b() {
        return camera;
    }

    public void a(a_2 listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void a() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Only the flag is kept: the real map draws the location layer and throws SecurityException
     * without location permission.
     */
    public void a(boolean myLocationEnabled) {
        myLocation = myLocationEnabled;
    }

    public void b(boolean trafficEnabled) {
        traffic = trafficEnabled;
    }

    public boolean d() {
        return traffic;
    }

    public UiSettings c() {
        return ui;
    }

    // A tap on a marker: the listener may take it, else the camera centres on the marker.
    public boolean clickMarker(Marker m) {
        if (markerListener != null && markerListener.onMarkerClick(m)) return true;
        // Only the camera moves, where the real map also shows the marker's info window when it
        // has a title.
        moveTo(m.getPosition(), camera.b);
        return false;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
