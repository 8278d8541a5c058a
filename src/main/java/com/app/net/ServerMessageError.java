/*
 * Error that carries a JSON reply the server marked as failed, and uses its "msg" text as both the
 * exception message and the message field.
 */
package com.app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ServerMessageError extends VolleyError {

    public final String message;
    public final JSONObject json;

    public ServerMessageError(JSONObject json, NetworkResponse encodedData) {
        super(json.optString("msg"));
        this.message = json.optString("msg");
        this.json = json;
    }

}
