/*
 * Shows one store read-only. onCreate takes the store id extra, posts it to the storeById endpoint
 * and shows a wait indicator. deliver turns the reply's "data" into a ShopInfo, and showShop then
 * fills the name, region and address fields, centres the map with a marker, and loads up to two
 * shot images. The shop field stays null until that reply arrives, and the navigation, preview and
 * locate actions do nothing before then. Navigation opens Baidu Maps or Amap depending on which of
 * them is installed, and asks the user to pick when both are.
 */
package cn.dorralor.customer.shop;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.MiscUtils;
import cn.dorralor.customer.net.ApiEndpoints;

import com.android.volley.VolleyError;
import com.app.net.NetworkHelper;
import com.app.net.ResponseListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.util.CoordTrans;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.PreviewActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ShopDetailActivity extends BaseActivity implements ResponseListener, BaiduMap.OnMapTouchListener {

    /**
     * The children are the shot ImageViews; showShop fills child i with image i of shop.images,
     * and openPreview relies on that matching order.
     */
    private LinearLayout shotsLayout;
    private EditText nameEdit;
    private TextView regionView;
    private EditText locationEdit;
    private TextureMapView mapView;
    private ScrollView scrollView;

    /**
     * Created once by showLocationMarker; it stays null until a store has been shown, so the
     * locate button does nothing before then.
     */
    private Marker locationMarker;

    private ShopInfo shop;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_loc:
                if(locationMarker != null) {
                    // Animates the map back to the store marker after the user has panned or
                    // zoomed away.
                    mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(locationMarker.getPosition()));
                }
                break;

            case R.id.iv_navi:
                // The coordinates come with the store; before it arrives there is nowhere to go.
                if(shop != null) {
                    navigate();
                }
                break;

            // The shot image views have no ID, so they land here; only views whose tag is a
            // URL string, set once an image loads, open the preview.
            case View.NO_ID: // 店铺图片
                Object tag = v.getTag();
                if(tag instanceof String) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    // The view's position among its siblings equals its index in shop.images,
                    // which is the index the preview opens at.
                    int index = parent.indexOfChild(v);
                    openPreview(index);
                }
                break;

            default:
                super.onClick(v);
        }
    }

    /**
     * Returns null when the package is not installed; NameNotFoundException is taken to mean "not
     * installed".
     */
    private ApplicationInfo getAppInfo(PackageManager pm, String pkgName) {
        ApplicationInfo appInfo = null;
        try {
            PackageInfo pkg = pm.getPackageInfo(pkgName, 0);
            if(pkg != null) {
                appInfo = pkg.applicationInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInfo;
    }
    /**
     * Chooses among four cases: both apps installed shows a picker dialog with their labels and
     * icons, one app opens it directly, and neither app shows a dialog asking the user to install
     * one.
     */
    private void navigate() {
        PackageManager pm = getPackageManager();
        // 百度地图包名
        ApplicationInfo bdAppInfo = getAppInfo(pm, "com.baidu.BaiduMap");
        // 高德地图包名
        ApplicationInfo gdAppInfo = getAppInfo(pm, "com.autonavi.minimap");

        if (bdAppInfo != null) {
            if (gdAppInfo != null) {// 两种地图都安装
                showNaviDialog(bdAppInfo.loadLabel(pm), bdAppInfo.loadIcon(pm),
                        gdAppInfo.loadLabel(pm), gdAppInfo.loadIcon(pm));
            } else {// 只有百度地图
                openBaiduNavi();
            }
        } else if (gdAppInfo != null) {// 只有高德地图
            openAmapNavi();
        } else {// 什么都没有
            MiscUtils.createConfirmDialog(this, "请安装百度地图，或者高德地图");
        }
    }
    private void openBaiduNavi() {
        Intent intent = new Intent();
        double lat = shop.latitude;
        double lon = shop.longitude;
        // %f prints six decimals with latitude first; for example, 25.5 and 102.5 become
        // "25.500000,102.500000". The stored coordinates are passed unconverted.
        intent.setData(Uri.parse("baidumap://map/navi?location=" + String.format("%f,%f", lat, lon)));
        startActivity(intent);
    }
    private void openAmapNavi() {
        // 高德使用GCJ-02坐标，需从百度坐标转换
        LatLng shopLatlng = new LatLng(shop.latitude, shop.longitude);
        LatLng gcjLatlng = CoordTrans.baiduToGcj(shopLatlng);

        Intent intent =  new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Latitude and longitude are sent as separate parameters, using the GCJ-02 values rather
        // than the stored ones.
        intent.setData(Uri.parse(String.format("androidamap://navi?sourceApplication=demoapp&lat=%f&lon=%f&dev=0" +
                "&style=2", gcjLatlng.latitude, gcjLatlng.longitude)));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);

        setTitleText("店铺信息");

        LinearLayout imageList = (LinearLayout) findViewById(R.id.ll_shots);

        // Click listeners are attached to every shot child before the id check, but a child only
        // opens a preview once showShop has set its tag.
        for (int i = 0; i < imageList.getChildCount(); i++) {
            View child = imageList.getChildAt(i);
            child.setOnClickListener(this);
        }

        // 门店ID
        String id = getIntent().getStringExtra("id");
        // Without an id there is nothing to load, so the screen closes and every view field below
        // stays null.
        if(TextUtils.isEmpty(id)) {
            finish();
            return;
        }

        shotsLayout = imageList;

        nameEdit = (EditText) findViewById(R.id.et_name);

        regionView = (TextView) findViewById(R.id.tv_region);
        regionView.setOnClickListener(this);

        locationEdit = (EditText) findViewById(R.id.et_location);

        scrollView = (ScrollView) findViewById(R.id.sv);
        mapView = (TextureMapView) findViewById(R.id.map);
        mapView.getMap().setOnMapTouchListener(this);
        UiSettings mapSettings = mapView.getMap().getUiSettings();
        // All gestures are turned off first and then only panning and zooming are turned back on,
        // so rotation and tilt stay disabled.
        mapSettings.setAllGesturesEnabled(false);
        mapSettings.setScrollGesturesEnabled(true);
        mapSettings.setZoomGesturesEnabled(true);
        findViewById(R.id.iv_loc).setOnClickListener(this);
        findViewById(R.id.iv_navi).setOnClickListener(this);

        // The fields stay disabled for the whole life of the screen, since showShop disables them
        // again after filling them.
        setFieldsEnabled(false);

        showWaiting(true);

        // The reply is handled in deliver on this same listener.
        NetworkHelper.postJson(ApiEndpoints.storeById, MiscUtils.newLinkedMap("id", id), this);
    }

    private void showShop(ShopInfo shopInfo) {
        nameEdit.setText(shopInfo.name);

        ArrayList<String> regionArgs = new ArrayList<>();
        // The tag array starts with a null slot followed by whichever of province, city and area
        // are present. For example, province A, city B and area C give the tag [null, A, B, C] and
        // the text "A B C".
        regionArgs.add(null);// 占位
        StringBuilder regionText = new StringBuilder();

        if(shopInfo.province != null) {
            regionArgs.add(shopInfo.province);
            regionText.append(shopInfo.province);
        }
        if(shopInfo.city != null) {
            regionArgs.add(shopInfo.city);
            regionText.append(' ').append(shopInfo.city);
        }
        if(shopInfo.area != null) {
            regionArgs.add(shopInfo.area);
            regionText.append(' ').append(shopInfo.area);
        }
        regionView.setText(regionText);
        regionView.setTag(regionArgs.toArray(new String[regionArgs.size()]));

        locationEdit.setText(shopInfo.address);

        LatLng loc = new LatLng(shopInfo.latitude, shopInfo.longitude);
        // Zoom level 16 is set at once, so the view starts near the store; showLocationMarker then
        // animates to the same point.
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(loc, 16));
        showLocationMarker(loc, true);

        ArrayList<String> imageList = shopInfo.images;
        // At most two shots are shown and any further URLs are ignored. Setting a URL as the tag
        // is what makes a shot open the preview in onClick.
        int max = Math.min(2, imageList.size());
        for(int i=0;i<max;++i) {
            ImageView iv = (ImageView) shotsLayout.getChildAt(i);
            String url = imageList.get(i);
            ImageLoader.getInstance().displayImage(url, iv);
            iv.setTag(url);
        }

        setFieldsEnabled(false);
    }
    private void showLocationMarker(LatLng loc, boolean center) {
        BaiduMap bdMap = mapView.getMap();

        // Only the first call creates the marker; the 0.5/0.5 anchor centres the icon on the
        // point.
        if(locationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            // 位置图标
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_marker));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.position(loc);
            locationMarker = (Marker) bdMap.addOverlay(markerOptions);
        }


        if(center)
            bdMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(loc));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs the activity's resume, pause and destroy calls passed on to it.
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate closed the screen for a missing store ID.
        if(mapView != null) {
            mapView.onDestroy();
        }
    }
    private void setFieldsEnabled(boolean enabled) {
        if(enabled) {
            nameEdit.setEnabled(true);
            regionView.setEnabled(true);
            locationEdit.setEnabled(true);
        } else {
            nameEdit.setEnabled(false);
            regionView.setEnabled(false);
            locationEdit.setEnabled(false);
        }
    }
    @Override
    public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
        // The wait indicator is hidden on success and on error alike; an error leaves the page
        // empty and shows no message here.
        showWaiting(false);
        if(error == null) {

            // A reply with no "data" object (no such store) leaves the page empty.
            JSONObject data = response.optJSONObject("data");
            if(data != null) {
                shop = new ShopInfo(data);

                showShop(shop);
            }
        }
    }

    private void openPreview(int selectedImageIndex) {
        if(shop != null) {
            Intent previewIntent = new Intent(this, PreviewActivity.class);

            // The preview gets the whole URL list and starts at the index that was tapped.
            previewIntent.putStringArrayListExtra("list", shop.images);
            previewIntent.putExtra("index", selectedImageIndex);
            startActivity(previewIntent);
        }
    }
    private void showNaviDialog(CharSequence bdName, Drawable bdIcon, CharSequence gdName, Drawable gdIcon) {
        // 选择打开百度还是高德地图
        final Dialog dialog = new Dialog(ShopDetailActivity.this);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_baidu:
                        openBaiduNavi();
                        dialog.dismiss();
                        break;

                    case R.id.rl_amap:
                        openAmapNavi();
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must be called before setContentView, or the window refuses the
            // feature.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.setContentView(R.layout.dialog_select_navi_app);

        View baiduRow = dialog.findViewById(R.id.rl_baidu);
        baiduRow.setOnClickListener(clickListener);
        ((ImageView)baiduRow.findViewById(R.id.iv_baidu)).setImageDrawable(bdIcon);
        TextView tvBaidu = (TextView) baiduRow.findViewById(R.id.tv_baidu);
        // When the app label is empty, the text from the layout is kept.
        if (!TextUtils.isEmpty(bdName)) {
            tvBaidu.setText(bdName);
        }

        View gdRow = dialog.findViewById(R.id.rl_amap);
        gdRow.setOnClickListener(clickListener);
        ((ImageView)gdRow.findViewById(R.id.iv_amap)).setImageDrawable(gdIcon);
        TextView tvAmap = (TextView) dialog.findViewById(R.id.tv_amap);
        if (!TextUtils.isEmpty(gdName)) {
            tvAmap.setText(gdName);
        }

        // Only the two app rows or the back key close the picker; choosing a row starts navigation
        // and then dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // On ACTION_DOWN the ScrollView is told not to intercept the rest of the gesture, so
        // dragging on the map pans the map instead of scrolling the page.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
    }
}
