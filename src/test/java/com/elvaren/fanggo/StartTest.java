/*
 * Follows the app's start screens in order. WelcomActivity waits before starting StartAdActivity.
 * The ad screen either shows a stored ad or goes on to MainActivity. MainActivity hosts its tabs
 * as child activities in a LocalActivityManager, keyed by each activity class's simple name. Each
 * step is rebuilt in Robolectric from the intent the previous screen sent. The privacy page opens
 * from MainActivity until its accept button is pressed, and after that a new MainActivity no
 * longer starts it.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.MainActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.PrivateRuleActivity;
import com.elvaren.fanggo.ui.StartAdActivity;
import com.elvaren.fanggo.ui.WelcomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash, start ad, main screen and its tabs, and the privacy page until it is accepted. */
public class StartTest extends AppTest {

    @Test
    public void splashShowsTheStartAdWhoseSkipOpensMainWithItsTabs() throws Exception {
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Nothing is started right after setup, which shows the splash delays the ad screen. The
        // nextStarted call below waits long enough to catch it.
        assertNull("the splash waits 2 s", shadowOf(welcome).getNextStartedActivity());

        Intent startAd = nextStarted(welcome, 5000);
        assertEquals(StartAdActivity.class.getName(), startAd.getComponent().getClassName());

        // The splash stored the start ad (position 7) and its picture, so the ad shows with its skip button.
        StartAdActivity ad = Robolectric.buildActivity(StartAdActivity.class, startAd).setup().get();
        // The ad image is visible only because the splash stored an ad and its picture before
        // starting this screen.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.img_ad).getVisibility());
        assertNull(shadowOf(ad).getNextStartedActivity());
        ad.findViewById(R.id.lv_skip_ad).performClick();
        Intent main = shadowOf(ad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(ad.isFinishing());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Child activities are looked up by simple class name. The home tab's visible decor view
        // shows it is the tab on screen.
        Activity home = mainActivity.getLocalActivityManager().getActivity(HomePageActivity.class.getSimpleName());
        assertTrue(home instanceof HomePageActivity);
        assertEquals(View.VISIBLE, home.getWindow().getDecorView().getVisibility());
        assertTrue(mainActivity.findViewById(R.id.tab_home).isSelected());

        // The other two tabs open their screens in place of the home screen.
        mainActivity.findViewById(R.id.tab_ask).performClick();
        assertTrue(mainActivity.getLocalActivityManager().getActivity(AskMainActivity.class.getSimpleName()) instanceof AskMainActivity);
        // Switching tabs hides the home tab's window without removing its activity from the
        // manager.
        assertEquals(View.GONE, home.getWindow().getDecorView().getVisibility());
        mainActivity.findViewById(R.id.tab_mine).performClick();
        assertTrue(mainActivity.getLocalActivityManager().getActivity(MineActivity.class.getSimpleName()) instanceof MineActivity);
        assertTrue(mainActivity.findViewById(R.id.tab_mine).isSelected());
    }

    @Test
    public void startAdGoesOnToMainWhenNoAdIsStored() {
        // Built without an intent and with no ad stored, so the ad screen starts MainActivity at
        // once and finishes.
        StartAdActivity ad = Robolectric.buildActivity(StartAdActivity.class).setup().get();
        Intent main = shadowOf(ad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }
    @Test
    public void privacyPageOpensUntilAccepted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent rule = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateRuleActivity.class.getName(), rule.getComponent().getClassName());

        PrivateRuleActivity page = Robolectric.buildActivity(PrivateRuleActivity.class, rule).setup().get();
        // Back is swallowed, so only the accept button closes the page.
        page.onBackPressed();
        assertFalse("back does not leave the page", page.isFinishing());
        page.findViewById(R.id.user_privacy_bt).performClick();
        assertTrue(page.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent the new main screen started. Some have no component, hence the null
        // guard, and none may be the privacy page.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(PrivateRuleActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }
}
