/*
 * Runs a wallet screen with two tabs: a paged list of balance records and a withdrawal form that
 * needs an SMS code. ProcessBillLoad fetches one wallet page in the background and hands it to
 * updateBillsView. That method either replaces m_WalltBills or appends to it, then refreshes the
 * balance labels, the withdrawal amount field and the list adapter. m_WalltBills is shared state:
 * the withdrawal limit check, the list item clicks and the next load-more page number all read it.
 * Submitting the form validates the fields, snapshots them into ProcessWithdraw, and on success
 * reloads page 1. A successful SMS request starts a 90 second countdown that blocks the send
 * button; onDestroy cancels it.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.vo.TradeRecord;
import com.elvaren.fanggo.model.user.vo.WalletPageVo;
import com.elvaren.fanggo.model.user.vo.WithdrawParams;
import com.elvaren.fanggo.model.user.vo.WithdrawResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的钱包页面
 */
public class NMyBalanceActivity extends FragmentBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener,View.OnFocusChangeListener, View.OnLayoutChangeListener{
    
    /**
     * Underline under the two tab labels, sized to half the screen width and slid between the two
     * tab positions by getAnimation.
     */
    private View m_VTranslateBar;
    /**
     * Selected tab: 0 is the bills tab and 1 is the withdraw tab; changeIndexView compares against
     * it to skip reselecting the current tab.
     */
    private int m_CurrIndex = 0;
    /**
     * Animations cached by the key 10*from+to, so each direction between the two tabs is built
     * only once.
     */
    private SparseArray<Animation> m_Anims = new SparseArray<Animation>();
    
    private TextView m_TvBills,m_TvWithdraw;
    private View m_VBills, m_VWithdraw;
    
    RefreshListView m_RefreshBillsView;
    private MyListView m_LvBills;
    
    /**
     * Null until the first successful load. It holds the last loaded page number, the accumulated
     * records and the user amounts. While it is null the withdrawal check rejects every amount and
     * load-more is downgraded to a page-1 load.
     */
    private WalletPageVo m_WalltBills;
    /**
     * After every wallet update it receives m_WalltBills.records, so its rows follow the same
     * order as the records read by onItemClick.
     */
    BillAdapter m_BillsAdapter;
    
    TextView m_TvSeeReason; //查看原因
    TextView m_TvCannot;   //不能提现
    private TextView m_TvBalanceAmount; //可用余额
    TextView m_TvSendCode; //获取验证码
    
    ScrollView m_ScrollView;
    
    ClearEditText m_EdtRealName,m_EdtMobile,m_EdtVCode,m_EdtAmount,m_EdtAliAmount;
    TextView m_TvSubmit;
    /**
     * Preferences file "share_value"; startTiming stores the time of the last SMS request in it
     * under LAST_GET_TIME.
     */
    protected SharedPreferences m_Sp;
    
    private static final String LAST_GET_TIME="last_get_time";
    /**
     * 90 * 1000 = 90000 ms, the wait before another verification code can be requested.
     */
    private static final long TIMING_COUNT=90*1000;
    /**
     * Whole seconds left, truncated by onTick; for example 45300 ms becomes 45.
     */
    private long m_Millis=0;     //剩余多少秒
    private MyCount m_Mc;     //倒计时时钟

    /**
     * Order matters here: the layout must be set before any findViewById, and m_Res before
     * initHead, which loads the header icon from it. All widgets are bound before processBill,
     * because the load updates the list and ends by calling m_RefreshBillsView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_balance);
        m_Sp = getSharedPreferences("share_value", MODE_PRIVATE);
        m_Res = getResources();
        initHead("我的余额",true);
        initPageWidget();
        processBill(false);
    }
    
    /**
     * Adds a help icon to the header's right button; onClick matches it by the id v_headRight and
     * opens WalletQuesTipsActivity.
     */
    protected void initHead(String title,boolean hasBack){
        super.initHeader(title, hasBack);
        ImageButton ibtnRight = (ImageButton) findViewById(R.id.v_headRight);
        ibtnRight.setOnClickListener(this);
        ibtnRight.setImageDrawable(m_Res.getDrawable(R.drawable.ques_icon));
        ibtnRight.setVisibility(View.VISIBLE);
    }
    
