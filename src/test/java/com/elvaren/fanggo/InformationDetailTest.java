/*
 * Exercises the article detail screen against the in-memory backend m_Backend. The tests cover
 * what the screen loads into its web view and lists, the comment like toggle, the comment form and
 * its length limit, the reader's business card, and sharing when WeChat is absent. Each test opens
 * the screen through open, which waits for the asynchronous loads to land. The tests then read
 * views together with the backend store, whose rows the screen's requests change. logIn decides
 * who the reader is, and a screen opened before any logIn acts for an anonymous reader.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Articles, an article: its page, comments and their likes, posting a comment, recommendations, the reader's card, sharing. */
public class InformationDetailTest extends AppTest {

    /** The article screen opened as its callers open it, once its comments and recommendations have come. */
    static InformationDetailActivity open(String nid) throws Exception {
        // "infoId" is the extra the screen reads for the article id; the article list test checks
        // that its rows pass this same key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationDetailActivity.class).putExtra("infoId", nid);
        // setup() runs create, start and resume, which sets off the article, comment and
        // recommendation loads.
        InformationDetailActivity screen = Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();
        // The comments and recommendations have come when the 相关推荐 title shows.
        assertTrue(until(() -> screen.findViewById(R.id.tv_recomm).getVisibility() == View.VISIBLE));
        // until polls its condition and returns whether it came true. Wrapping it in assertTrue
        // makes a timeout fail the test instead of letting the assertions that follow run too
        // early.
        return screen;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aReaderSeesTheArticleItsCommentsRecommendationsAndOwnCard() throws Exception {
        logIn("13800000001");
        InformationDetailActivity screen = open("n1");
        WebView web = screen.findViewById(R.id.wv_info);
        // The URL is loaded only after the article answer arrives, so it has to be waited for
        // separately.
        assertTrue(until(() -> shadowOf(web).getLastLoadedUrl() != null));
        // The page is the site's hash route for the article id, built from FANGGO_BASE_API.
        assertEquals(ElvaRenApi.FANGGO_BASE_API + "/index/?#/article/n1/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Opening the screen counted one view on the article's row in the store.
        assertEquals(201, m_Backend.getStore().find("news", "nid", "n1").getInt("watch_count"));

        ViewGroup comments = screen.findViewById(R.id.lv_comments);
        assertEquals(1, comments.getChildCount());
        assertEquals("陈晨", text(comments.getChildAt(0), R.id.tv_name));
        assertEquals("额度提高了，利好首套。", text(comments.getChildAt(0), R.id.tv_content));

        // Two other articles of the city, then three answered questions.
        ViewGroup recommended = screen.findViewById(R.id.lv_recomm);
        // Five rows: indexes 0 and 1 are articles and indexes 2 to 4 are questions. This is why
        // tapping child 0 opens an article and tapping child 2 opens a question.
        assertEquals(5, recommended.getChildCount());
        assertEquals("年末楼市成交回暖", text(recommended.getChildAt(0), R.id.tv_info));
        recommended.getChildAt(0).performClick();
        assertEquals("n2", shadowOf(screen).getNextStartedActivity().getStringExtra("infoId"));
        recommended.getChildAt(2).performClick();
        Intent toQuestion = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), toQuestion.getComponent().getClassName());
        // The "from" extra tells the question screen which screen sent the reader.
        assertEquals(InformationDetailActivity.class.getName(), toQuestion.getStringExtra("from"));

        // 李明 has a card he lets show: it invites to read, dials him and shows his QR code.
        assertTrue(until(() -> screen.findViewById(R.id.lv_crad).getVisibility() == View.VISIBLE));
        assertEquals("李明  邀您阅读", text(screen.getWindow().getDecorView(), R.id.tv_card_name));
        assertEquals("广州安居地产 | 房产顾问", text(screen.getWindow().getDecorView(), R.id.tv_cardinfo));
        screen.findViewById(R.id.img_phone).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the card owner's mobile, the same number this reader logged in
        // with.
        assertEquals("tel:13800000001", dial.getData().toString());
        screen.findViewById(R.id.img_wechat).performClick();
        // img_wechat shows the QR panel and img_cancel hides it again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lv_wxcode).getVisibility());
        screen.findViewById(R.id.img_cancel).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.lv_wxcode).getVisibility());
    }

    @Test
    public void aReaderLikesAndUnlikesACommentAndPostsOne() throws Exception {
        logIn("13800000001");
        InformationDetailActivity screen = open("n1");
        JSONObject comment = m_Backend.getStore().find("news_comments", "id", "nc1");
        TextView praise = ((ViewGroup) screen.findViewById(R.id.lv_comments)).getChildAt(0).findViewById(R.id.tv_praise);
        assertEquals("0", praise.getText().toString());

        // A like is sent to the server and the count updates when the answer comes. The store then
        // records the reader's token in the comment's likes array, and a second tap removes it.
        praise.performClick();
        assertTrue(until(() -> "1".equals(praise.getText().toString())));
        assertEquals("谢谢您的赞！", toast());
        assertEquals("[\"u_lee\"]", comment.getJSONArray("likes").toString());
        praise.performClick();
        assertTrue(until(() -> "0".equals(praise.getText().toString())));
        assertEquals(0, comment.getJSONArray("likes").length());

        screen.findViewById(R.id.tv_comment).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lv_edit_commt_box).getVisibility());
        TextView edit = screen.findViewById(R.id.edt_comment);
        edit.setText("利率也降了");
        // The counter shows characters typed over the 320 limit: the five characters typed give
        // 5/320.
        assertEquals("5/320", text(screen.getWindow().getDecorView(), R.id.tv_cmm_limit));
        screen.findViewById(R.id.tv_sub_commt).performClick();
        // After a successful post the input box hides and the typed text is cleared.
        assertTrue(until(() -> screen.findViewById(R.id.lv_edit_commt_box).getVisibility() == View.GONE));
        assertEquals("评论成功，等待管理员审核！", toast());
        assertEquals("", edit.getText().toString());
        // The test expects the posted comment at index 0 of the store's comment table, carrying
        // the reader's token and the article id.
        JSONObject posted = m_Backend.getStore().table("news_comments").get(0);
        assertEquals("利率也降了", posted.getString("content"));
        assertEquals("u_lee", posted.getString("user_token"));
        assertEquals("n1", posted.getString("nid"));
    }

    @Test
    public void commentsNeedALoginAndAFittingLength() throws Exception {
        // Before any logIn there is no reader, so no card shows. Liking a comment and posting one
        // both send the reader to LoginActivity.
        InformationDetailActivity anonymous = open("n1");
        assertEquals(View.GONE, anonymous.findViewById(R.id.lv_crad).getVisibility());
        ((ViewGroup) anonymous.findViewById(R.id.lv_comments)).getChildAt(0).findViewById(R.id.tv_praise).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());
        ((TextView) anonymous.findViewById(R.id.edt_comment)).setText("匿名评论");
        anonymous.findViewById(R.id.tv_sub_commt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        logIn("13800000004");
        InformationDetailActivity reader = open("n1");
        // 陈晨 has no card.
        assertTrue(until(() -> reader.findViewById(R.id.lv_crad).getVisibility() == View.GONE));
        TextView edit = reader.findViewById(R.id.edt_comment);
        // An empty comment is refused before anything is sent.
        reader.findViewById(R.id.tv_sub_commt).performClick();
        assertEquals("请输入您的评论", toast());
        StringBuilder tooLong = new StringBuilder();
        // 321 characters is one over the limit. The counter turns reward_red and submitting is
        // refused.
        for (int i = 0; i < 321; i++) {
            tooLong.append('字');
        }
        edit.setText(tooLong);
        assertEquals("321/320", text(reader.getWindow().getDecorView(), R.id.tv_cmm_limit));
        assertEquals(reader.getResources().getColor(R.color.reward_red), ((TextView) reader.findViewById(R.id.tv_cmm_limit)).getCurrentTextColor());
        reader.findViewById(R.id.tv_sub_commt).performClick();
        assertEquals("字数超出限制，请稍作删减", toast());
        // Neither the refused post nor the anonymous like reached the store: only the seeded
        // comment is there, with no likes.
        assertEquals(1, m_Backend.getStore().table("news_comments").size());
        assertEquals(0, m_Backend.getStore().find("news_comments", "id", "nc1").getJSONArray("likes").length());
    }

    @Test
    public void aMissingArticleShowsNoCommentsNorRecommendations() throws Exception {
        // open still returns for an unknown id, so the recommendations title shows even when both
        // lists stay hidden and no page is loaded.
        InformationDetailActivity screen = open("n-gone");
        assertEquals(View.GONE, screen.findViewById(R.id.lv_recomm).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lv_comments).getVisibility());
        assertEquals(null, shadowOf((WebView) screen.findViewById(R.id.wv_info)).getLastLoadedUrl());
    }

    @Test
    public void sharingAnArticleWithoutWeChatSaysSoAndWaitsForNoResult() throws Exception {
        logIn("13800000001");
        InformationDetailActivity screen = open("n1");
        // No WeChat package is installed in this test, so the share check fails.
        assertEquals(false, ((FanggoApplication) RuntimeEnvironment.getApplication()).getSendToWX().checkWX());
        View menu = screen.findViewById(R.id.lv_share_menu);
        for (int button : new int[] {R.id.tv_share_friend, R.id.tv_share_group}) {
            // The toast is reset on each round so that toast() reads this round's message.
            ShadowToast.reset();
            screen.findViewById(R.id.img_share).performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            screen.findViewById(button).performClick();
            assertEquals(View.GONE, menu.getVisibility());
            assertEquals("未安装微信，或微信版本不支持分享到朋友圈", toast());
        }
        // Because sharing never started, the screen registered no receiver for the share result.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(InformationDetailActivity.FILTER_SHARE_RESULT)).isEmpty());
    }
}
