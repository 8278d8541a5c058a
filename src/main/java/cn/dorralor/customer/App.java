/*
 * Runs once at application start to set up process-wide services in order: it publishes the
 * singleton, then sets up the crash reporter, the network helper with its kick-out redirect, the
 * image loader and the Baidu map SDK. The static fields are shared with the rest of the app. The
 * non-caching imageOptions profile is for callers to pass explicitly, while the caching thumbnail
 * profile becomes the loader default.
 */
package cn.dorralor.customer;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.app.net.NetworkHelper;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
    public static App instance;
    public static DisplayImageOptions imageOptions;
    /**
     * Bound to the Looper of the thread that first loads this class; StartActivity posts its
     * delayed navigation here.
     */
    public static final Handler handler = new Handler();

    private void initCrashReport() {
        com.tencent.bugly.crashreport.CrashReport.initCrashReport(this);
    }

    // Screen opened when the session is kicked out
    private void initKickRedirect() {
        NetworkHelper.init(this);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK and empties the existing task, so
        // Back cannot return to screens of the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("reason", "kick");
        NetworkHelper.loginIntent = intent;
    }

    private void initImageLoader() {
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img).showImageForEmptyUri(R.drawable.default_img).showImageOnFail(R.drawable.default_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true).cacheInMemory(false).cacheOnDisk(false).build();
        DisplayImageOptions thumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img).showImageForEmptyUri(R.drawable.default_img).showImageOnFail(R.drawable.default_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).build();
        // Decoded bitmaps in memory are capped at 1080x1080, with one size kept per image; the
        // limits work out to 157,286,400 bytes in memory and 419,430,400 bytes on disk.
        ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1080, 1080).threadPoolSize(3).threadPriority(3).denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(150 * 1024 * 1024).diskCacheSize(400 * 1024 * 1024)
                .defaultDisplayImageOptions(thumbOptions).build();
        ImageLoader.getInstance().init(loaderConfig);
    }

    private void initMap() {
        SDKInitializer.initialize(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any init call so code reached from them can already use App.instance.
        instance = this;
        initCrashReport();
        initKickRedirect();
        initImageLoader();
        initMap();
    }
}