    @SuppressWarnings("unused")
    private void initPageWidget(){
        LayoutInflater inflater = getLayoutInflater();
        inflater = LayoutInflater.from(this);
        m_VBills = findViewById(R.id.lv_bill);
        
        m_LvBills = (MyListView) findViewById(R.id.lv_list_view);
        m_LvBills.setOnItemClickListener(NMyBalanceActivity.this);
        
        m_BillsAdapter = new BillAdapter();
        m_LvBills.setAdapter(m_BillsAdapter);
        m_RefreshBillsView = (RefreshListView) findViewById(R.id.refreshable_view);
        // 初始化下啦刷新气泡区域
        m_RefreshBillsView.init();
        m_RefreshBillsView.setOnRefreshListener(this, R.layout.page_balance);
        m_RefreshBillsView.setOnLoadMoreListener(this, true);
        
        m_TvBills = (TextView) findViewById(R.id.tv_bill);
        m_TvBills.setOnClickListener(this);
        m_TvWithdraw = (TextView) findViewById(R.id.tv_withdraw);
        m_TvWithdraw.setOnClickListener(this);
        m_TvBalanceAmount = (TextView) findViewById(R.id.tv_balance);
        
        m_VTranslateBar = findViewById(R.id.v_moveBar);
        // Half the screen width, for example 1080 px gives a 540 px bar. getAnimation uses the
        // same value, so the bar's two positions are 0 and w.
        int w = getMetrics().widthPixels/2;
        ViewGroup.LayoutParams lp = m_VTranslateBar.getLayoutParams();
        lp.width = w;
        m_VTranslateBar.setLayoutParams(lp);
        m_VTranslateBar.setTag(0);
        
        m_VTranslateBar.postDelayed(new Runnable() {
            public void run() {
            }
        }, 10);
        
        // withdraw index
        m_VWithdraw = findViewById(R.id.lv_withdraw);
        
        m_EdtRealName = (ClearEditText) findViewById(R.id.edt_realname);
        m_EdtMobile = (ClearEditText) findViewById(R.id.edt_mobile);
        m_EdtVCode = (ClearEditText) findViewById(R.id.edt_code);
        m_EdtAmount = (ClearEditText) findViewById(R.id.edt_amount);
        m_EdtAliAmount = (ClearEditText) findViewById(R.id.edt_aliaccount);
        m_EdtAliAmount.setOnFocusChangeListener(this);
        
        m_TvSendCode = (TextView) findViewById(R.id.btn_send_code);
        m_TvSendCode.setOnClickListener(this);
        m_TvCannot = (TextView) findViewById(R.id.tv_can_not);
        m_TvCannot.setOnClickListener(this);
        m_TvSeeReason = (TextView) findViewById(R.id.tv_see_reason);
        m_TvSeeReason.setOnClickListener(this);
        m_TvSubmit = (TextView) findViewById(R.id.tv_submit);
        m_TvSubmit.setOnClickListener(this);
        
        m_ScrollView = (ScrollView) findViewById(R.id.lv_mian_scroll);
        m_ScrollView.addOnLayoutChangeListener(this);
        
        // A logged-in user with a stored mobile number cannot edit it. With no login the field
        // keeps its enabled state from the layout.
        if(hasLogin()){
            if(!Misc.isEmpty(m_LoginUser.mobile)){
                m_EdtMobile.setText(m_LoginUser.mobile);
                m_EdtMobile.setEnabled(false);
            }else{
                m_EdtMobile.setEnabled(true);
            }
        }
        
        // 金额最多保留两位小数
        m_EdtAmount.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "12.345" has its dot at index 2, and 6 - 1 - 2 = 3 > 2, so the text
                // becomes "12.34" with the cursor at the end. The setText call fires this watcher
                // again, but two decimals pass the check, so it does not loop.
                if(s.toString().contains(".")){
                    if(s.length()-1-s.toString().indexOf(".")>2){
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+3);
                        m_EdtAmount.setText(s);
                        m_EdtAmount.setSelection(s.length()); 
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    
    private void processBill(boolean isMore){
        ProcessBillLoad task = new ProcessBillLoad(this,isMore);
        task.execute();
    }
    
    /**
     * Swaps the text colours and the visible panel between the bills list and the withdraw form,
     * then slides the underline from the old index to the new one.
     */
    private void changeIndexView(int index){
        int pre = m_CurrIndex;
        //保持位置不变
        if(pre==index){
            return;
        }
        m_CurrIndex = index;
        
        if(m_CurrIndex==0){
            m_TvWithdraw.setTextColor(getResources().getColor(R.color.col_first));
            m_TvBills.setTextColor(getResources().getColor(R.color.main_color));
            m_VWithdraw.setVisibility(View.GONE);
            m_VBills.setVisibility(View.VISIBLE);
        }else{
            m_TvWithdraw.setTextColor(getResources().getColor(R.color.main_color));
            m_TvBills.setTextColor(getResources().getColor(R.color.col_first));
            m_VWithdraw.setVisibility(View.VISIBLE);
            m_VBills.setVisibility(View.GONE);
        }
        
        m_VTranslateBar.startAnimation(getAnimation(pre, m_CurrIndex));
        
    }
    
    /**
     * Example: switching from bills to withdraw uses key 0*10+1 = 1 and moves from 0 to w;
     * switching back uses key 10 and moves from w to 0. setFillAfter keeps the bar where the
     * animation ended, because its layout position stays at 0. The offset w is fixed when an
     * animation is first built and cached.
     */
    private Animation getAnimation(int from,int to){
        
        int key = 10*from+to;
        Animation anim = m_Anims.get(key);
        
        if(anim==null){
            int w = getMetrics().widthPixels/2;
            anim = new TranslateAnimation(from*w, to*w, 0, 0);
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
            m_Anims.put(key, anim);
        }
        return anim;
    }
    
    /**
     * Dispatches every registered click: the tab labels, send code, submit, see reason, and the
     * header help button.
     */
    public void onClick(View v) {
        if(m_TvBills==v){
            changeIndexView(0);
        }else if(m_TvWithdraw==v){
            changeIndexView(1);
        }else if(v==m_TvSendCode){
            // The number is only checked here; ProcessSendCode reads the field again when it is
            // constructed.
            String mobile = m_EdtMobile.getText().toString();
            if(Misc.isEmpty(mobile)){
                showmsg("请输入手机号码");
            }else if(!PageHelp.isMobilePhone(mobile)){
                showmsg("请输入有效的手机号码");
            }else{
                //发送短信
                ProcessSendCode obtainTask = new ProcessSendCode(this);
                obtainTask.execute();
            }
        }else if(v==m_TvSubmit){
            String mobile = m_EdtMobile.getText().toString();
            // Checks run in a fixed order: account, real name, mobile present, mobile valid, code,
            // amount. The first failure shows its message and stops the submit.
            if(Misc.isEmpty(m_EdtAliAmount.getText().toString())){
                showmsg("请输入您的支付宝账号");
                return;
            }else if(Misc.isEmpty(m_EdtRealName.getText().toString())){
                
                showmsg("请输入您的真实姓名");
                return;
            }else if(Misc.isEmpty(mobile)){
                showmsg("请输入手机号码");
                return;
            }else if(!PageHelp.isMobilePhone(mobile)){
                showmsg("请输入有效的手机号码");
                return;
            }else if(Misc.isEmpty(m_EdtVCode.getText().toString())){
                showmsg("请输入收到的短信验证码");
                return;
            }else if(Misc.isEmpty(m_EdtAmount.getText().toString())||Misc.toDouble(m_EdtAmount.getText().toString(), 0)<=0){
                showmsg("请输入有效的提现金额");
                return;
            }
            
            // The check uses available_balance from the last loaded wallet, not the total shown in
            // m_TvBalanceAmount. The whole available balance may be withdrawn.
            if(m_WalltBills==null||Misc.toDouble(m_EdtAmount.getText().toString(), 0)>Misc.toDouble(m_WalltBills.userAmount.available_balance, 0)){
                showmsg("输入的提现金额不能大于可提现金额");
                return;
            }
            // The task copies all form fields in its constructor, so they are read right after
            // validation.
            ProcessWithdraw task = new ProcessWithdraw(this);
            task.execute(new String[]{});
            
            
        }else if(v==m_TvSeeReason){
            showReason();
        }else if(v.getId()==R.id.v_headRight){
            startActivity(new Intent(this, WalletQuesTipsActivity.class));
        }else if(m_EdtAliAmount==v){
            m_ScrollView.smoothScrollTo(m_ScrollView.getScrollX(), PageHelp.sp2px(getMetrics(), 150));
        }
    }
    
    
    //问题详情
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes m_WalltBills.records directly, which matches the adapter because the
        // adapter is given that same list.
        if(parent==m_LvBills){
            TradeRecord tr = m_WalltBills.records.get(position);
            // Only records with a question id other than empty or "0" open the question detail
            // page.
            if(!Misc.isEmpty(tr.qid)&&!"0".equalsIgnoreCase(tr.qid)){
                Intent ite = new Intent(this,QuesDetailActivity.class);
                ite.putExtra("from", NMyBalanceActivity.class.getName());
                ite.putExtra("quesId", tr.qid);
                startActivity(ite);
            }
        }
    }

    //对于有软键盘弹出，使文本框可见
    public void onFocusChange(View v, boolean hasFocus) {
        // Scrolls the form to a fixed 150 dp offset when the account field gains focus.
        if(v==m_EdtAliAmount){
            if(hasFocus){
                m_ScrollView.smoothScrollTo(m_ScrollView.getScrollX(), PageHelp.dip2px(getMetrics(), 150));
            }
        }
    }
    /**
     * Fires when the scroll view's bounds change, for example when the window resizes for the soft
     * keyboard. If any form field has focus, it scrolls back to the same 150 dp offset so the
     * field stays visible.
     */
    public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        if(m_ScrollView==v){
            if(m_EdtAliAmount.isFocused()||m_EdtRealName.isFocused()||m_EdtMobile.isFocused()||m_EdtAmount.isFocused()||m_EdtVCode.isFocused()){
                m_ScrollView.smoothScrollTo(m_ScrollView.getScrollX(), PageHelp.dip2px(getMetrics(), 150));
            }
        }
    }
    
    
    /**
     * With isAppend, an empty or null page returns early, keeping the current records and labels.
     * Otherwise the wallet takes the new page number and gains the new records. Without isAppend,
     * the wallet is replaced and the list is hidden when the page is empty. Both paths that
     * continue end by refreshing the labels and the adapter from m_WalltBills.
     */
    public void updateBillsView(WalletPageVo pageVo,boolean isAppend){
        if(isAppend){
            m_LvBills.setVisibility(View.VISIBLE);
            if(pageVo==null||pageVo.isEmpty()){
                return;
            }else{
                m_WalltBills.page = pageVo.page;
                m_WalltBills.addDatas(pageVo.records);
            }
        }else{
            if(pageVo==null||pageVo.isEmpty()){
                m_LvBills.setVisibility(View.GONE);
            }else{
                m_LvBills.setVisibility(View.VISIBLE);
            }
            m_WalltBills = pageVo;
            m_WalltBills.page = pageVo.page;
        }
        
        // Shows the total balance. A withheld part shows its own notice only when disable_balance
        // parses above 0.
        m_TvBalanceAmount.setText(PageHelp.formatStringFee(m_WalltBills.userAmount.balance));
        if(Misc.toDouble(m_WalltBills.userAmount.disable_balance, 0)>0){
            m_TvCannot.setText("有"+PageHelp.formatStringFee(m_WalltBills.userAmount.disable_balance)+"元不能提现");
            m_TvCannot.setVisibility(View.VISIBLE);
            m_TvSeeReason.setVisibility(View.VISIBLE);
        }else{
            m_TvCannot.setVisibility(View.GONE);
            m_TvSeeReason.setVisibility(View.GONE);
        }
        // The amount field is enabled only when the available balance is strictly above 1. For
        // example, "0.80" or "1" gives a disabled field with the not-enough hint, and "56.5" gives
        // the hint "1~" plus the formatted 56.5.
        double avaiable = Misc.toDouble(m_WalltBills.userAmount.available_balance, 0);
        if(avaiable>1){
            m_EdtAmount.setHint("1~"+PageHelp.formatFee(avaiable));
            m_EdtAmount.setEnabled(true);
        }else{
            m_EdtAmount.setHint("不足以提现");
            m_EdtAmount.setEnabled(false);
        }
        
        m_BillsAdapter.setData(m_WalltBills.records);
        
    }
    
    
    //处理下拉刷新，加载更多逻辑
    public void onRefresh(ListView refreshView) {
        // A refresh loads page 1 and replaces the wallet; load-more appends the next page.
        if(refreshView==m_LvBills){
            processBill(false);
        }
    }
    /**
     * Only the bills list triggers a load; isMore may still be dropped to false by ProcessBillLoad
     * when no bills are held.
     */
    public void onLoadMore(ListView pullList) {
        if(pullList==m_LvBills){
            processBill(true);
        }
    }
    
    
    /**
     * Saves the request time, then counts down 90 s in 1 s ticks. The send button stays
     * unclickable until MyCount.onFinish turns it back on.
     */
    private void startTiming(){
        //记录当前时间
        m_Sp.edit().putLong(LAST_GET_TIME, System.currentTimeMillis()).commit();
        m_Mc = new MyCount(TIMING_COUNT, 1000); //90s后可以重新获取
        m_Mc.start();
        m_TvSendCode.setClickable(false);
    }
    
