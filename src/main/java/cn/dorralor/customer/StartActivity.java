/*
 * Splash screen that starts the upgrade check and, after one second on the shared handler, opens
 * HomeActivity and finishes itself.
 */
package cn.dorralor.customer;

import android.content.Intent;
import android.os.Bundle;

import cn.dorralor.customer.misc.upgrade.UpgradeManager;

public class StartActivity extends BaseActivity implements Runnable {
    @Override
    public void run() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        App.handler.postDelayed(this, 1000);
        // Stored statically so HomeActivity can attach to the same manager.
        UpgradeManager.instance = new UpgradeManager();
        UpgradeManager.instance.startCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops HomeActivity from opening after an early exit, such
        // as Back within the first second.
        App.handler.removeCallbacks(this);
    }
}
