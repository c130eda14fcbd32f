// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the access token.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final b_2 token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(b_2 token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest a(b_2 token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    // Runs the request: the user's id, plus the email when the "fields" parameter asks for it.
    public void c() {
        JSONObject me = null;
        if (token != null) {
            try {
                me = new JSONObject().put("id", token.k());
                String fields = "," + parameters.getString("fields", "") + ",";
                if (fields.contains(",email,") && token.email != null) me.put("email", token.email);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        callback.onCompleted(me, new GraphResponse(me));
    }
}
