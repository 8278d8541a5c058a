/*
 * Starts the splash against the replacement, which offers the app's own version. It checks that
 * the splash finishes into the home screen, whose two buttons open the shop search and the order
 * search.
 */
package cn.dorralor.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cn.dorralor.customer.misc.upgrade.UpgradeManager;
import cn.dorralor.customer.orders.OrderSearchActivity;
import cn.dorralor.customer.shop.ShopSearchActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashOpensHomeWhoseButtonsOpenTheSearches() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The replacement offers the app's own version: the check ends with no upgrade.
        waitUntil(() -> UpgradeManager.instance == null);
        // A further simulated second lets the splash's delayed hand-over run before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(start.isFinishing());

        HomeActivity home = nextActivity(start, HomeActivity.class);
        // 1.0.2 is the version the home screen shows; UpgradeTest raises the server's offer to
        // 1.0.3 to get the dialog.
        assertEquals("1.0.2", ((TextView) home.findViewById(R.id.tv_version)).getText().toString());
        home.findViewById(R.id.bt_shop).performClick();
        assertEquals(ShopSearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.bt_order).performClick();
        assertEquals(OrderSearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
