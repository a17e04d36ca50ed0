/*
 * Robolectric tests of AskRewardActivity, which posts a question with a reward price instead of a
 * chosen answerer and is reached from the Ask tab's last row. They reuse AskOnlineTest's question
 * text, gallery and dialog helpers. Each test checks the price and length rules, the payment
 * dialog, and the store's questions table and balance. Other tests cover the bind-mobile panel
 * that appears when the logged-in user has no mobile, and what happens to a removed picture.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.AskOnlineTest.QUESTION;
import static com.elvaren.fanggo.AskOnlineTest.addFirstGalleryPicture;
import static com.elvaren.fanggo.AskOnlineTest.galleryOf;
import static com.elvaren.fanggo.AskOnlineTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.askahouse.PayDialog;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.AskRewardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Post a reward question and pay, with binding a mobile number on the same screen. */
public class AskRewardTest extends AppTest {

    /** Taps the Ask tab's reward row (the one without an answerer) and opens the screen it starts. */
    private static AskRewardActivity openFromAskTab() throws Exception {
        AskMainActivity main = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_answerner);
        // The adapter count includes the header, so more than one item means at least one row
        // below it.
        assertTrue(until(() -> list.getAdapter().getCount() > 1));
        int last = list.getAdapter().getCount() - 1;
        // The reward row is the one with an empty token. It sits last in the adapter, as
        // AskMainTest also checks after load more.
        assertTrue(Misc.isEmpty(((AnswererItemVo) list.getAdapter().getItem(last)).user_token));
        // getView builds a fresh row, so the button is found even if the last row is not laid out.
        TextView reward = list.getAdapter().getView(last, null, list).findViewById(R.id.btn_operate);
        assertEquals("悬赏提问", reward.getText().toString());
        reward.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AskRewardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AskRewardActivity.class, intent).setup().get();
    }

    private JSONObject lastQuestion() {
        List<JSONObject> all = m_Backend.getStore().table("questions");
        return all.get(all.size() - 1);
    }

    @Test
    public void postARewardQuestionAndPayFromTheBalance() throws Exception {
        logIn("13800000004");
        AskRewardActivity page = openFromAskTab();
        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        // tv_price_twenty chooses 20, which both the payment dialog and the stored price show.
        page.findViewById(R.id.tv_price_twenty).performClick();
        page.findViewById(R.id.tv_ask_submit).performClick();
        assertTrue(until(() -> shown(PayDialog.class) != null));
        PayDialog pay = shown(PayDialog.class);
        assertEquals("￥20", ((TextView) pay.findViewById(R.id.tv_pay_price)).getText().toString());

        JSONObject q = lastQuestion();
        assertEquals(QUESTION, q.getString("content"));
        // is_reward 1 marks the row as a reward question; it is created before payment and paid
        // afterwards.
        assertEquals(1, q.getInt("is_reward"));
        assertEquals(20.0, q.getDouble("price"), 0.001);

        pay.findViewById(R.id.btn_pay_balance).performClick();
        assertTrue(until(page::isFinishing));
        assertEquals("提问成功！", toast());
        assertEquals(1, q.getInt("status"));
        // 100 − 20 = 80 taken from u_chen's balance; the payer is charged the full reward.
        assertEquals(80.0, m_Backend.getStore().user("u_chen").getDouble("available_balance"), 0.001);
    }

    @Test
    public void thePriceIsTenTwentyOrATypedAmountOfAtLeastTen() throws Exception {
        logIn("13800000004");
        int before = m_Backend.getStore().table("questions").size();
        AskRewardActivity page = openFromAskTab();
        TextView content = page.findViewById(R.id.txt_ques_content);
        TextView price = page.findViewById(R.id.edt_ot_price);
        View submit = page.findViewById(R.id.tv_ask_submit);

        content.setText("房子多少钱");
        page.findViewById(R.id.tv_price_ten).performClick();
        // Five characters with the ten preset tapped: the length check fires first.
        submit.performClick();
        assertEquals("亲，请输入不少于10个字的问题吧", toast());
        content.setText(QUESTION);
        price.setText("");
        // With the typed amount empty, submit is refused with the minimum-price toast, even though
        // ten was tapped earlier.
        submit.performClick();
        assertEquals("最低悬赏价格10元哦~", toast());
        // 9.99 is just under the minimum of 10.
        price.setText("9.99");
        submit.performClick();
        assertEquals("最低悬赏价格10元哦~", toast());
        assertNull(shown(PayDialog.class));
        assertEquals(before, m_Backend.getStore().table("questions").size());

        // A typed amount keeps two decimals and is the price asked.
        price.setText("12.345");
        // The field cuts to two decimals: 12.345 becomes 12.34, not the 12.35 that half-up
        // rounding would give.
        assertEquals("12.34", price.getText().toString());
        submit.performClick();
        assertTrue(until(() -> shown(PayDialog.class) != null));
        assertEquals("￥12.34", ((TextView) shown(PayDialog.class).findViewById(R.id.tv_pay_price)).getText().toString());
        assertEquals(12.34, lastQuestion().getDouble("price"), 0.001);
    }

    @Test
    public void anUnboundMobileOpensTheBindPanelAndBindingAsksAgain() throws Exception {
        AskOnlineTest.logInWithoutMobile();
        int before = m_Backend.getStore().table("questions").size();
        AskRewardActivity page = openFromAskTab();
        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        page.findViewById(R.id.tv_price_ten).performClick();
        page.findViewById(R.id.tv_ask_submit).performClick();
        View panel = page.findViewById(R.id.lv_bind);
        assertTrue(until(() -> panel.getVisibility() == View.VISIBLE));
        assertEquals(before, m_Backend.getStore().table("questions").size());

        // A mobile another user holds, then a wrong code: the server's reason with its code.
        ((TextView) page.findViewById(R.id.edt_vfmobile)).setText("13800000001");
        ((TextView) page.findViewById(R.id.edt_code)).setText("000000");
        page.findViewById(R.id.tv_bind_mobile).performClick();
        // A mobile another user already holds, with a made-up code: the toast ends with the
        // server's code in brackets, 1027 here.
        assertTrue(until(() -> toast().endsWith("[1027]")));
        ((TextView) page.findViewById(R.id.edt_vfmobile)).setText("13900000009");
        page.findViewById(R.id.btn_send_code).performClick();
        assertTrue(until(() -> "已发送".equals(toast())));
        String sms = m_Backend.getStore().smsCode("13900000009", ElvaRenApi.SMS_TYPE_BIND_MOBILE);
        ((TextView) page.findViewById(R.id.edt_code)).setText(sms + "9");
        page.findViewById(R.id.tv_bind_mobile).performClick();
        assertTrue(until(() -> toast().endsWith("[4003]")));
        assertEquals("", m_Backend.getStore().user("u_liu").getString("mobile"));

        ((TextView) page.findViewById(R.id.edt_code)).setText(sms);
        page.findViewById(R.id.tv_bind_mobile).performClick();
        assertTrue(until(() -> shown(PayDialog.class) != null));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("13900000009", m_Backend.getStore().user("u_liu").getString("mobile"));
        // ￥10 is the price picked before the bind panel appeared, and it is kept through binding.
        assertEquals("￥10", ((TextView) shown(PayDialog.class).findViewById(R.id.tv_pay_price)).getText().toString());
        assertEquals(before + 1, m_Backend.getStore().table("questions").size());
    }

    @Test
    public void aPictureRemovedAfterTheBindStepIsNotSentWithTheQuestion() throws Exception {
        galleryOf(1);
        AskOnlineTest.logInWithoutMobile();
        AskRewardActivity page = openFromAskTab();
        // One picture is attached before the first submit, which stops at the bind panel.
        addFirstGalleryPicture(page);
        ((TextView) page.findViewById(R.id.txt_ques_content)).setText(QUESTION);
        page.findViewById(R.id.tv_price_ten).performClick();
        page.findViewById(R.id.tv_ask_submit).performClick();
        assertTrue(until(() -> page.findViewById(R.id.lv_bind).getVisibility() == View.VISIBLE));

        // The picture is removed and the question asked again, the mobile bound meanwhile.
        page.findViewById(R.id.img_del_one).performClick();
        // The mobile is set in the store directly, so the second submit passes the bind check
        // without the panel's SMS step.
        m_Backend.getStore().user("u_liu").put("mobile", "13900000009");
        page.findViewById(R.id.tv_ask_submit).performClick();
        assertTrue(until(() -> shown(PayDialog.class) != null));
        assertEquals(QUESTION, lastQuestion().getString("content"));
        // An empty pic array shows that the deleted picture is not sent with the resubmitted
        // question.
        assertEquals(0, lastQuestion().getJSONArray("pic").length());
    }
}
