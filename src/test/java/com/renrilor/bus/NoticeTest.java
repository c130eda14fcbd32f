/*
 * Opens the notice page from MainActivity's drawer and checks the list: titles, short dates, a
 * hidden date line for an undated notice, and a tap that expands and then collapses a row's
 * content.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AppTestSupport {
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void noticesShowShortDatesAndATapExpandsAndCollapsesARow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerTest.open(main, R.id.ll_btn_navi_07);
        ListView list = main.findViewById(R.id.lv_notice_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // populateItems lays out the list's child views, which getChildCount and getChildAt rely
        // on here.
        shadowOf(list).populateItems();
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("New Metro Line 1 hours", text(row, R.id.tv_notice_title));
        assertEquals("24.01.05", text(row, R.id.tv_notice_date));
        assertEquals("23.12.01", text(list.getChildAt(2), R.id.tv_notice_date));
        // A notice without a date hides the date line.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.tv_notice_date).getVisibility());

        View content = row.findViewById(R.id.tv_notice_content);
        assertEquals(View.GONE, content.getVisibility());
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("Metro Line 1 now runs from 5:00 to 23:00 on weekdays.", ((TextView) content).getText().toString());
        // A 310 ms real-time pause separates the two taps on the same row.
        Thread.sleep(310);
        list.performItemClick(row, 0, 0);
        assertEquals(View.GONE, content.getVisibility());
    }
}
