package com.elvaren.fanggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
