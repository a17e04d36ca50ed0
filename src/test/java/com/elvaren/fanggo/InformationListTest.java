/*
 * Opens the article list screen directly by its intent, waits until the city's articles have
 * filled its adapter, and checks how a row renders and that tapping a row opens the detail screen
 * with that article's id. The second test adds one more article to the backend store before the
 * screen opens. This checks a one-tag, short-title row and where a newer article sorts.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.fanggo.ui.InformationDetailActivity;
import com.elvaren.fanggo.ui.InformationListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The article list, which nothing in the app starts, started by its intent. */
public class InformationListTest extends AppTest {

    @Test
    public void theArticleListShowsTheCitysArticlesAndOpensOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationListActivity.class);
        InformationListActivity screen = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
        ListView articles = screen.findViewById(R.id.list_information);
        // The adapter fills asynchronously, so the test waits for its count instead of reading it
        // straight away.
        assertTrue(until(() -> articles.getAdapter().getCount() == 3));
        View row = articles.getAdapter().getView(0, null, articles);
        // The title line puts each tag after a space and ends with the title; tv_content holds
        // only the first tag.
        assertEquals(" 政策 公积金 广州公积金贷款额度调整", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("政策", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

        // Position 2 maps to article n3, which is passed as "infoId".
        shadowOf(articles).performItemClick(2);
        Intent toDetail = shadowOf(screen).getNextStartedActivity();
        assertEquals(InformationDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("n3", toDetail.getStringExtra("infoId"));
    }

    @Test
    public void anArticleWithAShortTitleShowsItsTagAndTitle() throws Exception {
        // The seeded row is copied through toString, so the edits below change only the new row
        // and leave n1 untouched.
        JSONObject news = new JSONObject(m_Backend.getStore().find("news", "nid", "n1").toString());
        m_Backend.getStore().table("news").add(news.put("nid", "n9").put("title", "短")
                .put("tags", new JSONArray().put("政策")).put("create_time", "2026-12-13 09:00:00"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationListActivity.class);
        InformationListActivity screen = Robolectric.buildActivity(InformationListActivity.class, intent).setup().get();
        ListView articles = screen.findViewById(R.id.list_information);
        // Though appended last, the new article shows at row 0. This fits a list ordered newest
        // first by its later create_time.
        assertTrue(until(() -> articles.getAdapter().getCount() == 4));
        View row = articles.getAdapter().getView(0, null, articles);
        assertEquals(" 政策 短", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }
}
