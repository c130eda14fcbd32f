/*
 * Runs a transit route search screen. The user sets a start and an end, each either a place from
 * autocomplete or a stored coordinate, plus a time mode and route options; requestRoute then sends
 * a directions request through ApiRequestTask. That task calls back onSuccess, which goes to
 * parseRoutes and fills the routes array and four index lists. The filter buttons switch
 * PathResultAdapter between those lists. Tapping a result hides the search frame, draws each
 * step's polyline, fits the camera to the route bounds and builds a detail list whose views carry
 * PathTag objects for the click listeners. The loading flag, set in requestRoute and cleared in
 * onFinished, blocks clicks and new requests while a search runs.
 */
package com.renrilor.bus;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each implemented interface routes one kind of event here: view and list clicks, results from the
 * option and time dialogs, map readiness, location client connection events, and the route request
 * callbacks (onSuccess, onFailure, onFinished, getNetworkInfo).
 */
public class PathSearchFragment extends BaseFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        OptionDialogFragment.OptionListener,
        TimePickerDialogFragment.TimeSelectListener,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<String> {
    /**
     * Camera target and zoom that onMapReady moves to once the location permission check passes;
     * both are public static and shared by every instance.
     */
    public static LatLng defaultLatLng = new LatLng(8.994444, -79.519555);
    public static float defaultZoom = 16f;

    private Calendar calendar;
    /**
     * Local midnight of the day onCreateView ran. updateDateText measures whole days from it to
     * decide whether the date part is needed.
     */
    private long dayStartMillis;
    private SimpleDateFormat dateFormat, timeFormat;

    private TextView dateModeText, dateText;
    private LinearLayout dateOptionFrame;
    LinearLayout searchFrame;
    private LinearLayout detailTitleFrame, startDetailFrame, endDetailFrame, detailStepsFrame, resultListFrame;
    private TextView startTimeText, startAddressLine1, startAddressLine2;
    private TextView endTimeText, endAddressLine1, endAddressLine2;
    private TextView filterAllButton, filterBusButton, filterSubwayButton, filterBusSubwayButton, endButton;
    private FrameLayout progressFrame;
    TextView startButton;
    private ListView resultList;
    private PathResultAdapter resultAdapter;
    private TextView detailDuration;
    GoogleMap map;
    private ScrollView detailScroll;
    private GoogleApiClient apiClient;
    private ApiRequestTask routeTask;
    FusedLocationProviderClient locationApi;
    private float density;
    /**
     * Built once when the class loads and shared by every instance; connectLocation passes it to
     * requestLocationUpdates.
     */
    private static final LocationRequest locationRequest;

    static {
        LocationRequest request = LocationRequest.create();
        request.d(5000);
        request.c(16);
        request.h(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest = request;
    }

    /**
     * Label for the coordinate endpoint after a swap; while empty, the swap uses the generic "my
     * location" string resource instead.
     */
    String myLocationName = "";
    /**
     * Tells onActivityResult which endpoint a picked place fills. It is set from the start or end
     * button just before the place search opens.
     */
    private boolean isSelectingStart = true;
    /**
     * An endpoint counts as chosen when either its Place or its LatLng is non-null. Picking a
     * place clears the LatLng on that side, so requestRoute uses place IDs only when both LatLngs
     * are null.
     */
    private Place startPlace = null, endPlace = null;
    LatLng pickedLatLng, startLatLng = null;
    private LatLng endLatLng = null;

    /**
     * Routes array from the last response that had at least one route. A failed or empty response
     * leaves the previous array and index lists in place.
     */
    private JSONArray routes = new JSONArray();
    /**
     * Positions into routes. allIndices holds every route; each route also goes into at most one
     * of the other three, chosen by the vehicle types of its transit steps. The adapter holds one
     * of these lists by reference, so refilling them in parseRoutes also changes what it shows.
     */
    private ArrayList<Integer> allIndices = new ArrayList<>(),
            busIndices = new ArrayList<>(), subwayIndices = new ArrayList<>(), busSubwayIndices = new ArrayList<>();
    /**
     * Must match the list assigned to resultAdapter.items, because onItemClick uses it to turn a
     * list position back into a routes index.
     */
    private int filterMode = 0;      //0: All, 1: Bus, 2: Subway, 3: Bus/Subway

    /**
     * Every polyline drawn by drawRoutePolyline is added here.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();

    /**
     * Passed unchanged into both directions URL builders. onOptionSelected overwrites both values,
     * and the next search uses them.
     */
    private int optionType = 3;
    private int optionSubtype = 0;

    private int timeMode = 0;   //0: Start, 1: End
    /**
     * A value of -1 means no time was picked yet. The time dialog then opens at the current time,
     * and requestRoute sends a time of 0 for it.
     */
    private long selectedTime = -1;

    /**
     * Time of the last accepted click. onClick and onItemClick share it, so any two taps less than
     * 300 ms apart count as one.
     */
    long lastClickTime = 0;
    /**
     * Receives location updates once connectLocation registers it, and is given this fragment.
     */
    LocationCallback locationCallback = new LocationUpdateCallback(this);

    /**
     * Splits on whole days since dayStartMillis. For example, 15:00 on the view's own day is
     * 54,000,000 ms / 86,400,000 = 0, so only "h:mm a" is shown. 09:00 the next day gives
     * 118,800,000 / 86,400,000 = 1, so the full date format is used.
     */
    private void updateDateText(long time) {
        int day = (int) ((time - dayStartMillis) / (24L * 3600L * 1000L));
        SimpleDateFormat targetFormat = (day == 0) ? timeFormat : dateFormat;
        dateText.setText(targetFormat.format(time));
        // A timeMode other than 0 or 1 changes the time text but leaves the mode label as it was.
        if (timeMode == 0) {
            dateModeText.setText(getString(R.string.search_path_time_start));
        } else if (timeMode == 1) {
            dateModeText.setText(getString(R.string.search_path_time_end));
        }
    }

    // Routes with more than five steps show only the first two and the last two, with an ellipsis between.
    private void showRouteSteps(LinearLayout targetFrame, JSONArray steps) {
        // List rows are recycled and the detail title is refilled on every result tap, so old step
        // views must be cleared first.
        targetFrame.removeAllViews();

        try {
            // isSkipped marks routes with more than five steps. isReduced suppresses the arrow
            // that would otherwise follow the ellipsis directly.
            boolean isReduced = false, isSkipped = steps.length() > 5;
            for (int i = 0; i < steps.length(); i++) {
                // With 7 steps, indices 0 and 1 are drawn. At i = 2 the ellipsis is added and i
                // jumps to 4, and the loop increment makes it 5, so steps 5 and 6 (the last two)
                // are drawn, with no arrow before 5.
                if (isSkipped && i >= 2 && i < steps.length() - 2) {
                    ImageView arrowView = new ImageView(getContext());
                    arrowView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT
                            , LinearLayout.LayoutParams.WRAP_CONTENT));
                    arrowView.setImageResource(R.drawable.ic_more_horiz_black_18dp);
                    arrowView.setPadding((int) (8.0f * density), 0, (int) (8.0f * density), 0);
                    targetFrame.addView(arrowView);

                    isReduced = true;
                    i = steps.length() - 3;
                    continue;
                }

                // An arrow goes before every step except the first and the one right after the
                // ellipsis.
                if (i > 0 && i < steps.length() && !isReduced) {
                    ImageView arrowView = new ImageView(getContext());
                    arrowView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT
                            , LinearLayout.LayoutParams.WRAP_CONTENT));
                    arrowView.setImageResource(R.drawable.ic_arrow_right);
                    arrowView.setPadding((int) (8.0f * density), 0, (int) (6.0f * density), 0);
                    targetFrame.addView(arrowView);
                }

                JSONObject step = steps.getJSONObject(i);
                String travelMode = step.getString("travel_mode");

                if (travelMode.equals("WALKING")) {
                    JSONObject duration = step.getJSONObject("duration");
                    int seconds = duration.getInt("value");
                    // Rounds up only when more than 10 seconds are left over. For example, 130 s
                    // shows 2 minutes, 131 s shows 3, and 45 s shows 1.
                    int minutes = seconds / 60 + ((seconds % 60 > 10) ? 1 : 0);

                    TextView walkView = new TextView(getContext());
                    walkView.setText(String.format(Locale.getDefault(), "%d", minutes));
                    walkView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    walkView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_directions_walk_black_18dp, 0, 0, 0);
                    walkView.setGravity(Gravity.BOTTOM);
                    walkView.setTextColor(b.g.a.a_2.a(getContext(), R.color.black));
                    walkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    targetFrame.addView(walkView);

                    isReduced = false;
                    continue;
                }

                // Any vehicle type other than BUS gets the subway icon. This matches the
                // bus/subway split used by parseRoutes.
                if (travelMode.equals("TRANSIT")) {
                    JSONObject line = step.getJSONObject("transit_details").getJSONObject("line");
                    String lineName = line.getString("name");
                    String vehicleType = line.getJSONObject("vehicle").getString("type");

                    TextView busView = new TextView(getContext());
                    busView.setSingleLine();
                    busView.setEllipsize(TextUtils.TruncateAt.END);
                    busView.setText(lineName);
                    // Zero width with weight 1 makes transit names share the space left after the
                    // walk labels and arrows, and single-line ellipsizing trims names that are too
                    // long.
                    LinearLayout.LayoutParams layoutBus = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutBus.weight = 1.0f;
                    busView.setLayoutParams(layoutBus);
                    if (vehicleType.equals("BUS")) {
                        busView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_directions_bus_black_18dp, 0, 0, 0);
                    } else {
                        busView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_directions_subway_black_18dp, 0, 0, 0);
                    }
                    busView.setTextColor(b.g.a.a_2.a(getContext(), R.color.black));
                    busView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    targetFrame.addView(busView);

                    isReduced = false;
                    continue;
                }

                // Steps with any other travel mode add no view of their own, only the arrow before
                // them, and they reset isReduced.
                isReduced = false;
            }
        } catch (Exception exception) {
            // A step with a missing field stops the rendering there; views already added stay in
            // the frame.
            exception.printStackTrace();
        }
    }

    /**
     * Stored as a view tag on the detail title, the start and end frames and each detail row.
     * point together with corner describes a bounding box (point north-east, corner south-west);
     * point alone with a null corner is a single location.
     */
    class PathTag {
        public LatLng point = null;
        public LatLng corner = null;
        public String label = null;
        public int index = -1;
    }

    /**
     * Set on the start and end detail frames and on every walking or transit detail view; each of
     * those views carries a PathTag.
     */
    private View.OnClickListener detailClickListener = new DetailClickListener(this);

    /**
     * Set when a route request starts. onClick and onItemClick ignore taps while it is true.
     */
    boolean loading = false;

    private void drawRoutePolyline(String polylineString, boolean isWalkMode) {
        // Consecutive steps each draw their own polyline, so one route appears on the map as
        // several segments.
        List<LatLng> decodeList = decodePolyline(polylineString);
        if (decodeList == null) {
            return;
        }

        PolylineOptions options = new PolylineOptions();
        options.addAll(decodeList);
        options.a(20.0f);
        options.h(2);
        options.b(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.polyline_cap), 50));
        options.a(new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.polyline_cap), 50));
        // Walking segments get a dot-and-gap pattern; walking and transit use different color
        // resources, so the two kinds stand apart on the map.
        if (isWalkMode) {
            options.pattern(Arrays.asList(new Dot(), new Gap(10)));
            options.g(b.g.a.a_2.a(getContext(), R.color.polyline_work_solid));
        } else {
            options.g(b.g.a.a_2.a(getContext(), R.color.polyline_transit_stroke));
        }

        // Each added polyline is kept in the polylines list.
        Polyline polyline = map.addPolyline(options);
        polylines.add(polyline);
    }

    private void requestRoute() {
        // One request at a time; loading is cleared only in onFinished.
        if (loading) {
            return;
        }

        // Any earlier task is cancelled before the new one is created, and the progress overlay
        // stays visible until onFinished.
        cancelTask();
        loading = true;
        progressFrame.setVisibility(View.VISIBLE);

        routeTask = new ApiRequestTask(this, 2, 1);

        // Only the field for the current time mode gets a value; the other stays -1.
        int departTime = -1, arrivalTime = -1;
        if (timeMode == 0) {
            // Integer division turns milliseconds into epoch seconds. With selectedTime still -1,
            // -1 / 1000 is 0, so departTime becomes 0.
            departTime = (int) (selectedTime / 1000L);
        } else if (timeMode == 1) {
            arrivalTime = (int) (selectedTime / 1000L);
        } else {
            // Any timeMode other than 0 or 1 sends a departure time of 0.
            departTime = 0;
        }

        // Callers reach this only when each endpoint has a Place or a LatLng. With no coordinate
        // on either side, the request uses place IDs; otherwise it uses coordinates, and a side
        // without a LatLng falls back to its Place's coordinates.
        if (startLatLng == null && endLatLng == null) {
            routeTask.execute(ApiRequestTask.buildPlaceDirectionsUrl(
                    startPlace.getId(),
                    endPlace.getId(),
                    getString(R.string.google_maps_key),
                    optionType,
                    optionSubtype,
                    departTime,
                    arrivalTime));
        } else {
            LatLng startData = startLatLng, endData = endLatLng;
            if (startData == null) {
                startData = startPlace.getLatLng();
            }
            if (endData == null) {
                endData = endPlace.getLatLng();
            }

            routeTask.execute(ApiRequestTask.buildDirectionsUrl(
                    startData,
                    endData,
                    getString(R.string.google_maps_key),
                    optionType,
                    optionSubtype,
                    departTime,
                    arrivalTime));
        }
    }

    // Decodes an encoded polyline string into its list of points.
    public List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        // Null, empty or whitespace-only input returns an empty list rather than null.
        if (encoded == null || encoded.isEmpty() || encoded.trim().length() <= 0)
            return poly;

        int index = 0, len = encoded.length();
        // lat and lng are running totals: each encoded pair is a change from the previous point,
        // and the first pair is relative to zero.
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            // Each character minus 63 carries five data bits, least significant chunk first; a
            // value of 0x20 or more means another chunk follows. A string that ends in the middle
            // of a value throws StringIndexOutOfBoundsException.
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // A low bit of 1 marks a negative value, which is restored with a bitwise NOT. For
            // example, 'A' (65) gives b = 2 with no continuation, so result = 2 and lat increases
            // by 1.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            double latitude = (double) lat;
            double longitude = (double) lng;
            // Totals are stored in units of 1e-5 degrees, so a total of 1 becomes 0.00001.
            poly.add(new LatLng(latitude / 1E5, longitude / 1E5));
        }

        return poly;
    }

    /**
     * Only stores the new options; the next route request uses them.
     */
    @Override
    public void onOptionSelected(int type, int subtype) {
        optionType = type;
        optionSubtype = subtype;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is read as an autocomplete place, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            Place place = PlaceAutocomplete.getPlace(getContext(), data);

            if (isSelectingStart) {
                startButton.setText(place.getName());
                startPlace = place;
                // Clearing the coordinate for this side makes requestRoute use the new Place
                // instead of a stale LatLng.
                startLatLng = null;
            } else {
                endButton.setText(place.getName());
                endPlace = place;
                endLatLng = null;
            }

            // A route search starts automatically once both endpoints are set; the old list is
            // hidden until parseRoutes shows it again.
            if ((startLatLng != null || startPlace != null) && (endLatLng != null || endPlace != null)) {
                resultListFrame.setVisibility(View.INVISIBLE);
                requestRoute();
            }
        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
            // An autocomplete error shows a short toast built from the returned Status.
            Status status = PlaceAutocomplete.getStatus(getContext(), data);

            Toast.makeText(getContext(), status.b(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does not start a new search; the new mode and time take effect on the next requestRoute and
     * are shown in the date text right away.
     */
    @Override
    public void onTimeSelected(int mode, long time) {
        timeMode = mode;
        selectedTime = time;
        updateDateText(selectedTime);
    }

    /**
     * Each list position i shows the route routes[items.get(i)], where items is whichever index
     * list the active filter set.
     */
    private class PathResultAdapter extends BaseAdapter {
        private ArrayList<Integer> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are not backed by item objects; onItemClick goes through the index lists
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                convertView = inflater.inflate(R.layout.path_result_list_in_item, viewGroup, false);
            }

            LinearLayout detailFrame = convertView.findViewById(R.id.ll_path_list_frame);
            TextView timeText = convertView.findViewById(R.id.tv_path_time);
            TextView costText = convertView.findViewById(R.id.tv_path_cost);
            TextView startEndTimeText = convertView.findViewById(R.id.tv_path_start_end_time);
            TextView startInfoText = convertView.findViewById(R.id.tv_path_start_info);

            try {
                // Only the first leg of a route is shown.
                JSONObject route = routes.getJSONObject(items.get(i));
                JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                JSONObject duration = leg.getJSONObject("duration");
                timeText.setText(duration.getString("text"));

                JSONObject startTime = leg.getJSONObject("departure_time");
                JSONObject endTime = leg.getJSONObject("arrival_time");
                // Shows the departure and arrival text joined by " - ", for example "8:05 AM -
                // 8:40 AM".
                startEndTimeText.setText(
                        new StringBuffer()
                                .append(startTime.getString("text"))
                                .append(" - ")
                                .append(endTime.getString("text")).toString());

                // A route without a "fare" object throws here, so the start info line and the step
                // icons for that row are not filled.
                JSONObject fare = route.getJSONObject("fare");
                costText.setText(fare.getString("text"));

                startInfoText.setText(
                        new StringBuffer()
                                .append(startTime.getString("text"))
                                .append(" / ")
                                .append(getString(R.string.search_path_start_address))
                                .append(" ")
                                .append(leg.getString("start_address")).toString());

                JSONArray steps = leg.getJSONArray("steps");
                // Draws the compact step summary into the row's own frame, which showRouteSteps
                // clears first.
                showRouteSteps(detailFrame, steps);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Keeps the map for later drawing. The camera moves to the default position only when
     * PermissionHelper reports both location permissions as granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (PermissionHelper.requestPermissions(getHostActivity(),
                4,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }) == true) {
            try {
                map.a(true);
                map.c().a(false);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        defaultLatLng, defaultZoom);
                map.a(cameraUpdate);
            } catch (SecurityException exception) {
                exception.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shows the failure text in a toast and hides the progress overlay.
     */
    @Override
    public void onFailure(String message) {
        showMessage(message);
    }

    @Override
    public void onSuccess(String response, String requestUrl, String postParams) {
        // Forwards the response body to parseRoutes; the request URL and post parameters are
        // passed along but parseRoutes does not read them.
        parseRoutes(response, requestUrl, postParams);
    }

    public void parseRoutes(String response, String requestUrl, String postParams) {
        try {
            JSONObject mainObject = new JSONObject(response);

            String status = mainObject.getString("status");
            // ZERO_RESULTS and NOT_FOUND pass this check so that the length test below can report
            // "no route". For example, ZERO_RESULTS with an empty routes array shows the no-route
            // toast, while any other status shows the generic error.
            if (status.equals("OK") || status.equals("ZERO_RESULTS") || status.equals("NOT_FOUND")) {
                JSONArray geocodedWaypoints = mainObject.getJSONArray("geocoded_waypoints");
                JSONArray results = mainObject.getJSONArray("routes");
                if (geocodedWaypoints.length() > 0 && results.length() > 0) {
                    // The previous routes are replaced only here, after at least one route and one
                    // geocoded waypoint came back.
                    routes = results;

                    // The lists are cleared in place because the adapter may still hold a
                    // reference to one of them.
                    allIndices.clear();
                    busIndices.clear();
                    subwayIndices.clear();
                    busSubwayIndices.clear();
                    for (int i = 0; i < routes.length(); i++) {
                        allIndices.add(i);

                        JSONObject route = routes.getJSONObject(i);
                        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                        JSONArray steps = leg.getJSONArray("steps");
                        boolean containsBus = false, containsSubway = false;
                        for (int j = 0; j < steps.length(); j++) {
                            JSONObject step = steps.getJSONObject(j);
                            String travelMode = step.getString("travel_mode");
                            if (travelMode.equals("TRANSIT")) {
                                JSONObject line = step.getJSONObject("transit_details").getJSONObject("line");
                                String vehicleType = line.getJSONObject("vehicle").getString("type");
                                if (vehicleType.equals("BUS")) {
                                    containsBus = true;
                                } else {
                                    containsSubway = true;
                                }
                            }
                        }

                        // A route with both kinds goes only into busSubwayIndices, and a route
                        // with no transit step goes only into allIndices. For example, WALKING,
                        // BUS, SUBWAY makes it bus/subway, and RAIL or TRAM counts as subway.
                        if (containsBus && containsSubway) {
                            busSubwayIndices.add(i);
                        } else if (containsBus) {
                            busIndices.add(i);
                        } else if (containsSubway) {
                            subwayIndices.add(i);
                        }
                    }

                    // Each format string is filled with the count for its filter, so the buttons
                    // show how many routes each filter holds.
                    filterAllButton.setText(String.format(
                            Locale.getDefault(),
                            getString(R.string.search_path_filter_all),
                            allIndices.size()));
                    filterBusButton.setText(String.format(
                            Locale.getDefault(),
                            getString(R.string.search_path_filter_bus),
                            busIndices.size()));
                    filterSubwayButton.setText(String.format(
                            Locale.getDefault(),
                            getString(R.string.search_path_filter_subway),
                            subwayIndices.size()));
                    filterBusSubwayButton.setText(String.format(
                            Locale.getDefault(),
                            getString(R.string.search_path_filter_bus_subway),
                            busSubwayIndices.size()));
                    filterAllButton.setTypeface(null, Typeface.BOLD);
                    filterBusButton.setTypeface(null, Typeface.NORMAL);
                    filterSubwayButton.setTypeface(null, Typeface.NORMAL);
                    filterBusSubwayButton.setTypeface(null, Typeface.NORMAL);
                    // A new result set always resets the filter to All, keeping filterMode
                    // consistent with the list given to the adapter.
                    filterMode = 0;

                    resultListFrame.setVisibility(View.VISIBLE);
                    resultAdapter.items = allIndices;
                    resultAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), getString(R.string.search_path_error_message_no_route), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.search_path_error_message), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            // Malformed JSON or a missing field is only logged. If it fails partway through the
            // loop, the index lists stay partly filled.
            exception.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        // Clears the flag set in requestRoute, drops the finished task and hides the progress
        // overlay.
        loading = false;
        cancelTask();
        progressFrame.setVisibility(View.GONE);
    }

    public void showMessage(String message) {
        // Also hides the progress overlay, so a failure does not leave the spinner showing.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        progressFrame.setVisibility(View.GONE);
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network, or null when none is connected, as ConnectivityManager
        // reports it.
        ConnectivityManager connManager = (ConnectivityManager) getHostActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * While a route detail is open, the search frame is GONE; back then restores the search frame
     * and the title bar and reports the press as handled. Otherwise the press is left to the
     * caller.
     */
    @Override
    public boolean consumesBackPress() {
        if (searchFrame.getVisibility() == View.GONE) {
            searchFrame.setVisibility(View.VISIBLE);
            listener.setTitleBarHidden(false);
            return true;
        }

        return false;
    }

    public void connectLocation() {
        // Without a listener, no location client is built and no updates are requested, so
        // apiClient and locationApi stay null.
        if (listener == null) {
            return;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getHostActivity());
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // Auto-management ties the client to the host activity's lifecycle; onPause stops it on
        // the same activity.
        builder.enableAutoManage(getHostActivity(), 100, this);
        apiClient = builder.build();

        locationApi = LocationServices.getFusedLocationProviderClient(getHostActivity());
        try {
            // A missing location permission raises SecurityException, which is logged; the
            // fragment then keeps working without location updates.
            locationApi.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores a second tap within 300 ms of the last accepted one; the time is recorded before
        // the loading check, so taps during a search also reset it.
        if (System.currentTimeMillis() - lastClickTime < 300L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (loading) {
            return;
        }

        boolean isOpenDialog = false;
        DialogFragment dialog = null;
        int id = view.getId();
        switch (id) {
            case R.id.ibtn_back:
                consumesBackPress();
                return;
            // Swaps the Place and the LatLng together, so each side keeps whichever kind of
            // endpoint it had.
            case R.id.ibtn_place_swap:
                Place swapPlace = startPlace;
                startPlace = endPlace;
                endPlace = swapPlace;
                LatLng swapLatLng = startLatLng;
                startLatLng = endLatLng;
                endLatLng = swapLatLng;

                String myLocationText = getString(R.string.search_path_my_location);
                if (!myLocationName.isEmpty()) {
                    myLocationText = myLocationName;
                }

                // A side with a coordinate shows the location label, a side with a Place shows its
                // name, and an empty side shows the default start or end hint.
                if (startLatLng != null) {
                    startButton.setText(myLocationText);
                } else if (startPlace != null) {
                    startButton.setText(startPlace.getName());
                } else {
                    startButton.setText(getString(R.string.search_path_start));
                }

                if (endLatLng != null) {
                    endButton.setText(myLocationText);
                } else if (endPlace != null) {
                    endButton.setText(endPlace.getName());
                } else {
                    endButton.setText(getString(R.string.search_path_end));
                }

                if ((startLatLng != null || startPlace != null) && (endLatLng != null || endPlace != null)) {
                    resultListFrame.setVisibility(View.INVISIBLE);
                    requestRoute();
                }

                return;
            // There is no break, so this case falls through into the end case; the id check there
            // sets isSelectingStart to false only for the end button.
            case R.id.tv_btn_path_start:
                isSelectingStart = true;
            case R.id.tv_btn_path_end:
                if (id == R.id.tv_btn_path_end) {
                    isSelectingStart = false;
                }

                // The place search is opened through the host listener; isSelectingStart tells
                // onActivityResult which side to fill.
                listener.launchPlaceSearch();
                return;
            case R.id.tv_btn_path_option:
                // The option dialog is shown right away. The date dialog below instead sets
                // isOpenDialog and breaks so it is shown after the switch.
                dialog = new OptionDialogFragment();
                ((OptionDialogFragment) dialog).configure(this, optionType, optionSubtype);
                dialog.show(getHostActivity().getFragmentManager(), "");
                return;
            case R.id.ll_btn_path_option_date:
                dialog = new TimePickerDialogFragment();
                long targetTime = selectedTime;
                // With no time picked yet (-1), the picker opens at the current time.
                if (targetTime < 0) {
                    targetTime = System.currentTimeMillis();
                }
                ((TimePickerDialogFragment) dialog).configure(this, timeMode, targetTime);
                isOpenDialog = true;
                break;
            case R.id.tv_btn_path_result_all:
                // Each filter case bolds only its own button, sets the matching filterMode and
                // swaps the adapter's list without a new request.
                filterAllButton.setTypeface(null, Typeface.BOLD);
                filterBusButton.setTypeface(null, Typeface.NORMAL);
                filterSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterBusSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterMode = 0;

                resultAdapter.items = allIndices;
                resultAdapter.notifyDataSetChanged();
                return;
            case R.id.tv_btn_path_result_bus:
                filterAllButton.setTypeface(null, Typeface.NORMAL);
                filterBusButton.setTypeface(null, Typeface.BOLD);
                filterSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterBusSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterMode = 1;

                resultAdapter.items = busIndices;
                resultAdapter.notifyDataSetChanged();
                return;
            case R.id.tv_btn_path_result_subway:
                filterAllButton.setTypeface(null, Typeface.NORMAL);
                filterBusButton.setTypeface(null, Typeface.NORMAL);
                filterSubwayButton.setTypeface(null, Typeface.BOLD);
                filterBusSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterMode = 2;

                resultAdapter.items = subwayIndices;
                resultAdapter.notifyDataSetChanged();
                return;
            case R.id.tv_btn_path_result_bus_subway:
                filterAllButton.setTypeface(null, Typeface.NORMAL);
                filterBusButton.setTypeface(null, Typeface.NORMAL);
                filterSubwayButton.setTypeface(null, Typeface.NORMAL);
                filterBusSubwayButton.setTypeface(null, Typeface.BOLD);
                filterMode = 3;

                resultAdapter.items = busSubwayIndices;
                resultAdapter.notifyDataSetChanged();
                return;
            case R.id.ll_path_detail_title_frame:
                // Toggles the step detail list under the title strip.
                if (detailScroll.getVisibility() == View.GONE) {
                    detailScroll.setVisibility(View.VISIBLE);
                } else {
                    detailScroll.setVisibility(View.GONE);
                }

                PathTag pathTag = (PathTag) view.getTag();
                // The camera update runs on a later pass of this thread's loop, after the
                // visibility change above; it uses the title's tag, which holds the route bounds.
                new Handler().postDelayed(new CameraBoundsRunnable(this, pathTag), 100L);
                return;
        }

        if (isOpenDialog) {
            dialog.show(getHostActivity().getFragmentManager(), "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_search_path, viewGroup, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().a(R.id.fm_path_map);
        mapFragment.getMapAsync(this);

        // Used by showRouteSteps to turn dp padding into pixels.
        density = getResources().getDisplayMetrics().density;

        // Truncates now to local midnight so updateDateText can count whole days from it.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dayStartMillis = calendar.getTimeInMillis();

        dateFormat = new SimpleDateFormat("yyyy.MM.dd(EEE) h:mm a", Locale.getDefault());
        timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        searchFrame = rootView.findViewById(R.id.ll_search_frame);
        startButton = rootView.findViewById(R.id.tv_btn_path_start);
        startButton.setOnClickListener(this);
        endButton = rootView.findViewById(R.id.tv_btn_path_end);
        endButton.setOnClickListener(this);
        resultList = rootView.findViewById(R.id.lv_path_result);
        resultAdapter = new PathResultAdapter();
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);

        ((ImageButton) rootView.findViewById(R.id.ibtn_place_swap)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_btn_path_option)).setOnClickListener(this);
        dateOptionFrame = rootView.findViewById(R.id.ll_btn_path_option_date);
        dateOptionFrame.setOnClickListener(this);
        dateText = rootView.findViewById(R.id.tv_option_date);
        dateModeText = rootView.findViewById(R.id.tv_option_date_mode);
        // Shows the current time before any time has been picked; selectedTime itself stays -1.
        updateDateText(System.currentTimeMillis());

        detailTitleFrame = rootView.findViewById(R.id.ll_path_detail_title_frame);
        detailTitleFrame.setOnClickListener(this);
        detailDuration = rootView.findViewById(R.id.tv_path_detail_title_duration);
        detailStepsFrame = rootView.findViewById(R.id.ll_path_detail_steps_frame);

        startDetailFrame = rootView.findViewById(R.id.ll_btn_path_detail_start_frame);
        // The start and end frames get empty tags here. onItemClick later fills them in place,
        // which is what the shared click listener reads.
        PathTag pathTag = new PathTag();
        startDetailFrame.setTag(pathTag);
        startDetailFrame.setOnClickListener(detailClickListener);
        startTimeText = rootView.findViewById(R.id.tv_start_time);
        startAddressLine1 = rootView.findViewById(R.id.tv_start_address_01);
        startAddressLine2 = rootView.findViewById(R.id.tv_start_address_02);

        detailScroll = rootView.findViewById(R.id.sv_path_detail_frame);
        endDetailFrame = rootView.findViewById(R.id.ll_btn_path_detail_end_frame);
        pathTag = new PathTag();
        endDetailFrame.setTag(pathTag);
        endDetailFrame.setOnClickListener(detailClickListener);
        endTimeText = rootView.findViewById(R.id.tv_end_time);
        endAddressLine1 = rootView.findViewById(R.id.tv_end_address_01);
        endAddressLine2 = rootView.findViewById(R.id.tv_end_address_02);

        resultListFrame = rootView.findViewById(R.id.ll_path_result_list_frame);
        filterAllButton = rootView.findViewById(R.id.tv_btn_path_result_all);
        filterBusButton = rootView.findViewById(R.id.tv_btn_path_result_bus);
        filterSubwayButton = rootView.findViewById(R.id.tv_btn_path_result_subway);
        filterBusSubwayButton = rootView.findViewById(R.id.tv_btn_path_result_bus_subway);
        filterAllButton.setOnClickListener(this);
        filterBusButton.setOnClickListener(this);
        filterSubwayButton.setOnClickListener(this);
        filterBusSubwayButton.setOnClickListener(this);

        progressFrame = rootView.findViewById(R.id.fl_progress);
        ((ImageButton) rootView.findViewById(R.id.ibtn_back)).setOnClickListener(this);

        // Starts location updates as soon as the view exists; this does nothing when the listener
        // is not yet set.
        connectLocation();

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Shares the 300 ms debounce and the loading gate with onClick.
        if (System.currentTimeMillis() - lastClickTime < 300L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (loading) {
            return;
        }

        // Hides the search frame and title bar to enter the detail view; consumesBackPress undoes
        // both.
        searchFrame.setVisibility(View.GONE);
        map.a();
        listener.setTitleBarHidden(true);

        detailScroll.setVisibility(View.VISIBLE);
        detailScroll.fullScroll(ScrollView.FOCUS_UP);
        detailStepsFrame.removeAllViews();

        int index;
        try {
            // Turns the list position into a routes index through the active filter's list. For
            // example, with filterMode 1 and busIndices [0, 3], position 1 opens route 3. Under
            // All, allIndices is 0..n-1, so the position is the index.
            if (filterMode == 1) {
                index = busIndices.get(i);
            } else if (filterMode == 2) {
                index = subwayIndices.get(i);
            } else if (filterMode == 3) {
                index = busSubwayIndices.get(i);
            } else {
                index = i;
            }
            JSONObject route = routes.getJSONObject(index);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            JSONObject duration = leg.getJSONObject("duration");
            detailDuration.setText(duration.getString("text"));

            JSONArray steps = leg.getJSONArray("steps");
            // The title strip gets the same compact step summary as the list rows.
            showRouteSteps(detailTitleFrame, steps);

            JSONObject bounds = route.getJSONObject("bounds");
            JSONObject northEast = bounds.getJSONObject("northeast");
            JSONObject southWest = bounds.getJSONObject("southwest");
            LatLng southWestLocation = new LatLng(southWest.getDouble("lat"), southWest.getDouble("lng"));
            LatLng northEastLocation = new LatLng(northEast.getDouble("lat"), northEast.getDouble("lng"));
            LatLngBounds mapBounds = new LatLngBounds(southWestLocation, northEastLocation);
            // Fits the camera to the route's bounding box with 100 px of padding.
            map.b(CameraUpdateFactory.newLatLngBounds(mapBounds, 100));

            // The title tag carries the route's north-east corner as point and its south-west
            // corner as corner, for the camera update that the title click posts.
            PathTag pathTag = new PathTag();
            pathTag.point = new LatLng(northEast.getDouble("lat"), northEast.getDouble("lng"));
            pathTag.corner = new LatLng(southWest.getDouble("lat"), southWest.getDouble("lng"));
            detailTitleFrame.setTag(pathTag);

            // Draws one polyline per walking or transit step; steps of any other mode are not
            // drawn.
            for (int j = 0; j < steps.length(); j++) {
                JSONObject step = steps.getJSONObject(j);
                JSONObject polyline = step.getJSONObject("polyline");
                String points = polyline.getString("points");
                String travelMode = step.getString("travel_mode");
                if (travelMode.equals("WALKING")) {
                    drawRoutePolyline(points, true);
                } else if (travelMode.equals("TRANSIT")) {
                    drawRoutePolyline(points, false);
                }
            }

            // Updates the tag object stored in onCreateView rather than replacing it; a null
            // corner marks it as a single point.
            pathTag = (PathTag) startDetailFrame.getTag();
            JSONObject location = leg.getJSONObject("start_location");
            pathTag.point = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            pathTag.corner = null;

            JSONObject startTime = leg.getJSONObject("departure_time");
            startTimeText.setText(startTime.getString("text"));
            String[] startParts = leg.getString("start_address").split(",");
            startAddressLine1.setText(startParts[0]);
            if (startParts.length > 1) {
                startAddressLine2.setText(startParts[1]);
            } else {
                startAddressLine2.setText("");
            }

            pathTag = (PathTag) endDetailFrame.getTag();
            location = leg.getJSONObject("end_location");
            pathTag.point = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            pathTag.corner = null;

            JSONObject endTime = leg.getJSONObject("arrival_time");
            endTimeText.setText(endTime.getString("text"));
            String[] endParts = leg.getString("end_address").split(",");
            endAddressLine1.setText(endParts[0]);
            if (endParts.length > 1) {
                endAddressLine2.setText(endParts[1]);
            } else {
                endAddressLine2.setText("");
            }

            // Builds one detail view per walking or transit step, in route order, under the title
            // strip.
            for (int j = 0; j < steps.length(); j++) {
                JSONObject step = steps.getJSONObject(j);
                String travelMode = step.getString("travel_mode");
                if (travelMode.equals("WALKING")) {
                    JSONObject walkDuration = step.getJSONObject("duration");
                    JSONObject distance = step.getJSONObject("distance");
                    View itemView = getLayoutInflater().inflate(R.layout.path_result_detail_work_list_in_item, null, false);
                    TextView walkText = itemView.findViewById(R.id.tv_path_detail_title);
                    pathTag = new PathTag();
                    JSONObject startLocation = step.getJSONObject("start_location");
                    JSONObject endLocation = step.getJSONObject("end_location");
                    double latFrom = startLocation.getDouble("lat");
                    double lngFrom = startLocation.getDouble("lng");
                    double latTo = endLocation.getDouble("lat");
                    double lngTo = endLocation.getDouble("lng");
                    double latSouth, latNorth, lngWest, lngEast;
                    // Orders the step's endpoints so point is always north-east and corner
                    // south-west, whatever the direction of walking. For example, from (10.0,
                    // 20.0) to (9.0, 21.0) gives point (10.0, 21.0) and corner (9.0, 20.0).
                    if (latFrom < latTo) {
                        latSouth = latFrom;
                        latNorth = latTo;
                    } else {
                        latSouth = latTo;
                        latNorth = latFrom;
                    }
                    if (lngFrom < lngTo) {
                        lngWest = lngFrom;
                        lngEast = lngTo;
                    } else {
                        lngWest = lngTo;
                        lngEast = lngFrom;
                    }
                    pathTag.point = new LatLng(latNorth, lngEast);
                    pathTag.corner = new LatLng(latSouth, lngWest);
                    itemView.setTag(pathTag);
                    itemView.setOnClickListener(detailClickListener);
                    // The format string takes the step's duration text and then its distance text.
                    walkText.setText(String.format(getString(R.string.search_path_detail_work),
                            walkDuration.getString("text"),
                            distance.getString("text")));
                    detailStepsFrame.addView(itemView);
                    continue;
                }

                if (travelMode.equals("TRANSIT")) {
                    // A transit view has two tappable frames: one tagged with the boarding
                    // location and one with the alighting location.
                    JSONObject transitDetails = step.getJSONObject("transit_details");
                    JSONObject line = transitDetails.getJSONObject("line");
                    String vehicleType = line.getJSONObject("vehicle").getString("type");
                    View itemView = getLayoutInflater().inflate(R.layout.path_result_detail_bus_list_in_item, null, false);
                    LinearLayout transitFrame = itemView.findViewById(R.id.ll_btn_transit_start_frame);
                    pathTag = new PathTag();
                    location = step.getJSONObject("start_location");
                    pathTag.point = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    pathTag.corner = null;
                    transitFrame.setTag(pathTag);
                    transitFrame.setOnClickListener(detailClickListener);

                    transitFrame = itemView.findViewById(R.id.ll_btn_transit_end_frame);
                    pathTag = new PathTag();
                    location = step.getJSONObject("end_location");
                    pathTag.point = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    pathTag.corner = null;
                    transitFrame.setTag(pathTag);
                    transitFrame.setOnClickListener(detailClickListener);

                    ImageView iconImage = itemView.findViewById(R.id.iv_transit_icon);
                    // As in the summary, any vehicle type other than BUS gets the subway icon.
                    if (vehicleType.equals("BUS")) {
                        iconImage.setImageResource(R.drawable.ic_directions_bus_black_18dp);
                    } else {
                        iconImage.setImageResource(R.drawable.ic_directions_subway_black_18dp);
                    }

                    TextView startTimeText = itemView.findViewById(R.id.tv_path_detail_start_time);
                    TextView startStopText = itemView.findViewById(R.id.tv_path_detail_start_stop_name);
                    TextView lineNameText = itemView.findViewById(R.id.tv_path_detail_line_name);
                    TextView headsignText = itemView.findViewById(R.id.tv_path_detail_headsign);
                    TextView sectionText = itemView.findViewById(R.id.tv_path_detail_section);
                    TextView endTimeText = itemView.findViewById(R.id.tv_path_detail_end_time);
                    TextView endStopText = itemView.findViewById(R.id.tv_path_detail_end_stop_name);

                    // Reuses the outer time and duration locals; the leg values were already
                    // written to their views above, so overwriting them here changes nothing
                    // shown.
                    startTime = transitDetails.getJSONObject("departure_time");
                    startTimeText.setText(startTime.getString("text"));
                    JSONObject startStop = transitDetails.getJSONObject("departure_stop");
                    startStopText.setText(startStop.getString("name"));
                    lineNameText.setText(line.getString("name"));
                    headsignText.setText(transitDetails.getString("headsign"));

                    duration = step.getJSONObject("duration");
                    // The format string takes the number of stops and then the ride's duration
                    // text.
                    sectionText.setText(String.format(getString(R.string.search_path_detail_section),
                            transitDetails.getInt("num_stops"),
                            duration.getString("text")));

                    endTime = transitDetails.getJSONObject("arrival_time");
                    endTimeText.setText(endTime.getString("text"));
                    JSONObject endStop = transitDetails.getJSONObject("arrival_stop");
                    endStopText.setText(endStop.getString("name"));
                    detailStepsFrame.addView(itemView);
                }
            }
        } catch (Exception exception) {
            // A missing field stops building the detail list there; views and polylines added
            // before it stay.
            exception.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // apiClient exists only after connectLocation ran with a listener present. Auto-management
        // is stopped on the same host activity it was enabled with.
        if(apiClient != null) {
            apiClient.d();
            apiClient.stopAutoManage(getHostActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Has an effect only once connectLocation has built the client.
        if(apiClient != null) {
            apiClient.c();
        }
    }

    @Override
    public void onDestroy() {
        // The location callback removes itself after the first location; one that never came is
        // removed here.
        if(locationApi != null) {
            locationApi.a(locationCallback);
        }
        super.onDestroy();
    }
}
