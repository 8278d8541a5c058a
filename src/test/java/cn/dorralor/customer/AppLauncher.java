/*
 * Starts the app the way the home-screen launcher would. It asks the package manager for the app's
 * launch intent and builds that activity with Robolectric. It then lets the main looper run one
 * simulated second so the splash can start its successor, and builds that successor from the
 * recorded intent. Finally it walks the successor's view tree and prints each visible, non-empty
 * text.
 */
package cn.dorralor.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user would, in Robolectric from its manifest, against the API replacement,
 * and prints the texts of the screen the splash hands over to. Run: mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        // One simulated second of looper time lets a delayed hand-over run. If nothing was started
        // by then, next is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Application: " + app.getClass().getName() + ", launcher: " + launcher.getName());
        System.out.println("Showing " + screen.getClass().getName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view cuts off its whole subtree, so no text inside an invisible
        // container is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
