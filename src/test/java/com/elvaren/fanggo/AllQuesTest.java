/*
 * Exercises the all-questions screen against the backend that AppTest resets before each test.
 * opened builds the activity and waits for a first row. filter drives the filter panel and
 * confirms it. assertShows polls qids until the list holds exactly the expected questions in
 * order. rewardRow combines these so only reward question 1004 is on screen, and the bookmark and
 * claim tests act on that row after logIn picks the user the backend sees.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.HomePageTest.tapItem;
import static com.elvaren.fanggo.RewardListTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.ui.AllQuesActivity;
import com.elvaren.fanggo.ui.ApplySolverActivity;
import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.PleadActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** All questions with the tag bar, the filter panel and load-more; the rows' bookmark and claim. */
public class AllQuesTest extends AppTest {

    /**
     * Tests pass either the intent the home screen started or null. The assertion fails if no row
     * arrives within 10 s, so callers can read rows at once.
     */
    static AllQuesActivity opened(Intent intent) throws InterruptedException {
        AllQuesActivity all = Robolectric.buildActivity(AllQuesActivity.class, intent).setup().get();
        ListView list = all.findViewById(R.id.lv_qeus_list);
        assertTrue(until(() -> list.getCount() > 0, 10000));
        return all;
    }

    /** Waits until the list shows these questions (by qid, in order), then checks that it does. */
    static void assertShows(ListView list, String... qids) throws InterruptedException {
        // The boolean from until is ignored; on a timeout the assertEquals below fails and prints
        // both lists.
        until(() -> qids(list).equals(List.of(qids)), 10000);
        assertEquals(List.of(qids), qids(list));
    }

