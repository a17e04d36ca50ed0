/*
 * Lists the questions the user has answered or has yet to answer, in two tabs over one list. A
 * load runs ProcessAnswerQues, which asks AskService.mySolveList for the current status, after the
 * last loaded question's id. updateView then either replaces or appends the rows. m_QuesPage is
 * the shared state: refresh and tab switch set it to null so that the next load starts from the
 * first page, while load more keeps it so the load appends. Rows fetch solver avatars from the
 * cache or through AsyncImage, and m_AvatarUrls stops a late download from landing on a reused
 * row. A returned "change" flag triggers a refresh.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 我的回答: 解答者已回答/待回答的问题
 */
public class MyAnswerActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener,
    RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {

    // mySolveList 的 status: 2 已回答, 1 待回答
    private static final int STATUS_ANSWERED = 2;
    private static final int STATUS_UNANSWERED = 1;

    /**
     * The current tab; it is sent as the status to mySolveList and decides which page a row click
     * opens.
     */
    private int m_Status = STATUS_ANSWERED;

    /**
     * Rows of the current tab so far; null means the next load asks for the first page (curid
     * null) and replaces the list.
     */
    private QuesInfoPage m_QuesPage;

    QuesAdapter m_QuesAdapter;

    private MyListView m_LvQues;

    RefreshListView m_RefreshView;

    // 已回答/待回答
    private TextView m_TvAnswered, m_TvUnAnswered;

    private View m_NoRes;

    AskService m_AskService;
    // The avatar URL that each row's ImageView currently shows.
    private final Map<ImageView, String> m_AvatarUrls = new WeakHashMap<ImageView, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_my_answer);
        initHeader("我的回答", true);

        // Fetched before the first load, because doInBackground calls it.
        m_AskService = m_DataSource.getService(AskService.class);
        m_Res = getResources();

        initPageWidget();
        // Must follow initPageWidget, because it colours the tab views that initPageWidget looks
        // up.
        changeIndexView(STATUS_ANSWERED);

        // m_QuesPage is still null here, so this loads the first page of the answered tab.
        new ProcessAnswerQues(this).execute();
    }

    private void initPageWidget() {
        m_LvQues = (MyListView) findViewById(R.id.lv_answer_ques);
        m_LvQues.setOnItemClickListener(this);
        m_QuesAdapter = new QuesAdapter();
        m_LvQues.setAdapter(m_QuesAdapter);

        // The refresh view calls onRefresh on a pull and onLoadMore for the next page, both
        // implemented below.
        m_RefreshView = (RefreshListView) findViewById(R.id.refreshable_view);
        m_RefreshView.init();
        m_RefreshView.setOnRefreshListener(this, R.layout.page_my_answer);
        m_RefreshView.setOnLoadMoreListener(this, true);

        m_TvAnswered = (TextView) findViewById(R.id.tv_answered);
        m_TvUnAnswered = (TextView) findViewById(R.id.tv_unanswered);
        m_TvAnswered.setOnClickListener(this);
        m_TvUnAnswered.setOnClickListener(this);

        m_NoRes = findViewById(R.id.lv_no_answer_tip);
    }

    /**
     * Changes only m_Status and the tab colours; the caller decides whether to reload.
     */
    private void changeIndexView(int status) {
        m_Status = status;
        if (m_Status == STATUS_ANSWERED) {
            m_TvAnswered.setTextColor(getResources().getColor(R.color.main_color));
            m_TvUnAnswered.setTextColor(getResources().getColor(R.color.col_second));
        } else {
            m_TvAnswered.setTextColor(getResources().getColor(R.color.col_first));
            m_TvUnAnswered.setTextColor(getResources().getColor(R.color.main_color));
        }
    }

    @Override
    public void onClick(View v) {
        // In this file only the two tab views register this listener, so anything other than
        // m_TvAnswered is the unanswered tab.
        int status = (v == m_TvAnswered) ? STATUS_ANSWERED : STATUS_UNANSWERED;
        // Tapping the tab already shown does nothing, so its rows are not reloaded.
        if (status == m_Status) return;
        changeIndexView(status);
        // Both tabs share the one list: the rows of the other tab are dropped and the new tab loads
        // from its first page.
        m_QuesPage = null;
        // An empty list rather than null, because setData ignores null and would keep the old
        // tab's rows.
        m_QuesAdapter.setData(new ArrayList<QuesInfoVo>());
        new ProcessAnswerQues(this).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuesInfoVo quesVo = m_QuesAdapter.getItem(position);
        Intent intent;
        if (m_Status == STATUS_UNANSWERED) {
            // 待回答: 直接去回答
            intent = new Intent(this, QuesReplyActivity.class);
            intent.putExtra("from", QuesReplyActivity.FROM_MY_ANSWER);
        } else {
            // QuesDetail 返回时按类名回传 "change"
            intent = new Intent(this, QuesDetailActivity.class);
            intent.putExtra("from", MyAnswerActivity.class.getName());
        }
        intent.putExtra("quesId", quesVo.qid);
        // Both targets share one request code; onActivityResult tells them apart only by the
        // "change" extra.
        startActivityForResult(intent, RESULT_CODE_DETAIL);
    }

    public void updateView(QuesInfoPage dataPage, boolean loadMore) {
        // loadMore comes from onSuccess: true only if rows were already loaded when the request
        // finished.
        if (!loadMore) {
            // An empty first page shows the tip; m_QuesPage stays null, so a refresh loads again.
            if (dataPage == null || dataPage.isEmpty()) {
                m_LvQues.setVisibility(View.GONE);
                m_NoRes.setVisibility(View.VISIBLE);
                return;
            }
            m_QuesPage = dataPage;
        } else {
            // An empty extra page leaves the rows as they are.
            if (dataPage == null || dataPage.isEmpty()) return;
            // After appending, the list is passed to setData again so the adapter points at it and
            // redraws.
            m_QuesPage.addDatas(dataPage.datas);
        }
        m_LvQues.setVisibility(View.VISIBLE);
        m_NoRes.setVisibility(View.GONE);
        m_QuesAdapter.setData(m_QuesPage.datas);
    }

    /************************************************
     *       Async 
     ***********************************************/

    private class ProcessAnswerQues extends AbstractAsyncTask<String, Boolean> {

        /**
         * Carries the service result from doInBackground to onSuccess.
         */
        private QuesInfoPage quesPage = null;

        public ProcessAnswerQues(Activity activity) {
            super(activity, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 加载更多时带上最后一个问题的 id
            String curid = null;
            // Example: with rows loaded, the last question's id is sent, and the service returns
            // the ones after it; with none, curid stays null.
            if (m_QuesPage != null && !m_QuesPage.isEmpty()) {
                curid = m_QuesPage.getRecentId();
            }
            quesPage = m_AskService.mySolveList(curid, m_Status);
            // False when the service returned no page; onSuccess only ever sees a non-null
            // quesPage.
            return quesPage != null;
        }

        @Override
        protected void onSuccess() {
            // onRefresh and the tab switch clear m_QuesPage, so only a load more appends.
            updateView(quesPage, m_QuesPage != null);
            // Also runs after a load more, and closes the pull header once the rows are in place.
            m_RefreshView.finishRefreshing();
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Looks up a row's views once per inflated row; getView keeps the holder in the view's tag.
     */
    class QuesHolder {

        TextView answerer, price;
        ImageView imgIcon;
        TextView quesTitle, tvContent, tvinfo;
        TextView tvOperate, tvEvalue;

        QuesHolder(View view) {
            answerer = (TextView) view.findViewById(R.id.tv_answerer);
            price    = (TextView) view.findViewById(R.id.tv_price);
            imgIcon  = (ImageView) view.findViewById(R.id.cimg_icon);
            quesTitle = (TextView) view.findViewById(R.id.tv_title);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvinfo = (TextView) view.findViewById(R.id.tv_info);
            tvOperate = (TextView) view.findViewById(R.id.tv_operate);
            tvEvalue = (TextView) view.findViewById(R.id.tv_evaluate);
        }
    }

    private class QuesAdapter extends BaseAdapter {
        private List<QuesInfoVo> list = new ArrayList<QuesInfoVo>();
        LayoutInflater inflater;

        QuesAdapter() {
            inflater = getLayoutInflater();
        }

        /**
         * Keeps the given list itself as its data; a null list leaves the current rows in place.
         */
        public void setData(List<QuesInfoVo> data) {
            if (data == null) return;
            list = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public QuesInfoVo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int posiston, View view, ViewGroup parent) {
            QuesInfoVo quesVo = list.get(posiston);
            QuesHolder holder;
            // A null view means a new row; otherwise a recycled row reuses the holder from its
            // tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_ques, null);
                holder = new QuesHolder(view);
                view.setTag(holder);
            } else {
                holder = (QuesHolder) view.getTag();
            }
            // Every row here has a solver (the user), so the answered layout is always shown and
            // the reward, grab and evaluate parts stay hidden.
            view.findViewById(R.id.lv_full_ques).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lv_reward_ques).setVisibility(View.GONE);
            holder.tvOperate.setVisibility(View.GONE);
            holder.tvEvalue.setVisibility(View.GONE);

            // A recycled row first gets the placeholder, and its old URL is forgotten, so neither
            // the previous user's picture nor that user's late download can appear here.
            holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
            m_AvatarUrls.remove(holder.imgIcon);
            if (quesVo.solver != null) {
                m_AvatarUrls.put(holder.imgIcon, quesVo.solver.avatar);
                // The cache key is the URL's MD5, the same key under which asyncImage stores the
                // downloaded picture.
                String md = Misc.md5Hash(quesVo.solver.avatar);
                Bitmap img = getCache(md);
                if (img != null) {
                    holder.imgIcon.setImageBitmap(img);
                } else {
                    AsyncImage asyncImg = new AsyncImage(MyAnswerActivity.this, quesVo.solver.avatar, holder.imgIcon);
                    asyncImg.setListener(MyAnswerActivity.this);
                    asyncImg.execute();
                }
                // The suffix is added only once an answer text exists, so a pending question shows
                // the name alone.
                holder.answerer.setText(quesVo.solver.getShowName()
                        + (Misc.isEmpty(quesVo.answer) ? "" : " 回答了问题 "));
            }

            holder.price.setText("提问价格￥" + PageHelp.formatFee(Double.valueOf(quesVo.price)));
            holder.quesTitle.setText(quesVo.content);

            if (!Misc.isEmpty(quesVo.answer)) {
                holder.tvContent.setText(quesVo.answer);
                holder.tvContent.setVisibility(View.VISIBLE);
            } else {
                holder.tvContent.setVisibility(View.GONE);
            }
            StringBuilder info = new StringBuilder();
            // Example: 12 gives "12人看过"; zero or less leaves the text empty, and the view stays in
            // the row.
            if (quesVo.watch_count > 0) {
                info.append(quesVo.watch_count);
                info.append("人看过");
            }
            holder.tvinfo.setText(info.toString());
            return view;
        }
    }

    /**
     * Downloads the avatar into the image factory under the URL's MD5, reads it back and puts it
     * in the cache, so later rows with that URL skip the download. Any URL or IO error gives null.
     */
    @Override
    public Bitmap asyncImage(Object... params) {
        // params[0] is the avatar URL, params[1] the target ImageView.
        String url = (String) params[0];
        try {
            String md5 = Misc.md5Hash(url);
            URL bit = new URL(url);
            m_DataSource.getImageFactory().save(md5, bit.openStream());
            Bitmap img = m_DataSource.getImageFactory().load(md5);
            if (img != null) putCache(md5, img);
            return img;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onloaded(Bitmap img, Object... params) {
        // Example: a row reused for user B while user A's picture is still downloading now maps to
        // B's URL, so A's result doesn't match and is dropped.
        ImageView img_icon = (ImageView) params[1];
        if (img != null && img_icon != null && params[0] != null
                && params[0].equals(m_AvatarUrls.get(img_icon))) img_icon.setImageBitmap(img);
    }

    @Override
    public void onRefresh(ListView listView) {
        // Clearing the page makes this load fetch the first page and replace the rows.
        m_QuesPage = null;
        new ProcessAnswerQues(this).execute();
    }

    @Override
    public void onSildingBack() {
    }

    @Override
    public void onLoadMore(ListView listView) {
        // m_QuesPage is kept, so the load sends the last id and onSuccess appends.
        new ProcessAnswerQues(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_CODE_DETAIL == requestCode) {
            // No Intent means nothing came back from the page, so the list is left as it is.
            if (data == null) return;
            // QuesReply and QuesDetail return "change" true after an answer.
            if (data.getBooleanExtra("change", false)) {
                // Reloads the list through the refresh view, which shows the pull header while the
                // rows reload.
                m_RefreshView.performRefreshing();
            }
        }
    }
}
