// Stand-in for the Facebook SDK's CallbackManager: turns the login activity's result into a token and a callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB;
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager a() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    // The result carries the user's "id" and "email" extras when the login went through.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
            b_2 token = new b_2(data.getStringExtra("id"), data.getStringExtra("email"));
            b_2.a(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("login failed, result " + resultCode));
        }
        return true;
    }
}
