/*
 * Tests the home screen: the feed for the current city, pull-to-refresh, the ad slideshow, the tag
 * bar and the toolbar menu. loadedHome builds the screen and waits until its main scroll view is
 * shown; textIn, tapItem and shownAd read or tap views inside lists and the ad pager. started and
 * nextStarted take the next intent the home screen started, so each click is checked against the
 * screen it opened. Other tests use textIn, tapItem, pullDown and loadedHome.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvaren.base.ui.app.RefreshScrollView;
import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.AskahouseWebActivity;
import com.elvaren.fanggo.ui.AttrInfoListActivity;
import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.MainActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;
import com.elvaren.fanggo.ui.TopicDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The home feed, and ads and toolbar items. */
public class HomePageTest extends AppTest {

    /** The text of the view with this id inside the child at index of the group. */
    static String textIn(ViewGroup group, int index, int id) {
        return ((TextView) group.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Taps the item of a list-like view that shows this text in txt_title (or the given id). */
    static void tapItem(AdapterView<?> list, int id, String text) {
        // Only laid-out children are searched, so the item must be on screen; getPositionForView
        // turns the child into its adapter position for the click.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView tv = child.findViewById(id);
            if (tv != null && text.contentEquals(tv.getText())) {
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Drags the content of a pull-to-refresh view down and lets go, as a user asks for a reload. */
    static void pullDown(View content) {
        // The touch goes down at y 300, moves in steps of 20 from 320 to 900, thirty moves, and
        // comes up at 900 one second after it began.
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 320; y <= 900; y += 20) {
            content.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    /** A home screen whose feed has loaded. */
    static HomePageActivity loadedHome() throws InterruptedException {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The scroll view turns visible once the feed has loaded, which marks the screen as ready.
        assertTrue(until(() -> home.findViewById(R.id.scroll_main).getVisibility() == View.VISIBLE, 10000));
        return home;
    }

    /** The ad page the slideshow shows. */
    private static View shownAd(HomePageActivity home) {
        // The shown page is the child whose left edge equals the pager's scrollX, because child
        // order does not follow item positions.
        ViewPager pager = home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no ad shown");
    }

    private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        Intent next = nextStarted(activity, 3000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void feedLoadsForTheCurrentCityAndPullReloadsIt() throws Exception {
        HomePageActivity home = loadedHome();
        assertEquals("广州市", ((TextView) home.findViewById(R.id.tv_btn_city)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ssv_ad).getVisibility());
        // 1/2 means the first of two ads is shown.
        assertEquals("1/2", ((TextView) shownAd(home).findViewById(R.id.tv_page)).getText().toString());
        assertEquals(4, ((AdapterView<?>) home.findViewById(R.id.hlv_menu)).getAdapter().getCount());
        AdapterView<?> tags = home.findViewById(R.id.hlv_classify);
        assertEquals(6, tags.getChildCount());
        assertEquals("推荐", textIn(tags, 0, R.id.txt_title));
        // answered questions of 广州 by reads, then the recommended ones
        ViewGroup newQues = home.findViewById(R.id.lv_new_ques);
        assertEquals(3, newQues.getChildCount());
        assertEquals("首次在广州买房，首付比例是多少？需要准备哪些材料？", textIn(newQues, 0, R.id.tv_title));
        assertEquals("李明 回答了问题 ", textIn(newQues, 0, R.id.tv_answerer));
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.lv_classfy_ques)).getChildCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.lv_open_topic)).getChildCount());
        assertEquals("首次购房指南", textIn(home.findViewById(R.id.lv_open_topic), 0, R.id.tv_title));
        assertTrue(textIn(home.findViewById(R.id.lv_today_infos), 0, R.id.tv_title).endsWith("广州公积金贷款额度调整"));
        TextView ticker = home.findViewById(R.id.tv_edulist);
        assertEquals("广州发布购房新政", ticker.getText().toString());
        // The ticker shows the next flash title once 5 seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("房贷利率下调", ticker.getText().toString());

        // The server changes; pulling the feed down reloads it.
        m_Backend.getStore().find("flash", "id", "f1").put("title", "广州放宽限购");
        // Child 1 of the refreshable view is its content, which takes the drag.
        pullDown(((ViewGroup) home.findViewById(R.id.refreshable_view)).getChildAt(1));
        assertTrue(until(() -> "广州放宽限购".contentEquals(ticker.getText()), 10000));
        // One ticker runs after the reload, a title each 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("广州放宽限购", ticker.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("房贷利率下调", ticker.getText().toString());
        // The pull view's footer is built with it, so ending a load-more doesn't throw.
        ((RefreshScrollView) home.findViewById(R.id.refreshable_view)).finishLoadMore();
    }

    @Test
    public void theUnreadDotShowsOnlyForALoggedInUserWithNews() throws Exception {
        assertEquals(View.GONE, loadedHome().findViewById(R.id.tv_msg_dot).getVisibility());
        logIn("13800000004");
        assertEquals(View.VISIBLE, loadedHome().findViewById(R.id.tv_msg_dot).getVisibility());
    }

    @Test
    public void aTagInTheBarReloadsTheListForThatTag() throws Exception {
        HomePageActivity home = loadedHome();
        ViewGroup classified = home.findViewById(R.id.lv_classfy_ques);
        // 贷款 is the third tag, so its move bar at child index 2 turns visible and the list reloads
        // with one question.
        tapItem(home.findViewById(R.id.hlv_classify), R.id.txt_title, "贷款");
        assertTrue(until(() -> classified.getChildCount() == 1, 10000));
        assertEquals("公积金贷款和商业贷款可以组合使用吗？", textIn(classified, 0, R.id.tv_title));
        View bar = ((ViewGroup) home.findViewById(R.id.hlv_classify)).getChildAt(2).findViewById(R.id.v_move_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void adsAndToolbarItemsOpenTheirPages() throws Exception {
        HomePageActivity home = loadedHome();
        String web = "http://127.0.0.1:" + m_Backend.getPort() + "/index/?#/help/introduce";
        // the first ad is a link
        shownAd(home).performClick();
        assertEquals(web, started(home, AskahouseWebActivity.class).getStringExtra("webUrl"));
        // the second names a topic
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        shownAd(home).performClick();
        assertEquals("tp1", started(home, TopicDetailActivity.class).getStringExtra("tpId"));
        // the copy page before the first ad shows the last one, and a tap opens that one
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        shownAd(home).performClick();
        assertEquals("tp1", started(home, TopicDetailActivity.class).getStringExtra("tpId"));
        // a toolbar link
        tapItem(home.findViewById(R.id.hlv_menu), R.id.txt_title, "产品介绍");
        assertEquals(web, started(home, AskahouseWebActivity.class).getStringExtra("webUrl"));
    }

    @Test
    public void theToolbarsAnswererItemSwitchesToTheAskTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Inside MainActivity each tab's activity is kept by the LocalActivityManager under its
        // class's simple name.
        HomePageActivity home = (HomePageActivity) main.getLocalActivityManager().getActivity(HomePageActivity.class.getSimpleName());
        assertTrue(until(() -> home.findViewById(R.id.scroll_main).getVisibility() == View.VISIBLE, 10000));
        tapItem(home.findViewById(R.id.hlv_menu), R.id.txt_title, "找答主");
        assertTrue(until(() -> main.getLocalActivityManager().getActivity(AskMainActivity.class.getSimpleName()) != null, 3000));
        // Switching to the ask tab hides the home screen's window.
        assertEquals(View.GONE, home.getWindow().getDecorView().getVisibility());
    }

    @Test
    public void adActionsOpenTheirItemOrWithoutAnIdTheListOrNothing() throws Exception {
        // action, the screen it opens (null: none), the extra naming the item, its value
        String[][] cases = {
                {"k=article&k=n2", InformationDetailActivity.class.getName(), "infoId", "n2"},
                {"k=article", AttrInfoListActivity.class.getName(), null, null},
                {"k=detail&k=1002", QuesDetailActivity.class.getName(), "quesId", "1002"},
                {"k=detail", null, null, null},
                {"k=answerer&k=u_wang", SolverDetailActivity.class.getName(), "solvertoken", "u_wang"},
                {"k=answerer", AskMainActivity.class.getName(), null, null},
                {"topic", null, null, null}};
        // Each case's action string also becomes its ad's title, and these seven ads replace the
        // seeded ones.
        m_Backend.getStore().table("ads").clear();
        for (String[] c : cases) {
            m_Backend.getStore().table("ads").add(new JSONObject().put("type", 1).put("city_code", "440100")
                    .put("pic_url", "/upload/ad_home.png").put("link", "").put("title", c[0])
                    .put("action", c[0]).put("action_type", "2"));
        }
        HomePageActivity home = loadedHome();
        ViewPager pager = home.findViewById(R.id.viewPager);
        for (int i = 0; i < cases.length; i++) {
            // Ad i is at pager item i + 1, since item 0 is the copy of the last ad.
            pager.setCurrentItem(i + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            shownAd(home).performClick();
            // nextStarted gives null when a tap starts nothing, which the cases with a null screen
            // expect.
            Intent next = nextStarted(home, 500);
            // The action string is the message, so a failure names the case that went wrong.
            assertEquals(cases[i][0], cases[i][1], next == null ? null : next.getComponent().getClassName());
            if (cases[i][2] != null) {
                assertEquals(cases[i][3], next.getStringExtra(cases[i][2]));
            }
        }
    }
}
