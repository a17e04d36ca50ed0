/*
 * Shows a paged list of questions that can be filtered by category, sort order and state, and lets
 * the user follow questions and grab reward questions. When the activity starts, a background task
 * loads the category tags for the current city, puts two fixed entries at the front, and then
 * triggers the first question load. The filter panel edits the temporary Tmp indices, and these
 * only become the applied True indices on confirm. A tap on the horizontal tag bar applies its
 * choice at once. Question pages accumulate in m_QuesInfoPage, and clearing that field makes the
 * next load start from the first page. Solver avatars download in the background, are cached under
 * the md5 of their URL, and the list redraws when each one arrives.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.HorizontalListView;
import com.elvaren.base.ui.myview.MyGridView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.ask.vo.QuesTagPage;
import com.elvaren.fanggo.model.ask.vo.TagVo;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.ui.view.RewardAlertDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for clicks, item clicks, pull-to-refresh, load-more and
 * finished image downloads. onClick and onItemClick tell the sources apart by comparing the
 * incoming view or adapter view with the fields.
 */
public class AllQuesActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener,
        AdapterView.OnItemClickListener, RefreshListView.PullToRefreshListener,
        RefreshListView.OnloadMoreListener {

    private LayoutInflater m_Inflater;
    /**
     * Set in initPageWidget; the adapters and onloaded use it for colors and drawables.
     */
    Resources m_Res;

    RefreshListView m_RefreshListView;
    HorizontalListView m_DfMenuView;        //水平带tab效果

    /**
     * Panel holding the three filter grids; the open button shows it, and the close and confirm
     * buttons hide it.
     */
    View m_SwitchView;
    TextView m_TvOpenSwitch;
    TextView m_TvCloseSwitch;
    TextView m_TvConfirmSwitch;
    TextView m_TvResetSwitch;

    MyGridView m_GvQuesKinds;
    MyGridView m_GvQuesSort;
    MyGridView m_GvQuesState;
    MyListView m_QuesListView;

    /**
     * Stays null until ProcessQuesTags succeeds. initViewBaseData and loadQues read its datas, so
     * they depend on the tag load having finished.
     */
    QuesTagPage m_QuesTags;        //题目分类Tags    正在显示的列表tags
    List<TagVo> m_SortTags;     //排序方式
    List<TagVo> m_StateTags;    //状态列表

    MenuAdapter m_MenuAdapter;
    MenuAdapter m_SortAdapter;
    MenuAdapter m_StateAdapter;
    QuesAdapter m_QuesAdapter;
    TagsbarAdapter m_MenuTagsAdapter;

    /**
     * Pending choices in the filter panel. The grids highlight these through getMenuSelectIndex,
     * but no request uses them until confirm copies them into the True indices.
     */
    int m_IdxKindTmp = 0;//暂存的选择index
    int m_IdxSortTmp = 0;
    int m_IdxStateTmp = 0;

    /**
     * Applied choices, used by loadQues to build the request and by TagsbarAdapter to highlight a
     * tag. Kind index 0 is the prepended recommend tag.
     */
    int m_IdxKindTrue = 0;//正在使用的分类index
    int m_IdxSortTrue = 0;
    int m_IdxStateTrue = 0;

    /* 题目列表 */
    QuesInfoPage m_QuesInfoPage;

    AskService m_AskService;
    int m_LastMenuScrollX = 0;
    /**
     * Question id set by QiandaClick; ProcessQiangda sends it to the server and opens its detail
     * page on success.
     */
    String m_QuesSelected;      //选择要抢答的题目
    /**
     * Holds the last grab result after the task ends, so ADSClickListener can choose where to go
     * from its statusCode.
     */
    ApiStatus m_QiangdaStatus;
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.page_all_ques);

        // Must be obtained before initData, because initData starts the tag task that calls this
        // service.
        m_AskService = m_DataSource.getService(AskService.class);
        initHead();
        initData();
        initPageWidget();
    }

    public void initData(){
        // The intvalue of each sort tag is sent as order_by. Index 0 (time) is the default that
        // reset falls back to.
        m_SortTags = new ArrayList<TagVo>(4);
        TagVo tagTime = new TagVo();
        tagTime.tid = "1";
        tagTime.intvalue = 1;
        tagTime.title = "时间";
        m_IdxSortTmp = 0;//默认
        m_IdxSortTrue = 0;
        m_SortTags.add(tagTime);
        TagVo tagReads = new TagVo();
        tagReads.tid = "2";
        tagReads.intvalue = 2;
        tagReads.title = "阅读量";
        m_SortTags.add(tagReads);
        TagVo tagLikes = new TagVo();
        tagLikes.tid = "3";
        tagLikes.intvalue = 3;
        tagLikes.title = "点赞数";
        m_SortTags.add(tagLikes);
        TagVo tagComments = new TagVo();
        tagComments.tid = "4";
        tagComments.intvalue = 4;
        tagComments.title = "评论数";
        m_SortTags.add(tagComments);

        // loadQues turns each state's intvalue (1 to 3) into is_reward, status and has_answerer
        // values.
        m_StateTags = new ArrayList<TagVo>(3);
        TagVo tagIsSolved = new TagVo();
        tagIsSolved.tid = "1";
        tagIsSolved.intvalue = 1;
        tagIsSolved.title = "已解决";
        m_IdxStateTmp = 0;//默认
        m_IdxStateTrue = 0;
        m_StateTags.add(tagIsSolved);
        TagVo tagUnSolver = new TagVo();
        tagUnSolver.tid = "2";
        tagUnSolver.intvalue = 2;
        tagUnSolver.title = "未解决";
        m_StateTags.add(tagUnSolver);
        TagVo tagReward = new TagVo();
        tagReward.tid = "3";
        tagReward.intvalue = 3;
        tagReward.title = "悬赏中";
        m_StateTags.add(tagReward);

        // Only starts the tag load; the question list is first requested from that task's
        // onSuccess.
        ProcessQuesTags processQuesTags = new ProcessQuesTags(this);
        processQuesTags.execute();
    }

    protected void initHead() {
        initHeader("全部问题", true);
    }

    private void initPageWidget()
    {
        m_Inflater = getLayoutInflater();
        m_Res = getResources();

        m_DfMenuView = (HorizontalListView)findViewById(R.id.hlv_classify);
        m_SwitchView = findViewById(R.id.lv_switch);
        m_TvOpenSwitch = (TextView)findViewById(R.id.tv_open_switch);
        m_TvOpenSwitch.setOnClickListener(this);
        m_TvCloseSwitch = (TextView)findViewById(R.id.tv_close_switch);
        m_TvCloseSwitch.setOnClickListener(this);
        m_GvQuesKinds = (MyGridView)findViewById(R.id.gv_ques_kinds);
        m_GvQuesSort = (MyGridView)findViewById(R.id.gv_ques_sort);
        m_GvQuesState = (MyGridView)findViewById(R.id.gv_ques_state);

        m_QuesListView = (MyListView)findViewById(R.id.lv_qeus_list);
        m_QuesListView.setOnItemClickListener(this);
        m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
        m_RefreshListView.init();
        m_RefreshListView.setOnRefreshListener(this, R.layout.page_all_ques);
        m_RefreshListView.setOnLoadMoreListener(this, true);

        m_TvConfirmSwitch = (TextView)findViewById(R.id.tv_confirm);
        m_TvConfirmSwitch.setOnClickListener(this);
        m_TvResetSwitch = (TextView)findViewById(R.id.tv_reset);
        m_TvResetSwitch.setOnClickListener(this);

        m_QuesAdapter = new QuesAdapter();
        m_QuesListView.setAdapter(m_QuesAdapter);
    }

    @Override
    public void onClick(View v) {
        // Cancels the panel. The pending indices go back to the applied ones, so reopening the
        // panel shows the filters that are actually in use, and the redraw resets the grid
        // highlights.
        if(v == m_TvCloseSwitch){
            m_IdxStateTmp = m_IdxStateTrue;//还原
            m_IdxSortTmp = m_IdxSortTrue;
            m_IdxKindTmp = m_IdxKindTrue;
            m_SwitchView.setVisibility(View.GONE);

            initViewBaseData();
        }else if(v == m_TvOpenSwitch){
            m_SwitchView.setVisibility(View.VISIBLE);
        }else if(v == m_TvResetSwitch){
            m_IdxStateTmp = 0;
            m_IdxSortTmp = 0;
            m_IdxKindTmp = 0;

            initViewBaseData();
        }else if(v == m_TvConfirmSwitch){
            m_SwitchView.setVisibility(View.GONE);

            m_IdxStateTrue = m_IdxStateTmp;
            m_IdxSortTrue = m_IdxSortTmp;
            m_IdxKindTrue = m_IdxKindTmp;

            m_QuesInfoPage = null;
            initViewBaseData();
            ProcessQuesList processQuesList = new ProcessQuesList(this);
            processQuesList.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(adapterView == m_QuesListView){
            // The position indexes the list the question adapter shows.
            QuesInfoVo ques = m_QuesAdapter.getItem(i);
            Intent it = new Intent(AllQuesActivity.this, QuesDetailActivity.class);
            it.putExtra("from", AllQuesActivity.class.getName());
            it.putExtra("quesId", ques.qid);
            startActivity(it);
        }else if(adapterView == m_GvQuesKinds){
            m_IdxKindTmp = i;
            initViewBaseData();
        }else if(adapterView == m_GvQuesSort){
            m_IdxSortTmp = i;
            initViewBaseData();
        }else if(adapterView == m_GvQuesState){
            m_IdxStateTmp = i;
            initViewBaseData();
        }else if(adapterView == m_DfMenuView){
            m_LastMenuScrollX = view.getScrollX();

            m_IdxKindTmp = i;
            m_IdxKindTrue = i;
            initViewBaseData();

            m_QuesInfoPage = null;
            ProcessQuesList processQuesList = new ProcessQuesList(this);
            processQuesList.execute();
        }
    }

    @Override
    public void onLoadMore(ListView listView) {
        ProcessQuesList processQuesList = new ProcessQuesList(this);
        processQuesList.execute();
    }

    @Override
    public void onRefresh(ListView listView) {
        // Clearing the page means the next load fetches the first page and replaces the list.
        m_QuesInfoPage = null;
        ProcessQuesList processQuesList = new ProcessQuesList(this);
        processQuesList.execute();
    }

    @Override
    public void onSildingBack() {

    }

    @Override
    public Bitmap asyncImage(Object... params) {
        String urlString = (String)params[0];

        URL url;
        try {
            String filename = Misc.md5Hash(urlString);
            url = new URL(urlString);

            m_DataSource.getImageFactory().save(filename, url.openStream());
            Bitmap bm = m_DataSource.getImageFactory().load(filename);

            return bm;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onloaded(Bitmap result, Object... params) {
        String url = (String)params[0];

        // A second parameter that is an ImageView gets the bitmap, or the default avatar when the
        // download failed.
        if(params.length > 1){      //传两个参数说明自己也需要执行这个方法
            Object objView = params[1];
            if(objView instanceof ImageView) {
                ImageView imgView = (ImageView) objView;
                if (null != result) {
                    imgView.setImageBitmap(result);
                } else {
                    Drawable defIcon = m_Res.getDrawable(R.drawable.user_avatar);
                    imgView.setImageDrawable(defIcon);
                }
            }
        }
        // Only successful downloads are cached. The key is the md5 of the URL, the same key
        // QuesAdapter.getView looks up, and notifying the adapter redraws rows so the new avatar
        // appears.
        if(null == result) return;
        putCache(Misc.md5Hash(url), result);

        m_QuesAdapter.notifyDataSetChanged();
    }

    /**
     * Loads one question page using the current filters and the recent id of what is already
     * shown; it has an empty progress title.
     */
    private class ProcessQuesList extends  AbstractAsyncTask<String, Boolean> {

        QuesInfoPage quesPage;
        public ProcessQuesList(Activity act) {
            super(act, "", true, true);
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            quesPage = loadQues();

            m_RefreshListView.finishRefreshing();
            // Returns true only when the service returned a page, even one with no questions.
            return null != quesPage;
        }

        @Override
        protected void onSuccess() {
            updateQuesView(quesPage);
        }

        @Override
        protected void onFailure() {
            // A failed load keeps whatever is already listed and shows the no-result text only
            // when nothing has been loaded.
            if(null == m_QuesInfoPage || m_QuesInfoPage.isEmpty())
                findViewById(R.id.tv_no_res).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.tv_no_res).setVisibility(View.GONE);
        }

    }

    /**
     * Loads the category tags for the current city, trying the cached copy before the network
     * request.
     */
    private class ProcessQuesTags extends  AbstractAsyncTask<String, Boolean> {

        QuesTagPage tagPage;
        public ProcessQuesTags(Activity act) {
            super(act, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            GisMap gisMap = m_SystemService.getCurrCity();
            tagPage = m_AskService.getQuesTagListCache(gisMap.indexKeys);
            if(null == tagPage)
                tagPage = m_AskService.getQuesTagList(gisMap.indexKeys);
            return null != tagPage;
        }

        @Override
        protected void onSuccess() {
            // Builds a new tag page each time with "tuijian" and "all" at indices 0 and 1, the
            // tids loadQues checks for. The server tags therefore start at index 2, and the first
            // question page is loaded afterwards.
            AllQuesActivity.this.m_QuesTags = new QuesTagPage();
            m_QuesTags.addData(TagVo.valueOf("推荐", "tuijian"),true);
            m_QuesTags.addData(TagVo.valueOf("全部", "all"),true);
            m_QuesTags.addDatas(tagPage.datas);
            initViewBaseData();

            m_QuesInfoPage = null;
            ProcessQuesList processQuesList = new ProcessQuesList(AllQuesActivity.this);
            processQuesList.execute();
        }

    }

    // 初始化水平view的值
    private void initViewBaseData() {
        // 给水平的listview
        if(null == m_MenuTagsAdapter) {
            m_MenuTagsAdapter = new TagsbarAdapter();
            m_DfMenuView.setAdapter(m_MenuTagsAdapter);
            m_DfMenuView.setOnItemClickListener(this);
        }
        m_MenuTagsAdapter.setData(m_QuesTags.datas);

        m_GvQuesKinds.setVisibility(View.VISIBLE);
        if(null == m_MenuAdapter){
            m_MenuAdapter = new MenuAdapter();
            m_GvQuesKinds.setAdapter(m_MenuAdapter);
            m_GvQuesKinds.setOnItemClickListener(this);
        }
        m_MenuAdapter.setData(m_QuesTags.datas);

        m_GvQuesState.setVisibility(View.VISIBLE);
        if(null == m_StateAdapter) {
            m_StateAdapter = new MenuAdapter();
            m_GvQuesState.setOnItemClickListener(this);
            m_GvQuesState.setAdapter(m_StateAdapter);
        }
        m_StateAdapter.setData(m_StateTags);

        m_GvQuesSort.setVisibility(View.VISIBLE);
        if(null == m_SortAdapter) {
            m_SortAdapter = new MenuAdapter();
            m_GvQuesSort.setOnItemClickListener(this);
            m_GvQuesSort.setAdapter(m_SortAdapter);
        }
        m_SortAdapter.setData(m_SortTags);
    }

    //获取menu目前标记位置
    private int getMenuSelectIndex(MenuAdapter adapter){
        // The grids highlight the pending choice, not the applied one. An adapter that matches
        // none of the three gets index 0.
        if(adapter == m_MenuAdapter) return m_IdxKindTmp;
        if(adapter == m_SortAdapter) return m_IdxSortTmp;
        if(adapter == m_StateAdapter) return m_IdxStateTmp;
        return 0;
    }

    /*
    * 加载题目list
     */
    private QuesInfoPage loadQues() {

        // A null recent id asks for the first page; otherwise the request continues after the last
        // loaded page.
        String recentId = null;
        if(null != m_QuesInfoPage && ! m_QuesInfoPage.isEmpty())
            recentId = m_QuesInfoPage.getRecentId();

        // All three indices must be within their lists. The kinds index refers to
        // m_QuesTags.datas, including the two prepended tags.
        TagVo menu = m_QuesTags.datas.get(m_IdxKindTrue);
        TagVo sort = m_SortTags.get(m_IdxSortTrue);
        TagVo state = m_StateTags.get(m_IdxStateTrue);

        QuesSParams sParams = new QuesSParams();
        sParams.recent_id = recentId;
        sParams.cityCode = m_SystemService.getCurrCity().indexKeys;
        sParams.order_by = sort.intvalue;

        QuesInfoPage quesPage;
        // The recommend tag uses its own endpoint with a fixed count of 20 and sends no tag or
        // state filter.
        if(menu.tid.equalsIgnoreCase("tuijian")){              //推荐
            sParams.quesCount = 20;
            quesPage = m_AskService.getRecommQuesList(sParams);
        }else{
            // "all" leaves tagId unset, so no category filter is sent.
            if(!menu.tid.equalsIgnoreCase("all"))
                sParams.tagId = menu.tid;

            // Example: state index 2 is 悬赏中 with intvalue 3, which sends is_reward 1, status 1 and
            // has_answerer 0.
            if(null != state && state.intvalue > 0){

                if(state.intvalue == 3){            //悬赏中
                    sParams.is_reward = 1;//1.是悬赏的
                    sParams.status = 1;//1.是正常的
                    sParams.has_answerer = 0;//0.还未回复的
                }else if(state.intvalue == 1){      //已解决
                    sParams.is_reward = 2;//2.不是悬赏
                    sParams.status = 2;//2.交易完成
                    sParams.has_answerer = 1;//1.已经有人回复，有确定的回答
                }else if(state.intvalue == 2){      //未解决
                    sParams.is_reward = 2;//2.不是悬赏的
                    sParams.status = 1;//1.是正常的
                    sParams.has_answerer = 1;//1.答主已经确定答案的
                }
            }

            quesPage = m_AskService.getQuesList(sParams);
        }

        return quesPage;
    }

    /**
     * 更新ListView UI
     *
     * @param answerPage 新加载的题目页
     */
    public void updateQuesView(QuesInfoPage answerPage) {
        // A missing page or a missing datas list leaves the current list untouched.
        if (null == answerPage || null == answerPage.datas) return;

        // An existing page is extended, and its paging counters are taken from the newest page;
        // with no page, the new one becomes the list.
        if (null != m_QuesInfoPage) {
            m_QuesInfoPage.addDatas(answerPage.datas);
            m_QuesInfoPage.currPage = answerPage.currPage;
            m_QuesInfoPage.totalPage = answerPage.totalPage;
            m_QuesInfoPage.totalCount = answerPage.totalCount;
        } else {
            m_QuesInfoPage = answerPage;
        }

        // Avatar downloads start only for questions with a solver, a non-empty avatar URL and no
        // cached bitmap under the md5 of that URL.
        for(QuesInfoVo ques : answerPage.datas){
            if(null == ques.solver) continue;
            String ansUrl = ques.solver.avatar;

            if (!Misc.isEmpty(ansUrl) && null == getCache(Misc.md5Hash(ansUrl))) {
                AsyncImage asyncImage = new AsyncImage(this, ansUrl, null);
                asyncImage.setListener(this);
                asyncImage.execute();
            }
        }
        // The adapter always receives the accumulated list, not just the newest page.
        m_QuesAdapter.setData(m_QuesInfoPage.datas);

        if(null == m_QuesInfoPage || m_QuesInfoPage.isEmpty())
            findViewById(R.id.tv_no_res).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.tv_no_res).setVisibility(View.GONE);
    }

    /**
     * Caches the label of one filter cell so recycled cells skip the lookup.
     */
    class MenuHolder{
        public TextView menu;
        int position = 0;

        MenuHolder(View view){
            menu = (TextView) view.findViewById(R.id.txt_kind);
        }

        /**
         * Highlights the cell whose position equals the selected index and gives every other cell
         * the plain style. It returns the view it was given.
         */
        public View updateMenuView(int position, TagVo item, View convertView, int selected) {
            this.position = position;
            menu.setText(item.title);
            if (selected == position) {
                menu.setTextColor(m_Res.getColor(R.color.main_color));
                menu.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
            } else {
                menu.setTextColor(m_Res.getColor(R.color.col_first));
                menu.setBackground(m_Res.getDrawable(R.drawable.bg_info_tag_gray));
            }
            return convertView;
        }

        public int getPosition(){
            return position;
        }
    }

    // 适配菜单项
    private class MenuAdapter extends BaseAdapter {
        /**
         * Holds the list passed in rather than a copy; a null argument keeps the previous list.
         */
        List<TagVo> tagItems = new ArrayList<TagVo>();
        LayoutInflater inflater = getLayoutInflater();

        public void setData(List<TagVo> list) {
            if (null != list) {
                tagItems = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return tagItems.size();
        }

        @Override
        public TagVo getItem(int arg0) {
            return tagItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored on a recycled view, so each row inflates and looks up its
            // label once.
            MenuHolder holder = null;
            TagVo item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_switch_menu, null);
                holder = new MenuHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MenuHolder) convertView.getTag();
            }

            View view = holder.updateMenuView(position, item, convertView, getMenuSelectIndex(this));
            return view;
        }
    }

    /**
     * Shows questions in two layouts. Rows with a solver show the answerer block with an avatar;
     * rows without one show the reward block with price, follow heart and, when allowed, the grab
     * button.
     */
    class QuesAdapter extends BaseAdapter{
        List<QuesInfoVo> list = new ArrayList<QuesInfoVo>();
        LayoutInflater inflater = getLayoutInflater();

        public void setData(List<QuesInfoVo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public QuesInfoVo getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int posiston, View convertView, ViewGroup parent) {
            QuesInfoVo ques = list.get(posiston);

            QuesHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_ques, null);
                holder = new QuesHolder(convertView, posiston);
                convertView.setTag(holder);
            } else {
                holder = (QuesHolder) convertView.getTag();
                holder.posiston = posiston;
            }

            View fullInfo = convertView.findViewById(R.id.lv_full_ques);
            View rewardInfo = convertView.findViewById(R.id.lv_reward_ques);

            // Hidden first because a recycled row may still show the button from the question it
            // displayed before.
            holder.tvOperate.setVisibility(View.GONE);
            if(null != ques.solver){
                fullInfo.setVisibility(View.VISIBLE);
                rewardInfo.setVisibility(View.GONE);

                convertView.findViewById(R.id.lv_full_ques).setVisibility(View.VISIBLE);
                String icon = Misc.md5Hash(ques.solver.avatar);
                // The default avatar is set before the cache lookup, so a recycled row never keeps
                // another solver's picture while this one is not cached.
                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                Bitmap bitmap = getCache(icon);
                if (null != bitmap)
                    holder.imgIcon.setImageBitmap(bitmap);
                holder.answerer.setText(ques.solver.getShowName());
                // The solver token goes into the view tags so IconClick can open that solver's
                // page.
                holder.imgIcon.setTag(ques.solver.user_token);
                holder.imgIcon.setOnClickListener(IconClick);
                holder.answerer.setTag(ques.solver.user_token);
                holder.answerer.setOnClickListener(IconClick);
            }else{
                fullInfo.setVisibility(View.GONE);
                rewardInfo.setVisibility(View.VISIBLE);

                holder.rwPrice.setText("悬赏：￥" + PageHelp.formatFee(Double.valueOf(ques.price)));
                Drawable favDraw;
                if(ques.is_follow == 1)
                    favDraw = m_Res.getDrawable(R.drawable.reward_heart_sl);
                else
                    favDraw = m_Res.getDrawable(R.drawable.reward_heart_us);
                favDraw.setBounds(0,0,favDraw.getMinimumWidth(),favDraw.getMinimumHeight());
                holder.rwFav.setCompoundDrawables(favDraw, null, null, null);
                // The question object is stored on the heart so ProcessQuesFav can read and flip
                // its is_follow.
                holder.rwFav.setTag(ques);
                holder.rwFav.setOnClickListener(FavClick);

                // The grab button appears only when the reward has not expired and is_mine is 0.
                if(!ques.isRewardOverdue()){//没到期，可以抢答
                    if(0 == ques.is_mine){
                        holder.tvOperate.setVisibility(View.VISIBLE);
                        holder.tvOperate.setText("我要抢答");
                        holder.tvOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                        holder.tvOperate.setTag(ques.qid);
                        holder.tvOperate.setOnClickListener(QiandaClick);
                    }
                }
            }
            convertView.setTag(holder);
            if(!Misc.isEmpty(ques.answer))
                holder.answerer.setText(ques.solver.getShowName() + " 回答了问题 ");
            holder.price.setText("提问价格￥" + PageHelp.formatFee(Double.valueOf(ques.price)));
            holder.quesTitle.setText(ques.content);

            if(!Misc.isEmpty(ques.answer)) {
                holder.tvContent.setText(ques.answer);
                holder.tvContent.setVisibility(View.VISIBLE);
            }else
                holder.tvContent.setVisibility(View.GONE);

            // Stays empty when watch_count is 0, which also clears any text left on a recycled
            // row.
            StringBuilder sbInfo = new StringBuilder();
            if(ques.watch_count > 0){
                sbInfo.append(ques.watch_count);
                sbInfo.append("人看过");
            }

            holder.tvinfo.setText(sbInfo.toString());
            return convertView;
        }

        private View.OnClickListener IconClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps whose tag has no token are ignored.
                String user_token = (String)view.getTag();
                if(Misc.isEmpty(user_token)) return;

                Intent it = new Intent(AllQuesActivity.this, SolverDetailActivity.class);
                it.putExtra("solvertoken", user_token);
                startActivity(it);
            }
        };

        private View.OnClickListener QiandaClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only records the question and shows the confirm dialog; the request is sent
                // after the user confirms.
                String qid = (String)v.getTag();
                if(Misc.isEmpty(qid)) return;

                m_QuesSelected = qid;

                onQuesQiangDa();
            }
        };

        private View.OnClickListener FavClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always attached to rwFav, which is a TextView, so onQuesFav can cast it.
                onQuesFav(v);
            }
        };

        /**
         * Keeps one row's view references so they are looked up once per inflated row.
         */
        public class QuesHolder{
            int posiston;
            ImageView imgIcon;
            TextView price;
            TextView quesTitle;
            TextView tvinfo;
            TextView answerer;
            TextView tvContent;

            TextView rwPrice;       //悬赏金额
            TextView rwFav;
            TextView tvOperate;     //抢答

            QuesHolder(View view, int poss){
                posiston = poss;
                answerer = (TextView) view.findViewById(R.id.tv_answerer);
                price = (TextView) view.findViewById(R.id.tv_price);
                imgIcon = (ImageView) view.findViewById(R.id.cimg_icon);
                quesTitle = (TextView) view.findViewById(R.id.tv_title);
                tvContent = (TextView) view.findViewById(R.id.tv_content);
                tvinfo = (TextView) view.findViewById(R.id.tv_info);

                rwPrice = (TextView) view.findViewById(R.id.tv_reward);
                rwFav = (TextView) view.findViewById(R.id.tv_fav);
                tvOperate = (TextView) view.findViewById(R.id.tv_operate);
            }
        }
    }

    private void onQuesQiangDa(){
        // Confirming this dialog runs positiveClickListener, which starts ProcessQiangda.
        RewardAlertDialog searchDialog = new RewardAlertDialog(this);
        searchDialog.setOnPositiveClickListener(positiveClickListener);
        searchDialog.show();
    }

    private void onQuesFav(View view){
        ProcessQuesFav processQuesFav = new ProcessQuesFav(this);
        processQuesFav.execute((TextView)view);
    }

    /**      确认抢答      **/
    private RewardAlertDialog.OnPositiveClickListener positiveClickListener = new RewardAlertDialog.OnPositiveClickListener() {

        @Override
        public void onPositiveClick(View v, RewardAlertDialog rewardDialog) {
            ProcessQiangda processQiangda = new ProcessQiangda(AllQuesActivity.this);
            processQiangda.execute();
        }
    };

    //操作抢答
    class ProcessQiangda extends AbstractAsyncTask<String, Boolean> {

        /**
         * Server result of the grab request. onSuccess branches on its success flag and
         * statusCode.
         */
        private ApiStatus res;
        /**
         * Question list reloaded after a successful grab, so the grabbed question shows its new
         * state.
         */
        QuesInfoPage ques = null;

        public ProcessQiangda(Activity act) {
            super(act, "抢答中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Clearing m_QuesInfoPage before loadQues makes the reload start from the first page.
            m_QiangdaStatus = null;
            res = m_AskService.qiangdaQues(m_QuesSelected);
            if(null != res && res.isSuccess()){
                m_QuesInfoPage = null;
                ques = loadQues();
            }
            // Returns true whenever the server replied, even with a failure status, so onSuccess
            // handles the rejections.
            return null != res;
        }

        @Override
        protected void onSuccess() {
            m_QiangdaStatus = res;
            if(m_QiangdaStatus.isSuccess()){
                if(null != ques) {
                    // Cleared again so updateQuesView replaces the list with the reloaded page
                    // instead of appending it.
                    m_QuesInfoPage = null;
                    updateQuesView(ques);
                }
                Intent it = new Intent(AllQuesActivity.this, QuesDetailActivity.class);
                it.putExtra("from", AllQuesActivity.class.getName());
                it.putExtra("quesId", m_QuesSelected);
                startActivity(it);
                return;
            }

            String msg;
            String btnTxt = "我知道了";
            // Known codes get their own message and button text. Any other code is shown in
            // brackets, so a code of 4000 reads 抢答失败[4000].
            if(1007 == res.statusCode)                 //账号被冻结
                msg = "你的账号被冻结了！冻结期间，无法抢答。";
            else if(1008 == res.statusCode){           //没认证答主
                msg = "要先认证成为答主，才能抢答哦。";
                btnTxt = "申请认证";
            }else if(5002 == res.statusCode){           //当前问题被抢答
                msg = "慢了！这道题很受欢迎，已经被抢了！";
                btnTxt = "看看其他的题吧!";
            }else if(5003 == res.statusCode){           //有未解答问题
                msg = "咦，你还有一个抢答的问题未解答哦";
                btnTxt = "先解答了才能抢哦！";
            }else
                msg = "抢答失败[" + res.statusCode + "]";
            final AlertDialogSingle adialog = new AlertDialogSingle(AllQuesActivity.this, "温馨提示", msg);
            adialog.setPostiveText(btnTxt);
            adialog.setOnPositiveClickListener(ADSClickListener);
            adialog.show();
        }

        @Override
        protected void onFailure() {
            showmsg("抢答失败~");
        }

    }

    /**
     * Acts on the code of the last grab result, stored by ProcessQiangda before this dialog was
     * shown. 1007, 1008 and 5003 open a follow-up page; 5002 and any other code only close the
     * dialog.
     */
    private AlertDialogSingle.OnPositiveClickListener ADSClickListener = new AlertDialogSingle.OnPositiveClickListener() {

        @Override
        public void onPositiveClick(View v, AlertDialogSingle aDialog) {
            if(1007 == m_QiangdaStatus.statusCode){                 //账号被冻结
                Intent it = new Intent(AllQuesActivity.this, PleadActivity.class);
                startActivity(it);
                return;
            }else if(1008 == m_QiangdaStatus.statusCode){           //没认证答主
                Intent it = new Intent(AllQuesActivity.this, ApplySolverActivity.class);
                startActivity(it);
                return;
            }else if(5002 == m_QiangdaStatus.statusCode){           //当前问题被抢答   ---返回回去
                return;
            }else if(5003 == m_QiangdaStatus.statusCode){           //有未解答问题
                Intent it = new Intent(AllQuesActivity.this, MyAnswerActivity.class);
                startActivity(it);
                return;
            }
        }
    };
    //操作收藏/取消收藏
    class ProcessQuesFav extends AbstractAsyncTask<TextView, Boolean> {

        /**
         * Result of the follow request; onSuccess reads its success flag.
         */
        private ApiStatus res;
        TextView view;
        QuesInfoVo ques;

        public ProcessQuesFav(Activity act) {
            super(act, "...", true, true);
        }

        @Override
        protected Boolean doInBackground(TextView... views) {

            view = views[0];
            // The tag set by QuesAdapter.getView supplies the question whose follow state is
            // changed.
            ques = (QuesInfoVo) view.getTag();

            // Sends 0 to unfollow when the question is followed and 1 to follow otherwise.
            if(1 == ques.is_follow)
                res = m_AskService.followQuestion(ques.qid, 0);//取消关注
            else
                res = m_AskService.followQuestion(ques.qid, 1);//关注
            return null != res;
        }

        @Override
        protected void onSuccess() {

            // A reply with a failure status leaves both the flag and the icon unchanged.
            if(!res.isSuccess()){
                showmsg("操作失败~");
                return;
            }

            // The message is chosen from the old is_follow value, before the flip below.
            if(1 == ques.is_follow)
                showmsg("已取消收藏~");
            else
                showmsg("已收藏~");

            if(null != view){
                Drawable favDraw;
                // Flips the flag and the heart locally instead of reloading. The object is the one
                // the adapter list holds, so later redraws show the new state.
                if(1 != ques.is_follow) {
                    ques.is_follow = 1;
                    favDraw = m_Res.getDrawable(R.drawable.reward_heart_sl);
                }
                else{
                    ques.is_follow = 0;
                    favDraw = m_Res.getDrawable(R.drawable.reward_heart_us);
                }
                favDraw.setBounds(0,0,favDraw.getMinimumWidth(),favDraw.getMinimumHeight());
                view.setCompoundDrawables(favDraw, null, null, null);
            }
        }

        @Override
        protected void onFailure() {
            showmsg("操作失败~");
        }

    }

    /**
     * Draws the horizontal category bar. Unlike the grids, it highlights the applied index
     * m_IdxKindTrue, so it changes only when a choice is applied.
     */
    public class TagsbarAdapter extends BaseAdapter {

        List<TagVo> tagItems;
        private LayoutInflater m_Inflater = LayoutInflater.from(AllQuesActivity.this);

        public void setData(List<TagVo> list){
            // Keeps the list reference; initViewBaseData passes the same m_QuesTags.datas that the
            // kinds grid uses.
            tagItems = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tagItems.size();
        }

        @Override
        public TagVo getItem(int i) {
            return tagItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int poss, View view, ViewGroup viewGroup) {
            TagHolder holder;
            if(null == view){
                view = m_Inflater.inflate(R.layout.item_questag, null);
                holder = new TagHolder(view, poss);
                view.setTag(holder);
            }else {
                holder = (TagHolder) view.getTag();
                holder.position = poss;
            }

            TagVo tag = tagItems.get(poss);

            holder.title.setText(tag.title);
            // Only the applied tag gets the accent color and the visible bar, and setSelection is
            // called for that position each time it is drawn.
            if(m_IdxKindTrue == poss){//是否被选中
                holder.title.setTextColor(m_Res.getColor(R.color.main_color));
                holder.moveBar.setVisibility(View.VISIBLE);
                m_DfMenuView.setSelection(poss);
            }else{
                holder.title.setTextColor(m_Res.getColor(R.color.col_first));
                holder.moveBar.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Keeps the title and underline bar of one tag cell so recycled cells skip the lookups.
         */
        class TagHolder{
            int position;
            private TextView title;
            private View moveBar;

            TagHolder(View view, int position){
                this.position = position;
                moveBar = view.findViewById(R.id.v_move_bar);
                title = (TextView) view.findViewById(R.id.txt_title);
            }
        }
    }
}
