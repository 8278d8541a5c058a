/*
 * Handles a failed request by showing a short toast chosen by the error's type, then logging it.
 * The instanceof checks run in order and the first match wins; NoConnectionError is tested before
 * NetworkError, its parent type, so it gets its own text. Server errors add the response body to
 * the log, auth failures also open NetworkHelper.loginIntent when one is set, and
 * ServerMessageError shows the server's own message. Toasts use NetworkHelper.context, so
 * NetworkHelper.init must run first.
 */
package com.app.net;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ToastErrorListener implements Response.ErrorListener {

    private static final String TAG = ToastErrorListener.class.getSimpleName();

    private String url;
    private boolean silent;

    private void showToast(String message) {
        if (!silent) Toast.makeText(NetworkHelper.context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String message;
        // With a URL set, the log names the failing URL instead of the error; toString, since
        // many errors carry no message and Log refuses a null one.
        if (this.url == null)
            message = error.toString();
        else
            message = "FAIL URL:" + this.url;
        if (error instanceof NoConnectionError) {
            showToast("网络连接失败！");
        } else if (error instanceof TimeoutError) {
            showToast("网络连接超时！");
        } else if (error instanceof NetworkError) {
            showToast("网络连接错误！");
        } else if (error instanceof ServerError) {
            showToast("服务器错误，请稍后再试");
            if (error.networkResponse != null) {
                byte[] data = error.networkResponse.data;
                // The raw body is decoded with the platform default charset and appended on a new
                // line under the URL or error text.
                if (data != null && data.length > 0) message = String.format("%s\n%s", message, new String(data));
            }
        } else if (error instanceof AuthFailureError) {
            showToast("登录授权失效，请重新登录");
            // The login screen opens only when an intent has been configured; otherwise only the
            // toast shows.
            if (NetworkHelper.loginIntent != null) {
                NetworkHelper.context.startActivity(NetworkHelper.loginIntent);
            }
        } else if (error instanceof ParseError) {
            showToast("数据解析错误！");
        } else if (error instanceof ServerMessageError) {
            // Shows the server's msg text; an error type not matched above gets no toast but is
            // still logged.
            showToast(((ServerMessageError) error).message);
        }
        // Every error is logged, whichever branch ran.
        Log.e(TAG, message);
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
