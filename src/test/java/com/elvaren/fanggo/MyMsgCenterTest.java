/*
 * Exercises the message center, reached from Home's message button and from Mine's. It covers the
 * unread dot on Home, the all-messages tab's order and dots, and opening a message: a question
 * detail when it has a qid, a dialog when it has none. It also covers the wallet and user tabs,
 * mark-all-read limited to the open tab, and pull-to-refresh. Messages are added and read in the
 * fake backend's messages table, and isRead reports each one's is_read flag so tests can wait for
 * the server-side change. The tab lists are reached through private fields by reflection.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.MyQuesTest.row;
import static com.elvaren.fanggo.MyQuesTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyMsgCenterActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The message center (Home ibtn_msg, Mine btn_msg), its tabs, reading and the unread dot. */
public class MyMsgCenterTest extends AppTest {

    /**
     * optInt returns 0 when is_read is absent, so a missing flag reads the same as unread.
     */
    private int isRead(String id) {
        return m_Backend.getStore().find("messages", "id", id).optInt("is_read");
    }

    @Test
    public void openingClearsTheHomeDotAndARowOpensItsQuestionMarkedRead() throws Exception {
        logIn("13800000004");
        // Home's controller is kept so Home can be paused while the center is open and resumed
        // afterwards, which is when its dot is checked again.
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        assertEquals("m1 is unread", View.VISIBLE, home.get().findViewById(R.id.tv_msg_dot).getVisibility());

        home.get().findViewById(R.id.ibtn_msg).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MyMsgCenterActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused before the center is built, so the later resume is a real return to Home.
        home.pause();
        MyMsgCenterActivity center = Robolectric.buildActivity(MyMsgCenterActivity.class, intent).setup().get();

        // The first tab holds every message, newest first, the unread one with its dot.
        ListView all = list(center, "m_LvAllMsgs");
        until(() -> all.getAdapter().getCount() > 0);
        assertEquals(2, all.getAdapter().getCount());
        assertEquals("您的问题已被回答", rowText(all, 0, R.id.tv_title).toString());
        // Row 0 is the unread message and row 1 the read one; each row's dot follows is_read.
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.v_dot).getVisibility());
        assertEquals(View.GONE, row(all, 1).findViewById(R.id.v_dot).getVisibility());

        // The row view is held so the same view can be checked after the click. The dot is hidden
        // on the view passed in at once, while the server's read flag changes later and is polled.
        View first = row(all, 0);
        all.performItemClick(first, 0, 0);
        Intent detail = shadowOf(center).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("quesId"));
        assertEquals(View.GONE, first.findViewById(R.id.v_dot).getVisibility());
        until(() -> isRead("m1") == 1);
        assertEquals(1, isRead("m1"));

        home.resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.tv_msg_dot).getVisibility());
    }

    @Test
    public void otherTabsListTheirTypeAndMarkAllReadsOnlyTheOpenTab() throws Exception {
        // Adds two unread user-type messages (type 2) with an empty qid. Each goes in at index 0,
        // so m4 is added first and m3 ends up ahead of it at the top.
        for (String id : new String[] {"m4", "m3"}) {
            m_Backend.getStore().table("messages").add(0, new JSONObject().put("id", id).put("user_token", "u_chen")
                    .put("type", "2").put("sub_type", "1").put("title", "新增关注").put("content", "王芳关注了你")
                    .put("create_time", "2026-12-12 10:00:00").put("is_read", 0).put("qid", ""));
        }
        logIn("13800000004");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.btn_msg).performClick();
        MyMsgCenterActivity center = Robolectric.buildActivity(MyMsgCenterActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        ListView all = list(center, "m_LvAllMsgs");
        until(() -> all.getAdapter().getCount() > 0);

        // Each tab has its own ListView field, which is read once the tab has been chosen.
        center.findViewById(R.id.tv_icon_wallet).performClick();
        ListView wallet = list(center, "m_LvWalletMsgs");
        until(() -> wallet.getAdapter().getCount() > 0);
        assertEquals(1, wallet.getAdapter().getCount());
        assertEquals("支付成功", rowText(wallet, 0, R.id.tv_title).toString());

        center.findViewById(R.id.tv_icon_user).performClick();
        ListView user = list(center, "m_LvUserMsgs");
        until(() -> user.getAdapter().getCount() > 0);
        assertEquals(2, user.getAdapter().getCount());

        // A message without a question shows in a dialog.
        user.performItemClick(row(user, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("王芳关注了你", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        until(() -> isRead("m3") == 1);
        assertEquals(0, isRead("m4"));

        // The header's right button opens the edit bar. Its mark-read action closes the bar again
        // and marks the open user tab read.
        center.findViewById(R.id.v_headRight).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.lv_edt).getVisibility());
        center.findViewById(R.id.tv_mark_read).performClick();
        assertEquals(View.GONE, center.findViewById(R.id.lv_edt).getVisibility());
        // m4 is row 1 of the user tab. Waiting for its dot to disappear gives the mark-all request
        // time to reach the store.
        until(() -> row(user, 1).findViewById(R.id.v_dot).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(user, 1).findViewById(R.id.v_dot).getVisibility());
        assertEquals(1, isRead("m4"));
        assertEquals("other types stay unread", 0, isRead("m1"));
    }

    @Test
    public void pullingToRefreshShowsANewerMessageFirst() throws Exception {
        logIn("13800000004");
        // Built directly without an intent, the center still loads its all-messages tab.
        MyMsgCenterActivity center = Robolectric.buildActivity(MyMsgCenterActivity.class).setup().get();
        ListView all = list(center, "m_LvAllMsgs");
        assertTrue(until(() -> all.getAdapter().getCount() == 2));
        // A newer message with qid 1002 is added at the head of the table after the first load, so
        // only a refresh can bring it into the list.
        m_Backend.getStore().table("messages").add(0, new JSONObject().put("id", "m3").put("user_token", "u_chen")
                .put("type", "1").put("sub_type", "3").put("title", "您的问题有新回答").put("content", "王芳回答了您的问题")
                .put("create_time", "2026-12-12 10:00:00").put("is_read", 0).put("qid", "1002"));

        // Calls the refresh callback directly, as a pull gesture would. The list grows from 2 to 3
        // rows with the new message first.
        center.onRefresh(all);
        until(() -> all.getAdapter().getCount() == 3);
        assertEquals(3, all.getAdapter().getCount());
        assertEquals("您的问题有新回答", rowText(all, 0, R.id.tv_title).toString());
    }

    /** A tab's list: the three pages use the same ids, so it is read from the screen's field. */
    private static ListView list(MyMsgCenterActivity center, String field) throws Exception {
        // getDeclaredField sees only fields declared on MyMsgCenterActivity itself. If the field
        // is renamed, this throws NoSuchFieldException; setAccessible lets the test read the
        // private list.
        Field f = MyMsgCenterActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (ListView) f.get(center);
    }
}
