/*
 * Checks the followed-answerers screen opened from Mine. For a user following one answerer, the
 * row shows the answerer's name and title. Its priced button starts AskOnlineActivity and tapping
 * the row starts SolverDetailActivity, and both intents carry the answerer's token as solvertoken.
 * The more link opens the full answerer list. For a user following nobody, the empty tip shows and
 * the adapter stays empty.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.MyQuesTest.row;
import static com.elvaren.fanggo.MyQuesTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AnswerListActivity;
import com.elvaren.fanggo.ui.AskOnlineActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyFollowActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The answerers I follow (Mine → lv_follow_exp). */
public class MyFollowTest extends AppTest {

    /**
     * Goes through Mine's click, so the started intent is checked before the screen is built from
     * it.
     */
    private MyFollowActivity open() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.lv_follow_exp).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyFollowActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyFollowActivity.class, intent).setup().get();
    }

    @Test
    public void followedAnswererIsListedAndCanBeAsked() throws Exception {
        logIn("13800000004");
        MyFollowActivity follow = open();
        ListView list = follow.findViewById(R.id.list_answerner);
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("李明", rowText(list, 0, R.id.tv_name).toString());
        assertEquals("广州安居地产 资深房产顾问", rowText(list, 0, R.id.tv_title).toString());

        // The ask button lives inside the row, so it is looked up on the view the adapter makes
        // rather than on the activity.
        TextView ask = row(list, 0).findViewById(R.id.btn_operate);
        assertEquals("￥20提问", ask.getText().toString());
        ask.performClick();
        Intent online = shadowOf(follow).getNextStartedActivity();
        assertEquals(AskOnlineActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("u_lee", online.getStringExtra("solvertoken"));

        // Tapping the row itself, not its button, must start the answerer's detail with the same
        // token as the ask intent.
        list.performItemClick(row(list, 0), 0, 0);
        Intent solver = shadowOf(follow).getNextStartedActivity();
        assertEquals(SolverDetailActivity.class.getName(), solver.getComponent().getClassName());
        assertEquals("u_lee", solver.getStringExtra("solvertoken"));

        follow.findViewById(R.id.tv_for_more).performClick();
        assertEquals(AnswerListActivity.class.getName(), shadowOf(follow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followingNobodyShowsTheTip() throws Exception {
        logIn("13800000002");
        MyFollowActivity follow = open();
        View tip = follow.findViewById(R.id.lv_no_res_tip);
        // The empty result also arrives asynchronously, so the tip's visibility is polled before
        // the adapter is checked.
        until(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(0, ((ListView) follow.findViewById(R.id.list_answerner)).getAdapter().getCount());
    }
}
