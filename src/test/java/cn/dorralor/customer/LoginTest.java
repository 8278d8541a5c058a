/*
 * Checks the login screen end to end. The preferences are seeded with an account and password
 * encrypted as the screen reads them, and the screen must show them decrypted. Two invalid inputs
 * must each raise a toast, and a valid one must lead to the order list after a delay.
 */
package cn.dorralor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import cn.dorralor.customer.orders.OrderListActivity;

import com.app.net.NetworkHelper;

import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void kickOutLoginShowsStoredAccountChecksInputThenOpensOrders() throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string is 16 UTF-8 bytes, so this is AES-128. ECB with PKCS5 padding turns the
        // 11-byte number and the 6-byte password into one 16-byte block each before Base64.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("cn.dorralor.cust".getBytes("UTF-8"), "AES"));
        // commit writes synchronously, so the values are in place before the activity is created
        // and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("account", Base64.encodeToString(aes.doFinal("13812345678".getBytes("UTF-8")), Base64.NO_WRAP))
                .putString("password", Base64.encodeToString(aes.doFinal("123456".getBytes("UTF-8")), Base64.NO_WRAP)).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, NetworkHelper.loginIntent).setup().get();
        EditText account = login.findViewById(R.id.et_account), password = login.findViewById(R.id.et_password);
        assertEquals("13812345678", account.getText().toString());
        assertEquals("123456", password.getText().toString());

        // Ten digits break the 11-digit rule, and the password still holds six characters, so only
        // the account check can fire.
        account.setText("1381234567");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("手机号码必须为11数字", ShadowToast.getTextOfLatestToast());
        account.setText("13812345678");
        password.setText("12345");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("请输入6位密码", ShadowToast.getTextOfLatestToast());

        password.setText("123456");
        login.findViewById(R.id.tv_login).performClick();
        // Right after a valid click nothing has been started yet. The order list opens only once
        // 1.5 simulated seconds of looper time have passed.
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(OrderListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
