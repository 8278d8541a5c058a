/*
 * Main menu reached from the start screen: its two buttons open the shop search and order search
 * screens, and every other click falls back to the base handler. If StartActivity already created
 * an UpgradeManager, this activity is attached to it before the layout is set.
 */
package cn.dorralor.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.customer.misc.upgrade.UpgradeManager;
import cn.dorralor.customer.orders.OrderSearchActivity;
import cn.dorralor.customer.shop.ShopSearchActivity;

public class HomeActivity extends BaseActivity {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_shop:
                startActivity(new Intent(this, ShopSearchActivity.class));
                break;
            case R.id.bt_order:
                startActivity(new Intent(this, OrderSearchActivity.class));
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is created by StartActivity; the null check keeps this screen usable when it
        // is launched without that step.
        if (UpgradeManager.instance != null) {
            UpgradeManager.instance.attachActivity(this);
        }
        setContentView(R.layout.activity_home);
        findViewById(R.id.bt_shop).setOnClickListener(this);
        findViewById(R.id.bt_order).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_version)).setText("1.0.2");
    }
}
