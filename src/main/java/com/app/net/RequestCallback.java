/*
 * Adapts Volley's success and error callbacks to one ResponseListener.deliver call, which gets the
 * JSON or the error together with the params stored here. On failure the optional error listener
 * runs first; without one, the failure is logged with the stored URL.
 */
package com.app.net;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public class RequestCallback implements Response.ErrorListener, Response.Listener<JSONObject> {

    private static final String TAG = RequestCallback.class.getSimpleName();

    private String url;
    private ResponseListener listener;
    /**
     * Null means failures are logged but not shown.
     */
    private Response.ErrorListener errorListener;

    private Map<String, String> params;

    public RequestCallback(ResponseListener listener) {
        this.listener = listener;
        this.errorListener = new ToastErrorListener();
    }

    public RequestCallback(ResponseListener listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (errorListener != null) errorListener.onErrorResponse(error);
        else Log.e(TAG, "FAIL url:" + this.url, error);
        // The listener is still told of a failure, with a null response, after the error listener
        // or the log has run.
        if (listener != null)
            listener.deliver(null, params, error);
    }

    public void setUrl(String url) {
        this.url = url;
        // Only a ToastErrorListener gets the URL, so that its log line names the failing address.
        if(errorListener instanceof ToastErrorListener){
            ((ToastErrorListener)errorListener).setUrl(url);
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (listener != null)
            listener.deliver(response, params, null);
    }

}
