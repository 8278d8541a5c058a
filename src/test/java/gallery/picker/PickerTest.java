/*
 * Tests the image picker and its preview over FakeMedia, a content provider that lists three
 * images in two folders. open registers that provider and starts ImagePicker with camera on, a max
 * count and a cache output path. It then idles the main looper so the asynchronous loads are
 * delivered; picker does the same after granting storage first. The tests cover choosing a folder
 * and the max limit, waiting for the storage permission, the camera cell's permission flow,
 * swiping in the preview with synthetic touch events, and fitting the image inside the padding.
 */
package gallery.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.customer.AppTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PickerTest extends AppTest {
    /**
     * Only the external images URI gets rows: three paths in the _data column, two under DCIM and
     * one under Pictures. Every other query returns an empty cursor, and every write is a no-op.
     */
    public static class FakeMedia extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                for (String f : new String[]{"/x/DCIM/a.jpg", "/x/DCIM/b.jpg", "/x/Pictures/c.jpg"}) c.addRow(new Object[]{f});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs the queued main-looper tasks, so posted work such as media loads and adapter updates
     * finishes before the test checks anything.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Starts the picker as the order and claim forms do, over the fake media store, storage granted. */
    ImagePicker picker(int max) {
        // The permission is granted before the picker starts, so the picker finds it already
        // granted and loads the images without asking.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        return open(max);
    }

    static void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    ImagePicker open(int max) {
        // Registering under the authority "media" sends the MediaStore image queries to FakeMedia.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        // The fixed name photo_cache_iv.jpg is the file the camera test expects behind the
        // FileProvider URI.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_cache_iv.jpg");
        Intent in = new Intent().putExtra("camera", true).putExtra("max", max).putExtra("output", out.getAbsolutePath());
        ImagePicker p = Robolectric.buildActivity(ImagePicker.class, in).setup().get();
        idle();
        return p;
    }

    static void check(ImagePicker p, int position) {
        // getChildAt counts only laid-out children, so the looper is idled first. While the camera
        // cell is shown, child 0 is the camera cell and images start at child 1.
        idle();
        ((GridView) p.findViewById(ResourceIds.Id.gv_images)).getChildAt(position).findViewById(ResourceIds.Id.checkmark).performClick();
    }

    static List<String> result(Activity a) { return shadowOf(a).getResultIntent().getStringArrayListExtra("result"); }

    @Test
    public void picksFromAFolderUpToMax() {
        ImagePicker p = picker(1);
        assertEquals("所有图片", text(p, ResourceIds.Id.tv_category));
        p.findViewById(ResourceIds.Id.tv_category).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        StringBuilder rows = new StringBuilder();
        // Each row gives its name text, then its size text, then a space. The all-images row comes
        // first with 3, followed by one row per parent folder with its count: DCIM 2, Pictures 1.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.append(((TextView) list.getChildAt(i).findViewById(ResourceIds.Id.name)).getText())
                    .append(((TextView) list.getChildAt(i).findViewById(ResourceIds.Id.size)).getText()).append(' ');
        assertEquals("所有图片3张 DCIM2张 Pictures1张 ", rows.toString());
        // Item 1 is DCIM. The grid then shows 3 cells: the camera cell plus a.jpg and b.jpg.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("DCIM", text(p, ResourceIds.Id.tv_category));
        GridView grid = p.findViewById(ResourceIds.Id.gv_images);
        assertEquals(3, grid.getCount());
        // Child 1 is a.jpg. Checking child 2, b.jpg, would go over max 1, so it shows the limit
        // toast and is not added.
        check(p, 1);
        check(p, 2);
        assertEquals("最多选择1张图片", ShadowToast.getTextOfLatestToast());
        // Hiding the camera cell moves the checkmark along with the pictures.
        ((PickerAdapter) grid.getAdapter()).setShowCamera(false);
        p.findViewById(ResourceIds.Id.bt_commit).performClick();
        assertEquals(Arrays.asList("/x/DCIM/a.jpg"), result(p));
    }

    static List<String> asked(Activity a) { return Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions); }

    /**
     * One-element results, matching the single permission that each request asks for.
     */
    static final int[] YES = {PackageManager.PERMISSION_GRANTED}, NO = {PackageManager.PERMISSION_DENIED};

    @Test
    public void waitsForStorageBeforeTheFolders() {
        // Without the grant the picker asks for storage itself. A denial arriving with request
        // code 1 finishes it.
        ImagePicker denied = open(1);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), asked(denied));
        denied.onRequestPermissionsResult(1, null, NO);
        assertTrue(denied.isFinishing());

        ImagePicker p = open(1);
        GridView grid = p.findViewById(ResourceIds.Id.gv_images);
        // Before the grant only the camera cell is shown. After it, 4 cells appear: the camera
        // cell plus all three images.
        assertEquals(1, grid.getCount());
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        p.onRequestPermissionsResult(1, null, YES);
        assertEquals(4, grid.getCount());
        assertFalse(p.isFinishing());
    }

    @Test
    public void cameraCellAsksForTheCameraThenShootsIntoOutput() {
        ImagePicker p = picker(1);
        // Committing with nothing picked shows a toast and leaves the picker open.
        p.findViewById(ResourceIds.Id.bt_commit).performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        GridView grid = p.findViewById(ResourceIds.Id.gv_images);
        // Cell 0 is the camera cell. Tapping it asks for CAMERA, and the answers come back with
        // request code 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), asked(p));
        p.onRequestPermissionsResult(2, null, NO);
        // Drains every started intent to show that no capture was started after the denial.
        for (IntentForResult started; (started = shadowOf(p).getNextStartedActivityForResult()) != null; )
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertFalse(p.isFinishing());
        grant(Manifest.permission.CAMERA);
        p.onRequestPermissionsResult(2, null, YES);
        IntentForResult shot = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera is told to write through a FileProvider content URI that maps to the output
        // file in the cache dir.
        assertEquals("content://cn.dorralor.customer.fileProvider/cache/photo_cache_iv.jpg",
                shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // A cancelled shot leaves the picker open. An OK shot needs no data intent and returns the
        // output path as the only result.
        shadowOf(p).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertFalse(p.isFinishing());
        shadowOf(p).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(new File(p.getCacheDir(), "photo_cache_iv.jpg").getAbsolutePath()), result(p));
    }

    static void draw(Activity a) {
        View d = a.getWindow().getDecorView();
        // Drawing onto a bitmap the decor's size runs the views' draw code, which the gallery's
        // offset and title updates rely on.
        d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A slow drag by dx that holds still before the lift, so no fling follows; then the settled offset. */
    static float drag(View v, int dx) throws InterruptedException {
        Thread.sleep(300); // the pages' loads (files that fail) end and refit the page first
        idle();
        draw((Activity) v.getContext());
        long t = SystemClock.uptimeMillis();
        touch(v, t, MotionEvent.ACTION_DOWN, t, 160);
        // From a press at x = 160, ten moves of dx/10 each come 50 ms apart, followed by a 700 ms
        // hold at the end point before the lift. The speed at lift is near zero, so the gesture
        // counts as a drag, not a fling. For dx = 600 the moves run 220, 280, … 760.
        for (int i = 1; i <= 10; i++) touch(v, t, MotionEvent.ACTION_MOVE, t + 50 * i, 160 + dx * i / 10);
        touch(v, t, MotionEvent.ACTION_MOVE, t + 800, 160 + dx);
        touch(v, t, MotionEvent.ACTION_UP, t + 900, 160 + dx);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw((Activity) v.getContext());
        // After a second of settling, the gallery's private offsetX shows where the page came to
        // rest.
        return ReflectionHelpers.getField(v, "offsetX");
    }

    static void touch(View v, long t0, int action, long t, int x) {
        // The arguments are down time, event time, action, x, y = 200 and no meta state. Each
        // event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(t0, t, action, x, 200, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void previewSwipesAndPicksForThePicker() throws Exception {
        ImagePicker p = picker(2);
        GridView grid = p.findViewById(ResourceIds.Id.gv_images);
        // Child 1 is a.jpg, so the preview opens on a.jpg.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PreviewActivity preview = nextActivity(p, PreviewActivity.class);
        idle();
        draw(preview);
        assertEquals("a.jpg", text(preview, ResourceIds.Id.tv_title));
        View gallery = preview.findViewById(ResourceIds.Id.ga);
        // Past half the width on the first page, and later on the last, the image springs back.
        assertEquals(0, drag(gallery, 600), 0);
        long t = SystemClock.uptimeMillis();
        // A quick swipe: four 50 px moves 20 ms apart, then a lift at x = 100 after 100 ms. That
        // is 200 px to the left fast enough to count as a fling, so the gallery moves on to b.jpg.
        touch(gallery, t, MotionEvent.ACTION_DOWN, t, 300);
        for (int i = 1; i <= 4; i++) touch(gallery, t, MotionEvent.ACTION_MOVE, t + 20 * i, 300 - 50 * i);
        touch(gallery, t, MotionEvent.ACTION_UP, t + 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(preview);
        assertEquals("b.jpg", text(preview, ResourceIds.Id.tv_title));
        // A slow drag of 600 px to the left moves from b.jpg to c.jpg. The same drag on c.jpg, the
        // last page, springs back to offset 0.
        drag(gallery, -600);
        assertEquals("c.jpg", text(preview, ResourceIds.Id.tv_title));
        assertEquals(0, drag(gallery, -600), 0);
        assertEquals("c.jpg", text(preview, ResourceIds.Id.tv_title));
        preview.findViewById(ResourceIds.Id.bt_commit).performClick();
        // The preview's commit result is fed back to the picker's pending request. The picker's
        // own commit then returns only c.jpg.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        p.findViewById(ResourceIds.Id.bt_commit).performClick();
        assertEquals(Arrays.asList("/x/Pictures/c.jpg"), result(p));

        // A preview started with only a "list" of URLs uses the URL as its title and hides commit.
        Intent plain = new Intent().putStringArrayListExtra("list", new ArrayList<>(Arrays.asList("http://h/s.jpg")));
        preview = Robolectric.buildActivity(PreviewActivity.class, plain).setup().get();
        draw(preview);
        assertEquals("http://h/s.jpg", text(preview, ResourceIds.Id.tv_title));
        assertEquals(View.GONE, preview.findViewById(ResourceIds.Id.bt_commit).getVisibility());
        // Images are fitted inside the padding.
        gallery = preview.findViewById(ResourceIds.Id.ga);
        gallery.setPadding(10, 20, 30, 40);
        gallery.layout(0, 0, 300, 400);
        // Laid out at 300×400 with padding left 10, top 20, right 30 and bottom 40, the bounds
        // become Rect(10, 20, 300 − 30 = 270, 400 − 40 = 360).
        assertEquals(new Rect(10, 20, 270, 360), ReflectionHelpers.getField(gallery, "bounds"));
    }
}
