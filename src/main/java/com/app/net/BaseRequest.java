/*
 * The callback learns the URL and params at construction. Every call to getHeaders returns the
 * same map, which starts empty. A reply is decoded in the charset its headers name, or UTF-8
 * otherwise. The decoded JSONObject goes with the raw response to JsonResponseParser, and what
 * Volley then delivers is passed to callback.onResponse. Invalid JSON or an IOException there
 * becomes a ParseError instead.
 */
package com.app.net;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose JSON answer goes through JsonResponseParser to the RequestCallback, which is
 * also its error listener. A GET carries its params in the query; a POST writes them as its body
 * through writeTo, form-encoded unless a subclass writes another body.
 */
public class BaseRequest extends Request<JSONObject> {

    protected Map<String, String> params;
    private Map<String, String> headers = new HashMap<>();
    private RequestCallback callback;

    public BaseRequest(String url, Map<String, String> params, RequestCallback callback) {
        // The query is built before delegating, so the URL stored by Volley and given to the
        // callback already carries the params.
        this(Method.GET, withQuery(url, params), params, callback);
    }

    public BaseRequest(int method, String url, Map<String, String> params, RequestCallback callback) {
        super(method, url, callback);
        this.params = params;
        this.callback = callback;
        callback.setUrl(url);
        callback.setParams(params);
    }

    private static String withQuery(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value becomes an empty parameter, and Uri.Builder percent-encodes values:
            // {q=a b, page=null} gives ?q=a%20b&page=.
            builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // An '&' separates the pairs, URLEncoder turns a space into '+', and a null value
            // keeps only its key: {q=a b, page=null} writes q=a+b&page=.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
            if (entry.getValue() != null) body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        out.write(body.toString().getBytes("UTF-8"));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a write failure from writeTo or an
            // override of it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return new JsonResponseParser().parseResponse(new JSONObject(text), response);
        } catch (JSONException | IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        callback.onResponse(response);
    }
}
