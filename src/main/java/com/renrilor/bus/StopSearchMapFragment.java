/*
 * Shows a map of bus stops with a search panel and a result list. Stops near the map center become
 * markers, and stops or lines can be found through the local database or the remote API; the user
 * then moves from a stop to its routes and from a route to arrival times. The fields searchMode
 * and viewState say which list is shown, and the adapter, item clicks and back handling all switch
 * on them. Network calls run one ApiRequestTask at a time, guarded by busy. Their parameters are
 * saved in fields so onFinished can send a request again after a session renewal, and it schedules
 * a repeating refresh while a stop or route is shown.
 */
package com.renrilor.bus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrilor.bis.database.DatabaseManager;
import com.renrilor.bis.database.StopDataV1;
import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopSearchMapFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMarkerClickListener,
		ResultCallback<String> {

	/**
	 * Camera target used by onMapReady while followDefaultView is true.
	 */
	public static LatLng DEFAULT_LOCATION = new LatLng(8.994444, -79.519555);
	/**
	 * Zoom level for every camera move this class builds with newLatLngZoom.
	 */
	public static float DEFAULT_ZOOM = 18.0F;
	/**
	 * Time in milliseconds of the last accepted click. onClick and onItemClick share it, so a tap
	 * in either one within 300 ms of the last accepted tap is ignored.
	 */
	private long lastClickTime = 0;

	/**
	 * Built once in the static block and reused by every requestLocationUpdates call in this
	 * class.
	 */
	private static final LocationRequest locationRequest;

	/*============
	Controls
	 ===========*/
	private ImageButton myLocationButton;
	/**
	 * Backs resultList. Its content depends on searchMode and viewState, not only on its items
	 * array.
	 */
	private ResultAdapter resultAdapter;
	/**
	 * Checked means performSearch looks up stop names in the local database. onClick keeps exactly
	 * one of the two search-type boxes checked.
	 */
	private CheckBox stopTypeCheckBox;
	private CheckBox lineTypeCheckBox;
	/**
	 * Made visible when a request starts. It is hidden by onFailure, or by onFinished once no
	 * follow-up request is sent.
	 */
	private FrameLayout progressFrame;
	private EditText searchInput;
	LinearLayout searchFrame;
	Button trafficButton;
	LinearLayout resultFrame;
	ListView resultList;
	private TextView resultTitle;
	private ImageButton backButton;
	private ImageButton bookmarkButton;

	/*===========
	State Variables
	 ===========*/
	private boolean mapInitialized = false;
	/**
	 * 0 for a stop picked from the map or through selectStop, 1 for a stop-name search in the
	 * database, 2 for a line search through the API.
	 */
	int searchMode = 0;
	/**
	 * 0 for the list of found stops or lines, 1 for the routes of the selected stop, 2 for the
	 * arrival times of one route.
	 */
	int viewState = 0;
	/**
	 * When true, onMapReady centers on DEFAULT_LOCATION. When false, onMapReady and
	 * showStopArrivals center on selectedStop, so selectedStop must be set by then.
	 */
	boolean followDefaultView = true;

	/**
	 * Loaded from the database in onCreateView; updateNearbyStops scans all of it on each redraw.
	 */
	private List<StopDataV1> allStops = null;
	/**
	 * Stops that have received a marker. onMarkerClick finds the clicked stop here by its code.
	 */
	private List<StopDataV1> nearbyStops = new ArrayList<>();
	/**
	 * Stop-name matches shown while searchMode is 1 and viewState is 0; onItemClick reads the
	 * tapped stop by position.
	 */
	List<StopDataV1> searchResults = new ArrayList<>();
	/**
	 * Stop whose routes are shown. Back navigation reads its name and bookmark flag.
	 */
	StopDataV1 selectedStop = null;
	/**
	 * Route list of the selected stop. showStopArrivals adds a timeList array to each object in
	 * it.
	 */
	private JSONArray routeArray = new JSONArray();
	/**
	 * Lines from the last line search; in searchMode 2 onItemClick reads the tapped line from here
	 * by position.
	 */
	private JSONArray lineArray = new JSONArray();
	private JSONArray nearbyLines = new JSONArray();

	/**
	 * Position in routeArray of the route whose times are shown, or -1 when cleared. The bookmark
	 * code uses it to find the route.
	 */
	int selectedIndex = 0;
	/**
	 * rtId of the shown route. showStopArrivals uses it to find the route again after a refresh,
	 * because its position may change.
	 */
	String selectedRouteId = "";

	/**
	 * Arrival times at or above this many seconds are shown with the capped text.
	 */
	private int arriveLimitSeconds = 0;
	/**
	 * Delay in seconds between automatic refreshes, scheduled in onFinished.
	 */
	private int refreshIntervalSeconds = 0;
	/**
	 * Number of seconds written into the capped arrival text.
	 */
	private int arriveLimitTime = 0;

	/*========
	Location Services
	 ========*/
	private GoogleApiClient googleApiClient;
	/**
	 * Set in initMapAndLocation, startLocationUpdates or onResume. onClick uses it to ask for the
	 * last location.
	 */
	FusedLocationProviderClient fusedLocationClient;

	/*=========
	Handlers
	 =========*/
	boolean pendingRequest = false;
	/**
	 * Posts refreshRunnable. It is set to null wherever that callback is removed, so a non-null
	 * handler means a refresh may still be queued.
	 */
	Handler handler;
	Runnable refreshRunnable;
	LocationCallback locationCallback;

	/*=========
	Map
	 =========*/
	GoogleMap map;
	/**
	 * Every marker added by addStopMarker, kept so clearMarkers can remove them all.
	 */
	ArrayList<Marker> markers = new ArrayList<>();
	LatLng selectedLatLng;
	/**
	 * Point used for the last nearby-stop redraw. Null forces the next updateNearbyStops call to
	 * redraw.
	 */
	LatLng lastLocation;

	/*========
	Customized API Parameters
	 ========*/
	private boolean busy = false;
	/**
	 * Type of the request in flight. It is set back to -1 once a reply has been handled, and
	 * onFinished sends the request again while it is still above zero.
	 */
	private int requestType = -1;
	private String keyword = null;
	private LatLng stopLatLng = null;
	private String stopCode = null;
	/**
	 * Stored, but onFinished passes false for distSort when it sends a request again.
	 */
	private Boolean distSort = null;
	private String routeId = null;
	private String bookmarkType = null;
	private String bookmarkAction = null;

	// retry flag
	private boolean sessionRetry = false;

	// Task Reference
	private ApiRequestTask currentTask;

	/**
	 * The three timing values are copied from SessionStore once, so later changes there do not
	 * affect this instance.
	 */
	public StopSearchMapFragment() {
		refreshRunnable = new AutoSearchTask(this);
		locationCallback = new CenterOnLocationCallback(this);

		arriveLimitSeconds = SessionStore.getInstance().getArriveMaxSec();
		arriveLimitTime = SessionStore.getInstance().getArriveScaleTextSec();
		refreshIntervalSeconds = SessionStore.getInstance().getArriveRefreshSec();
	}

	/**
	 * Formats an arrival time given in seconds to a human-readable string.
	 * Times at or above the configured limit are shown as the capped limit text.
	 *
	 * @param arriveSec The arrive time in seconds
	 */
	private String formatArriveTime(int arriveSec) {
		// Below 60 seconds the "soon" text is shown. At or above arriveLimitSeconds, the fixed
		// arriveLimitTime (seconds) is shown instead as whole hours and
		// minutes; for example 5400 gives "1h 30m". Otherwise the seconds become whole
		// hours and minutes: 3725 gives "1h 2m" and 3600 gives "1h", with leftover seconds
		// dropped.
		if (arriveSec < 60) {
			return getString(R.string.arrive_time_soon);
		}
		// The threshold and the shown text are separate settings. With a threshold of 3600 and
		// arriveLimitTime of 5400, an arrival of 4000 seconds shows the capped text with "1h 30m".
		if (arriveSec >= arriveLimitSeconds) {
			int hours = arriveLimitTime / 3600;
			int minutes = (arriveLimitTime % 3600) / 60;
			StringBuilder timeStringBuilder = new StringBuilder();
			if (hours > 0) {
				timeStringBuilder.append(hours).append("h");
			}
			if (minutes > 0) {
				if (timeStringBuilder.length() > 0) {
					timeStringBuilder.append(" ");
				}
				timeStringBuilder.append(minutes).append("m");
			}
			// If arriveLimitTime is under 60, both parts are zero and an empty string is passed
			// into the format.
			return String.format(getString(R.string.arrive_time_over), timeStringBuilder.toString());
		} else {
			int hours = arriveSec / 3600;
			int minutes = (arriveSec % 3600) / 60;
			StringBuilder timeStringBuilder = new StringBuilder();
			if (hours > 0) {
				timeStringBuilder.append(hours).append("h");
			}
			if (minutes > 0) {
				if (timeStringBuilder.length() > 0) {
					timeStringBuilder.append(" ");
				}
				timeStringBuilder.append(minutes).append("m");
			}
			// Because arriveSec is at least 60 here, hours or minutes is nonzero, so the result is
			// never empty.
			return timeStringBuilder.toString();
		}
	}

	/**
	 * Dispatches an ApiRequestTask for a search or arrival request.
	 *
	 * @param reqType    The request type.
	 * @param keyword    The search text.
	 * @param stopLatLng The stop location.
	 * @param distSort   Whether results are sorted by distance.
	 * @param stopCode   The stop code.
	 * @param routeId    The route id.
	 */
	final void requestArrivals(int reqType, String keyword, LatLng stopLatLng,
							   boolean distSort, String stopCode,
							   String routeId) {
		// Ignored while busy, so only one request runs at a time. Every parameter is kept in a
		// field so onFinished can send the same request again after a session renewal.
		if (!busy) {
			// Any earlier task is cancelled before the new one is stored in currentTask.
			cancelTask();
			busy = true;
			progressFrame.setVisibility(View.VISIBLE);
			this.requestType = reqType;
			this.keyword = keyword;
			this.stopLatLng = stopLatLng;
			this.stopCode = stopCode;
			this.distSort = distSort;
			this.routeId = routeId;

			// The session key is read when the request is sent, so a request sent again after a
			// renewal carries the new key.
			String sessionKey = SessionStore.getInstance().getSessionKey();
			currentTask = new ApiRequestTask(this, 1, 1);
			currentTask.execute(ApiRequestTask.buildApiUrlWithSort(reqType, keyword, stopLatLng, distSort,
					stopCode, routeId, sessionKey));
		}
	}

	/**
	 * Updates the nearby stops around a coordinate
	 *
	 * @param latLng The coordinate.
	 */
	void updateNearbyStops(LatLng latLng) {
		// The stops are redrawn only on the first call, after lastLocation is reset, or after a
		// move of more than 0.008 in either coordinate.
		boolean needUpdate = (lastLocation == null);
		if (!needUpdate) {
			double latDiff = latLng.a - lastLocation.a;
			if (latDiff < 0) {
				latDiff *= -1;
			}
			// A move of 0.005 in a and 0.009 in b passes this first test but fails the second, so
			// the stops are redrawn.
			if (latDiff > 0.008) {
				needUpdate = true;
			} else {
				double lonDiff = latLng.b - lastLocation.b;
				if (lonDiff < 0) {
					lonDiff *= -1;
				}
				if (lonDiff > 0.008) {
					needUpdate = true;
				}
			}
		}

		if (needUpdate) {
			clearMarkers();
			// The new point becomes the reference for later movement checks only when a redraw
			// happens.
			lastLocation = latLng;
			boolean isCenter = false;
			if (selectedLatLng != null) {
				double sLat = Math.abs(selectedLatLng.a);
				double sLon = Math.abs(selectedLatLng.b);
				double cLat = Math.abs(latLng.a);
				double cLon = Math.abs(latLng.b);
				// Absolute values are compared, so the new point counts as the selected one when
				// both components match it within 0.000002.
				if (Math.abs(sLat - cLat) < 0.000002 &&
						Math.abs(sLon - cLon) < 0.000002) {
					isCenter = true;
				}
			}
			StopDataV1 foundStop = null;
			for (StopDataV1 stop : allStops) {
				// The 0.008 box is the same threshold used for the movement check, so stops are
				// drawn around the new point.
				if (stop.getLatitudeDifference(latLng.a) > 0.008 ||
						stop.getLongitudeDifference(latLng.b) > 0.008) {
					continue;
				}
				nearbyStops.add(stop);
				LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());
				addStopMarker(stop.getCode(), stopLatLng);

				// Keeps the stop with the smallest straight-line distance from the point. The
				// search runs only when the point matches selectedLatLng.
				if (isCenter && (foundStop == null ||
						Math.sqrt(
								Math.pow(stop.getLatitudeDifference(latLng.a), 2) +
										Math.pow(stop.getLongitudeDifference(latLng.b), 2)
						) < Math.sqrt(
								Math.pow(foundStop.getLatitudeDifference(latLng.a), 2) +
										Math.pow(foundStop.getLongitudeDifference(latLng.b), 2)
						))) {
					foundStop = stop;
				}
			}
			if (isCenter && foundStop != null) {
				// Fills the search box with the name of the nearest stop only when the point
				// matches selectedLatLng and a stop lies in range.
				searchInput.setText(foundStop.getName());
			}
		}
	}

	/**
	 * Shows the arrivals for a selected Stop
	 *
	 * @param selectedStop The selected stop
	 * @param bookmarked   Whether this stop is bookmarked of not
	 * @param list         A JSONArray containing the routes for this stop
	 */
	private void showStopArrivals(StopDataV1 selectedStop, boolean bookmarked, JSONArray list) {
		// Gives each route a timeList with at most two entries: first-vehicle data before
		// second-vehicle data, each added only when its vehicle id is above zero. ResultAdapter
		// reads an entry with the "fst" keys when it has them, else with the "secnd" keys. The
		// objects in list are changed in place.
		try {
			JSONObject temp, busJson;
			JSONArray timeList;
			int i;
			for (i = 0; i < list.length(); i++) {
				busJson = list.getJSONObject(i);
				timeList = new JSONArray();
				temp = new JSONObject();
				if (busJson.has("fstVehId") && busJson.getInt("fstVehId") > 0) {
					temp.put("fstVehId", busJson.getInt("fstVehId"));
					temp.put("fstSn", busJson.getInt("fstSn"));
					temp.put("fstTraTime", busJson.getInt("fstTraTime"));
					timeList.put(temp);
				}
				if (busJson.has("secndVehId") && busJson.getInt("secndVehId") > 0) {
					temp = new JSONObject();
					temp.put("secndVehId", busJson.getInt("secndVehId"));
					temp.put("secndSn", busJson.getInt("secndSn"));
					temp.put("secndTraTime", busJson.getInt("secndTraTime"));
					timeList.put(temp);
				}
				busJson.put("timeList", timeList);
			}
			// The changed list replaces routeArray in both view states, so going back later shows
			// the refreshed routes.
			routeArray = list;
			// In state 1 the route list is shown and the bookmark state from the reply is copied
			// onto the stop.
			if (viewState == 1) {
				resultFrame.setVisibility(View.VISIBLE);
				bookmarkButton.setVisibility(View.VISIBLE);
				resultTitle.setText(selectedStop.getName());
				bookmarkButton.setSelected(bookmarked);
				selectedStop.setBookmarked(bookmarked);
				// When the view does not follow the default location, the map keeps only the
				// selected stop's marker and moves to it.
				if (!followDefaultView) {
					clearMarkers();
					LatLng latLng = new LatLng(
							selectedStop.getLatitude(),
							selectedStop.getLongitude()
					);
					addStopMarker(selectedStop.getCode(), latLng);
					CameraUpdate animation = CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM);
					map.a(animation);
				}
				resultAdapter.items = routeArray;
			} else if (viewState == 2) {
				for (i = 0; i < routeArray.length(); i++) {
					busJson = routeArray.getJSONObject(i);
					if (busJson.getString("rtId").equals(selectedRouteId)) {
						selectedIndex = i;
						resultAdapter.items = busJson.getJSONArray("timeList");
						break;
					}
				}
			}
			resultAdapter.notifyDataSetChanged();
			// The focus task runs 50 ms later, after the list has taken in the new data.
			new Handler().postDelayed(new FocusFirstEntryTask(this), 50);
		} catch (Exception e) {
			// A JSON error stops the work partway, so changes already made stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * Adds a stop marker
	 *
	 * @param stopCode The stop code to be used as a label
	 * @param latLng   The coordinate for this marker
	 */
	private void addStopMarker(String stopCode, LatLng latLng) {
		// A null coordinate adds nothing.
		if (latLng == null) {
			return;
		}
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			// The marker is labelled with the stop code, and onMarkerClick matches that label
			// against nearbyStops.
			markerOptions.a(stopCode);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
			Marker m = map.addMarker(markerOptions);
			markers.add(m);
		} catch (Exception e) {
			// If map is still null, the resulting NullPointerException is caught here and no
			// marker is added.
			e.printStackTrace();
		}
	}

	/**
	 * Performs the bookmark request
	 *
	 * @param bookmarkType The bookmark type ("S" for a stop, "R" for a route)
	 * @param stopCode     The stop code or route id
	 * @param setType      "I" when not bookmarked yet, "D" otherwise
	 */
	private void requestBookmark(String bookmarkType, String stopCode, String setType) {
		// Follows the same one-request rule as requestArrivals. requestType 6 is how onSuccess and
		// onFinished recognise a bookmark request.
		if (!busy) {
			cancelTask();
			busy = true;
			progressFrame.setVisibility(View.VISIBLE);
			this.requestType = 6;
			this.bookmarkType = bookmarkType;
			this.stopCode = stopCode;
			this.bookmarkAction = setType;

			String sessionKey = SessionStore.getInstance().getSessionKey();
			currentTask = new ApiRequestTask(this, 1, 2);
			// Bookmark parameters go through setSettingParams, not the URL built for arrival
			// requests.
			currentTask.setSettingParams(bookmarkType, stopCode, setType, sessionKey);
			currentTask.execute(ApiRequestTask.addBookmarkUrl());
		}
	}

	@SuppressLint("MissingPermission")
	private void startLocationSetup() {
		initMapAndLocation();
	}

	/**
	 * Performs the search request
	 */
	final void performSearch() {
		InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		searchInput.clearFocus();
		searchFrame.setVisibility(View.GONE);
		trafficButton.setVisibility(View.VISIBLE);

		// A stop search stays local and sets state at once. A line search sets searchMode 2 and
		// waits for the API reply in onSuccess.
		if (stopTypeCheckBox.isChecked()) {    // find from DB
			List<StopDataV1> stops = DatabaseManager.getInstance().getHelper()
					.findByStopName(searchInput.getText().toString());
			if (stops != null && stops.size() > 0) {
				searchMode = 1;
				viewState = 0;
				searchInput.clearFocus();
				backButton.setVisibility(View.GONE);
				resultFrame.setVisibility(View.VISIBLE);
				resultTitle.setText(getString(R.string.main_search_title_stop));
				bookmarkButton.setVisibility(View.INVISIBLE);
				// The adapter counts searchResults directly because searchMode is 1 and viewState
				// is 0.
				searchResults = stops;
				resultAdapter.notifyDataSetChanged();
				new Handler().postDelayed(new FocusFirstItemTask(this), 50);
			} else {        // no result
				// When no stop matches, the modes are reset and the user gets a message; no
				// request is sent.
				searchMode = 0;
				viewState = 0;
				Toast.makeText(getContext(), getString(R.string.search_error_not_result),
						Toast.LENGTH_LONG).show();
			}
		} else {                // request api
			searchMode = 2;
			viewState = 0;
			// Request type 2 carries only the typed text as keyword.
			requestArrivals(2, searchInput.getText().toString(), null, false, null, null);
		}
	}

	final void clearMarkers() {
		while (markers.size() > 0) {
			// Takes each marker off the end of the list and calls b() on it until the list is
			// empty.
			markers.remove(markers.size() - 1).b();
		}
	}

	/**
	 * Requests a new session key with the stored login data
	 */
	private void renewSession() {
		// Sends a login with the stored email, password and member type. While sessionRetry is
		// set, onSuccess stores the session key from the reply.
		if (!busy) {
			cancelTask();
			busy = true;
			progressFrame.setVisibility(View.VISIBLE);

			SessionStore sessionStore = SessionStore.getInstance();

			// The login reply comes back through onSuccess while sessionRetry is set, and
			// onFinished then sends the saved request.
			currentTask = new ApiRequestTask(this, 1, 2);
			currentTask.setLoginParams(sessionStore.getEmail(), sessionStore.getPassword(),
					sessionStore.getMemberType());
			currentTask.execute(ApiRequestTask.loginUrl());
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		try {
			map.c().a(false);
			map.setOnMarkerClickListener(this);
			map.b(true);
			String[] reqPermission = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			// Location updates start here only when PermissionHelper.requestPermissions returns
			// true.
			if (PermissionHelper.requestPermissions(getHostActivity(), 4, reqPermission)) {
				startLocationUpdates(true);
			}
			map.a(new CameraIdleListener(this));
			// With followDefaultView false, selectedStop must be non-null; otherwise the exception
			// is caught and the rest of the setup is skipped.
			if (followDefaultView) {
				CameraUpdate animation = CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_ZOOM);
				map.b(animation);
			} else {
				clearMarkers();
				LatLng latLng = new LatLng(selectedStop.getLatitude(), selectedStop.getLongitude());
				addStopMarker(selectedStop.getCode(), latLng);
				CameraUpdate animation = CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM);
				map.a(animation);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches a request for the arrivals of a stop
	 *
	 * @param stop The stop
	 */
	public void onStopSelected(StopDataV1 stop) {
		try {
			// viewState is set before the request so showStopArrivals treats the reply as a route
			// list.
			viewState = 1;
			requestArrivals(4, null, null, false, stop.getCode(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(String error) {
		// Clearing sessionRetry and requestType stops onFinished from sending anything again after
		// a failed request.
		sessionRetry = false;
		requestType = -1;
		pendingRequest = false;
		progressFrame.setVisibility(View.GONE);
		Toast.makeText(getHostActivity(), error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reply codes above zero are errors. Codes 2 and 4 start a session renewal and return without
	 * a message, so onFinished logs in and then sends the request again. Any error that arrives
	 * while a renewal is already running clears the session instead.
	 */
	@Override
	public void onSuccess(String response, @Nullable String requestUrl, @Nullable String postParams) {
		try {
			JSONObject respObj = new JSONObject(response);
			JSONObject result = respObj.getJSONObject("result");
			String code = result.getString("code");
			String message = result.getString("message");
			int codeInt = Integer.parseInt(code);
			boolean logout = false;
			boolean resetSearch = false;
			Toast toast = null;

			// When both logout and resetSearch stay false, the reply has started a renewal; the
			// method returns and shows no toast.
			if (codeInt > 0) {
				if (sessionRetry) {
					sessionRetry = false;
					logout = true;
					requestType = -1;
					SessionStore.getInstance().clearSession(getContext());
					listener.refreshNavigation();
				} else if (codeInt == 2 || codeInt == 4) {
					sessionRetry = true;
				} else {
					sessionRetry = false;
					requestType = -1;
					resetSearch = true;
				}
				if (!logout && !resetSearch) {
					return;
				}
				toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
			} else if (requestType == 6 && !sessionRetry) {    // Bookmarks
				requestType = -1;
				bookmarkButton.setSelected(!bookmarkButton.isSelected());
				if (viewState == 1) {    // stop
					selectedStop.setBookmarked(bookmarkButton.isSelected());
				} else if (viewState == 2) { // route
					// The route's own object is updated so the bookmark shows correctly when the
					// route is opened again.
					routeArray.getJSONObject(selectedIndex).put("isBookmark",
							bookmarkButton.isSelected() ? "Y" : "N");
				}
				return;
			} else {
				JSONObject responseObject = respObj.getJSONObject("body");
				// This reply belongs to the login. Its session key is stored and requestType is
				// left unchanged, so onFinished sends the original request again with the new
				// key.
				if (sessionRetry) {
					String sessionKey = responseObject.getString("sessionKey");
					SessionStore.getInstance().saveSessionKey(getContext(), sessionKey);
					sessionRetry = false;
					return;
				} else {
					requestType = -1;
				}

				JSONArray list = responseObject.getJSONArray("list");
				if (list.length() > 0) {
					boolean bookmarked = false;
					// Modes 0 and 1 both show arrivals. Mode 1 also turns off followDefaultView so
					// the map moves to the stop.
					switch (searchMode) {
						case 0:
							bookmarked = responseObject.has("isBookmark") &&
									responseObject.getString("isBookmark").equals("Y");
							showStopArrivals(selectedStop, bookmarked, list);
							break;
						case 1:
							bookmarked = responseObject.has("isBookmark") &&
									responseObject.getString("isBookmark").equals("Y");
							followDefaultView = false;
							showStopArrivals(selectedStop, bookmarked, list);
							break;
						// Line results replace lineArray and become the adapter items; onItemClick
						// opens a line from lineArray.
						case 2:        // Lines
							resultFrame.setVisibility(View.VISIBLE);
							resultTitle.setText(getString(R.string.main_search_title_line));
							bookmarkButton.setVisibility(View.INVISIBLE);
							lineArray = list;
							resultAdapter.items = lineArray;
							resultAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new FocusTopItemTask(this), 50);
							break;
					}
					// A non-empty list returns here, so no toast is shown.
					return;
				} else {
					String warningMessage = "";
					switch (searchMode) {
						case 0:
							warningMessage = getString(R.string.search_error_no_arrive);
							searchMode = 0;
							viewState = 0;
							resetSearch();
							break;
						case 1:
							// In mode 1 with times shown, the route has no arrivals left, so the
							// list is emptied and the route selection cleared.
							if (viewState == 2) {    // route list
								resultAdapter.items = new JSONArray();
								resultAdapter.notifyDataSetChanged();
								selectedIndex = -1;
								selectedRouteId = "";
							} else {            // stop list
								searchMode = 1;
								viewState = 0;
								backButton.setVisibility(View.GONE);
							}
							warningMessage = getString(R.string.search_error_no_arrive);
							break;
						case 2: // line
							warningMessage = getString(R.string.search_error_not_result);
							searchMode = 0;
							viewState = 0;
							resetSearch();
							break;
					}
					toast = Toast.makeText(getContext(), warningMessage, Toast.LENGTH_LONG);
				}
			}
			// toast is always set when this line is reached: the error branch and the empty-list
			// branch are the only paths here.
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable reply is not sent again.
			sessionRetry = false;
			requestType = -1;
		}
	}

	/**
	 * Selects a stop from parameters
	 *
	 * @param stopCode   The stop code
	 * @param stopName   Unused
	 * @param bookmarked Whether the stop is bookmarked or not
	 * @param lat        Unused
	 * @param lon        Unused
	 */
	public void selectStop(String stopCode, String stopName, boolean bookmarked, double lat, double lon) {
		// lastLocation is cleared so the next updateNearbyStops call redraws.
		followDefaultView = false;
		selectedIndex = -1;
		selectedRouteId = "";
		lastLocation = null;

		// The views are touched only when they have been set.
		if (searchInput != null && resultFrame != null) {
			searchInput.setText("");
			resultFrame.setVisibility(View.GONE);
			clearMarkers();
		}
		// The stop comes from the local database. An unknown code changes the selection state
		// above but sends no request.
		StopDataV1 stop = DatabaseManager.getInstance().getHelper().findByStopCode(stopCode);
		if (stop != null) {
			searchMode = 0;
			viewState = 1;
			selectedStop = stop;
			selectedStop.setBookmarked(bookmarked);
			searchResults.clear();
			searchResults.add(stop);

			requestArrivals(4, null, null, false, stopCode, null);
		}
	}

	@SuppressLint("MissingPermission")
	public void startLocationUpdates(boolean check) {
		// A false argument does nothing.
		if (check) {
			try {
				map.a(true);
				fusedLocationClient = LocationServices.getFusedLocationProviderClient(getHostActivity());
				fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		try {
			for (int i = 0; i < nearbyStops.size(); i++) {
				StopDataV1 nearbyStop = nearbyStops.get(i);
				// A marker's label is its stop code, set in addStopMarker.
				if (nearbyStop.getCode().equals(marker.a())) {
					((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
					searchInput.clearFocus();
					searchInput.setText("");
					searchFrame.setVisibility(View.GONE);
					searchMode = 0;
					selectedStop = nearbyStop;
					backButton.setVisibility(View.GONE);
					onStopSelected(nearbyStop);
					break;
				}
			}
			// The click is reported as handled whether or not a stop matched.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs when the current ApiRequestTask ends and decides what follows. A pending session
	 * renewal sends a login. Otherwise a requestType that is still set means the saved request is
	 * sent again, because onSuccess sets it back to -1 once a reply is handled. Only when nothing
	 * is pending is the auto-refresh scheduled again.
	 */
	@Override
	public void onFinished() {
		busy = false;
		pendingRequest = false;
		// busy is cleared first, so the request methods called below are not ignored.
		cancelTask();
		if (sessionRetry) {
			renewSession();
		} else {
			if (requestType == 6) {
				requestBookmark(bookmarkType, stopCode, bookmarkAction);
			} else if (requestType > 0) {
				requestArrivals(requestType, keyword, stopLatLng, false, stopCode, routeId);
			} else {
				progressFrame.setVisibility(View.GONE);
				// Refreshing is scheduled only while a stop's routes or a route's times are shown.
				// Any earlier callback is removed first, so one refresh at most is queued.
				if (viewState >= 1) {
					if (handler != null) {
						handler.removeCallbacks(refreshRunnable);
						handler = null;
					}
					handler = new Handler();
					// The interval is given in seconds; 30 becomes 30000 ms.
					handler.postDelayed(refreshRunnable, refreshIntervalSeconds * 1000);
				}
			}
		}
	}

	@Override
	public NetworkInfo getNetworkInfo() {
		// This depends on getHostActivity() returning a non-null activity.
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getHostActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/*============
	Events
	 ===========*/
	@Override
	public boolean consumesBackPress() {
		// Clears the pending handler first
		if (viewState < 2 && handler != null) {
			// Only the map and route-list states stop the refresh here. In the times state it
			// keeps running.
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		boolean consumesEvent = true;
		try {
			switch (searchMode) {
				case 0:
					switch (viewState) {
						case 1:
							// From a stop's routes, back returns to the map.
							resetSearch();
							break;
						case 2:
							// From times, back returns to the stop's route list and restores the
							// stop's own bookmark state.
							viewState = 1;
							backButton.setVisibility(View.GONE);
							resultTitle.setText(selectedStop.getName());
							bookmarkButton.setVisibility(View.VISIBLE);
							bookmarkButton.setSelected(selectedStop.isBookmarked());
							resultAdapter.items = routeArray;
							resultAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new ClearPendingSelectionTask(this), 50);
							break;
						default:
							consumesEvent = false;
							break;
					}
					break;
				case 2:
					// Back from a line search always returns to the map.
					resetSearch();
					break;
				case 1:
					switch (viewState) {
						case 0:
							resetSearch();
							break;
						case 1:
							// The adapter counts searchResults again once viewState is 0, even
							// though items still holds routeArray.
							viewState = 0;
							backButton.setVisibility(View.GONE);
							resultTitle.setText(getString(R.string.main_search_title_stop));
							resultAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new SelectFilteredItemTask(this), 50);
							break;
						case 2:
							viewState = 1;
							backButton.setVisibility(View.VISIBLE);
							resultTitle.setText(selectedStop.getName());
							bookmarkButton.setVisibility(View.VISIBLE);
							bookmarkButton.setSelected(selectedStop.isBookmarked());
							resultAdapter.items = routeArray;
							resultAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new ResetPendingSelectionTask(this), 50);
							break;
						default:
							consumesEvent = false;
							break;
					}
					break;
				default:
					consumesEvent = false;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When no list state took the event, an open search panel is closed. If none is open,
		// false lets the host handle back.
		if (!consumesEvent) {
			if (searchFrame.getVisibility() == View.VISIBLE) {
				searchInput.clearFocus();
				searchFrame.setVisibility(View.GONE);
				trafficButton.setVisibility(View.VISIBLE);
				consumesEvent = true;
			}
		}
		return consumesEvent;
	}

	/**
	 * Clears the search state and shows the stops around the map center.
	 */
	public void resetSearch() {
		// Stops any queued refresh before the selection is cleared.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}

		followDefaultView = true;
		searchMode = 0;
		viewState = 0;
		selectedStop = null;
		selectedIndex = -1;
		selectedRouteId = "";
		// Cleared so the updateNearbyStops call below always redraws.
		lastLocation = null;

		searchInput.setText("");
		searchFrame.setVisibility(View.GONE);
		resultFrame.setVisibility(View.GONE);
		trafficButton.setVisibility(View.VISIBLE);
		// The nearby stops are redrawn only once the map and the value from map.b() are available.
		if (map != null && map.b() != null) {
			updateNearbyStops(map.b().a);
		}
	}

	/**
	 * Initializes the GoogleMap and location request
	 */
	@SuppressLint("MissingPermission")
	public void initMapAndLocation() {
		// Map and API client setup run once, and only after listener is set. The location request
		// below runs on every call.
		if (this.listener != null && !mapInitialized) {
			((SupportMapFragment) getChildFragmentManager().a(R.id.fm_main_map)).getMapAsync(this);
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getHostActivity());
			builder.addApi(LocationServices.API);
			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			builder.enableAutoManage(getHostActivity(), 100, this);
			googleApiClient = builder.build();
			mapInitialized = true;
		}
		String[] reqPermission = new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		};
		// Location updates are requested only when permission is granted.
		if (PermissionHelper.requestPermissions(getHostActivity(), 4, reqPermission)) {
			try {
				fusedLocationClient = LocationServices.getFusedLocationProviderClient(getHostActivity());
				fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps within 300 ms of the last accepted one are dropped.
		if (System.currentTimeMillis() - lastClickTime < 300) {
			// Debounce logic
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// Clicks are ignored while a request runs, so a new one cannot cancel it.
		if (busy) {
			return;
		}
		// On the map view, any queued refresh is stopped.
		if (viewState < 1 && handler != null) {
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		switch (v.getId()) {
			case R.id.ibtn_my_location:
				String[] reqPermission = new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION
				};
				if (PermissionHelper.requestPermissions(getHostActivity(), 4, reqPermission)) {
					try {
						//noinspection MissingPermission
						fusedLocationClient.i().a(getHostActivity(), new LastLocationSuccessListener(this));
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.ibtn_main_search:
				performSearch();
				break;
			// Each search-type box checks itself and unchecks the other, so they act as one
			// choice.
			case R.id.cb_main_search_type_stop:
				lineTypeCheckBox.setChecked(false);
				stopTypeCheckBox.setChecked(true);
				break;
			case R.id.cb_main_search_type_line:
				stopTypeCheckBox.setChecked(false);
				lineTypeCheckBox.setChecked(true);
				break;
			case R.id.btn_traffic:
				map.b(!map.d());
				break;
			case R.id.ibtn_back:
				// The back button uses the same navigation as a back press, and its return value
				// is ignored.
				consumesBackPress();
				break;
			case R.id.ibtn_down:
				resultFrame.setVisibility(View.GONE);
				resetSearch();
				break;
			case R.id.ibtn_search_result_bookmark:
				if (!listener.checkLoggedIn()) {
					try {
						boolean selected;
						switch (viewState) {
							// The request sends "D" when the button is already selected and "I"
							// otherwise.
							case 1: // Stop View
								// An already selected button sends "D" and an unselected one sends
								// "I". onSuccess flips the button only after a successful reply.
								selected = bookmarkButton.isSelected();
								requestBookmark("S", selectedStop.getCode(),
										selected ? "D" : "I");
								break;
							case 2:
								// A route bookmark uses the rtId of the route at selectedIndex in
								// routeArray.
								JSONObject item = routeArray.getJSONObject(selectedIndex);
								selected = bookmarkButton.isSelected();
								requestBookmark("R", item.getString("rtId"),
										selected ? "D" : "I");
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The soft keyboard stays hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DatabaseManager.initialize(getContext());
		// The database is set up before the full stop list is read; updateNearbyStops needs that
		// list.
		allStops = DatabaseManager.getInstance().getHelper().getAllStops();

		View mainView = inflater.inflate(R.layout.fragment_main, container, false);
		myLocationButton = (ImageButton) mainView.findViewById(R.id.ibtn_my_location);
		myLocationButton.setOnClickListener(this);

		trafficButton = (Button) mainView.findViewById(R.id.btn_traffic);
		trafficButton.setOnClickListener(this);

		// SEARCH LAYOUT
		searchFrame = mainView.findViewById(R.id.ll_main_search_frame);
		searchInput = mainView.findViewById(R.id.et_main_search);
		searchInput.clearFocus();
		searchInput.setOnEditorActionListener(new EditorActionHandler(this));
		searchInput.setOnFocusChangeListener(new FocusChangeHandler(this));

		stopTypeCheckBox = mainView.findViewById(R.id.cb_main_search_type_stop);
		// A stop search is the default search type.
		stopTypeCheckBox.setChecked(true);
		lineTypeCheckBox = mainView.findViewById(R.id.cb_main_search_type_line);
		stopTypeCheckBox.setOnClickListener(this);
		lineTypeCheckBox.setOnClickListener(this);

		ImageButton performSearchButton = mainView.findViewById(R.id.ibtn_main_search);
		performSearchButton.setOnClickListener(this);

		// RESULT LAYOUT
		backButton = mainView.findViewById(R.id.ibtn_back);
		backButton.setOnClickListener(this);
		resultFrame = mainView.findViewById(R.id.ll_search_result_frame);
		resultTitle = mainView.findViewById(R.id.tv_search_result_title);
		ImageButton downButton = mainView.findViewById(R.id.ibtn_down);
		bookmarkButton = mainView.findViewById(R.id.ibtn_search_result_bookmark);
		downButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);

		resultList = mainView.findViewById(R.id.lv_search_result_list);
		// One adapter serves every list state; its data changes through items and the mode fields.
		resultAdapter = new ResultAdapter();
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(this);

		progressFrame = mainView.findViewById(R.id.fl_progress);

		return mainView;
	}

	@Override
	public void onDestroy() {
		// Removes the queued refresh so it cannot run after the fragment is destroyed.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the same debounce and busy checks as onClick.
		if (System.currentTimeMillis() - lastClickTime < 300) {
			// Debounce logic
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (busy) {
			return;
		}
		try {
			JSONObject item;
			switch (searchMode) {
				case 0:
				case 1:
					switch (viewState) {
						// Picking a stop sends an arrival request; onSuccess shows its routes.
						case 0:    // stop list
							backButton.setVisibility(View.VISIBLE);
							followDefaultView = false;
							selectedStop = searchResults.get(position);
							onStopSelected(selectedStop);
							break;
						case 1:    // route list
							item = routeArray.getJSONObject(position);
							// A route opens only when it has at least one arrival in its timeList;
							// otherwise a message is shown.
							if (item.getJSONArray("timeList").length() > 0) {
								viewState = 2;
								selectedIndex = position;
								selectedRouteId = item.getString("rtId");
								backButton.setVisibility(View.VISIBLE);
								bookmarkButton.setVisibility(View.VISIBLE);
								bookmarkButton.setSelected(item.has("isBookmark") &&
										item.getString("isBookmark").equals("Y"));
								resultTitle.setText(item.getString("rtNm"));
								resultAdapter.items = item.getJSONArray("timeList");
								resultAdapter.notifyDataSetChanged();
								new Handler().postDelayed(new FocusFirstRowTask(this), 50);
							} else {
								Toast.makeText(getContext(),
										getString(R.string.search_error_no_arrive),
										Toast.LENGTH_LONG).show();
							}
							break;
					}
					break;
				case 2:
					// A line is handed to listener.openResult with its id, name, bookmark flag and
					// description.
					JSONObject lineObject = lineArray.getJSONObject(position);
					boolean bookmarked = lineObject.has("isBookmark") &&
							lineObject.getString("isBookmark").equals("Y");
					listener.openResult(1, 0x100, lineObject.getString("rtId"),
							lineObject.getString("rtNm"), bookmarked,
							lineObject.getString("rtDesc"));
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the queued refresh so nothing refreshes while the fragment is paused.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		// Location updates stop too; onResume requests them again.
		if (fusedLocationClient != null) {
			fusedLocationClient.a(locationCallback);
		}
		if (googleApiClient != null) {
			googleApiClient.d();
			googleApiClient.stopAutoManage(getHostActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nothing is set up without a host activity.
		if (super.getHostActivity() == null) return;
		if (!mapInitialized) {
			LocationManager lm = (LocationManager) getHostActivity().getSystemService(Context.LOCATION_SERVICE);
			// If the GPS provider is off, the user is asked first; otherwise the map and location
			// setup starts at once.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Ask for GPS
				AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
				builder.a(getString(R.string.permission_gps));
				builder.a(false);
				builder.b("Yes", new LocationSettingsListener(this));
				builder.a("No", new DialogCancelListener(this));
				builder.a().show();
			} else {
				startLocationSetup();
			}
		}

		if (googleApiClient != null) {
			googleApiClient.c();
			// If any location permission is still denied, location updates are not requested.
			if (PermissionHelper.findDenied(getHostActivity(),
					new String[]{
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					}).length > 0) {
				return;
			} else {
				try {
					fusedLocationClient = LocationServices.getFusedLocationProviderClient(getHostActivity());
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	static {
		// Built once when the class loads, with high-accuracy priority; every request in this
		// class uses it.
		LocationRequest request = LocationRequest.create();
		request.d(5000L);
		request.c(16L);
		request.h(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest = request;
	}

	/**
	 * Adapter for the result list: found stops, routes of a stop, arrival times or lines.
	 */
	private class ResultAdapter extends BaseAdapter {
		private JSONArray items = new JSONArray();

		@Override
		public int getCount() {
			// The stop-name list is counted from searchResults. Every other state counts items.
			if (searchMode == 1 && viewState == 0) {
				return searchResults.size();
			}
			return items.length();
		}

		@Override
		public Object getItem(int i) {
			// Returns null; onItemClick reads the tapped entry straight from its source list
			// instead.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled row is reused, and only a missing view is inflated.
			if (view == null) {
				view = LayoutInflater.from(getHostActivity())
						.inflate(R.layout.search_result_list_in_item, viewGroup, false);
			}
			TextView title = view.findViewById(R.id.tv_title);
			TextView time = view.findViewById(R.id.tv_time);

			try {
				JSONObject item;
				switch (searchMode) {
					case 0:
					case 1:
						if (viewState == 0) {    // stop list
							StopDataV1 stopData = searchResults.get(i);
							time.setVisibility(View.GONE);
							title.setText(stopData.getName());
						} else if (viewState == 1) { // route list
							item = items.getJSONObject(i);
							time.setVisibility(View.GONE);
							title.setText(item.getString("rtNm"));
						} else if (viewState == 2) { // times
							// In the times state the time field is shown and filled by
							// formatArriveTime.
							time.setVisibility(View.VISIBLE);
							// An entry with first-vehicle keys is the first vehicle, any other the
							// second, matching the entries built in showStopArrivals.
							boolean first = items.getJSONObject(i).has("fstVehId");
							title.setText(first ?    // first or second
									String.format(getString(R.string.arrive_first_title),
											items.getJSONObject(i).getInt("fstVehId")) :
									String.format(getString(R.string.arrive_second_title),
											items.getJSONObject(i).getInt("secndVehId")));
							int arriveSec = items.getJSONObject(i).
									getInt(first ? "fstTraTime" : "secndTraTime");
							time.setText(formatArriveTime(arriveSec));
						}
						break;
					case 2:        // Lines
						// A line row shows only the line name.
						item = items.getJSONObject(i);
						time.setVisibility(View.GONE);
						title.setText(item.getString("rtNm"));
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

}
