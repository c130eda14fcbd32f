/*
 * Login screen for an email account. A tap on the login button hands the typed email and password
 * to requestLogin, which shows the progress overlay and starts an ApiRequestTask with login params
 * and type "E". Through ResultCallback, onSuccess stores the returned session key with the
 * credentials in SessionStore and closes with RESULT_OK, while any positive result code gives one
 * generic error toast. onFinished clears the requesting flag that blocks clicks and new requests.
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

public class EmailLoginActivity extends AppCompatActivity implements View.OnClickListener, ResultCallback<String> {

    private EditText emailInput;
    private EditText passwordInput;

    private FrameLayout progressLayout;


    //Request //////////////////////////////////////////////////////////////////
    private boolean requesting = false;
    /**
     * The running task, or the last one that ran. requestLogin replaces it and cancelRequest
     * cancels it.
     */
    private ApiRequestTask requestTask;
    private String email, password;
    /**
     * Ignored while requesting is set. The credentials are kept so onSuccess can save them together
     * with the session key.
     */
    private void requestLogin(String email, String pw){
        if (!this.requesting) {
            // Any earlier task is cancelled before its reference is replaced.
            this.cancelRequest();
            this.requesting = true;
            this.progressLayout.setVisibility(View.VISIBLE);
            this.email = email;
            this.password = pw;
            this.requestTask = new ApiRequestTask(this, 1, 2);
            this.requestTask.setLoginParams(this.email, this.password, "E");
            this.requestTask.execute(ApiRequestTask.loginUrl());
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
            // Missing keys or a non-numeric code throw and are only printed, so the user gets no
            // feedback and stays on this screen.
            JSONObject jRes = new JSONObject(res);
            JSONObject jResult = jRes.getJSONObject("result");
            String code = jResult.getString("code");
            String message = jResult.getString("message");
            // Every positive code shows the same wrong-data text, whatever its value; a code of
            // zero or below counts as success.
            if (Integer.parseInt(code) > 0) {
                Toast.makeText(
                        this,
                        getString(R.string.email_login_error_wrong_data),
                        Toast.LENGTH_LONG).show();
            }else{
                // The session key from body is stored together with the email and password that
                // requestLogin kept.
                String sessionKey = jRes.getJSONObject("body").getString("sessionKey");
                SessionStore.getInstance().saveLogin(this, this.email, this.password, "E", sessionKey);

                // RESULT_OK is set before the screen closes, so the caller sees the login.
                this.setResult(RESULT_OK);
                this.onBackPressed();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        // requesting is cleared only here, so another login can start only after onFinished.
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
        // 300 ms debounce: after a tap at 300, a tap at 500 is dropped.
        if ((System.currentTimeMillis() - this.lastClickTime) < 300){
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        // No button acts while a login request runs, the close button included.
        if (this.requesting) return;
        switch (view.getId()){
            case R.id.btn_close:
                this.onBackPressed();
                return;
            case R.id.btn_login:
                // The fields are sent exactly as typed, with no local format or length checks,
                // unlike the join screen.
                String email = this.emailInput.getText().toString();
                String password = this.passwordInput.getText().toString();
                this.requestLogin(email, password);
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_email_login);

        this.emailInput = (EditText)this.findViewById(R.id.et_login_email);
        this.passwordInput = (EditText)this.findViewById(R.id.et_login_password);
        Button btnClose = (Button)this.findViewById(R.id.btn_close);
        Button btnLogin = (Button)this.findViewById(R.id.btn_login);

        btnClose.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        this.progressLayout = (FrameLayout)this.findViewById(R.id.fl_progress);
    }
}
