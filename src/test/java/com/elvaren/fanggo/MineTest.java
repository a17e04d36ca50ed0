/*
 * Checks the Mine tab: the profile it loads from the server, the status button whose text and
 * target follow the account's state, and the rows that open their screens or login when no one is
 * logged in. openMine waits until the tab's loading dialog has closed. opened reads and consumes
 * the last started intent, so each check sees only the start its own click made. The backend store
 * is changed directly to set up server-side states such as a nickname edited after login or an
 * application under review.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AboutPdActivity;
import com.elvaren.fanggo.ui.ApplySolverActivity;
import com.elvaren.fanggo.ui.EditSolverActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.MineActivity;
import com.elvaren.fanggo.ui.MyAnswerActivity;
import com.elvaren.fanggo.ui.MyFavActivity;
import com.elvaren.fanggo.ui.MyFollowActivity;
import com.elvaren.fanggo.ui.MyMsgCenterActivity;
import com.elvaren.fanggo.ui.MyQuesActivity;
import com.elvaren.fanggo.ui.MyVisitingCardActivity;
import com.elvaren.fanggo.ui.NMyBalanceActivity;
import com.elvaren.fanggo.ui.PleadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Mine tab's profile summary, its status row and its rows. */
public class MineTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The class of the screen the activity opened last (for a result or not). */
    private static String opened(Activity a) {
        // getNextStartedActivity takes the intent off the queue, and gives null when nothing was
        // started.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The tab, once it has loaded the profile (its loading dialog closed). */
    static MineActivity openMine() throws Exception {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        // A tab that never showed a dialog, or whose dialog has closed, counts as loaded.
        until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return mine;
    }

    @Test
    public void showsTheProfileLoadedFromTheServer() throws Exception {
        logIn("13800000001");
        // Changed on the server after login: the tab shows what it loads, not what was kept.
        m_Backend.getStore().user("u_lee").put("nickname", "李明明");

        MineActivity mine = openMine();
        ImageView icon = mine.findViewById(R.id.user_icon);
        // The avatar decodes asynchronously; a 64-pixel-wide bitmap means the server's image has
        // replaced any placeholder.
        until(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);

        assertEquals("李明明", text(mine, R.id.tv_user_name));
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, mine.findViewById(R.id.lv_unlogin).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lv_count_tabs).getVisibility());
        assertEquals("1", text(mine, R.id.tv_fans_count));
        // The balance is shown with two decimals.
        assertEquals("36.00", text(mine, R.id.tv_my_balance));
        assertEquals("修改资料", text(mine, R.id.btn_operate));
        mine.findViewById(R.id.btn_operate).performClick();
        assertEquals(EditSolverActivity.class.getName(), opened(mine));
    }

    @Test
    public void theStatusRowFollowsTheAccountStatus() throws Exception {
        logIn("13800000003");
        MineActivity frozen = openMine();
        // A frozen account's name carries the 冻结 mark, and its button leads to the appeal screen.
        assertEquals("赵强（冻结）", text(frozen, R.id.tv_user_name));
        assertEquals("申诉", text(frozen, R.id.btn_operate));
        frozen.findViewById(R.id.btn_operate).performClick();
        assertEquals(PleadActivity.class.getName(), opened(frozen));

        logIn("13800000004");
        MineActivity user = openMine();
        // An ordinary user gets no count tabs, and the button offers to apply as an answerer.
        assertEquals(View.GONE, user.findViewById(R.id.lv_count_tabs).getVisibility());
        assertEquals("申请答主", text(user, R.id.btn_operate));
        user.findViewById(R.id.btn_operate).performClick();
        assertEquals(ApplySolverActivity.class.getName(), opened(user));

        // An application under review only says so.
        m_Backend.getStore().user("u_chen").put("user_info_check", 2);
        MineActivity waiting = openMine();
        assertEquals("等待审核", text(waiting, R.id.btn_operate));
        waiting.findViewById(R.id.btn_operate).performClick();
        // Under review the button starts nothing and only shows a toast.
        assertEquals(null, opened(waiting));
        assertEquals("资料已提交，请耐心等待系统审核", toast());
    }

    @Test
    public void rowsOpenTheirScreensOrLoginWithoutAUser() throws Exception {
        MineActivity out = openMine();
        assertEquals(View.VISIBLE, out.findViewById(R.id.lv_unlogin).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.lv_hadlogin).getVisibility());
        out.findViewById(R.id.lv_my_keep).performClick();
        // Without a user, a row that needs one starts login for a result instead of its own
        // screen.
        ShadowActivity.IntentForResult login = shadowOf(out).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Login comes back RESULT_OK: the tab redraws for the user.
        logIn("13800000002");
        // logIn runs first so that, when Mine handles RESULT_OK, it redraws for the logged-in
        // user.
        shadowOf(out).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals("王芳", text(out, R.id.tv_user_name));
        assertEquals(View.GONE, out.findViewById(R.id.lv_unlogin).getVisibility());

        // rows and screens pair by index. lv_my_keep now opens MyFavActivity because a user is
        // logged in.
        int[] rows = {R.id.lv_my_ques, R.id.lv_my_answer, R.id.lv_my_keep, R.id.lv_follow_exp, R.id.btn_msg,
                R.id.lv_my_wallet, R.id.lv_my_card, R.id.lv_about_pd};
        Class<?>[] screens = {MyQuesActivity.class, MyAnswerActivity.class, MyFavActivity.class, MyFollowActivity.class,
                MyMsgCenterActivity.class, NMyBalanceActivity.class, MyVisitingCardActivity.class, AboutPdActivity.class};
        for (int i = 0; i < rows.length; i++) {
            out.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), opened(out));
        }
    }
}
