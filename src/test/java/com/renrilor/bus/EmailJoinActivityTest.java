/*
 * Tests joining by email: a fresh address joins, ends with RESULT_OK and a stored session, and its
 * credentials then log in; bad input is refused on the device with no request sent, and an address
 * the server already holds is refused by it. The @Before step clears SessionStore so each test
 * starts logged out. join fills the email, password and repeat fields and taps the join button
 * after the 300 ms click guard.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailJoinActivityTest extends AppTestSupport {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        SessionStore.getInstance().clearSession(ctx);
    }

    private static void join(EmailJoinActivity a, String email, String password, String repeat) throws Exception {
        ((EditText) a.findViewById(R.id.et_join_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_join_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_join_password_repeat)).setText(repeat);
        Thread.sleep(310);
        a.findViewById(R.id.btn_join).performClick();
    }

    @Test
    public void newEmailJoinsAndStoresSession() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_btn_login_join).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        EmailJoinActivity join = Robolectric.buildActivity(EmailJoinActivity.class, started.intent).setup().get();
        // nanoTime gives an address the server has not seen, since its state lasts across tests
        // and runs.
        String mail = "new" + System.nanoTime() + "@example.com";
        // The '+' and '&' would change meaning in a query or form string if sent unencoded, so
        // they check that the password travels intact both ways.
        String password = "secret+12&3";
        join(join, mail, password, password);
        // The join screen finishes only after the server's reply has been handled, so waiting for
        // that covers the whole request.
        waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        SessionStore session = SessionStore.getInstance();
        assertTrue(session.isLoggedIn());
        assertEquals(mail, session.getEmail());
        assertEquals(password, session.getPassword());
        assertEquals("E", session.getMemberType());
        // The server holds the password as typed, and the email login sends it so.
        assertTrue(BusInfoTest.ask("login.bis?email=" + mail + "&passwd=" + URLEncoder.encode(password, "UTF-8")).has("sessionKey"));
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.et_login_email)).setText(mail);
        ((EditText) email.findViewById(R.id.et_login_password)).setText(password);
        email.findViewById(R.id.btn_login).performClick();
        waitFor(email::isFinishing);

        // Handing the join result back to LoginActivity makes it finish with RESULT_OK as well.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void badInputSendsNothingAndTakenEmailIsRefused() throws Exception {
        EmailJoinActivity join = Robolectric.buildActivity(EmailJoinActivity.class).setup().get();
        View progress = join.findViewById(R.id.fl_progress);
        // Each row is email, password, repeat and the toast expected; by these rows, 7 or 17
        // characters and a letters-only password all get the password format error, while
        // "secret123" passes.
        String[][] bad = {
                {"not-an-email", "secret123", "secret123", ctx.getString(R.string.email_join_email_type_error)},
                {"a@example.com", "abc1234", "abc1234", ctx.getString(R.string.email_join_password_01_type_error)},
                {"a@example.com", "abcd12345678abcde", "abcd12345678abcde", ctx.getString(R.string.email_join_password_01_type_error)},
                {"a@example.com", "abcdefghij", "abcdefghij", ctx.getString(R.string.email_join_password_01_type_error)},
                {"a@example.com", "secret123", "secret124", ctx.getString(R.string.email_join_password_02_type_error)}};
        for (String[] b : bad) {
            join(join, b[0], b[1], b[2]);
            assertEquals(b[3], ShadowToast.getTextOfLatestToast());
            // The overlay stays GONE, so the check happened before any request.
            assertEquals(View.GONE, progress.getVisibility());
        }

        join(join, "test@example.com", "secret123", "secret123");
        // Checked right after the tap: valid input shows the overlay because a request was sent.
        assertEquals(View.VISIBLE, progress.getVisibility());
        String duplicate = ctx.getString(R.string.email_join_email_duplicate_error);
        // The server's refusal arrives asynchronously, so the test waits for its toast instead of
        // reading it now.
        waitFor(() -> duplicate.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(join.isFinishing());
        assertFalse(SessionStore.getInstance().isLoggedIn());
    }
}
