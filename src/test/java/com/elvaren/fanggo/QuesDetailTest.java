/*
 * Robolectric tests that drive the question detail screen against the backend object's store: each
 * test seeds or reads JSON records through m_Backend.getStore(), opens the screen with open(),
 * taps views, and then checks both the screen and the store. The helpers at the bottom open a page
 * and wait for its content, run the claim flow through its confirmation dialog, fetch the latest
 * PayDialog or order, and build a WeChat pay-result intent for WXPayEntryActivity. The login set
 * by logIn() carries over between calls within a test, so claimRefusalsLeadWhereTheCodeSends
 * switches user before each claim. Started activities are read from the shadow's queue, one
 * getNextStartedActivity() for each expected start.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elvaren.base.ui.askahouse.PayDialog;
import com.elvaren.base.ui.imagewatch.PhotoBrowseActivity;
import com.elvaren.fanggo.ui.ApplySolverActivity;
import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.AskahouseWebActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.MyAnswerActivity;
import com.elvaren.fanggo.ui.PleadActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.view.RewardAlertDialog;
import com.elvaren.fanggo.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** QuesDetail: view, like, bookmark, comment, share, tip, refund and claim. */
public class QuesDetailTest extends AppTest {

    @Test
    public void viewShowsQuestionAnswerAdsCommentsPicturesAndRelated() throws Exception {
        // The question record is edited before open(), so the screen's first load already sees two
        // pictures and related question 1002.
        JSONObject q = m_Backend.getStore().question(1001);
        q.put("pic", new JSONArray().put("/upload/ad_home.png").put("/upload/ad_question.png")).put("relate_question", 1002);
        QuesDetailActivity page = open("1001");
        // Waits for both seeded comments, so later assertions don't race the asynchronous load.
        until(() -> comments(page).getChildCount() == 2);

        assertEquals(q.optString("content"), text(page, R.id.tv_ques_content));
        assertEquals(q.optString("answer"), text(page, R.id.txt_answer));
        assertEquals("李明", text(page, R.id.img_solver_name));
        // Only the store's counter is checked here; the screen's watch count is not asserted.
        assertEquals(121, q.optInt("watch_count"));
        assertEquals("很有用，谢谢答主！", ((TextView) comments(page).getChildAt(1).findViewById(R.id.tv_content)).getText().toString());
        for (int ad : new int[] {R.id.img_ad_top, R.id.img_ad_mid, R.id.img_ad_bottom}) {
            assertEquals(View.VISIBLE, page.findViewById(ad).getVisibility());
        }
        // Tapping the middle ad starts the in-app web page, and only the path suffix of its URL is
        // checked.
        page.findViewById(R.id.img_ad_mid).performClick();
        Intent ad = shadowOf(page).getNextStartedActivity();
        assertEquals(AskahouseWebActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringExtra("webUrl").endsWith("/index/?#/help/introduce"));

        // The second picture opens full screen on that picture.
        GridView pics = page.findViewById(R.id.gv_pd_ask_pic);
        until(() -> pics.getChildCount() == 2);
        // Position 1 and id 1 select the second picture, which the browser must open at pager
        // index 1.
        pics.performItemClick(pics.getChildAt(1), 1, 1);
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals(PhotoBrowseActivity.class.getName(), browse.getComponent().getClassName());
        // The captured intent is replayed into a real PhotoBrowseActivity so that its pager
        // position and label can be read.
        PhotoBrowseActivity photos = Robolectric.buildActivity(PhotoBrowseActivity.class, browse).setup().get();
        assertEquals(1, ((ViewPager) photos.findViewById(R.id.vp_photos)).getCurrentItem());
        // The label is the one-based index over the count: index 1 of two pictures gives 2/2.
        assertEquals("2/2", text(photos, R.id.tv_photo_index));

        // The related-question row opens another detail screen, passing the id as a string extra,
        // the same form that open() uses.
        page.findViewById(R.id.lv_relate_ques).performClick();
        Intent related = shadowOf(page).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("1002", related.getStringExtra("quesId"));
    }

