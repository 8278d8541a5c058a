/*
 * Callback for one request's outcome: JSON on success or the error on failure, plus the params.
 */
package com.app.net;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public interface ResponseListener {

    void deliver(JSONObject response, Map<String, String> params, VolleyError error);

}
