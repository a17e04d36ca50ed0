/*
 * Checks an answerer's ratings screen, opened from the solver detail screen or straight from an
 * intent. opened waits until the list has rows or the no-result note shows, which covers answerers
 * with and without ratings. The first test reads the header scores and the help dialog behind each
 * score; the second seeds twelve more ratings to follow paging by dragging the scroll view to its
 * end.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.fanggo.ui.EvaluateListActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** An answerer's ratings, page by page, and what the two scores mean. */
public class EvaluateListTest extends AppTest {

    /**
     * The screen may end in either state, so the wait accepts rows or a visible tv_no_res.
     */
    private static EvaluateListActivity opened(Intent intent) throws InterruptedException {
        EvaluateListActivity list = Robolectric.buildActivity(EvaluateListActivity.class, intent).setup().get();
        assertTrue(until(() -> ((ViewGroup) list.findViewById(R.id.evaluate_list)).getChildCount() > 0
                || list.findViewById(R.id.tv_no_res).getVisibility() == View.VISIBLE, 10000));
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theRatingsShowAndTheScoresExplainThemselves() throws Exception {
        SolverDetailActivity solver = SolverDetailTest.opened(SolverDetailTest.of("u_lee"), 3);
        solver.findViewById(R.id.lv_evaluate).performClick();
        Intent intent = nextStarted(solver, 1000);
        assertEquals(EvaluateListActivity.class.getName(), intent.getComponent().getClassName());

        EvaluateListActivity list = opened(intent);
        assertEquals("李明", text(list.getWindow().getDecorView(), R.id.txt_name));
        // The quality score is shown with the unit 分, as 4.5分.
        assertEquals("4.5分", text(list.getWindow().getDecorView(), R.id.tv_score_quality));
        ViewGroup rows = list.findViewById(R.id.evaluate_list);
        assertEquals(2, rows.getChildCount());
        assertEquals("陈晨", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("回答很详细", text(rows.getChildAt(0), R.id.tv_comment));

        // Each score label opens a dialog that explains that score, read from the latest dialog's
        // tv_content.
        list.findViewById(R.id.tv_quality).performClick();
        assertEquals("此项为答主作答质量统计，由提问者评定整理而成!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content));
        list.findViewById(R.id.tv_speed).performClick();
        assertEquals("此项为系统自动评定!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content));
    }

    @Test
    public void moreRatingsComeAtTheEndAndNoneShowsTheNote() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Dates vary with i: i = 0 gives 2026-12-01 10:00:00, and i = 10 gives 2026-12-02
            // 10:00:00.
            m_Backend.getStore().table("evaluations").add(new JSONObject().put("qid", 1001).put("user_token", "u_wang")
                    .put("solver", "u_lee").put("quality_score", 4).put("speed_score", 5).put("comment", "评价" + i)
                    .put("create_time", "2026-12-0" + (i % 9 + 1) + " 1" + (i % 10) + ":00:00"));
        }
        EvaluateListActivity list = opened(SolverDetailTest.of("u_lee"));
        ViewGroup rows = list.findViewById(R.id.evaluate_list);
        // The first page holds 10 rows; with the two ratings u_lee already has there are 14, so
        // dragging to the end brings in the last 4.
        assertEquals(10, rows.getChildCount());
        SolverDetailTest.dragToEnd(list.findViewById(R.id.slv_main));
        assertTrue(until(() -> rows.getChildCount() == 14, 10000));

        // u_wang has no ratings, so the note shows and the list is hidden.
        EvaluateListActivity none = opened(SolverDetailTest.of("u_wang"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_no_res).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.evaluate_list).getVisibility());
    }
}
