/*
 * Exercises the bookmarks page against the server: renewing a session the server rejects, the stop
 * and line tabs and where their rows lead, deleting after a server restart, and a renewal that
 * fails. loggedIn seeds SessionStore before MainActivity is built, and openBookmarks opens the
 * page and waits for the progress overlay to hide so the list holds the server's reply. The tests
 * share the server's bookmark state, which is why the delete test puts its bookmark back in
 * finally.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilor.bis.http.ApiRequestTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends AppTestSupport {
    static final String EMAIL = "test@example.com";

    /**
     * The key "stale" is unknown to the server, so the page's first request is rejected and the
     * app must log in again with this password; "test1234" lets that renewal succeed and "wrong99"
     * makes it fail.
     */
    static MainActivity loggedIn(String password) {
        SessionStore.getInstance().saveLogin(RuntimeEnvironment.getApplication(), EMAIL, password, "E", "stale");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * populateItems makes the ListView create its row views; without it getChildAt in name and the
     * item clicks would get null.
     */
    static ListView openBookmarks(MainActivity main) throws Exception {
        DrawerTest.open(main, R.id.ll_btn_navi_08);
        assertEquals("Bookmarks", DrawerTest.title(main));
        View progress = main.findViewById(R.id.fl_progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.lv_bookmark_list);
        shadowOf(list).populateItems();
        return list;
    }

    static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_bookmark_title)).getText().toString();
    }

    @Test
    public void aRejectedSessionIsRenewedAndTheTabsOpenTheirStopAndLine() throws Exception {
        // From the start, so the stop DB the map page reads is loaded.
        MainActivity main = BusInfoTest.startApp();

        ListView list = openBookmarks(main);
        // The key changed, so the rejected request was followed by a fresh login before the list
        // loaded.
        assertNotEquals("stale", SessionStore.getInstance().getSessionKey());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Iglesia del Carmen", name(list, 0));

        main.findViewById(R.id.btn_bookmark_line).performClick();
        assertEquals("Bookmarked lines", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        shadowOf(list).populateItems();
        assertEquals("Via Espana", name(list, 0));
        // Waiting 310 ms gets past the app's 300 ms repeat-click guard, which would otherwise drop
        // this tap.
        Thread.sleep(310);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent line = nextStarted(main);
        assertEquals(LineResultActivity.class.getName(), line.getComponent().getClassName());
        assertEquals("101", line.getStringExtra("intent_line_result_code"));
        assertEquals("Via Espana", line.getStringExtra("intent_line_result_title"));
        assertEquals("Albrook - Via Espana - Rio Abajo", line.getStringExtra("intent_line_result_description"));

        Thread.sleep(310);
        main.findViewById(R.id.btn_bookmark_stop).performClick();
        shadowOf(list).populateItems();
        Thread.sleep(310);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TextView stop = main.findViewById(R.id.tv_search_result_title);
        // A stop row switches to the map page asynchronously, so the test spins the looper until
        // the result title shows the stop.
        waitFor(() -> "Iglesia del Carmen".equals(stop.getText().toString()));
        assertEquals("Bus map", DrawerTest.title(main));
        StopSearchMapFragment map = (StopSearchMapFragment) main.getSupportFragmentManager().a("Main");
        // The expected pair is compared with a tolerance of 1e-6 so rounding in the coordinate
        // conversions does not fail the test.
        assertEquals(8.98520, map.map.b().a.a, 1e-6);
        assertEquals(-79.52620, map.map.b().a.b, 1e-6);
    }

    @Test
    public void deleteAfterAServerRestartLogsInAgainAndRemovesItOnTheServer() throws Exception {
        MainActivity main = loggedIn("test1234");
        ListView list = openBookmarks(main);
        main.findViewById(R.id.btn_bookmark_line).performClick();
        shadowOf(list).populateItems();
        Thread.sleep(310);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(LineResultActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        Thread.sleep(310);
        main.findViewById(R.id.btn_bookmark_stop).performClick();
        shadowOf(list).populateItems();
        // The key is kept from before the restart so the check after the delete can show a new
        // session was taken.
        String key = SessionStore.getInstance().getSessionKey();
        // The restarted server holds no sessions, so the delete request's key is rejected and the
        // renewal path has to run.
        restartServer();
        try {
            list.getChildAt(0).findViewById(R.id.ibtn_bookmark_delete).performClick();
            // The row leaves the adapter at once, before the server has answered, so this holds
            // before the wait below.
            assertEquals(0, list.getAdapter().getCount());
            View progress = main.findViewById(R.id.fl_progress);
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertNotEquals(key, SessionStore.getInstance().getSessionKey());
            assertNull(shadowOf(main).getNextStartedActivity()); // the line tapped before stays closed

            // Reopening reloads from the server, so an empty stop tab shows the delete reached it,
            // while the line tab still has its one entry.
            list = openBookmarks(main);
            assertEquals(0, list.getAdapter().getCount());
            main.findViewById(R.id.btn_bookmark_line).performClick();
            assertEquals(1, list.getAdapter().getCount());
        } finally { // the seeded bookmark back on the server, for the other tests
            // setDoOutput(true) turns the request into a POST with the form body written below,
            // and getResponseCode forces it to be sent and waits for the reply; the current key is
            // the renewed one, so the server accepts it.
            HttpURLConnection c = (HttpURLConnection) new URL(ApiRequestTask.addBookmarkUrl()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("sessionKey=" + SessionStore.getInstance().getSessionKey()
                    + "&type=S&code=1005&setType=I").getBytes());
            c.getResponseCode();
        }
    }

    @Test
    public void aFailedRenewalClearsTheSessionAndOpensLogin() throws Exception {
        // With a wrong password the renewal fails, and the app clears the session, shows the
        // server's message and opens the login screen.
        MainActivity main = loggedIn("wrong99");
        openBookmarks(main);
        assertFalse(SessionStore.getInstance().isLoggedIn());
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
