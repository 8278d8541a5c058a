/*
 * Login screen that prefills the account and password from stored preferences and validates input
 * on tap: the account must be exactly 11 characters and the password exactly 6. Valid input shows
 * the waiting dialog, and 1.5 seconds later deliver hides it and opens the order list.
 */
package cn.dorralor.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.customer.misc.MiscUtils;
import cn.dorralor.customer.orders.OrderListActivity;

import com.android.volley.VolleyError;
import com.app.net.ResponseListener;

import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ResponseListener {
    private EditText accountInput;
    private EditText passwordInput;

    @Override
    public void deliver(JSONObject json, Map<String, String> params, VolleyError e) {
        showWaiting(false);
        startActivity(new Intent(this, OrderListActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                // Only the length is compared: 1380013800 (10 characters) is rejected, while any
                // 11 characters pass.
                if (accountInput.getText().toString().length() != 11) {
                    MiscUtils.showToast(this, "手机号码必须为11数字");
                } else if (passwordInput.getText().toString().length() != 6) {
                    MiscUtils.showToast(this, "请输入6位密码");
                } else {
                    showWaiting(true);
                    // No request is sent; the response callback is invoked after a short delay
                    accountInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.deliver(null, null, null);
                        }
                    }, 1500);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        ((TextView) findViewById(R.id.tv_version)).setText(String.format("版本: %s", "1.0.2"));
        findViewById(R.id.tv_login).setOnClickListener(this);
        SharedPreferences sp = MiscUtils.getPreferences(this);
        String account = sp.getString("account", null);
        String password = sp.getString("password", null);
        // Missing or empty stored values leave the field blank; non-empty ones go through
        // MiscUtils.decryptAes before display.
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(MiscUtils.decryptAes(account));
        }
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(MiscUtils.decryptAes(password));
        }
    }
}
