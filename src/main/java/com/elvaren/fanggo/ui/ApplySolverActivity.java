/*
 * Runs a two-panel form for applying as an answerer. The first panel collects the avatar, profile
 * fields, price, cities, phone, ID number, introduction and an ID photo. The second panel takes an
 * SMS code and submits the application. Avatar and ID images come from the camera or the picker
 * through onActivityResult. The avatar is cropped, uploaded and then resized on the server, while
 * the ID photo is uploaded as soon as it is chosen, and nextStep checks the fields those uploads
 * fill. Each network call runs in a background task built on the base AbstractAsyncTask, and a
 * 90-second CountDownTimer locks the send-code button after a successful SMS request.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.tool.PermissionPageUtils;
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, dialog-item, touch and async-image listener, so each callback
 * tells its cases apart by the view or dialog id it receives.
 */
public class ApplySolverActivity extends FragmentBaseActivity implements View.OnClickListener,
        ListButtonDialog.OnDialogItemClick, View.OnTouchListener, AsyncImage.OnAsyncListener {

    /**
     * startTiming writes the current time under this key in the share_value preferences each time
     * a code is sent successfully.
     */
    private static final String LAST_GET_TIME = "last_get_time";  //记住上一次对方获取验证码时间的key
    private static final int REQUREST_PHOTOZOOM = 2;  //图片剪裁的请求码
    /**
     * 90 * 1000 = 90000 ms; with the 1000 ms tick the button shows whole seconds left, so 45800 ms
     * remaining shows 45s.
     */
    private static final long TIMING_COUNT = 90 * 1000;  //定义读秒时长


    CircleImageView m_UserIcon;
    ClearEditText m_EditRealName, m_EditnickName, m_EditExpert, m_EditPrice, m_EditJob, m_EditTitle;
    ClearEditText m_EditMobile, m_EditIntro, m_EditIdcard, m_EditVfMobile, m_EditSmsCode;
    MySwitchView m_SwitchJob, m_SwitchMobile;
    TextView m_TvAddIdcard, m_TvCitys, m_TvInfoLimit, m_TvNextStep, m_TvPrestep, m_TvSmsCode, m_TvSubmit;
    ImageView m_ImgIdcard;
    View m_VAddIdcard;

    /**
     * m_PicIdcard is set only when ProcessUploadIdcard succeeds, and nextStep refuses to continue
     * while it is null; m_PicIcon holds the raw avatar upload before resizing.
     */
    PicVo m_PicIdcard, m_PicIcon;
    /**
     * Server-resized avatar; nextStep requires it with a non-empty url, and ProcessApplay sends
     * that url as the avatar.
     */
    RsPicVo m_ResizeVo;
    /**
     * File of the latest camera capture, created by opCamera and loaded by Glide for the ID
     * preview.
     */
    File m_FileImgSelected;

    //获取从系统选择的图片的请求码
    int RESCODE_ICON_PIC_SELECT = 20001, RESCODE_ICON_CAM_SELECT = 20002;
    int RESCODE_IDCARD_PIC_SELECT = 20003, RESCODE_IDCARD_CAM_SELECT = 20004;
    int RESCODE_CITY_SELECTED = 20005;
    /**
     * Dialog ids given to ListButtonDialog and handed back in onDialogItemClick to tell the avatar
     * chooser from the ID-photo chooser.
     */
    private int DIALGO_ICON_SELECT = 10001, DIALGO_IDCARD_SELECT = 20001;

    private int ICON_MIN_WIDTH = 640;
    private String m_IconSelectUri;  //从系统中获得的图片本地路径
    /**
     * Output path of the 1:1 crop; the REQUREST_PHOTOZOOM branch decodes this file for the avatar
     * preview.
     */
    private String m_IconCutUri;
    private String m_IdCardSelectUri;  //从系统或相机中获取的证件照片

    private MyCount m_Mc;
    /**
     * Seconds left in the SMS countdown, refreshed on each tick.
     */
    private long m_Millis = 0;

    /**
     * Records which camera flow was asked for. It is set before any permission prompt, so
     * opCamera, whether called directly or after the grant, knows whether to fill the avatar or
     * the ID photo.
     */
    int m_PmRequesType = 0;
    int PM_REQ_ICON_CAMP = 20001, PM_REQ_IDCARD_CAMP = 20002;

    /**
     * City list from ProcessCityLoad, null until that task succeeds; while null, getCity finds
     * nothing, so chosen cities are not shown by name.
     */
    List<GisMap> m_CitySources;
    /**
     * Codes of the selected cities, split from the picker's ';'-joined result and sent as the city
     * list on submit.
     */
    String[] m_CitysCodes;

    // 图片剪裁后的信息
    float m_ClipX, m_ClipY, m_ClipW, m_ClipH, m_CropWidth;

    protected SharedPreferences m_Sp;

    /**
     * When the success dialog is confirmed, hands a MineActivity intent with RESULT_OK to the base
     * class's setResults.
     */
    private AlertDialogSingle.OnPositiveClickListener positiveClickListener = new AlertDialogSingle.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View v, AlertDialogSingle adgSingle) {
            Intent intent = new Intent(ApplySolverActivity.this, MineActivity.class);
            ApplySolverActivity.this.setResults(RESULT_OK, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_apply_answerer);

        // Mode 0 is MODE_PRIVATE; this file holds the time of the last SMS request.
        m_Sp = getSharedPreferences("share_value", 0);
        // The city load starts before the views are bound; its result goes only into m_CitySources
        // and touches no view.
        initData();
        initView();
        initHead();

        // Must run after initView, because it writes into the avatar and mobile views.
        updatePageData();
    }

    public void initData() {
        new ProcessCityLoad(this).execute();
    }

    protected void initHead() {
        initHeader("开通答主", true);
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
        m_EditVfMobile = (ClearEditText) findViewById(R.id.edt_vfmobile);
        m_EditIntro = (ClearEditText) findViewById(R.id.edt_introduction);
        m_EditIntro.setOnTouchListener(this);
        m_EditIntro.addTextChangedListener(new EditChangedListener());
        m_TvInfoLimit = (TextView) findViewById(R.id.tv_info_limit);
        m_EditIdcard = (ClearEditText) findViewById(R.id.edt_idcard);

        m_VAddIdcard = findViewById(R.id.add_idcard);
        m_VAddIdcard.setOnClickListener(this);
        m_TvAddIdcard = (TextView) findViewById(R.id.tv_add_idcard);
        m_ImgIdcard = (ImageView) findViewById(R.id.img_idcard);

        m_TvCitys = (TextView) findViewById(R.id.txt_citys);

        m_TvCitys.setOnClickListener(this);

        m_TvNextStep = (TextView) findViewById(R.id.tv_next);
        m_TvNextStep.setOnClickListener(this);

        m_TvSmsCode = (TextView) findViewById(R.id.btn_send_code);
        m_TvSmsCode.setOnClickListener(this);

        m_TvPrestep = (TextView) findViewById(R.id.tv_prestep);
        m_TvPrestep.setOnClickListener(this);

        m_TvSubmit = (TextView) findViewById(R.id.btn_submit);
        m_TvSubmit.setOnClickListener(this);

        m_EditSmsCode = (ClearEditText) findViewById(R.id.edt_code);

        m_SwitchJob = (MySwitchView) findViewById(R.id.sw_job);
        m_SwitchMobile = (MySwitchView) findViewById(R.id.sw_mobile);

        m_EditPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 价格最多保留两位小数
                if (s.toString().contains(".")) {
                    // Cuts digits past two decimals: for "12.345", indexOf is 2 and 6 - 1 - 2 = 3
                    // > 2, so the text becomes subSequence(0, 5) = "12.34" and the cursor moves to
                    // the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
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
     * 更新页面数据
     */
    private void updatePageData() {
        AnswererInfo info = m_SystemService.getCurrUser();
        if (info != null) {
            // The image cache is keyed by the MD5 of the avatar URL, the same key asyncImage uses,
            // so a cached avatar shows without a network call.
            String fileName = Misc.md5Hash(info.avatar);
            Bitmap bitmap = m_DataSource.getImageFactory().load(fileName);
            if (bitmap != null) {
                m_UserIcon.setImageBitmap(bitmap);
            } else {
                // On a cache miss the avatar loads in the background through asyncImage and
                // onloaded.
                AsyncImage ai = new AsyncImage(this, m_LoginUser.avatar, m_UserIcon);
                ai.setListener(this);
                ai.execute();
            }
            // 绑定手机号为只读
            if (!Misc.isEmpty(info.mobile)) {
                // A bound mobile number is filled into both the profile field and the verify
                // field, and the profile field is disabled so it cannot be edited.
                m_EditMobile.setText(info.mobile);

                m_EditMobile.setEnabled(false);
                m_EditVfMobile.setText(info.mobile);
            } else {
                m_EditMobile.setEnabled(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == m_UserIcon) {
            ListButtonDialog lbdlg = new ListButtonDialog(this, DIALGO_ICON_SELECT);
            lbdlg.setOnDialogItemClickListener(this);
            lbdlg.addButton("拍照");
            lbdlg.addButton("相册");
            lbdlg.setCancelTxt("取消");
            lbdlg.show();
        } else if (view == m_VAddIdcard) {
            ListButtonDialog lbdlg = new ListButtonDialog(this, DIALGO_IDCARD_SELECT);
            lbdlg.setOnDialogItemClickListener(this);
            lbdlg.addButton("拍照");
            lbdlg.addButton("相册");
            lbdlg.setCancelTxt("取消");
            lbdlg.show();
        } else if (view == m_TvCitys) {
            goCityChoose();
        } else if (view == m_TvNextStep) {
            nextStep();
        } else if (view.getId() == R.id.tv_prestep) {
            preStep();
        } else if (view == m_TvSmsCode) {
            // The code request validates the verify-panel number, which nextStep prefilled from
            // the profile mobile.
            String mtel = m_EditVfMobile.getText().toString();
            if (Misc.isEmpty(mtel)) {
                showmsg("请输入手机号码");
                return;
            }

            if (!PageHelp.isMobilePhone(mtel)) {
                showmsg("请输入有效的手机号码");
                return;
            }

            // 开始发送请求
            new ProcessSendCode(this).execute();
        } else if (view == m_TvSubmit) {
            submitApply();
        }
    }

    /**
     * 进入城市选择界面
     */
    private void goCityChoose() {
        Intent gotoCitys = new Intent(this, CitySeletedActivity.class);

        // Joins the current codes with ';' so the picker can preselect them, for example {"a",
        // "b"} becomes "a;b"; with none selected it sends an empty string.
        StringBuilder sb = new StringBuilder();
        if (m_CitysCodes != null && m_CitysCodes.length > 0) {
            for (String code : m_CitysCodes) {
                if (sb.length() > 0)
                    sb.append(";");

                sb.append(code);
            }
        }

        gotoCitys.putExtra("citys", sb.toString());
        startActivityForResult(gotoCitys, RESCODE_CITY_SELECTED);
    }

    @Override
    public void onDialogItemClick(int dialogId, int dialogItemId) {
        // Item 0 of both dialogs is the camera and item 1 is the album; the camera path first
        // records which target it serves in m_PmRequesType.
        if (dialogId == DIALGO_ICON_SELECT) {
            if (dialogItemId == 0) {
                m_PmRequesType = PM_REQ_ICON_CAMP;
                // 动态申请相机权限
                if (!hasPermissions(new String[]{"android.permission.CAMERA"})) {
                    showCameraPermissionDialog();
                } else {
                    opCamera();
                }
            } else if (1 == dialogItemId) {
                ImageSelectorUtils.openPhoto(this, RESCODE_ICON_PIC_SELECT, true, 1);
            }
        } else if (dialogId == DIALGO_IDCARD_SELECT) {
            if (dialogItemId == 0) {
                m_PmRequesType = PM_REQ_IDCARD_CAMP;
                // 动态申请相机权限
                if (!hasPermissions(new String[]{"android.permission.CAMERA"})) {
                    showCameraPermissionDialog();
                } else {
                    opCamera();
                }
            } else if (1 == dialogItemId) {
                // Album picking for the ID photo first checks file permission with request code
                // 3002, and opens the picker only when that check returns true.
                if (PermissionPageUtils.isFilePermission(this, 3002)) {
                    ImageSelectorUtils.openPhoto(this, RESCODE_IDCARD_PIC_SELECT, true, 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Album avatar: takes the first selected path and starts a 1:1 crop to a new timestamped
        // path; the crop result returns under REQUREST_PHOTOZOOM.
        if (requestCode == RESCODE_ICON_PIC_SELECT && data != null) {
            ArrayList<String> imgsSelected = data.getStringArrayListExtra("select_result");
            m_IconSelectUri = imgsSelected.get(0);
            m_IconCutUri = ActivityHelper.getURIFromNow();
            ClipImageActivity.prepare().aspectX(1).aspectY(1).inputPath(m_IconSelectUri).outputPath(m_IconCutUri).startForResult(this, REQUREST_PHOTOZOOM);
        } else if (requestCode == RESCODE_ICON_CAM_SELECT) {
            // A cancelled capture returns here and leaves the previous avatar untouched.
            if (resultCode != RESULT_OK)
                return;

            m_IconCutUri = ActivityHelper.getURIFromNow();

            // The media-scanner broadcast adds the captured file to the device gallery; the path
            // is the one opCamera stored before launching the camera.
            Intent locationIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri locationUri = Uri.fromFile(new File(m_IconSelectUri));
            locationIntent.setData(locationUri);
            this.sendBroadcast(locationIntent);

            ClipImageActivity.prepare().aspectX(1).aspectY(1).inputPath(m_IconSelectUri).outputPath(m_IconCutUri).startForResult(this, REQUREST_PHOTOZOOM);
        } else if (requestCode == RESCODE_IDCARD_PIC_SELECT && data != null) {
            ArrayList<String> imgsSelected = data.getStringArrayListExtra("select_result");
            m_IdCardSelectUri = imgsSelected.get(0);

            // The disk cache is turned off so the preview is read from the chosen file itself.
            Glide.with(this).load(new File(m_IdCardSelectUri)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgIdcard);
            m_TvAddIdcard.setVisibility(View.GONE);
            m_ImgIdcard.setVisibility(View.VISIBLE);

            // 马上上传
            new ProcessUploadIdcard(this).execute();
        } else if (requestCode == RESCODE_IDCARD_CAM_SELECT) {
            if (resultCode != RESULT_OK)
                return;

            // m_FileImgSelected is the file opCamera passed as EXTRA_OUTPUT, so the camera has
            // already written the photo there.
            Glide.with(this).load(m_FileImgSelected).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgIdcard);

            Intent locationIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri locationUri = Uri.fromFile(new File(m_IdCardSelectUri));
            locationIntent.setData(locationUri);
            this.sendBroadcast(locationIntent);

            m_TvAddIdcard.setVisibility(View.GONE);
            m_ImgIdcard.setVisibility(View.VISIBLE);

            // 马上上传
            new ProcessUploadIdcard(this).execute();
        } else if (requestCode == RESCODE_CITY_SELECTED) {
            if (data != null) {
                // A result of "c1;c2" gives two codes; codes that getCity cannot match are left
                // out of the displayed names, which are joined with "、", but they stay in
                // m_CitysCodes.
                String strCitySeleted = data.getStringExtra("citys");
                m_CitysCodes = strCitySeleted.split(";");

                StringBuilder citys = new StringBuilder();
                for (String code : m_CitysCodes) {
                    GisMap cityTmp = getCity(code);
                    if (cityTmp != null) {
                        if (citys.length() > 0)
                            citys.append("、");

                        citys.append(cityTmp.name);
                    }
                }

                m_TvCitys.setText(citys.toString());
            }
        } else if (requestCode == REQUREST_PHOTOZOOM) {
            if (resultCode != RESULT_OK || data == null)
                return;

            // x, y, w, h and cw are the crop rectangle and crop width reported by the crop screen,
            // and each defaults to 0 when missing; ProcessUploadIcon sends them to the server
            // resize.
            Bitmap headBm = BitmapFactory.decodeFile(m_IconCutUri);
            m_ClipX = data.getFloatExtra("x", 0);
            m_ClipY = data.getFloatExtra("y", 0);
            m_ClipW = data.getFloatExtra("w", 0);
            m_ClipH = data.getFloatExtra("h", 0);
            m_CropWidth = data.getFloatExtra("cw", 0);
            m_UserIcon.setImageBitmap(headBm);
            // 启动上传并截取
            new ProcessUploadIcon(this).execute();
        }
    }

    /**
     * Linear search matching indexKeys case-insensitively; returns null when the list has not
     * loaded or no entry matches.
     */
    private GisMap getCity(String key) {
        if (m_CitySources == null)
            return null;

        for (GisMap map : m_CitySources) {
            if (map.indexKeys.equalsIgnoreCase(key))
                return map;
        }

        return null;
    }

    /**
     * 处理下一步
     */
    private void nextStep() {
        // Checks run in a fixed order and stop at the first failure, so the user sees one message
        // at a time, starting with the avatar upload.
        if (m_ResizeVo == null || Misc.isEmpty(m_ResizeVo.url)) {
            showmsg("请先上传个人头像");
            return;
        }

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

        // The price must reach at least 2; for example, 1.99 stops here while 2 or 2.00 passes.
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

        if (Misc.isEmpty(m_EditIdcard.getText().toString())) {
            showmsg("请输入您的真实身份证号码");
            return;
        }

        if (!PageHelp.verifyIdCard(m_EditIdcard.getText().toString())) {
            showmsg("请填写真实合法的身份证号码");
            return;
        }

        // The introduction must measure 100 to 200 by getHanziLength; the live counter below uses
        // a GBK byte estimate, which is a separate measure.
        int codeLength = (int) (getHanziLength(m_EditIntro.getText().toString()));  // 取汉字数量
        if (codeLength < 100) {
            showmsg("请填写100-200字的自我介绍");
            return;
        }
        if (codeLength > 200) {
            showmsg("自我介绍字数请控制在100-200字");
            return;
        }

        if (m_PicIdcard == null) {
            showmsg("请先上传个人身份证照");
            return;
        }

        // Copies the profile mobile into the verify field, then swaps panels, hiding the form and
        // showing the SMS step.
        m_EditVfMobile.setText(m_EditMobile.getText());
        findViewById(R.id.lv_verify).setVisibility(View.VISIBLE);
        findViewById(R.id.scroll_main).setVisibility(View.GONE);
    }

    /**
     * 恢复上一步操作
     */
    private void preStep() {
        // Shows the form again; the entered values stay in their views.
        findViewById(R.id.lv_verify).setVisibility(View.GONE);
        findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
    }

    /**
     * 提交申请
     */
    private void submitApply() {
        // Only checks that a code was typed; the server judges whether it is correct.
        if (Misc.isEmpty(m_EditSmsCode.getText().toString())) {
            showmsg("请输入收到的手机验证码");
            return;
        }
        new ProcessApplay(this).execute();
    }

    /**
     * Saves the send time, starts a new 90-second countdown and makes the button unclickable until
     * onFinish restores it.
     */
    private void startTiming() {
        long now = System.currentTimeMillis();
        m_Sp.edit().putLong(LAST_GET_TIME, now).commit();
        m_Mc = new MyCount(TIMING_COUNT, 1000);
        m_Mc.start();
        m_TvSmsCode.setClickable(false);
    }

    /**
     * 实现文本输入框多行文本安卓滑动的问题,把Android中ScrollView和EditText的滚动事件进行分解处理
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the introduction box has text to scroll, the parent ScrollView is told not to
        // steal the gesture, and that request is released on ACTION_UP; returning false lets the
        // EditText still handle the touch itself.
        if (v == m_EditIntro) {
            if (canVerticalScroll(m_EditIntro)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }

        return false;
    }

    /**
     * With content 600 and visible height 400, the difference is 200, and scrollY 0 gives 0 < 199,
     * which is true; with content shorter than the view, for example a difference of -100, scrollY
     * 0 gives false, so the parent keeps scrolling.
     */
    private boolean canVerticalScroll(EditText editText) {
        // 滚动的距离
        int scrolly = editText.getScrollY();
        // 控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        // 控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        // 控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0) {
            return false;
        }

        return (scrolly > 0) || (scrolly < scrollDifference - 1);
    }

    /**
     * Refreshes the n/200 counter under the introduction after every edit.
     */
    class EditChangedListener implements TextWatcher {

        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            this.temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // 按GBK字节数折算字数
                int number = m_EditIntro.getText().toString().getBytes("GBK").length / 2;
                // Chinese characters take 2 GBK bytes and ASCII takes 1, so 3 Chinese characters
                // plus 1 letter give 7 / 2 = 3; any count above 200 turns the counter red.
                m_TvInfoLimit.setText(number + "/200");
                if (number > 200) {
                    m_TvInfoLimit.setTextColor(getResources().getColor(R.color.reward_red));
                } else {
                    m_TvInfoLimit.setTextColor(getResources().getColor(R.color.col_second));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code RESCODE_CAM_REQUES reopens the camera. A grant result of 0 is
        // PackageManager.PERMISSION_GRANTED. Other codes go to the superclass.
        if (requestCode == RESCODE_CAM_REQUES) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                opCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 打开相机
     */
    public void opCamera() {
        // Each branch creates a timestamped JPEG in the app directory, asks the camera to write to
        // it, and keeps its path so that onActivityResult, which has no data for this flow, can
        // find the photo.
        if (m_PmRequesType == PM_REQ_IDCARD_CAMP) {
            // 打开相机
            m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(m_FileImgSelected);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            m_IdCardSelectUri = uri.getPath();
            startActivityForResult(intent, RESCODE_IDCARD_CAM_SELECT);
        } else if (m_PmRequesType == PM_REQ_ICON_CAMP) {
            // 打开相机
            m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(m_FileImgSelected);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            m_IconSelectUri = uri.getPath();
            startActivityForResult(intent, RESCODE_ICON_CAM_SELECT);
        }
    }

    @Override
    public Bitmap asyncImage(Object... data) {
        Bitmap bitmap = null;
        String surl = (String) data[0];
        URL imgUrl = null;

        try {
            String fileName = Misc.md5Hash(surl);
            bitmap = m_DataSource.getImageFactory().load(fileName);
            if (bitmap == null) {
                imgUrl = new URL(surl);
                m_DataSource.getImageFactory().save(fileName, imgUrl.openStream());
                bitmap = m_DataSource.getImageFactory().load(fileName);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onloaded(Bitmap result, Object... data) {
        ImageView imgView = (ImageView) data[1];
        if (result != null && imgView != null) {
            imgView.setImageBitmap(result);
        }
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.lv_verify).getVisibility() == View.VISIBLE) {
            preStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so its ticks stop touching views after the activity is gone.
        if (m_Mc != null) {
            m_Mc.cancel();
        }
        super.onDestroy();
    }

    /**
     * 验证码倒计时
     */
    private class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the button text and makes it clickable again when the 90 seconds run out.
            m_TvSmsCode.setText("发送验证码");
            m_TvSmsCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            m_Millis = millisUntilFinished / 1000;
            m_TvSmsCode.setText("已发送(" + m_Millis + "s)");
        }
    }

    /**
     * Loads the city list used to turn selected codes into names.
     */
    private class ProcessCityLoad extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        private List<GisMap> citys = null;

        public ProcessCityLoad(Activity ctx) {
            super(ctx, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uses the cached list first; if it is null or empty, reloads it once and reads it
            // again.
            citys = m_SystemService.getCitys();
            if (citys == null || citys.size() == 0) {
                m_SystemService.loadCityList();
                citys = m_SystemService.getCitys();
            }
            // A non-null but empty list still counts as success.
            return citys != null;
        }

        @Override
        protected void onSuccess() {
            m_CitySources = citys;
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * The mobile field is read when the task is constructed on the UI thread, so the number in the
     * profile field at the tap is the one sent.
     */
    class ProcessSendCode extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        private ApiStatus result = null;
        private String mobile = m_EditMobile.getText().toString();

        public ProcessSendCode(Activity ctx) {
            super(ctx, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            result = m_SystemService.sendSms(mobile, ElvaRenApi.SMS_TYPE_APPLY);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            // A reply that arrives but reports failure shows the same message as no reply at all;
            // the countdown starts only on success.
            if (result.isSuccess()) {
                showmsg("已发送");
                startTiming();
            } else
                showmsg("短信获取失败");
        }

        @Override
        protected void onFailure() {
            showmsg("短信获取失败");
        }
    }

    class ProcessApplay extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        ApiStatus result;
        AnswererParams aparams = new AnswererParams();

        /**
         * Every form value is gathered here on the UI thread before the background call, so edits
         * made during the request do not change it.
         */
        public ProcessApplay(Activity ctx) {
            super(ctx, "处理中...", true, true);

            aparams.realname = m_EditRealName.getText().toString();
            aparams.nickname = m_EditnickName.getText().toString();
            aparams.company = m_EditJob.getText().toString();
            aparams.job = m_EditJob.getText().toString();
            aparams.title = m_EditTitle.getText().toString();
            aparams.expert = m_EditExpert.getText().toString();
            aparams.earnings = m_EditPrice.getText().toString();

            // Hidden attributes: "company" when the job switch is off, "mobile" when the mobile
            // switch is off, and "introduction" in every case.
            List<String> NoDisplays = new ArrayList<>(3);
            if (m_SwitchJob.isOff())
                NoDisplays.add("company"); //不显示公司

            if (m_SwitchMobile.isOff())
                NoDisplays.add("mobile");

            NoDisplays.add("introduction");

            aparams.nodisplayattr = NoDisplays; //不显示：introduction
            aparams.introduction = m_EditIntro.getText().toString();
            aparams.mobile = m_EditMobile.getText().toString();
            aparams.id_card = m_EditIdcard.getText().toString();
            // m_ResizeVo, m_PicIdcard and m_CitysCodes are read directly here, so this task relies
            // on nextStep's checks having passed first.
            aparams.avatar = m_ResizeVo.url;
            aparams.idcard_url = m_PicIdcard.base_url;
            aparams.sms_code = m_EditSmsCode.getText().toString();

            List<String> citys = new ArrayList<>(m_CitysCodes.length);
            for (String code : m_CitysCodes) {
                citys.add(code);
            }

            aparams.city = citys;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // After a successful application the cached login user is refreshed in the background,
            // before the result reaches the UI.
            result = m_UserService.applyAnswerer(aparams);
            if (result != null && result.isSuccess()) {
                // 刷新当前用户信息
                m_SystemService.updateLoginUserInfo();
            }
            return result != null;
        }

        @Override
        protected void onSuccess() {
            // The success dialog's confirm button runs positiveClickListener; a server refusal
            // shows the server's statusMsg.
            if (result.isSuccess()) {
                AlertDialogSingle adgsingle = new AlertDialogSingle(ApplySolverActivity.this, "恭喜恭喜", "申请答主成功，我们将尽快审核并通过！");
                adgsingle.setOnPositiveClickListener(positiveClickListener);
                adgsingle.show();
            } else
                showmsg(result.statusMsg);
        }

        @Override
        protected void onFailure() {
            showmsg("申请失败，请稍后再试");
        }
    }

    /**
     * Uploads the chosen ID photo right after it is picked or captured.
     */
    class ProcessUploadIdcard extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        PicVo pic;

        public ProcessUploadIdcard(Activity ctx) {
            super(ctx, "上传中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // m_IdCardSelectUri is the album path or the camera path stored by opCamera.
            pic = m_SystemService.uploadImg(m_IdCardSelectUri, ElvaRenApi.IMG_UPDATE_IDCARD);
            return pic != null;
        }

        @Override
        protected void onSuccess() {
            m_PicIdcard = pic;
            showmsg("上传成功");
        }

        @Override
        protected void onFailure() {
            showmsg("证件上传失败");
        }
    }

    /**
     * Two calls run in sequence: the original photo is uploaded first, and then the server is
     * asked to crop and resize that upload.
     */
    class ProcessUploadIcon extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
        PicVo pic;
        RsPicVo rsPicVo;

        public ProcessUploadIcon(Activity ctx) {
            super(ctx, "上传中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The uncropped file from m_IconSelectUri is uploaded; the crop is applied on the
            // server from the stored rectangle and the upload's base_url.
            pic = m_SystemService.uploadImg(m_IconSelectUri, ElvaRenApi.IMG_UPDATE_AVATAR);
            if (pic != null) {
                m_PicIcon = pic;
                ImgCropData imgData = new ImgCropData();
                // The float crop values are cut to int, so 12.9 becomes 12.
                imgData.x = (int) m_ClipX;
                imgData.y = (int) m_ClipY;
                imgData.width = (int) m_ClipW;
                imgData.height = (int) m_ClipH;
                imgData.cropWidth = (int) m_CropWidth;
                rsPicVo = m_SystemService.resizeImage(imgData, pic.base_url);
            }
            // Reports false when either the upload or the resize returned nothing.
            return rsPicVo != null;
        }

        @Override
        protected void onSuccess() {
            // The resized avatar is kept only when it has a url and a successful status; otherwise
            // m_ResizeVo keeps its previous value and nextStep still blocks if none was set.
            if (!Misc.isEmpty(rsPicVo.url) && rsPicVo.status.isSuccess()) {
                m_ResizeVo = rsPicVo;
                showmsg("头像上传成功");
            } else
                showmsg("头像上传失败");
        }

        @Override
        protected void onFailure() {
            showmsg("头像上传失败");
        }
    }
}