    /**
     * Shows a single-button dialog listing the reasons for a withheld balance; the positive
     * listener does nothing itself.
     */
    private void showReason(){
        AlertDialogSingle dlg = new AlertDialogSingle(this, "不能提现可能是如下原因:", "账户余额需在款项到账后1天才可提现；\n" +
                "回答收入需在回答问题后72小时，若用户无提出退款才可到账账户余额。此前该笔收入为冻结状态；\n" +
                "系统可能发生了某些不知名的变异，请联系客服：12345678900（工作时间：9:00-12:00,14:30-17:00）");
        dlg.setOnPositiveClickListener(positiveClickListener);
        dlg.show();
    }
    
    private AlertDialogSingle.OnPositiveClickListener positiveClickListener =new AlertDialogSingle.OnPositiveClickListener(){

        public void onPositiveClick(View v, AlertDialogSingle dialog) {
        }
    };
    
    /**
     * Requests an SMS verification code of type SMS_TYPE_FEFUND. The mobile field initializer runs
     * when the task is created, so edits made after the click are not sent.
     */
    class ProcessSendCode extends AbstractAsyncTask<String, Boolean>{
        private ApiStatus result = null;
        private String mobile = m_EdtMobile.getText().toString();
        
        public ProcessSendCode(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            result = m_SystemService.sendSms(mobile, ElvaRenApi.SMS_TYPE_FEFUND);
            // Reports whether the service returned a status at all; onSuccess then tells an
            // accepted request from one the API refused.
            return (result!=null);
        }