    @Test
    public void eachBuildingSlideDialsOrOpensTheBuildingItShows() throws Exception {
        // Two buildings with distinct phone parts and item ids let each slide's actions be matched
        // to the name that slide shows.
        m_Backend.getStore().question(1001).put("relate_building", new JSONArray()
                .put(new JSONObject().put("name", "天河花园").put("host_telephone", "4001").put("extension_telephone", "11").put("item_id", "7"))
                .put(new JSONObject().put("name", "珠江新城").put("host_telephone", "4002").put("extension_telephone", "22").put("item_id", "8")));
        QuesDetailActivity page = open("1001");
        assertEquals(View.VISIBLE, page.findViewById(R.id.bsv_building).getVisibility());
        ViewGroup slides = page.findViewById(R.id.viewPager);
        // Three children for two buildings: the looping slider holds a copy, so one name appears
        // on two slides.
        until(() -> slides.getChildCount() == 3);

        // The pager keeps the slides beside the shown one, the copy that loops to the last among them.
        for (int i = 0; i < slides.getChildCount(); i++) {
            View slide = slides.getChildAt(i);
            boolean first = "天河花园".equals(((TextView) slide.findViewById(R.id.tv_name)).getText().toString());
            slide.findViewById(R.id.img_call).performClick();
            // Idling the main looper runs the click's posted work before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent dial = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // Host and extension are joined with two commas, e.g. 4001 and 11 give tel:4001,,11.
            assertEquals(first ? "tel:4001,,11" : "tel:4002,,22", dial.getData().toString());
            slide.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The slide body opens a web detail URL ending in /detail/<item_id>-, e.g. item 7
            // gives /detail/7-.
            assertTrue(shadowOf(page).getNextStartedActivity().getStringExtra("webUrl").endsWith(first ? "/detail/7-" : "/detail/8-"));
        }
    }

    @Test
    public void likeAndBookmarkTheQuestion() throws Exception {
        logIn("13800000004");
        QuesDetailActivity page = open("1006");
        JSONObject me = m_Backend.getStore().user("u_chen");

        page.findViewById(R.id.lv_zantong).performClick();
        until(() -> "已赞同".equals(text(page, R.id.btn_zantong)));
        // The count of 1 after a single tap assumes the store starts question 1006 with no likes.
        assertEquals("1", text(page, R.id.tv_useful_count));
        // The user record's liked array is checked by a string search over its JSON text.
        assertTrue(me.getJSONArray("liked").toString().contains("1006"));

        assertEquals("收藏", text(page, R.id.btn_fav));
        page.findViewById(R.id.lv_fav).performClick();
        until(() -> "已收藏".equals(text(page, R.id.btn_fav)));
        assertTrue(me.getJSONArray("fav").toString().contains("1006"));
        // Bookmarking also broadcasts FILTER_FAV_CHANGE_RESULT; any broadcast with that action
        // satisfies the check.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AskMainActivity.FILTER_FAV_CHANGE_RESULT.equals(i.getAction())));
    }

