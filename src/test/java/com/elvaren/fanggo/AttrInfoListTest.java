/*
 * Checks the articles screen, a ViewPager with a flash news page and an articles page, each
 * holding its own list fed from the test backend. tab finds a page's list by the text of its
 * empty-list tip, and the tests open the screen from the home screen's intent and then watch
 * adapter counts change as pages load. The second test seeds ten more flash items so that paging,
 * the end of the list and refresh can be followed through onLoadMore and onRefresh.
 */
package com.elvaren.fanggo;

import static com.elvaren.fanggo.TopicTest.tapOnHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.AttrInfoListActivity;
import com.elvaren.fanggo.ui.InformationDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Articles, the list: flash news (viewindex 0) and articles (1, the default), each paged from the server. */
public class AttrInfoListTest extends AppTest {

    /** The list of the tab whose empty-list tip is tips (the code sets 暂无快讯 and 暂无文章). */
    static ListView tab(AttrInfoListActivity screen, String tips) {
        // Pages are matched by their empty-list tip text rather than by child position, so the
        // lookup does not depend on the order in which the pager holds its pages.
        ViewPager pager = screen.findViewById(R.id.attrviewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (tips.equals(((TextView) page.findViewById(R.id.tv_no_res_tips)).getText().toString())) {
                return page.findViewById(R.id.lv_list_view);
            }
        }
        throw new AssertionError("no page " + tips);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensArticlesFirstThenFlashNewsAndAnArticleOpensItsDetail() throws Exception {
        Intent toList = tapOnHome(R.id.btn_more_attr);
        AttrInfoListActivity screen = Robolectric.buildActivity(AttrInfoListActivity.class, toList).setup().get();
        ListView articles = tab(screen, "暂无文章");
        ListView flash = tab(screen, "暂无快讯");
        // Only the articles page loads at first: it reaches three rows while the flash list stays
        // at zero until its tab is tapped.
        assertTrue(until(() -> articles.getAdapter().getCount() == 3));
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.attrviewpager)).getCurrentItem());
        // The selected tab's header is drawn in main_color, which is how the current tab shows.
        assertEquals(screen.getResources().getColor(R.color.main_color),
                ((TextView) screen.findViewById(R.id.tv_wenzhang)).getCurrentTextColor());
        assertEquals(0, flash.getAdapter().getCount());
        View row = articles.getAdapter().getView(0, null, articles);
        // The row title starts with the item's tags, each padded with spaces, before the article
        // title.
        assertEquals(" 政策  公积金   广州公积金贷款额度调整", text(row, R.id.tv_title));
        assertEquals("政策", text(row, R.id.tv_content));

        // Tapping 快讯 moves the pager to item 0 and only then fills the flash list.
        screen.findViewById(R.id.tv_kuaixun).performClick();
        assertTrue(until(() -> flash.getAdapter().getCount() == 2));
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.attrviewpager)).getCurrentItem());
        View news = flash.getAdapter().getView(0, null, flash);
        assertEquals("广州发布购房新政", text(news, R.id.tv_title));
        assertEquals("2026年12月14日 08:00", text(news, R.id.tv_time));
        assertEquals("36", text(news, R.id.tv_watch));
        // The first row shows its count of 36 while the second row's watch view is GONE, so rows
        // differ in whether the count is shown.
        assertEquals(View.VISIBLE, news.findViewById(R.id.tv_watch).getVisibility());
        assertEquals(View.GONE, flash.getAdapter().getView(1, null, flash).findViewById(R.id.tv_watch).getVisibility());

        screen.findViewById(R.id.tv_wenzhang).performClick();
        // The item at position 1 is article n2, passed to the detail screen as infoId.
        shadowOf(articles).performItemClick(1);
        Intent toDetail = shadowOf(screen).getNextStartedActivity();
        assertEquals(InformationDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("n2", toDetail.getStringExtra("infoId"));
    }

    @Test
    public void theHomeTickerOpensFlashNewsWhichPageOn() throws Exception {
        // 12 flash news in the city: the server sends 10 a page.
        for (int i = 4; i <= 13; i++) {
            // Ids f4 to f13 with dates 2026-11-14 to 2026-11-23 (for i = 4 the day is 10 + 4);
            // with the two flash items already in the city that makes 12.
            m_Backend.getStore().table("flash").add(new JSONObject().put("id", "f" + i).put("title", "快讯" + i)
                    .put("content", "内容").put("create_time", "2026-11-" + (10 + i) + " 08:00:00")
                    .put("watch_count", "").put("city_code", "440100"));
        }
        Intent toList = tapOnHome(R.id.tv_edulist);
        // The ticker sends viewindex 0, so the screen opens on flash news instead of the default
        // articles page.
        assertEquals(0, toList.getIntExtra("viewindex", -1));
        AttrInfoListActivity screen = Robolectric.buildActivity(AttrInfoListActivity.class, toList).setup().get();
        ListView flash = tab(screen, "暂无快讯");
        assertTrue(until(() -> flash.getAdapter().getCount() == 10));
        assertEquals(0, tab(screen, "暂无文章").getAdapter().getCount());
        assertEquals(screen.getResources().getColor(R.color.main_color),
                ((TextView) screen.findViewById(R.id.tv_kuaixun)).getCurrentTextColor());

        // The first page held 10, so load-more asks for page 2, which holds the last 2 of 12.
        screen.onLoadMore(flash);
        assertTrue(until(() -> flash.getAdapter().getCount() == 12));
        // All are held: the end of the list asks for nothing more.
        screen.onLoadMore(flash);
        // The sleep and the looper idle give any request time to land, so the count staying at 12
        // shows that none was made.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, flash.getAdapter().getCount());
        // Flash rows open nothing.
        shadowOf(flash).performItemClick(0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // Pulling down starts again at page 1.
        screen.onRefresh(flash);
        assertTrue(until(() -> flash.getAdapter().getCount() == 10));
    }
}
