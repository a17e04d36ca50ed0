/*
 * Shows the user's own questions in two swipeable tabs, each with a pull-to-refresh list and an
 * empty-state view; page 0 is filled from AskService.myAskList with type 2 and page 1 with type 1.
 * Background tasks fetch a batch, using the held page's recent id as a cursor, and on success
 * either replace or append to that tab's QuesInfoPage, which is then handed to the tab's
 * QuesAdapter. Page 0 loads in onCreate, and page 1 loads the first time it is selected. Row
 * avatars download asynchronously, are cached under the MD5 of their URL, and are only applied to
 * an ImageView that still maps to that URL. Tapping a row opens the question detail, and a rating
 * that reports a change refreshes the current tab.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
 * 我的问题
 */
public class MyQuesActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener,
    RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {

    /**
     * Two instances of one adapter class, one per tab; each shows only the list last passed to
     * setData.
     */
    QuesAdapter m_QuesSolvedAdapter, m_QuesUnSolvedAdapter;

    /**
     * Rows held per tab. Null means never loaded or just reset by onRefresh; the tasks use null
     * versus non-null to choose replace or append, and processQues and onPageSelected use it to
     * decide whether to fetch.
     */
    private QuesInfoPage m_QuesSolved, m_QuesUnSolved;

    private MyListView m_LvSolvedQues, m_LvUnSolvedQues;

    private View m_VSolvedQues, m_VUnSolvedQues;

    /**
     * Each tab's task calls finishRefreshing on both success and failure, so the indicator always
     * stops.
     */
    RefreshListView m_RefreshSolvedView, m_RefreshUnSolvedView;

    // 已抢答/未抢答
    private TextView m_TvSolvedQues, m_TvUnSolvedQues;
    // 未回答/已回答
    private View m_NoResSolved, m_NoResUnSolved;
    // 当前为第几个
    private int m_CurrIndex = -1;

    /**
     * Set in onCreate before the first task starts; the tasks call it from doInBackground.
     */
    AskService m_AskService;
    // The avatar URL that each row's ImageView currently shows.
    private final Map<ImageView, String> m_AvatarUrls = new WeakHashMap<ImageView, String>();
    /**
     * viewList index equals pager position and m_CurrIndex: 0 is the solved list, 1 the unsolved
     * list.
     */
    private ViewPager viewPager;
    private List<View> viewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_my_ques);
        initHeader("我的提问", true);

        m_AskService = m_DataSource.getService(AskService.class);

        // Must run after setContentView because it looks up the tab labels and the pager in the
        // activity layout, and it must create the adapters before the first task can deliver rows.
        initPageWidget();

        m_Res = getResources();

        // Only page 0 is loaded eagerly; page 1 waits for onPageSelected.
        new ProcessSolvedQues(this).execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSildingBack() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches one tab only when it holds no rows, so switching back to a filled tab does not
     * refetch. For example, with m_QuesSolved null the task runs with a null cursor and loads the
     * first batch.
     */
    private void processQues(boolean solved) {
        if (solved) {
            if (m_QuesSolved != null && !m_QuesSolved.isEmpty()) return;

            new ProcessSolvedQues(this).execute();
        } else {
            if (m_QuesUnSolved != null && !m_QuesUnSolved.isEmpty()) return;

            new ProcessUnSolvedQues(this).execute();
        }

    }

    /**
     * Records the current tab and recolours the two labels: index 0 highlights the solved label,
     * and any other index highlights the unsolved one. The early return makes the second call
     * cheap when a label click is followed by onPageSelected.
     */
    private void changeIndexView(int nIndex) {
        if (m_CurrIndex == nIndex) return;
        m_CurrIndex = nIndex;
        if (m_CurrIndex == 0) {
            m_TvSolvedQues.setTextColor(getResources().getColor(R.color.main_color));
            m_TvUnSolvedQues.setTextColor(getResources().getColor(R.color.col_second));

        } else {
            m_TvSolvedQues.setTextColor(getResources().getColor(R.color.col_first));
            m_TvUnSolvedQues.setTextColor(getResources().getColor(R.color.main_color));
        }
    }

    /**
     * Shared by the avatar and the name; getView stores the solver's user_token in the view tag,
     * and an empty tag opens nothing.
     */
    private View.OnClickListener IconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String token = (String) v.getTag();
            if (Misc.isEmpty(token)) return;
            Intent intent = new Intent(MyQuesActivity.this, SolverDetailActivity.class);
            intent.putExtra("solvertoken", token);
            startActivity(intent);

        }
    };
    
    /**
     * getView builds the tag as token;qid, so splitting "abc;42" gives params[0] "abc" and
     * params[1] "42". The rating screen's answer comes back in onActivityResult under
     * RESULT_CODE_PARISE.
     */
    private View.OnClickListener EvaluateClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String data = (String) v.getTag();
			if(Misc.isEmpty(data)) return;
			String[] params = data.split(";");
			Intent intent = new Intent(MyQuesActivity.this,AnswerPraiseActivity.class);
			intent.putExtra("usertoken", params[0]);
			intent.putExtra("qid", params[1]);
			startActivityForResult(intent, RESULT_CODE_PARISE);
		}
    	
    };

    private void initPageWidget() {
        LayoutInflater inflater = getLayoutInflater();
        inflater = LayoutInflater.from(this);

        // Both pages are inflated without a parent; the pager's instantiateItem attaches them.
        m_VUnSolvedQues = inflater.inflate(R.layout.sub_page_ques_unsolved, null);
        m_VSolvedQues = inflater.inflate(R.layout.sub_page_ques_solved, null);

        m_LvSolvedQues = (MyListView) m_VSolvedQues.findViewById(R.id.lv_solved_ques);
        m_LvSolvedQues.setOnItemClickListener(this);
        m_QuesSolvedAdapter = new QuesAdapter();
        m_LvSolvedQues.setAdapter(m_QuesSolvedAdapter);

        m_RefreshSolvedView = (RefreshListView) m_VSolvedQues.findViewById(R.id.refreshable_view);
        m_RefreshSolvedView.init();
        // Both lists report refresh and load-more to this activity, and the callbacks tell the
        // tabs apart by comparing the ListView argument with m_LvSolvedQues.
        m_RefreshSolvedView.setOnRefreshListener(this, R.layout.page_my_ques);
        m_RefreshSolvedView.setOnLoadMoreListener(this, true);

        // Both pages contain a view with the id tv_to_qiangda, and onClick matches it by id, so
        // either one opens the answer list.
        TextView tvToQiangDa = (TextView) m_VSolvedQues.findViewById(R.id.tv_to_qiangda);
        tvToQiangDa.setOnClickListener(this);

        m_LvUnSolvedQues = (MyListView) m_VUnSolvedQues.findViewById(R.id.lv_unsolved_ques);
        m_LvUnSolvedQues.setOnItemClickListener(this);
        m_QuesUnSolvedAdapter = new QuesAdapter();
        m_LvUnSolvedQues.setAdapter(m_QuesUnSolvedAdapter);

        tvToQiangDa = (TextView) m_VUnSolvedQues.findViewById(R.id.tv_to_qiangda);
        tvToQiangDa.setOnClickListener(this);

        m_RefreshUnSolvedView = (RefreshListView) m_VUnSolvedQues.findViewById(R.id.refreshable_view);
        m_RefreshUnSolvedView.init();
        m_RefreshUnSolvedView.setOnRefreshListener(this, R.layout.page_my_ques);
        m_RefreshUnSolvedView.setOnLoadMoreListener(this, true);

        // The tab labels belong to the activity layout, not to the pages.
        m_TvSolvedQues = (TextView) findViewById(R.id.tv_ques_solved);
        m_TvUnSolvedQues = (TextView) findViewById(R.id.tv_ques_unsolve);
        m_TvSolvedQues.setOnClickListener(this);
        m_TvUnSolvedQues.setOnClickListener(this);

        m_NoResSolved = m_VSolvedQues.findViewById(R.id.lv_no_solved_tip);
        m_NoResUnSolved = m_VUnSolvedQues.findViewById(R.id.lv_no_unsolved_tip);

        viewPager = (ViewPager) findViewById(R.id.quesviewpager);
        viewList = new ArrayList<View>();
        viewList.add(m_VSolvedQues);
        viewList.add(m_VUnSolvedQues);

        // Pages are fixed views from viewList. instantiateItem returns the view itself as the page
        // key, which is why isViewFromObject can compare by identity. destroyItem detaches the
        // view so it can be added again later.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pagechange);
    }

    /**
     * A selected page loads its tab only while that tab's page is null, then updates m_CurrIndex
     * and the label colours.
     */
    private ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                if (m_QuesSolved == null) {
                    processQues(true);
                }
            } else {
                if (m_QuesUnSolved == null) {
                    processQues(false);
                }
            }
            changeIndexView(position);
        }
    };

    /**
     * A label click recolours first and then moves the pager. When the page changes,
     * onPageSelected runs; its changeIndexView call returns early, and it still triggers the lazy
     * load.
     */
    @Override
    public void onClick(View v) {
        if (m_TvSolvedQues == v) {
            changeIndexView(0);
            viewPager.setCurrentItem(0);
        } else if (m_TvUnSolvedQues == v) {
            changeIndexView(1);
            viewPager.setCurrentItem(1);
        }
        // Checked separately from the label branches, because the tv_to_qiangda views are neither
        // label.
        if (v.getId() == R.id.tv_to_qiangda) startActivity(new Intent(this, AnswerListActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuesInfoVo quesVo = null;
        // The position indexes the list of the current tab's adapter, so m_CurrIndex must match
        // the visible page. The start value -1 falls to the solved list, which is page 0.
        if (m_CurrIndex == 1) quesVo = m_QuesUnSolvedAdapter.getItem(position);
        else quesVo = m_QuesSolvedAdapter.getItem(position);
        Intent intent = new Intent(this, QuesDetailActivity.class);
        intent.putExtra("from", MyQuesActivity.class.getName());
        intent.putExtra("quesId", quesVo.qid);
        startActivity(intent);
    }

    /**
     * On a first load, a null or empty result hides the list and shows the no-results view,
     * leaving m_QuesSolved as it was. On load-more, such a result is ignored, so reaching the end
     * keeps the rows. Otherwise rows are replaced or appended through addDatas, and the whole
     * accumulated list is passed to the adapter again.
     */
    public void updateSolvedView(QuesInfoPage dataPage, boolean loadMore) {
        // 没有回答的问题
        if (!loadMore) {
            if (dataPage == null || dataPage.isEmpty()) {
                m_LvSolvedQues.setVisibility(View.GONE);
                m_NoResSolved.setVisibility(View.VISIBLE);
                return;
            }
            m_QuesSolved = dataPage;
        } else {
            if (dataPage == null || dataPage.isEmpty()) return;
            m_QuesSolved.addDatas(dataPage.datas);
        }
        m_LvSolvedQues.setVisibility(View.VISIBLE);
        m_NoResSolved.setVisibility(View.GONE);
        m_QuesSolvedAdapter.setData(m_QuesSolved.datas);
    }

    /**
     * Same rules as updateSolvedView, applied to page 1's list, page and empty view.
     */
    public void updateUnSolvedView(QuesInfoPage dataPage, boolean loadMore) {
        // 没有马上抢答的问题
        if (!loadMore) {
            if (dataPage == null || dataPage.isEmpty()) {
                m_LvUnSolvedQues.setVisibility(View.GONE);
                m_NoResUnSolved.setVisibility(View.VISIBLE);
                return;
            }
            m_QuesUnSolved = dataPage;
        } else {
            if (dataPage == null || dataPage.isEmpty()) return;
            m_QuesUnSolved.addDatas(dataPage.datas);
        }
        m_LvUnSolvedQues.setVisibility(View.VISIBLE);
        m_NoResUnSolved.setVisibility(View.GONE);
        m_QuesUnSolvedAdapter.setData(m_QuesUnSolved.datas);
    }

    /************************************************
     *       Async 
     ***********************************************/

    private class ProcessSolvedQues extends AbstractAsyncTask<String, Boolean> {

        /**
         * Written in doInBackground and read in onSuccess; each task has its own.
         */
        private QuesInfoPage quesPage = null;

        public ProcessSolvedQues(Activity activity) {
            super(activity, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 判断是否加载更多
            String curid = null;
            // With rows held, the page's getRecentId is sent as the cursor for the next batch;
            // with none, including right after onRefresh, null asks for the first batch.
            if (m_QuesSolved != null && !m_QuesSolved.isEmpty()) {
                curid = m_QuesSolved.getRecentId();
            }
            // Type 2 selects this tab's list; ProcessUnSolvedQues passes 1.
            quesPage = m_AskService.myAskList(curid, 2);
            // The result is true only when the service returned a page, and onSuccess then reads
            // quesPage.
            return quesPage != null;
        }

        @Override
        protected void onSuccess() {
            // 判断是否加载更多
            boolean loadMore = false;
            // A non-null page means this batch continues data already shown. For example, the
            // first load sees null and replaces, and a later load-more sees the page and appends.
            if (m_QuesSolved != null) loadMore = true;
            updateSolvedView(quesPage, loadMore);

            m_RefreshSolvedView.finishRefreshing();
        }

        @Override
        protected void onFailure() {
            m_RefreshSolvedView.finishRefreshing();
        }
    }

    /**
     * Mirrors ProcessSolvedQues for page 1, with list type 1, m_QuesUnSolved and the unsolved
     * refresh view.
     */
    private class ProcessUnSolvedQues extends AbstractAsyncTask<String, Boolean> {
        private QuesInfoPage quesPage = null;

        public ProcessUnSolvedQues(Activity activity) {
            super(activity, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 判断是否加载更多
            String curid = null;
            if (m_QuesUnSolved != null && !m_QuesUnSolved.isEmpty()) {
                curid = m_QuesUnSolved.getRecentId();
            }
            quesPage = m_AskService.myAskList(curid, 1);
            return quesPage != null;
        }

        @Override
        protected void onSuccess() {
            // 判断是否加载更多
            boolean loadMore = false;
            if (m_QuesUnSolved != null) loadMore = true;
            updateUnSolvedView(quesPage, loadMore);
            m_RefreshUnSolvedView.finishRefreshing();
        }

        @Override
        protected void onFailure() {
            m_RefreshUnSolvedView.finishRefreshing();
        }
    }

    /**
     * Views of one row, looked up once and kept in the row's tag; posiston is rewritten on every
     * bind.
     */
    class QuesHolder {

        TextView answerer, price;
        ImageView imgIcon;
        TextView quesTitle, tvContent, tvinfo;
        TextView rwPrice, rwFav, tvOperate, tvEvalue;
        int posiston;

        QuesHolder(View view, int pos) {
            posiston = pos;
            answerer = (TextView) view.findViewById(R.id.tv_answerer);
            price    = (TextView) view.findViewById(R.id.tv_price);
            imgIcon  = (ImageView) view.findViewById(R.id.cimg_icon);
            quesTitle = (TextView) view.findViewById(R.id.tv_title);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvinfo = (TextView) view.findViewById(R.id.tv_info);
            rwPrice = (TextView) view.findViewById(R.id.tv_reward);
            rwFav = (TextView) view.findViewById(R.id.tv_fav);
            tvOperate = (TextView) view.findViewById(R.id.tv_operate);
            tvEvalue = (TextView) view.findViewById(R.id.tv_evaluate);
        }
    }

    /**
     * setData keeps the given list object itself rather than a copy; a null list is ignored, and
     * the old rows stay.
     */
    private class QuesAdapter extends BaseAdapter {
        private List<QuesInfoVo> list = new ArrayList<QuesInfoVo>();
        LayoutInflater inflater;

        QuesAdapter() {
            inflater = getLayoutInflater();
        }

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
        public View getView(final int posiston, View view, ViewGroup parent) {
            // A recycled row reuses the holder from its tag, so every field below must be set
            // again for each position.
            QuesInfoVo quesVo = list.get(posiston);
            QuesHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_ques, null);
                holder = new QuesHolder(view, posiston);

            } else {
                holder = (QuesHolder) view.getTag();
            }

            holder.posiston = posiston;
            View lvFullQues = view.findViewById(R.id.lv_full_ques);
            View lvRewardQues = view.findViewById(R.id.lv_reward_ques);
            // The operate label is hidden for every row.
            holder.tvOperate.setVisibility(View.GONE);

            // A row with a solver shows the full layout with avatar and name; a row without one
            // shows the reward layout with its price and expiry.
            if (quesVo.solver != null) {
                // The placeholder and the URL are set first, so a recycled ImageView stops showing
                // the previous row's avatar, and onloaded drops a pending download for an older
                // URL.
                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                m_AvatarUrls.put(holder.imgIcon, quesVo.solver.avatar);

                lvFullQues.setVisibility(View.VISIBLE);
                lvRewardQues.setVisibility(View.GONE);

                view.findViewById(R.id.lv_full_ques).setVisibility(View.VISIBLE);
                // The key is the MD5 of the avatar URL, the same key asyncImage uses when saving,
                // so once an avatar has downloaded, later binds take it from the cache.
                String md = Misc.md5Hash(quesVo.solver.avatar);
                Bitmap img = getCache(md);
                if (img != null) {
                    holder.imgIcon.setImageBitmap(img);
                } else {
                    // onloaded reads the URL as params[0] and this ImageView as params[1].
                    AsyncImage asyncImg = new AsyncImage(MyQuesActivity.this, quesVo.solver.avatar, holder.imgIcon);
                    asyncImg.setListener(MyQuesActivity.this);
                    asyncImg.execute();
                }
                holder.answerer.setText(quesVo.solver.getShowName());
                // 点击头像详情
                holder.imgIcon.setTag(quesVo.solver.user_token);
                holder.imgIcon.setOnClickListener(IconClick);
                holder.answerer.setTag(quesVo.solver.user_token);
                holder.answerer.setOnClickListener(IconClick);

            } else {
                lvFullQues.setVisibility(View.GONE);
                lvRewardQues.setVisibility(View.VISIBLE);
                // price is parsed with Double.valueOf, so a value that is not a number throws
                // NumberFormatException here.
                holder.rwPrice.setText("悬赏：￥" + PageHelp.formatFee(Double.valueOf(quesVo.price)));
                holder.rwFav.setCompoundDrawables(null, null, null, null);
                holder.rwFav.setText("截止到 " + quesVo.reward_expire_time);
            }
            // The holder is stored after binding so the next reuse of this view finds it.
            view.setTag(holder);
            // An answered row replaces the plain name set above with name plus "回答了问题".
            if (!Misc.isEmpty(quesVo.answer)) {
                holder.answerer.setText(quesVo.solver.getShowName() + " 回答了问题 ");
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
            // A count of zero or less leaves the info text empty; for example, 15 gives "15人看过".
            if (quesVo.watch_count > 0) {
                info.append(quesVo.watch_count);
                info.append("人看过");
            }
            holder.tvinfo.setText(info.toString());
            // 处理评价情况: 1=已评
            holder.tvEvalue.setTag(null);
            if(!Misc.isEmpty(quesVo.answer))
            {
            	holder.tvEvalue.setVisibility(View.VISIBLE);
            	// ev_status 1 means already rated, so no listener or tag is set; any other value
            	// offers a rating.
            	if (1 == quesVo.ev_status) {
            		holder.tvEvalue.setText("已评价");
            		holder.tvEvalue.setTextColor(getResources().getColor(R.color.col_second));
            	} else {
            		holder.tvEvalue.setTag(quesVo.solver.user_token + ";" + quesVo.qid);// 分割进行操作
            		holder.tvEvalue.setText("评价Ta");
            		holder.tvEvalue.setTextColor(getResources().getColor(R.color.main_color));
            		holder.tvEvalue.setOnClickListener(EvaluateClick);// 添加评价方法
            	}
            }
            else
            {
            	holder.tvEvalue.setVisibility(View.GONE);
            }

            return view;
        }
    }

    @Override
    public Bitmap asyncImage(Object... params) {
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
        ImageView img_icon = (ImageView) params[1];
        if (img != null && img_icon != null && params[0] != null
                && params[0].equals(m_AvatarUrls.get(img_icon))) img_icon.setImageBitmap(img);
    }

    /**
     * Resetting the tab's page to null makes processQues fetch and makes the task replace the rows
     * instead of appending.
     */
    @Override
    public void onRefresh(ListView listView) {
        if (listView == m_LvSolvedQues) {
            m_QuesSolved = null;
            processQues(true);
        } else {
            m_QuesUnSolved = null;
            processQues(false);
        }
    }

    @Override
    public void onLoadMore(ListView listView) {
        // Not through processQues, which only loads a tab that holds no rows yet.
        if (listView == m_LvSolvedQues) {
            // m_QuesSolved is non-null after a load, so the task sends its recent id and appends
            // the batch.
            new ProcessSolvedQues(this).execute();
        } else {
            new ProcessUnSolvedQues(this).execute();
        }
    }
    /**
     * The rating screen reports a change through the boolean extra "change", and only then is the
     * current tab refreshed; an m_CurrIndex of -1 falls to the solved tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(RESULT_CODE_PARISE == requestCode)
    	{
    		if(data == null) return;
    		if(data.getBooleanExtra("change", false))
    		{
    			if(m_CurrIndex == 1)
    			{
    				m_RefreshUnSolvedView.performRefreshing();
    				
    			}else{
    				
    				m_RefreshSolvedView.performRefreshing();
    				
    			}
    		}
    	}
    }
}
