/*
 * Runs LauncherActivity under Robolectric against the stub server and checks where it leads. With
 * no session and an outdated stored stop list version, it replaces the local stop table and stores
 * arrival settings in preferences, then starts LoginActivity, and opens MainActivity once the
 * login result is OK. With a session and a current version, it goes straight to MainActivity and
 * leaves the table alone. An update flag on the stub server makes it show a dialog whose OK button
 * opens a store page. SessionStore is a shared singleton, so each test sets its state first.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.bis.database.DatabaseHelper;
import com.renrilor.bis.database.DatabaseManager;
import com.renrilor.bis.database.StopDataV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends AppTestSupport {
    @Test
    public void startsAndShowsItsLayout() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The title is the first child of the layout's root view, which is itself the first child
        // of android.R.id.content.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(controller.get().getString(R.string.app_name), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    /** A stop the server doesn't know, put in the local DB before the start. */
    private static DatabaseHelper seedStaleStop(Context ctx) {
        // The manager is initialized before its instance is asked for, and the returned helper is
        // what the tests later query to see whether the launcher replaced the table.
        DatabaseManager.initialize(ctx);
        DatabaseHelper db = DatabaseManager.getInstance().getHelper();
        StopDataV1 stale = new StopDataV1();
        stale.setCode("9999");
        stale.setName("Old stop");
        db.addStop(stale);
        return db;
    }

    @Test
    public void loggedOutWithOldStopDbReloadsItThenLogsInThenOpensMain() {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionStore.getInstance().clearSession(ctx);
        // Version 2 is older than the 3 the launcher ends up storing, so the seeded table counts
        // as outdated.
        SessionStore.getInstance().saveStopListVersion(ctx, "2");
        DatabaseHelper db = seedStaleStop(ctx);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent login = nextStarted(launcher);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The seeded stop 9999 is gone and exactly 28 stops remain, so the reload replaced the
        // rows rather than adding to them.
        assertEquals(28, db.getAllStops().size());
        assertNull(db.findByStopCode("9999"));
        assertEquals("Albrook Terminal", db.findByStopCode("1001").getName());
        // The file name and keys must match what the app writes; both ints default to 0 here, so a
        // missing value fails the check.
        SharedPreferences prefs = ctx.getSharedPreferences("pref_for_bis", 0);
        assertEquals("3", prefs.getString("pref_stop_list_version", null));
        assertEquals(600, prefs.getInt("pref_arrive_max_sec", 0));
        assertEquals(30, prefs.getInt("pref_arrive_refresh_sec", 0));

        // Handing RESULT_OK back as the login result is what moves the launcher on to MainActivity
        // and finishes it.
        shadowOf(launcher).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void loggedInWithCurrentStopDbOpensMainAndKeepsTheDb() {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionStore.getInstance().saveLogin(ctx, "test@example.com", "test1234", "E", "k1");
        // Storing version 3, the value the previous test ends with, means no reload, so the seeded
        // stop must survive.
        SessionStore.getInstance().saveStopListVersion(ctx, "3");
        DatabaseHelper db = seedStaleStop(ctx);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("Old stop", db.findByStopCode("9999").getName());
    }

    @Test
    public void updateFlagShowsDialogWhoseOkOpensTheStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionStore.getInstance().clearSession(ctx);
        // StubServer.settings is static and shared by every test in the run, so the flag goes back
        // to N in the finally block even when an assertion fails.
        transit.StubServer.settings.put("update", "Y");
        try {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ctx.getString(R.string.need_version_update), shadowOf(dialog).getMessage().toString());
            // While the dialog waits for an answer, the launcher has started no activity.
            assertNull(shadowOf(launcher).getNextStartedActivity());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            Intent store = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store intent is a VIEW action whose market URI names the package
            // com.renrilor.bus.
            assertEquals("market://details?id=com.renrilor.bus", store.getDataString());
            assertTrue(launcher.isFinishing());
        } finally {
            transit.StubServer.settings.put("update", "N");
        }
    }
}
