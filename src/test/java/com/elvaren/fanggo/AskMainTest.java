/*
 * Robolectric tests of the answerer list that AskMainActivity and AnswerListActivity show, run
 * against the backend store from AppTest. They cover paging and pull-to-refresh, which screen each
 * tap starts with and without a login, and hiding the ask button on the logged-in answerer's own
 * row. The helpers wait for the list to fill, find a laid-out row by its name text, and read the
 * class of the next started activity. Tests seed or change store rows before building a screen, so
 * the first load sees those changes.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.HomePageTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AnswerListActivity;
import com.elvaren.fanggo.ui.AskMainActivity;
import com.elvaren.fanggo.ui.AskOnlineActivity;
import com.elvaren.fanggo.ui.AskRewardActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The answerer list of the ask tab (and of AnswerList), asking an answerer or a reward question. */
public class AskMainTest extends AppTest {

    /** The list of the screen once it shows count rows besides its header. */
    private static ListView loaded(Activity screen, int count) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list_answerner);
        // The count adds one for the header view, so count 3 waits for getCount() 4.
        // getChildCount() > 1 also requires rows laid out beyond the header, because row()
        // searches only laid-out children.
        assertTrue(until(() -> list.getAdapter() != null && list.getCount() == count + 1 && list.getChildCount() > 1, 10000));
        return list;
    }

    private static View row(ListView list, String name) {
        // Only children currently laid out are searched, so a row scrolled off screen is not found
        // and the AssertionError carrying the name is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_name);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static String next(Activity screen) throws InterruptedException {
        Intent next = nextStarted(screen, 1000);
        // Null when nextStarted yields nothing within a second; otherwise the started component's
        // class name, which tests compare with activity classes.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void answerersLoadRefreshAndLoadMore() throws Exception {
        // Ten extra answerers are copied from u_wang's record with distinct tokens, nicknames and
        // mobiles, so the store holds more than one page.
        for (int i = 0; i < 10; i++) {
            JSONObject u = new JSONObject(m_Backend.getStore().user("u_wang").toString());
            m_Backend.getStore().table("users").add(u.put("user_token", "u_a" + i).put("nickname", "答主" + i)
                    .put("mobile", "1390000000" + i));
        }
        AskMainActivity ask = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        // ten answerers, then the reward-question row
        ListView list = loaded(ask, 11);
        assertEquals("李明", ((TextView) row(list, "李明").findViewById(R.id.tv_name)).getText().toString());
        assertEquals("￥20提问", ((TextView) row(list, "李明").findViewById(R.id.btn_operate)).getText().toString());

        // Load more starts when the last row is selected and SCROLL_STATE_IDLE is reported to the
        // list's scroll listener. Idling the main looper first lets the selection lay out.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 14 = header + twelve answerers + reward row, so the second page brought the two
        // answerers that did not fit in the first ten.
        assertTrue(until(() -> list.getCount() == 14, 10000));
        // The reward-question row stays last, and with every answerer held load more asks for no more.
        assertEquals(null, ((com.elvaren.fanggo.model.ask.vo.AnswererItemVo) list.getItemAtPosition(13)).user_token);
        // These ten users are added only after the list holds everything, to show that a further
        // load more fetches none of them.
        for (int i = 10; i < 20; i++) {
            JSONObject u = new JSONObject(m_Backend.getStore().user("u_wang").toString());
            m_Backend.getStore().table("users").add(u.put("user_token", "u_a" + i).put("nickname", "答主" + i));
        }
        ask.onLoadMore(list);
        // A predicate that is never true turns until into a one-second pause, giving any load time
        // to start; the result is ignored.
        until(() -> false, 1000);
        assertEquals(14, list.getCount());

        // Renaming u_lee in the store shows that the refresh rereads the backend rather than
        // keeping the rows it already has.
        m_Backend.getStore().user("u_lee").put("nickname", "李明明");
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        HomePageTest.pullDown(list);
        // After pull-down the list is back to one page (header, ten answerers and reward row =
        // 12), with the renamed answerer at position 1.
        assertTrue(until(() -> list.getCount() == 12 && "李明明".equals(((com.elvaren.fanggo.model.ask.vo.AnswererItemVo) list.getItemAtPosition(1)).getShowName()), 10000));
    }

    @Test
    public void askingNeedsALoginAndOpensTheAskScreens() throws Exception {
        AskMainActivity ask = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        ListView list = loaded(ask, 3);
        // Before logIn, both the ask button and the reward row's name start LoginActivity instead
        // of the ask screens.
        row(list, "李明").findViewById(R.id.btn_operate).performClick();
        assertEquals(LoginActivity.class.getName(), next(ask));
        tapItem(list, R.id.tv_name, "找不到合适答主");
        assertEquals(LoginActivity.class.getName(), next(ask));

        logIn("13800000004");
        row(list, "李明").findViewById(R.id.btn_operate).performClick();
        Intent online = nextStarted(ask, 1000);
        assertEquals(AskOnlineActivity.class.getName(), online.getComponent().getClassName());
        // The answerer's token travels as the solvertoken extra, which AskOnlineTest also passes
        // directly.
        assertEquals("u_lee", online.getStringExtra("solvertoken"));
        tapItem(list, R.id.tv_name, "找不到合适答主");
        assertEquals(AskRewardActivity.class.getName(), next(ask));
        row(list, "找不到合适答主").findViewById(R.id.btn_operate).performClick();
        assertEquals(AskRewardActivity.class.getName(), next(ask));
        // Tapping an answerer's name opens their detail screen, not an ask screen.
        tapItem(list, R.id.tv_name, "王芳");
        assertEquals(SolverDetailActivity.class.getName(), next(ask));
        // the header's reward button of the standalone list
        AnswerListActivity answerers = Robolectric.buildActivity(AnswerListActivity.class).setup().get();
        answerers.findViewById(R.id.tv_xuanshang).performClick();
        assertEquals(AskRewardActivity.class.getName(), next(answerers));
    }

    @Test
    public void anAnswererCannotAskHimself() throws Exception {
        // This account is the answerer of the first named row, so that row's ask button is GONE on
        // both lists while other rows stay VISIBLE and usable.
        logIn("13800000001");
        AskMainActivity ask = Robolectric.buildActivity(AskMainActivity.class).setup().get();
        ListView list = loaded(ask, 3);
        assertEquals(View.GONE, row(list, "李明").findViewById(R.id.btn_operate).getVisibility());
        assertEquals(View.VISIBLE, row(list, "王芳").findViewById(R.id.btn_operate).getVisibility());
        // the same on the standalone list
        AnswerListActivity answerers = Robolectric.buildActivity(AnswerListActivity.class).setup().get();
        ListView all = loaded(answerers, 3);
        assertEquals(View.GONE, row(all, "李明").findViewById(R.id.btn_operate).getVisibility());
        row(all, "王芳").findViewById(R.id.btn_operate).performClick();
        assertEquals(AskOnlineActivity.class.getName(), next(answerers));
    }
}
