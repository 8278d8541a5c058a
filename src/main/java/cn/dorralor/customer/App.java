package cn.dorralor.customer;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.app.net.NetworkHelper;
import com.baidu.mapapi.SDKInitializer;
import com.c.a.b.a.d;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;

public class App extends Application {
    public static App instance;
    public static c_2 imageOptions;
    public static final Handler handler = new Handler();

    private void initCrashReport() {
        com.tencent.bugly.crashreport.a_2.a(this);
    }

    // Screen opened when the session is kicked out
    private void initKickRedirect() {
        NetworkHelper.init(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("reason", "kick");
        NetworkHelper.loginIntent = intent;
    }

    private void initImageLoader() {
        imageOptions = new c_2.a()
                .a(R.drawable.default_img).b(R.drawable.default_img).c(R.drawable.default_img)
                .a(d.IN_SAMPLE_POWER_OF_2)
                .c(true).a(false).b(false).a();
        c_2 thumbOptions = new c_2.a()
                .a(R.drawable.default_img).b(R.drawable.default_img).c(R.drawable.default_img)
                .a(d.IN_SAMPLE_POWER_OF_2)
                .c(true).a(true).b(true).a();
        e_2 loaderConfig = new e_2.a(this)
                .a(1080, 1080).a(3).b(3).a()
                .c(150 * 1024 * 1024).d(400 * 1024 * 1024)
                .a(thumbOptions).b();
        d_2.a().a(loaderConfig);
    }

    private void initMap() {
        SDKInitializer.initialize(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initCrashReport();
        initKickRedirect();
        initImageLoader();
        initMap();
    }
}
