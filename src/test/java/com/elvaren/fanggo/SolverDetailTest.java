/*
 * Checks the answerer profile page opened with a solvertoken extra. It covers the header fields, a
 * question list that loads a first page and then more when the page is dragged to its end,
 * following and unfollowing, and how the page changes for the viewer's own profile and for a
 * frozen answerer. The helpers build the intent, wait for an exact number of question rows, and
 * fake the drag with real touch events so the scroll view's own end-of-scroll handling runs. The
 * tests add rows to and read records from the shared backend store to set up and verify each case.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An answerer's profile and questions, and following an answerer. */
public class SolverDetailTest extends AppTest {

    /**
     * Waits for exactly the given number of question rows. Callers pass the size of the first page
     * they expect for that answerer.
     */
    static SolverDetailActivity opened(Intent intent, int questions) throws InterruptedException {
        SolverDetailActivity solver = Robolectric.buildActivity(SolverDetailActivity.class, intent).setup().get();
        ViewGroup list = solver.findViewById(R.id.ques_list);
        assertTrue(until(() -> list.getChildCount() == questions, 10000));
        return solver;
    }

    static Intent of(String token) {
        return new Intent(RuntimeEnvironment.getApplication(), SolverDetailActivity.class).putExtra("solvertoken", token);
    }

    /** Drags the content up until the scroll view reaches its end. */
    static void dragToEnd(ScrollView scroll) {
        // The largest scroll offset is the child's measured height minus the visible height.
        // Stopping 20 px short of it lets the drag that follows cover the rest and end at the
        // bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight() - 20);
        long t = SystemClock.uptimeMillis();
        // Sends a down at y 300, moves at 280, 260 and 240 (times t+20, t+40, t+60), then an up at
        // 240 at time t+100. That is a 60 px upward drag with rising event times, so the view sees
        // one ordered gesture.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 280; y >= 240; y -= 20) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 240, 0));
    }

    private static String text(SolverDetailActivity solver, int id) {
        return ((TextView) solver.findViewById(id)).getText().toString();
    }

    @Test
    public void profileAndQuestionsLoadWithMoreAtTheEnd() throws Exception {
        // Adds 12 copies of question 1001 with qids 2000 to 2011. The answerer then has 15
        // questions, the 3 already stored plus these 12, so the first page shows 10 and the drag
        // brings the other 5.
        for (int i = 0; i < 12; i++) {
            JSONObject q = new JSONObject(m_Backend.getStore().question(1001).toString());
            m_Backend.getStore().table("questions").add(q.put("qid", 2000 + i).put("content", "问题" + i));
        }
        HomePageActivity home = HomePageTest.loadedHome();
        ((ViewGroup) home.findViewById(R.id.lv_new_ques)).getChildAt(0).findViewById(R.id.cimg_icon).performClick();
        Intent intent = nextStarted(home, 3000);
        // The avatar on the first new question on Home leads to that question's answerer.
        assertEquals("u_lee", intent.getStringExtra("solvertoken"));

        SolverDetailActivity solver = opened(intent, 10);
        assertEquals("李明", text(solver, R.id.txt_name));
        assertEquals("擅长：新房 学区", text(solver, R.id.txt_good_at));
        assertEquals("14", text(solver, R.id.tv_answer_count));
        assertEquals("1", text(solver, R.id.tv_fans_count));
        assertEquals("￥20提问", text(solver, R.id.tv_ask));
        assertEquals("+关注", text(solver, R.id.txt_btn_follow));

        dragToEnd(solver.findViewById(R.id.slv_main));
        ViewGroup list = solver.findViewById(R.id.ques_list);
        assertTrue(until(() -> list.getChildCount() == 15, 10000));
    }

    @Test
    public void followingNeedsALoginThenFollowsAndUnfollows() throws Exception {
        SolverDetailActivity solver = opened(of("u_lee"), 3);
        solver.findViewById(R.id.txt_btn_follow).performClick();
        // With nobody logged in, the follow button starts LoginActivity instead of following.
        assertEquals(LoginActivity.class.getName(), nextStarted(solver, 1000).getComponent().getClassName());

        logIn("13800000002");
        // A new page is built after the login, and the rest of the test uses that instance.
        solver = opened(of("u_lee"), 3);
        TextView follow = solver.findViewById(R.id.txt_btn_follow);
        follow.performClick();
        assertTrue(until(() -> "已关注".contentEquals(follow.getText()), 5000));
        assertTrue(m_Backend.getStore().user("u_wang").optJSONArray("following").toString().contains("u_lee"));
        // Following also broadcasts AskMainActivity's follow-change action, which the test looks
        // for among the application's sent broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AskMainActivity.FILTER_FOLLOW_CHANGE_RESULT.equals(i.getAction())));

        follow.performClick();
        assertTrue(until(() -> "+关注".contentEquals(follow.getText()), 5000));
        assertFalse(m_Backend.getStore().user("u_wang").optJSONArray("following").toString().contains("u_lee"));
    }

    @Test
    public void anAnswerersOwnProfileHidesFollowAndAsk() throws Exception {
        logIn("13800000001");
        SolverDetailActivity solver = opened(of("u_lee"), 3);
        // This login owns the profile being viewed, so both the follow button and the ask bar are
        // hidden.
        assertEquals(View.GONE, solver.findViewById(R.id.txt_btn_follow).getVisibility());
        assertEquals(View.GONE, solver.findViewById(R.id.lv_ask).getVisibility());
    }

    @Test
    public void aFrozenAnswerersAskBarSaysSoAndOpensNothing() throws Exception {
        logIn("13800000004");
        // The page is built directly rather than through opened, which waits for a fixed row
        // count. The test waits for the ask bar's frozen message instead.
        SolverDetailActivity solver = Robolectric.buildActivity(SolverDetailActivity.class, of("u_zhao")).setup().get();
        assertTrue(until(() -> "冻结中，暂时无法向该答主咨询".equals(text(solver, R.id.tv_ask))));
        solver.findViewById(R.id.tv_ask).performClick();
        assertNull(nextStarted(solver, 1000));
    }
}
