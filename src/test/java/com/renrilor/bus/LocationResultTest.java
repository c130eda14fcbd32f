/*
 * Checks LocationResultActivity, which draws a line's stops with moving segments and bus icons,
 * against live answers from the stub server. The JSON and the rendered rows are each turned into
 * the same compact string, by expected and by shown, and the two are compared once a refresh
 * caught a stable moment. A data set observer then times the automatic refresh. The test also
 * covers the description toggle and closing, and checks that a refresh still in flight when the
 * activity closes changes nothing later.
 */
package com.renrilor.bus;

import static com.renrilor.bus.BusInfoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocationResultTest extends AppTestSupport {
    @Test
    @Config(qualifiers = "xxhdpi") // enough pixels to tell a bus icon's place from the row's middle
    public void showsSegmentsAndBusesAndRefreshes() throws Exception {
        Intent line = openLine(R.id.ll_btn_navi_04, "espana");
        LocationResultActivity a = Robolectric.buildActivity(LocationResultActivity.class, line).setup().get();
        ListView list = a.findViewById(R.id.lv_search_result_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Via Espana", text(a, R.id.tv_search_result_title));
        assertEquals(List.of("Albrook Terminal", "Loteria", "Santo Tomas Hospital", "Iglesia del Carmen", "El Cangrejo",
                "Via Brasil", "San Francisco", "Rio Abajo"), rows(list));

        // The buses move in real time: refresh until the server gave the same picture just before and after.
        String before = "", after = "-";
        // before and after start unequal, so the loop runs at least once. It stops once the server
        // answered the same before and after a refresh click, and after five tries it leaves the
        // assert to fail if the buses never held still.
        for (int i = 0; i < 5 && !before.equals(after); i++) {
            before = expected(ask("getRouteBusList.bis?rtId=101"));
            click(a, R.id.ibtn_refesh);
            after = expected(ask("getRouteBusList.bis?rtId=101"));
        }
        assertEquals(after, shown(a, list));

        // A one-element array lets the anonymous observer increment a count that the test can
        // read.
        int[] changes = {0};
        DataSetObserver counter = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        list.getAdapter().registerDataSetObserver(counter);
        // No change through 4.9 s of looper time and one change by 5.0 s pin the automatic refresh
        // to a 5 s period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, changes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> changes[0] == 1);

        View description = a.findViewById(R.id.tv_main_result_description);
        click(a, R.id.ibtn_main_result_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        click(a, R.id.ibtn_main_result_description);
        assertEquals(View.GONE, description.getVisibility());
        click(a, R.id.ibtn_close);
        assertTrue(a.isFinishing());

        // Closed while a refresh is on its way: its reply is dropped and no refresh follows.
        ActivityController<LocationResultActivity> closed = Robolectric.buildActivity(LocationResultActivity.class, line).setup();
        ListView stops = closed.get().findViewById(R.id.lv_search_result_list);
        waitFor(() -> stops.getAdapter().getCount() > 0);
        // The count is reset and the same observer is registered on the new activity's adapter, so
        // only changes there count.
        changes[0] = 0;
        stops.getAdapter().registerDataSetObserver(counter);
        // A 310 ms real-time pause comes before the tap, as it does before other taps in these
        // tests.
        Thread.sleep(310);
        closed.get().findViewById(R.id.ibtn_refesh).performClick();
        // Back is pressed and the activity is destroyed right after the refresh click, before its
        // reply arrives.
        closed.get().onBackPressed();
        closed.destroy();
        // One second of real time lets the pending reply come back, then six seconds of looper
        // time cover more than one refresh period. A count of zero means the reply and any further
        // refresh were both dropped.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, changes[0]);
    }

    /** Segment after each stop (1 moving), then rows with a bus: c middle, lo below it (rate 1-49, the next stop's bus), hi above (50-98). */
    private static String expected(JSONObject body) throws Exception {
        // For each stop it appends trvStatus, then takes the first bus whose stopCd matches. A
        // rate under 50 goes to row i - 1, so the first stop skips it; 50 or more stays on row i.
        // Rates 0 and 99 up give c. A bus at stop 2 with rate 30 gives " 1lo", and with rate 70 "
        // 2hi". A later stop mapping to the same row overwrites it.
        JSONArray stops = body.getJSONArray("stopList"), buses = body.getJSONArray("busList");
        StringBuilder out = new StringBuilder();
        String[] at = new String[stops.length()];
        for (int i = 0; i < stops.length(); i++) {
            out.append(stops.getJSONObject(i).getInt("trvStatus"));
            for (int j = 0; j < buses.length(); j++) {
                if (!buses.getJSONObject(j).getString("stopCd").equals(stops.getJSONObject(i).getString("stopCd"))) continue;
                int rate = buses.getJSONObject(j).getInt("distRate");
                if (rate >= 50 || i > 0) at[rate < 50 ? i - 1 : i] = rate == 0 || rate >= 99 ? "c" : rate < 50 ? "lo" : "hi";
                break;
            }
        }
        // Rows are listed in index order, the same layout shown() builds, so the two strings
        // compare directly.
        for (int i = 0; i < at.length; i++) if (at[i] != null) out.append(' ').append(i).append(at[i]);
        return out.toString();
    }

    private static String shown(LocationResultActivity a, ListView list) {
        // middle is the top margin an icon is compared against: at xxhdpi's density of 3, (44 -
        // 18.84) * 3 / 2 = 37.74, truncated to 37 px.
        float density = a.getResources().getDisplayMetrics().density;
        int middle = (int) ((44 - 18.84f) * density / 2), red = a.getColor(R.color.location_line_red);
        StringBuilder out = new StringBuilder(), bus = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list), icon = row.findViewById(R.id.iv_bus_icon);
            // Each row adds 1 when its bottom line has the red colour and 0 otherwise; the
            // background must be a ColorDrawable or the cast throws.
            out.append(((ColorDrawable) row.findViewById(R.id.v_line_bottom).getBackground()).getColor() == red ? 1 : 0);
            int top = ((FrameLayout.LayoutParams) icon.getLayoutParams()).topMargin;
            // A larger top margin puts the icon lower, read as lo, and a smaller one higher, read
            // as hi; hidden icons add nothing.
            if (icon.getVisibility() == View.VISIBLE) bus.append(' ').append(i).append(top > middle ? "lo" : top < middle ? "hi" : "c");
        }
        return out.append(bus).toString();
    }
}
