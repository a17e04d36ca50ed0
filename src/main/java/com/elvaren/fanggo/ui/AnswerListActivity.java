/*
 * Shows a paged list of answerers under a fixed header, with a pull-to-refresh container that
 * supports loading more. The ProcessAnswerers task fetches one page into the shared
 * m_AnswererPage, then hands that page's list to AnswererAdapter and starts AsyncImage downloads
 * for avatars not yet cached. Avatars are cached under Misc.md5Hash of their URL, and each
 * finished download refreshes the adapter so getView can read the cache. Refreshing resets
 * m_AnswererPage to null, so the next task fetches page 1 again. Row buttons and row taps lead to
 * the reward-ask screen, the online-ask screen or the solver detail screen, going through login
 * checks first.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.model.ask.vo.AnswererPage;
import com.elvaren.fanggo.model.user.vo.SAnswererParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnswerListActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener, AsyncImage.OnAsyncListener, RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener {
    private LayoutInflater m_Inflater;
    private Resources m_Res;
    MyListView m_AnswererListView;
    RefreshListView m_RefreshListView;
    View m_VBtnSearch;
    View m_VBtnXuanshang;
    View m_VBtnBack;
    /**
     * Shared by the activity and ProcessAnswerers; null means the next fetch requests page 1,
     * otherwise it requests currPage + 1 and appends to this page.
     */
    AnswererPage m_AnswererPage;
    AskService m_AskService;
    private AnswererAdapter m_AnswererAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_answerer_list);
        // Must be set before initData starts the first task, because doInBackground calls it.
        m_AskService = m_DataSource.getService(AskService.class);
        m_Inflater=getLayoutInflater();
        // Runs before initData so the header is added before setAdapter, which older ListView
        // versions require.
        initPageWidget();
        initData();
    }

    private void initPageWidget(){
        m_Res = getResources();
        View headView=m_Inflater.inflate(R.layout.lv_dazhu, null);
        m_AnswererListView = (MyListView) findViewById(R.id.list_answerner);
        // The header takes adapter position 0, so onItemClick subtracts one to get the data index.
        m_AnswererListView.addHeaderView(headView, null, false);
        m_AnswererListView.setOnItemClickListener(this);

        m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
        m_RefreshListView.init();
        m_RefreshListView.setOnRefreshListener(this, R.layout.page_ask);
        m_RefreshListView.setOnLoadMoreListener(this,true);

        m_VBtnSearch = findViewById(R.id.lv_search);
        m_VBtnSearch.setOnClickListener(this);
        m_VBtnXuanshang = findViewById(R.id.tv_xuanshang);
        m_VBtnXuanshang.setOnClickListener(this);
        m_VBtnBack = findViewById(R.id.img_close);
        m_VBtnBack.setOnClickListener(this);
    }
    private void initData(){
        m_AnswererAdapter=new AnswererAdapter();
        m_AnswererListView.setAdapter(m_AnswererAdapter);
        // Clearing the page makes the first task request page 1.
        m_AnswererPage=null;
        new ProcessAnswerers(this).execute();
    }

    @Override
    public void onClick(View v){
        if(m_VBtnSearch==v){
            startActivity(new Intent(this, SearchActivity.class));
        }else if(m_VBtnBack==v){
            finish();
        }else if(m_VBtnXuanshang==v){
            openRewardAsk();
        }
    }

    private void openRewardAsk(){
        // Without a login, this only starts the login flow with REQUEST_LOGIN and returns.
        if(!hasLogin()){goToLogin(REQUEST_LOGIN);return;}
        startActivity(new Intent(this,AskRewardActivity.class));
    }
    @Override
    public void onRefresh(ListView listView) {
        // Dropping the page restarts paging at 1, and the result replaces the whole list rather
        // than being appended.
        m_AnswererPage=null;
        new ProcessAnswerers(this).execute();
    }

    @Override
    public Bitmap asyncImage(Object... objects) {
        String url = (String) objects[0];
        URL myFileUrl;
        Bitmap bmImg = null;
        try {
            myFileUrl = new URL(url);
            InputStream oInputStream = myFileUrl.openStream();
            try {
                bmImg = BitmapFactory.decodeStream(oInputStream);
            } finally {
                oInputStream.close();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmImg;
    }

    /**
     * A result that carries an ImageView as its second argument is set on it directly, with the
     * default avatar used on null; otherwise only the cache path applies.
     */
    @Override
    public void onloaded(Bitmap bitmap, Object... objects) {
        String url = (String) objects[0];
        if (objects.length > 0) {
            Object obj = objects[1];
            if (obj instanceof ImageView) {
                ImageView imgv = (ImageView) obj;
                if (bitmap != null) {
                    imgv.setImageBitmap(bitmap);

                } else {
                    imgv.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                }
            }
        }
        // Caching by the URL hash and calling notifyDataSetChanged lets getView pick the bitmap up
        // on the next redraw.
        if (bitmap != null) {
            putCache(Misc.md5Hash(url),bitmap);
            m_AnswererAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View wget, int i, long l) {
        // position 0 is the header view
        int m=i-1;
        if(m<0)return;
        AnswererItemVo answer= m_AnswererAdapter.getItem(m);
        // A row with no user_token is the placeholder row, so tapping it goes to the reward-ask
        // flow instead of a solver page.
        if(Misc.isEmpty(answer.user_token)){
            // Users who are not logged in are sent to login with REQUEST_LOGIN and nothing
            // else is opened.
            openRewardAsk();
        }else {
            Intent aorder = new Intent(this, SolverDetailActivity.class);
            aorder.putExtra("solvertoken",answer.user_token);
            startActivity(aorder);
        }
    }

    @Override
    public void onLoadMore(ListView listView) {
        // Keeps m_AnswererPage, so the task requests the page after currPage.
        new ProcessAnswerers(this).execute();
    }

    @Override
    public void onSildingBack() {

    }

     class ProcessAnswerers extends AbstractAsyncTask<String,Boolean>{
        private AnswererPage resPage=null;
        public ProcessAnswerers(Activity ctx){
            super(ctx, "\u52a0\u8f7d\u4e2d", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Holds the page number sent to the service; for example, after page 2 has loaded,
            // currPage is 2 and page 3 is requested.
            int per_page = 1;
            if(m_AnswererPage!=null&&!m_AnswererPage.isEmpty()){
                per_page=m_AnswererPage.currPage+1;
            }
            SAnswererParams alparams=new SAnswererParams();
            alparams.per_page=per_page;

            resPage=m_AskService.getAnswererList(alparams);
            // A null result sends the task to onFailure.
            return resPage!=null;
        }

        @Override
        protected void onSuccess() {
            // Next page: the items are appended and the paging counters are copied from the
            // response.
            if(m_AnswererPage!=null&&!m_AnswererPage.isEmpty()){//加载下一页
                m_AnswererPage.addDatas(resPage.datas);
                m_AnswererPage.currPage=resPage.currPage;
                m_AnswererPage.totalPage=resPage.totalPage;
                m_AnswererPage.totalCount=resPage.totalCount;
            }else{//get the first page
                m_AnswererPage=resPage;
                // The first page gets one blank item with no user_token, which getView and
                // onItemClick show as the reward-ask row.
                m_AnswererPage.addDatas(Collections.singletonList(new AnswererItemVo()));
            }
            // Only this response's items are checked, so avatars from earlier pages are not
            // downloaded again.
            for(final AnswererItemVo vo:resPage.datas){
                String url=vo.avatar;
                if (!Misc.isEmpty(url)) {
                    //load the icon
                    String cache_key= Misc.md5Hash(url);
                    Bitmap bitmap=getCache(cache_key);
                    // Only uncached URLs start a download; onloaded stores the result and
                    // refreshes the list.
                    if (bitmap==null) {
                        AsyncImage loadimg = new AsyncImage(AnswerListActivity.this, url, null);
                        loadimg.setListener(AnswerListActivity.this);
                        loadimg.execute();
                    }
                }
            }
            // The adapter keeps a reference to the page's own list rather than a copy.
            m_AnswererAdapter.setData(m_AnswererPage.datas);
            // Stops the pull-to-refresh indicator once the data is bound.
            m_RefreshListView.finishRefreshing();
        }

        @Override
        protected void onFailure() {
            // The page is left unchanged, so the next refresh or load-more retries the same page
            // number.
            if(m_AnswererPage!=null){
                m_AnswererPage.isEmpty();
            }
            // Stops the refresh indicator even when nothing was loaded.
            m_RefreshListView.finishRefreshing();
        }
    }

     class AnswererAdapter extends BaseAdapter {
        List<AnswererItemVo> list=new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();
        /**
         * Replaces the list reference and redraws; getCount and getItem then read this list
         * directly.
         */
        public void setData(List<AnswererItemVo> list) {
            this.list = list;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public AnswererItemVo getItem(int setPosition) {
            return list.get(setPosition);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int posiston, View convertView, ViewGroup parent) {
            // Recycled views reuse their AnswererHolder from the view tag instead of looking the
            // child views up again.
            final AnswererItemVo vo = list.get(posiston);
            AnswererHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_answerer_ask, null);
                holder = new AnswererHolder(convertView,posiston);
            } else {
                holder = (AnswererHolder) convertView.getTag();
                holder.posiston = posiston;
            }
            convertView.setTag(holder);
            // opls reads this tag to know which answerer the button belongs to.
            holder.txtOperate.setTag(vo);

            // Placeholder row: hides the summary line, uses fixed text and the outlined button
            // style, and sends the button to the reward-ask flow.
            if (Misc.isEmpty(vo.user_token)) {
                holder.txtFavInfo.setVisibility(View.GONE);
                holder.txtName.setText("\u627e\u4e0d\u5230\u5408\u9002\u7b54\u4e3b");
                holder.txtTitle.setText("\u8bd5\u8bd5\u60ac\u8d4f\u63d0\u95ee");
                holder.txtOperate.setBackgroundDrawable(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
                holder.txtOperate.setText("\u60ac\u8d4f\u63d0\u95ee");
                holder.txtOperate.setTextColor(m_Res.getColor(R.color.main_color));
                holder.txtOperate.setOnClickListener(rewardls);
                holder.txtOperate.setVisibility(View.VISIBLE);
                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.icon_find_exper));
            } else {
                String userAvatar= vo.avatar;
                // Sets the default avatar first so a recycled row does not keep the previous
                // answerer's picture while this one is still loading.
                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                if(!Misc.isEmpty(userAvatar)){
                    String hash_val=Misc.md5Hash(userAvatar);
                    Bitmap bitmap=getCache(hash_val);
                    if(bitmap!=null){
                        holder.imgIcon.setImageBitmap(bitmap);
                    }
                }
                holder.txtFavInfo.setVisibility(View.VISIBLE);
                holder.txtName.setText(vo.getShowName());
                StringBuilder title_sbd=new StringBuilder();
                if (!Misc.isEmpty(vo.title)) {
                    title_sbd.append(vo.title);
                }
                holder.txtTitle.setText(title_sbd.toString());
                StringBuilder smry=new StringBuilder();
                // The solve count is added only when it parses to a positive number, followed by a
                // separator before the expertise text.
                if(Misc.toInt(vo.solve_count)>0){
                    smry.append("\u5df2\u89e3\u7b54\uff1a");
                    smry.append(vo.solve_count);
                    smry.append("\uff0c");
                }
                if (!Misc.isEmpty(vo.expert)) {
                    smry.append("\u64c5\u957f\uff1a");
                    smry.append(vo.expert);
                }
                holder.txtFavInfo.setText(smry.toString());
                String ask_price = "";
                // A price is shown only when it parses to more than 0.0. A positive discount is
                // divided by 10 before formatting, so a discount of 8 is passed to formatFee as
                // 0.8 and the original price follows in brackets.
                if(!Misc.isEmpty(vo.ask_price)&& Misc.toDouble(vo.ask_price,0.0)>0.0){
                    if(vo.discount>0){
                        ask_price=PageHelp.formatFee(vo.discount/10.0)+"\u6298\u63d0\u95ee(\uffe5"+PageHelp.formatStringFee(vo.ask_price)+")";
                    }else{
                        ask_price="\uffe5"+PageHelp.formatStringFee(vo.ask_price)+"\u63d0\u95ee";
                    }

                    holder.txtOperate.setText(ask_price);
                }else{
                    holder.txtOperate.setText("\u63d0\u95ee");
                }
                // Both branches set the background, text color and listener again, because a
                // recycled view may still carry the placeholder style.
                holder.txtOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                holder.txtOperate.setTextColor(m_Res.getColor(R.color.white));

                holder.txtOperate.setOnClickListener(opls);
                // Hides the ask button on the user's own entry; opls also refuses when is_mine is
                // 1.
                if(1==vo.is_mine){
                    holder.txtOperate.setVisibility(View.GONE);
                }else
                    holder.txtOperate.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private View.OnClickListener rewardls=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRewardAsk();
            }
        };

        /**
         * Shows a message when the tag has no token. Otherwise it asks for a login when needed,
         * then opens AskOnlineActivity with the solver token unless the entry is the user's own.
         */
        private View.OnClickListener opls=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswererItemVo dtag=(AnswererItemVo)v.getTag();
                if(Misc.isEmpty(dtag.user_token)){
                    showmsg("\u7528\u6237\u51ed\u8bc1\u4e22\u5931");
                }else{
                    if(hasLogin()){
                        if(1==dtag.is_mine){showmsg("\u4e0d\u80fd\u5411\u81ea\u5df1\u63d0\u95ee\u54e6\uff01");return;}
                        Intent codin = new Intent(AnswerListActivity.this, AskOnlineActivity.class);
                        codin.putExtra("solvertoken",dtag.user_token);
                        startActivity(codin);
                    }else{
                        goToLoginWithCode(REQUEST_LOGIN);
                    }
                }
            }
        };
        /**
         * Keeps the row's child views and the position it was last bound to, and is stored as the
         * row view's tag.
         */
        public class AnswererHolder {
             int posiston;
             CircleImageView imgIcon;
             TextView txtTitle;
             TextView txtFavInfo;
             TextView txtName;
             TextView txtOperate;

            AnswererHolder(View convertView,int posiston){
                this.posiston=posiston;
                imgIcon = (CircleImageView) convertView.findViewById(R.id.cimg_icon);
                txtTitle = (TextView) convertView.findViewById(R.id.tv_title);
                txtFavInfo = (TextView) convertView.findViewById(R.id.tv_fav_info);
                txtName = (TextView) convertView.findViewById(R.id.tv_name);
                txtOperate= (TextView) convertView.findViewById(R.id.btn_operate);

            }
        }
    }
}
