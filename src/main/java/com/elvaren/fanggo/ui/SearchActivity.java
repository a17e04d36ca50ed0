/*
 * Drives a two-page search screen: an answerer page at pager index 0 and a question page at index
 * 1, switched by swiping or by tapping two tab labels above a sliding bar. A keyword from the edit
 * box, a history row or a hot-key chip is recorded in search history and sent to AskService in a
 * background task chosen by m_CurrIndex. Each task's onSuccess stores the returned page, updates
 * the last-searched key and refreshes that page's adapter. Hot keys are loaded once at start-up,
 * and the history panel is rebuilt from the system service after every change. Answerer avatars
 * load through AsyncImage and are cached under the md5 of their URL.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.AlertDialog;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.model.ask.vo.AnswererPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.system.vo.HotKey;
import com.elvaren.fanggo.model.user.vo.SAnswererParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, item-click, image-loading, pull-to-refresh and load-more listener, so
 * each callback must first tell which view or list fired it.
 */
public class SearchActivity extends FragmentBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,AsyncImage.OnAsyncListener,
        RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener{

    /**
     * initPageWidget must run before the hot-key task starts, because that task's onSuccess uses
     * m_ViewHotSearch and m_Inflater, which initPageWidget sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_search);

        // The search tasks use m_AskService. m_Res is read by both adapters in getView, so it is
        // set before the lists can draw any rows.
        m_AskService = m_DataSource.getService(AskService.class);
        m_Res = this.getResources();

        initPageWidget();

        // Runs once per creation; its result fills m_HotKeys, which updateHisview also checks when
        // deciding whether to hide the history scroll area.
        new ProcessHotLoad(this).execute();
    }


    private TextView m_BtnCancel;


    /**
     * Holds the selected page: 0 for answerers, 1 for questions, and -1 until the
     * changeIndexView(1) call at the end of initPageWidget. The -1 value makes onPageSelected
     * ignore selections made during setup.
     */
    private int m_CurrIndex = -1;

    /**
     * 滑块
     */
    private View m_VTranslateBar;

    /**
     * viewpager
     */
    private ViewPager viewPager;
    private View m_VQues;
    private View m_VSolvers;
    /**
     * Pager order matters: index 0 is the answerer view and index 1 is the question view.
     * m_CurrIndex, the tab handlers and onPageSelected all assume this order.
     */
    private List<View> viewList;


    /**
     * 缓存移动动画
     */
    private SparseArray<Animation> m_Anims = new SparseArray<Animation>();

    private RefreshListView m_RefreshQuesView;
    private RefreshListView m_RefreshSolversView;
    private MyListView m_LvQues;
    private MyListView m_LvSolvers;
    private TextView m_TvSolvers;
    private TextView m_TvQues;

    TextView m_TvNoQuesTips;
    TextView m_TvNoSolverTips;
    ClearEditText m_Edtkeyword;

    private TextView m_ClearHis;

    /**
     * Builds both list pages from one layout, wires the tabs, the sliding bar, the pager, the
     * keyword box and the history panel, and finally selects the question page.
     */
    private void initPageWidget() {
        m_Inflater = getLayoutInflater();
        m_Inflater = LayoutInflater.from(this);

        // The same layout is inflated twice, so each page has its own list, refresh view and
        // no-result tip, found by the same ids inside different parents.
        m_VQues = m_Inflater.inflate(R.layout.sub_page_search_list, null);

        m_VSolvers = m_Inflater.inflate(R.layout.sub_page_search_list, null);

        m_LvQues = (MyListView) m_VQues.findViewById(R.id.lv_list_view);
        m_LvQues.setOnItemClickListener(this);
        m_QuesAdapter = new QuesAdapter();
        m_LvQues.setAdapter(m_QuesAdapter);

        m_RefreshQuesView = (RefreshListView) m_VQues.findViewById(R.id.refreshable_view);
        m_RefreshQuesView.init();
        m_RefreshQuesView.setOnRefreshListener(this, R.layout.page_search);
        m_RefreshQuesView.setOnLoadMoreListener(this,true);

        m_TvNoQuesTips = (TextView) m_VQues.findViewById(R.id.tv_no_res_tips);


        m_LvSolvers = (MyListView) m_VSolvers.findViewById(R.id.lv_list_view);
        m_LvSolvers.setOnItemClickListener(this);
        m_SolverAdapter = new AnswererAdapter();
        m_LvSolvers.setAdapter(m_SolverAdapter);

        m_RefreshSolversView = (RefreshListView) m_VSolvers.findViewById(R.id.refreshable_view);
        m_RefreshSolversView.init();
        m_RefreshSolversView.setOnRefreshListener(this, R.layout.page_search);
        m_RefreshSolversView.setOnLoadMoreListener(this,true);

        m_TvNoSolverTips = (TextView) m_VSolvers.findViewById(R.id.tv_no_res_tips);


        this.m_BtnCancel = (TextView) findViewById(R.id.tv_cancel);
        m_BtnCancel.setOnClickListener(this);

        m_ClearHis = (TextView) findViewById(R.id.tv_clear_his);
        m_ClearHis.setOnClickListener(this);


        m_TvSolvers = (TextView) findViewById(R.id.tv_solver);
        m_TvSolvers.setOnClickListener(this);
        m_TvQues = (TextView) findViewById(R.id.tv_all_ques);
        m_TvQues.setOnClickListener(this);

        m_VTranslateBar = findViewById(R.id.v_moveBar);
        //bar状态
        int moveBarwidth = getMetrics().widthPixels / 2;
        // The bar is half the screen wide, one half per tab, which matches the cursorWidth that
        // getAnimation uses.
        ViewGroup.LayoutParams parems = m_VTranslateBar.getLayoutParams();
        parems.width = moveBarwidth;
        m_VTranslateBar.setLayoutParams(parems);
        m_VTranslateBar.setTag(1);
        m_VTranslateBar.postDelayed(new Runnable() {
            public void run() {
            }
        }, 10L);
        // 移动bar到初始位置
        Animation anim = getAnimation(0, m_CurrIndex);
        // m_CurrIndex is still -1 here, so this caches the animation under key -1, moving the bar
        // from 0 to minus half the width. changeIndexView(1) later slides it from there to the
        // right half.
        m_VTranslateBar.startAnimation(anim);


        viewPager = (ViewPager) findViewById(R.id.view_pager);

        viewList = new ArrayList<View>();
        viewList.add(m_VSolvers);
        viewList.add(m_VQues);

        /**
         * 为ViewPager添加一个适配器，显示答主页和问题页
         */
        PagerAdapter pa = new PagerAdapter() {

            @Override
            public int getCount() {
                return viewList.size();
            }

            /**
             * 判断视图是否与对象对应
             */
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            /**
             * 销毁Item
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The two page views are kept in viewList and only detached here, so their lists
                // and adapters survive when the pager removes and re-adds them.
                container.removeView(viewList.get(position)); // 删除当前的view
            }

            /**
             * 实例化item
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

        };
        //为ViewPager添加适配器
        viewPager.setAdapter(pa);

        // The page listener is attached after the adapter, so swipes and setCurrentItem calls
        // report selections through pagechange.
        viewPager.setOnPageChangeListener(pagechange);

        m_Edtkeyword = (ClearEditText) findViewById(R.id.edt_keyword);
        m_Edtkeyword.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
        m_Edtkeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The IME search key starts a search on whichever page is current. Other editor actions
        // return false and are left to the default handling.
        m_Edtkeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // An empty keyword shows a prompt and still returns true, which consumes the
                // action without searching.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String loginPhone = m_Edtkeyword.getText().toString();
                    if (Misc.isEmpty(loginPhone)) {
                        showmsg("请输入查询关键字");
                        return true;
                    }
                    KeyboardHelper.closeKeybord(m_Edtkeyword,SearchActivity.this);
                    // The keyword goes into history before the search runs, so the rebuilt history
                    // panel already lists it. The task reloads even when the keyword matches the
                    // last search, because processQues and processSolvers are not used here.
                    m_SystemService.markSearchHis(loginPhone);
                    updateHisview();
                    if (m_CurrIndex == 0){
                        new ProcessSolverLoad(SearchActivity.this).execute();
                    }else {
                        new ProcessQuesLoad(SearchActivity.this).execute();
                    }
                    KeyboardHelper.closeKeybord(m_Edtkeyword,SearchActivity.this);
                    return true;
                }
                return false;
            }
        });
        // The keyboard opens at once so the user can type. The focus listener below shows the
        // history panel while the box has focus and hides it when focus leaves.
        KeyboardHelper.openKeybord(m_Edtkeyword,this);

        m_HisShowBox = (View) findViewById(R.id.fv_search_his);
        m_ViewHisView = (ViewGroup) findViewById(R.id.lv_his_view);
        m_Edtkeyword.setOnClickListener(this);
        m_Edtkeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    findViewById(R.id.fv_search_his).setVisibility(View.VISIBLE);
                }else {
                    findViewById(R.id.fv_search_his).setVisibility(View.GONE);
                }
            }
        });
        // At this point m_HotKeys is still null, so the history area is shown only if saved
        // history exists. updateHotSearchView shows it later once hot keys arrive.
        updateHisview();

        m_ViewHotSearch = (ViewGroup) findViewById(R.id.lv_hot_search);

        // setCurrentItem runs while m_CurrIndex is -1, so any selection event it raises is
        // ignored. changeIndexView(1) then colours the question tab and slides the bar to the
        // right half.
        viewPager.setCurrentItem(1);
        changeIndexView(1);
    }

    /**
     * Holds the box text recorded by the last successful question load, compared
     * case-insensitively in processQues.
     */
    String m_LastQuesKey="";
    private void processQues() {
        String key = m_Edtkeyword.getText().toString();
        // Skips the reload only when a previous search succeeded (non-empty key and non-null page)
        // and the keyword is unchanged apart from case. Example: a successful search for "Loan"
        // followed by a swipe back with "loan" in the box keeps the shown results.
        if (!Misc.isEmpty(m_LastQuesKey) && m_LastQuesKey.equalsIgnoreCase(key) && m_QuesPage != null) {
            return;
        }
        new ProcessQuesLoad(this).execute();
    }

    String m_LastSolverKey = "";
    private void processSolvers() {
        String key = m_Edtkeyword.getText().toString();
        // Uses the same skip rule as processQues, but with the answerer key and page, so each page
        // caches its own last search independently.
        if (!Misc.isEmpty(m_LastSolverKey) && m_LastSolverKey.equalsIgnoreCase(key) && m_AnswererPage != null) {
            return;
        }
        new ProcessSolverLoad(this).execute();
    }

    /**
     * 变化视图
     */
    private void changeIndexView(int index) {
        // Returns early when the index is unchanged. This lets a tab tap call it before
        // setCurrentItem, and the onPageSelected call that follows then changes nothing.
        int cuIndex = m_CurrIndex;
        if (cuIndex == index) {
            return;
        }
        m_CurrIndex = index;
        // Only index 0 highlights the answerer tab. Every other value, including 1, highlights the
        // question tab.
        if (m_CurrIndex == 0) {
            m_TvSolvers.setTextColor(getResources().getColor(R.color.main_color));
            m_TvQues.setTextColor(getResources().getColor(R.color.col_first));
        } else {
            m_TvSolvers.setTextColor(getResources().getColor(R.color.col_first));
            m_TvQues.setTextColor(getResources().getColor(R.color.main_color));
        }

        // The previous index is passed as the start, so the bar slides from the old tab's half to
        // the new one.
        Animation anim = getAnimation(cuIndex, m_CurrIndex);
        m_VTranslateBar.startAnimation(anim);
    }

    /**
     * 获取动画
     */
    private Animation getAnimation(int curIndex, int targetIndex) {
        // Each from/to pair gets its own cached animation. Example: 0 to 1 gives key 1, 1 to 0
        // gives key 10, and the start-up pair 0 to -1 gives key -1. Keys stay distinct while the
        // indices stay within -1 to 9.
        int key = curIndex * 10 + targetIndex;
        Animation anim = m_Anims.get(key);
        if (anim == null) {
            // Example: on a 1080-pixel-wide screen cursorWidth is 540, so the 0-to-1 animation
            // moves the bar from x 0 to x 540.
            int cursorWidth = getMetrics().widthPixels / 2;
            anim = new TranslateAnimation(cursorWidth * curIndex, cursorWidth * targetIndex, 0, 0);
            // setFillAfter keeps the bar at the end position after the 300 ms slide, because the
            // view's own layout position never changes.
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
            m_Anims.put(key, anim);
        }
        return anim;
    }

    /**
     * 滑动监听
     */
    private ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // Ignores selections made before setup finishes selecting the first page.
            if (m_CurrIndex == -1) {
                return;
            }
            // With an empty box, swiping still moves the tab highlight and shows the prompt, but
            // no search runs.
            String key = m_Edtkeyword.getText().toString();
            if (Misc.isEmpty(key)) {
                showmsg("请输入查询关键字");
                changeIndexView(position);
                return;
            }
            // Loads only when the keyword differs from the page's last successful search.
            // Otherwise the cached results stay.
            if (position == 0){
                processSolvers();
            }else if (1 == position){
                processQues();
            }
            // The highlight follows the pager after any load has started. A tab tap has already
            // set m_CurrIndex, so this call does nothing in that case.
            changeIndexView(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    ViewGroup m_ViewHisView ;
    View m_HisShowBox;
    ViewGroup m_ViewHotSearch;

    LayoutInflater m_Inflater;
    @Override
    public void onClick(View view) {
        // Tab taps are refused while the box is empty. Otherwise the tab updates at once, and
        // setCurrentItem triggers onPageSelected, which runs processQues or processSolvers when
        // the page actually changes.
        if (m_TvQues == view) {
            String nqwPwd = m_Edtkeyword.getText().toString();
            if (Misc.isEmpty(nqwPwd)) {
                showmsg("请输入搜索关键字");
                return;
            }
            changeIndexView(1);
            viewPager.setCurrentItem(1);
        } else if (m_TvSolvers == view) {
            String pwd = m_Edtkeyword.getText().toString();
            if (Misc.isEmpty(pwd)) {
                showmsg("请输入搜索关键字");
                return;
            }
            changeIndexView(0);
            viewPager.setCurrentItem(0);
        }else if(m_BtnCancel == view){
            KeyboardHelper.closeKeybord(m_Edtkeyword, this);
            finish();
        // 提示清空所有历史信息
        }else if (view == m_ClearHis){
            // Clearing history asks for confirmation first. The work happens in
            // positiveClickListener.
            AlertDialog dialog = new AlertDialog(this, "", "确认要清空所有搜索历史？");
            dialog.setOnPositiveClickListener(positiveClickListener);
            dialog.show();
        }else if (m_Edtkeyword == view){
            // A tap on the box shows the history panel again even if the box already has focus,
            // for example after results have hidden the panel.
            m_HisShowBox.setVisibility(View.VISIBLE);
        }
    }



    /**
     * 清空搜索历史确定回调
     */
    private AlertDialog.OnPositiveClickListener positiveClickListener = new AlertDialog.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View view, AlertDialog dlg) {
            // Clears the stored history, then rebuilds the panel, which hides it if no hot keys
            // are loaded either.
            m_SystemService.clearSearchHis();
            updateHisview();
        }

    };

    /**
     * Fetches the hot search keys in the background and shows them as tappable chips. A failure
     * leaves m_HotKeys null and shows nothing.
     */
    private class ProcessHotLoad extends AbstractAsyncTask<String, Boolean>{

        public ProcessHotLoad(Activity context) {
            super(context, "加载中...", true, true);
        }

        List<HotKey> hotKeys = null;
        @Override
        protected Boolean doInBackground(String... strings) {
            // Returns true only when the service returned a list. An empty list still counts as
            // success, and updateHotSearchView then hides the hot-search title.
            hotKeys = m_SystemService.getSearchHotKey();
            return hotKeys != null;
        }

        @Override
        protected void onSuccess() {
            m_HotKeys = hotKeys;
            updateHotSearchView();
        }

        @Override
        protected void onFailure() {

        }
    }
    /**
     * 答主查看
     */
    AnswererAdapter m_SolverAdapter;
    /**
     * Shows answerer rows. A row with an empty user_token is drawn as a placeholder that offers a
     * reward question instead of a person.
     */
    class AnswererAdapter extends BaseAdapter {
        List<AnswererItemVo> list = new ArrayList<AnswererItemVo>();
        LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public AnswererItemVo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the list by reference. updateAnswersView only calls this with the datas of a
         * non-empty page.
         */
        public void setData(List<AnswererItemVo> list) {
            this.list = list;
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int posiston, View view, ViewGroup parent) {
            AnswererItemVo rowItem = list.get(posiston);
            AnswererHolder holder = null;
            // Rows are recycled. A reused view brings back its holder from the tag, and that
            // holder gets the new position.
            if (view == null) {
                view = inflater.inflate(R.layout.item_answerer_ask, null);

                holder = new AnswererHolder(view, posiston);
            } else {
                holder = (AnswererHolder) view.getTag();
                holder.posiston = posiston;
            }
            view.setTag(holder);

            // Placeholder branch: resets every field the person branch sets, and clears the image
            // tag so a late avatar load cannot draw into this recycled row.
            if (Misc.isEmpty(rowItem.user_token)) {
                holder.txtFavInfo.setVisibility(View.GONE);
                holder.txtName.setText("找不到合适答主");
                holder.txtTitle.setText("试试悬赏提问");
                holder.txtOperate.setBackgroundDrawable(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
                holder.txtOperate.setText("悬赏提问");
                holder.txtOperate.setTextColor(m_Res.getColor(R.color.main_color));
                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.icon_find_exper));
                holder.imgIcon.setTag(null);
                holder.txtOperate.setTag(rowItem);
                holder.txtOperate.setOnClickListener(opls);
                holder.txtOperate.setVisibility(View.VISIBLE);
            } else {
                // The image first gets the default avatar and the URL as its tag. onloaded
                // compares that tag with the loaded URL, so if the row is reused for someone else
                // before the load ends, the old picture is not drawn.
                String urlStr = rowItem.avatar;

                holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                holder.imgIcon.setTag(urlStr);
                if (!Misc.isEmpty(urlStr)) {
                    // Cache keys are the md5 of the URL, the same key onloaded uses when it stores
                    // a loaded bitmap, so each avatar is downloaded only once while it stays
                    // cached.
                    String key = Misc.md5Hash(urlStr);
                    Bitmap bitmap = getCache(key);
                    if (bitmap != null) {
                        holder.imgIcon.setImageBitmap(bitmap);
                    } else {
                        // 启动线程去获取图片
                        AsyncImage asy = new AsyncImage(SearchActivity.this, urlStr, holder.imgIcon);
                        asy.setListener(SearchActivity.this);
                        asy.execute();
                    }
                }

                holder.txtFavInfo.setVisibility(View.VISIBLE);

                holder.txtName.setText(rowItem.getShowName());

                // Joins company and title with a space. Example: company "A" and title "B" give "A
                // B", and a company with no title leaves a trailing space.
                StringBuilder sbInfo = new StringBuilder();
                if (!Misc.isEmpty(rowItem.company)) {
                    sbInfo.append(rowItem.company).append(" ");
                }
                if (!Misc.isEmpty(rowItem.title)) {
                    sbInfo.append(rowItem.title);
                }
                holder.txtTitle.setText(sbInfo.toString());

                // The solved count is shown only when it parses above 0, followed by the expertise
                // when present.
                StringBuilder sbInfo2 = new StringBuilder();
                if (Misc.toInt(rowItem.solve_count) > 0) {
                    sbInfo2.append("已解答：").append(rowItem.solve_count).append("，");
                }
                if (!Misc.isEmpty(rowItem.expert)) {
                    sbInfo2.append("擅长：").append(rowItem.expert);
                }
                holder.txtFavInfo.setText(sbInfo2.toString());
                // A price shows only when it is non-empty and parses above 0.0. Otherwise the
                // button shows the plain ask label.
                if (!Misc.isEmpty(rowItem.ask_price) && Misc.toDouble(rowItem.ask_price, 0.0) > 0) {
                    holder.txtOperate.setText("￥" + PageHelp.formatStringFee(rowItem.ask_price) + "提问");
                } else {
                    holder.txtOperate.setText("提问");
                }
                holder.txtOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                holder.txtOperate.setTextColor(m_Res.getColor(R.color.white));

                holder.txtOperate.setTag(rowItem);
                holder.txtOperate.setOnClickListener(opls);

                // The button is hidden on the user's own row. opls also checks is_mine, because
                // placeholders and other paths share that listener.
                if (1 == rowItem.is_mine) {
                    holder.txtOperate.setVisibility(View.GONE);
                } else {
                    holder.txtOperate.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        public class AnswererHolder {
            int posiston;
            CircleImageView imgIcon;
            TextView txtTitle;
            TextView txtFavInfo;
            TextView txtName;
            TextView txtOperate;

            AnswererHolder(View view, int posiston) {
                this.posiston = posiston;

                imgIcon = (CircleImageView) view.findViewById(R.id.cimg_icon);
                txtTitle = (TextView) view.findViewById(R.id.tv_title);
                txtFavInfo = (TextView) view.findViewById(R.id.tv_fav_info);
                txtName = (TextView) view.findViewById(R.id.tv_name);
                txtOperate = (TextView) view.findViewById(R.id.btn_operate);
            }
        }
    }

    private View.OnClickListener opls = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row item comes from the button's tag, set in getView for both placeholder and
            // person rows.
            AnswererItemVo opvo = (AnswererItemVo) v.getTag();
            if (Misc.isEmpty(opvo.user_token)) {
                // Both branches require login and send the user to login with REQUEST_LOGIN
                // otherwise.
                if (!hasLogin()) {
                    goToLoginWithCode(REQUEST_LOGIN);
                    return;
                }
                Intent intent2 = new Intent(SearchActivity.this, AskRewardActivity.class);
                startActivity(intent2);
            } else {
                if (!hasLogin()) {
                    goToLoginWithCode(REQUEST_LOGIN);
                    return;
                }
                // A logged-in user cannot ask themselves. Otherwise the answerer's token is passed
                // under "solvertoken".
                if (1 == opvo.is_mine) {
                    showmsg("不能向自己提问哦！");
                    return;
                }
                Intent intent1 = new Intent(SearchActivity.this, AskOnlineActivity.class);
                intent1.putExtra("solvertoken", opvo.user_token);
                startActivity(intent1);
            }
        }
    };

    @Override
    public Bitmap asyncImage(Object... values) {
        // values[0] is the image URL. The same order is read back in onloaded, with values[1] as
        // the target ImageView.
        String url = (String) values[0];
        try {
            URL imgUrl = new URL(url);
            InputStream in = imgUrl.openStream();
            // The stream is closed in finally even when decoding throws. A stream that cannot be
            // decoded gives a null bitmap from BitmapFactory.
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A malformed URL or an I/O error is logged and null is returned, which onloaded treats as
        // a failed load.
        return null;
    }

    @Override
    public void onloaded(Bitmap result, Object... values) {
        ImageView img = (ImageView) values[1];
        String url = (String) values[0];
        // current is true only if the ImageView still carries this URL as its tag, meaning the
        // recycled row has not moved on to another answerer.
        boolean current = url.equals(img.getTag());
        // Successful bitmaps are cached even when the row has moved on, so the next row showing
        // this URL gets a cache hit. A failed load resets only a still-current image to the
        // default avatar.
        if (result != null) {
            putCache(Misc.md5Hash(url), result);
            if (current) {
                img.setImageBitmap(result);
            }
        } else if (current) {
            img.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
        }
    }

    AnswererPage m_AnswererPage;
    AskService m_AskService;

    QuesInfoPage m_QuesPage;
    QuesAdapter m_QuesAdapter;
    /**
     * Loads the answerer list for one keyword and, on success, makes it the answerer page's
     * current result.
     */
    private class ProcessSolverLoad extends AbstractAsyncTask<String,Boolean> {


        public ProcessSolverLoad(Activity context) {
            super(context, "加载中...", true, true);
        }

        /**
         * The keyword is read when the task is built on the UI thread, so typing during the
         * request does not change the query.
         */
        private String keyword = m_Edtkeyword.getText().toString();

        private AnswererPage answererPage = null;
        @Override
        protected Boolean doInBackground(String... strings) {
            SAnswererParams params = new SAnswererParams();
            params.keyword = keyword;
            answererPage = m_AskService.getAnswererList(params);
            // Returns true only when the service returned a page. An empty page still counts as
            // success and shows the no-result view.
            return answererPage != null;
        }

        @Override
        protected void onSuccess() {
            // Records the box text at completion as the last key, which processSolvers compares to
            // decide whether a swipe back needs a reload.
            m_LastSolverKey = m_Edtkeyword.getText().toString();
            m_AnswererPage = answererPage;
            m_RefreshSolversView.finishRefreshing();

            updateAnswersView();


        }

        @Override
        protected void onFailure() {
            // On failure the previous page and last key stay unchanged. Only the pull-to-refresh
            // state is ended.
            showmsg("查询失败");
            m_RefreshSolversView.finishRefreshing();
        }
    }



    /**
     * A null or empty page hides the list and shows the no-result view. The adapter then keeps its
     * old rows, but they are hidden.
     */
    private void updateAnswersView() {
        if (m_AnswererPage == null || m_AnswererPage.isEmpty()) {
            m_LvSolvers.setVisibility(View.GONE);
            m_VSolvers.findViewById(R.id.lv_no_res).setVisibility(View.VISIBLE);
        } else {
            m_LvSolvers.setVisibility(View.VISIBLE);
            m_VSolvers.findViewById(R.id.lv_no_res).setVisibility(View.GONE);
            m_SolverAdapter.setData(m_AnswererPage.datas);
        }
        // Hides the history panel after each successful load so the results are visible.
        findViewById(R.id.fv_search_his).setVisibility(View.GONE);
    }

    private void updateQuesView() {
        if (m_QuesPage == null || m_QuesPage.isEmpty()) {
            m_LvQues.setVisibility(View.GONE);
            m_VQues.findViewById(R.id.lv_no_res).setVisibility(View.VISIBLE);
        } else {
            m_LvQues.setVisibility(View.VISIBLE);
            m_VQues.findViewById(R.id.lv_no_res).setVisibility(View.GONE);
            m_QuesAdapter.setData(m_QuesPage.datas);
        }
        findViewById(R.id.fv_search_his).setVisibility(View.GONE);
    }

    private class ProcessQuesLoad extends AbstractAsyncTask<String,Boolean> {


        public ProcessQuesLoad(Activity context) {
            super(context, "加载中...", true, true);
        }

        String keyword = m_Edtkeyword.getText().toString();

        private QuesInfoPage quesPage = null;
        @Override
        protected Boolean doInBackground(String... strings) {
            QuesSParams params = new QuesSParams();
            params.keyword = keyword;
            quesPage = m_AskService.getQuesList(params);
            return quesPage != null;
        }

        @Override
        protected void onSuccess() {
            m_LastQuesKey = m_Edtkeyword.getText().toString();
            m_QuesPage = quesPage;
            m_RefreshQuesView.finishRefreshing();
            updateQuesView();
        }

        @Override
        protected void onFailure() {
            showmsg("查询失败");
            m_RefreshQuesView.finishRefreshing();
        }
    }

    @Override
    public void onRefresh(ListView listView) {
        // Any list other than the question list is treated as the answerer list. A pull always
        // reloads, even for the keyword already shown.
        if (listView == m_LvQues){
            new ProcessQuesLoad(this).execute();
        }else {
            new ProcessSolverLoad(this).execute();
        }
    }

    @Override
    public void onLoadMore(ListView listView) {

    }
    /**
     * 问题显示
     */
    protected class QuesAdapter extends BaseAdapter{
        /**
         * Starts empty so getCount works before the first search.
         */
        private List<QuesInfoVo> list = new ArrayList<QuesInfoVo>();
        LayoutInflater inflater = getLayoutInflater();


        public void setData(List<QuesInfoVo> list) {
            // A null list is ignored and the old rows stay, unlike AnswererAdapter.setData, which
            // always replaces its list.
            if (list != null) {
                this.list = list;
                this.notifyDataSetChanged();
            }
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
        public View getView(int position, View convertView, ViewGroup parent) {
            QuesInfoVo rowItem = list.get(position);
            QuesHolder holder = null;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_exprt_ques, null);
                holder = new QuesHolder(convertView);
            } else {
                holder = (QuesHolder) convertView.getTag();
            }

            holder.tvQues.setText(rowItem.content);

            convertView.setTag(holder);

            // Builds the status line. Example: answered with 5 views gives "已解决 | 5人看过", answered
            // with 0 views gives "已解决 | ", and unanswered with 5 views gives "5人看过".
            StringBuilder sbTextInfo = new StringBuilder();
            if (!Misc.isEmpty(rowItem.answer)) {
                sbTextInfo.append("已解决");
            }
            if(sbTextInfo.length() > 0){
                sbTextInfo.append(" | ");
            }
            if (rowItem.watch_count > 0) {
                sbTextInfo.append(rowItem.watch_count);
                sbTextInfo.append("人看过");
            }
            holder.tvInfo.setText(sbTextInfo.toString());

            return convertView;
        }

        class QuesHolder{
            TextView tvQues;
            TextView tvInfo;

            QuesHolder(View convertView){
                tvQues = (TextView) convertView.findViewById(R.id.tv_title);
                tvInfo = (TextView) convertView.findViewById(R.id.tv_info);

                // This layout's content field is hidden, so a question row shows only its title
                // and the info line.
                convertView.findViewById(R.id.tv_content).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == m_LvQues){
            // The row is looked up in the page's datas, the same list updateQuesView handed to the
            // adapter, so the click position indexes it directly.
            QuesInfoVo quesInfoVo = m_QuesPage.datas.get(i);
            if (quesInfoVo != null){
                Intent intent = new Intent(this, QuesDetailActivity.class);
                intent.putExtra("from", SearchActivity.class.getName());
                intent.putExtra("quesId", quesInfoVo.qid);
                startActivity(intent);
            }
        }else if (adapterView == m_LvSolvers){
            AnswererItemVo answerItem = m_AnswererPage.datas.get(i);
            if (answerItem != null){
                Intent intent = new Intent(this, SolverDetailActivity.class);
                intent.putExtra("solvertoken",answerItem.user_token);
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the history rows from the system service on every call. The area stays visible
     * while either history or hot keys exist.
     */
    private void updateHisview() {
        List<String> hisList = m_SystemService.getSearchHislist();
        if((hisList == null || hisList.size()== 0) && (m_HotKeys == null || m_HotKeys.size() == 0)){
            findViewById(R.id.sv_search_his).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.sv_search_his).setVisibility(View.VISIBLE);
        // Old rows are removed first, so repeated calls never duplicate entries.
        m_ViewHisView.removeAllViews();
        if (hisList != null && !hisList.isEmpty()) {
            for (String his : hisList) {
                View rowView = m_Inflater.inflate(R.layout.item_search_his, null);
                m_ViewHisView.addView(rowView);
                TextView tv = (TextView) rowView.findViewById(R.id.tv_key);
                // The text and the delete icon both carry the history string as their tag and
                // share HisOpteionClick, which tells them apart by view type.
                tv.setTag(his);
                tv.setOnClickListener(HisOpteionClick);
                tv.setText(his);
                ImageView imgView = (ImageView) rowView.findViewById(R.id.img_del);
                imgView.setTag(his);
                imgView.setOnClickListener(HisOpteionClick);
            }
        }
    }

    /**
     * With no hot keys only the hot-search title is hidden. Otherwise the chips are rebuilt and
     * the whole history box is shown.
     */
    private void updateHotSearchView(){
        if( m_HotKeys== null || m_HotKeys.isEmpty()){
            findViewById(R.id.tv_hot_search).setVisibility(View.GONE);
            return;
        }
        m_ViewHotSearch.removeAllViews();
        m_HisShowBox.setVisibility(View.VISIBLE);
        findViewById(R.id.sv_search_his).setVisibility(View.VISIBLE);
        findViewById(R.id.fv_search_his).setVisibility(View.VISIBLE);
        for (int i = 0 ; i < m_HotKeys.size() ; i++){
            TextView itemView = (TextView) m_Inflater.inflate(R.layout.search_hot_item, null);
            itemView.setText(m_HotKeys.get(i).content);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A chip click records the key, puts it in the box and loads the current page
                    // directly, skipping the same-keyword check in processQues and processSolvers.
                    String hotKey = Misc.toString(((TextView) view).getText());
                    m_SystemService.markSearchHis(hotKey);
                    updateHisview();
                    m_Edtkeyword.setText(hotKey);
                    KeyboardHelper.closeKeybord(m_Edtkeyword,SearchActivity.this);
                    if (m_CurrIndex == 0){
                        new ProcessSolverLoad(SearchActivity.this).execute();
                    }else {
                        new ProcessQuesLoad(SearchActivity.this).execute();
                    }
                }
            });
            m_ViewHotSearch.addView(itemView);
        }
    }

    /**
     * Null until ProcessHotLoad succeeds, and replaced only by that task.
     */
    List<HotKey> m_HotKeys;
    /**
     *  list 历史记录操作
     */
    private View.OnClickListener HisOpteionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String str = (String) view.getTag();
            // The delete icon removes its entry. A tap on the text records it again, fills the box
            // and searches the current page, just as a hot-key chip does.
            if (view instanceof ImageView){
                m_SystemService.delSearchHis(str);
                updateHisview();
            }else if (view instanceof TextView){
                m_SystemService.markSearchHis(str);
                updateHisview();
                m_Edtkeyword.setText(str);
                KeyboardHelper.closeKeybord(m_Edtkeyword,SearchActivity.this);
                if (m_CurrIndex == 0){
                    new ProcessSolverLoad(SearchActivity.this).execute();
                }else {
                    new ProcessQuesLoad(SearchActivity.this).execute();
                }
            }
        }
    };

    @Override
    public void onSildingBack() {

    }

}
