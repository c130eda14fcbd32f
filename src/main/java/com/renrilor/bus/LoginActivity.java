/*
 * Lets the user sign in with Facebook, Google, or the email login and sign-up screens. Google
 * results come back through onActivityResult and handleSignInResult into loginWithServer, which
 * posts the credentials to the login URL, while Facebook results go through callbackManager to
 * FacebookLoginCallback. When the login answers code 5, onFinished sends the same credentials to
 * the join URL, and a successful reply to either saves the login with its session key and closes
 * with RESULT_OK. The busy flag, set in loginWithServer and cleared when no sign-up follows, keeps
 * clicks and new logins out while a request runs.
 */
package com.renrilor.bus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import org.json.JSONObject;

//Activity for Login
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
                                                        ResultCallback<String>{

    private FrameLayout progressLayout;
    private LoginButton facebookButton;

    /**
     * Must receive every activity result, which onActivityResult forwards first, for the Facebook
     * login button to report to its callback.
     */
    CallbackManager              callbackManager;
    private GoogleSignInClient googleClient;

    private ApiRequestTask    apiTask;

    String                       TAG = "---Auth log---";

    /**
     * Kept from loginWithServer so the sign-up in onFinished and the saved login reuse the same
     * values.
     */
    private String               loginId;
    private String               password;
    private String               loginType;

    /**
     * state tells onSuccess whether a reply answers a login or a sign-up; only a login reply with
     * code 5 leads to a sign-up.
     */
    private int                  STATE_LOGIN = 1;
    private int                  STATE_REGISTER = 2;
    private int                  state = STATE_LOGIN;

    /**
     * Set by a code 5 login reply and consumed by onFinished, which then sends the sign-up.
     */
    private boolean              signupRequired = false;
    private long                 lastClickTime = 0;
    private boolean              busy = false;

    /**
     * On success passes account.c() as the login id, the account id as the password and G as the
     * type; on an ApiException only its code is logged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {  //handle result of google sign in
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String accountId = account.getId();

            Log.w(TAG, "user:" + account.c() + " id:" + accountId);
            loginWithServer(account.c(), accountId, "G");

        } catch (ApiException e) {

            Log.w(TAG, "signInResult:failed code=" + e.a());
        }
    }

    /**
     * Always returns true, and onCreate ignores the result; with an earlier signed-in account it
     * calls googleClient.j().a with a SignOutCompleteListener, with none it does nothing.
     */
    private boolean handleSignedInAccount(GoogleSignInAccount account) {
        boolean ret = true;

        if (account != null) {
            Log.w(TAG, "user:" + account.c());
            googleClient.j().a(this, new SignOutCompleteListener(this));
        }

        return ret;
    }

    /**
     * Ignored while busy. It shows the progress layer, stores the credentials and resets state to
     * login, so a code 5 reply can lead to a sign-up even when the previous request was one.
     */
    final void loginWithServer(String loginId, String password, String loginType) { //request login with server

        if(busy == true)   return;

        this.cancelRequest();
        busy = true;
        progressLayout.setVisibility(View.VISIBLE);

        this.loginId = loginId;
        this.password = password;
        this.loginType = loginType;

        state = STATE_LOGIN;

        apiTask = new ApiRequestTask(this, 1, 2);
        apiTask.setLoginParams(this.loginId, this.password, this.loginType);
        apiTask.execute(ApiRequestTask.loginUrl());
    }

    private void startGoogleSignIn() {  //start google sign in

        Intent signInIntent = googleClient.i();
        // Request code 3 is the one onActivityResult reads as a Google result.
        startActivityForResult(signInIntent, 3);
    }

    @Override
    public void onFailure(String errorMessage) { //when request failed

        progressLayout.setVisibility(View.GONE);

        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String jsonString, String requestUrl, String postParams) {   //when success to get json results from server
        try {

            JSONObject json = new JSONObject(jsonString);
            JSONObject resObj = json.getJSONObject("result");

            int code = Integer.parseInt(resObj.getString("code"));
            String msg = resObj.getString("message");

            // A code 5 reply to a login only marks the sign-up; any other positive code, including
            // a failed sign-up, clears the stored session and shows the message. A code of zero or
            // below saves the credentials with the new session key and closes with RESULT_OK.
            if(code > 0) {

                if(state == STATE_LOGIN && code == 5)   //login failed with code 5: register the account next
                    signupRequired = true;
                else {
                    SessionStore.getInstance().clearSession(this);  //logout current account
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            } else {

                JSONObject bodyObj = json.getJSONObject("body");
                String sessionKey = bodyObj.getString("sessionKey");

                SessionStore.getInstance().saveLogin(this, loginId, password, loginType, sessionKey);

                setResult(RESULT_OK);
                finish();
            }
        } catch(Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {  //when finish request of main function

        if(signupRequired == true) {    //register the account with the same login data

            signupRequired = false;

            // busy stays set and the progress layer stays up through the sign-up, whose reply
            // comes back through onSuccess with state set to register.
            state = STATE_REGISTER;
            apiTask = new ApiRequestTask(this, 1, 2);
            apiTask.setLoginParams(loginId, password, loginType);
            apiTask.execute(ApiRequestTask.joinMemberUrl());
        } else {

            busy = false;
            this.cancelRequest();
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void cancelRequest() {   //cancel sign-in request

        if(apiTask != null)
            apiTask.cancel(true);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // Forwarded first so a Facebook result reaches FacebookLoginCallback before any request
        // code is checked.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
        super.onActivityResult(requestCode, responseCode, intent);

        // Codes 1 and 2 are the email sign-up and login screens; only RESULT_OK from them is
        // passed on, followed by onBackPressed. Code 3 goes to the Google handling, and any other
        // code ends here.
        switch(requestCode) {

            case 1: //Email sign-up
            {

                if(responseCode != RESULT_OK)
                    return;
                break;
            }

            case 2: //Email login
            {

                if(responseCode != RESULT_OK)
                    return;
                break;
            }

            case 3: //Google login
            {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                handleSignInResult(task);

                return;
            }

            default:
                return;
        }

        setResult(RESULT_OK);
        onBackPressed();
    }   //when app get sign-in result

    @Override
    public void onClick(View v) {

        Intent intent;

        // Clicks within 300 ms of the last accepted one, and all clicks while a server request
        // runs, are ignored.
        if(System.currentTimeMillis() - lastClickTime < 300)
            return;
        lastClickTime = System.currentTimeMillis();

        if(busy == true)
            return;

        int activityId;

        switch(v.getId()) {

            case R.id.btn_login_close:  //close button

                finish();
                break;

            case R.id.ll_btn_login_facebook:    //Facebook sign-in via Facebook lib

                // The hidden LoginButton is clicked only when com.facebook.b_2.c() returns null;
                // otherwise the click does nothing.
                if(com.facebook.b_2.c() == null)
                    facebookButton.performClick();
                break;

            case R.id.ll_btn_login_google:  //Google sign-in

                startGoogleSignIn();
                break;

            case R.id.ll_btn_login_email:   //Email sign-in

                // Request codes 2 and 1 match the cases in onActivityResult.
                activityId = 2;
                intent = new Intent(this, EmailLoginActivity.class);
                startActivityForResult(intent, activityId);
                break;

            case R.id.ll_btn_login_join:    //Email Sign-up

                activityId = 1;
                intent = new Intent(this, EmailJoinActivity.class);
                startActivityForResult(intent, activityId);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        progressLayout = (FrameLayout) findViewById(R.id.fl_progress);

        LinearLayout emailButton = (LinearLayout) findViewById(R.id.ll_btn_login_email);
        LinearLayout facebookButton = (LinearLayout) findViewById(R.id.ll_btn_login_facebook);
        LinearLayout googleButton = (LinearLayout) findViewById(R.id.ll_btn_login_google);
        LinearLayout joinButton = (LinearLayout) findViewById(R.id.ll_btn_login_join);
        Button closeButton = (Button) findViewById(R.id.btn_login_close);

        emailButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.f)
                .a("YOUR_SERVER_CLIENT_ID")
                .b()
                .a();

        googleClient = GoogleSignIn.getClient(this, gso);

        handleSignedInAccount(GoogleSignIn.getLastSignedInAccount(this));

        // Created before the LoginButton registers FacebookLoginCallback with it.
        callbackManager = CallbackManager.Factory.a();

        com.facebook.b_2 cToken = com.facebook.b_2.c();
        if (cToken != null)
            com.facebook.login.J.a().b();

        this.facebookButton = (LoginButton) findViewById(R.id.login_button);
        // Asks for the email permission, the same field FacebookLoginCallback requests.
        this.facebookButton.setReadPermissions("email");

        this.facebookButton.registerCallback(callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }
}
