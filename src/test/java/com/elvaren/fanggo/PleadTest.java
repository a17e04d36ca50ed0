/*
 * Tests the appeal a frozen answerer sends from Mine's operate button. A valid reason is stored in
 * the backend's unblock_applies table and sets the user's user_unblock_check to 1. Once
 * PleadActivity's OK result is handed back, Mine relabels its button. A second test submits an
 * empty, a too-short and a too-long reason, and checks that each is refused with a toast and that
 * nothing reaches the store.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.WalletTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.PleadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A frozen answerer appeals from the Mine tab's operate button. */
public class PleadTest extends AppTest {

    /**
     * A reason between the 10-character minimum and the 200-character maximum checked in the
     * second test.
     */
    private static final String APPEAL = "我一直按时回答问题，最近几次超时是因为出差，请解冻账号";

    @Test
    public void appealGoesToTheServerAndMineShowsItPending() throws Exception {
        logIn("13800000003");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals("申诉", text(mine, R.id.btn_operate));
        mine.findViewById(R.id.btn_operate).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(PleadActivity.class.getName(), intent.getComponent().getClassName());

        PleadActivity plead = Robolectric.buildActivity(PleadActivity.class, intent).setup().get();
        ((TextView) plead.findViewById(R.id.edt_content)).setText(APPEAL);
        plead.findViewById(R.id.tv_submit).performClick();
        // Wrapped in assertTrue, until's result makes a page that never finishes fail the test.
        assertTrue(until(plead::isFinishing));

        assertEquals("申述成功，请等待系统审核", toast());
        assertEquals(APPEAL, m_Backend.getStore().find("unblock_applies", "user_token", "u_zhao").getString("apply_reason"));
        assertEquals(1, m_Backend.getStore().user("u_zhao").getInt("user_unblock_check"));
        assertEquals(Activity.RESULT_OK, shadowOf(plead).getResultCode());
        // The result is handed to Mine by hand because the two activities are built separately.
        // Mine updates its button label from it.
        shadowOf(mine).receiveResult(intent, Activity.RESULT_OK, shadowOf(plead).getResultIntent());
        assertEquals("申诉处理中", text(mine, R.id.btn_operate));
    }

    @Test
    public void anEmptyTooShortOrTooLongAppealIsRefused() throws Exception {
        logIn("13800000003");
        // Built without an intent, because validation happens on submit before any request is
        // made.
        PleadActivity plead = Robolectric.buildActivity(PleadActivity.class).setup().get();
        plead.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入不少于10个字符的申诉理由哦~", toast());
        ((TextView) plead.findViewById(R.id.edt_content)).setText("解冻");
        plead.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入不少于10个字符的申诉理由哦~", toast());
        ((TextView) plead.findViewById(R.id.edt_content)).setText("冻".repeat(201));
        plead.findViewById(R.id.tv_submit).performClick();
        assertEquals("申诉理由不能超过200字哦~", toast());
        // The condition never holds, so this only waits out its bound. That gives any request that
        // slipped through time to reach the store before the checks.
        until(() -> false, 500);
        assertFalse(plead.isFinishing());
        assertTrue(m_Backend.getStore().table("unblock_applies").isEmpty());
    }
}
