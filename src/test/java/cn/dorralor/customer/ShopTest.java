/*
 * Covers the shop screens against the API replacement. Search needs a keyword, and the list shows
 * the matching shops or a hint when none match. The detail screen finishes without an id.
 * Otherwise it loads the store, places a marker on the map, and lists thumbnails that open a
 * gallery preview. Navigation picks among the map apps the package manager reports as installed:
 * an explanation when there are none, a direct intent for one, and a chooser for both. The helpers
 * read the latest dialog's message, wait for the map's first marker, and register a fake package.
 */
package cn.dorralor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.customer.shop.ShopDetailActivity;
import cn.dorralor.customer.shop.ShopListActivity;
import cn.dorralor.customer.shop.ShopSearchActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;

import gallery.picker.PreviewActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ShopTest extends AppTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checking that the dialog is showing first keeps a dismissed dialog from an earlier step
        // from satisfying the check.
        return text(dialog.findViewById(R.id.tv_message));
    }

    private static BaiduMap mapOf(Activity detail) {
        BaiduMap map = ((TextureMapView) detail.findViewById(R.id.map)).getMap();
        // Markers appear only after the store answer arrives on another thread, so this also waits
        // for the detail data itself.
        waitUntil(() -> !map.getMarkers().isEmpty());
        return map;
    }

    @Test
    public void searchListsShopsAndRowOpensItsDetail() {
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // An empty keyword gets a dialog, and no list is started.
        search.findViewById(R.id.bt_ok).performClick();
        assertEquals("关键字不能为空", dialogMessage());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((TextView) search.findViewById(R.id.et_name)).setText("云南手机");
        search.findViewById(R.id.bt_ok).performClick();
        ShopListActivity list = nextActivity(search, ShopListActivity.class);
        ListView lv = list.findViewById(R.id.lv);
        waitUntil(() -> lv.getCount() == 2);
        // populateItems lays the adapter's rows out as children, which the getChildAt calls below
        // need.
        shadowOf(lv).populateItems();
        assertEquals("云南手机保障服务中心（五华店）", text(lv.getChildAt(0).findViewById(R.id.tv_name)));
        assertEquals("北京路456号", text(lv.getChildAt(1).findViewById(R.id.tv_address)));
        assertEquals(View.GONE, list.findViewById(R.id.tv_hint).getVisibility());

        // Row 1 is the second shop, whose detail is checked below.
        shadowOf(lv).performItemClick(1);
        ShopDetailActivity detail = nextActivity(list, ShopDetailActivity.class);
        BaiduMap map = mapOf(detail);
        assertEquals("云南手机保障服务中心（盘龙店）", text(detail.findViewById(R.id.et_name)));
        assertEquals("云南省 昆明市 盘龙区", text(detail.findViewById(R.id.tv_region)));
        assertEquals("北京路456号", text(detail.findViewById(R.id.et_location)));
        LatLng at = map.getMarkers().get(0).getPosition();
        // With a 1e-9 tolerance, the marker must carry the stored coordinates unchanged.
        assertEquals(25.053436, at.latitude, 1e-9);
        assertEquals(102.726104, at.longitude, 1e-9);
        // The camera centres on the marker, at zoom 16 exactly.
        assertEquals(at, map.getMapStatus().target);
        assertEquals(16, map.getMapStatus().zoom, 0);

        ViewGroup shots = detail.findViewById(R.id.ll_shots);
        // Image names from the server are resolved against the replacement's base URL plus files/.
        String base = server.baseUrl() + "files/";
        assertEquals(base + "shop2.png", shots.getChildAt(0).getTag());
        assertEquals(base + "shop3.png", shots.getChildAt(1).getTag());
        // Tapping the second thumbnail passes the whole list with index 1, so the preview opens on
        // that picture.
        shots.getChildAt(1).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(base + "shop2.png", base + "shop3.png"), preview.getStringArrayListExtra("list"));
        assertEquals(1, preview.getIntExtra("index", -1));

        detail.findViewById(R.id.iv_navi).performClick();
        // A fresh package manager has neither map app, so a dialog explains and nothing starts.
        assertEquals("请安装百度地图，或者高德地图", dialogMessage());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // A finger down on the map keeps the page's ScrollView from taking the gesture.
        detail.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // mGroupFlags is a private ViewGroup field, read by reflection.
        // requestDisallowInterceptTouchEvent(true) sets the bit checked below.
        int flags = ReflectionHelpers.getField(detail.findViewById(R.id.sv), "mGroupFlags");
        assertTrue((flags & 0x80000) != 0); // ViewGroup.FLAG_DISALLOW_INTERCEPT
    }

    @Test
    public void keywordWithNoMatchShowsHint() throws Exception {
        ShopListActivity list = Robolectric.buildActivity(ShopListActivity.class,
                new Intent().putExtra("shop", "没有这家")).setup().get();
        // The hint shows once the no-match answer from the server has been handled.
        waitUntil(() -> list.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        // A success that carries no data at all is no match either.
        list.deliver(new JSONObject("{\"success\":true}"), null, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_hint).getVisibility());
    }

    @Test
    public void detailWithoutIdOrStoreStaysUp() throws Exception {
        // Only create runs, because a screen with no id extra finishes at once; destroy then
        // releases it.
        ActivityController<ShopDetailActivity> noId = Robolectric.buildActivity(ShopDetailActivity.class).create();
        assertTrue(noId.get().isFinishing());
        noId.destroy();

        // No store came (a success without data): navigation has nowhere to go and opens nothing.
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent().putExtra("id", "99")).setup().get();
        detail.deliver(new JSONObject("{\"success\":true}"), null, null);
        install(detail, "com.baidu.BaiduMap");
        detail.findViewById(R.id.iv_navi).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        // With no data in the answer, the name field stays empty.
        assertEquals("", text(detail.findViewById(R.id.et_name)));
    }

    @Test
    public void navigationOpensTheInstalledMapApp() {
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent().putExtra("id", "11")).setup().get();
        // Waiting for the marker ensures the store's coordinates are loaded before navigation is
        // tried.
        mapOf(detail);
        install(detail, "com.baidu.BaiduMap");
        detail.findViewById(R.id.iv_navi).performClick();
        // Baidu receives the coordinates exactly as stored, latitude first.
        assertEquals("baidumap://map/navi?location=25.045763,102.705816",
                shadowOf(detail).getNextStartedActivity().getDataString());

        // Amap alone gets GCJ-02 coordinates (the shop's BD-09 ones moved by about 0.006°).
        shadowOf(detail.getPackageManager()).removePackage("com.baidu.BaiduMap");
        install(detail, "com.autonavi.minimap");
        detail.findViewById(R.id.iv_navi).performClick();
        Uri amap = shadowOf(detail).getNextStartedActivity().getData();
        assertEquals("androidamap", amap.getScheme());
        // The 1e-5 tolerance allows for rounding in the conversion. Here the shifts are about
        // 0.00614 in latitude (25.045763 to 25.039623) and 0.00645 in longitude.
        assertEquals(25.039623, Double.parseDouble(amap.getQueryParameter("lat")), 1e-5);
        assertEquals(102.699368, Double.parseDouble(amap.getQueryParameter("lon")), 1e-5);
        assertEquals("0", amap.getQueryParameter("dev"));

        // Both installed: the user picks one in a dialog.
        install(detail, "com.baidu.BaiduMap");
        // With both apps installed, the click opens a chooser instead of starting anything.
        detail.findViewById(R.id.iv_navi).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        pick.findViewById(R.id.rl_baidu).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("baidumap://"));
        // Choosing Baidu starts its intent and dismisses the chooser.
        assertFalse(pick.isShowing());
    }

    private static void install(Activity activity, String pkg) {
        // A bare PackageInfo with just the name is enough for the shadow package manager to list
        // the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
