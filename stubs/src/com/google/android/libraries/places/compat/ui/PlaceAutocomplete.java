// Stand-in for the Places SDK's PlaceAutocomplete: the picker Intent and reading its result's extras.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocomplete {
    public static final String ACTION = "com.google.android.libraries.places.AUTOCOMPLETE";
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            intent.putExtra("country", filter != null ? filter.country : null);
            return this;
        }

        /**
         * Never throws and ignores the activity, where the real builder fails when Play services
         * is unavailable or needs repair.
         */
        public Intent build(Activity activity) throws com.google.android.gms.common.h, com.google.android.gms.common.g {
            return new Intent(intent);
        }
    }

    // Extras: "place_id", "place_name", "place_lat", "place_lng".
    public static Place getPlace(Context context, Intent data) {
        LatLng latLng = data.hasExtra("place_lat")
                ? new LatLng(data.getDoubleExtra("place_lat", 0), data.getDoubleExtra("place_lng", 0)) : null;
        return new Place(data.getStringExtra("place_id"), data.getStringExtra("place_name"), latLng);
    }

    // Extras: "status" (code, default 13) and "status_message".
    public static Status getStatus(Context context, Intent data) {
        return data == null ? new Status(13, null)
                : new Status(data.getIntExtra("status", 13), data.getStringExtra("status_message"));
    }
}
