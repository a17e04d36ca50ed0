/*
 * Covers the topic screens. Home's open-class button starts TopicListActivity, whose rows open
 * TopicDetailActivity with a tpId extra. On the detail page, question rows and answerer names open
 * the question and answerer pages. The list loads ten topics per page, pages on through onLoadMore
 * until all are held, and starts again at page 1 on onRefresh. An unknown tpId closes the detail
 * page with a toast. Sharing runs on a machine without WeChat, so the share buttons only toast.
 * WeChat's reply is fed through WXEntryActivity, whose broadcasts must carry this app's package.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.MainActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;
import com.elvaren.fanggo.ui.TopicDetailActivity;
import com.elvaren.fanggo.ui.TopicListActivity;
import com.elvaren.fanggo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The topic list from Home, a topic's detail with its questions, and sharing a topic without WeChat, and WeChat's share answer. */
public class TopicTest extends AppTest {

    /** Opens the main screen, taps the view with this id on the Home tab, and returns the intent the tap sent. */
    static Intent tapOnHome(int viewId) {
        // Builds the whole main screen so the Home tab runs inside MainActivity's
        // LocalActivityManager. Activities started from the tab are recorded on main, not on the
        // child activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity home = main.getLocalActivityManager().getActivity(HomePageActivity.class.getSimpleName());
        // The empty loop drains everything queued during the start. After it, the next started
        // intent read after the tap is the one the tap sent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the privacy page and whatever else the start opened
        }
        home.findViewById(viewId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeOpensTheTopicListWhoseRowOpensTheTopicWithItsQuestions() throws Exception {
        Intent toList = tapOnHome(R.id.ibtn_openclass);
        assertEquals(TopicListActivity.class.getName(), toList.getComponent().getClassName());
        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class, toList).setup().get();
        ListView topics = list.findViewById(R.id.list_topic);
        assertTrue(until(() -> topics.getAdapter().getCount() == 2));
        // Gets the row view from the adapter's getView, so the checks do not depend on the
        // ListView having laid out any children.
        View row = topics.getAdapter().getView(0, null, topics);
        assertEquals("首次购房指南", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("320人看过，2个问题", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());

        // performItemClick goes through the list's item-click listener, which starts the detail
        // page with the first topic's id, tp1.
        shadowOf(topics).performItemClick(0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals("tp1", toDetail.getStringExtra("tpId"));
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, toDetail).setup().get();
        ViewGroup questions = detail.findViewById(R.id.lv_ques);
        assertTrue(until(() -> questions.getChildCount() == 2));
        assertEquals("首次购房指南", ((TextView) detail.findViewById(R.id.tvHeaderTitle)).getText().toString());
        assertEquals("320人看过，2个问题", ((TextView) detail.findViewById(R.id.tv_info)).getText().toString());
        View first = questions.getChildAt(0);
        // The answerer line ends with a space after the fixed text, and the assertion matches that
        // exactly.
        assertEquals("李明 回答了问题 ", ((TextView) first.findViewById(R.id.tv_answerer)).getText().toString());
        assertEquals("120人看过", ((TextView) first.findViewById(R.id.tv_info)).getText().toString());

        // A question row opens the question; its answerer's name opens the answerer.
        first.performClick();
        // The row tap and the name tap each start their own activity. Reading the next started
        // intent after each tap keeps the two apart.
        Intent toQuestion = shadowOf(detail).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), toQuestion.getComponent().getClassName());
        assertEquals("1001", toQuestion.getStringExtra("quesId"));
        first.findViewById(R.id.tv_answerer).performClick();
        Intent toSolver = shadowOf(detail).getNextStartedActivity();
        assertEquals(SolverDetailActivity.class.getName(), toSolver.getComponent().getClassName());
        assertEquals("u_lee", toSolver.getStringExtra("solvertoken"));
    }

    @Test
    public void sharingATopicWithoutWeChatSaysSoAndWaitsForNoResult() throws Exception {
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("tpId", "tp1")).setup().get();
        assertTrue(until(() -> ((ViewGroup) detail.findViewById(R.id.lv_ques)).getChildCount() == 2));
        // The opensdk finds no com.tencent.mm package on this machine.
        assertFalse(((FanggoApplication) RuntimeEnvironment.getApplication()).getSendToWX().checkWX());

        // The header's right view opens the share menu and cancel closes it. Each share button
        // also closes the menu before reporting that WeChat is missing.
        View menu = detail.findViewById(R.id.lv_share_menu);
        detail.findViewById(R.id.v_headRight).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        detail.findViewById(R.id.tv_share_cancel).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        for (int button : new int[] {R.id.tv_share_friend, R.id.tv_share_group}) {
            // Toasts are reset each round, so the message checked belongs to this button's tap.
            ShadowToast.reset();
            detail.findViewById(R.id.v_headRight).performClick();
            detail.findViewById(button).performClick();
            assertEquals(View.GONE, menu.getVisibility());
            assertEquals("未安装微信，或微信版本不支持分享到朋友圈", toast());
        }
        // No share-result receiver is registered, because nothing reached WeChat and so there is
        // no result to wait for.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(TopicDetailActivity.FILTER_SHARE_RESULT)).isEmpty());

        // WeChat's answer to a share comes through WXEntryActivity as the share pages' broadcasts, to this app only.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // An empty send response is enough. The entry activity finishes, and among its broadcasts
        // are the share-result actions of all three share pages, each limited to this package.
        entry.onResp(new SendMessageToWX.Resp());
        assertTrue(entry.isFinishing());
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals("com.elvaren.fanggo", broadcast.getPackage());
            sent.add(broadcast.getAction());
        }
        assertTrue(sent.containsAll(Arrays.asList(TopicDetailActivity.FILTER_SHARE_RESULT,
                InformationDetailActivity.FILTER_SHARE_RESULT, QuesDetailActivity.FILTER_SHARE_RESULT)));
    }

    @Test
    public void topicListPagesOnAndAnUnknownTopicClosesItsPage() throws Exception {
        // 12 topics in the city: the server sends 10 a page.
        for (int i = 3; i <= 12; i++) {
            // Brings the city's topics up to 12. These added topics have an empty qids array and
            // no view count.
            m_Backend.getStore().table("topics").add(new JSONObject().put("id", "tp" + i).put("title", "专栏" + i)
                    .put("review_pic", "/upload/cover_topic.png").put("city_code", "440100").put("qids", new JSONArray()));
        }
        TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class).setup().get();
        ListView topics = list.findViewById(R.id.list_topic);
        assertTrue(until(() -> topics.getAdapter().getCount() == 10));
        // A topic without views shows only its question count.
        assertEquals("0个问题", ((TextView) topics.getAdapter().getView(9, null, topics).findViewById(R.id.tv_info)).getText().toString());
        // Calling onLoadMore directly asks for page 2, which holds the 2 remaining topics.
        list.onLoadMore(topics);
        assertTrue(until(() -> topics.getAdapter().getCount() == 12));
        // All 12 are held: scrolling to the end asks for nothing more.
        list.onLoadMore(topics);
        // With nothing more to fetch, a wait followed by idling the main looper gives any stray
        // load time to land before the count is checked again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, topics.getAdapter().getCount());
        // Pull to refresh starts again at page 1.
        list.onRefresh(topics);
        // A refresh drops back to the first page of 10.
        assertTrue(until(() -> topics.getAdapter().getCount() == 10));

        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("tpId", "tp-gone")).setup().get();
        // The backend has no topic with this id, so the detail page finishes itself and toasts.
        assertTrue(until(detail::isFinishing));
        assertEquals("找不回数据", toast());
    }
}
