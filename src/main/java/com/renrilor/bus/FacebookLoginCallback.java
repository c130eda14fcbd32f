/*
 * Receives the outcome of the Facebook login started from the login screen. On success it builds a
 * graph request from the login result, asks for the email field only and runs it with a
 * FacebookUserCallback that holds this callback; a cancel or an error is only logged.
 */
package com.renrilor.bus;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    /**
     * Set once in the constructor and never replaced.
     */
    final LoginActivity activity;

    FacebookLoginCallback(LoginActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {   //when login success via facebook lib

        GraphRequest request = GraphRequest.a(
                loginResult.a(),
                new FacebookUserCallback(this)
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.c();
    }

    @Override
    public void onCancel() {     //when login cancelled via facebook lib

        Log.e("", "");
    }

    @Override
    public void onError(FacebookException exception) {  //when login error by facebook lib

        Log.e("onError", exception.getMessage());
    }
}
