/*
 * Follows a city change from the home screen's city button through the city list and back. loaded
 * builds the city screen, with or without a request intent, and returns once its list has rows
 * laid out. A tapped city finishes that screen with RESULT_OK and a state-change broadcast; the
 * tests then hand the result to the home screen by hand, or pause and resume the ask tab, and
 * check that feeds, answerers and hot words reload for 深圳. The last test shows the city list is
 * fetched only once.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.HomePageTest.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.CityChooseActivity;
import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choosing the city from the home screen. */
public class CityChooseTest extends AppTest {

    /**
     * Rows must be laid out, not only an adapter set, because the tests read child views such as
     * tv_selected directly.
     */
    private static CityChooseActivity loaded(Intent intent) throws InterruptedException {
        CityChooseActivity city = Robolectric.buildActivity(CityChooseActivity.class, intent).setup().get();
        ListView list = city.findViewById(R.id.lv_citys);
        assertTrue(until(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000));
        return city;
    }

    @Test
    public void aTappedCityIsKeptReturnedAndTheFeedReloadsForIt() throws Exception {
        HomePageActivity home = HomePageTest.loadedHome();
        home.findViewById(R.id.tv_btn_city).performClick();
        Intent request = nextStarted(home, 3000);
        assertEquals(CityChooseActivity.class.getName(), request.getComponent().getClassName());

        CityChooseActivity city = loaded(request);
        assertEquals("当前城市-广州市", ((TextView) city.findViewById(R.id.tvHeaderTitle)).getText().toString());
        ListView list = city.findViewById(R.id.lv_citys);
        // Nine cities are listed, and the current one, 广州市, is marked by tv_selected on the first
        // row.
        assertEquals(9, list.getCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_selected).getVisibility());
        HomePageTest.tapItem(list, R.id.tv_city, "深圳");
        assertTrue(city.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AskMainActivity.FILTER_USER_STATE_CHANGE_RESULT.equals(i.getAction())));

        // Robolectric does not pass results between separately built activities, so the city
        // screen's result is handed to the home screen here.
        shadowOf(home).receiveResult(request, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertEquals("深圳", ((TextView) home.findViewById(R.id.tv_btn_city)).getText().toString());
        ViewGroup newQues = home.findViewById(R.id.lv_new_ques);
        // For 深圳 the new-questions list holds a single question, different from 广州's three.
        assertTrue(until(() -> newQues.getChildCount() == 1, 10000));
        assertEquals("深圳非户籍买房需要几年社保？", textIn(newQues, 0, R.id.tv_title));
        assertTrue(until(() -> "深圳二手房指导价调整".contentEquals(((TextView) home.findViewById(R.id.tv_edulist)).getText()), 5000));

        // The choice is kept: the next screen marks 深圳.
        ListView again = loaded(null).findViewById(R.id.lv_citys);
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.tv_selected).getVisibility());
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.tv_selected).getVisibility());
    }

    @Test
    public void theAskTabAndTheHotWordsFollowTheNewCity() throws Exception {
        ActivityController<AskMainActivity> tab = Robolectric.buildActivity(AskMainActivity.class).setup();
        ListView answerers = tab.get().findViewById(R.id.list_answerner);
        assertTrue(until(() -> answerers.getCount() == 4, 10000));
        ViewGroup hot = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.lv_hot_search);
        assertTrue(until(() -> hot.getChildCount() == 4, 10000));

        // The ask tab is paused while the city changes and resumed afterwards; its answerer count
        // moving from 4 to 3 shows that it reloads on resume.
        tab.pause();
        HomePageTest.tapItem(loaded(null).findViewById(R.id.lv_citys), R.id.tv_city, "深圳");
        // Idling runs whatever the city tap posted to the main thread before the tab resumes.
        shadowOf(Looper.getMainLooper()).idle();
        tab.resume();
        // 李明 serves 深圳 too; then the reward-question row
        assertTrue(until(() -> answerers.getCount() == 3, 10000));
        ViewGroup hotNow = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.lv_hot_search);
        assertTrue(until(() -> hotNow.getChildCount() == 1, 10000));
        assertEquals("深圳限购", ((TextView) hotNow.getChildAt(0)).getText().toString());
    }

    @Test
    public void theCityListIsLoadedOnceThenServedFromTheCache() throws Exception {
        assertEquals(9, ((ListView) loaded(null).findViewById(R.id.lv_citys)).getCount());
        // Once the server's city table is emptied a new screen still lists nine, so the second
        // screen uses what the first one fetched.
        m_Backend.getStore().table("cities").clear();
        assertEquals(9, ((ListView) loaded(null).findViewById(R.id.lv_citys)).getCount());
    }
}