    @Test
    public void commentAndLikeAComment() throws Exception {
        logIn("13800000004");
        QuesDetailActivity page = open("1001");
        until(() -> comments(page).getChildCount() == 2);
        // Table size before submitting; exactly one comment should be added.
        int before = m_Backend.getStore().table("comments").size();

        page.findViewById(R.id.txt_add_comment).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lv_edit_commt_box).getVisibility());
        // An empty submit is refused with a toast before any request is sent.
        page.findViewById(R.id.tv_sub_commt).performClick();
        assertEquals("请输入您的评论", toast());
        ((TextView) page.findViewById(R.id.edt_comment)).setText("写得很清楚");
        page.findViewById(R.id.tv_sub_commt).performClick();
        // The edit box closing marks the end of the request.
        until(() -> page.findViewById(R.id.lv_edit_commt_box).getVisibility() == View.GONE);
        assertEquals(before + 1, m_Backend.getStore().table("comments").size());
        // New comments are read from index 0, so the store inserts them at the front rather than
        // appending them.
        JSONObject added = m_Backend.getStore().table("comments").get(0);
        assertEquals("写得很清楚", added.optString("content"));
        assertEquals("u_chen", added.optString("user_token"));

        // The newer comment (c2, by 王芳) is first; the tap likes it.
        TextView praise = comments(page).getChildAt(0).findViewById(R.id.tv_praise);
        assertEquals("0", praise.getText().toString());
        praise.performClick();
        until(() -> "1".equals(praise.getText().toString()));
        // A like is stored as the user's token in the comment's likes array.
        assertTrue(m_Backend.getStore().find("comments", "id", "c2").getJSONArray("likes").toString().contains("u_chen"));
        // c1 is liked already: the tap takes the like back.
        TextView liked = comments(page).getChildAt(1).findViewById(R.id.tv_praise);
        assertEquals("1", liked.getText().toString());
        liked.performClick();
        until(() -> "0".equals(liked.getText().toString()));
        // Unliking removes the token, which leaves c1's likes empty.
        assertEquals(0, m_Backend.getStore().find("comments", "id", "c1").getJSONArray("likes").length());
    }

    @Test
    public void shareOpensTheMenuAndFindsNoWeChat() throws Exception {
        QuesDetailActivity page = open("1001");
        page.findViewById(R.id.lv_share).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lv_share_menu).getVisibility());
        // The menu hides before the WeChat check, so the toast appears because WeChat is absent
        // under Robolectric.
        page.findViewById(R.id.tv_share_friend).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.lv_share_menu).getVisibility());
        assertEquals("未安装微信，或微信版本不支持分享到朋友圈", toast());
    }

    @Test
    public void tipTheAnswererFromTheBalance() throws Exception {
        logIn("13800000004");
        QuesDetailActivity page = open("1001");

        page.findViewById(R.id.lv_zanshang).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lv_zan_price_box).getVisibility());
        // Preset 20 and then submit: the submit creates the order before the pay dialog shows.
        page.findViewById(R.id.tv_price_twenty).performClick();
        page.findViewById(R.id.tv_pay_submit).performClick();
        PayDialog pay = waitForPayDialog();
        assertEquals("￥20", text(pay, R.id.tv_pay_price));
        // Shows the logged-in user's available balance of 100, formatted with two decimals.
        assertEquals("可用余额￥100.00", text(pay, R.id.tv_pay_balance));
        JSONObject order = lastOrder();
        assertEquals("tip", order.optString("type"));
        assertEquals(20.0, order.optDouble("price"), 0.001);
        // The order names the answerer as solver, the account the tip goes to.
        assertEquals("u_lee", order.optString("solver"));

        pay.findViewById(R.id.btn_pay_balance).performClick();
        until(() -> !pay.isShowing());
        assertEquals("支付成功，感谢您的赞赏!", toast());
        assertTrue(order.optBoolean("paid"));
        // The asker drops from 100 to 80 available, and the answerer's disable_balance ends at 18
        // for the 20 tip.
        assertEquals(80.0, m_Backend.getStore().user("u_chen").optDouble("available_balance"), 0.001);
        assertEquals(18.0, m_Backend.getStore().user("u_lee").optDouble("disable_balance"), 0.001);
    }

    @Test
    public void tipAmountsAndPaymentsThatDoNotGoThrough() throws Exception {
        logIn("13800000004");
        QuesDetailActivity page = open("1001");
        // Order count taken first, to prove that the empty-amount refusal creates no order.
        int orders = m_Backend.getStore().table("orders").size();
        page.findViewById(R.id.lv_zanshang).performClick();

        // No amount: refused before any order.
        page.findViewById(R.id.tv_pay_submit).performClick();
        assertEquals("亲，请输入赞赏的金额", toast());
        assertEquals(orders, m_Backend.getStore().table("orders").size());

        // A typed amount keeps two decimals and replaces the preset.
        page.findViewById(R.id.tv_price_ten).performClick();
        TextView typed = page.findViewById(R.id.edt_ot_price);
        // Setting 120.456 leaves 120.45: the field cuts the digits after two decimals, and the
        // typed amount overrides the ten preset.
        typed.setText("120.456");
        assertEquals("120.45", typed.getText().toString());
        page.findViewById(R.id.tv_pay_submit).performClick();
        PayDialog pay = waitForPayDialog();
        JSONObject order = lastOrder();
        assertEquals(120.45, order.optDouble("price"), 0.001);

        // The balance (100) is short: the server refuses and the dialog stays.
        pay.findViewById(R.id.btn_pay_balance).performClick();
        // The refusal arrives as a toast after the request, so the test waits for it.
        until(() -> "余额不足".equals(toast()));
        assertTrue(pay.isShowing());

        // Alipay answers unpaid here: the dialog stays for another choice.
        pay.findViewById(R.id.btn_pay_alipay).performClick();
        // Alipay's unpaid result shows the base AlertDialog, which the latest dialog's class tells
        // apart from PayDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof com.elvaren.base.ui.myview.AlertDialog);
        assertEquals("你已取消支付~！", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        assertTrue(pay.isShowing());

        // WeChat can't be reached here; its pay callback still closes the dialog as paid.
        pay.findViewById(R.id.btn_pay_wechat).performClick();
        until(() -> "调起微信失败".equals(toast()));
        assertTrue(pay.isShowing());
        // errCode -2 is the SDK's user-cancel code.
        Robolectric.buildActivity(WXPayEntryActivity.class, wxPayResult(-2)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a cancelled WeChat payment leaves the dialog", pay.isShowing());
        // errCode 0 is success; the callback reaches the open PayDialog and closes it.
        Robolectric.buildActivity(WXPayEntryActivity.class, wxPayResult(0)).setup();
        until(() -> !pay.isShowing());
        assertEquals("支付成功，感谢您的赞赏!", toast());
        // The order record stays unpaid, because only the client-side callback ran.
        assertFalse(order.optBoolean("paid"));
    }

    @Test
    public void askerAppliesForARefundWithAReason() throws Exception {
        logIn("13800000004");
        JSONObject q = m_Backend.getStore().question(1002);
        // The answer time is set one hour back, in the same yyyy-MM-dd HH:mm:ss form, so the
        // refund button opens enabled.
        q.put("answer_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 3600_000)));
        QuesDetailActivity page = open("1002");
        TextView refund = page.findViewById(R.id.txt_apply_refund);
        assertTrue(refund.isEnabled());
        assertEquals("申请退款", refund.getText().toString());

        refund.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lv_edit_refund_box).getVisibility());
        // An empty reason is refused with a toast, and the status stays 0.
        page.findViewById(R.id.tv_commit_refund).performClick();
        assertEquals("请输入您的退款原因，比如不满意的地方", toast());
        assertEquals(0, q.optInt("apply_refund_status"));

        ((TextView) page.findViewById(R.id.edt_reason)).setText("回答太简单");
        page.findViewById(R.id.tv_commit_refund).performClick();
        // The button turning disabled marks the server's reply.
        until(() -> !refund.isEnabled());
        assertEquals("已申请退款，审核中", refund.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.lv_edit_refund_box).getVisibility());
        // Status 1 is the state the button shows as applied and under review.
        assertEquals(1, q.optInt("apply_refund_status"));
        assertEquals("回答太简单", q.optString("refund_reason"));
    }

    @Test
    public void answererClaimsARewardQuestion() throws Exception {
        logIn("13800000001");
        // Question 1004 is an open reward question, so the claim button shows for the answerer who
        // logged in.
        QuesDetailActivity page = open("1004");
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_accept).getVisibility());

        claim(page);
        until(() -> page.findViewById(R.id.btn_accept).getVisibility() == View.GONE);
        assertEquals("u_lee", m_Backend.getStore().question(1004).optString("solver"));
        // After the claim, the reply button takes the place of the claim button and the solver's
        // name fills in.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_to_reply).getVisibility());
        assertEquals("李明", text(page, R.id.img_solver_name));
    }

    @Test
    public void claimRefusalsLeadWhereTheCodeSends() throws Exception {
        // A second open reward question, asked by 刘洋.
        m_Backend.getStore().table("questions").add(new JSONObject(m_Backend.getStore().question(1004).toString())
                .put("qid", 1010).put("asker", "u_liu"));

        logIn("13800000003");                    // 赵强 is frozen: 1007 → appeal
        assertEquals(PleadActivity.class.getName(), claimRefused("1010", null).getComponent().getClassName());
        logIn("13800000004");                    // 陈晨 is no answerer: 1008 → apply
        assertEquals(ApplySolverActivity.class.getName(), claimRefused("1010", null).getComponent().getClassName());
        logIn("13800000001");                    // 李明 holds 1004 unanswered: 5003 → my answers
        // Claims 1004 through the service directly (status 0), so the user holds an unanswered
        // claim before trying 1010.
        assertEquals(0, dataSource().getService(com.elvaren.fanggo.model.ask.AskService.class).qiangdaQues("1004").statusCode);
        assertEquals(MyAnswerActivity.class.getName(), claimRefused("1010", null).getComponent().getClassName());
        logIn("13800000002");                    // 王芳 is too late: 5002 → the page closes
        // The page opens before the store gives 1010 a solver, so the claim button is still
        // offered and the server refuses the claim.
        QuesDetailActivity page = open("1010");
        m_Backend.getStore().question(1010).put("solver", "u_lee");
        // No activity starts for this refusal; its button finishes the page instead.
        assertNull(claimRefused(null, page));
        assertTrue(page.isFinishing());
    }

    @Test
    public void actionsAskForLoginWhenLoggedOut() throws Exception {
        QuesDetailActivity page = open("1001");
        until(() -> comments(page).getChildCount() == 2);
        // Each tap while logged out starts LoginActivity instead of its action; the views inside
        // the hidden boxes still take performClick.
        int[] taps = {R.id.lv_zantong, R.id.lv_fav, R.id.txt_add_comment, R.id.tv_sub_commt, R.id.tv_pay_submit};
        for (int id : taps) {
            page.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        // A comment's like button asks for login too.
        comments(page).getChildAt(0).findViewById(R.id.tv_praise).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    /** The screen as a question row opens it, with the question shown. */
    static QuesDetailActivity open(String quesId) throws InterruptedException {
        // quesId travels as a string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuesDetailActivity.class).putExtra("quesId", quesId);
        QuesDetailActivity page = Robolectric.buildActivity(QuesDetailActivity.class, intent).setup().get();
        // Waits for the question text, so callers get a page that has already loaded.
        until(() -> text(page, R.id.tv_ques_content).length() > 0);
        return page;
    }

    /** Taps btn_accept and confirms in the RewardAlertDialog. */
    private static void claim(QuesDetailActivity page) {
        page.findViewById(R.id.btn_accept).performClick();
        // The confirmation is the latest dialog, and tv_positive confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof RewardAlertDialog);
        confirm.findViewById(R.id.tv_positive).performClick();
    }

    /** Claims on a page (opened for quesId when page is null), taps the refusal's button, returns what it starts. */
    private Intent claimRefused(String quesId, QuesDetailActivity page) throws InterruptedException {
        // When page is null a fresh page is opened, so each logged-in user gets their own screen.
        QuesDetailActivity p = page != null ? page : open(quesId);
        claim(p);
        until(() -> ShadowDialog.getLatestDialog() instanceof com.elvaren.base.ui.myview.AlertDialogSingle);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // Clears the latest dialog, so the next claim's wait can't match this one.
        ShadowDialog.reset();
        return shadowOf(p).getNextStartedActivity();
    }

    /**
     * Waits until the latest dialog is a PayDialog, because the order request runs before the
     * dialog shows.
     */
    private static PayDialog waitForPayDialog() throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The latest order is the table's last element: orders are appended, unlike comments.
     */
    private JSONObject lastOrder() {
        java.util.List<JSONObject> orders = m_Backend.getStore().table("orders");
        return orders.get(orders.size() - 1);
    }

    /** The intent WeChat sends to WXPayEntryActivity with a pay result. */
    private static Intent wxPayResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        android.os.Bundle bundle = new android.os.Bundle();
        // toBundle writes the result into the extras the SDK reads back from the intent.
        resp.toBundle(bundle);
        String pkg = "com.tencent.mm";
        int sdk = 0x27000D00;
        return new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdk, pkg))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
    }

    /**
     * The comment list's container; its child count is the number of comments rendered.
     */
    static ViewGroup comments(Activity page) {
        return page.findViewById(R.id.lv_comments);
    }

    /**
     * Reads a TextView's text on an activity; throws if the id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same read for views inside a dialog.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

}