    /**
     * Walks adapter positions rather than child views, so rows scrolled out of sight count too;
     * each item is cast to QuesInfoVo.
     */
    static List<String> qids(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((QuesInfoVo) list.getItemAtPosition(i)).qid);
        }
        return out;
    }

    /**
     * Items are handled in order. "reset" taps the reset button; any other text is tapped in the
     * first of the kind, sort and state grids that holds it. Confirm must close the panel, but the
     * list reloads later, so callers follow with assertShows.
     */
    private static void filter(AllQuesActivity all, String... items) {
        all.findViewById(R.id.tv_open_switch).performClick();
        // Runs the main looper so the panel is shown before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, all.findViewById(R.id.lv_switch).getVisibility());
        for (String item : items) {
            if ("reset".equals(item)) {
                all.findViewById(R.id.tv_reset).performClick();
                continue;
            }
            for (int grid : new int[]{R.id.gv_ques_kinds, R.id.gv_ques_sort, R.id.gv_ques_state}) {
                // tapItem throws AssertionError when the grid lacks that text, which moves the
                // loop to the next grid; text found in none of the three passes without a failure.
                try {
                    tapItem(all.findViewById(grid), R.id.txt_kind, item);
                    break;
                } catch (AssertionError notHere) {
                    // in another grid
                }
            }
        }
        all.findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.GONE, all.findViewById(R.id.lv_switch).getVisibility());
    }

    /** The reward question 1004 shown alone, by the filter 悬赏中. */
    private static View rewardRow(AllQuesActivity all) throws InterruptedException {
        filter(all, "全部", "悬赏中");
        ListView list = all.findViewById(R.id.lv_qeus_list);
        assertShows(list, "1004");
        // Idling lays out the list so getChildAt(0) returns the row view for 1004.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(0);
    }

    @Test
    public void tagsAndTheFilterPanelChooseWhatTheListShows() throws Exception {
        HomePageActivity home = HomePageTest.loadedHome();
        home.findViewById(R.id.ibtn_classify_ques).performClick();
        Intent intent = nextStarted(home, 3000);
        assertEquals(AllQuesActivity.class.getName(), intent.getComponent().getClassName());
        AllQuesActivity all = opened(intent);
        ListView list = all.findViewById(R.id.lv_qeus_list);
        // 全部, solved, newest first
        assertShows(list, "1002", "1001");

        tapItem(all.findViewById(R.id.hlv_classify), R.id.txt_title, "推荐");
        assertShows(list, "1001", "1002", "1005");
        tapItem(all.findViewById(R.id.hlv_classify), R.id.txt_title, "购房政策");
        assertShows(list, "1001");

        // The reward row shows its reward panel, the amount and the claim button.
        View row = rewardRow(all);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lv_reward_ques).getVisibility());
        assertEquals("悬赏：￥50", ((TextView) row.findViewById(R.id.tv_reward)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_operate).getVisibility());

        filter(all, "未解决");
        assertShows(list, "1003");
        // Both items are applied together by the one confirm.
        filter(all, "已解决", "阅读量");
        assertShows(list, "1001", "1002");
        // reset puts kind, sort and state back to the first item, applied by confirm
        filter(all, "reset");
        assertShows(list, "1002", "1001");
    }

    @Test
    public void theTagsLoadedOnceComeFromTheCache() throws Exception {
        HomePageTest.loadedHome();
        // The tags table is cleared after the home screen loaded it, so the seven tags counted
        // below cannot come from that table.
        m_Backend.getStore().table("tags").clear();
        AllQuesActivity all = opened(null);
        assertEquals(7, ((android.widget.AdapterView<?>) all.findViewById(R.id.hlv_classify)).getAdapter().getCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Adds 12 copies of question 1001 as qids 2000 to 2011 with distinct create_time values.
        // The hour digit is i % 10 and the minute is i / 10, so i = 11 gives 11:01:00. Together
        // with the two default rows that makes 14, against a first page of 10.
        for (int i = 0; i < 12; i++) {
            // Parsing the string gives a separate copy, so question 1001 in the store stays
            // unchanged.
            JSONObject q = new JSONObject(m_Backend.getStore().question(1001).toString());
            m_Backend.getStore().table("questions").add(q.put("qid", 2000 + i).put("create_time", "2026-12-14 1" + (i % 10) + ":0" + (i / 10) + ":00"));
        }
        AllQuesActivity all = opened(null);
        ListView list = all.findViewById(R.id.lv_qeus_list);
        assertEquals(10, list.getCount());
        // Selects the last row of the first page and lays it out. It then calls the screen's own
        // scroll listener with SCROLL_STATE_IDLE, as a finished scroll would.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> list.getCount() == 14, 10000);
        assertEquals(14, list.getCount());
        // The two seeded questions come last, after the twelve added ones.
        assertEquals(List.of("1002", "1001"), qids(list).subList(12, 14));
    }

    @Test
    public void aRowsBookmarkAndClaimWork() throws Exception {
        logIn("13800000002");
        AllQuesActivity all = opened(null);
        View row = rewardRow(all);
        row.findViewById(R.id.tv_fav).performClick();
        assertTrue(until(() -> m_Backend.getStore().user("u_wang").optJSONArray("fav").toString().contains("1004"), 5000));

        row.findViewById(R.id.tv_operate).performClick();
        // tv_positive confirms the claim; the screen then opens the detail, and the store records
        // the user as solver.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        Intent detail = nextStarted(all, 5000);
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1004", detail.getStringExtra("quesId"));
        assertEquals("u_wang", m_Backend.getStore().question(1004).optString("solver"));
    }

    @Test
    public void aRefusedClaimSaysWhyAndLeadsOn() throws Exception {
        logIn("13800000009");
        AllQuesActivity all = opened(null);
        View claim = rewardRow(all).findViewById(R.id.tv_operate);
        // Each case is the user's mobile, the refusal text, and the screen that the refusal
        // dialog's button opens (null for none). The same claim view is reused while logIn
        // switches users. The last case first gives 1004 another solver, so the claim comes too
        // late.
        String[][] cases = {{"13800000009", "要先认证成为答主，才能抢答哦。", ApplySolverActivity.class.getName()},
                {"13800000003", "你的账号被冻结了！冻结期间，无法抢答。", PleadActivity.class.getName()},
                {"13800000002", "慢了！这道题很受欢迎，已经被抢了！", null}};
        for (String[] c : cases) {
            if (c[2] == null) {
                m_Backend.getStore().question(1004).put("solver", "u_lee");
            }
            logIn(c[0]);
            claim.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
            assertTrue(until(() -> c[1].equals(dialogText()), 5000));
            // This second tap answers the refusal message. nextStarted waits only 500 ms because
            // null is the last case's expected outcome.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
            Intent next = nextStarted(all, 500);
            assertEquals(c[2], next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void aClaimReloadsTheListFromItsFirstPage() throws Exception {
        JSONObject other = new JSONObject(m_Backend.getStore().question(1004).toString());
        // A second reward question copied from 1004 with its own qid and create_time, so the
        // reload after the claim shows that only the claimed one leaves.
        m_Backend.getStore().table("questions").add(other.put("qid", 2000).put("create_time", "2026-12-11 14:00:00"));
        logIn("13800000002");
        AllQuesActivity all = opened(null);
        filter(all, "全部", "悬赏中");
        ListView list = all.findViewById(R.id.lv_qeus_list);
        assertShows(list, "1004", "2000");
        shadowOf(Looper.getMainLooper()).idle();

        list.getChildAt(0).findViewById(R.id.tv_operate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertEquals("1004", nextStarted(all, 5000).getStringExtra("quesId"));
        // 1004 now has its answerer; the other reward question still shows.
        assertShows(list, "2000");
    }
}
