/*
 * Robolectric tests of the wallet screen, run against the in-process backend m_Backend from
 * AppTest, whose store the tests both seed and inspect. openWallet logs in, opens
 * NMyBalanceActivity from the intent that the Mine tab's wallet row starts, and waits for its bill
 * list. withdrawForm builds on openWallet to fill the withdraw fields, reading the SMS code
 * straight from the store. Each test then drives clicks and polls with until until the
 * asynchronous server replies show on screen, and checks both the views and the store's rows.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.NMyBalanceActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.WalletQuesTipsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Wallet balance and bills, and withdraw to Alipay, from the Mine tab's wallet row. */
public class WalletTest extends AppTest {

    /**
     * Text of the view with this id in the activity; the view must be a TextView or the cast
     * throws.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in, taps the Mine tab's wallet row and opens the wallet it starts, its bills loaded. */
    private NMyBalanceActivity openWallet(String mobile) throws Exception {
        logIn(mobile);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_wallet).performClick();
        // Under Robolectric the click only records the intent, so the wallet is built from that
        // recorded intent and gets exactly what the row sent.
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(NMyBalanceActivity.class.getName(), intent.getComponent().getClassName());
        NMyBalanceActivity wallet = Robolectric.buildActivity(NMyBalanceActivity.class, intent).setup().get();
        ListView bills = wallet.findViewById(R.id.lv_list_view);
        // Bills load asynchronously; until polls and returns false when it gives up, so a wallet
        // whose first page never arrives fails here rather than in the caller.
        assertTrue(until(() -> bills.getAdapter().getCount() > 0));
        return wallet;
    }

    private static TextView billRow(NMyBalanceActivity wallet, int position, int id) {
        ListView bills = wallet.findViewById(R.id.lv_list_view);
        // Passing a null convertView makes the adapter build a fresh row on each call, so the row
        // shows the data now at that position.
        return bills.getAdapter().getView(position, null, bills).findViewById(id);
    }

    @Test
    public void walletShowsBalanceAndBillsAndABillOpensItsQuestion() throws Exception {
        // With 5 set as not withdrawable, the page shows 41 while the amount hint stops at 36, so
        // the shown balance counts those 5, and tv_can_not below reports them.
        m_Backend.getStore().user("u_lee").put("disable_balance", 5.0);
        NMyBalanceActivity wallet = openWallet("13800000001");

        assertEquals("41", text(wallet, R.id.tv_balance));
        assertEquals("1~36", ((TextView) wallet.findViewById(R.id.edt_amount)).getHint().toString());
        ListView bills = wallet.findViewById(R.id.lv_list_view);
        assertEquals(1, bills.getAdapter().getCount());
        assertEquals("回答收入", billRow(wallet, 0, R.id.tv_title).getText().toString());
        assertEquals("+18", billRow(wallet, 0, R.id.tv_amount).getText().toString());

        // Clicking bill 0 opens the question the bill came from; quesId 1001 is that bill's
        // question id.
        bills.performItemClick(null, 0, 0);
        Intent detail = shadowOf(wallet).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("quesId"));

        // Part of the balance can't be withdrawn yet: tv_see_reason tells why.
        assertEquals("有5元不能提现", text(wallet, R.id.tv_can_not));
        wallet.findViewById(R.id.tv_see_reason).performClick();
        // The latest dialog Robolectric recorded is the one the click above opened.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString()
                .contains("回答收入需在回答问题后72小时"));

        // The header's right view opens the help page, whose list must hold each entry of
        // ElvaRenApi.initWalletQuesTips(); position 2 is the third tip.
        wallet.findViewById(R.id.v_headRight).performClick();
        Intent tips = shadowOf(wallet).getNextStartedActivity();
        WalletQuesTipsActivity page = Robolectric.buildActivity(WalletQuesTipsActivity.class, tips).setup().get();
        ListView list = page.findViewById(R.id.list_tips);
        assertEquals(ElvaRenApi.initWalletQuesTips().size(), list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_title);
        assertEquals("3.为什么有的钱不能提现？", title.getText().toString());
    }

    /** Opens the withdraw tab and fills the form, the SMS code sent and typed. */
    private NMyBalanceActivity withdrawForm(String amount) throws Exception {
        NMyBalanceActivity wallet = openWallet("13800000001");
        wallet.findViewById(R.id.tv_withdraw).performClick();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.lv_withdraw).getVisibility());
        assertEquals("13800000001", text(wallet, R.id.edt_mobile));
        ((TextView) wallet.findViewById(R.id.edt_aliaccount)).setText("lee@example.com");
        ((TextView) wallet.findViewById(R.id.edt_realname)).setText("李明");
        wallet.findViewById(R.id.btn_send_code).performClick();
        // The SMS is never really delivered: once the send request has been handled, the code the
        // server stored for this number and type is typed in by hand.
        assertTrue(until(() -> m_Backend.getStore().smsCode("13800000001", ElvaRenApi.SMS_TYPE_FEFUND) != null));
        ((TextView) wallet.findViewById(R.id.edt_code)).setText(m_Backend.getStore().smsCode("13800000001", ElvaRenApi.SMS_TYPE_FEFUND));
        ((TextView) wallet.findViewById(R.id.edt_amount)).setText(amount);
        return wallet;
    }

    @Test
    public void withdrawGoesToTheServerAndShowsPending() throws Exception {
        NMyBalanceActivity wallet = withdrawForm("10");
        wallet.findViewById(R.id.tv_submit).performClick();
        // 26 is the 36 available less the 10 withdrawn; polling the shown balance waits for the
        // server's reply and the reload.
        assertTrue(until(() -> "26".equals(text(wallet, R.id.tv_balance))));

        assertEquals("提现申请成功，提现金额会在一周内到账", toast());
        JSONObject withdrawal = m_Backend.getStore().find("withdrawals", "user_token", "u_lee");
        // The store keeps the amount with two decimals, while the bill list shows it as -10.
        assertEquals("10.00", withdrawal.getString("money"));
        assertEquals("lee@example.com", withdrawal.getString("alipay_account"));
        assertEquals("李明", withdrawal.getString("realname"));
        assertEquals("pending", withdrawal.getString("status"));
        assertEquals(26.0, m_Backend.getStore().user("u_lee").getDouble("available_balance"), 0.001);
        // The bills are loaded anew, the withdrawal first.
        ListView bills = wallet.findViewById(R.id.lv_list_view);
        assertEquals(2, bills.getAdapter().getCount());
        assertEquals("提现", billRow(wallet, 0, R.id.tv_title).getText().toString());
        assertEquals("-10", billRow(wallet, 0, R.id.tv_amount).getText().toString());
        // A successful withdrawal empties the amount field.
        assertEquals("", text(wallet, R.id.edt_amount));
    }

    @Test
    public void refreshingOrLoadingMoreDoesNotRepeatTheBills() throws Exception {
        NMyBalanceActivity wallet = openWallet("13800000001");
        ListView bills = wallet.findViewById(R.id.lv_list_view);
        // A refresh and a load-more right after the first load must still leave the single bill
        // only once.
        wallet.onRefresh(bills);
        wallet.onLoadMore(bills);
        // The condition is never true, so this only waits out the 1000 to let both replies land
        // before counting.
        until(() -> false, 1000);
        assertEquals(1, bills.getAdapter().getCount());

        // A pull loads page 1 and the balance afresh.
        m_Backend.getStore().table("trades").add(0, new JSONObject().put("user_token", "u_lee").put("trade_type", "1")
                .put("detail_type", "3").put("user_price", "9.00").put("qid", "1001").put("create_time", "2026-12-01 10:00:00"));
        m_Backend.getStore().user("u_lee").put("available_balance", 45.0);
        wallet.onRefresh(bills);
        assertTrue(until(() -> "45".equals(text(wallet, R.id.tv_balance))));
        // The added trade, put first in the table, becomes row 0, its 9.00 shown as +9.
        assertEquals(2, bills.getAdapter().getCount());
        assertEquals("+9", billRow(wallet, 0, R.id.tv_amount).getText().toString());
    }

    @Test
    public void withdrawChecksTheFormAndShowsTheServersRefusal() throws Exception {
        // 37 is one above the 36 available, so the wallet's own check refuses it before any
        // request; clearing the Alipay account then brings up the next check's message.
        NMyBalanceActivity wallet = withdrawForm("37");
        View submit = wallet.findViewById(R.id.tv_submit);
        submit.performClick();
        assertEquals("输入的提现金额不能大于可提现金额", toast());
        ((TextView) wallet.findViewById(R.id.edt_aliaccount)).setText("");
        submit.performClick();
        assertEquals("请输入您的支付宝账号", toast());
        ((TextView) wallet.findViewById(R.id.edt_aliaccount)).setText("lee@example.com");

        // A wrong code: the server's reason is shown.
        String code = text(wallet, R.id.edt_code);
        ((TextView) wallet.findViewById(R.id.edt_amount)).setText("36");
        ((TextView) wallet.findViewById(R.id.edt_code)).setText("000000".equals(code) ? "111111" : "000000");
        submit.performClick();
        assertTrue(until(() -> "验证码错误".equals(toast())));

        // The balance fell since the page loaded: 2002.
        m_Backend.getStore().user("u_lee").put("available_balance", 20.0);
        ((TextView) wallet.findViewById(R.id.edt_code)).setText(code);
        submit.performClick();
        assertTrue(until(() -> "余额不足".equals(toast())));
        assertNull(m_Backend.getStore().find("withdrawals", "user_token", "u_lee"));

        // The whole available balance, as the hint offers it.
        m_Backend.getStore().user("u_lee").put("available_balance", 36.0);
        submit.performClick();
        // With 36 back, withdrawing all of it brings the shown balance to 0.
        assertTrue(until(() -> "0".equals(text(wallet, R.id.tv_balance))));
        assertNotNull(m_Backend.getStore().find("withdrawals", "user_token", "u_lee"));
    }

    @Test
    public void withdrawBeforeTheWalletHasLoadedSaysTheAmountIsTooHigh() throws Exception {
        logIn("13800000001");
        synchronized (m_Backend) { // the stand-in answers under this lock: the wallet can't arrive yet
            NMyBalanceActivity wallet = Robolectric.buildActivity(NMyBalanceActivity.class).setup().get();
            wallet.findViewById(R.id.tv_withdraw).performClick();
            ((TextView) wallet.findViewById(R.id.edt_aliaccount)).setText("lee@example.com");
            ((TextView) wallet.findViewById(R.id.edt_realname)).setText("李明");
            ((TextView) wallet.findViewById(R.id.edt_code)).setText("123456");
            ((TextView) wallet.findViewById(R.id.edt_amount)).setText("10");
            // The submit is checked against the amount the wallet holds before any balance reply,
            // so even 10 counts as too high.
            wallet.findViewById(R.id.tv_submit).performClick();
        }
        // The toast comes from the client-side check, so it is already there when the lock is
        // released.
        assertEquals("输入的提现金额不能大于可提现金额", toast());
    }
}
