/*
 * Drives the reward-question list from the ask tab under Robolectric. It checks that the single
 * open reward question shows its text and price, that a logged-in user can favourite it and then
 * claim it, and that a refused claim explains why. The tests read and change question 1004 and the
 * user records directly in the shared AppTest backend store, both to set up each case and to
 * verify what the screens did. Every claim passes through a confirm dialog, and the claim is only
 * sent once that dialog's positive button is pressed.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.RewardListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The open reward questions, reached from the ask tab's 悬赏, and claiming one. */
public class RewardListTest extends AppTest {

    /**
     * Accepts an intent or null, as aRefusedClaimSaysWhy shows. It returns only once the list view
     * has laid out at least one row, because the rows are loaded after setup and the callers read
     * row 0 straight away.
     */
    private static RewardListActivity opened(Intent intent) throws InterruptedException {
        RewardListActivity rewards = Robolectric.buildActivity(RewardListActivity.class, intent).setup().get();
        ListView list = rewards.findViewById(R.id.list_ques);
        assertTrue(until(() -> list.getChildCount() > 0, 10000));
        return rewards;
    }

    /** The latest dialog's message, "" while that dialog is a progress dialog, which has none. */
    static String dialogText() {
        // Callers poll this method until a message dialog replaces the progress dialog. A null
        // lookup therefore becomes an empty string rather than a NullPointerException.
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        return content == null ? "" : content.getText().toString();
    }

    @Test
    public void theAskTabsRewardOpensTheOpenRewardQuestionsToClaim() throws Exception {
        AskMainActivity ask = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        ask.findViewById(R.id.tv_xuanshang).performClick();
        Intent intent = nextStarted(ask, 1000);
        assertEquals(RewardListActivity.class.getName(), intent.getComponent().getClassName());

        RewardListActivity rewards = opened(intent);
        ListView list = rewards.findViewById(R.id.list_ques);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("买新房时开发商延期交房怎么维权？", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("悬赏：￥50", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());

        logIn("13800000002");
        // Favouriting relies on the login just above. The test first checks the user's fav array
        // in the store, then waits for the toast and for the row's label to change.
        row.findViewById(R.id.tv_favour).performClick();
        assertTrue(until(() -> m_Backend.getStore().user("u_wang").optJSONArray("fav").toString().contains("1004")));
        assertTrue(until(() -> "已收藏~".equals(toast())));
        assertTrue(until(() -> "已收藏".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tv_favour)).getText())));
        // Reads the row again after the favourite redraw, so that the claim button belongs to the
        // row currently shown.
        row = list.getChildAt(0);
        row.findViewById(R.id.btn_qiangda).performClick();
        // The claim opens a confirm dialog, and only its positive button sends the claim. After
        // that, the detail page opens for question 1004 and the store records the user as its
        // solver.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        Intent detail = nextStarted(rewards, 5000);
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1004", detail.getStringExtra("quesId"));
        assertEquals("u_wang", m_Backend.getStore().question(1004).optString("solver"));
    }

    @Test
    public void aRefusedClaimSaysWhy() throws Exception {
        RewardListActivity rewards = opened(null);
        View claim = ((ListView) rewards.findViewById(R.id.list_ques)).getChildAt(0).findViewById(R.id.btn_qiangda);

        logIn("13800000009");
        // The expected refusal text says the user must first be certified as an answerer, so this
        // login is one the backend does not accept as a solver.
        claim.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(until(() -> "要先认证成为答主，才能抢答哦。".equals(dialogText()), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // Dismissing the refusal starts nothing, and nextStarted returns null within the short
        // wait.
        assertNull(nextStarted(rewards, 300));

        // grabbed by another answerer meanwhile: the dialog leads back out of the list
        m_Backend.getStore().question(1004).put("solver", "u_lee");
        logIn("13800000002");
        claim.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(until(() -> "慢了！这道题很受欢迎，已经被抢了！".equals(dialogText()), 5000));
        // The refusal dialog shows while the list stays open. Only its positive button finishes
        // the list activity.
        assertFalse(rewards.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(rewards.isFinishing());
    }
}
