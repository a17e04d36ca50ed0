/*
 * Drives the Mine screen's my-answers entry under Robolectric for three kinds of account: an
 * answerer, an account that is not an answerer, and a frozen answerer. The answerer path opens
 * MyAnswerActivity from the intent Mine fires and checks the answered tab. It then switches to the
 * unanswered tab, answers the one pending question through QuesReplyActivity and hands that page's
 * result back, so the tab reloads empty. The other two accounts click the same entry and get a
 * dialog whose positive button starts the application or appeal screen. Each screen is built from
 * the intent the previous click started, so every step depends on that click having started the
 * expected activity.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.MyQuesTest.row;
import static com.elvaren.fanggo.MyQuesTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.ApplySolverActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyAnswerActivity;
import com.elvaren.fanggo.ui.PleadActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.QuesReplyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** An answerer's answered and claimed questions (Mine → lv_my_answer). */
public class MyAnswerTest extends AppTest {

    @Test
    public void answererSeesAnsweredAndPendingQuestionsAndAnswersOne() throws Exception {
        // Logs in the answerer account, whose rows in the fake backend produce the two answered
        // questions and the one pending question asserted below.
        logIn("13800000001");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_answer).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyAnswerActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent rather than a fresh one, so any extras Mine
        // put on it reach MyAnswerActivity.
        MyAnswerActivity answers = Robolectric.buildActivity(MyAnswerActivity.class, intent).setup().get();

        ListView list = answers.findViewById(R.id.lv_answer_ques);
        // The list fills asynchronously from the backend, so until polls before the count is
        // checked against what could still be an empty adapter.
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("首次在广州买房，首付比例是多少？需要准备哪些材料？", rowText(list, 0, R.id.tv_title));
        assertEquals("二手房交易要交哪些税？", rowText(list, 1, R.id.tv_title));
        list.performItemClick(row(list, 0), 0, 0);
        Intent detail = shadowOf(answers).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("quesId"));

        // Switching tabs refills the same ListView. The wait is therefore for an exact count of 1,
        // because a non-zero check would already pass on the old rows.
        answers.findViewById(R.id.tv_unanswered).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("天河区哪些小区对口的小学比较好？", rowText(list, 0, R.id.tv_title));

        // The pending question opens the reply page; once answered, the tab reloads without it.
        list.performItemClick(row(list, 0), 0, 0);
        // The reply page is started for a result, unlike the detail page, so it is taken from the
        // for-result queue.
        ShadowActivity.IntentForResult toReply = shadowOf(answers).getNextStartedActivityForResult();
        assertEquals(QuesReplyActivity.class.getName(), toReply.intent.getComponent().getClassName());
        assertEquals("1003", toReply.intent.getStringExtra("quesId"));
        QuesReplyActivity reply = Robolectric.buildActivity(QuesReplyActivity.class, toReply.intent).setup().get();
        // Waits for the reply page to show the question before typing, so the submit happens on a
        // loaded page.
        until(() -> ((TextView) reply.findViewById(R.id.tv_ques_content)).length() > 0);
        ((EditText) reply.findViewById(R.id.edt_reply_content)).setText("天河区的华阳小学和体育东路小学口碑都不错。");
        reply.findViewById(R.id.tv_submit).performClick();
        // Waiting for the page to finish before reading the store keeps the status check from
        // racing the submit.
        until(reply::isFinishing);
        assertEquals(2, m_Backend.getStore().question(1003).optInt("status"));

        // The two activities are built independently, so the reply's result code and intent are
        // passed to the list screen by hand. That delivery is what triggers the tab's reload.
        shadowOf(answers).receiveResult(toReply.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        View tip = answers.findViewById(R.id.lv_no_answer_tip);
        // With its only pending question answered, the tab has no rows, so the empty tip shows and
        // the list is hidden.
        until(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void nonAnswerersGetADialogInsteadOfTheirAnswers() throws Exception {
        // This account is not an answerer, so clicking the entry starts nothing and shows a dialog
        // instead.
        logIn("13800000004");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_answer).performClick();
        assertNull(shadowOf(mine).getNextStartedActivity());
        Dialog apply = ShadowDialog.getLatestDialog();
        assertEquals("开通认证成为答主，才能回答问题哦！", ((TextView) apply.findViewById(R.id.tv_content)).getText().toString());
        apply.findViewById(R.id.tv_positive).performClick();
        assertEquals(ApplySolverActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

        // A second login in the same test switches to a frozen answerer. A new Mine screen is
        // built so it reads the new user.
        logIn("13800000003");
        MineActivity frozen = Robolectric.buildActivity(MineActivity.class).setup().get();
        frozen.findViewById(R.id.lv_my_answer).performClick();
        assertNull(shadowOf(frozen).getNextStartedActivity());
        // getLatestDialog returns the newest dialog, which here is the freeze dialog rather than
        // the one shown earlier in this test.
        Dialog plead = ShadowDialog.getLatestDialog();
        assertTrue(plead.isShowing());
        assertEquals("申请解冻", ((TextView) plead.findViewById(R.id.tv_positive)).getText().toString());
        plead.findViewById(R.id.tv_positive).performClick();
        assertEquals(PleadActivity.class.getName(), shadowOf(frozen).getNextStartedActivity().getComponent().getClassName());
    }
}
