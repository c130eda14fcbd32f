/*
 * Drives LineResultActivity against the stub server, using an intent from openLine built with a
 * drawer item and a search keyword. The first test checks the stop list and the arrivals panel
 * that a tap on a stop opens. It also checks that the panel reloads every 30 seconds of looper
 * time, and that going back or destroying the activity ends those reloads. The second test checks
 * the bookmark star, including renewal of a stale session key before the request is resent and the
 * outcome when renewal fails. It then checks the description toggle and the close button.
 */
package com.renrilor.bus;

import static com.renrilor.bus.BusInfoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LineResultTest extends AppTestSupport {
    @Test
    public void showsStopsAndRefreshesArrivalsOfTappedStop() throws Exception {
        Intent line = openLine(R.id.ll_btn_navi_03, "espana");
        LineResultActivity a = Robolectric.buildActivity(LineResultActivity.class, line).setup().get();
        done(a);
        assertEquals("Bus info", text(a, R.id.tv_title_bar_title));
        assertEquals("Via Espana", text(a, R.id.tv_main_result_title));
        ListView stops = a.findViewById(R.id.lv_main_result_list);
        assertEquals(List.of("Albrook Terminal", "Loteria", "Santo Tomas Hospital", "Iglesia del Carmen", "El Cangrejo",
                "Via Brasil", "San Francisco", "Rio Abajo"), rows(stops));

        // Tapping index 1, the second row, opens the arrivals panel for Loteria.
        tap(a, stops, 1);
        View arrivals = a.findViewById(R.id.ll_sub_result_frame);
        assertEquals(View.VISIBLE, arrivals.getVisibility());
        assertEquals("Loteria", text(a, R.id.tv_sub_result_title));
        // Three buses 600 s apart: the first comes within 600 s (scaleSec), the second after it.
        ListView times = a.findViewById(R.id.lv_sub_result_list);
        assertEquals(2, times.getAdapter().getCount());
        View first = times.getAdapter().getView(0, null, times), second = times.getAdapter().getView(1, null, times);
        // The regex accepts any of the bus numbers 1011, 1012 or 1013 in either row. The first
        // bus's time may take any of the three label forms.
        assertTrue(title(first).matches("First bus \\(no\\. 101[123]\\)"));
        assertTrue(time(first).matches("Arriving soon|[1-9]m|More than 30m"));
        assertTrue(title(second).matches("Second bus \\(no\\. 101[123]\\)"));
        assertEquals("More than 30m", time(second));

        View progress = a.findViewById(R.id.fl_progress);
        // No reload has started after 29 s of looper time, and the 30th second shows the progress
        // view, so the reload fires at exactly 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // refreshSec 30
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Once the reload is done, the panel is still open on the same stop.
        done(a);
        assertEquals(View.VISIBLE, arrivals.getVisibility());

        // The first back press only closes the panel and cancels its timer: another 30 s bring no
        // progress view and the activity stays open, and only the second press finishes it.
        a.onBackPressed();
        assertEquals(View.GONE, arrivals.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Destroyed without finishing (turned, say) while arrivals show: no reload goes on.
        ActivityController<LineResultActivity> turned = Robolectric.buildActivity(LineResultActivity.class, line).setup();
        done(turned.get());
        tap(turned.get(), turned.get().findViewById(R.id.lv_main_result_list), 1);
        // destroy() runs without finish(); progress staying hidden through 30 s more shows the
        // destroyed activity schedules no reload.
        turned.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, turned.get().findViewById(R.id.fl_progress).getVisibility());
    }

    @Test
    public void starSavesLineAfterRenewingSession() throws Exception {
        LineResultActivity a = Robolectric.buildActivity(LineResultActivity.class, openLine(R.id.ll_btn_navi_03, "costera")).setup().get();
        done(a);
        View star = a.findViewById(R.id.ibtn_main_result_bookmark);
        assertFalse(star.isSelected());
        click(a, R.id.ibtn_main_result_bookmark); // "stale" gets code 2: log in again, then resend
        // The key read after the click must differ from the stale one, which shows a new key was
        // stored before the bookmark request was resent.
        String key = SessionStore.getInstance().getSessionKey();
        assertNotEquals("stale", key);
        assertTrue(star.isSelected());
        // The server side is checked directly: the line found by the keyword Cinta with the new
        // key reports isBookmark Y, and N after the second click.
        assertEquals("Y", ask("getRouteList.bis?keyword=Cinta&sessionKey=" + key).getJSONArray("list").getJSONObject(0).getString("isBookmark"));
        click(a, R.id.ibtn_main_result_bookmark);
        assertFalse(star.isSelected());
        assertEquals("N", ask("getRouteList.bis?keyword=Cinta&sessionKey=" + key).getJSONArray("list").getJSONObject(0).getString("isBookmark"));
        // Saving a changed password together with the stale key makes the next renewal fail.
        SessionStore.getInstance().saveLogin(a, "test@example.com", "changed", "E", "stale");
        click(a, R.id.ibtn_main_result_bookmark); // the renewal fails: the session is dropped
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionStore.getInstance().isLoggedIn());

        // The description alternates between shown and hidden on each click, and the close button
        // finishes the activity.
        TextView description = a.findViewById(R.id.tv_main_result_description);
        click(a, R.id.ibtn_main_result_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Rio Abajo - Paitilla - Casco Viejo", description.getText().toString());
        click(a, R.id.ibtn_main_result_description);
        assertEquals(View.GONE, description.getVisibility());
        click(a, R.id.ibtn_close);
        assertTrue(a.isFinishing());
    }

    /**
     * Reads the title text of one arrivals row view built by the adapter.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    private static String time(View row) {
        return ((TextView) row.findViewById(R.id.tv_time)).getText().toString();
    }
}