        @Override
        protected void onSuccess() {
            // Only an accepted request starts the countdown, so a refused one leaves the send
            // button usable at once.
            if(result.isSuccess()){
                showmsg("已发送");
                startTiming();
            }else{
                showmsg("短信获取失败");
            }
        }

        @Override
        protected void onFailure() {
            showmsg("短信获取失败");
        }
    }
    
    
    /**
     * Submits a withdrawal. The constructor copies the form fields on the UI thread before the
     * background call, and pay_type is always "2".
     */
    private class ProcessWithdraw extends AbstractAsyncTask<String, Boolean>{
        private WithdrawResult result = null;
        WithdrawParams wparams = new WithdrawParams();
        
        public ProcessWithdraw(Activity activity) {
            super(activity, "加载中...", true, true);
            wparams.realname = m_EdtRealName.getText().toString();
            wparams.sms_code = m_EdtVCode.getText().toString();
            wparams.pay_type = "2";
            wparams.money = m_EdtAmount.getText().toString();
            wparams.mobile = m_EdtMobile.getText().toString();
            wparams.alipay_account = m_EdtAliAmount.getText().toString();
        }
        
        
        @Override
        protected Boolean doInBackground(String... params) {
            result = m_UserService.applyWithdraw(wparams);
            return (result!=null);
        }
        @Override
        protected void onSuccess() {
            // On success only the amount and code are cleared; name, mobile and account stay for a
            // later request. On refusal the server's reason is shown if present, otherwise the
            // status message.
            if(result.apiStatus.isSuccess()){
                showmsg("提现申请成功，提现金额会在一周内到账");
                //需要清空输入框数据和刷新钱包余额
                m_EdtAmount.setText("");
                m_EdtVCode.setText("");
                // A load that is not "more" fetches page 1 and replaces the list.
                new ProcessBillLoad(NMyBalanceActivity.this,false).execute(new String[]{});
                
            }else if(!Misc.isEmpty(result.reason)){
                showmsg(result.reason);
            }else{
                showmsg(result.apiStatus.statusMsg);
            }
        }
        @Override
        protected void onFailure() {
            showmsg("申请提现失败，请联系客服");
        }
    }
    
    
    //余额日志
    private class ProcessBillLoad extends AbstractAsyncTask<String, Boolean>{
        private WalletPageVo billPage = null;
        private boolean isMore;
        public ProcessBillLoad(Activity activity,boolean isMore) {
            super(activity, "", true,true);
            this.isMore = isMore&&m_WalltBills!=null&&!m_WalltBills.isEmpty();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int page = 1;
            // Loading more into a wallet that already holds bills asks for the page after its own;
            // otherwise page 1 is requested.
            if(isMore){
                // Example: a wallet holding page 2 asks for page 3.
                page = m_WalltBills.page+1;
            }
            billPage = m_UserService.myWallet(page);
            if(billPage==null){
                return false;
            }
            // Stamps the requested number on the result; updateBillsView copies it into
            // m_WalltBills, and the next load-more adds 1 to it.
            billPage.page = page;
            return true;
        }

