/*
 * start() records the file size, builds the request through send() and schedules run() on
 * App.handler every 150 ms. Each tick turns the request's bytes written into a share of that size
 * for the listener. deliver() reads data.url from the server's answer, and both it and cancel()
 * end in finish(), which stops the ticks and reports the url or null. run() and finish() act only
 * in states 1 and 2, so onComplete comes once per start, and a cancel before start reports
 * nothing.
 */
package cn.dorralor.customer.net;

import cn.dorralor.customer.App;
import cn.dorralor.customer.misc.MiscUtils;

import com.android.volley.VolleyError;
import com.app.net.MultipartRequest;
import com.app.net.NetworkHelper;
import com.app.net.ResponseListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads one picture to ApiEndpoints.uploadImage, reporting progress and the resulting url.
 */
public class PictureUploader implements ResponseListener, Runnable {
    // Idle = 0, Started = 1, Sending = 2, Done = 3, Failed or cancelled = 4
    private int state = 0;
    protected final String userId;
    protected final File file;
    private final UploadListener listener;
    private MultipartRequest request;
    private long length;

    public PictureUploader(String userId, File file, UploadListener listener) {
        this.userId = userId;
        this.file = file;
        this.listener = listener;
    }

    protected MultipartRequest send() {
        return NetworkHelper.uploadImage(ApiEndpoints.uploadImage, MiscUtils.newLinkedMap("user_id", userId),
                "file", file, file.getName(), this);
    }

    public int getState() {
        return state;
    }

    public void start() {
        state = 1;
        // Read once, so each tick divides by the same total: 150,000 of 600,000 bytes written
        // reports 0.25.
        length = file.length();
        request = send();
        listener.onProgress(0);
        App.handler.postDelayed(this, 150);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        finish(null);
    }

    // Progress tick on the main thread while the upload is under way
    @Override
    public void run() {
        if (state != 1 && state != 2) {
            return;
        }
        long written = request.getBytesWritten();
        if (written > 0) {
            state = 2;
            listener.onProgress((double) written / length);
        }
        // Rescheduled on every tick; only finish's removeCallbacks or a state outside 1 and 2 ends
        // the loop.
        App.handler.postDelayed(this, 150);
    }

    @Override
    public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
        String url = null;
        if (error == null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                // The fallback is null, so an error, a missing data object or a missing url all
                // give null, and finish then sets state 4.
                url = data.optString("url", null);
            }
        }
        finish(url);
    }

    // Reports the end once, only while under way
    private void finish(String url) {
        if (state != 1 && state != 2) {
            return;
        }
        state = url != null ? 3 : 4;
        App.handler.removeCallbacks(this);
        listener.onComplete(url);
    }
}
