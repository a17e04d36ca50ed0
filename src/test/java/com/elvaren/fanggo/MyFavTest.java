/*
 * Checks the bookmarks screen reached from Mine. Its solved tab lists bookmarked answered
 * questions, and its unsolved tab shows an empty tip that links to the all-questions list. The
 * reload test stops MyFavActivity through its ActivityController, bookmarks another question in a
 * separately built QuesDetailActivity, waits for the FILTER_FAV_CHANGE_RESULT broadcast and
 * restarts the controller. A second test adds bookmarks in the fake backend store, so the solved
 * tab needs a second page when scrolled.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.MyQuesTest.row;
import static com.elvaren.fanggo.MyQuesTest.rowText;
import static com.elvaren.fanggo.MyQuesTest.scrollToBottom;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AllQuesActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyFavActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My bookmarks (Mine → lv_my_keep), its two tabs and the reload on the bookmark-change broadcast. */
public class MyFavTest extends AppTest {

    /**
     * Opens the screen the way a user does, through Mine's click. It returns the controller rather
     * than the activity so a test can drive pause, stop and restart itself.
     */
    private ActivityController<MyFavActivity> open() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_my_keep).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyFavActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyFavActivity.class, intent).setup();
    }

    @Test
    public void bookmarksShowInTheirTabsAndReloadAfterABookmarkElsewhere() throws Exception {
        logIn("13800000004");
        ActivityController<MyFavActivity> controller = open();
        MyFavActivity fav = controller.get();
        ListView solved = fav.findViewById(R.id.lv_solved_ques);
        until(() -> solved.getAdapter().getCount() > 0);
        assertEquals(1, solved.getAdapter().getCount());
        assertEquals("公积金贷款和商业贷款可以组合使用吗？", rowText(solved, 0, R.id.tv_title));

        // The user has no unsolved bookmarks, so choosing this tab shows its tip instead of rows.
        fav.findViewById(R.id.tv_ques_unsolve).performClick();
        View unsolvedTip = fav.findViewById(R.id.lv_no_unsolved_tip);
        until(() -> unsolvedTip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unsolvedTip.getVisibility());
        // The tip's link starts the all-questions list.
        unsolvedTip.findViewById(R.id.tv_to_qiangda).performClick();
        assertEquals(AllQuesActivity.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());

        // Back on the solved tab a row opens its question; there the user bookmarks another one.
        fav.findViewById(R.id.tv_ques_solved).performClick();
        solved.performItemClick(row(solved, 0), 0, 0);
        assertEquals("1002", shadowOf(fav).getNextStartedActivity().getStringExtra("quesId"));
        // Paused and stopped like a screen left in the background, so the later restart and resume
        // act like the user coming back to it.
        controller.pause().stop();
        // The detail screen for question 1006 is built directly with that id, as if the user had
        // reached it from another screen.
        Intent intent = new Intent(fav, QuesDetailActivity.class).putExtra("quesId", "1006");
        QuesDetailActivity detail = Robolectric.buildActivity(QuesDetailActivity.class, intent).setup().get();
        until(() -> ((TextView) detail.findViewById(R.id.tv_ques_content)).length() > 0);
        detail.findViewById(R.id.lv_fav).performClick();
        // The bookmark is sent asynchronously. Polling the application's recorded broadcasts waits
        // until the change broadcast has gone out.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> MyFavActivity.FILTER_FAV_CHANGE_RESULT.equals(sent.getAction())));
        // Idling the main looper runs the work still queued, including delivery of that broadcast,
        // before the store is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, m_Backend.getStore().user("u_chen").optJSONArray("fav").length());

        // Coming back to the stopped screen reloads it. The newly bookmarked question sorts first,
        // and the count rises from 1 to 2.
        controller.restart().resume();
        until(() -> solved.getAdapter().getCount() == 2);
        assertEquals("深圳非户籍买房需要几年社保？", rowText(solved, 0, R.id.tv_title));
    }

    @Test
    public void scrolledToTheBottomTheSolvedTabLoadsTheNextPage() throws Exception {
        // The stored bookmark array is extended in place. With the existing bookmark plus ten
        // copies there are 11, so the first page shows 10 and the scroll loads the last one.
        JSONArray marks = m_Backend.getStore().user("u_chen").getJSONArray("fav");
        for (int i = 0; i < 10; i++) {
            // Each copy is parsed from question 1002's string form, so it is a separate
            // JSONObject. Putting a new qid on the original would change question 1002 itself.
            m_Backend.getStore().table("questions").add(new JSONObject(m_Backend.getStore().question(1002).toString())
                    .put("qid", 2000 + i).put("create_time", "2026-11-1" + i + " 10:00:00").put("content", "旧问题" + i));
            marks.put(2000 + i);
        }
        logIn("13800000004");
        ListView solved = open().get().findViewById(R.id.lv_solved_ques);
        until(() -> solved.getAdapter().getCount() > 0);
        assertEquals(10, solved.getAdapter().getCount());

        scrollToBottom(solved);
        until(() -> solved.getAdapter().getCount() > 10);
        assertEquals(11, solved.getAdapter().getCount());
        // The copy made at i = 0 has the earliest creation time, so newest-first order puts it
        // last, at position 10.
        assertEquals("旧问题0", rowText(solved, 10, R.id.tv_title));
    }
}
