/*
 * Covers the my-questions screen opened from Mine and holds the row helpers that the other screen
 * tests import statically. row asks the adapter for a new view of a position, rowText reads a
 * TextView inside it, and scrollToBottom imitates a scroll to the end that asks for the next page.
 * The tests check paging on the solved tab and the unsolved tab's contents. They also check that
 * the evaluate action opens AnswerPraiseActivity only for an answer not yet evaluated, with a
 * reload after a change result, and the empty tips for a user without questions.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.EvaluateParam;
import com.elvaren.fanggo.ui.AnswerListActivity;
import com.elvaren.fanggo.ui.AnswerPraiseActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyQuesActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** My questions (Mine → lv_my_ques), its solved and unsolved tabs. */
public class MyQuesTest extends AppTest {

    /** The row the list's adapter makes for position. */
    static View row(ListView list, int position) {
        // With a null convertView the adapter builds the row itself, so rows can be read without
        // the ListView ever being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static CharSequence rowText(ListView list, int position, int id) {
        // Throws ClassCastException if the view with this id is not a TextView, and
        // NullPointerException if the row has no such view.
        return ((TextView) row(list, position).findViewById(id)).getText();
    }

    /** The user scrolls the list to its last row and lets go. */
    static void scrollToBottom(ListView list) {
        // Selects the last row, for example position 9 when the adapter holds 10.
        list.setSelection(list.getAdapter().getCount() - 1);
        // Runs the main looper's queued work so the selection takes effect before the scroll
        // listener is told.
        shadowOf(Looper.getMainLooper()).idle();
        // No real fling happens, so the list's own scroll listener is called directly with the
        // idle state that a release at the bottom would report.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private MyQuesActivity open() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_ques).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyQuesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyQuesActivity.class, intent).setup().get();
    }

    @Test
    public void solvedTabPagesOnScrollAndUnsolvedTabLoadsWhenChosen() throws Exception {
        // Ten older answered questions of 陈晨's give the solved tab a second page.
        for (int i = 0; i < 10; i++) {
            // Each copy of question 1002 is parsed from its string form so it is a separate
            // object, with new qids 2000 to 2009, older creation times and distinct content.
            m_Backend.getStore().table("questions").add(new JSONObject(m_Backend.getStore().question(1002).toString())
                    .put("qid", 2000 + i).put("create_time", "2026-11-1" + i + " 10:00:00").put("content", "旧问题" + i));
        }
        logIn("13800000004");
        MyQuesActivity ques = open();

        ListView solved = ques.findViewById(R.id.lv_solved_ques);
        until(() -> solved.getAdapter().getCount() > 0);
        // The user has 13 answered questions: the three originals plus ten copies. The first page
        // shows the newest 10, and the scroll loads the last three, ending with the oldest copy at
        // position 12.
        assertEquals(10, solved.getAdapter().getCount());
        assertEquals("深圳非户籍买房需要几年社保？", rowText(solved, 0, R.id.tv_title));
        // The label is the answerer's name followed by fixed text and a trailing space, so the
        // exact string is compared.
        assertEquals("王芳 回答了问题 ", rowText(solved, 0, R.id.tv_answerer).toString());

        scrollToBottom(solved);
        until(() -> solved.getAdapter().getCount() > 10);
        assertEquals(13, solved.getAdapter().getCount());
        assertEquals("旧问题0", rowText(solved, 12, R.id.tv_title));

        // The unsolved tab has its own ListView, which fills only after the tab is chosen, hence
        // the wait on that list.
        ques.findViewById(R.id.tv_ques_unsolve).performClick();
        ListView unsolved = ques.findViewById(R.id.lv_unsolved_ques);
        until(() -> unsolved.getAdapter().getCount() > 0);
        assertEquals(1, unsolved.getAdapter().getCount());
        assertEquals("悬赏：￥50", rowText(unsolved, 0, R.id.tv_reward).toString());

        unsolved.performItemClick(row(unsolved, 0), 0, 0);
        Intent detail = shadowOf(ques).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1004", detail.getStringExtra("quesId"));
    }

    @Test
    public void evaluateOpensPraiseOnlyForAnAnswerNotYetEvaluated() throws Exception {
        logIn("13800000004");
        MyQuesActivity ques = open();
        ListView solved = ques.findViewById(R.id.lv_solved_ques);
        until(() -> solved.getAdapter().getCount() > 0);

        // 1001 (李明's answer) is evaluated already: its label does nothing.
        TextView done = row(solved, 2).findViewById(R.id.tv_evaluate);
        assertEquals("已评价", done.getText().toString());
        done.performClick();
        assertNull(shadowOf(ques).getNextStartedActivity());

        // Row 1 is question 1002, whose answer is not yet evaluated. Its label starts the praise
        // screen with the answerer's token and the question id.
        TextView evaluate = row(solved, 1).findViewById(R.id.tv_evaluate);
        assertEquals("评价Ta", evaluate.getText().toString());
        evaluate.performClick();
        Intent praise = shadowOf(ques).getNextStartedActivity();
        assertEquals(AnswerPraiseActivity.class.getName(), praise.getComponent().getClassName());
        assertEquals("u_wang", praise.getStringExtra("usertoken"));
        assertEquals("1002", praise.getStringExtra("qid"));

        // Evaluated there, the praise page comes back with "change" and the tab reloads.
        EvaluateParam param = new EvaluateParam();
        param.qid = "1002";
        param.quality_score = 5;
        param.comment = "讲得很清楚";
        assertEquals(0, dataSource().getService(AskService.class).evaluateQuestion(param).statusCode);
        // The change extra set to true on an OK result is what makes the screen reload its solved
        // tab.
        shadowOf(ques).receiveResult(praise, Activity.RESULT_OK, new Intent().putExtra("change", true));
        until(() -> "已评价".equals(rowText(solved, 1, R.id.tv_evaluate).toString()));
        assertEquals("已评价", rowText(solved, 1, R.id.tv_evaluate).toString());
    }

    @Test
    public void userWithoutQuestionsSeesTheTipsWhoseLinkOpensTheAnswerers() throws Exception {
        // This account has no questions, so both tabs show their tips.
        logIn("13800000002");
        MyQuesActivity ques = open();
        View tip = ques.findViewById(R.id.lv_no_solved_tip);
        until(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(View.GONE, ques.findViewById(R.id.lv_solved_ques).getVisibility());

        ques.findViewById(R.id.tv_ques_unsolve).performClick();
        View unsolvedTip = ques.findViewById(R.id.lv_no_unsolved_tip);
        until(() -> unsolvedTip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unsolvedTip.getVisibility());

        // Here the unsolved tip's link starts AnswerListActivity, while the bookmarks screen's
        // view with the same id starts AllQuesActivity.
        unsolvedTip.findViewById(R.id.tv_to_qiangda).performClick();
        Intent answerers = shadowOf(ques).getNextStartedActivity();
        assertEquals(AnswerListActivity.class.getName(), answerers.getComponent().getClassName());
    }
}
