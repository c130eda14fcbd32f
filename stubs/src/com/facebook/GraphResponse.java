// Stand-in for the Facebook SDK's GraphResponse: the JSON a graph request answered.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }
}
