/*
 * Runs the account-freeze appeal page, where the user types a reason, sees a live length counter
 * and submits it through UserService on a background task. onCreate sets the layout and fetches
 * the service before initPageWidget finds the widgets and attaches the text watcher, touch
 * listener and click listener. Length is counted as GBK bytes divided by two, so a two-byte
 * character counts as one and single-byte characters count as halves, rounded down. The same
 * measure drives both the counter and the 200 limit checked in submitPlead. Touch handling lets
 * the edit box scroll its own text while it sits inside a scrolling parent.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.vo.BlockInfo;

import java.io.UnsupportedEncodingException;

public class PleadActivity extends FragmentBaseActivity implements View.OnClickListener, View.OnTouchListener{
    private LayoutInflater m_Inflater;
    TextView m_TvLockTime;
    TextView m_TvInputLimit;
    TextView m_TvReason;
    ClearEditText m_EdtContent;
    TextView m_TvSubmit;


    //service
    UserService m_UserService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_apply_unlock_account);
        m_UserService = m_DataSource.getService(UserService.class);
        initHead();
        initPageWidget();
    }

    protected void initHead() {
        initHeader("冻结申诉", true);
    }

    private void initPageWidget() {
        m_Inflater = getLayoutInflater();
        m_TvLockTime = (TextView)findViewById(R.id.tv_lock_time);
        m_TvReason = (TextView)findViewById(R.id.tv_reason);
        m_TvInputLimit = (TextView)findViewById(R.id.tv_input_limit);
        m_EdtContent = (ClearEditText)findViewById(R.id.edt_content);
        m_EdtContent.setOnTouchListener(this);
        m_EdtContent.addTextChangedListener(new EdtChangedListener());
        m_TvSubmit = (TextView)findViewById(R.id.tv_submit);
        m_TvSubmit.setOnClickListener(this);
    }
    public class EdtChangedListener implements TextWatcher {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            temp = s;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Integer division on the GBK byte count: "abc" is 3 bytes and gives 1, and two
                // Chinese characters are 4 bytes and give 2.
                int len = m_EdtContent.getText().toString().getBytes("GBK").length/2;
                m_TvInputLimit.setText(len +"/"+200);
                // Over the limit only recolours the counter; the text is not cut, and submitPlead
                // does the blocking.
                if(len > 200){
                    m_TvInputLimit.setTextColor(getResources().getColor(R.color.reward_red));

                } else {
                    m_TvInputLimit.setTextColor(getResources().getColor(R.color.col_second));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v==m_TvSubmit){
            KeyboardHelper.closeKeybord(m_EdtContent, this);
            submitPlead();
        }
    }



    private void submitPlead() {
        String msg = m_EdtContent.getText().toString();
        // Rejects null or empty input and anything under 5 UTF-16 units before any encoding work.
        if(Misc.isEmpty(msg) || msg.length() < 5 ){
            showmsg("请输入不少于10个字符的申诉理由哦~");
            return;
        }
        try {
            // Uses the same halved GBK measure as the counter, so a counter showing 201/200 is
            // rejected here; if the encoding throws, this check is skipped and submission goes
            // ahead.
            if(msg.getBytes("GBK").length/2 > 200){
                showmsg("申诉理由不能超过200字哦~");
                return;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new ProcessPLead(this).execute(msg);
    }


    /**
     * 加载冻结原因
     */
    private class ProcessReason extends AbstractAsyncTask<String, Boolean> {
        /**
         * Filled on the background thread and read by onSuccess.
         */
        BlockInfo result;

        public ProcessReason(Activity activity) {
            super(activity, "加载中...", true, true);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            result = m_UserService.getMyBlokInfo();
            // onSuccess dereferences result, so true is returned only when it is non-null and its
            // state reports success.
            return result!=null && result.state.isSuccess();
        }

        @Override
        protected void onSuccess() {
            m_TvReason.setText(result.reason);
            int hours = result.getBlockHour();
            m_TvLockTime.setText(hours + "小时");
        }

        @Override
        protected void onFailure() {
            showmsg("获取冻结原因失败，请稍后再试");
            // Without the freeze details the page is closed rather than left half filled.
            PleadActivity.this.finish();
        }
    }

    /**
     * 提交申诉
     */
    private class ProcessPLead extends AbstractAsyncTask<String, Boolean> {
        ApiStatus result;

        public ProcessPLead(Activity activity) {
            super(activity, "申诉中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the reason text passed by submitPlead.
            result = m_UserService.unblockApply(params[0], null);
            // The login user's info is refreshed after every apply attempt, whatever the outcome.
            m_SystemService.updateLoginUserInfo();
            // True only means a response arrived; whether the appeal was accepted is decided in
            // onSuccess through isSuccess.
            return result!=null;
        }

        @Override
        protected void onSuccess() {
            if(result.isSuccess()){
                showmsg("申述成功，请等待系统审核");
                Intent intent = new Intent(PleadActivity.this, MineActivity.class);
                PleadActivity.this.setResults(RESULT_OK, intent);
            } else {
                showmsg(result.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            showmsg("申述失败");
        }
    }


    public void initData(){
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 解决scrollview中嵌套edittext导致不能上下滑动的问题
        if (v == m_EdtContent) {
            // While the text itself can scroll, the parent is told not to intercept, so drags
            // scroll the edit box; on ACTION_UP the parent gets interception back.
            if (canVerticalScroll(m_EdtContent)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // Returning false leaves the touch to the EditText, so focus and cursor placement still
        // work.
        return false;
    }
    private boolean canVerticalScroll(EditText editText) {
        // 滚动的距离
        int scrollY = editText.getScrollY();
        // 控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        // 控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        // 控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;
        // Content exactly as tall as the visible area cannot scroll.
        if (scrollDifference == 0) {
            return false;
        }
        // With content 500 and visible height 300, the difference is 200, so scrollY 0 gives 0 <
        // 199 and true. With content shorter than the view, say a difference of -100, scrollY 0
        // gives false.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }
}
