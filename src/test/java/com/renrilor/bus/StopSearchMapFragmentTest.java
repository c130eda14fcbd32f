/*
 * Robolectric tests of the main map page, driven through its visible widgets and map markers.
 * Before each test, launch() prepares permissions and the session and runs the launcher. Each test
 * then calls open(), which sets controller, main and page; every helper reads those fields, so
 * none works before open(). Helpers turn the screen's state into strings, such as sorted marker
 * codes or "title | time" rows, for direct comparison. After each action the main looper is idled
 * so posted work runs, and waitFor is used where results arrive later than one idle.
 */
package com.renrilor.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StopSearchMapFragmentTest extends AppTestSupport {
    /**
     * One application context serves the whole test: for system services such as LocationManager,
     * for the session store and for the permission shadow.
     */
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;
    StopSearchMapFragment page;

    /** The app's start fills the local stop DB and the arrival settings. */
    @Before
    public void launch() {
        // Permissions are granted and the stored session is cleared before any activity is built.
        // Each test therefore starts logged out unless it saves a login itself before open(), as
        // the bookmark tests do.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SessionStore.getInstance().clearSession(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        nextStarted(launcher);
    }

    /**
     * setup() takes MainActivity through its start-up lifecycle, and idling then runs the work it
     * posted. Tests that must change the device first, such as turning GPS off, do so before
     * calling this.
     */
    void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        page = (StopSearchMapFragment) main.getSupportFragmentManager().a("Main");
    }

    /**
     * The TreeSet sorts and de-duplicates the codes, so the string form is stable whatever order
     * the markers were added in, e.g. "[1001, 2001]".
     */
    TreeSet<String> markers() {
        TreeSet<String> codes = new TreeSet<>();
        for (Marker m : page.map.getMarkers()) codes.add(m.a());
        return codes;
    }

    void moveCamera(double lat, double lng, float zoom) {
        page.map.a(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        // T is inferred from the caller's target type, so asking for the wrong widget type fails
        // with a ClassCastException at the caller's assignment, not here.
        return main.findViewById(id);
    }

    String title() {
        return ((TextView) view(R.id.tv_search_result_title)).getText().toString();
    }

    /**
     * Each row is built fresh from the adapter with a null convertView. A visible time view adds "
     * | " and its text, e.g. "Second bus (no. 1012) | More than 30m". A hidden one leaves only the
     * title, as in "Loteria".
     */
    List<String> rows() {
        ListView list = view(R.id.lv_search_result_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView time = v.findViewById(R.id.tv_time);
            out.add(((TextView) v.findViewById(R.id.tv_title)).getText()
                    + (time.getVisibility() == View.VISIBLE ? " | " + time.getText() : ""));
        }
        return out;
    }

    /**
     * The type checkbox is clicked before the text is set, and the search fires only through
     * IME_ACTION_SEARCH. The test without a match shows that IME_ACTION_NEXT shows no results.
     */
    void search(boolean line, String text) throws Exception {
        EditText input = view(R.id.et_main_search);
        input.requestFocus();
        Thread.sleep(310);
        view(line ? R.id.cb_main_search_type_line : R.id.cb_main_search_type_stop).performClick();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The null view and the position passed as both position and id are enough for the list's
     * item-click listener.
     */
    void tapRow(int position) throws Exception {
        Thread.sleep(310);
        ListView list = view(R.id.lv_search_result_list);
        list.performItemClick(null, position, position);
    }

    void click(int id) throws Exception {
        Thread.sleep(310);
        view(id).performClick();
    }

    /**
     * A code with no matching marker clicks nothing, and the failure only shows later in the
     * assertions.
     */
    void tapMarker(String code) {
        for (Marker m : page.map.getMarkers()) if (m.a().equals(code)) page.map.clickMarker(m);
    }

    /**
     * The progress overlay's visibility stands for "a request is running"; the tests wait for it
     * to clear before reading results.
     */
    boolean busy() {
        return view(R.id.fl_progress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void stopsNearTheCentreGetMarkersFromZoom15() {
        open();
        assertEquals("[1006, 1007, 2006, 2007]", markers().toString()); // within 0.008 deg of the default centre
        // Markers show only from zoom 15. At 14.9 over the same point the set is empty, and at
        // exactly 15 only the two stops near the new centre appear.
        moveCamera(8.9742, -79.5485, 14.9f);
        assertTrue(markers().isEmpty());
        moveCamera(8.9742, -79.5485, 15f);
        assertEquals("[1001, 2001]", markers().toString());
    }

    @Test
    public void deviceLocationMyLocationButtonAndTraffic() throws Exception {
        open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(8.9742);
        fix.setLongitude(-79.5485);
        fix.setTime(System.currentTimeMillis());
        controller.pause(); // no location updates while paused, again once resumed
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(8.9742, page.map.b().a.a, 1e-9);
        controller.resume();
        fix.setTime(System.currentTimeMillis() + 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the activity has resumed, the repeated fix reaches the page. The checks expect
        // 8.9742 and zoom 18 from the map, the two markers near that point and the stop name
        // Albrook Terminal in the search field.
        assertEquals(8.9742, page.map.b().a.a, 1e-9);
        assertEquals(18f, page.map.b().b, 0);
        assertEquals("[1001, 2001]", markers().toString());
        assertEquals("Albrook Terminal", ((TextView) view(R.id.et_main_search)).getText().toString());

        // The camera is first moved away at zoom 16. The my-location click must then bring back
        // the fix's longitude but keep zoom 16, not reset it to 18.
        moveCamera(9.01, -79.50, 16f);
        click(R.id.ibtn_my_location);
        assertEquals(-79.5485, page.map.b().a.b, 1e-9);
        assertEquals(16f, page.map.b().b, 0);

        // The traffic button toggles: it starts true, and two clicks must bring the checked map
        // value back to true.
        assertTrue(page.map.d());
        click(R.id.btn_traffic);
        assertFalse(page.map.d());
        click(R.id.btn_traffic);
        assertTrue(page.map.d());
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_gps), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // While GPS is off, the page builds no map. Enabling the provider and cycling pause and
        // resume is what lets the map appear with the default-centre markers.
        assertNull(page.map);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1006, 1007, 2006, 2007]", markers().toString());
    }

    @Test
    public void stopSearchShowsRoutesTimesRefreshesAndStepsBack() throws Exception {
        open();
        search(false, "Loteria");
        assertEquals("[Loteria, Metro Loteria]", rows().toString());
        tapRow(0);
        // Tapping a stop row loads its routes asynchronously, so the test waits for the title to
        // change. The marker set then narrows to that one stop, 1003.
        waitFor(() -> title().equals("Loteria"));
        assertEquals("[Via Espana, Cinta Costera, Transistmica, Tumba Muerto]", rows().toString());
        assertEquals("[1003]", markers().toString());
        tapRow(0);
        assertEquals("Via Espana", title());
        List<String> times = rows();
        // Route 101's three buses run 600 s apart: the first is under 600 s away, the second at or over
        // scaleSec (600), shown as the scaleText (1800 s).
        assertTrue(times.get(0), times.get(0).matches("First bus \\(no\\. 101\\d\\) \\| (Arriving soon|\\d+m)"));
        assertTrue(times.get(1), times.get(1).matches("Second bus \\(no\\. 101\\d\\) \\| More than 30m"));

        waitFor(() -> !busy());
        // idleFor advances the looper clock. After 29 s the busy overlay must still be hidden, and
        // one more second reaches the 30 s refresh, which shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(busy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // refreshSec is 30
        assertTrue(busy());
        waitFor(() -> !busy());
        assertEquals("Via Espana", title());
        assertEquals(2, rows().size());

        // Each back press steps out one level: from the route's bus times to the stop's four
        // routes, then to the search matches, then to a hidden result frame.
        main.onBackPressed();
        assertEquals("Loteria", title());
        assertEquals(4, rows().size());
        main.onBackPressed();
        assertEquals("[Loteria, Metro Loteria]", rows().toString());
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.ll_search_result_frame).getVisibility());
    }

    @Test
    public void searchesWithoutMatchSaySo() throws Exception {
        open();
        EditText input = view(R.id.et_main_search);
        input.setText("Loteria");
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT); // comes with no key event: not a search
        assertEquals(View.GONE, view(R.id.ll_search_result_frame).getVisibility());
        // A stop search without a match toasts within one idle. The toast store is reset so that
        // the line search's toast, which comes later and needs waitFor, is not confused with the
        // first one.
        search(false, "Nowhere");
        assertEquals(main.getString(R.string.search_error_not_result), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        search(true, "Nowhere");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.search_error_not_result), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.ll_search_result_frame).getVisibility());
    }

    @Test
    public void lineSearchOpensLineResult() throws Exception {
        open();
        // A line search first shows a list titled for lines. Tapping its row opens
        // LineResultActivity with the line code "101" as an extra, instead of a stop view.
        search(true, "Via");
        waitFor(() -> !busy());
        assertEquals(main.getString(R.string.main_search_title_line), title());
        assertEquals("[Via Espana]", rows().toString());
        tapRow(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LineResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("intent_line_result_code"));
    }

    @Test
    public void markerTapShowsThatStopsRoutes() {
        open();
        tapMarker("1007");
        waitFor(() -> !busy());
        assertEquals("Via Brasil", title());
        assertEquals("[Via Espana]", rows().toString());
    }

    @Test
    public void bookmarkStarRenewsTheSessionAndToggles() throws Exception {
        // Credentials matching a member are saved before open(). The test expects stop 1007's star
        // off at first and route 101's star already on for this member.
        SessionStore.getInstance().saveLogin(app, "test@example.com", "test1234", "E", "forgotten");
        open();
        tapMarker("1007");
        waitFor(() -> !busy());
        View star = view(R.id.ibtn_search_result_bookmark);
        assertFalse(star.isSelected());
        click(R.id.ibtn_search_result_bookmark);
        waitFor(star::isSelected);
        main.onBackPressed();
        tapMarker("1007"); // the server now holds the stop's bookmark
        waitFor(() -> !busy());
        assertTrue(star.isSelected());
        click(R.id.ibtn_search_result_bookmark);
        waitFor(() -> !star.isSelected());

        tapRow(0); // route 101, bookmarked for this member
        waitFor(() -> !busy());
        assertTrue(star.isSelected());
        click(R.id.ibtn_search_result_bookmark);
        waitFor(() -> !star.isSelected());
        click(R.id.ibtn_search_result_bookmark);
        waitFor(star::isSelected);
    }

    @Test
    public void bookmarkStarWithoutAValidLogin() throws Exception {
        open();
        tapMarker("1007");
        waitFor(() -> !busy());
        // Without a stored login, the star only starts LoginActivity and changes nothing.
        click(R.id.ibtn_search_result_bookmark);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With a wrong password stored, the click ends the session, shows the server's "Wrong
        // email or password" message as a toast and leaves the star off.
        SessionStore.getInstance().saveLogin(app, "test@example.com", "wrong9", "E", "forgotten");
        click(R.id.ibtn_search_result_bookmark);
        waitFor(() -> !SessionStore.getInstance().isLoggedIn());
        waitFor(() -> !busy());
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.ibtn_search_result_bookmark).isSelected());
    }
}
