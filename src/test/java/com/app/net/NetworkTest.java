/*
 * Tests NetworkHelper's JSON GET and POST and its multipart image upload, against the shared test
 * server and a throwaway local HttpServer. await clears the shared got field, runs the send and
 * polls until the listener has filled it in. It then returns the response, or the error if there
 * is none. NetworkHelper.params is static, which is why it is cleared after every test. Each case
 * checks the delivered object's type or content together with the toast that NetworkHelper shows
 * for that kind of result.
 */
package com.app.net;

import static cn.dorralor.customer.misc.MiscUtils.newLinkedMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.sun.net.httpserver.HttpServer;

import cn.dorralor.customer.AppTest;
import cn.dorralor.customer.net.ApiEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NetworkTest extends AppTest {
    /**
     * The listener writes this array on delivery and await reads it. While it is null, nothing has
     * been delivered yet.
     */
    private Object[] got;
    /**
     * The listener ignores params and keeps only the response and the error.
     */
    private final ResponseListener listener = (response, params, error) -> got = new Object[]{response, error};

    /** Sends, waits for deliver and returns its response, or else its error. */
    private Object await(Runnable send) {
        got = null;
        send.run();
        waitUntil(() -> got != null);
        // The response is preferred over the error. A delivery that has neither makes await return
        // null.
        return got[0] != null ? got[0] : got[1];
    }

    @After
    public void clearParams() {
        // Without this clear, the id and token put into params by one test would be added to every
        // request in later tests.
        NetworkHelper.params.clear();
    }

    @Test
    public void successFlagDecidesAndServerMsgIsToastedOnlyForPostJson() {
        // The server knows store 11 and answers with its data. Ids 99 and 98 make it report
        // failure with a message, which the helper delivers as a ServerMessageError.
        JSONObject ok = (JSONObject) await(() -> NetworkHelper.postJson(ApiEndpoints.storeById, newLinkedMap("id", "11"), listener));
        assertEquals("11", ok.optJSONObject("data").optString("id"));

        ServerMessageError e = (ServerMessageError) await(() -> NetworkHelper.postJson(ApiEndpoints.storeById, newLinkedMap("id", "99"), listener));
        assertEquals("店铺不存在", e.message);
        assertEquals("店铺不存在", ShadowToast.getTextOfLatestToast());

        // getJson delivers the same ServerMessageError as postJson but must show no toast, so the
        // toast count has to stay the same.
        int toasts = ShadowToast.shownToastCount();
        e = (ServerMessageError) await(() -> NetworkHelper.getJson(ApiEndpoints.storeById, newLinkedMap("id", "98"), listener));
        assertEquals("店铺不存在", e.message);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void getQueryHasGlobalParamsAndErrorsToastTheirKind() throws Exception {
        // A PNG body is not JSON, so the request fails with ParseError and the matching toast.
        assertTrue(await(() -> NetworkHelper.postJson(server.baseUrl() + "files/shop1.png", null, listener)) instanceof ParseError);
        assertEquals("数据解析错误！", ShadowToast.getTextOfLatestToast());

        String[] query = new String[1];
        // Port 0 lets the system pick a free port. The handler records the raw query and replies
        // 401 with the two-byte body "{}", whose length matches the declared 2.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            query[0] = ex.getRequestURI().getRawQuery();
            ex.sendResponseHeaders(401, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/q";
        NetworkHelper.params.put("id", "12");
        NetworkHelper.params.put("token", "t");
        await(() -> NetworkHelper.getJson(url, newLinkedMap("id", "11", "page", "1"), listener));
        // The global id 12 replaces the request's own id 11, page stays as it was, and the global
        // token is added.
        assertEquals("id=12&page=1&token=t", query[0]);

        // A 401 answer becomes an AuthFailureError with a toast, and a login screen is started.
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(await(() -> NetworkHelper.postJson(url, null, listener)) instanceof AuthFailureError);
        assertEquals("登录授权失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(NetworkHelper.loginIntent.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        // stop(0) closes the server without waiting, so the next connection attempt fails with
        // NoConnectionError.
        http.stop(0);
        assertTrue(await(() -> NetworkHelper.postJson(url, null, listener)) instanceof NoConnectionError);
        assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadBodyHasFieldsThenFilePartThenClosingBoundary() throws Exception {
        // The bytes cycle through 0 to 255, so the file part contains every byte value, CR and LF
        // included. ISO-8859-1 maps each byte to exactly one char, so the string comparison below
        // checks the body byte for byte.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File file = File.createTempFile("img", ".bin");
        Files.write(file.toPath(), bytes);

        MultipartRequest[] request = new MultipartRequest[1];
        // The request is saved from inside the lambda so its body can be written out again after
        // delivery.
        JSONObject ok = (JSONObject) await(() -> request[0] = NetworkHelper.uploadImage(ApiEndpoints.uploadImage,
                newLinkedMap("user_id", "7"), "file", file, "a.PNG", listener));
        // The stored file name keeps the extension exactly as given, upper-case ".PNG" here.
        assertTrue(ok.optJSONObject("data").optString("url").endsWith("upload1.PNG"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request[0].writeTo(out);
        // The boundary is read from the content type. Each part opens with "--" and the boundary,
        // a blank line separates its headers from its data, and the body ends with the boundary
        // followed by "--".
        String b = "--" + request[0].getBodyContentType().split("boundary=")[1];
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n7\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.PNG\"\r\nContent-Type: image/png\r\n\r\n"
                + new String(bytes, StandardCharsets.ISO_8859_1) + "\r\n" + b + "--", out.toString("ISO-8859-1"));
        // The byte counter covers only the file's 5000 bytes, not the field or header text.
        assertEquals(5000, request[0].getBytesWritten());

        // With null fields the body holds only the file part. The Content-Type comes from the
        // extension: ".PNG" gives image/png and ".jpg" gives image/jpeg.
        await(() -> request[0] = NetworkHelper.uploadImage(ApiEndpoints.uploadImage, null, "file", file, "b.jpg", listener));
        out.reset();
        request[0].writeTo(out);
        assertTrue(out.toString("ISO-8859-1").contains("filename=\"b.jpg\"\r\nContent-Type: image/jpeg\r\n"));
    }
}
