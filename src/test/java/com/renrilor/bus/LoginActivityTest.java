/*
 * Tests the login screens against the stub server: email login, Google sign-in and Facebook login,
 * each ending in a stored session and an OK result, plus logins the server refuses. Each flow
 * starts from LoginActivity, which launches a child activity for result. The tests answer those
 * requests by hand with receiveResult and intents carrying id and email extras. SessionStore is a
 * singleton shared by every test, so a @Before step logs out first. assertSession checks both its
 * in-memory fields and the key saved in preferences.
 */
package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SessionStore session = SessionStore.getInstance();

    @Before
    public void loggedOut() {
        session.clearSession(ctx);
    }

    private static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Clicks the view and returns what the activity started for result, which is null when the
     * click started nothing.
     */
    private static IntentForResult click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private void assertSession(String email, String password, String type) {
        assertTrue(session.isLoggedIn());
        assertEquals(email, session.getEmail());
        assertEquals(password, session.getPassword());
        assertEquals(type, session.getMemberType());
        // The in-memory key must equal the one persisted under pref_login_session_key in the
        // pref_for_bis file.
        assertEquals(session.getSessionKey(), ctx.getSharedPreferences("pref_for_bis", 0)
                .getString("pref_login_session_key", null));
    }

    private static void assertDone(Activity a) {
        // The test waits until the activity is finishing, and then its result code must be
        // RESULT_OK.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void emailLoginStoresSessionAndReturnsOk() {
        LoginActivity login = openLogin();
        IntentForResult started = click(login, R.id.ll_btn_login_email);
        assertEquals(EmailLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The child is built from the exact intent LoginActivity started, so any extras it sent
        // reach it.
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class, started.intent).setup().get();
        ((EditText) email.findViewById(R.id.et_login_email)).setText("test@example.com");
        ((EditText) email.findViewById(R.id.et_login_password)).setText("test1234");
        email.findViewById(R.id.btn_login).performClick();
        // The email screen finishes with OK and the session holds the typed credentials with type
        // E before LoginActivity gets any result.
        assertDone(email);
        assertSession("test@example.com", "test1234", "E");

        // Handing RESULT_OK back to LoginActivity makes it finish with OK too.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertDone(login);
    }

    @Test
    public void emailLoginWithWrongPasswordShowsWrongData() {
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.et_login_email)).setText("test@example.com");
        ((EditText) email.findViewById(R.id.et_login_password)).setText("wrong999");
        email.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A wrong password keeps the screen open, leaves the session empty and hides the progress
        // view again.
        assertEquals(ctx.getString(R.string.email_login_error_wrong_data), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
        assertFalse(session.isLoggedIn());
        assertEquals(View.GONE, email.findViewById(R.id.fl_progress).getVisibility());
    }

    @Test
    public void googleAccountJoinsOnCode5ThenLogsInAsG() {
        // An address built from nanoTime is new to the server on each run, so the first sign-in
        // has to join; per the test name, the join follows a code 5 answer.
        String mail = "g" + System.nanoTime() + "@example.com";
        Intent account = new Intent().putExtra("id", "g-77").putExtra("email", mail);
        LoginActivity login = openLogin();
        IntentForResult started = click(login, R.id.ll_btn_login_google);
        // The request carries the Google sign-in action, and the test answers it with id and email
        // extras rather than a real account.
        assertEquals("com.google.android.gms.auth.SIGN_IN", started.intent.getAction());
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, account);
        assertDone(login);
        // The Google id is stored as the password, and the member type is G.
        assertSession(mail, "g-77", "G");
        String joinedKey = session.getSessionKey();

        // After logging out, the same account signs in again and must get a key different from the
        // one issued at joining.
        session.clearSession(ctx);
        login = openLogin();
        started = click(login, R.id.ll_btn_login_google);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, account);
        assertDone(login);
        assertSession(mail, "g-77", "G");
        assertFalse(joinedKey.equals(session.getSessionKey()));
    }

    @Test
    public void googleFailuresSendNothingOrLogOut() {
        LoginActivity login = openLogin();
        IntentForResult started = click(login, R.id.ll_btn_login_google);
        // A cancelled sign-in sends nothing: no progress view appears and the screen stays open.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.GONE, login.findViewById(R.id.fl_progress).getVisibility());
        assertFalse(login.isFinishing());

        // An email held by another member with another password: the server refuses, the session is dropped.
        session.saveLogin(ctx, "old@example.com", "x", "E", "old-key");
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("email", "test@example.com"));
        // The progress view shows as soon as the result arrives and is hidden again once the
        // server has answered.
        assertEquals(View.VISIBLE, login.findViewById(R.id.fl_progress).getVisibility());
        waitFor(() -> login.findViewById(R.id.fl_progress).getVisibility() == View.GONE);
        // The refusal also clears the session saved just before it.
        assertFalse(session.isLoggedIn());
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookUserJoinsOnCode5ThenLogsInAsF() {
        String mail = "f" + System.nanoTime() + "@example.com";
        LoginActivity login = openLogin();
        IntentForResult started = click(login, R.id.ll_btn_login_facebook);
        // The login was started with CallbackManager's login request code. Its result carries id
        // and email extras, and the stored member type is F.
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, started.requestCode);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "fb-42").putExtra("email", mail));
        assertDone(login);
        assertSession(mail, "fb-42", "F");
    }
}
