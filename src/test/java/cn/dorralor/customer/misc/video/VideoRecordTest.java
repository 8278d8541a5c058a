/*
 * Checks the video recorder's permission gate and a short recording. Denying either of the two
 * requested permissions finishes the screen. Granting both lets the camera open and the toggle
 * start and stop recording with a running duration, after which submit returns the output path
 * from the intent.
 */
package cn.dorralor.customer.misc.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.customer.AppTest;
import cn.dorralor.customer.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VideoRecordTest extends AppTest {
    /**
     * These match the platform's grant results: 0 is PERMISSION_GRANTED and -1 is
     * PERMISSION_DENIED.
     */
    static final int OK = 0, NO = -1;

    @Test
    public void recordsIntoOutputOnceBothPermissionsAreGranted() throws Exception {
        String out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4").getPath();
        Intent in = new Intent().putExtra("output", out);
        VideoRecordActivity denied = Robolectric.buildActivity(VideoRecordActivity.class, in).setup().get();
        String[] perms = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), Arrays.asList(perms));
        // Storage granted with the camera denied is enough to finish the screen.
        denied.onRequestPermissionsResult(1, perms, new int[]{OK, NO});
        assertTrue(denied.isFinishing());

        VideoRecordActivity a = Robolectric.buildActivity(VideoRecordActivity.class, in).setup().get();
        // Granting in the shadow as well makes later permission checks pass, not only this
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        a.onRequestPermissionsResult(1, perms, new int[]{OK, OK});
        TextView duration = a.findViewById(R.id.tv_duration);
        View toggle = a.findViewById(R.id.iv), submit = a.findViewById(R.id.tv_submit);
        // The camera opens on another thread; the toggle records once its preview shows.
        waitUntil(() -> {
            // The click is retried on every poll until one lands after the preview is up and shows
            // the duration.
            toggle.performClick();
            return duration.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, submit.getVisibility());
        Thread.sleep(1000); // the clock is the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One real second elapsed shows as minutes:seconds, 00:01.
        assertEquals("00:01", duration.getText().toString());
        toggle.performClick();
        assertEquals(View.GONE, duration.getVisibility());
        submit.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result echoes the output path the intent supplied.
        assertEquals(out, shadowOf(a).getResultIntent().getStringExtra("output"));
    }
}
