package com.elvaren.fanggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import backend.Backend;

/**
 * Starts the backend stand-in, then the app as Android would, with Robolectric as the host: the
 * application from the manifest, then the launcher activity; it follows the screens the app opens as the clock runs
 * until the main screen is up, and prints the texts that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.running();
        System.out.println("== backend on 127.0.0.1:" + backend.getPort());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        Activity screen = null;
        Intent next = launch;
        long end = System.currentTimeMillis() + 20000;
        while (next != null && System.currentTimeMillis() < end) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + type.getSimpleName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            if (type == com.elvaren.fanggo.ui.MainActivity.class) {
                break;
            }
            next = null;
            while (next == null && System.currentTimeMillis() < end) {
                runClock();
                next = shadowOf(screen).getNextStartedActivity();
            }
        }
        // The main screen loads its lists from the backend.
        for (int i = 0; i < 30; i++) {
            runClock();
        }
        print(screen.getWindow().getDecorView(), "");
    }

    /** 100 ms of real time, and the app's clock moves on with it. */
    private static void runClock() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
