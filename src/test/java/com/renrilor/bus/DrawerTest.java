/*
 * Covers MainActivity's navigation drawer: each entry opening its page, back returning to the map,
 * logged-out entries sending the user to login, the header after a login result, logout, and an
 * entry that starts an outside view intent. open sleeps past the 300 ms click guard, opens the
 * drawer with its button, taps the entry and asserts the drawer closed again, and title reads the
 * title bar. Each test sets SessionStore before building the activity, because the header and the
 * login and logout entries follow it when the activity is created.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestSupport {
    /** Opens the drawer with its button and taps the entry, as a person would. */
    static void open(Activity main, int entry) throws InterruptedException {
        Thread.sleep(310);
        main.findViewById(R.id.ibtn_drawer_menu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fm_navigation_drawer).getVisibility());
        main.findViewById(entry).performClick();
        // The condition is already true, so this just runs the main looper once to let the page
        // switch finish.
        waitFor(() -> true);
        assertEquals(View.GONE, main.findViewById(R.id.fm_navigation_drawer).getVisibility());
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.tv_title_bar_title)).getText().toString();
    }

    @Test
    public void entriesOpenTheirPagesAndBackReturnsToTheMap() throws Exception {
        SessionStore.getInstance().clearSession(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertEquals("Bus map", title(main));
        assertNotNull(main.findViewById(R.id.fm_main_map));
        // Each row holds a drawer entry, the title string it must show, and a view found only on
        // that page.
        int[][] pages = {{R.id.ll_btn_navi_03, R.string.main_title_bus_info, R.id.ll_btn_main_search},
                {R.id.ll_btn_navi_04, R.string.main_title_bus_location, R.id.ll_btn_main_search},
                {R.id.ll_btn_navi_05, R.string.main_title_search_path, R.id.fm_path_map},
                {R.id.ll_btn_navi_07, R.string.main_title_notice, R.id.lv_notice_list}};
        for (int[] page : pages) {
            open(main, page[0]);
            assertEquals(main.getString(page[1]), title(main));
            assertNotNull(main.findViewById(page[2]));
            // The map view is gone, so a page replaces the map instead of stacking over it.
            assertNull(main.findViewById(R.id.fm_main_map));
            main.onBackPressed();
            waitFor(() -> true);
            assertEquals("Bus map", title(main));
            assertNotNull(main.findViewById(R.id.fm_main_map));
        }
        // From page to page, back still returns to the map, not to the page before.
        open(main, R.id.ll_btn_navi_03);
        // Going from page to page, then back once, must land on the map.
        open(main, R.id.ll_btn_navi_07);
        // Back with the drawer open only closes the drawer.
        main.findViewById(R.id.ibtn_drawer_menu).performClick();
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.fm_navigation_drawer).getVisibility());
        assertEquals("Notices", title(main));
        main.onBackPressed();
        waitFor(() -> true);
        assertEquals("Bus map", title(main));
        assertNotNull(main.findViewById(R.id.fm_main_map));
        // The bus info page's search button is gone, so that page was removed rather than left
        // behind the notices.
        assertNull(main.findViewById(R.id.ll_btn_main_search));

        open(main, R.id.ll_btn_navi_06);
        // This entry starts an ACTION_VIEW intent for a web address instead of opening a page
        // inside the app.
        Intent waze = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
        assertEquals("https://waze.com/ul", waze.getDataString());
    }

    @Test
    public void loggedOutBookmarksAndLoginOpenLoginAndALoginShowsTheEmail() throws Exception {
        SessionStore.getInstance().clearSession(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView drawerTitle = main.findViewById(R.id.tv_drawer_title);
        assertEquals("Bus Info", drawerTitle.getText().toString());
        // Logged out, the logout entry is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ll_btn_navi_09).getVisibility());

        open(main, R.id.ll_btn_navi_08);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The title stays on the map, so the bookmark entry does not switch pages when no one is
        // logged in.
        assertEquals("Bus map", title(main));

        open(main, R.id.ll_btn_navi_01);
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The session is saved before RESULT_OK is delivered, because the activity reads
        // SessionStore when the result arrives to redraw the header and swap the login entry for
        // logout.
        SessionStore.getInstance().saveLogin(main, "test@example.com", "test1234", "E", "key");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("test@example.com", drawerTitle.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.ll_btn_navi_01).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_btn_navi_09).getVisibility());
    }

    @Test
    public void logoutClearsTheSessionAndRestartsLoggedOut() throws Exception {
        SessionStore.getInstance().saveLogin(RuntimeEnvironment.getApplication(), "test@example.com", "test1234", "E", "key");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("test@example.com", ((TextView) main.findViewById(R.id.tv_drawer_title)).getText().toString());

        open(main, R.id.ll_btn_navi_09);
        Intent restart = nextStarted(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking checks only CLEAR_TOP, so other flags on the restart intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertFalse(SessionStore.getInstance().isLoggedIn());
        // Reloading from storage and still being logged out shows logout cleared the saved
        // session, not only the one in memory.
        SessionStore.getInstance().loadSession(main);
        assertFalse(SessionStore.getInstance().isLoggedIn());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Bus Info", ((TextView) again.findViewById(R.id.tv_drawer_title)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.ll_btn_navi_09).getVisibility());
        assertEquals("Bus map", title(again));
    }
}
