/*
 * Static entry point that builds requests, merges the global params and headers into them, and
 * adds them to one shared Volley queue. init must run before any request method, because it sets
 * the context and queue that these methods and ToastErrorListener use. Each request method wraps
 * the caller's ResponseListener in a RequestCallback, builds the request from the merged params,
 * copies the global headers, queues it and returns it. The public static maps and loginIntent are
 * shared state read by every request.
 */
package com.app.net;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkHelper {

    public static Context context;
    public static RequestQueue queue;
    public static Intent loginIntent;

    public static Map<String, String> headers = new LinkedHashMap<>();
    public static Map<String, String> params = new LinkedHashMap<>();

    public static BaseRequest getJson(String url, Map<String, String> requestParams, ResponseListener listener) {
        // A null error listener means failures are only logged by RequestCallback, with no toast.
        RequestCallback callback = new RequestCallback(listener, null);
        BaseRequest request = new BaseRequest(url, mergeParams(requestParams), callback);
        addHeaders(request);
        queue.add(request);
        return request;
    }

    public static BaseRequest postJson(String url, Map<String, String> requestParams, ResponseListener listener) {
        // The one-argument constructor installs a ToastErrorListener, so POST failures show a
        // toast and an auth failure can open the login screen.
        RequestCallback callback = new RequestCallback(listener);
        BaseRequest request = new BaseRequest(Method.POST, url, mergeParams(requestParams), callback);
        addHeaders(request);
        queue.add(request);
        return request;
    }

    public static MultipartRequest uploadImage(String url, Map<String, String> requestParams, String key, File file, String fileName, ResponseListener listener) {
        RequestCallback callback = new RequestCallback(listener, null);
        MultipartRequest request = new MultipartRequest(url, mergeParams(requestParams), callback);
        addHeaders(request);
        if (file != null) {
            // The MIME type comes from the file name's ending, not from the file's content.
            request.addFile(key, imageMimeType(fileName), fileName, file);
        }
        queue.add(request);
        return request;
    }

    public static MultipartRequest uploadVideo(String url, Map<String, String> requestParams, String key, File file, String fileName, ResponseListener listener) {
        RequestCallback callback = new RequestCallback(listener, null);
        MultipartRequest request = new MultipartRequest(url, mergeParams(requestParams), callback);
        addHeaders(request);
        if (file != null) {
            request.addFile(key, "video/mp4", fileName, file);
        }
        // 60 s timeout without retries
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        queue.add(request);
        return request;
    }

    private static String imageMimeType(String fileName) {
        // Any name ending in png, in any letter case, is image/png; every other name, such as
        // photo.gif, becomes image/jpeg.
        return fileName.toLowerCase().endsWith("png") ? "image/png" : "image/jpeg";
    }

    private static Map<String, String> mergeParams(Map<String, String> requestParams) {
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        if(requestParams != null){
            merged.putAll(requestParams);
        }
        // Global params go in last, so on a key clash they overwrite the caller's value; for
        // example, caller token=a with global token=b sends token=b.
        merged.putAll(params);
        return merged;
    }


    public static void init(Context ctx) {
        context = ctx;
        queue = Volley.newRequestQueue(ctx);
    }

    private static void addHeaders(BaseRequest request){
        if(headers != null && headers.size() > 0){
            try {
                // Copies into the map that getHeaders returns; if that call throws
                // AuthFailureError, the global headers are skipped and the request is still
                // queued.
                request.getHeaders().putAll(headers);
            } catch (AuthFailureError e) {
            }
        }
    }

}
