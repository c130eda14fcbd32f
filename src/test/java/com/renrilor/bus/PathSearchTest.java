/*
 * Tests the route search page of MainActivity, reached through a drawer item, with a shadowed
 * Geocoder, simulated GPS fixes and place picker results handed back by hand. A location fix fills
 * the start label, and picking places starts a search whose per-type counts and result list are
 * checked. Opening a route shows a detail view that moves the map. Other tests cover swapping
 * start and end, the options and time dialogs, location updates after leaving the page, and the
 * labels and messages shown when an address, a place or a route is missing. Helpers wait on the
 * page's loading flag so that each check sees a finished search.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PathSearchTest.DeviceGeocoder.class)
public class PathSearchTest extends AppTestSupport {
    /** The device's geocoder: answers the address line set here, none when null. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static String line;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // At most one address is returned, whatever max and the coordinates are; an empty list
            // stands for a place with no known address.
            List<Address> list = new ArrayList<>();
            if (line != null) {
                Address a = new Address(Locale.US);
                a.setAddressLine(0, line);
                list.add(a);
            }
            return list;
        }
    }

    MainActivity activity;
    PathSearchFragment page;

    @Before
    public void openPage() {
        DeviceGeocoder.line = null;
        // Both location permissions are granted before the activity is built, and only then is the
        // page opened through its drawer item.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ll_btn_navi_05).performClick();
        waitFor(() -> true);
        // The page is looked up by the fragment tag Search_Path after the drawer click has run.
        page = (PathSearchFragment) activity.getSupportFragmentManager().a("Search_Path");
    }

    void locate(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The fix, stamped with the current time, is pushed through the LocationManager shadow.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        waitFor(() -> true);
    }

    void click(int id) throws InterruptedException {
        // Each click follows 310 ms of real time and then waits until page.loading is false, so
        // any search the click began has finished.
        Thread.sleep(310);
        activity.findViewById(id).performClick();
        waitFor(() -> !page.loading);
    }

    String text(int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Taps start or end and answers the picker with the place (its error when id is null), then waits for a search. */
    void pick(int button, String id, String name, double lat, double lng) throws InterruptedException {
        click(button);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.libraries.places.AUTOCOMPLETE", asked.getAction());
        Intent data = new Intent();
        if (id != null) {
            data.putExtra("place_id", id).putExtra("place_name", name).putExtra("place_lat", lat).putExtra("place_lng", lng);
        }
        // With no id, the picker answers code 2 with an empty intent; the place extras are added
        // only for a real place.
        shadowOf(activity).receiveResult(asked, id != null ? Activity.RESULT_OK : 2, data);
        waitFor(() -> !page.loading);
    }

    void assertCounts(String... labels) {
        // Callers pass exactly three labels, checked in the order all, bus, subway.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_path_result_list_frame).getVisibility());
        assertEquals(labels[0], text(R.id.tv_btn_path_result_all));
        assertEquals(labels[1], text(R.id.tv_btn_path_result_bus));
        assertEquals(labels[2], text(R.id.tv_btn_path_result_subway));
    }

    void assertCamera(double lat, double lng) {
        // lat is checked against at.a and lng against at.b, each within 1e-6.
        LatLng at = page.map.b().a;
        assertEquals(lat, at.a, 1e-6);
        assertEquals(lng, at.b, 1e-6);
    }

    @Test
    public void findsRoutesFromMyLocationAndOpensADetail() throws Exception {
        DeviceGeocoder.line = "Av. Omar Torrijos, Albrook";
        locate(8.9745, -79.5500);
        // With a geocoder address, the start label shows that address.
        assertEquals("Av. Omar Torrijos, Albrook", text(R.id.tv_btn_path_start));
        pick(R.id.tv_btn_path_end, "via-argentina", "Via Argentina", 8.98880, -79.52400);
        assertEquals("Via Argentina", text(R.id.tv_btn_path_end));
        // Picking the end alone starts the search, since the start came from the location fix.
        assertCounts("All (2)", "Bus (1)", "Subway (1)");
        assertEquals("Bus+Subway (0)", text(R.id.tv_btn_path_result_bus_subway));
        ListView list = activity.findViewById(R.id.lv_path_result);
        assertEquals(2, list.getAdapter().getCount());

        // The subway tab narrows the list to its one route.
        click(R.id.tv_btn_path_result_subway);
        assertEquals(1, list.getAdapter().getCount());
        Thread.sleep(310);
        list.performItemClick(null, 0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_frame).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_main_title_bar).getVisibility());
        ViewGroup steps = activity.findViewById(R.id.ll_path_detail_steps_frame);
        assertEquals(3, steps.getChildCount());
        assertEquals("Metro Line 1", text(steps.getChildAt(1), R.id.tv_path_detail_line_name));
        assertEquals(3, page.map.getPolylines().size());
        assertCamera(8.97525, -79.53655); // the route's bounds: my location, Metro 5 de Mayo .. Metro Via Argentina
        Thread.sleep(310);
        steps.getChildAt(0).performClick(); // the walk to Metro Albrook
        // Tapping the first step moves to the middle of its two ends: (8.9745 + 8.9738) / 2 =
        // 8.97415 and (-79.55 + -79.5496) / 2 = -79.5498.
        assertCamera((8.9745 + 8.9738) / 2, (-79.55 + -79.5496) / 2);
        click(R.id.ll_path_detail_title_frame);
        // Collapsing the detail hides its scroll view, and after 100 ms of looper time the whole
        // route is framed again.
        assertEquals(View.GONE, activity.findViewById(R.id.sv_path_detail_frame).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertCamera(8.97525, -79.53655);

        // Back leaves the detail and restores the search frame, the title bar and the page title.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_main_title_bar).getVisibility());
        assertEquals(activity.getString(R.string.main_title_search_path), text(R.id.tv_title_bar_title));
    }

    @Test
    public void swapAndOptionsChangeTheSearch() throws Exception {
        pick(R.id.tv_btn_path_start, "albrook-mall", "Albrook Mall", 8.97530, -79.55300);
        pick(R.id.tv_btn_path_end, "via-argentina", "Via Argentina", 8.98880, -79.52400);
        assertCounts("All (2)", "Bus (1)", "Subway (1)");
        click(R.id.ibtn_place_swap); // the metro runs one way only
        assertEquals("Via Argentina", text(R.id.tv_btn_path_start));
        assertEquals("Albrook Mall", text(R.id.tv_btn_path_end));
        // Swapping reruns the search with the labels exchanged, and a second swap restores the
        // first counts.
        assertCounts("All (1)", "Bus (1)", "Subway (0)");
        click(R.id.ibtn_place_swap);
        assertCounts("All (2)", "Bus (1)", "Subway (1)");

        click(R.id.tv_btn_path_option);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.rbtn_option_mode_01).performClick();
        options.findViewById(R.id.rbtn_option_line_03).performClick();
        options.findViewById(R.id.bt_complete).performClick();
        assertFalse(options.isShowing());
        click(R.id.tv_btn_path_option);
        options = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) options.findViewById(R.id.rbtn_option_mode_01)).isChecked());
        assertTrue(((RadioButton) options.findViewById(R.id.rbtn_option_line_03)).isChecked());
        options.findViewById(R.id.bt_cancel).performClick();
        // Picking the end again reruns the search with the saved options, which drops the subway
        // route.
        pick(R.id.tv_btn_path_end, "via-argentina", "Via Argentina", 8.98880, -79.52400);
        assertCounts("All (1)", "Bus (1)", "Subway (0)");
    }

    @Test
    public void arrivesByAPickedTimeTomorrow() throws Exception {
        // The default mode label is the start-time one.
        assertEquals(activity.getString(R.string.search_path_time_start), text(R.id.tv_option_date_mode));
        click(R.id.ll_btn_path_option_date);
        Dialog time = ShadowDialog.getLatestDialog();
        TextView date = time.findViewById(R.id.tv_btn_date);
        assertEquals("Today", date.getText().toString());
        // After tv_btn_time_02 is clicked, the left arrow steps back a day to Yesterday and two
        // right steps move forward to Tomorrow; once confirmed, the label becomes the end-time
        // one.
        time.findViewById(R.id.tv_btn_time_02).performClick();
        time.findViewById(R.id.ibtn_date_left).performClick();
        assertEquals("Yesterday", date.getText().toString());
        time.findViewById(R.id.ibtn_date_right).performClick();
        time.findViewById(R.id.ibtn_date_right).performClick();
        assertEquals("Tomorrow", date.getText().toString());
        time.findViewById(R.id.bt_complete).performClick();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.search_path_time_end), text(R.id.tv_option_date_mode));
        SimpleDateFormat shown = new SimpleDateFormat("yyyy.MM.dd(EEE) h:mm a", Locale.getDefault());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only the first 10 characters, the yyyy.MM.dd part, are compared, so the hour shown does
        // not matter.
        assertTrue(text(R.id.tv_option_date).startsWith(shown.format(tomorrow.getTime()).substring(0, 10)));

        pick(R.id.tv_btn_path_start, "albrook-mall", "Albrook Mall", 8.97530, -79.55300);
        pick(R.id.tv_btn_path_end, "via-argentina", "Via Argentina", 8.98880, -79.52400);
        assertCounts("All (2)", "Bus (1)", "Subway (1)");
        // Every route arrives within the half hour before the picked time (times shown in Panama).
        SimpleDateFormat panama = new SimpleDateFormat("h:mm a", Locale.US);
        panama.setTimeZone(TimeZone.getTimeZone("America/Panama"));
        // The shown text is parsed in the default zone, formatted again in Panama time and turned
        // into minutes since midnight, the zone the result times use.
        int picked = minutes(panama.format(shown.parse(text(R.id.tv_option_date))));
        ListView list = activity.findViewById(R.id.lv_path_result);
        for (int i = 0; i < 2; i++) {
            String times = text(list.getAdapter().getView(i, null, list), R.id.tv_path_start_end_time);
            // floorMod over 1440 handles a wrap past midnight: a pick of 12:05 AM (5) and an
            // arrival of 11:50 PM (1430) give -1425 mod 1440 = 15 minutes early.
            int early = Math.floorMod(picked - minutes(times.split(" - ")[1]), 1440);
            assertTrue(times, early <= 30);
        }

        // Opened with no time (0), the picker shows today and its arrows step from there.
        TimePickerDialogFragment picker = new TimePickerDialogFragment();
        picker.configure(page, 0, 0);
        // It is shown on the platform fragment manager, and its text is read through the dialog
        // window's decor view.
        picker.show(activity.getFragmentManager(), "");
        waitFor(() -> true);
        time = ShadowDialog.getLatestDialog();
        assertEquals("Today", text(time.getWindow().getDecorView(), R.id.tv_btn_date));
        time.findViewById(R.id.ibtn_date_right).performClick();
        assertEquals("Tomorrow", text(time.getWindow().getDecorView(), R.id.tv_btn_date));
    }

    @Test
    public void leavingThePageBeforeALocationStopsItsUpdates() {
        // The page is left before the fix arrives, so startLatLng must stay null afterwards.
        activity.onBackPressed();
        waitFor(() -> true);
        locate(8.9745, -79.5500);
        assertNull(page.startLatLng);
    }

    static int minutes(String hmma) throws Exception {
        // In UTC and with no date in the text, the parse lands on the epoch day, so milliseconds /
        // 60000 are minutes since midnight; 1:30 PM gives 810.
        SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (int) (f.parse(hmma).getTime() / 60000);
    }

    @Test
    public void labelsAndMessagesWhenThingsLack() throws Exception {
        locate(8.9745, -79.5500); // the geocoder knows no address here
        assertEquals("My location", text(R.id.tv_btn_path_start));
        click(R.id.ibtn_place_swap);
        // Swapping moves My location to the end and leaves the start with its placeholder.
        assertEquals("Choose a start", text(R.id.tv_btn_path_start));
        assertEquals("My location", text(R.id.tv_btn_path_end));

        // A picker error leaves the start label unchanged and shows its status as a toast.
        pick(R.id.tv_btn_path_start, null, null, 0, 0);
        assertEquals("status 13", ShadowToast.getTextOfLatestToast());
        assertEquals("Choose a start", text(R.id.tv_btn_path_start));

        pick(R.id.tv_btn_path_start, "rio-abajo", "Rio Abajo", 9.00600, -79.49600);
        pick(R.id.tv_btn_path_end, "el-dorado", "El Dorado Mall", 9.01600, -79.53300);
        // Two places with no route between them give the no-route toast and an INVISIBLE result
        // frame, not a GONE one.
        assertEquals(activity.getString(R.string.search_path_error_message_no_route), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_path_result_list_frame).getVisibility());
    }
}
