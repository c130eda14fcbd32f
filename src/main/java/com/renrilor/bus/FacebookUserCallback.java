/*
 * Graph request callback that turns the returned user object into a server login. It reads email,
 * takes uid from com.facebook.b_2.c().k(), logs the uid and calls loginWithServer with type "F".
 */
package com.renrilor.bus;

import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

class FacebookUserCallback implements GraphRequest.GraphJSONObjectCallback {
    final FacebookLoginCallback loginCallback;
    FacebookUserCallback(FacebookLoginCallback loginCallback){
        this.loginCallback = loginCallback;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        try {
            // A missing email key or a null object throws; the exception is only printed and no
            // login happens.
            String email = object.getString("email");
            String uid = com.facebook.b_2.c().k();
            Log.w(this.loginCallback.activity.TAG, "facebook user:" + uid);
            this.loginCallback.activity.loginWithServer(email, uid, "F");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
