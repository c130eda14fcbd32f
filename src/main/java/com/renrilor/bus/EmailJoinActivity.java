/*
 * Sign-up screen for an email account. onClick checks the typed email, password and repeat, and
 * only when all three pass does requestJoin start an ApiRequestTask with join params and type "E"
 * while the progress overlay shows. The task reports back through this activity's ResultCallback
 * methods. onSuccess reads the JSON reply and, on a result code of zero or below, saves the
 * session through SessionStore and closes with RESULT_OK. onFailure shows a toast, and onFinished
 * clears the requesting flag that blocks further clicks and requests.
 */
package com.renrilor.bus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import org.json.JSONObject;

public class EmailJoinActivity extends AppCompatActivity implements View.OnClickListener, ResultCallback<String> {

    private EditText emailInput;
    private EditText passwordInput;
    private EditText passwordRepeatInput;

    private FrameLayout progressLayout;


    //Request //////////////////////////////////////////////////////////////////
    private boolean requesting = false;
    /**
     * The running task, or the last one that ran. requestJoin replaces it and cancelRequest acts
     * on it.
     */
    private ApiRequestTask requestTask;
    private String email, password;
    /**
     * Ignored while requesting is set. The email and password are kept so onSuccess can save them
     * together with the session key.
     */
    private void requestJoin(String email, String pw){
        if (!this.requesting) {
            // Any earlier task is cancelled before its reference is overwritten.
            this.cancelRequest();
            this.requesting = true;
            this.progressLayout.setVisibility(View.VISIBLE);
            this.email = email;
            this.password = pw;
            this.requestTask = new ApiRequestTask(this, 1, 2);
            this.requestTask.setJoinParams(this.email, this.password, "E");
            // The reply to the join URL comes back through this activity's ResultCallback methods.
            this.requestTask.execute(ApiRequestTask.joinMemberUrl());
        }
    }

    @Override
    public void onFailure(String msg) {
        this.progressLayout.setVisibility(View.GONE);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String res, String requestUrl, String postParams) {
        try {
            // A reply without result, code, message or body.sessionKey, or with a non-numeric
            // code, throws here and is only printed, so the user sees no message and the screen
            // stays open.
            JSONObject jRes = new JSONObject(res);
            JSONObject jResult = jRes.getJSONObject("result");
            String code = jResult.getString("code");
            String message = jResult.getString("message");
            // Any positive code is a failure. Code 3 shows the duplicate-email text and every
            // other positive code, such as 1, shows the wrong-data text; the server's message is
            // not displayed.
            if (Integer.parseInt(code) > 0) {
                if (Integer.parseInt(code) == 3) {
                    Toast.makeText(
                            this,
                            getString(R.string.email_join_email_duplicate_error),
                            Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(
                            this,
                            getString(R.string.email_login_error_wrong_data),
                            Toast.LENGTH_LONG).show();
                }
            }else{
                // On success the session key is saved with type "E" and the email and password
                // that requestJoin kept.
                String sessionKey = jRes.getJSONObject("body").getString("sessionKey");
                SessionStore.getInstance().saveLogin(this, this.email, this.password, "E", sessionKey);

                // The result is set before onBackPressed closes the screen, so the caller receives
                // RESULT_OK.
                this.setResult(RESULT_OK);
                this.onBackPressed();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        // requesting is cleared only here, so another join can start only after onFinished.
        this.requesting = false;
        this.cancelRequest();
        this.progressLayout.setVisibility(View.GONE);
    }

    @Override
    public NetworkInfo getNetworkInfo(){
        // Null when the device has no active network.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public void cancelRequest(){
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        // Taps less than 300 ms apart count once: after a tap at 2000, a tap at 2200 is dropped
        // and a tap at 2300 is handled.
        if ((System.currentTimeMillis() - this.lastClickTime) < 300){
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        // While a join request runs, no button acts, the close button included.
        if (this.requesting) return;

        switch (view.getId()){
            case R.id.btn_close:
                this.onBackPressed();
                return;
            case R.id.btn_join:
                String email = this.emailInput.getText().toString();
                String password = this.passwordInput.getText().toString();
                String passwordRepeat = this.passwordRepeatInput.getText().toString();
                // The checks run in order and only the first failure is reported; -1 means every
                // check passed.
                int errorMsgId = -1;
                if (!SessionStore.isValidEmail(email)){
                    errorMsgId = R.string.email_join_email_type_error;
                }else if (password.length() < 8 || password.length() > 16 || !SessionStore.isValidPassword(password)){
                    errorMsgId = R.string.email_join_password_01_type_error;
                }else if (!password.equals(passwordRepeat)){
                    errorMsgId = R.string.email_join_password_02_type_error;
                }
                if (errorMsgId > -1){
                    Toast.makeText(this, getString(errorMsgId), Toast.LENGTH_LONG).show();
                }else{
                    this.requestJoin(email, password);
                }
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_email_join);

        this.emailInput = (EditText)this.findViewById(R.id.et_join_email);
        this.passwordInput = (EditText)this.findViewById(R.id.et_join_password);
        this.passwordRepeatInput = (EditText)this.findViewById(R.id.et_join_password_repeat);
        Button btnClose = (Button) this.findViewById(R.id.btn_close);
        Button btnJoin = (Button) this.findViewById(R.id.btn_join);

        btnClose.setOnClickListener(this);
        btnJoin.setOnClickListener(this);

        this.progressLayout = (FrameLayout)this.findViewById(R.id.fl_progress);


    }
}
