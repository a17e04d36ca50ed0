/*
 * Exercises SearchActivity through its keyword box, hot-word list, two result tabs and history
 * list. A search sets the keyword text and fires the IME search action. That fills the question
 * and answerer tabs and puts the keyword at the front of the history. Both pager pages use the
 * same list view id, so the helpers find each tab by its adapter's class name. History is read
 * back from the rows of lv_his_view, and the second test checks that clearing it also empties the
 * history a fresh activity shows.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.HomePageActivity;
import com.elvaren.fanggo.ui.LoginActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.elvaren.fanggo.ui.SearchActivity;
import com.elvaren.fanggo.ui.SolverDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Searching answerers and questions, hot words and the search history. */
public class SearchTest extends AppTest {

    /**
     * Returns only after the hot-word list has children, so every test starts with the hot words
     * loaded.
     */
    private static SearchActivity opened(Intent intent) throws InterruptedException {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertTrue(until(() -> ((ViewGroup) search.findViewById(R.id.lv_hot_search)).getChildCount() > 0, 10000));
        return search;
    }

    /** The result list of the tab whose adapter has this name (QuesAdapter or AnswererAdapter). */
    private static ListView list(SearchActivity search, String adapter) {
        ViewGroup pager = search.findViewById(R.id.view_pager);
        // Both pages hold an lv_list_view, so only the adapter's simple class name tells the tabs
        // apart. A name that matches neither tab ends in an AssertionError carrying that name.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.lv_list_view);
            if (list.getAdapter().getClass().getSimpleName().equals(adapter)) {
                return list;
            }
        }
        throw new AssertionError(adapter);
    }

    private static void search(SearchActivity search, String keyword) {
        TextView edit = search.findViewById(R.id.edt_keyword);
        edit.setText(keyword);
        // Calls onEditorAction directly with the search action, the same entry point the
        // keyboard's search key reaches.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Collects the history keys in row order. The tests compare this list against expected lists
     * with the newest entry first.
     */
    private static List<String> history(SearchActivity search) {
        ViewGroup his = search.findViewById(R.id.lv_his_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < his.getChildCount(); i++) {
            out.add(((TextView) his.getChildAt(i).findViewById(R.id.tv_key)).getText().toString());
        }
        return out;
    }

    @Test
    public void theKeywordFindsQuestionsAndAnswerersWhoseRowsOpenThem() throws Exception {
        HomePageActivity home = HomePageTest.loadedHome();
        home.findViewById(R.id.lv_search).performClick();
        Intent intent = nextStarted(home, 3000);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = opened(intent);
        assertEquals("学区房", ((TextView) ((ViewGroup) search.findViewById(R.id.lv_hot_search)).getChildAt(0)).getText().toString());

        search(search, "贷款");
        ListView questions = list(search, "QuesAdapter");
        assertTrue(until(() -> questions.getCount() == 1, 10000));
        assertEquals("公积金贷款和商业贷款可以组合使用吗？", ((TextView) questions.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // A non-empty search both records the keyword and hides the history panel while results
        // show.
        assertEquals(List.of("贷款"), history(search));
        assertEquals(View.GONE, search.findViewById(R.id.fv_search_his).getVisibility());
        HomePageTest.tapItem(questions, R.id.tv_title, "公积金贷款和商业贷款可以组合使用吗？");
        Intent detail = nextStarted(search, 1000);
        assertEquals(QuesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("quesId"));

        search.findViewById(R.id.tv_solver).performClick();
        ListView answerers = list(search, "AnswererAdapter");
        assertTrue(until(() -> answerers.getCount() == 1, 10000));
        answerers.getChildAt(0).findViewById(R.id.btn_operate).performClick();
        // Tapped while nobody is logged in, the answerer row's operate button starts
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(search, 1000).getComponent().getClassName());
        HomePageTest.tapItem(answerers, R.id.tv_name, "王芳");
        Intent solver = nextStarted(search, 1000);
        assertEquals(SolverDetailActivity.class.getName(), solver.getComponent().getClassName());
        // The answerer's page is addressed by the solvertoken extra, not by the name shown in the
        // row.
        assertEquals("u_wang", solver.getStringExtra("solvertoken"));
    }

    @Test
    public void historyKeepsFiveEntriesAndIsDeletedOneByOneOrCleared() throws Exception {
        SearchActivity search = opened(null);
        // An empty keyword is refused with a toast and adds nothing to the history.
        search(search, "");
        assertEquals("请输入查询关键字", toast());
        assertEquals(List.of(), history(search));

        // Six searches with one repeat. The repeated 首付 moves to the front instead of appearing
        // twice, which leaves five distinct entries, newest first, with none dropped yet.
        for (String keyword : new String[]{"学区", "首付", "税费", "贷款", "社保", "首付"}) {
            search(search, keyword);
        }
        assertEquals(List.of("首付", "社保", "贷款", "税费", "学区"), history(search));
        // a hot word searches too and goes into the history
        ((ViewGroup) search.findViewById(R.id.lv_hot_search)).getChildAt(1).performClick();
        assertEquals("首付比例", ((TextView) search.findViewById(R.id.edt_keyword)).getText().toString());
        // A sixth distinct keyword, here a tapped hot word, pushes out the oldest entry 学区, so the
        // history stays at five.
        assertEquals(List.of("首付比例", "首付", "社保", "贷款", "税费"), history(search));

        ((ViewGroup) search.findViewById(R.id.lv_his_view)).getChildAt(2).findViewById(R.id.img_del).performClick();
        // Deleting the third row removes only 社保, and the other entries keep their order.
        assertEquals(List.of("首付比例", "首付", "贷款", "税费"), history(search));

        search.findViewById(R.id.tv_clear_his).performClick();
        // Clearing asks for confirmation. Afterwards a freshly opened SearchActivity also shows no
        // history, so the clear reached the stored history and not only the visible list.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertEquals(List.of(), history(search));
        assertEquals(List.of(), history(opened(null)));
    }
}
