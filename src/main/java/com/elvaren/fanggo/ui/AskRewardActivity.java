/*
 * Lets a user write a paid question of 10 to 340 counted characters, attach up to four images,
 * choose a reward of 10, 20 or a typed amount, and then pay for it. A submit click is validated,
 * images are uploaded first when present, the question is posted, and a pay dialog offers WeChat,
 * Alipay or balance payment; a confirmed payment shows a success message and closes the activity.
 * If the server answers that no mobile number is bound, an inline panel collects a number and an
 * SMS code, and a successful binding runs the submit again. The steps pass data through fields:
 * m_ImgsSelected, m_PicVos, m_PriceSubmit and m_AskResult are each written by one step and read by
 * the next, so the steps must run in this order.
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
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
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
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener for clicks, list-dialog picks, pay-dialog picks and touches
 * on the question field, so each callback below tells its sources apart by view or dialog id.
 */
public class AskRewardActivity extends FragmentBaseActivity implements View.OnClickListener , ListButtonDialog.OnDialogItemClick, PayDialog.OnPayItemClickListener, View.OnTouchListener {

    TextView m_BtnTxtRule;
    ClearEditText m_QuesEdit;
    TextView m_TxtInputLimit;
    ImageView m_BtnAddPic;
    TextView m_BtnSubmit;
    AskService m_AskService;
    View m_LvImgOne;
    View m_LvImgTwo;
    View m_LvImgThree;
    View m_LvImgFour;
    ImageView m_ImgOne;
    ImageView m_ImgTwo;
    ImageView m_ImgThree;
    ImageView m_ImgFour;

    TextView m_TvPriceTen;
    TextView m_TvPriceTwenty;
    ClearEditText m_EdtPrice;

    Resources m_Res;

    /**
     * Opened in onCreate on the "share_value" file; startTiming writes the last SMS send time to
     * it.
     */
    protected SharedPreferences m_Sp;

    // 是否已经注册了微信返回结果广播
    boolean hasRegist = false;

    /** 验证码发送二次确认时间（毫秒） **/
    private final static long TIMING_COUNT = 90 * 1000;
    /** 验证码发送上次时间记录 **/
    private final static String LAST_GET_TIME = "last_get_time";

    /**
     * Stays null until a code is sent successfully; onDestroy cancels it so no tick reaches the
     * views after the page is gone.
     */
    private MyCount m_Mc;

    ClearEditText m_EditSmsCode;
    ClearEditText m_EditVfMobile;
    TextView m_TvSmsCode;
    TextView m_TvBindMobile;

    View m_BindPopView;
    ImageView m_ImgCloseBind;

    private LayoutInflater m_Inflater;

    /**
     * Request code for the multi-image selector; onActivityResult tells it apart from the camera
     * code 1002.
     */
    private int RESCODE_PIC_SELECT = 1001;

    /** 从摄像头获取图像 **/
    private int REQUREST_FROM_CAMEAR = 1002;

    /**
     * Ids passed to the dialogs and handed back in their callbacks; onDialogItemClick only reacts
     * to DIALGO_PIC_SELECT.
     */
    private int DIALGO_PIC_SELECT = 10001;
    private int DIALGO_PAY = 10002;
    /**
     * Target file for the camera shot; opCamera sets it before the capture starts, and the camera
     * branch of onActivityResult adds its path to the list.
     */
    File m_FileImgSelected;
    /**
     * Local paths of the chosen images, in thumbnail order. The selector result and onImgDel
     * replace the list, and the camera appends to it; the add button is hidden at four, which
     * keeps the list at four or fewer.
     */
    ArrayList<String> m_ImgsSelected = new ArrayList<String>(4);
    /** 提交图片成功后返回的图片集合 **/
    List<PicVo> m_PicVos;

    /** ImageViews的删除按钮控件 **/
    View m_DelImgOne;
    View m_DelImgTwo;
    View m_DelImgThree;
    View m_DelImgFour;

    // 从拍照想相册获取后，本地图片文件的路径
    private String m_ImageSelectUri;

    /**
     * -1 means no price chosen, 0 the preset 10, 1 the preset 20, and 2 the typed amount; getPrice
     * and updatePriceView both branch on it.
     */
    int m_PriceIndex = -1;