        @Override
        protected void onSuccess() {
            // Loading more appends the new page. A refresh, or a load with no bills held, replaces
            // the wallet.
            updateBillsView(billPage,isMore);
        }

        /**
         * Stops the pull-to-refresh indicator after the load, whatever its result.
         */
        @Override
        protected void onFinish() {
            super.onFinish();
            m_RefreshBillsView.finishRefreshing();
        }

        /**
         * A failed load shows nothing and keeps the current wallet and list.
         */
        @Override
        protected void onFailure() {
            
        }
    }
    
    
    /**
     * setData ignores null, so a null record list keeps the previous rows. It stores the given
     * list itself rather than a copy.
     */
    private class BillAdapter extends BaseAdapter{
        private List<TradeRecord> list = new ArrayList<TradeRecord>();
        LayoutInflater inflater = getLayoutInflater();
        
        public void setData(List<TradeRecord> data){
            if(data!=null){
                this.list = data;
                notifyDataSetChanged();
            }
        }
        
        public int getCount() {
            return list.size();
        }

        public TradeRecord getItem(int positon) {
            return list.get(positon);
        }
        
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is passed in, reading its BillHolder from the tag instead
         * of searching its views again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TradeRecord item = list.get(position);
            BillHolder holder;
            if(convertView==null){
                convertView = inflater.inflate(R.layout.item_trade_record, null);
                holder = new BillHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (BillHolder) convertView.getTag();
            }
            holder.tvTitle.setText(item.getTradeDesc());
            holder.tvTime.setText(item.create_time);
            holder.tvAmount.setText(item.getShowPrice());
            return convertView;
        }
    }
    
    /**
     * Holds the title, time and amount views of one inflated row so getView can fill them without
     * findViewById.
     */
    class BillHolder{
        TextView tvTitle,tvTime,tvAmount;
        BillHolder(View convertView){
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            tvAmount = (TextView) convertView.findViewById(R.id.tv_amount);
        }
    }
    
    /**
     * Cancels the countdown so onTick and onFinish stop updating the send button after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(m_Mc!=null){
            m_Mc.cancel();
        }
        super.onDestroy();
    }
    
    public void onSildingBack(){
        
    }
     
    
    /**
     * 定义一个倒计时的内部类
     */
    private class MyCount extends CountDownTimer {
        /**
         * Built only by startTiming, with TIMING_COUNT and a 1000 ms interval.
         */
        public MyCount(long millisInFuture, long countDownInterval) {  
            //参数依次为总时长,和计时的时间间隔
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() { //计时完毕时触发  
            // Restores the send button's label and makes it clickable again once the 90 s have
            // passed.
            m_TvSendCode.setText("发送验证码");  
          //重新给Button设置文字  
            m_TvSendCode.setClickable(true);
        }  
        @Override
        public void onTick(long millisUntilFinished){
            //计时过程显示
            //单位是毫秒，应转换成秒
            m_Millis=millisUntilFinished/1000;
            //更新剩余时间 
            m_TvSendCode.setText("已发送("+m_Millis+"s)");  
        }  
    }
    
}
