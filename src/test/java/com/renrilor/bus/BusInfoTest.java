/*
 * Drives the bus info and bus location pages through the UI: start the app past the launcher, open
 * a page from the drawer, submit a stop or line name, then tap result rows and check where they
 * lead. Each step waits for the progress overlay to go GONE through done, and every click first
 * sleeps 310 ms to get past the app's 300 ms repeat-click guard. ask queries the server directly
 * so a test can check what the app changed there.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusInfoTest extends AppTestSupport {
    /** Starts the app as the test member holding a session key the server doesn't know. */
    static MainActivity startApp() {
        // The key "stale" is unknown to the server, so the first request that needs a session
        // forces a fresh login with these credentials.
        SessionStore.getInstance().saveLogin(RuntimeEnvironment.getApplication(), "test@example.com", "test1234", "E", "stale");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // MainActivity is built from the intent the launcher started, so it gets whatever extras
        // the launcher set.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(launcher)).setup().get();
    }

    /** Opens a drawer page and searches stops (or lines) by name on it. */
    static ListView search(Activity a, int page, boolean line, String name) throws Exception {
        Thread.sleep(310);
        a.findViewById(R.id.ibtn_drawer_menu).performClick();
        a.findViewById(page).performClick();
        // The condition is already true, so this only runs the main looper once, letting the page
        // switch posted by the drawer tap finish before the search field is looked up.
        waitFor(() -> true);
        EditText input = a.findViewById(R.id.et_main_search);
        input.requestFocus();
        // Ticking the line box makes the search match line names; left alone, the search matches
        // stops.
        if (line) a.findViewById(R.id.cb_main_search_type_line).performClick();
        input.setText(name);
        // Only the search action submits; the stop-star test shows IME_ACTION_NEXT is ignored.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        done(a);
        return a.findViewById(R.id.lv_search_result_list);
    }

    /** Taps a row after the 300 ms click guard and waits for what it sends. */
    static void tap(Activity a, ListView list, int row) throws Exception {
        Thread.sleep(310);
        // A null view with the row as both position and id means the app's handler has to work
        // from the position alone.
        list.performItemClick(null, row, row);
        done(a);
    }

    static void click(Activity a, int id) throws Exception {
        Thread.sleep(310);
        a.findViewById(id).performClick();
        done(a);
    }

    static void done(Activity a) {
        waitFor(() -> a.findViewById(R.id.fl_progress).getVisibility() == View.GONE);
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The stand-in server's body for a query, asked by the test itself. */
    static JSONObject ask(String query) throws Exception {
        try (InputStream in = new URL("https://transit-api.example/api/" + query).openStream()) {
            // The reply is unwrapped to its body object; getJSONObject throws JSONException if the
            // server sends no body.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("body");
        }
    }

    /** Opens the drawer page, searches a line by name and taps it: the intent the app starts. */
    static Intent openLine(int page, String name) throws Exception {
        MainActivity a = startApp();
        tap(a, search(a, page, true, name), 0);
        // The shadow records started activities at once, so no wait is needed after tap before
        // reading the intent.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void busInfoSendsStopToMapAndLineToLineResult() throws Exception {
        MainActivity a = startApp();
        ListView list = search(a, R.id.ll_btn_navi_03, false, "Loteria");
        assertEquals("Bus info", text(a, R.id.tv_title_bar_title));
        assertEquals(List.of("Loteria", "Metro Loteria"), rows(list));
        tap(a, list, 0);
        // findViewById returns null until the map page is attached, so this waits across the page
        // swap.
        waitFor(() -> a.findViewById(R.id.fm_main_map) != null);
        assertEquals("Bus map", text(a, R.id.tv_title_bar_title));
        assertEquals("Loteria", text(a, R.id.tv_search_result_title));
        assertEquals(List.of("Via Espana", "Cinta Costera", "Transistmica", "Tumba Muerto"),
                rows(a.findViewById(R.id.lv_search_result_list)));

        // Searching "costera" finds "Cinta Costera", so line search does not depend on letter
        // case.
        tap(a, list = search(a, R.id.ll_btn_navi_03, true, "costera"), 0);
        Intent line = shadowOf(a).getNextStartedActivity();
        assertEquals(LineResultActivity.class.getName(), line.getComponent().getClassName());
        assertEquals("102", line.getStringExtra("intent_line_result_code"));
        assertEquals("Cinta Costera", line.getStringExtra("intent_line_result_title"));
    }

    @Test
    public void busLocationListsRoutesOfStopAndOpensLocations() throws Exception {
        MainActivity a = startApp();
        ListView list = search(a, R.id.ll_btn_navi_04, false, "Carmen");
        assertEquals("Bus location", text(a, R.id.tv_title_bar_title));
        tap(a, list, 0);
        assertEquals("Iglesia del Carmen", text(a, R.id.tv_search_result_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibtn_search_result_bookmark).getVisibility());
        // The same list now shows the routes through the tapped stop instead of stops, and the
        // bookmark star appears.
        assertEquals(List.of("Via Espana", "Transistmica", "Tumba Muerto"), rows(list));
        // Row 1 is the second route, whose line code the location screen receives as an extra.
        tap(a, list, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LocationResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("103", next.getStringExtra("intent_line_result_code"));
    }

    @Test
    public void stopStarRenewsSessionAndBackStepsUp() throws Exception {
        MainActivity a = startApp();
        ListView list = search(a, R.id.ll_btn_navi_04, false, "Loteria");
        tap(a, list, 0);
        View star = a.findViewById(R.id.ibtn_search_result_bookmark);
        assertFalse(star.isSelected());
        click(a, R.id.ibtn_search_result_bookmark); // "stale" gets code 2: log in again, then resend
        String key = SessionStore.getInstance().getSessionKey();
        assertFalse(key.equals("stale"));
        // Asking with the renewed key reads the stop list as this member sees it, so "Y" shows the
        // star reached the server.
        assertEquals("Y", ask("getStopList.bis?keyword=Loteria&sessionKey=" + key).getJSONArray("list").getJSONObject(0).getString("isBookmark"));

        a.onBackPressed(); // routes -> stops
        assertEquals("Loteria", text(a, R.id.tv_search_result_title));
        assertEquals(List.of("Loteria", "Metro Loteria"), rows(list));
        tap(a, list, 0);
        // The star is selected from the server's bookmark flag after the stop is opened again.
        assertTrue(star.isSelected());
        click(a, R.id.ibtn_search_result_bookmark);
        assertFalse(star.isSelected());
        assertEquals("N", ask("getStopList.bis?keyword=Loteria&sessionKey=" + key).getJSONArray("list").getJSONObject(0).getString("isBookmark"));

        EditText input = a.findViewById(R.id.et_main_search);
        input.setText("nowhere");
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT); // comes with no key event: not a search
        // Checked without waiting: the overlay never showed, so no request was sent.
        assertEquals(View.GONE, a.findViewById(R.id.fl_progress).getVisibility());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        done(a);
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        // An empty result only shows the toast and leaves the previous routes in the list.
        assertEquals(List.of("Via Espana", "Cinta Costera", "Transistmica", "Tumba Muerto"), rows(list));

        // With the session cleared, the star has no key to send, so the app opens the login
        // screen.
        SessionStore.getInstance().clearSession(a);
        click(a, R.id.ibtn_search_result_bookmark);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
