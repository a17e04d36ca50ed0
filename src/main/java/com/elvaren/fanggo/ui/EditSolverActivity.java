/*
 * Lets a signed-in answerer edit their profile in two panels: a form (scroll_main) and an SMS
 * check panel (lv_verify). onCreate starts ProcessInfoLoad, which refreshes the login user and the
 * city list, then updatePageData fills the form. The avatar path runs from a camera/gallery choice
 * to ClipImageActivity, then to ProcessUploadIcon, which uploads the uncropped picture with the
 * crop box and keeps the server result in m_ResizeVo. nextStep validates the form and swaps in the
 * verify panel, where a sent code starts a countdown. ProcessApplay then submits every field with
 * the SMS code.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ActivityHelper;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.base.ui.myview.cropimg.ClipImageActivity;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.ImgCropData;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.model.system.vo.PicVo;
import com.elvaren.fanggo.model.system.vo.RsPicVo;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.elvaren.fanggo.model.user.vo.AnswererParams;
import com.elvaren.fanggo.ui.view.MySwitchView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 修改回答者资料
 */
public class EditSolverActivity extends FragmentBaseActivity implements
        View.OnClickListener, ListButtonDialog.OnDialogItemClick, AsyncImage.OnAsyncListener {

    /**
     * Resend lockout is 90 × 1000 = 90000 ms, counted down by MyCount in 1000 ms ticks, so the
     * button shows whole seconds left until onFinish restores it.
     */
    private static final long TIMING_COUNT = 90 * 1000;

    /**
     * Preference key under which startTiming stores the wall-clock time of the latest successful
     * SMS send.
     */
    private final static String LAST_GET_TIME = "last_get_time";

    /**
     * Private "share_value" preferences opened in onCreate; startTiming writes to it, so it must
     * be set before any code is sent.
     */
    protected SharedPreferences m_Sp;

    CircleImageView m_UserIcon;

    ClearEditText m_EditRealName, m_EditnickName,
            m_EditExpert,
            m_EditJob,
            m_EditTitle,
            m_EditPrice,
            m_EditMobile;

    TextView m_TvCitys, m_TvNextStep, m_TvPrestep, m_TvSmsCode, m_TvSubmit;
    ClearEditText m_EditVfMobile, m_EditSmsCode;
    /**
     * Request codes that onActivityResult uses to tell apart gallery picks, camera shots, city
     * choices and crop results (REQUREST_PHOTOZOOM).
     */
    int RESCODE_ICON_PIC_SELECT = 20001;
    int RESCODE_ICON_CAM_SELECT = 20002;
    int RESCODE_CITY_SELECTED = 20005;
    private final static int REQUREST_PHOTOZOOM = 2;

    /**
     * Id given to ListButtonDialog and echoed back to onDialogItemClick, so clicks from the
     * avatar-source dialog are recognised.
     */
    private int DIALGO_ICON_SELECT = 10001;
    // 最小图片尺寸
    private int ICON_MIN_WIDTH = 640;

    /**
     * An off switch puts "company" or "mobile" into the hidden-attribute list that ProcessApplay
     * sends.
     */
    MySwitchView m_SwitchJob, m_SwitchMobile;

    PicVo m_PicIcon;
    /**
     * 裁剪后图片
     */
    RsPicVo m_ResizeVo;
    /**
     * 选中城市
     */
    String[] m_CitysCodes;
    /**
     * 所有城市列表
     */
    List<GisMap> m_CitySources;

    boolean m_JobPub, m_MobilePub;

    /**
     * m_IconSelectUri is the uncropped picture (gallery pick or camera file) that
     * ProcessUploadIcon uploads; m_IconCutUri is the crop screen's local output, decoded only for
     * the preview.
     */
    private String m_IconSelectUri, m_IconCutUri;

    /**
     * Camera output file, created in opCamera and read back when the camera returns under
     * RESCODE_ICON_CAM_SELECT.
     */
    File m_FileImgSelected;
    /**
     * Crop box and crop-view width returned by ClipImageActivity; ProcessUploadIcon truncates them
     * to ints and sends them with the original so the server performs the crop.
     */
    float m_ClipX, m_ClipY, m_ClipW, m_ClipH;
    float m_CropWidth;

    // 添加定时器
    private MyCount m_Mc;
    /**
     * Whole seconds left on the resend countdown, rewritten on every tick.
     */
    private long m_Millis = 0;

    /**
     * Positive-button listener whose body is empty, so pressing it only closes through the
     * dialog's own handling.
     */
    private AlertDialogSingle.OnPositiveClickListener positiveClickListener = new AlertDialogSingle.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View view, AlertDialogSingle single) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_edit_answerer);
        m_Sp = getSharedPreferences("share_value", Activity.MODE_PRIVATE);

        // Views must be bound first, because the task started in initData later calls
        // updatePageData, which writes into them.
        initView();
        initHead();
        initData();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Background step refreshes the login user and city cache; its onSuccess stores the cities
        // and fills the form.
        new ProcessInfoLoad(EditSolverActivity.this).execute();

    }

    protected void initHead() {

        initHeader("个人资料", true);
    }

    private void initView() {

        m_UserIcon = (CircleImageView) findViewById(R.id.cimg_icon);

        m_UserIcon.setOnClickListener(this);

        m_EditRealName = (ClearEditText) findViewById(R.id.edt_real_name);
        m_EditExpert = (ClearEditText) findViewById(R.id.edt_shanchang);
        m_EditJob = (ClearEditText) findViewById(R.id.edt_zhiwei);
        m_EditTitle = (ClearEditText) findViewById(R.id.edt_title);
        m_EditnickName = (ClearEditText) findViewById(R.id.edt_nickname);
        m_EditPrice = (ClearEditText) findViewById(R.id.edt_price);
        m_EditMobile = (ClearEditText) findViewById(R.id.edt_mobile);
        m_TvCitys = (TextView) findViewById(R.id.txt_citys);
        m_TvCitys.setOnClickListener(this);
        // 下一步
        m_TvNextStep = (TextView) findViewById(R.id.tv_next);
        m_TvNextStep.setOnClickListener(this);
        // 上一步
        m_TvPrestep = (TextView) findViewById(R.id.tv_prestep);
        m_TvPrestep.setOnClickListener(this);
        // 提交
        m_TvSubmit = (TextView) findViewById(R.id.btn_submit);
        m_TvSubmit.setOnClickListener(this);

        m_EditVfMobile = (ClearEditText) findViewById(R.id.edt_vfmobile);

        m_EditSmsCode = (ClearEditText) findViewById(R.id.edt_code);
        m_TvSmsCode = (TextView) findViewById(R.id.btn_send_code);
        m_TvSmsCode.setOnClickListener(this);
        // 公开职位
        m_SwitchJob = (MySwitchView) findViewById(R.id.sw_job);

        m_SwitchMobile = (MySwitchView) findViewById(R.id.sw_mobile);

        m_EditPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // 价格最多保留两位小数
                if (s.toString().contains(".")) {
                    // Digits after the point = length − 1 − index of the point. For "12.345": 6 −
                    // 1 − 2 = 3 > 2, so it is cut to index + 3 = 5 chars, "12.34". setText fires
                    // this watcher again, but 5 − 1 − 2 = 2 stops it, and the cursor moves to the
                    // end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        m_EditPrice.setText(s);
                        m_EditPrice.setSelection(s.length());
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

    /**
     * 更新数据
     */
    private void updatePageData() {
        // Fields are read from m_LoginUser after hasLogin(); if it is null nothing is filled. The
        // nickname cast further down requires the user to be an AnswererInfo.
        hasLogin();
        if (m_LoginUser != null) {

            if (!Misc.isEmpty(m_LoginUser.avatar)) {
                // 加载头像
                Bitmap icon = getCache(Misc.md5Hash(m_LoginUser.avatar));
                if (icon != null) {
                    m_UserIcon.setImageBitmap(icon);
                } else {
                    AsyncImage ai = new AsyncImage(EditSolverActivity.this,
                            m_LoginUser.avatar, m_UserIcon);
                    ai.setListener(EditSolverActivity.this);
                    ai.execute();
                }
            }
            // A real name already on record locks the field: it can't take focus and is disabled.
            if (!Misc.isEmpty(m_LoginUser.realname)) {
                m_EditRealName.setText(m_LoginUser.realname);
                m_EditRealName.setFocusable(false);
                m_EditRealName.setFocusableInTouchMode(false);
                m_EditRealName.setEnabled(false);
            }
            if (!Misc.isEmpty(m_LoginUser.company)) {
                m_EditJob.setText(m_LoginUser.company);
            }
            if (!Misc.isEmpty(m_LoginUser.title)) {
                m_EditTitle.setText(m_LoginUser.title);
            }

            if (!Misc.isEmpty((((AnswererInfo) m_LoginUser).nickname))) {
                m_EditnickName.setText(((AnswererInfo) m_LoginUser).nickname);
            }

            if (!Misc.isEmpty(m_LoginUser.expert)) {
                m_EditExpert.setText(m_LoginUser.expert);
            }
            if (!Misc.isEmpty(m_LoginUser.earnings)) {
                m_EditPrice.setText(m_LoginUser.earnings);
            }
            // A stored mobile fills both the form and the verify field and locks both, so the code
            // goes to the number on record.
            if (!Misc.isEmpty(m_LoginUser.mobile)) {
                m_EditMobile.setText(m_LoginUser.mobile);
                m_EditVfMobile.setText(m_LoginUser.mobile);
                m_EditMobile.setFocusable(false);
                m_EditMobile.setFocusableInTouchMode(false);
                m_EditMobile.setEnabled(false);

                m_EditVfMobile.setEnabled(false);
                m_EditVfMobile.setFocusable(false);
                m_EditVfMobile.setFocusableInTouchMode(false);
            }
            if (m_LoginUser.citys != null) {

                // The array is sized to the list; a null GisMap leaves its slot null and adds no
                // name. Names are joined with "、", so two cities give "A、B".
                m_CitysCodes = new String[m_LoginUser.citys.size()];
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < m_LoginUser.citys.size(); i++) {
                    GisMap map = m_LoginUser.citys.get(i);

                    if (map != null) {
                        if (sb.length() > 0)
                            sb.append("、");
                        sb.append(map.name);

                        m_CitysCodes[i] = map.indexKeys;

                    }
                }

                m_TvCitys.setText(sb.toString());
            } else {

                m_TvCitys.setText("选择所属城市（可多选）");
            }
            // 默认非隐藏
            boolean isMobileShow = true, isJobShow = true;
            if (m_LoginUser.no_display_attr != null) {
                for (String item : m_LoginUser.no_display_attr) {
                    if (item.equalsIgnoreCase("mobile"))
                        isMobileShow = false;
                    if (item.equalsIgnoreCase("company"))
                        isJobShow = false;

                }
            }
            m_SwitchJob.onSwitch(isJobShow);
            m_SwitchMobile.onSwitch(isMobileShow);
        }

    }

    @Override
    public void onClick(View v) {

        // The back button is matched by view id and the other buttons by reference; all of them
        // were bound in initView.
        if (v == m_UserIcon) {

            ListButtonDialog dialog = new ListButtonDialog(this,
                    DIALGO_ICON_SELECT);
            dialog.setOnDialogItemClickListener(EditSolverActivity.this);
            dialog.addButton("拍照");
            dialog.addButton("相册");
            dialog.setCancelTxt("取消");

            dialog.show();

        } else if (v == m_TvCitys) {
            // 选择城市
            goCityChoose();

        } else if (v == m_TvNextStep) {
            // 下一步
            nextStep();

        } else if (v.getId() == R.id.tv_prestep) {
            //上一步
            preStep();

        } else if (v == m_TvSmsCode) {
            // 获取短信
            String mobile = m_EditVfMobile.getText().toString();
            // The number checked here is in the verify field, while ProcessSendCode reads
            // m_EditMobile; nextStep copies one into the other before this panel shows.
            if (Misc.isEmpty(mobile)) {
                showmsg("请输入手机号码");
                return;
            }

            if (!PageHelp.isMobilePhone(mobile)) {
                showmsg("请输入有效的手机号码");
                return;
            }
            new ProcessSendCode(EditSolverActivity.this).execute();

        } else if (v == m_TvSubmit) {
            // 提交
            submitModify();
        }

    }

    // 城市选择
    private void goCityChoose() {

        // Current codes go out as one ";"-joined string under "citys", so {"a","b"} becomes "a;b",
        // or "" if none. The result comes back in the same format.
        Intent cityschoose = new Intent(this, CitySeletedActivity.class);
        StringBuilder sb = new StringBuilder();
        if (m_CitysCodes != null && m_CitysCodes.length > 0) {

            for (String code : m_CitysCodes) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(code);

            }
        }
        cityschoose.putExtra("citys", sb.toString());
        startActivityForResult(cityschoose, RESCODE_CITY_SELECTED);

    }

    @Override
    public void onDialogItemClick(int dialogID, int index) {

        // Index 0 is the camera. Without CAMERA permission it shows the permission dialog and
        // returns, and opCamera is then reached from onRequestPermissionsResult. Index 1 opens the
        // gallery for a single picture.
        if (dialogID == DIALGO_ICON_SELECT) {
            // 相机部分
            if (index == 0) {
                if (!this
                        .hasPermissions(new String[]{android.Manifest.permission.CAMERA})) {

                    showCameraPermissionDialog();
                    return;
                }

                opCamera();

            } else if (1 == index) {
                // 相册
                ImageSelectorUtils.openPhoto(this, RESCODE_ICON_PIC_SELECT,
                        true, 1);

            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Takes the first path in "select_result" and starts a 1:1 crop to a fresh output path;
        // the crop answers under REQUREST_PHOTOZOOM. The branch is skipped only when data is null.
        if (requestCode == RESCODE_ICON_PIC_SELECT && data != null) {
            // 选中图像
            ArrayList<String> pic_list = data
                    .getStringArrayListExtra("select_result");
            m_IconSelectUri = pic_list.get(0);
            // 准备裁剪
            m_IconCutUri = ActivityHelper.getURIFromNow();

            ClipImageActivity
                    .prepare()
                    .aspectX(1)
                    .aspectY(1)
                    .inputPath(m_IconSelectUri)
                    .outputPath(m_IconCutUri)
                    .startForResult(EditSolverActivity.this, REQUREST_PHOTOZOOM);


        } else if (requestCode == RESCODE_ICON_CAM_SELECT) {
            // 照片
            if (resultCode != Activity.RESULT_OK)
                return;

            // The camera wrote into m_FileImgSelected, whose path becomes the upload source. The
            // scan broadcast asks the media scanner to index the new photo before cropping starts.
            Uri imgUri = Uri.fromFile(m_FileImgSelected);

            m_IconSelectUri = imgUri.getPath();
            // 准备裁剪
            m_IconCutUri = ActivityHelper.getURIFromNow();
            // 发送广播,刷新图库
            Intent scanner = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // 指定图片路径
            scanner.setData(imgUri);
            EditSolverActivity.this.sendBroadcast(scanner);

            ClipImageActivity
                    .prepare()
                    .aspectX(1)
                    .aspectY(1)
                    .inputPath(m_IconSelectUri)
                    .outputPath(m_IconCutUri)
                    .startForResult(EditSolverActivity.this, REQUREST_PHOTOZOOM);


        } else if (requestCode == RESCODE_CITY_SELECTED) {
            // 城市选择
            if (resultCode == RESULT_OK && data != null) {
                // A missing or empty extra yields an empty array, which nextStep then rejects.
                // Codes with no match in m_CitySources get no label but still stay in m_CitysCodes
                // and are submitted.
                String strcitys = data.getStringExtra("citys");
                m_CitysCodes = Misc.isEmpty(strcitys) ? new String[0] : strcitys.split(";");
                StringBuilder sb = new StringBuilder();
                for (String code : m_CitysCodes) {
                    GisMap map = getCity(code);
                    if (map != null) {
                        if (sb.length() > 0)
                            sb.append("、");
                        sb.append(map.name);
                    }
                }
                m_TvCitys.setText(sb.toString());
            }

        } else if (requestCode == REQUREST_PHOTOZOOM) {
            // 裁剪图片
            if (resultCode != Activity.RESULT_OK || data == null)
                return;


            // The cropped file feeds only the on-screen preview. The crop numbers (0 when an extra
            // is absent) are kept for the server-side crop, since ProcessUploadIcon uploads the
            // uncropped original.
            Bitmap iconCutBm = BitmapFactory.decodeFile(m_IconCutUri);

            m_ClipX = data.getFloatExtra("x", 0);
            m_ClipY = data.getFloatExtra("y", 0);
            m_ClipW = data.getFloatExtra("w", 0);
            m_ClipH = data.getFloatExtra("h", 0);
            m_CropWidth = data.getFloatExtra("cw", 0);

            m_UserIcon.setImageBitmap(iconCutBm);

            // 上传图片
            new ProcessUploadIcon(EditSolverActivity.this).execute();


        }

    }

    /**
     * 获取城市数据
     */
    private GisMap getCity(String code) {
        // Case-insensitive linear search; returns null until ProcessInfoLoad has stored the city
        // list.
        if (m_CitySources == null)
            return null;

        for (GisMap item : m_CitySources) {
            if (item.indexKeys.equalsIgnoreCase(code))
                return item;
        }
        return null;

    }

    /**
     * 下一步
     */
    private void nextStep() {
        // Checks run in order and stop at the first failure, showing its message; only a full pass
        // reaches the panel swap.
        if (Misc.isEmpty(m_EditRealName.getText().toString())) {
            showmsg("请输入您的真实姓名");
            return;
        }

        if (Misc.isEmpty(m_EditJob.getText().toString())) {
            showmsg("请输入您的公司或职位");
            return;
        }

        if (Misc.isEmpty(m_EditTitle.getText().toString())) {
            showmsg("请输入您的头衔");
            return;
        }

        if (Misc.isEmpty(m_EditExpert.getText().toString())) {
            showmsg("请输入您擅长的领域");
            return;
        }
        if (Misc.isEmpty(m_EditPrice.getText().toString())) {
            showmsg("请输入咨询价格");
            return;

        }

        // Prices below 2 are rejected, with 0 as the fallback for unreadable text: "1.99" fails
        // and "2" passes.
        if (Misc.toDouble(m_EditPrice.getText().toString(), 0) < 2) {

            showmsg("亲，咱是专业的，咨询价格不低于2元吧!");
            return;
        }

        if (m_CitysCodes == null || m_CitysCodes.length == 0) {

            showmsg("请选择您的所属城市");
            return;

        }

        if (Misc.isEmpty(m_EditMobile.getText().toString())) {
            showmsg("请输入您的真实手机号");
            return;
        }

        if (!PageHelp.isMobilePhone(m_EditMobile.getText().toString())) {
            showmsg("请填写有效的手机号");
            return;
        }

        // On success the form mobile is copied to the verify field, then the verify panel is shown
        // and the form hidden; preStep undoes the swap.
        m_EditVfMobile.setText(m_EditMobile.getText());
        findViewById(R.id.lv_verify).setVisibility(View.VISIBLE);
        findViewById(R.id.scroll_main).setVisibility(View.GONE);

    }


    /**
     * 上一步
     */
    private void preStep() {
        findViewById(R.id.lv_verify).setVisibility(View.GONE);
        findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);

    }

    /**
     * 提交
     */
    private void submitModify() {

        // Only the code is checked here, because the other fields were validated by nextStep
        // before this panel could be shown.
        if (Misc.isEmpty(m_EditSmsCode.getText().toString())) {
            showmsg("请输入收到的手机验证码");
            return;
        }

        new ProcessApplay(EditSolverActivity.this).execute();
    }

    /**
     * 开始计时
     */
    private void startTiming() {

        // The send time is saved with commit (synchronous) and the button stays unclickable until
        // the timer's onFinish.
        m_Sp.edit()
                .putLong(LAST_GET_TIME, System.currentTimeMillis())
                .commit();

        m_Mc = new MyCount(TIMING_COUNT, 1000);
        m_Mc.start();
        m_TvSmsCode.setClickable(false);

    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so no tick writes to the views of a destroyed activity.
        if (m_Mc != null) {
            m_Mc.cancel();
        }
        super.onDestroy();
    }

    /**
     * 计时器
     */
    private class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division drops the remainder, so 45300 ms left shows "45s".
            m_Millis = millisUntilFinished / 1000;
            m_TvSmsCode.setText("已发送" + "(" + m_Millis + "s)");
        }

        @Override
        public void onFinish() {

            // The countdown is over, so the label and clickability come back and another code can
            // be requested.
            m_TvSmsCode.setText("发送验证码");
            m_TvSmsCode.setClickable(true);
        }

    }


    /**
     * 发送验证码
     */
    class ProcessSendCode extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {


        private ApiStatus result;
        private String mobile;

        public ProcessSendCode(Activity activity) {
            super(activity, "请求中...", true, true);

            // The number is read in the constructor on the UI thread, because doInBackground runs
            // off it and must not touch views.
            mobile = m_EditMobile.getText().toString();

        }

        @Override
        protected Boolean doInBackground(String... params) {


            // Requests a code of type SMS_TYPE_MODIFY; only a null status counts as failure at
            // this stage.
            result = m_SystemService.sendSms(mobile, ElvaRenApi.SMS_TYPE_MODIFY);

            return result != null;
        }

        @Override
        protected void onSuccess() {

            // A returned status can still report a refusal; only a successful one starts the
            // countdown.
            if (result.isSuccess()) {
                // 更新验证按钮
                showmsg("已发送");

                startTiming();
            } else {

                showmsg("短信获取失败");
            }

        }

        @Override
        protected void onFailure() {

            showmsg("短信获取失败");
        }

    }

    /**
     * 申请处理
     */
    class ProcessApplay extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {

        AnswererParams aparams = new AnswererParams();

        ApiStatus result;

        public ProcessApplay(Activity activity) {
            super(activity, "处理中...", true, true);

            // All values are copied from the views here on the UI thread. Both company and job
            // come from m_EditJob.
            aparams.realname = m_EditRealName.getText().toString();
            aparams.nickname = m_EditnickName.getText().toString();
            aparams.company = m_EditJob.getText().toString();
            aparams.job = m_EditJob.getText().toString();
            aparams.title = m_EditTitle.getText().toString();
            aparams.expert = m_EditExpert.getText().toString();
            aparams.earnings = m_EditPrice.getText().toString();

            // Hidden attributes always include "introduction"; with both switches off the list is
            // ["mobile","company","introduction"].
            List<String> npa = new ArrayList<>(3);
            if (m_SwitchMobile.isOff()) {
                npa.add("mobile");
            }
            if (m_SwitchJob.isOff()) {
                npa.add("company");
            }
            npa.add("introduction");

            aparams.nodisplayattr = npa;

            aparams.mobile = m_EditMobile.getText().toString();

            // The avatar is sent only when an upload succeeded in this session; otherwise the
            // field is left unset.
            if (m_ResizeVo != null)
                aparams.avatar = m_ResizeVo.url;
            aparams.sms_code = m_EditSmsCode.getText().toString();

            // m_CitysCodes is non-null here because submit is reachable only from the verify
            // panel, which nextStep shows after checking cities.
            List<String> citysCode = new ArrayList<>(m_CitysCodes.length);
            for (String code : m_CitysCodes) {
                citysCode.add(code);
            }

            aparams.city = citysCode;

        }

        @Override
        protected Boolean doInBackground(String... params) {

            result = m_UserService.answererModifyInfo(aparams);

            // After an accepted change the login user is refreshed, so cached profile data matches
            // the server.
            if (result != null && result.isSuccess()) {

                m_SystemService.updateLoginUserInfo();
            }

            return result != null;
        }

        @Override
        protected void onSuccess() {

            if (result.isSuccess()) {
                showmsg("修改成功，我们将尽快审核并通过！");

                Intent intent = new Intent(EditSolverActivity.this, MineActivity.class);
                // On acceptance RESULT_OK is set with a MineActivity intent; on refusal the
                // server's statusMsg is shown instead.
                setResults(RESULT_OK, intent);
            } else {
                showmsg(result.statusMsg);
            }

        }

        @Override
        protected void onFailure() {

            showmsg("修改失败，请稍后再试");
        }

    }

    /**
     * 用户中心用户信息加载
     */
    private class ProcessInfoLoad extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        public ProcessInfoLoad(Activity context) {
            // Empty progress text, since this load runs as the page opens.
            super(context, "", true, true);
        }

        private List<GisMap> citys = null;

        @Override
        protected Boolean doInBackground(String... params) {

            // 更新用户信息
            m_SystemService.updateLoginUserInfo();
            // 获取城市缓存
            citys = m_SystemService.getCitys();
            // An empty or missing city cache triggers one load and one re-read; the task returns
            // true whether or not cities were found.
            if (citys == null || citys.size() == 0) {
                // 加载
                m_SystemService.loadCityList();
                // 重试
                citys = m_SystemService.getCitys();
            }
            return true;
        }

        @Override
        protected void onSuccess() {

            // Cities are stored before the form fill, so getCity can later turn returned city
            // codes into names.
            m_CitySources = citys;

            updatePageData();
        }

        @Override
        protected void onFailure() {


        }

    }

    /**
     * 上传头像
     */
    class ProcessUploadIcon extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        RsPicVo pvo;

        public ProcessUploadIcon(Activity activity) {
            super(activity, "上传中...", true, true);


        }

        @Override
        protected Boolean doInBackground(String... params) {

            // 上传图片
            PicVo picvo = m_SystemService.uploadImg(m_IconSelectUri,
                    ElvaRenApi.IMG_UPDATE_AVATAR);
            if (picvo != null) {
                // 裁剪图片
                ImgCropData cropData = new ImgCropData();
                cropData.x = (int) m_ClipX;
                cropData.y = (int) m_ClipY;
                cropData.width = (int) m_ClipW;
                cropData.height = (int) m_ClipH;
                cropData.cropWidth = (int) m_CropWidth;

                // 发送裁剪请求
                pvo = m_SystemService.resizeImage(cropData, picvo.base_url);

                // True only when both the upload and the resize returned an object.
                return pvo != null;
            }

            return picvo != null;
        }

        @Override
        protected void onSuccess() {

            // A new avatar is kept only with a non-empty url and a successful status; m_ResizeVo
            // is what ProcessApplay later sends.
            if (!Misc.isEmpty(pvo.url) && pvo.status.isSuccess()) {

                // 上传成功
                m_ResizeVo = pvo;
                showmsg("头像上传成功");

            } else {

                showmsg("头像上传失败");
            }

        }

        @Override
        protected void onFailure() {

            showmsg("头像上传失败");
        }

    }


    /**
     * Only request code RESCODE_CAM_REQUES is handled here; every other code goes to the superclass. A
     * grantResults[0] of 0 is PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode不在就交给父类处理，不要自己处理
        if (requestCode != RESCODE_CAM_REQUES) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            /**
             * 处理自己的业务
             */
            if (grantResults.length > 0 && grantResults[0] == 0)
                opCamera();
        }
    }


    // 开启相机 获取照片
    public void opCamera() {

        // 拍照保存文件
        m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(),
                System.currentTimeMillis() + ".jpg");

        // The file is named by the current milliseconds in the app's second path; EXTRA_OUTPUT
        // makes the camera write the full image there, and its path is kept as the upload source.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imgUri = Uri.fromFile(m_FileImgSelected);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        m_IconSelectUri = imgUri.getPath();

        startActivityForResult(intent, RESCODE_ICON_CAM_SELECT);
    }

    @Override
    public Bitmap asyncImage(Object... params) {

        // params[0] is the URL. The stream is saved under its md5 key, then loaded back, so the
        // bitmap comes from the stored copy. A malformed URL or I/O error gives null.
        String url = (String) params[0];

        try {
            String md5Url = Misc.md5Hash(url);

            URL uri = new URL(url);
            m_DataSource.getImageFactory().save(md5Url, uri.openStream());
            return m_DataSource.getImageFactory().load(md5Url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onloaded(Bitmap result, Object... param) {


        // param[0] is the URL and param[1] the target view; a null bitmap shows the default
        // avatar. A non-null one is cached under the same md5 key updatePageData reads.
        String url = (String) param[0];

        if (param.length > 0) {
            Object obj = param[1];

            if (obj instanceof ImageView) {
                ImageView iv = (ImageView) obj;
                if (result != null) {
                    iv.setImageBitmap(result);
                } else {
                    iv.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
                }
            }
        }

        if (result != null) {
            // 更换缓存
            putCache(Misc.md5Hash(url), result);
        }

    }


    // 拦截返回事件
    @Override
    public void onBackPressed() {
        // When the verify panel is showing, back returns to the form instead of leaving the
        // activity.
        if (findViewById(R.id.lv_verify).getVisibility() == View.VISIBLE) {
            preStep();
            return;
        }

        super.onBackPressed();

    }

}
