package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.base.DataSource;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** The app under Robolectric against the backend stand-in, put back to its seed before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend m_Backend;

    @Before
    public void startBackend() throws Exception {
        m_Backend = Backend.running();
        m_Backend.reset();
    }

    /** The app's data source, as the application builds it. */
    protected static DataSource dataSource() {
        return ((FanggoApplication) RuntimeEnvironment.getApplication()).getDataSource();
    }

    /** Logs the user with this mobile in through the app's own service, with the SMS code the backend made. */
    protected void logIn(String mobile) {
        dataSource().getService(SystemService.class).sendSms(mobile, ElvaRenApi.SMS_TYPE_LOGIN);
        ApiStatus status = dataSource().getService(UserService.class)
                .loginMobile(mobile, m_Backend.getStore().smsCode(mobile, ElvaRenApi.SMS_TYPE_LOGIN));
        assertEquals(0, status.statusCode);
    }

    /** Lets background work and the main looper run until done holds (at most 10 s); returns whether it does. */
    protected static boolean until(BooleanSupplier done) throws InterruptedException {
        return until(done, 10000);
    }

    protected static boolean until(BooleanSupplier done, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** The text of the app's last toast, "" before any (PageHelp.showMsg puts it in its own view). */
    protected static String toast() {
        Toast last = ShadowToast.getLatestToast();
        return last == null ? "" : ((TextView) last.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Lets the clock run until the activity starts another, and returns that intent (null after waitMillis). */
    protected static Intent nextStarted(Activity activity, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }
}
