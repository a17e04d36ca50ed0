/*
 * Runs the screen for posting a paid question to one answerer, identified by the "solvertoken"
 * intent extra, and then paying for it. onCreate starts ProcessSolverDetail, which stores the
 * answerer in m_Solver and fills in the price and the submit button. Submitting checks the text,
 * uploads any selected images (ProcessUploadImgs) into m_PicVos, then posts the question
 * (ProcessAskQues), which stores the order in m_AskResult and opens the pay dialog. Each payment
 * route fetches its config by m_AskResult.order_id. When the server reports an unbound mobile, an
 * SMS bind overlay appears, and a successful bind runs submitQues again.
 */
package com.elvaren.fanggo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.askahouse.PayDialog;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.alipay.PayResult;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AddQuesResult;
import com.elvaren.fanggo.model.ask.vo.AliPayConfig;
import com.elvaren.fanggo.model.ask.vo.QuesAParams;
import com.elvaren.fanggo.model.ask.vo.WxPayConfig;
import com.elvaren.fanggo.model.system.vo.PicVo;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 发在线问题，规则：
 1：图片最多4张
 2：文字最多340个
 */
public class AskOnlineActivity extends FragmentBaseActivity implements View.OnClickListener, ListButtonDialog.OnDialogItemClick
        , PayDialog.OnPayItemClickListener, View.OnTouchListener {

    // 选择图片后返回
    private int RESCODE_PIC_SELECT = 1001;

    // 拍照后返回
    private int REQUREST_FROM_CAMEAR = 1002;
    // 选择图片呼出Dialgo
    private int DIALGO_PIC_SELECT = 10001;
    // 支付相关 Id
    private int DIALGO_PAY = 10002;

    /**
     * Declared but not read anywhere in this class; the Alipay handler below switches on the
     * literal 1.
     */
    private static final int RQF_PAY = 0x01;

    TextView m_BtnTxtRule;

    ClearEditText m_QuesEdit;
    TextView m_TxtInputLimit;

    TextView m_BtnSubmit;

    // 放第一张图的Layout
    View m_LvImgOne;
    // 放第二张图的Layout
    View m_LvImgTwo;
    // 放第三张图的Layout
    View m_LvImgThree;
    // 放第四张图的Layout
    View m_LvImgFour;

    // 删除第一张图片
    View m_DelImgOne;
    // 删除第二张图片
    View m_DelImgTwo;
    // 删除第三张图片
    View m_DelImgThree;
    // 删除第四张图片
    View m_DelImgFour;

    // 图片1
    ImageView m_ImgOne;
    // 图片2
    ImageView m_ImgTwo;
    // 图片3
    ImageView m_ImgThree;
    // 图片4
    ImageView m_ImgFour;

    // 点击add后显示出来
    ImageView m_BtnAddPic;

    /**
     * Shows the answerer's price and discount, written by updatePageView once the answerer detail
     * has loaded.
     */
    TextView m_TvPrice;

    // 选择的图片集合
    ArrayList<String> m_ImgsSelected = new ArrayList<String>(4);

    // 问题服务
    AskService m_AskService;

    private LayoutInflater m_Inflater;
    /**
     * Camera output file created in opCamera; onActivityResult reads it back when the camera
     * returns RESULT_OK.
     */
    File m_FileImgSelected;
    private String m_ImageSelectUri;

    // 图片上传后返回的内容
    List<PicVo> m_PicVos;

    /**
     * Answerer loaded by ProcessSolverDetail; checkSubmitCondition, updatePageView and
     * showPayDialog dereference it, so they depend on that load having finished.
     */
    AnswererInfo m_Solver;

    String m_SolverToken;
    String m_RelateQues;
    /**
     * Set only by a successful ProcessAskQues; its order_id drives every payment task and its
     * available_balance feeds the pay dialog.
     */
    AddQuesResult m_AskResult; // 返回内容

    // 支付宝相关
    AliPayConfig m_AliCofig; // 返回内容

    WxPayConfig m_WxConfig; //返回内容

    // 整个绑定图层
    View m_BindPopView;

    // 点击关闭绑定
    ImageView m_ImgCloseBind;
    TextView m_TvBindMobile;
    TextView m_TvSmsCode;
    ClearEditText m_EditVfMobile;
    ClearEditText m_EditSmsCode;
    /**
     * Preferences file "share_value", where startTiming records when an SMS code was last
     * requested.
     */
    protected SharedPreferences m_Sp;

    PayDialog m_PayDialog;

    /**
     * 微信支付
     */
    private IWXAPI m_WxApi;

    /**
     * Preference key under which startTiming stores the SMS request time in milliseconds.
     */
    private static final String LAST_GET_TIME = "last_get_time";
    /**
     * 倒计时90秒，一次1秒
     */
    private static final long TIMING_COUNT = 90 * 1000;
    /**
     * Active SMS countdown; onDestroy cancels it so no tick writes to the views after the activity
     * is gone.
     */
    private MyCount m_Mc;
    /**
     * Seconds left on the countdown, rounded down, as last shown on the send-code button.
     */
    private long m_Millis = 0;

    /**
     * The layout must be set before initPageWidget looks up views. A missing solver token ends the
     * activity before any network call or WeChat registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_ask_online);
        m_Sp = getSharedPreferences("share_value", Context.MODE_PRIVATE);
        m_AskService = m_DataSource.getService(AskService.class);
        initHead();
        initPageWidget();
        m_SolverToken = getIntent().getStringExtra("solvertoken");
        m_RelateQues = getIntent().getStringExtra("relate_id");
        if (Misc.isEmpty(m_SolverToken)) {
            showmsg("缺少id");
            finish();
            return;
        }
        // Loads the answerer in the background; the price and the submit button state stay unset
        // until it finishes.
        new ProcessSolverDetail(this).execute();

        // 微信
        m_WxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // Registers the app id with WeChat so that wxPay can later send a PayReq through m_WxApi.
        m_WxApi.registerApp("YOUR_WX_APP_ID");
    }

    protected void initHead() {
        initHeader("在线提问", true);
    }

    /**
     * Looks up every view and attaches this activity as click listener. This includes the bind
     * overlay, which stays hidden until showMobileBindView.
     */
    private void initPageWidget() {
        m_Inflater = this.getLayoutInflater();

        // 发问规则按钮
        m_BtnTxtRule = (TextView) findViewById(R.id.tv_btn_rule);
        m_BtnTxtRule.setOnClickListener(this);

        // 发问内容
        m_QuesEdit = (ClearEditText) findViewById(R.id.txt_ques_content);

        // 字数提醒
        m_TxtInputLimit = (TextView) findViewById(R.id.tv_input_limit);

        // 添加图片
        m_BtnAddPic = (ImageView) findViewById(R.id.img_add_pic);
        m_BtnAddPic.setOnClickListener(this);

        m_TvPrice = (TextView) findViewById(R.id.tv_price);

        // 提交按钮
        m_BtnSubmit = (TextView) findViewById(R.id.tv_ask_submit);
        m_BtnSubmit.setOnClickListener(this);

        // 放第一张图的Layout
        m_LvImgOne = findViewById(R.id.img_select_one);
        m_LvImgOne.setOnClickListener(this);
        // 放第二张图的Layout
        m_LvImgTwo = findViewById(R.id.img_select_two);
        m_LvImgTwo.setOnClickListener(this);
        // 放第三张图的Layout
        m_LvImgThree = findViewById(R.id.img_select_three);
        m_LvImgThree.setOnClickListener(this);
        // 放第四张图的Layout
        m_LvImgFour = findViewById(R.id.img_select_four);
        m_LvImgFour.setOnClickListener(this);

        // 图片1
        m_ImgOne = (ImageView) findViewById(R.id.img_one);
        // 图片2
        m_ImgTwo = (ImageView) findViewById(R.id.img_two);
        // 图片3
        m_ImgThree = (ImageView) findViewById(R.id.img_three);
        // 图片4
        m_ImgFour = (ImageView) findViewById(R.id.img_four);

        // 删除第一张图片
        m_DelImgOne = findViewById(R.id.img_del_one);
        m_DelImgOne.setOnClickListener(this);
        // 删除第二张图片
        m_DelImgTwo = findViewById(R.id.img_del_two);
        m_DelImgTwo.setOnClickListener(this);
        // 删除第三张图片
        m_DelImgThree = findViewById(R.id.img_del_three);
        m_DelImgThree.setOnClickListener(this);
        // 删除第四张图片
        m_DelImgFour = findViewById(R.id.img_del_four);
        m_DelImgFour.setOnClickListener(this);

        // 监听输入框
        m_QuesEdit.addTextChangedListener(new EditChangedListener());

        // 输入框内容可滚动时，不让父控件拦截滑动
        m_QuesEdit.setOnTouchListener(this);

        m_EditSmsCode = (ClearEditText) findViewById(R.id.edt_code);
        m_EditVfMobile = (ClearEditText) findViewById(R.id.edt_vfmobile);
        m_TvSmsCode = (TextView) findViewById(R.id.btn_send_code);
        m_TvSmsCode.setOnClickListener(this);
        m_TvBindMobile = (TextView) findViewById(R.id.tv_bind_mobile);
        m_TvBindMobile.setOnClickListener(this);
        m_BindPopView = findViewById(R.id.lv_bind);
        m_ImgCloseBind = (ImageView) findViewById(R.id.img_cancel);
        m_ImgCloseBind.setOnClickListener(this);
    }

    /**
     * Empty and not called anywhere in this class.
     */
    public void initData() {
    }

    /**
     * Branches on the clicked view. All four image slots open the same gallery selector (at most
     * 4, seeded with the current list). The four delete buttons map to list indexes 0 to 3.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_add_pic) {
            ListButtonDialog dialog = new ListButtonDialog(this, DIALGO_PIC_SELECT);
            dialog.setOnDialogItemClickListener(this);
            dialog.addButton("拍照");
            dialog.addButton("相册");
            dialog.setCancelTxt("取消");
            dialog.show();
        } else if (v.getId() == R.id.tv_btn_rule) {
            goWebPage(ElvaRenApi.FANGGO_WENTI_XUZHI_URL);
        } else if (v == m_LvImgOne) {
            // Tapping any visible image slot reopens the selector rather than previewing that
            // image; the result replaces the whole list in onActivityResult.
            ImageSelectorUtils.openPhoto(this, RESCODE_PIC_SELECT, false, 4, m_ImgsSelected);
        } else if (v == m_LvImgTwo) {
            ImageSelectorUtils.openPhoto(this, RESCODE_PIC_SELECT, false, 4, m_ImgsSelected);
        } else if (v == m_LvImgThree) {
            ImageSelectorUtils.openPhoto(this, RESCODE_PIC_SELECT, false, 4, m_ImgsSelected);
        } else if (v == m_LvImgFour) {
            ImageSelectorUtils.openPhoto(this, RESCODE_PIC_SELECT, false, 4, m_ImgsSelected);
        } else if (v == m_DelImgOne) {
            onImgDel(0);
        } else if (v == m_DelImgTwo) {
            onImgDel(1);
        } else if (v == m_DelImgThree) {
            onImgDel(2);
        } else if (v == m_DelImgFour) {
            onImgDel(3);
        } else if (v == m_BtnSubmit) {
            // Validation must pass before anything is uploaded or posted.
            if (checkSubmitCondition()) {
                submitQues();
            }
        } else if (v == m_TvSmsCode) {
            String mobile = m_EditVfMobile.getText().toString();
            if (Misc.isEmpty(mobile)) {
                showmsg("请输入手机号码");
                return;
            }
            if (!PageHelp.isMobilePhone(mobile)) {
                showmsg("请输入有效的手机号码");
                return;
            }
            // The code request only goes out for a number that passed both checks; ProcessSendCode
            // reads the field again when it is constructed.
            new ProcessSendCode(this).execute();
        } else if (v == m_ImgCloseBind) {
            closeMobileBindView();
        } else if (v == m_TvBindMobile) {
            String mobile = m_EditVfMobile.getText().toString();
            if (Misc.isEmpty(mobile)) {
                showmsg("请输入手机号码");
                return;
            }
            if (!PageHelp.isMobilePhone(mobile)) {
                showmsg("请输入有效的手机号码");
                return;
            }
            String code = m_EditSmsCode.getText().toString();
            if (Misc.isEmpty(code)) {
                showmsg("请输入收到的手机验证码");
                return;
            }
            // Only starts when the mobile number and code fields are both filled and the number
            // looks valid; the task copies both values at construction.
            new ProcessBindMobile(this).execute();
        }
    }

    /**
     * Builds a new list that skips delPos instead of removing in place, so later images shift down
     * one slot. For example, deleting index 1 from [a,b,c] leaves [a,c], and slots one and two are
     * redrawn. An index past the end removes nothing.
     */
    private void onImgDel(int delPos) {
        ArrayList<String> tmp = new ArrayList<>();
        for (int i = 0; i < m_ImgsSelected.size(); i++) {
            if (i != delPos) {
                tmp.add(m_ImgsSelected.get(i));
            }
        }
        m_ImgsSelected = tmp;
        flushPicViews();
    }

    /**
     * Opens the in-app web page with the given URL and an empty "params" extra.
     */
    private void goWebPage(String webUrl) {
        Intent intent = new Intent(this, AskahouseWebActivity.class);
        intent.putExtra("webUrl", webUrl);
        intent.putExtra("params", "");
        startActivity(intent);
    }

    /**
     * Handles two sources. Gallery results replace the selection with the "select_result" list and
     * keep the old list if the extra is absent. Camera results append the photo path only on
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_PIC_SELECT && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null) {
                m_ImgsSelected = result;
            }
            flushPicViews();
        } else if (requestCode == REQUREST_FROM_CAMEAR) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Uri imgUri = Uri.fromFile(m_FileImgSelected);
            // The camera path is added without a size check; the add button that leads here is
            // hidden once flushPicViews sees four images.
            m_ImgsSelected.add(imgUri.getPath());

            // 通知媒体库扫描新拍的照片
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(imgUri);
            // Broadcasts a media-scanner request for the new file so other apps can find the
            // photo.
            sendBroadcast(intent);
            flushPicViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code RESCODE_CAM_REQUES is handled here. It opens the camera once the first permission is
        // granted, and a denial does nothing. Other codes go to the base class.
        if (requestCode == RESCODE_CAM_REQUES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                opCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Names the photo after the current time in milliseconds, e.g. 1700000000000.jpg, inside the
     * app's second path. The file is kept in m_FileImgSelected so the result handler can find it.
     */
    public void opCamera() {
        this.m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imgUri = Uri.fromFile(m_FileImgSelected);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        m_ImageSelectUri = imgUri.getPath();
        startActivityForResult(intent, REQUREST_FROM_CAMEAR);
    }

    @Override
    public void onDialogItemClick(int dialogId, int buttonIndex) {
        if (dialogId == DIALGO_PIC_SELECT) {
            if (buttonIndex == 0) { // 拍照
                if (!hasPermissions(new String[]{Manifest.permission.CAMERA})) {
                    showCameraPermissionDialog();
                    return;
                }
                opCamera();
            } else if (1 == buttonIndex) { // 相册
                ImageSelectorUtils.openPhoto(this, RESCODE_PIC_SELECT, false, 4, m_ImgsSelected);
            }
        }

    }

    /**
     * 如果有图片，就处理先处理图片，然后发表。如果没有图片，直接发表
     */
    private void submitQues() {
        // Images must be uploaded first so that ProcessAskQues can send their server paths. With
        // none, m_PicVos is cleared so a list from an earlier attempt is not sent again.
        if (m_ImgsSelected != null && m_ImgsSelected.size() > 0) {
            new ProcessUploadImgs(this).execute();
        } else {
            m_PicVos = null;
            new ProcessAskQues(this).execute();
        }
    }

    @Override
    public void onPayItemClick(View v, PayDialog dialog) {
        if (v.getId() == R.id.btn_pay_wechat) {
            new ProcessWechatPay(this).execute();
        } else if (v.getId() == R.id.btn_pay_alipay) {
            new ProcessAliPay(this).execute();
        } else if (v.getId() == R.id.btn_pay_balance) {
            new ProcessBalancePay(this).execute();
        }
    }

    /**
     * 初始化价格
     */
    public void updatePageView() {
        // Discount appears only when it is above zero and is divided by 10.0 before formatting, so
        // 85 becomes 8.5 and is shown as a 折 suffix after the price.
        String show = "￥" + m_Solver.ask_price;
        if (m_Solver.discount > 0) {
            show += "(" + PageHelp.formatFee(Double.valueOf(m_Solver.discount / 10.0)) + "折)";
        }
        m_TvPrice.setText(show);

        // Status 2 swaps the submit button to a frozen message with a grey style;
        // checkSubmitCondition blocks submission for the same status.
        if (2 == m_Solver.account_status) {
            m_BtnSubmit.setText("冻结中，暂时无法向该答主提问");
            m_BtnSubmit.setBackground(getResources().getDrawable(R.drawable.style_bg_border_gray));
        } else {
            m_BtnSubmit.setText("提交");
            m_BtnSubmit.setBackground(getResources().getDrawable(R.drawable.fg_style_btn_maincolor));
        }
    }

    /**
     * 显示选择的设置
     */
    private void flushPicViews() {
        // Hides all four slots first so that a shorter list, after a delete, leaves no stale slot
        // showing.
        m_LvImgOne.setVisibility(View.GONE);
        m_LvImgThree.setVisibility(View.GONE);
        m_LvImgTwo.setVisibility(View.GONE);
        m_LvImgFour.setVisibility(View.GONE);

        if (m_ImgsSelected == null || m_ImgsSelected.size() == 0) {
            m_BtnAddPic.setVisibility(View.VISIBLE);
            return;
        }

        // Three or fewer images keep the add button visible; the branch for a fourth image below
        // hides it.
        if (m_ImgsSelected.size() < 4) { // 一共4张，如果没4张以内，要添加按钮
            m_BtnAddPic.setVisibility(View.VISIBLE);
        }

        if (m_ImgsSelected.size() > 0) {
            // Disk caching is turned off, so a new photo written to a path Glide has already
            // loaded is not served from cache.
            Glide.with(this).load(new File(m_ImgsSelected.get(0)))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(m_ImgOne);
            m_LvImgOne.setVisibility(View.VISIBLE);
        }
        if (m_ImgsSelected.size() > 1) {
            Glide.with(this).load(new File(m_ImgsSelected.get(1)))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(m_ImgTwo);
            m_LvImgTwo.setVisibility(View.VISIBLE);
        }
        if (m_ImgsSelected.size() > 2) {
            Glide.with(this).load(new File(m_ImgsSelected.get(2)))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(m_ImgThree);
            m_LvImgThree.setVisibility(View.VISIBLE);
        }
        if (m_ImgsSelected.size() > 3) {
            Glide.with(this).load(new File(m_ImgsSelected.get(3)))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(m_ImgFour);
            m_LvImgFour.setVisibility(View.VISIBLE);
            m_BtnAddPic.setVisibility(View.GONE);
        }
    }

    /**
     * Content URIs, which have an authority, are resolved through the media store to their DATA
     * file path. A null cursor returns the URI unchanged. URIs without an authority are returned
     * as parsed.
     */
    public Uri fixImgUri(String fileUriText) {
        Uri imgUri = Uri.parse(fileUriText);
        if (!TextUtils.isEmpty(imgUri.getAuthority())) {
            Cursor cursor = getContentResolver().query(imgUri, new String[]{
                            MediaStore.Images.Media.DATA}, null, null,
                    null);
            if (null == cursor) {
                return imgUri;
            }
            // Reads the first row without checking that one exists, so it relies on the query
            // returning at least one row.
            cursor.moveToFirst();
            String realPath = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
            imgUri = Uri.parse(realPath);
        }
        return imgUri;
    }

    private void showPayDialog() {
        // Dismisses any earlier dialog so that a repeated submit does not stack pay dialogs.
        if (m_PayDialog != null) {
            m_PayDialog.dismiss();
            m_PayDialog = null;
        }
        m_PayDialog = new PayDialog(this, DIALGO_PAY);
        // Shows the answerer's price next to the balance the server returned with the new order.
        m_PayDialog.setPayInfo(m_Solver.ask_price, m_AskResult.available_balance);
        m_PayDialog.setOnPayItemClickListener(this);
        m_PayDialog.show();
    }

    /**
     * Tracks whether the WeChat result receiver is registered, so wxPay registers it once and
     * onDestroy unregisters it only if needed.
     */
    boolean hasRegist = false;

    // 接收微信支付的返回结果
    BroadcastReceiver m_PayResultReciver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showmsg("提问成功");
            finish();
        }
    };

    /**
     * 微信支付
     *
     * @param config
     */
    private void wxPay(final WxPayConfig config) {
        // The receiver is registered before the request goes out, so a result broadcast that
        // arrives while WeChat is open can still be received.
        if (!hasRegist) {
            IntentFilter payResultFilter = new IntentFilter("wx_pay_result");
            // From API 33 the receiver must state whether it is exported; not exported means only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(m_PayResultReciver, payResultFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(m_PayResultReciver, payResultFilter);
            }
            hasRegist = true;
        }
        PayReq req = new PayReq();
        req.appId = config.appId;
        req.partnerId = config.partnerid;
        req.prepayId = config.prepayid;
        req.nonceStr = config.nonceStr;
        req.timeStamp = config.timeStamp;
        req.packageValue = config.wxpackage;
        req.sign = config.paySign;
        // sendReq returning false means WeChat could not be launched; no result broadcast follows
        // in that case.
        if (!m_WxApi.sendReq(req)) {
            showmsg("调起微信失败");
        }
    }

    /**
     * 支付宝接口，同步的结果
     */
    private Handler m_AlipayHandle = new Handler() {
        public void handleMessage(Message msg) {
            // A null result is handled like success and closes the page.
            if (msg.obj == null) {
                showmsg("提问成功");
                finish();
                return;
            }
            String result = (String) msg.obj;
            PayResult payResult = new PayResult(result);
            // Only what == 1, the value aliPay sends, is handled. Success finishes the page; the
            // other states show a dialog and keep the page open so the user can retry.
            switch (msg.what) {
                case 1:
                    if (payResult.isPaySuccess()) {
                        showmsg("提问成功");
                        finish();
                    } else if (payResult.isCancel()) {
                        showdialog("你已取消了本次支付~！");
                    } else if (payResult.isFail()) {
                        showdialog("支付失败");
                    } else if (payResult.isHanding()) {
                        showdialog("正在处理中");
                    } else if (payResult.isNetError()) {
                        showdialog("网络连接出错");
                    } else {
                        showdialog("支付失败，支付宝支付系统异常");
                    }
                    break;
            }
        }
    };

    /**
     * 支付宝支付
     *
     * @param config
     */
    private void aliPay(final AliPayConfig config) {
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a separate thread and hands
        // its result string to m_AlipayHandle.
        Thread payThread = new Thread() {

            public void run() {
                PayTask payTask = new PayTask(AskOnlineActivity.this);
                String result = payTask.pay(config.order_string, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                m_AlipayHandle.sendMessage(msg);
            }
        };
        payThread.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While the question box can scroll, the parent is told not to intercept, so a drag
        // scrolls the text rather than the page. ACTION_UP gives control back.
        if (v == m_QuesEdit && canVerticalScroll(m_QuesEdit)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false lets the EditText still handle the touch itself, for cursor placement
        // and its own scrolling.
        return false;
    }

    // TextView 滑动
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // Equal content and visible heights mean nothing can scroll.
        if (scrollDifference == 0) {
            return false;
        }
        // Example: layout height 600, view height 400 with 20 padding top and bottom gives 600 -
        // 360 = 240. At scrollY 0, 0 < 239 holds, so the box can scroll. If the content is
        // shorter, the difference is negative and scrollY 0 fails both tests.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks that would otherwise write to the send-code button
        // after destroy.
        super.onDestroy();
        if (m_Mc != null) {
            m_Mc.cancel();
        }
        if (hasRegist && m_PayResultReciver != null) {
            unregisterReceiver(m_PayResultReciver);
            hasRegist = false;
        }
    }

    /**
     * 输入框内容变化 监听
     */
    class EditChangedListener implements TextWatcher {
        /**
         * temp, editStart and editEnd are only written by this listener, never read.
         */
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Counts GBK bytes halved, so a Chinese character (2 bytes) counts as 1 and an
                // ASCII character (1 byte) as half. For example, "你好ab" is 6 bytes, giving 3. A
                // single ASCII letter counts as 0 by integer division.
                int currentLen = (m_QuesEdit.getText().toString().getBytes("GBK").length) / 2;
                m_TxtInputLimit.setText(currentLen + "/340");
                // Above 340 the counter turns red, but typing is not blocked; checkSubmitCondition
                // rejects the text on submit.
                if (currentLen > 340) {
                    m_TxtInputLimit.setTextColor(getResources().getColor(R.color.reward_red));
                } else {
                    m_TxtInputLimit.setTextColor(getResources().getColor(R.color.col_second));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * 余额支付
     */
    class ProcessBalancePay extends AbstractAsyncTask<String, Boolean> {

        /**
         * Server status of the balance payment; null after doInBackground means the call itself
         * failed.
         */
        ApiStatus result;

        public ProcessBalancePay(Activity activity) {
            super(activity, "支付中...", true, true);
        }

        protected Boolean doInBackground(String... params) {
            // Pays the order created by ProcessAskQues from the user's balance.
            result = m_AskService.payBalance(m_AskResult.order_id);
            return result != null;
        }

        protected void onSuccess() {
            // A reply that arrives but is not a success shows the server's message and keeps the
            // page open for another payment choice.
            if (result.isSuccess()) {
                showmsg("提问成功");
                finish();
            } else {
                showmsg(result.statusMsg);
            }
        }

        protected void onFailure() {
            AskOnlineActivity.this.showmsg("余额支付失败");
        }
    }

    /**
     * 支付宝支付
     */
    class ProcessAliPay extends AbstractAsyncTask<String, Boolean> {

        AliPayConfig aliConfig;

        public ProcessAliPay(Activity activity) {
            super(activity, "提交中...", true, true);
        }

        protected Boolean doInBackground(String... params) {
            // Fetches the signed order string for this order; a null config reports failure.
            aliConfig = m_AskService.getAliPayConfig(m_AskResult.order_id);
            return aliConfig != null;
        }

        protected void onSuccess() {
            // Kept in m_AliCofig before aliPay starts its background thread with it.
            m_AliCofig = aliConfig;
            AskOnlineActivity.this.aliPay(m_AliCofig);
        }

        protected void onFailure() {
            AskOnlineActivity.this.showmsg("支付宝支付参数获取失败");
        }
    }

    /**
     * 微信支付
     */
    class ProcessWechatPay extends AbstractAsyncTask<String, Boolean> {

        WxPayConfig wxConfig;

        public ProcessWechatPay(Activity activity) {
            super(activity, "提交中...", true, true);
        }

        protected Boolean doInBackground(String... params) {
            // Fetches the WeChat prepay fields for this order; wxPay copies them into a PayReq.
            wxConfig = m_AskService.getWxPayConfig(m_AskResult.order_id);
            return wxConfig != null;
        }

        protected void onSuccess() {
            m_WxConfig = wxConfig;
            AskOnlineActivity.this.wxPay(m_WxConfig);
        }

        protected void onFailure() {
            AskOnlineActivity.this.showmsg("微信支付参数获取失败");
        }
    }

    // 开始提问
    class ProcessAskQues extends AbstractAsyncTask<String, Boolean> {

        /**
         * Server reply for the post; copied to m_AskResult only in onSuccess.
         */
        AddQuesResult askResult;
        QuesAParams aParams = new QuesAParams();

        /**
         * All request fields are copied here on the UI thread when the task is built, so text
         * edited after this does not reach the request.
         */
        public ProcessAskQues(Activity activity) {
            super(activity, "提交中...", true, true);
            aParams.citycode = m_SystemService.getCurrCity().indexKeys;
            aParams.content = m_QuesEdit.getText().toString();
            aParams.user_token = m_SolverToken;
            aParams.relateQid = m_RelateQues;
            // A null m_PicVos, set by submitQues when there are no images, leaves picList unset.
            // Otherwise picList holds the uploaded paths in selection order.
            if (m_PicVos != null) {
                aParams.picList = new String[m_PicVos.size()];
                PicVo vo;
                for (int i = 0; i < m_PicVos.size(); i++) {
                    vo = m_PicVos.get(i);
                    aParams.picList[i] = vo.pic;
                }
            }
        }

        protected Boolean doInBackground(String... params) {
            // Clears the previous order first, so a failed post leaves no stale order id for the
            // payment tasks.
            m_AskResult = null;
            askResult = m_AskService.askOnlineQues(aParams);
            return askResult != null;
        }

        protected void onSuccess() {
            m_AskResult = askResult;
            // Success leads to payment. The unbound-mobile status code opens the bind overlay
            // instead. Any other status shows the server's message.
            if (m_AskResult.isSucc()) {
                AskOnlineActivity.this.showPayDialog();
                return;
            }
            if (m_AskResult.status.isStatus(ElvaRenApi.API_STATE_MOBILE_UNBIND.statusCode)) {
                AskOnlineActivity.this.showMobileBindView();
                return;
            }
            AskOnlineActivity.this.showmsg(m_AskResult.status.statusMsg);
        }

        protected void onFailure() {
            AskOnlineActivity.this.showmsg("提问失败");
        }
    }

    /**
     * 处理图片上传
     */
    class ProcessUploadImgs extends AbstractAsyncTask<String, Boolean> {

        public ProcessUploadImgs(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Rebuilds m_PicVos for each submit, so a retry after a bind uploads every image
            // again.
            m_PicVos = new ArrayList<>(m_ImgsSelected.size());
            PicVo tempVo;
            // Uploads one at a time in list order. The first null result returns false and leaves
            // m_PicVos only partly filled.
            for (String img : m_ImgsSelected) { // 逐张上传图片，有一张失败就返回失败
                // Uses the upload type constant IMG_UPDATE_IDCARD for every question image.
                tempVo = m_SystemService.uploadImg(img, ElvaRenApi.IMG_UPDATE_IDCARD);
                if (tempVo == null) {
                    return false;
                }
                m_PicVos.add(tempVo);
            }
            // Returns true only when every selected image produced an uploaded entry.
            return m_PicVos.size() == m_ImgsSelected.size();
        }

        @Override
        protected void onSuccess() { // 上传成功了，提问，然后支付
            // Posting runs only after all uploads succeed, so picList always matches the current
            // selection.
            new ProcessAskQues(AskOnlineActivity.this).execute();
        }

        @Override
        protected void onFailure() {
            showmsg("图片上传失败");
        }
    }


    /**
     * 整个这段业务，属于，提交问题后手机没绑定，或者没有手机验证码，然后就绑定。
     */
    class ProcessBindMobile extends AbstractAsyncTask<String, Boolean> {

        /**
         * Both field initializers read the inputs when the task is constructed, right after
         * onClick has validated them.
         */
        String mobile = m_EditVfMobile.getText().toString();
        String smsCode = m_EditSmsCode.getText().toString();
        private ApiStatus result = null;

        public ProcessBindMobile(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            result = m_DataSource.getService(UserService.class).bindMobile(mobile, smsCode);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            // After a successful bind the overlay closes and the whole submit runs again, so image
            // uploads and the post repeat. Failure shows the server message with its status code.
            if (result.isSuccess()) {
                showmsg("绑定成功");
                closeMobileBindView();
                submitQues();
                return;
            }
            showmsg(result.statusMsg + "[" + result.statusCode + "]");
        }

        @Override
        protected void onFailure() {
            showmsg("绑定失败");
        }

    }

    class ProcessSendCode extends AbstractAsyncTask<String, Boolean> {

        /**
         * Captured at construction, right after onClick has checked that the number is valid.
         */
        private String mobile = m_EditVfMobile.getText().toString();
        private ApiStatus result = null;

        public ProcessSendCode(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            result = m_SystemService.sendSms(mobile, ElvaRenApi.SMS_TYPE_BIND_MOBILE);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            // The countdown starts only after the server confirms the SMS; a failure leaves the
            // send button clickable.
            if (result.isSuccess()) {
                showmsg("已发送");
                startTiming();
                return;
            }
            showmsg("短信获取失败");
        }

        @Override
        protected void onFailure() {
            showmsg("短信获取失败");
        }

    }

    /**
     * Shows the bind overlay and opens the keyboard on the mobile field so the number can be typed
     * at once.
     */
    public void showMobileBindView() {
        m_BindPopView.setVisibility(View.VISIBLE);
        KeyboardHelper.openKeybord(m_EditVfMobile, this);
        m_EditVfMobile.requestFocus();
    }

    /**
     * Closes the keyboard for both overlay fields before hiding the overlay, so no keyboard is
     * left over the form.
     */
    public void closeMobileBindView() {
        KeyboardHelper.closeKeybord(m_EditVfMobile, this);
        KeyboardHelper.closeKeybord(m_EditSmsCode, this);
        m_BindPopView.setVisibility(View.GONE);
    }

    /*验证码*/

    private void startTiming() {
        // commit writes the request time synchronously under LAST_GET_TIME before the countdown
        // starts.
        m_Sp.edit().putLong(LAST_GET_TIME, System.currentTimeMillis()).commit();
        // Counts down 90 000 ms in 1000 ms steps; the button stays unclickable until onFinish.
        m_Mc = new MyCount(TIMING_COUNT, 1000);
        m_Mc.start();
        m_TvSmsCode.setClickable(false);
    }

    private class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 89 500 ms left shows as 89s.
            m_Millis = millisUntilFinished / 1000;
            m_TvSmsCode.setText("已发送(" + m_Millis + "s)");
        }

        @Override
        public void onFinish() {
            // Restores the label and makes the button clickable again for another code request.
            m_TvSmsCode.setText("发送验证码");
            m_TvSmsCode.setClickable(true);
        }
    }

    private class ProcessSolverDetail extends AbstractAsyncTask<String, Boolean> {

        private AnswererInfo detail = null;

        public ProcessSolverDetail(Activity activity) {
            super(activity, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Looks up the answerer by the token from the intent; a null detail reports failure.
            detail = m_UserService.getAnswerInfo(m_SolverToken);
            return detail != null;
        }

        @Override
        protected void onSuccess() {
            // m_Solver must be set before updatePageView reads its price, discount and status.
            m_Solver = detail;
            updatePageView();
        }

        @Override
        protected void onFailure() {
            // Without the answerer there is no price or status, so the page closes.
            showmsg("专家信息跑火星去了~");
            finish();
        }

    }

    /**
     * 检查发送条件
     */
    private boolean checkSubmitCondition() {
        // Status 2 rejects the submit, matching the frozen label set in updatePageView.
        if (2 == m_Solver.account_status) {
            showmsg("冻结中，暂时无法向该答主提问");
            return false;
        }
        // The accepted range is 10 to 340 inclusive, measured by getHanziLength, not by the
        // counter shown under the box.
        int hanziLength = AskOnlineActivity.this.getHanziLength(m_QuesEdit.getText().toString());
        if (hanziLength < 10) {
            showmsg("亲，请输入不少于10个字的问题吧");
            return false;
        }
        if (hanziLength > 340) {
            showmsg("亲，问题太长了，精简一下吧~");
            return false;
        }
        return true;

    }
}
