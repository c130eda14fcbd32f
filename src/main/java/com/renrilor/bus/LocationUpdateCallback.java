/*
 * Location callback that takes a reported fix as the path search's start point. It stores the fix
 * in pickedLatLng and startLatLng and reverse-geocodes it to label startButton with the first
 * address line, falling back to a fixed string. It then passes the fragment's locationCallback to
 * locationApi.a.
 */
package com.renrilor.bus;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class LocationUpdateCallback extends LocationCallback {
    final PathSearchFragment mapFragment;

    LocationUpdateCallback(PathSearchFragment mapFragment){
        this.mapFragment = mapFragment;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // A null result changes nothing, and an empty location list also leaves the fragment
        // untouched.
        if( result != null ){
            // only the first reported location is used
            for(Location location : result.getLocations()) {
                this.mapFragment.pickedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Both fields refer to the same LatLng object.
                this.mapFragment.startLatLng = this.mapFragment.pickedLatLng;
                Geocoder geocoder = new Geocoder(this.mapFragment.getHostActivity(), Locale.getDefault());
                try {
                    // Asks for at most one address; Geocoder.getFromLocation blocks while it looks
                    // the point up.
                    List<Address> list = geocoder.getFromLocation(this.mapFragment.pickedLatLng.a, this.mapFragment.pickedLatLng.b, 1);
                    if (list != null && list.size() > 0) {
                        this.mapFragment.myLocationName = list.get(0).getAddressLine(0).toString();
                        this.mapFragment.startButton.setText(this.mapFragment.myLocationName);
                    } else {
                        // A null or empty list is turned into an IOException, so it gets the same
                        // fallback label as a lookup failure.
                        throw new IOException(this.toString() + " no search Address");
                    }
                }catch (IOException e){
                    this.mapFragment.startButton.setText(R.string.search_path_my_location);
                }
                // Called once the location is handled, whether or not geocoding worked.
                this.mapFragment.locationApi.a(this.mapFragment.locationCallback);
                break;
            }

        }
    }
}
