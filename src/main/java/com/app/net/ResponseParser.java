/*
 * Converts an already decoded body of type T into a Volley Response.
 */
package com.app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public interface ResponseParser<T> {

    Response<T> parseResponse(T response, NetworkResponse encodedData);

}
