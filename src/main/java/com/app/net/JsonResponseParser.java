/*
 * Turns a decoded JSON body into a Volley result: a body whose "success" flag is false or absent
 * becomes a ServerMessageError, and any other body succeeds with cache headers parsed from the raw
 * response.
 */
package com.app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser<JSONObject> {

    @Override
    public Response<JSONObject> parseResponse(JSONObject response, NetworkResponse encodedData) {
        if (!response.optBoolean("success"))
            return Response.error(new ServerMessageError(response, encodedData));
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(encodedData));
    }

}
