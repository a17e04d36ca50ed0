/*
 * Covers rating the answerer of question 1002 as its asker. The evaluate button starts
 * AnswerPraiseActivity for a result, and openPraise builds that activity from the captured intent
 * and waits for the answerer's name. The tests tap a star, optionally type a comment, and submit.
 * One test follows the stored evaluation and the result back to the detail page; the other checks
 * both refusals.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.QuesDetailTest.open;
import static com.elvaren.fanggo.QuesDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AnswerPraiseActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The asker rates the answerer from the question. */
public class AnswerPraiseTest extends AppTest {

    @Test
    public void askerRatesTheAnswererAndTheQuestionHidesTheButton() throws Exception {
        logIn("13800000004");
        QuesDetailActivity page = open("1002");
        assertEquals("评价Ta", text(page, R.id.txt_evaluate));
        page.findViewById(R.id.txt_evaluate).performClick();
        // The request is captured with its request code, so the result can later be delivered back
        // to this same page.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AnswerPraiseActivity.class.getName(), asked.intent.getComponent().getClassName());

        AnswerPraiseActivity praise = openPraise(asked);
        ((ViewGroup) praise.findViewById(R.id.v_scores)).getChildAt(3).performClick();
        assertEquals("很满意", text(praise, R.id.tv_good_commont_rate));
        ((TextView) praise.findViewById(R.id.edt_content)).setText("讲得很清楚");
        praise.findViewById(R.id.tv_submit).performClick();
        // Submitting is asynchronous; the page finishes once the backend accepts the rating.
        until(praise::isFinishing);

        JSONObject ev = m_Backend.getStore().table("evaluations").get(0);
        assertEquals(1002, ev.optInt("qid"));
        // The fourth star, child 3 of v_scores, is stored as quality_score 4.
        assertEquals(4, ev.optInt("quality_score"));
        assertEquals("讲得很清楚", ev.optString("comment"));
        assertEquals(1, m_Backend.getStore().question(1002).optInt("ev_status"));
        assertEquals(Activity.RESULT_OK, shadowOf(praise).getResultCode());
        assertTrue(shadowOf(praise).getResultIntent().getBooleanExtra("change", false));

        // Delivering praise's result to the detail page is what hides the evaluate button.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(praise).getResultIntent());
        assertEquals(View.GONE, page.findViewById(R.id.txt_evaluate).getVisibility());
    }

    @Test
    public void aRatingNeedsAStarAndTheServerMayRefuseIt() throws Exception {
        logIn("13800000004");
        // Counted first so the refusal can be shown to add no evaluation.
        int before = m_Backend.getStore().table("evaluations").size();
        QuesDetailActivity page = open("1002");
        page.findViewById(R.id.txt_evaluate).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        AnswerPraiseActivity praise = openPraise(asked);

        praise.findViewById(R.id.tv_submit).performClick();
        // With no star chosen, submit shows this toast.
        assertEquals("一颗小星星都不给我吗/(ㄒoㄒ)/~~", toast());

        // Rated meanwhile (on another screen): the server refuses and the page stays.
        m_Backend.getStore().question(1002).put("ev_status", 1);
        ((ViewGroup) praise.findViewById(R.id.v_scores)).getChildAt(0).performClick();
        // Child 0, the first star, gives the lowest rating text.
        assertEquals("非常不满意", text(praise, R.id.tv_good_commont_rate));
        praise.findViewById(R.id.tv_submit).performClick();
        until(() -> "莫名错误".equals(toast()));
        assertEquals("莫名错误", toast());
        assertFalse(praise.isFinishing());
        assertEquals(before, m_Backend.getStore().table("evaluations").size());
    }

    /** AnswerPraise opened by the intent QuesDetail sent, with the answerer loaded. */
    private static AnswerPraiseActivity openPraise(ShadowActivity.IntentForResult asked) throws InterruptedException {
        AnswerPraiseActivity praise = Robolectric.buildActivity(AnswerPraiseActivity.class, asked.intent).setup().get();
        // The answerer's name arrives asynchronously; the assertion after the wait fails if it
        // never does.
        until(() -> "王芳".equals(text(praise, R.id.tv_name)));
        assertEquals("王芳", text(praise, R.id.tv_name));
        return praise;
    }
}
