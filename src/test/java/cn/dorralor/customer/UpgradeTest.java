/*
 * Tests the upgrade dialog. Each test raises the offered version to 1.0.3, so the splash's check
 * shows the dialog over the home screen. One test confirms the download with its headers held
 * back, watches the percent ticks (one forced through the manager's private download task), and
 * ends on the package check failing. The other cancels both before and during the download. Either
 * way, OK on the error dialog finishes home, and the file is gone from the cache.
 */
package cn.dorralor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.customer.misc.FileDownloader;
import cn.dorralor.customer.misc.upgrade.UpgradeManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpgradeTest extends AppTest {

    private HomeActivity homeWithUpgrade() throws Exception {
        // Raising the first android entry's version_name above the app's 1.0.2 makes an upgrade
        // available.
        server.data.getJSONArray("android").getJSONObject(0).put("version_name", "1.0.3");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeActivity home = nextActivity(start, HomeActivity.class);
        // The dialog shows only after the check's answer arrives, so the looper is pumped until it
        // is up.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("有新版本1.0.3可升级", text(ShadowDialog.getLatestDialog(), R.id.tv_version));
        return home;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Lets the download thread run while the main looper's clock moves in small steps.
    private static void tick(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each pass moves the looper 50 ms for every 20 ms of real time, so scheduled progress
            // ticks fire while the thread downloads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // The error dialog that follows the upgrade dialog
    private static Dialog result(String message) {
        // This reads whatever dialog is latest, so callers first wait for it to differ from the
        // upgrade dialog.
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("错误", text(result, R.id.tv_title));
        assertEquals(message, text(result, R.id.tv_message));
        return result;
    }

    @Test
    public void okDownloadsWithProgressAndTheFailedCheckDeletesTheApk() throws Exception {
        // Holding the apk's headers back for one second keeps the length unknown while the first
        // ticks run.
        server.apkHeaderDelayMs = 1000;
        HomeActivity home = homeWithUpgrade();
        UpgradeManager manager = UpgradeManager.instance;
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.pb).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.tv_progress).getVisibility());
        // The first tick comes before the length: no percent yet, but the ticks go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0%", text(upgrade, R.id.tv_progress));
        // The manager itself is the Runnable posted for ticks, and it stays queued even though no
        // percent could be computed.
        assertTrue(App.handler.hasCallbacks(manager));
        // While the headers are still held back, 2 of 3 bytes show as the nearest percent.
        Field task = UpgradeManager.class.getDeclaredField("downloadTask");
        task.setAccessible(true);
        FileDownloader download = (FileDownloader) task.get(manager);
        // Writing the task's fields directly fakes a part-done download: 2 × 100 / 3 = 66.67,
        // which shows as 67 rather than a truncated 66.
        download.contentLength = 3;
        download.downloadedBytes = 2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("67%", text(upgrade, R.id.tv_progress));
        // Zeroing both fields again lets the real download's numbers take over from the next tick.
        download.contentLength = download.downloadedBytes = 0;
        Set<String> seen = new HashSet<>();
        tick(() -> {
            seen.add(text(upgrade, R.id.tv_progress));
            // Progress is sampled on every tick until the error dialog replaces the upgrade
            // dialog.
            return ShadowDialog.getLatestDialog() != upgrade;
        });
        // At least one value from 1% to 99% must have been seen. The set's contents become the
        // failure message.
        assertTrue(seen.toString(), seen.stream().anyMatch(p -> p.matches("[1-9][0-9]?%")));
        assertEquals("100%", text(upgrade, R.id.tv_progress));

        Dialog result = result("安装包校验失败");
        File apk = new File(home.getCacheDir(), "nxb1.0.3.apk");
        // The whole 256 KiB body was written before the check failed.
        assertEquals(256 * 1024, apk.length());
        result.findViewById(R.id.ok).performClick();
        assertTrue(home.isFinishing());
        // The file must be deleted and both dialogs dismissed.
        assertFalse(apk.exists() || upgrade.isShowing() || result.isShowing());
        assertNull(UpgradeManager.instance);
        assertFalse("progress ticks go on", App.handler.hasCallbacks(manager));
    }

    @Test
    public void cancelClosesHomeOrStopsTheDownload() throws Exception {
        HomeActivity home = homeWithUpgrade();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(home.isFinishing());
        assertNull(UpgradeManager.instance);

        home = homeWithUpgrade();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.ok).performClick();
        // Cancel during the download stops it; the error dialog then appears asynchronously, so
        // tick waits for it.
        upgrade.findViewById(R.id.cancel).performClick();
        tick(() -> ShadowDialog.getLatestDialog() != upgrade);
        result("下载已取消").findViewById(R.id.ok).performClick();
        assertTrue(home.isFinishing());
        // The partial file is removed after a cancel too.
        assertFalse(new File(home.getCacheDir(), "nxb1.0.3.apk").exists());
    }
}