    /**
     * Set by ProcessAskQues; each payment task reads order_id from it, so payment can only start
     * after the question has been posted.
     */
    AddQuesResult m_AskResult;
    PayDialog m_PayDialog;
    // 微信支付参数
    WxPayConfig m_WxConfig;
    // 阿里支付参数
    AliPayConfig m_AliCofig;
    private IWXAPI m_WxApi;
    // 提交问题的价格
    String m_PriceSubmit;
    /**
     * Whole seconds left in the SMS countdown, shown on the send button.
     */
    private long m_Millis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_ask_reward);
        m_Sp = getSharedPreferences("share_value", MODE_PRIVATE);
        m_AskService = m_DataSource.getService(AskService.class);
        m_Res = getResources();
        hasLogin();
        initHead();
        initPageWidget();
        // wxPay sends its request through this handle, so it must be created and registered before
        // any WeChat payment.
        m_WxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // 将该app注册到微信
        m_WxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void initData() {

    }

    protected void initHead() {
        initHeader("发布悬赏", true);
    }

    /**
     * Looks up every view and attaches this activity as the click listener; the mobile-bind panel
     * is in the same layout and is only shown or hidden.
     */
    private void initPageWidget() {
        m_Inflater = getLayoutInflater();
        m_BtnTxtRule = (TextView)this.findViewById(R.id.tv_btn_rule);
        m_BtnTxtRule.setOnClickListener(this);
        m_QuesEdit = (ClearEditText)findViewById(R.id.txt_ques_content);
        m_TxtInputLimit = (TextView)findViewById(R.id.tv_input_limit);
        m_BtnAddPic = (ImageView)findViewById(R.id.img_add_pic);
        m_BtnAddPic.setOnClickListener(this);
        m_BtnSubmit = (TextView)findViewById(R.id.tv_ask_submit);
        m_BtnSubmit.setOnClickListener(this);
        m_LvImgOne = findViewById(R.id.img_select_one);
        m_LvImgOne.setOnClickListener(this);
        m_LvImgTwo = findViewById(R.id.img_select_two);
        m_LvImgTwo.setOnClickListener(this);
        m_LvImgThree = findViewById(R.id.img_select_three);
        m_LvImgThree.setOnClickListener(this);
        m_LvImgFour = findViewById(R.id.img_select_four);
        m_LvImgFour.setOnClickListener(this);
        m_ImgOne = (ImageView)findViewById(R.id.img_one);
        m_ImgTwo = (ImageView)findViewById(R.id.img_two);
        m_ImgThree = (ImageView)findViewById(R.id.img_three);
        m_ImgFour = (ImageView)findViewById(R.id.img_four);
        m_DelImgOne = findViewById(R.id.img_del_one);
        m_DelImgOne.setOnClickListener(this);
        m_DelImgTwo = findViewById(R.id.img_del_two);
        m_DelImgTwo.setOnClickListener(this);
        m_DelImgThree = findViewById(R.id.img_del_three);
        m_DelImgThree.setOnClickListener(this);
        m_DelImgFour = findViewById(R.id.img_del_four);
        m_DelImgFour.setOnClickListener(this);

        m_TvPriceTen = (TextView)findViewById(R.id.tv_price_ten);
        m_TvPriceTen.setOnClickListener(this);
        m_TvPriceTwenty = (TextView)findViewById(R.id.tv_price_twenty);
        m_TvPriceTwenty.setOnClickListener(this);
        m_EdtPrice =(ClearEditText)this.findViewById(R.id.edt_ot_price);
        m_EdtPrice.addTextChangedListener(new PriceChangedListener());
        // 限制只可以输入大于零的小数
        m_EdtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        m_QuesEdit.addTextChangedListener(new EditChangedListener());
        // See onTouch: lets the multi-line field scroll by itself inside the page's scroll view.
        m_QuesEdit.setOnTouchListener(this);

        m_EditSmsCode = (ClearEditText)this.findViewById(R.id.edt_code);
        m_EditVfMobile = (ClearEditText)this.findViewById(R.id.edt_vfmobile);
        m_TvSmsCode = (TextView)this.findViewById(R.id.btn_send_code);
        m_TvSmsCode.setOnClickListener(this);
        m_TvBindMobile = (TextView)this.findViewById(R.id.tv_bind_mobile);
        m_TvBindMobile.setOnClickListener(this);
        m_BindPopView = this.findViewById(R.id.lv_bind);
        m_ImgCloseBind = (ImageView)this.findViewById(R.id.img_cancel);
        m_ImgCloseBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog's buttons are added in the order camera, album, so their indexes 0 and 1
        // match the branches in onDialogItemClick.
        if(view.getId() == R.id.img_add_pic) {
            ListButtonDialog dialog = new ListButtonDialog(this,DIALGO_PIC_SELECT);
            dialog.setOnDialogItemClickListener(this);
            dialog.addButton("拍照");
            dialog.addButton("相册");
            dialog.setCancelTxt("取消");
            dialog.show();
        } else if(view.getId() == R.id.tv_btn_rule) {
            goWebPage(ElvaRenApi.FANGGO_WENTI_XUZHI_URL);
        } else if(view == m_LvImgOne) {
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,m_ImgsSelected);
        } else if(view == m_LvImgTwo) {
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,m_ImgsSelected);
        } else if(view == m_LvImgThree) {
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,m_ImgsSelected);
        } else if(view == m_LvImgFour) {
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,m_ImgsSelected);
        } else if(view == m_DelImgOne) {
            onImgDel(0);
        } else if(view == m_DelImgTwo) {
            onImgDel(1);
        } else if(view == m_DelImgThree) {
            onImgDel(2);
        } else if(view == m_DelImgFour) {
            onImgDel(3);
        } else if(view == m_TvPriceTen) {
            m_PriceIndex = 0;
            updatePriceView();
        } else if(view == m_TvPriceTwenty) {
            m_PriceIndex = 1;
            updatePriceView();
        } else if(view == m_BtnSubmit) {
            // submitQues repeats these checks because ProcessBindMobile also calls it directly
            // after a binding, without passing through this branch.
            if(checkSubmitCondition())
                submitQues();
        } else if(view == m_TvSmsCode) {
            // A code is only requested for a non-empty number that passes the mobile check;
            // ProcessSendCode reads the field again when it is constructed.
            String mobile = m_EditVfMobile.getText().toString();
            if (Misc.isEmpty(mobile)) {
                showmsg("请输入手机号码");
                return;
            }
            if (!PageHelp.isMobilePhone(mobile)) {
                showmsg("请输入有效的手机号码");
                return;
            }
            new ProcessSendCode(this).execute();
        } else if(view == m_ImgCloseBind) {
            closeMobileBindView();
        } else if(view == m_TvBindMobile) {
            // Binding needs a valid number and a non-empty code; ProcessBindMobile captures both
            // fields when it is constructed.
            String mobile = m_EditVfMobile.getText().toString();
            if (Misc.isEmpty(mobile)) {
                showmsg("请输入手机号码");
                return;
            }
            if (!PageHelp.isMobilePhone(mobile)) {
                showmsg("请输入有效的手机号码");
                return;
            }
            if(Misc.isEmpty(m_EditSmsCode.getText().toString())) {
                showmsg("请输入收到的手机验证码");
                return;
            }
            new ProcessBindMobile(this).execute();
        }
    }

    /**
     * Builds a new list without the given position, so an index past the end removes nothing.
     * Example: [a, b, c] with index 1 becomes [a, c], and the redraw then shows c in slot two and
     * hides slot three.
     */
    private void onImgDel(int index) {
        ArrayList<String> newImgList = new ArrayList<String>();
        for(int i=0;i<m_ImgsSelected.size();i++) {
            if(i!=index)
                newImgList.add(m_ImgsSelected.get(i));
        }
        m_ImgsSelected = newImgList;
        flushPicViews();
    }

    /**
     * Highlights the chosen preset; for index 2 (typed amount) or -1 both presets stay gray.
     */
    private void updatePriceView(){
        if(m_PriceIndex==0){
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.white));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.col_first));
        }else if(1==m_PriceIndex){
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.col_first));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.white));
        }else{
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.col_first));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.col_first));
        }
    }

    /**
     * Opens the rules page in AskahouseWebActivity, passing an empty "params" extra along with the
     * URL.
     */
    private void goWebPage(String url){
        Intent intent = new Intent(this,AskahouseWebActivity.class);
        intent.putExtra("webUrl",url);
        intent.putExtra("params","");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 选择图片后的回调Activity
        if(requestCode==RESCODE_PIC_SELECT && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if(result != null) {
                m_ImgsSelected = result;
            }
            flushPicViews();
        } else if(requestCode == REQUREST_FROM_CAMEAR) {
            // A cancelled shot leaves the list alone; on success the file opcamera named is added
            // even though the camera returned no path itself.
            if(resultCode!= Activity.RESULT_OK) return;
            Uri uri = Uri.fromFile(m_FileImgSelected);
            String imgPath = uri.getPath();
            m_ImgsSelected.add(imgPath);
            // The media scan broadcast makes the new photo visible to gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            this.sendBroadcast(intent);
            flushPicViews();
        }
    }

    @Override
    public void onDialogItemClick(int viewId, int index) {
        // Camera needs the CAMERA permission first; if it is missing, the request ends in
        // onRequestPermissionsResult, which opens the camera once it is granted.
        if(viewId == DIALGO_PIC_SELECT) {
            if(index == 0){
                if(!hasPermissions(new String[]{Manifest.permission.CAMERA})){
                    showCameraPermissionDialog();
                } else {
                    opCamera();
                }
            } else if(1==index) {
                ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,m_ImgsSelected);
            }
        }
    }

    /**
     * 提交悬赏问题：
     *      1.没有图片时不调用上传图片接口
     *      2.如果有图片就调用上传图片接口（ProcessUploadImgs）
     */
    private void submitQues(){
        //1.判断文本输入长度
        int contentLength = getHanziLength(m_QuesEdit.getText().toString());
        // The 10 to 340 range matches the counter shown by EditChangedListener.
        if(contentLength < 10) {
            showmsg("亲，请输入不少于10个字的问题吧");
            return;
        }
        if(contentLength > 340) {
            showmsg("亲，问题太长了，精简一下吧~");
            return;
        }
        //2.判断价格
        if(Misc.toDouble(getPrice(),0) < 10) {
            showmsg("最低悬赏价格10元哦~");
            return;
        }
        //3.有图片上传处理后，提交问题；
        if(m_ImgsSelected != null && m_ImgsSelected.size() > 0) {
            new ProcessUploadImgs(this).execute();
            return;
        }
        //4.直接提交问题
        m_PicVos = null;
        new ProcessAskQues(this).execute();
    }

    /**
     * 支付对话框的对话项选择监听
     * @param view
     * @param dialog
     */
    @Override
    public void onPayItemClick(View view, PayDialog dialog) {
        // Each button starts a task that uses m_AskResult.order_id from the question just posted.
        if(view.getId() == R.id.btn_pay_wechat) {
            new ProcessWechatPay(this).execute();
        }else if(view.getId() == R.id.btn_pay_alipay) {
            new ProcessAliPay(this).execute();
        }else if(view.getId() == R.id.btn_pay_balance) {
            new ProcessBalancePay(this).execute();
        }
    }

    /**
     * Posts the question. The parameters are read from the views and fields in the constructor on
     * the UI thread, so the background step works only on the captured values.
     */
    class ProcessAskQues extends AbstractAsyncTask<String,Boolean> {

        AddQuesResult askResult;
        QuesAParams aParams = new QuesAParams();

        public ProcessAskQues(Activity activity) {
            super(activity, "提交中...", true, true);
            // 城市代码 citycode
            aParams.citycode = m_SystemService.getCurrCity().indexKeys;
            // 文本
            aParams.content = m_QuesEdit.getText().toString();
            // 价格
            m_PriceSubmit = getPrice();
            // Kept in a field so showPayDialog shows the same price that was sent with the
            // question.
            aParams.price = m_PriceSubmit;
            // 图片：上传成功后返回的图片集合
            if(m_PicVos != null) {
                // Server picture values are copied in upload order and sent only when an upload
                // ran; otherwise picList stays unset.
                aParams.picList = new String[m_PicVos.size()];
                for(int i=0;i<m_PicVos.size();i++) {
                    PicVo vo = m_PicVos.get(i);
                    aParams.picList[i] = vo.pic;
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            m_AskResult = null;
            askResult = m_AskService.askOnlineQues(aParams);
            // Reports only whether a response arrived; a server-side error still comes back as a
            // non-null result and is handled in onSuccess.
            return askResult != null;
        }

        @Override
        protected void onSuccess() {
            m_AskResult = askResult;
            // Three outcomes: success opens the pay dialog; the unbound-mobile status opens the
            // bind panel, whose success resubmits; any other status shows the server's message.
            if(m_AskResult.isSucc()) {
                showPayDialog();
            } else if(m_AskResult.status.isStatus(ElvaRenApi.API_STATE_MOBILE_UNBIND.statusCode)) {
                showMobileBindView();
            } else {
                showmsg(m_AskResult.status.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            showmsg("图片上传失败");
        }
    }

    /**
     * Hides all four slots and then shows one per path in list order, loading each file with Glide
     * without disk caching. Example: two paths show slots one and two and keep the add button
     * visible; four paths show every slot and hide the add button.
     */
    private void flushPicViews() {
        m_LvImgOne.setVisibility(View.GONE);
        m_LvImgThree.setVisibility(View.GONE);
        m_LvImgTwo.setVisibility(View.GONE);
        m_LvImgFour.setVisibility(View.GONE);
        // An empty or null list shows only the add button.
        if(m_ImgsSelected == null || m_ImgsSelected.size() == 0) {
            m_BtnAddPic.setVisibility(View.VISIBLE);
            return;
        }
        if(m_ImgsSelected.size() < 4)
            m_BtnAddPic.setVisibility(View.VISIBLE);
        if(m_ImgsSelected.size() > 0) {
            Glide.with(this).load(new File(m_ImgsSelected.get(0))).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgOne);
            m_LvImgOne.setVisibility(View.VISIBLE);
        }
        if(m_ImgsSelected.size() > 1) {
            Glide.with(this).load(new File(m_ImgsSelected.get(1))).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgTwo);
            m_LvImgTwo.setVisibility(View.VISIBLE);
        }
        if(m_ImgsSelected.size() > 2) {
            Glide.with(this).load(new File(m_ImgsSelected.get(2))).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgThree);
            m_LvImgThree.setVisibility(View.VISIBLE);
        }
        if(m_ImgsSelected.size() > 3) {
            Glide.with(this).load(new File(m_ImgsSelected.get(3))).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_ImgFour);
            m_LvImgFour.setVisibility(View.VISIBLE);
            m_BtnAddPic.setVisibility(View.GONE);
        }
    }

    /**
     * 上传图片
     */
    class ProcessUploadImgs extends AbstractAsyncTask<String,Boolean> {

        public ProcessUploadImgs(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uploads the images one at a time and stops at the first null reply, returning false.
            // Example: with three images and a failed second upload, m_PicVos keeps one entry and
            // the question is not posted.
            m_PicVos = new ArrayList<PicVo>(m_ImgsSelected.size());
            for(String pic : m_ImgsSelected) {
                PicVo vo = m_SystemService.uploadImg(pic,ElvaRenApi.IMG_UPDATE_IDCARD);
                if(vo == null) return false;
                m_PicVos.add(vo);
            }
            return m_PicVos.size()==m_ImgsSelected.size();
        }

        @Override
        protected void onSuccess() {
            // Posting the question is chained here so that it runs only after every image has an
            // uploaded counterpart in m_PicVos.
            new ProcessAskQues(AskRewardActivity.this).execute();
        }

        @Override
        protected void onFailure() {
            showmsg("图片上传失败");
        }
    }

    /**
     * Index 0 and 1 map to the fixed strings "10" and "20". Any other index returns the raw field
     * text, which may be empty; the submit checks then treat it through Misc.toDouble with a default
     * of 0.
     */
    private String getPrice(){
        if(m_PriceIndex==0)
            return "10";
        else if(1==m_PriceIndex)
            return "20";
        else
            return m_EdtPrice.getText().toString();
    }

    /**
     * Any earlier pay dialog is dismissed first, so repeated submits leave only one open; it shows
     * the submitted price and the balance returned with the question.
     */
    private void showPayDialog() {
        if(m_PayDialog!=null){
            m_PayDialog.dismiss();
            m_PayDialog = null;
        }
        m_PayDialog = new PayDialog(this,DIALGO_PAY);
        m_PayDialog.setPayInfo(m_PriceSubmit,m_AskResult.available_balance);
        m_PayDialog.setOnPayItemClickListener(this);
        m_PayDialog.show();
    }

    /**
     * 微信支付
     */
    class ProcessWechatPay extends AbstractAsyncTask<String,Boolean> {
        WxPayConfig wxConfig;

        public ProcessWechatPay(Activity activity) {
            super(activity, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fetches the WeChat signing parameters for the order created by ProcessAskQues.
            wxConfig = m_AskService.getWxPayConfig(m_AskResult.order_id);
            return wxConfig != null;
        }

        @Override
        protected void onSuccess() {
            m_WxConfig = wxConfig;
            wxPay(m_WxConfig);
        }

        @Override
        protected void onFailure() {
            showmsg("微信支付参数获取失败");
        }
    }
    /**
     * 调起微信支付动作
     */
    private void wxPay(WxPayConfig config) {
        // The result receiver is registered only once, as tracked by hasRegist. From Android 13
        // on, an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
        // this app.
        if(!hasRegist) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(m_PayResultReciver,new IntentFilter("wx_pay_result"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(m_PayResultReciver,new IntentFilter("wx_pay_result"));
            }
            hasRegist = true;
        }
        // Copies the server-signed fields into the SDK request; the outcome arrives later through
        // the "wx_pay_result" broadcast, not from sendReq.
        PayReq request = new PayReq();
        request.appId = config.appId;
        request.partnerId = config.partnerid;
        request.prepayId= config.prepayid;
        request.nonceStr= config.nonceStr;
        request.timeStamp= config.timeStamp;
        request.packageValue = config.wxpackage;
        request.sign= config.paySign;
        // A false return means the request was not handed to WeChat, so no broadcast will follow.
        boolean isok = m_WxApi.sendReq(request);
        if(!isok) {
            showmsg("调起微信失败");
        }
    }
    /**
     * 微信支付结果广播
     */
    BroadcastReceiver m_PayResultReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showmsg("提问成功！");
            AskRewardActivity.this.finish();
        }
    };

    /**
     * 阿里支付
     */
    class ProcessAliPay extends AbstractAsyncTask<String,Boolean> {
        AliPayConfig aliConfig;

        public ProcessAliPay(Activity activity) {
            super(activity, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fetches the signed order string for the order created by ProcessAskQues.
            aliConfig = m_AskService.getAliPayConfig(m_AskResult.order_id);
            return aliConfig != null;
        }

        @Override
        protected void onSuccess() {
            m_AliCofig = aliConfig;
            aliPay(m_AliCofig);
        }

        @Override
        protected void onFailure() {
            showmsg("微信支付参数获取失败");
        }
    }
    /**
     * 余额支付
     */
    class ProcessBalancePay extends AbstractAsyncTask<String,Boolean> {
        ApiStatus result;

        public ProcessBalancePay(Activity activity) {
            super(activity, "支付中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Charges the order to the account balance; a non-success status shows the server
            // message and keeps the page open.
            result = m_AskService.payBalance(m_AskResult.order_id);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            if(result.isSuccess()){
                showmsg("提问成功！");
                AskRewardActivity.this.finish();
            } else {
                showmsg(result.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            showmsg("余额支付失败");
        }
    }
    /** 阿里支付回调 **/
    private static final int RQF_PAY = 1;
    /** 阿里支付回调Handler **/
    private Handler m_AlipayHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // A null result string is treated as a finished payment.
            if(msg.obj == null) {
                showmsg("提问成功！");
                AskRewardActivity.this.finish();
                return;
            }
            String retVal = (String)msg.obj;
            PayResult result = new PayResult(retVal);
            // Only RQF_PAY messages are handled; a failed payment shows a dialog for cancel, fail,
            // processing or network error, and a generic one for anything else.
            if (RQF_PAY == msg.what) {
                if (result.isPaySuccess()) {
                    showmsg("提问成功！");
                    AskRewardActivity.this.finish();
                } else {
                    if(result.isCancel())
                        showdialog("你已取消了本次支付~！");
                    else if(result.isFail())
                        showdialog("支付失败");
                    else if(result.isHanding())
                        showdialog("正在处理中");
                    else if(result.isNetError())
                        showdialog("网络连接出错");
                    else
                        showdialog("支付失败，支付宝支付系统异常");
                }
            }
        }
    };
    /**
     *	拉起支付宝
     */
    private void aliPay(final AliPayConfig config){
        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and hands
        // the result string to m_AlipayHandle.
        Thread t = new Thread() {
            @Override
            public void run() {
                PayTask task = new PayTask(AskRewardActivity.this);
                String retVal = task.pay(config.order_string,true);
                Message msg = new Message();
                msg.what = RQF_PAY;
                msg.obj = retVal;
                m_AlipayHandle.sendMessage(msg);
            }
        };
        t.start();
    }
    /**
     * 以下目的是修复EdittextView与scrollview的冲突
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the field has content to scroll, the parent is asked not to take the gesture, and
        // is released on finger up; returning false lets the field process the touch as usual.
        if (v == m_QuesEdit && canVerticalScroll(m_QuesEdit)) {
            // 触摸到了m_QuesEdit，且m_QuesEdit内部可以上下滚动
            // 那么，该视图自己会处理触摸时间，而 不是让它的父视图（scrollview）处理
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }
    /**
     * 判断EditText上下是否可以滚动
     * @param editText
     * @return true：可以；false：不可以
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY=editText.getScrollY();
        //控件内容的总高度
        int scrollRange=editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent=editText.getHeight()-editText.getCompoundPaddingTop()-editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference=scrollRange-scrollExtent;

        if(scrollDifference==0) {
            return false;
        }

        // With a positive difference this is true at every position but when the difference is 1
        // and scrollY is 0.
        return (scrollY>0)||(scrollY<scrollDifference-1);
    }

    /**
     * 文本输入限制（340个汉字）
     */
    class EditChangedListener implements TextWatcher {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp=s;

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            try {
                // In GBK each Chinese character takes two bytes and each ASCII character one, so
                // halving counts a Chinese character as one and ASCII as a half, rounded down.
                // Example: two Chinese characters plus "abc" is 7 bytes, counted as 3.
                int length = m_QuesEdit.getText().toString().getBytes("GBK").length/2;
                m_TxtInputLimit.setText(length + "/340");
                // Over 340 the counter only turns red; typing is not blocked, and submitting
                // rejects the text.
                if(length > 340)
                    m_TxtInputLimit.setTextColor(getResources().getColor(R.color.reward_red));
                else
                    m_TxtInputLimit.setTextColor(getResources().getColor(R.color.col_second));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 金额输入框对数据的变化监听，输入后切换到自定义金额
     * 再选择10或20时，select仍然等于0或1
     *
     */
    class PriceChangedListener implements TextWatcher {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp=s;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps at most two decimals. Example: "12.345" has the point at 2 and length 6, so
            // 6-1-2=3 is over 2; the text becomes "12.34" with the cursor at the end. The setText
            // call runs the watcher again, and that pass finds two decimals and stops.
            if (s.toString().contains(".")) {//保留两位小数点
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3);
                    m_EdtPrice.setText(s);
                    m_EdtPrice.setSelection(s.length());
                }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Any change, including clearing the field or the truncation above, switches to the
            // typed amount; a cleared field then gives price 0 and fails the minimum check.
            m_PriceIndex = 2;
            updatePriceView();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // hasRegist guards the call.
        super.onDestroy();
        if(hasRegist && m_PayResultReciver!=null) {
            unregisterReceiver(m_PayResultReciver);
            hasRegist = false;
        }
        if(m_Mc != null) {
            m_Mc.cancel();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] gResult) {
        //动态申請权限中，用户给予了权限后的回调
        if(requestCode == RESCODE_CAM_REQUES ) {//这是申请相机权限时使用的申请码
            // Only a grant on the first result opens the camera; a denial does nothing. Other
            // request codes go to the base class.
            if(gResult.length > 0 && gResult[0] == PackageManager.PERMISSION_GRANTED){
                opCamera();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, gResult);
        }
    }

    public void opCamera() {
        // The file name is the current time in milliseconds inside the app's directory.
        // EXTRA_OUTPUT tells the camera to write there, and onActivityResult later reads the same
        // m_FileImgSelected.
        m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(m_FileImgSelected);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        m_ImageSelectUri = uri.getPath();
        startActivityForResult(intent, REQUREST_FROM_CAMEAR);
    }

    /**
     * 提交时检查 ：
     * 	1.问题
     * 	2.价格
     * @return
     */
    private boolean checkSubmitCondition() {
        //1.判断文本输入长度
        int contentLength = getHanziLength(m_QuesEdit.getText().toString());
        if(contentLength < 10) {
            showmsg("亲，请输入不少于10个字的问题吧");
            return false;
        }
        if(contentLength > 340) {
            showmsg("亲，问题太长了，精简一下吧~");
            return false;
        }
        //2.判断价格
        if(Misc.toDouble(getPrice(),0) < 10) {
            showmsg("最低悬赏价格10元哦~");
            return false;
        }
        return true;
    }

    /**
     * 倒计时器
     */
    private class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            m_TvSmsCode.setText("发送验证码");
            m_TvSmsCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            m_Millis = millisUntilFinished / 1000;
            m_TvSmsCode.setText("已发送("+m_Millis+"s)");
        }
    }
    /**
     * commit writes the send time synchronously; the button stays disabled for TIMING_COUNT, 90000
     * ms, in 1000 ms ticks.
     */
    private void startTiming() {
        // 本地记录
        m_Sp.edit().putLong(LAST_GET_TIME, System.currentTimeMillis()).commit();
        // 开始倒计时
        m_Mc = new MyCount(TIMING_COUNT, 1000);
        m_Mc.start();
        m_TvSmsCode.setClickable(false);
    }
    /**
     * 绑定手机窗口开启
     */
    public void showMobileBindView(){
        // Shows the panel with the keyboard already open on the mobile field.
        m_BindPopView.setVisibility(View.VISIBLE);
        KeyboardHelper.openKeybord(m_EditVfMobile,this);
        m_EditVfMobile.requestFocus();
    }
    /**
     * 绑定手机窗口关闭
     */
    public void closeMobileBindView(){
        // Hides the keyboard for both fields before the panel is hidden, since either one may have
        // focus.
        KeyboardHelper.closeKeybord(m_EditVfMobile,this);
        KeyboardHelper.closeKeybord(m_EditSmsCode,this);
        m_BindPopView.setVisibility(View.GONE);
    }

    /**
     * 绑定手机号
     */
    class ProcessBindMobile extends AbstractAsyncTask<String,Boolean> {

        private ApiStatus result = null;
        /**
         * These initializers run when the task is constructed on the UI thread, so the background
         * step uses the captured text rather than reading views.
         */
        private String mobile = m_EditVfMobile.getText().toString();
        private String smsCode = m_EditSmsCode.getText().toString();

        public ProcessBindMobile(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 用手机号和验证码绑定手机
            result = m_DataSource.getService(UserService.class).bindMobile(mobile,smsCode);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            if(result.isSuccess()) {
                showmsg("绑定成功");
                closeMobileBindView();
                // Submitting again repeats validation and, if images are selected, the upload, and
                // then posts the question with the now-bound account.
                submitQues();
            } else {
                // Shows the server message followed by its status code in brackets.
                showmsg(result.statusMsg + "[" + result.statusCode + "]");
            }
        }

        @Override
        protected void onFailure() {
            showmsg("绑定失败");
        }
    }

    /**
     * 获取短信验证码
     */
    class ProcessSendCode extends AbstractAsyncTask<String,Boolean> {

        private ApiStatus result = null;
        private String mobile = m_EditVfMobile.getText().toString();

        public ProcessSendCode(Activity activity) {
            super(activity, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Requests a code of the bind-mobile SMS type for the captured number.
            result = m_SystemService.sendSms(mobile,ElvaRenApi.SMS_TYPE_BIND_MOBILE);
            return result != null;
        }

        @Override
        protected void onSuccess() {
            if(result.isSuccess()) {
                showmsg("已发送");
                // The countdown and button lock start only after the server confirms the send, so
                // a failed request leaves the button usable.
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
}
