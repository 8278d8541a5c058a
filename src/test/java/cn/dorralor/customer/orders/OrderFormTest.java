/*
 * Drives the order and claim forms under Robolectric against the shared test server from AppTest,
 * then checks both what the screens do and what the server ends up storing. The capture helper
 * taps a slot, checks the capture screen it started, writes the given bytes to that screen's
 * output path and hands back a result the way the picker or recorder would. The uploaded helper
 * then waits until each slot's tag turns into a String. The tests compare those tags with the
 * fields the server stored, which the order helper finds by id. newOrder starts an empty form,
 * while open reaches an existing order through its row in the order list.
 */
package cn.dorralor.customer.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;
import cn.dorralor.customer.AppTest;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.video.VideoRecordActivity;
import cn.dorralor.customer.net.PictureUploader;

import gallery.picker.ImagePicker;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class OrderFormTest extends AppTest {
    /**
     * ORDER_SLOTS and ORDER_KEYS are parallel arrays: the URL uploaded from slot i must be stored
     * under key i. Index 6 is the video slot, which is why the first test picks the expected bytes
     * with i == 6.
     */
    static final int[] ORDER_SLOTS = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_live_shot1, R.id.iv_live_shot2,
            R.id.iv_live_shot3, R.id.iv_num, R.id.iv_video_hint};
    static final String[] ORDER_KEYS = {"idcard_zm", "idcard_fm", "phone_image_1", "phone_image_2", "phone_image_3",
            "phone_image_imei", "phone_video"};

    /**
     * Reads a fixture from the classpath folder files/ next to ApiServer. A missing fixture makes
     * getResourceAsStream return null, so readAllBytes throws NullPointerException.
     */
    static byte[] png(String name) throws Exception {
        return ApiServer.class.getResourceAsStream("files/" + name).readAllBytes();
    }

    /** Taps a slot, checks the capture screen it starts, and returns the bytes from there as a file. */
    static Intent capture(Activity a, int slot, byte[] bytes) throws Exception {
        // The click must start exactly one activity for result. getNextStartedActivityForResult
        // consumes that entry, so each capture call pairs with one click; if nothing was started,
        // started is null and the next line throws.
        a.findViewById(slot).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // The video slot goes to the recorder with no max and camera off. Every photo slot goes to
        // the picker with max 1 and camera on.
        boolean video = slot == R.id.iv_video_hint;
        assertEquals((video ? VideoRecordActivity.class : ImagePicker.class).getName(), intent.getComponent().getClassName());
        String out = intent.getStringExtra("output");
        // The output path is the cache dir plus "photo_cache_", the slot's resource entry name and
        // an extension. For example, iv_id_front gives <cache>/photo_cache_iv_id_front.jpg, and
        // iv_video_hint gives photo_cache_iv_video_hint.mp4.
        assertEquals(new File(a.getCacheDir(), "photo_cache_" + a.getResources().getResourceEntryName(slot)
                + (video ? ".mp4" : ".jpg")).getPath(), out);
        // Because getIntExtra defaults to 0 here, the video check also passes when the recorder
        // intent has no "max" at all.
        assertEquals(video ? 0 : 1, intent.getIntExtra("max", 0));
        assertEquals(!video, intent.getBooleanExtra("camera", false));
        // The file is written before the result is delivered, as the real capture screen would
        // have done, so the form finds real bytes to upload.
        Files.write(new File(out).toPath(), bytes);
        // The two screens reply in different shapes: the recorder returns the path under "output",
        // and the picker returns a one-item list under "result".
        Intent result = video ? new Intent().putExtra("output", out)
                : new Intent().putStringArrayListExtra("result", new ArrayList<>(Arrays.asList(out)));
        // receiveResult matches the original intent to its request code, so the form's
        // onActivityResult sees the code it used when it started the capture.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, result);
        return intent;
    }

    static void uploaded(Activity a, int... slots) {
        // While an upload runs, the slot's tag holds the uploader object, as the PictureUploader
        // cast in the validation test shows. Once the upload is done, the tag holds the URL
        // string. With no slots given, allMatch is true at once.
        waitUntil(() -> Arrays.stream(slots).allMatch(id -> a.findViewById(id).getTag() instanceof String));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Values go in field order: name, id number, phone, et_num, model. Any values past the fifth
     * are ignored, which lets the validation cases carry their expected toast as a sixth entry.
     * Fewer than five values throw ArrayIndexOutOfBoundsException.
     */
    static void type(Activity a, String... values) {
        int[] ids = {R.id.et_name, R.id.et_id_num, R.id.et_tel, R.id.et_num, R.id.et_model};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
    }

    static OrderActivity newOrder() {
        // The product id "1" is what the first test later finds stored as product_id.
        Intent intent = new Intent().putExtra("prd_id", "1").putExtra("prd_img", "files/product1.png");
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    /** Opens an order of 王小明 from the order list, as its row does. */
    static OrderActivity open(String id) {
        // The order list is opened for one customer's id number and name, which the list's own
        // intent needs.
        Intent intent = new Intent().putExtra("id", "53010219900101123X").putExtra("name", "王小明");
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
        ListView lv = list.findViewById(R.id.lv);
        // The rows arrive asynchronously, so the loop below would see an empty list without this
        // wait. If no row's id matches, nothing is clicked.
        waitUntil(() -> lv.getCount() > 0);
        for (int p = 0; p < lv.getCount(); p++)
            if (((JSONObject) lv.getItemAtPosition(p)).optString("id").equals(id)) lv.performItemClick(null, p, p);
        return nextActivity(list, OrderActivity.class);
    }

    /**
     * Scans the server's in-memory orders linearly with no upper bound. An unknown id ends with a
     * JSONException once the index runs past the end.
     */
    JSONObject order(String id) throws Exception {
        JSONArray orders = server.data.getJSONArray("orders");
        for (int i = 0; ; i++) if (orders.getJSONObject(i).optString("id").equals(id)) return orders.getJSONObject(i);
    }

    @Test
    public void newOrderUploadsPhotosAndVideoAndIsSaved() throws Exception {
        OrderActivity a = newOrder();
        // The id number ends in a lower-case x, and it must come back stored exactly as typed.
        type(a, "张三", "53010219900101123x", "13900001111", "861234050000099", "魅族 16");
        // The four video bytes are arbitrary; after upload they are compared byte for byte with
        // what the server serves.
        byte[] photo = png("phone1.png"), video = {0, 0, 0, 24};
        for (int slot : ORDER_SLOTS) capture(a, slot, slot == R.id.iv_video_hint ? video : photo);
        // Submit must wait for every upload to finish. Submitting while an upload is still running
        // only produces a wait toast, as the validation test shows.
        uploaded(a, ORDER_SLOTS);
        a.findViewById(R.id.tv_submit).performClick();
        // Submitting is asynchronous, and the activity finishing is the only sign that it
        // succeeded.
        waitUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result intent carries the saved Order as a Serializable under "order", and its id is
        // the key used to find the stored JSON.
        Order saved = (Order) shadowOf(a).getResultIntent().getSerializableExtra("order");
        JSONObject stored = order(saved.id);
        // A new order is stored with is_pass "wait".
        assertEquals("wait", stored.getString("is_pass"));
        assertEquals("1", stored.getString("product_id"));
        assertEquals("53010219900101123x", stored.getString("idcard_no"));
        assertEquals("魅族 16", saved.phoneInfo);
        for (int i = 0; i < ORDER_SLOTS.length; i++) {
            String url = (String) a.findViewById(ORDER_SLOTS[i]).getTag();
            // Each tag must point into the server's upload folder and be stored under the matching
            // key. Fetching it must return exactly the bytes that were captured.
            assertTrue(url.startsWith(server.baseUrl() + "files/upload"));
            assertEquals(url, stored.getString(ORDER_KEYS[i]));
            assertArrayEquals(i == 6 ? video : photo, new URL(url).openStream().readAllBytes());
        }
        assertEquals(stored.getString("phone_video"), saved.phoneVideo);
    }

    @Test
    public void captureReturningToARecreatedFormFillsItsSlot() throws Exception {
        // The form is built through a controller so it can be recreated. It reuses a fresh order's
        // intent so the new form carries the same extras.
        ActivityController<OrderActivity> form = Robolectric.buildActivity(OrderActivity.class, newOrder().getIntent()).setup();
        form.get().findViewById(R.id.iv_id_back).performClick();
        Intent pick = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        // recreate destroys the form and builds a new instance. The result below reaches that new
        // instance, so it can only fill iv_id_back if the new form still knows which slot asked
        // for the capture.
        form.recreate();
        Files.write(new File(pick.getStringExtra("output")).toPath(), png("phone2.png"));
        shadowOf(form.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result", new ArrayList<>(Arrays.asList(pick.getStringExtra("output")))));
        uploaded(form.get(), R.id.iv_id_back);
    }

    @Test
    public void wrongFieldOrMissingUploadStopsTheSubmit() throws Exception {
        OrderActivity a = newOrder();
        // Each row holds five field values and then the expected toast. Each row breaks one field:
        // a one-character name, a 16-digit id number, a 10-digit phone, an empty et_num, an empty
        // model. In this order the rows pin the order of the checks. The last row is fully valid,
        // so the first missing upload is what gets reported.
        String[][] cases = {
                {"王", "53010219900101123X", "13900001111", "8612", "魅族 16", "请输入真实姓名"},
                {"王五", "5301021990010112", "13900001111", "8612", "魅族 16", "请输正确的身份证号码"},
                {"王五", "53010219900101123X", "1390000111", "8612", "魅族 16", "请输正确的手机号"},
                {"王五", "53010219900101123X", "13900001111", "", "魅族 16", "请输手机串号"},
                {"王五", "53010219900101123X", "13900001111", "8612", "", "请输手机型号"},
                {"王五", "53010219900101123X", "13900001111", "8612", "魅族 16", "请上传身份证正面照"}};
        // The same form is reused for every row, and each row overwrites all five fields.
        for (String[] c : cases) {
            type(a, c);
            a.findViewById(R.id.tv_submit).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        capture(a, R.id.iv_id_front, png("phone1.png"));
        PictureUploader first = (PictureUploader) a.findViewById(R.id.iv_id_front).getTag();
        a.findViewById(R.id.tv_submit).performClick();
        // This toast appears only while the front-photo upload is still running, so the click has
        // to come before that upload finishes.
        assertEquals("等待身份证正面照上传", ShadowToast.getTextOfLatestToast());
        // Picking again while the first upload runs cancels it.
        capture(a, R.id.iv_id_front, png("phone2.png"));
        assertEquals(4, first.getState());
        // Capturing again has to put a new uploader in the tag and move the first one to state 4.
        assertNotSame(first, a.findViewById(R.id.iv_id_front).getTag());
        // Once the front photo is uploaded, the next missing item the submit reports is the back
        // photo.
        uploaded(a, R.id.iv_id_front);
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals("请上传身份证背面照", ShadowToast.getTextOfLatestToast());

        // A video over 50 MB is refused and leaves the slot empty.
        a.findViewById(R.id.iv_video_hint).performClick();
        // The recorder's output path is where the form reads the video file, and so its size,
        // from.
        Intent record = shadowOf(a).getNextStartedActivityForResult().intent;
        try (RandomAccessFile big = new RandomAccessFile(record.getStringExtra("output"), "rw")) {
            // 50 * 1024 * 1024 + 1 = 52,428,801 bytes, one byte over the limit. setLength sets
            // that size directly instead of writing 50 MB of data.
            big.setLength(50 * 1024 * 1024 + 1);
        }
        shadowOf(a).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("output", record.getStringExtra("output")));
        assertEquals("请不要大于50MB的视频文件", ShadowToast.getTextOfLatestToast());
        // No upload starts for a refused video, so the slot's tag stays null.
        assertNull(a.findViewById(R.id.iv_video_hint).getTag());
        assertFalse(a.isFinishing());
        assertEquals(7, server.data.getJSONArray("orders").length());
    }

    @Test
    public void rejectedOrderIsEditedAndResubmitted() throws Exception {
        // Order 1005 opens read-only: its fields are disabled, and the cancel button is enabled
        // and shows the edit label. Clicking that button switches both button labels and enables
        // the fields.
        OrderActivity a = open("1005");
        TextView cancel = a.findViewById(R.id.tv_cancel);
        assertFalse(a.findViewById(R.id.et_model).isEnabled());
        assertEquals("修    改", cancel.getText().toString());
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        assertEquals("取    消", cancel.getText().toString());
        assertEquals("提    交", text(a, R.id.tv_submit));
        assertTrue(a.findViewById(R.id.et_model).isEnabled());
        ((EditText) a.findViewById(R.id.et_model)).setText("小米 11");
        a.findViewById(R.id.tv_submit).performClick();
        // Only the model was changed, so the resubmitted order keeps its stored video URL, and
        // is_pass is set back to "wait".
        waitUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject stored = order("1005");
        assertEquals("小米 11", stored.getString("phone_info"));
        assertEquals("wait", stored.getString("is_pass"));
        assertEquals(server.baseUrl() + "files/video1005.mp4", stored.getString("phone_video"));
    }

    @Test
    public void claimFiledOnApprovedOrderShowsUnderReview() throws Exception {
        OrderActivity a = open("1004");
        // For order 1004 the submit button shows the claim label and opens ClaimActivity instead
        // of submitting.
        assertEquals("报    修", text(a, R.id.tv_submit));
        a.findViewById(R.id.tv_submit).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The claim screen must be started for result with request code 2. The later receiveResult
        // call reuses this intent, so that result arrives with the same code.
        assertEquals(2, started.requestCode);
        ClaimActivity claim = nextActivity(a, ClaimActivity.class);
        int[] slots = {R.id.iv_phone, R.id.iv_live_shot, R.id.iv_id_phone, R.id.iv_video_hint};
        // The claim's slots pass through the same capture helper, so the claim screen must use the
        // same output naming and extras as the order form.
        for (int slot : slots) capture(claim, slot, slot == R.id.iv_video_hint ? new byte[] {1, 2} : png("phone3.png"));
        uploaded(claim, slots);
        claim.findViewById(R.id.tv_submit).performClick();
        waitUntil(claim::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());
        OrderSafe filed = (OrderSafe) shadowOf(claim).getResultIntent().getSerializableExtra("claim");
        // The claim is stored as the first entry of the order's "ordersafe" array, and its id must
        // match the OrderSafe returned to the caller.
        JSONObject stored = order("1004").getJSONArray("ordersafe").getJSONObject(0);
        assertEquals(filed.id, stored.getString("id"));
        assertEquals("wait", stored.getString("is_pass"));
        assertEquals(claim.findViewById(R.id.iv_phone).getTag(), stored.getString("phone_image_1"));
        assertEquals(claim.findViewById(R.id.iv_video_hint).getTag(), stored.getString("phone_video"));

        // Passing the claim's result back to the order screen changes its button to the
        // under-review label, but only after some asynchronous work, hence the wait.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(claim).getResultIntent());
        waitUntil(() -> text(a, R.id.tv_submit).equals("查看报修 [报修审核中]"));
        // Going back after a claim was filed must still report RESULT_OK.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void rejectedClaimPlaysItsVideoThenIsEditedAndResubmitted() throws Exception {
        // Order 1001's button shows the rejected-claim label and opens the stored claim for
        // viewing.
        OrderActivity a = open("1001");
        assertEquals("查看报修 [报修未通过]", text(a, R.id.tv_submit));
        a.findViewById(R.id.tv_submit).performClick();
        ClaimActivity claim = nextActivity(a, ClaimActivity.class);
        // In view mode the video slot plays the stored file with ACTION_VIEW. It is a plain start,
        // not a start for result, so it is read with getNextStartedActivity.
        claim.findViewById(R.id.iv_video_hint).performClick();
        Intent play = shadowOf(claim).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(server.baseUrl() + "files/claim2001.mp4"), play.getData());

        TextView cancel = claim.findViewById(R.id.tv_cancel);
        assertEquals("修改未通过的报修", cancel.getText().toString());
        // The cancel button switches the claim to edit mode, and the submit button label changes
        // to match.
        cancel.performClick();
        assertEquals("提    交", text(claim, R.id.tv_submit));
        // Only the first phone photo is retaken. The stored first claim must keep id 2001 and its
        // original video URL.
        capture(claim, R.id.iv_phone, png("phone1.png"));
        uploaded(claim, R.id.iv_phone);
        claim.findViewById(R.id.tv_submit).performClick();
        waitUntil(claim::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());
        JSONObject stored = order("1001").getJSONArray("ordersafe").getJSONObject(0);
        assertEquals("2001", stored.getString("id"));
        assertEquals("wait", stored.getString("is_pass"));
        assertEquals(claim.findViewById(R.id.iv_phone).getTag(), stored.getString("phone_image_1"));
        assertEquals(server.baseUrl() + "files/claim2001.mp4", stored.getString("phone_video"));
    }
}
