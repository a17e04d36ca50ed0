package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvaren.base.DataSource;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
