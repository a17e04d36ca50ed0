/*
 * Shows one question with its answer, solver, pictures, comments, related buildings and ads, and
 * lets the user like, collect, comment, tip, share, grab a reward question, ask a follow-up or
 * request a refund. onCreate reads the question id and starts background tasks for the detail and
 * the ads. The detail task fills m_QuesDetail, redraws the page through updateQuesView, and only
 * then starts the comment load. Most click handlers and tasks read or toggle m_QuesDetail, so they
 * depend on that first load having finished. Tipping is a chain: pick an amount, create an order
 * in ProcessZanShang, show PayDialog, then pay by WeChat, Alipay or balance using the stored order
 * id. Images share a cache keyed by the MD5 of their URL: AsyncImage fetches misses and onloaded
 * stores them.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.SharedElementCallback;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elvaren.base.tool.DensityUtil;
import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.askahouse.PayDialog;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.imagewatch.PhotoBrowseActivity;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyGridView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.alipay.PayResult;
import com.elvaren.fanggo.model.ad.AdService;
import com.elvaren.fanggo.model.ad.vo.AdInfo;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AOrderParams;
import com.elvaren.fanggo.model.ask.vo.AddQuesResult;
import com.elvaren.fanggo.model.ask.vo.AliPayConfig;
import com.elvaren.fanggo.model.ask.vo.BuildingInfo;
import com.elvaren.fanggo.model.ask.vo.CommentPage;
import com.elvaren.fanggo.model.ask.vo.QuesComment;
import com.elvaren.fanggo.model.ask.vo.QuesDetailVo;
import com.elvaren.fanggo.model.ask.vo.QuesLikeRes;
import com.elvaren.fanggo.model.ask.vo.WxPayConfig;
import com.elvaren.fanggo.model.user.vo.SolverVo;
import com.elvaren.fanggo.ui.view.ImageSlideshow;
import com.elvaren.fanggo.ui.view.RewardAlertDialog;
import com.elvaren.fanggo.wxapi.SendToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户提问详细
 * 
 */
public class QuesDetailActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener, AdapterView.OnItemClickListener, PayDialog.OnPayItemClickListener {
    /**
     * Id of the question being shown, read from the "quesId" extra. onCreate closes the page when
     * it is empty. It is sent with the detail, grab, comment, comment-like and refund requests.
     */
    String m_QuesId;
    AskService m_AskService;
    QuesDetailVo m_QuesDetail;
    AliPayConfig m_AliCofig;
    CircleImageView m_SolverIcon;
    Button m_BtnReply;
    /**
     * Adapters for the question and answer picture grids. updateQuesView creates a fresh one each
     * time the detail is redrawn.
     */
    PicAdapter m_AskPicHolder, m_AnswPicHolder;
    /**
     * Comments loaded so far. It stays null until the first page arrives. Once it is set,
     * ProcessQuesComment asks only for comments after its recent id and appends them instead of
     * redrawing the list.
     */
    CommentPage m_CommPage;
    /**
     * Reply from the last grab request. It is kept so ADSClickListener can choose where to go once
     * the user confirms the failure dialog.
     */
    ApiStatus m_QiangdaStatus;
    Resources m_Res;
    TextView m_BtnPaySubmit, m_TvCancelEdit, m_TvSubmitCommt, m_TvCancelRef, m_TvSubmitRef,m_TvAnswerDeadline;
    TextView m_TvApplyRefund,m_TvFollow,m_TvAnswer;
    TextView m_BtnShare, m_TvShareToFriend, m_TvShareToGroup, m_TvCancelShare;
    TextView m_TvSName, m_TvSTitle, m_TvSExpert;
    TextView m_TvAskPrice, m_TvQuesContent, m_TvRewardOverTime, m_TvUsefulCount;
    ClearEditText m_EdtPrice, m_EdtCommt, m_EdtRfReason;
    ImageView m_ImgCancelZan, m_ImgLike, m_ImgFav;
    TextView m_TvPriceTen, m_TvPriceTwenty, m_TxtCmmLimit;
    TextView m_BtnAsk, m_BtnZanShan, m_BtnZantong, m_BtnFav,m_TvPraiseTips;
    TextView m_BtnAccept, m_TvEvaluate, m_TvZhuiwen, m_TvZanTongCount;
    MyGridView m_AnswerPicListView, m_AskPicListView;
    private LayoutInflater m_Inflater;
    /**
     * m_PriceSubmit is the tip amount captured on submit and shown in PayDialog. fromClass is the
     * "from" extra, a class name that onBackPressed resolves with Class.forName to build the
     * result intent.
     */
    String m_PriceSubmit, fromClass = null;
    /**
     * Order returned when a tip is created. The WeChat, Alipay and balance tasks read its
     * order_id, and showPayDialog shows its available_balance, so it must be set before any pay
     * option is used.
     */
    AddQuesResult m_ZanResult;
    WxPayConfig m_WxConfig;
    View m_LvRelate;
    ImageView m_ImgAdTop,m_ImgAdMid,m_ImgAdBottom;
    TextView m_TvAddComment;
    ImageSlideshow m_BuildingsView;       //关联楼盘
    AdService m_AdService;
    /**
     * First ad of each slot as loaded by ProcessAdInfos. While one is null, updateAdView hides
     * that slot and goAdView ignores clicks on it.
     */
    AdInfo m_AdInfoTop,m_AdInfoMid,m_AdInfoBottom;
    DisplayMetrics m_Metrics;
    /**
     * Set after returning from the reply page. When fromClass is given, it is passed back as the
     * "change" extra so the caller can tell the question changed.
     */
    boolean m_MsgChange = false;

    /**
     * Track whether the share and pay receivers are registered, so onDestroy and the share
     * receiver unregister only what was actually registered.
     */
    private boolean hasRegist = false, haswxRegist = false;
    /**
     * Id handed to PayDialog when the dialog is built.
     */
    private int DIALGO_PAY = 10002;
    /**
     * Selected tip amount: -1 means nothing chosen, 0 the ten option, 1 the twenty option, 2 the
     * custom field. getPrice and updatePriceView both read it.
     */
    int m_PriceIndex = -1;
    /**
     * Request code for the reply page. onActivityResult reloads the question when this code comes
     * back.
     */
    int RESULT_CODE_REPLY = 1002;
    // 评论点赞点击事件
    private View.OnClickListener CommentPraiseClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!hasLogin()) {
                goToLogin(REQUEST_LOGIN);
                return;
            }
            // The clicked view is the tv_praise text of one comment row. Its tag holds that row's
            // QuesComment, which the task reads and then updates in place.
            new ProcessCommPraise(QuesDetailActivity.this, v).execute(v);
        }
    };
    /**
     * Keeps the picture view of one grid cell so a recycled cell can be filled again without
     * another lookup. onItemClick also reads it from the clicked view's tag to start the photo
     * transition.
     */
    class PicHolder {
        ImageView imgPic;

        PicHolder(View view) {
            imgPic = (ImageView) view.findViewById(R.id.img_pic);
        }

        //更新图片item
        public View updatePdcView(String url, View convertView) {
            // An empty URL leaves the cell as it was. Otherwise the MD5 of the URL is the cache
            // key: a hit shows the bitmap at once, and a miss starts an AsyncImage whose result
            // onloaded stores under the same key.
            if(!Misc.isEmpty(url)){
                String imgKey = Misc.md5Hash(url);
                Bitmap cached = QuesDetailActivity.this.getCache(imgKey);
                if (cached != null) {
                    imgPic.setImageBitmap(cached);
                }else{
                    AsyncImage async = new AsyncImage(QuesDetailActivity.this, url, imgPic);
                    async.setListener(QuesDetailActivity.this);
                    async.execute();
                }
            }
            return convertView;
        }
    }

    /**
     * Grid adapter over a list of picture URLs. Each cell is filled by PicHolder, and the position
     * doubles as the item id.
     */
    private class PicAdapter extends BaseAdapter {
        private List<String> list = new ArrayList<String>();

        LayoutInflater inflater = getLayoutInflater();

        // 更新数据
        public void setData(List<String> newList) {
            // A null list is ignored and the current list kept. A non-null list is used as given
            // and the grid is told to redraw.
            if (newList == null) return;
            this.list = newList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = list.get(position);
            PicHolder holder;

            // New cells get a fresh holder; recycled cells reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pic_img, null);
                holder = new PicHolder(convertView);
            } else {
                holder = (PicHolder) convertView.getTag();
            }
            // Setting the tag on every call keeps the holder reachable both for reuse and for
            // onItemClick, which casts the cell's tag back to PicHolder.
            convertView.setTag(holder);
            return holder.updatePdcView(item, convertView);
        }

    }

    // 分享结果反馈接收器
    public static final String FILTER_SHARE_RESULT = "filter_ques_share_result";
    /**
     * Listens for the share result broadcast registered in share(). The first broadcast
     * unregisters the receiver and clears hasRegist, so onDestroy does not unregister it a second
     * time.
     */
    BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 注销广播接收器
            if (hasRegist && null != m_ShareResultReciver) {
                unregisterReceiver(m_ShareResultReciver);
                hasRegist = false;
            }
        }
    };

    // *****************请求码****************
    private static final int RQF_PAY = 1;
    /**
     * Runs on the main thread with the result string posted by the payment thread in aliPay. It
     * maps that string through PayResult to a message for the user.
     */
    private Handler m_AlipayHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message without a result object is handled as a successful payment and closes the
            // pay dialog.
            if (msg.obj == null) {
                showmsg("支付成功，感谢您的赞赏!");
                m_PayDialog.dismiss();
                return;
            }
            String pay_result = (String) msg.obj;
            PayResult payResult = new PayResult(pay_result);
            // Only RQF_PAY messages are inspected. Success and "processing" close the pay dialog;
            // cancel, failure, network error and other results only show a dialog and leave the
            // pay dialog open.
            if (RQF_PAY == msg.what) {
                if (payResult.isPaySuccess()) {
                    showmsg("支付成功，感谢您的赞赏!");
                    m_PayDialog.dismiss();
                } else if (payResult.isCancel()) {
                    showdialog("你已取消支付~！");
                } else if (payResult.isFail()) {
                    showdialog("支付失败");
                } else if (payResult.isHanding()) {
                    showdialog("正在处理中");
                    m_PayDialog.dismiss();
                } else if (payResult.isNetError()) {
                    showdialog("网络连接出错");
                } else {
                    showdialog("支付失败，支付宝支付系统异常");
                }

            }
        }
    };
    // 头像监听事件: 答主主页
    private View.OnClickListener IconClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the user token set on the avatar and name of each comment row. Without it
            // the click does nothing.
            String track = (String) v.getTag();
            if (Misc.isEmpty(track))
                return;
            Intent intent = new Intent(QuesDetailActivity.this, SolverDetailActivity.class);
            intent.putExtra("solvertoken", track);
            startActivity(intent);
        }
    };

    // 赞赏
    PayDialog m_PayDialog;


    /**
     * Receives click messages from the related-building slideshow. 10002 dials the building's
     * phone and 10003 opens its detail page, each using the clicked position within
     * m_QuesDetail.relate_building.
     */
    private Handler m_ClickHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Slideshow messages can arrive after the page has started closing, so they are
            // dropped then instead of starting new activities.
            if (QuesDetailActivity.this.isFinishing() || QuesDetailActivity.this.isDestroyed()){
                return;
            }

            switch (msg.what) {
                case 10002:
                    //拨打电话
                    ImageSlideshow.SlideClickInfo pinfo = (ImageSlideshow.SlideClickInfo)msg.obj;
                    // The slide position indexes the same list that updateBuildingViews gave to
                    // the slideshow, so the two must stay in step.
                    BuildingInfo blg = m_QuesDetail.relate_building.get(pinfo.position);
                    // The commas after the host number make the dialer pause before sending the
                    // extension, e.g. host 100 and extension 23 give "tel:100,,23". NEW_TASK lets
                    // the dialer start in its own task.
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+blg.host_telephone + ",," + blg.extension_telephone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 10003:
                    //查看楼盘详情
                    ImageSlideshow.SlideClickInfo minfo = (ImageSlideshow.SlideClickInfo)msg.obj;
                    BuildingInfo binfo = m_QuesDetail.relate_building.get(minfo.position);
                    // The detail page address is built from the building's item_id and type,
                    // joined by a hyphen, and opened in the in-app web page with empty params.
                    String webUrl = "https://www.house-qa.example/html/alpha_rank/?channel_id=askahouse#/gz/detail/" + binfo.item_id + "-" + binfo.type;
                    Intent intent2 = new Intent(QuesDetailActivity.this, AskahouseWebActivity.class);
                    intent2.putExtra("webUrl", webUrl);
                    intent2.putExtra("params", "");
                    startActivity(intent2);
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_ques_detail);
        m_Res = getResources();
        // Views are looked up before anything else so later callbacks can use them. The display
        // metrics read next are used for the bottom margin in updateQuesView.
        initPageWidget();
        m_Metrics = this.m_Res.getDisplayMetrics();
        m_AskService = m_DataSource.getService(AskService.class);
        m_AdService = m_DataSource.getService(AdService.class);
        this.fromClass = this.getIntent().getStringExtra("from");
        m_QuesId = this.getIntent().getStringExtra("quesId");
        // Without a question id nothing can be loaded, so the page shows a message and closes
        // before any task starts.
        if (Misc.isEmpty(m_QuesId)) {
            showmsg("缺少问题id");
            this.finish();
            return;
        }
        // Detail and ads load in parallel. The comment list is only requested after the detail
        // arrives, because that request needs the question's qid.
        new ProcessQuesDetail(this).execute();
        new ProcessAdInfos(this).execute();//加载广告信息

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        m_WxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // 将该app注册到微信
        m_WxApi.registerApp("YOUR_WX_APP_ID");

    }

    /**
     * Looks up every view and wires the click and text listeners. It fills in no content; that
     * waits for the detail and ad tasks.
     */
    private void initPageWidget() {
        m_Inflater = getLayoutInflater();
        this.initHeader("问题详情", true);

        m_TvAskPrice = (TextView) this.findViewById(R.id.tv_ask_price);
        m_TvUsefulCount = (TextView) this.findViewById(R.id.tv_usefulcount);
        m_TvQuesContent = (TextView) this.findViewById(R.id.tv_ques_content);
        m_TvRewardOverTime = (TextView) this.findViewById(R.id.tv_reward_overtime);

        // 回答者信息
        findViewById(R.id.lv_solver).setOnClickListener(this);
        m_SolverIcon = (CircleImageView) findViewById(R.id.img_solver_icon);
        m_SolverIcon.setOnClickListener(this);
        m_TvSName = (TextView) findViewById(R.id.img_solver_name);
        m_TvSTitle = (TextView) findViewById(R.id.img_solver_title);
        m_TvSExpert = (TextView) findViewById(R.id.img_solver_expert);

        // 回复按钮
        m_BtnReply = (Button) this.findViewById(R.id.btn_to_reply);
        m_BtnReply.setOnClickListener(this);

        m_TvFollow = (TextView) this.findViewById(R.id.txt_btn_follow);
        m_TvFollow.setOnClickListener(this);

        // 回复消息
        m_TvAnswer = (TextView) this.findViewById(R.id.txt_answer);
        m_TvAnswerDeadline = (TextView) this.findViewById(R.id.txt_answer_tips);

        // 申请退款
        m_TvApplyRefund = (TextView) this.findViewById(R.id.txt_apply_refund);
        m_TvApplyRefund.setOnClickListener(this);

        // 点评按钮
        m_TvAddComment = (TextView) this.findViewById(R.id.txt_add_comment);
        m_TvAddComment.setOnClickListener(this);

        m_BtnZantong = (TextView) findViewById(R.id.btn_zantong);
        m_TvZanTongCount = (TextView) this.findViewById(R.id.tv_useful_count);
        this.findViewById(R.id.lv_zantong).setOnClickListener(this);

        m_BtnAsk = (TextView) findViewById(R.id.btn_ask);
        this.findViewById(R.id.lv_ask).setOnClickListener(this);

        m_BtnZanShan = (TextView) findViewById(R.id.btn_zanshan);
        this.findViewById(R.id.lv_zanshang).setOnClickListener(this);

        m_BtnFav = (TextView) findViewById(R.id.btn_fav);
        this.findViewById(R.id.lv_fav).setOnClickListener(this);

        m_BtnShare = (TextView) findViewById(R.id.btn_share);
        this.findViewById(R.id.lv_share).setOnClickListener(this);

        m_BtnAccept = (TextView) findViewById(R.id.btn_accept);
        m_BtnAccept.setOnClickListener(this);

        m_AskPicListView = (MyGridView) this.findViewById(R.id.gv_pd_ask_pic);
        m_AskPicListView.setOnItemClickListener(this);

        m_AnswerPicListView = (MyGridView) this.findViewById(R.id.gv_pd_ans_pic);
        m_AnswerPicListView.setOnItemClickListener(this);

        m_ImgLike = (ImageView) this.findViewById(R.id.img_like);
        m_ImgFav = (ImageView) this.findViewById(R.id.img_fav);

        // Index 0 is the screen width in pixels, and the three ad slots are sized from it.
        int[] width_height = DensityUtil.getScreenWidthAndHeight(this);

        //广告位1
        m_ImgAdTop = (ImageView) this.findViewById(R.id.img_ad_top);
        m_ImgAdTop.setOnClickListener(this);
        LinearLayout.LayoutParams paramTop = (LinearLayout.LayoutParams) m_ImgAdTop.getLayoutParams();
        paramTop.width = width_height[0];
        // Each ad slot spans the screen width, with height in the ratio 110:750. For example, a
        // 1080-pixel screen gives 110*1080/750 = 158 after integer division.
        paramTop.height = (int)110*width_height[0]/750;

        //广告位2
        m_ImgAdMid = (ImageView) this.findViewById(R.id.img_ad_mid);
        m_ImgAdMid.setOnClickListener(this);
        LinearLayout.LayoutParams paramMid = (LinearLayout.LayoutParams) m_ImgAdMid.getLayoutParams();
        paramMid.width = width_height[0];
        paramMid.height = (int)110*width_height[0]/750;

        //广告位3
        m_ImgAdBottom = (ImageView) this.findViewById(R.id.img_ad_bottom);
        m_ImgAdBottom.setOnClickListener(this);
        LinearLayout.LayoutParams paramBottom = (LinearLayout.LayoutParams) m_ImgAdBottom.getLayoutParams();
        paramBottom.width = width_height[0];
        paramBottom.height = (int)110*width_height[0]/750;

        m_TvPriceTen = (TextView) this.findViewById(R.id.tv_price_ten);
        m_TvPriceTen.setOnClickListener(this);

        m_TvPriceTwenty = (TextView) this.findViewById(R.id.tv_price_twenty);
        m_TvPriceTwenty.setOnClickListener(this);

        // 自定义输入打赏金额
        m_EdtPrice = (ClearEditText) findViewById(R.id.edt_ot_price);
        m_EdtPrice.addTextChangedListener(new EditChangedListener());
        // Number keyboard with a decimal point. EditChangedListener then trims the amount to two
        // decimal places.
        m_EdtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // 限制为数字输入

        m_ImgCancelZan = (ImageView) findViewById(R.id.img_cancel_zan);
        m_ImgCancelZan.setOnClickListener(this);

        // 赞赏提交
        m_BtnPaySubmit = (TextView) findViewById(R.id.tv_pay_submit);
        m_BtnPaySubmit.setOnClickListener(this);

        // 评论事件
        m_TvCancelEdit = (TextView) this.findViewById(R.id.tv_cancel_edit);
        m_TvCancelEdit.setOnClickListener(this);
        m_TvSubmitCommt = (TextView) this.findViewById(R.id.tv_sub_commt);
        m_TvSubmitCommt.setOnClickListener(this);
        m_EdtCommt = (ClearEditText) findViewById(R.id.edt_comment);
        m_EdtCommt.addTextChangedListener(new CmmChangedListener());
        m_TxtCmmLimit = (TextView) this.findViewById(R.id.tv_cmm_limit);
        // 退款事件
        m_TvCancelRef = (TextView) this.findViewById(R.id.tv_cancel_refund);
        m_TvCancelRef.setOnClickListener(this);
        m_TvSubmitRef = (TextView) this.findViewById(R.id.tv_commit_refund);
        m_TvSubmitRef.setOnClickListener(this);
        m_EdtRfReason = (ClearEditText) findViewById(R.id.edt_reason);

        // 分享事件监听
        m_TvShareToFriend = (TextView) this.findViewById(R.id.tv_share_friend);
        m_TvShareToFriend.setOnClickListener(this);
        m_TvShareToGroup = (TextView) this.findViewById(R.id.tv_share_group);
        m_TvShareToGroup.setOnClickListener(this);
        m_TvCancelShare = (TextView) this.findViewById(R.id.tv_share_cancel);
        m_TvCancelShare.setOnClickListener(this);

        // 点赞感谢的名字
        m_TvPraiseTips = (TextView) this.findViewById(R.id.tv_praise_tips);
        // 前端评价链接
        m_TvEvaluate = (TextView) this.findViewById(R.id.txt_evaluate);
        m_TvEvaluate.setOnClickListener(this);
        // 追问
        m_TvZhuiwen = (TextView) this.findViewById(R.id.txt_zhuiwen);
        m_TvZhuiwen.setOnClickListener(this);
        // 关联问题
        m_LvRelate = this.findViewById(R.id.lv_relate_ques);
        m_LvRelate.setOnClickListener(this);

        this.m_BuildingsView = (ImageSlideshow) findViewById(R.id.bsv_building);
    }

    /**
     * Dispatches every click on the page, matching by id or by the stored view field. Branches
     * that send requests or open the ask, reply or comment pages first send a logged-out user to
     * login. Branches that read m_QuesDetail assume the detail has loaded.
     */
    @Override
    public void onClick(View v) {
        // Opens the tip amount panel. Nothing is sent until the submit button is pressed.
        if (v.getId() == R.id.lv_zanshang) {
            findViewById(R.id.lv_zan_price_box).setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.lv_ask) {
            if (!hasLogin()) {
                goToLogin(REQUEST_LOGIN);
                return;
            }
            goAskPage();
        } else if (v.getId() == R.id.lv_zantong) {
            if (!hasLogin()) {
                goToLogin(REQUEST_LOGIN);
                return;
            }
            new ProcessQuesLike(this).execute();
        } else if (v.getId() == R.id.lv_fav) {
            if (!hasLogin()) {
                goToLogin(REQUEST_LOGIN);
                return;
            }
            new ProcessQuesFollow(this).execute();
        } else if (v.getId() == R.id.lv_share) {
            findViewById(R.id.lv_share_menu).setVisibility(View.VISIBLE);
        } else if (v == m_TvApplyRefund) {
            // The refund panel opens only when the question reports it can be refunded. The
            // keyboard is opened and the reason field focused so the user can type at once.
            if(!m_QuesDetail.isCanRefund())
                return;
            findViewById(R.id.lv_edit_refund_box).setVisibility(View.VISIBLE);
            KeyboardHelper.openKeybord(m_EdtRfReason, this);
            m_EdtRfReason.requestFocus();
        } else if (v.getId() == R.id.txt_add_comment) {
            if(!hasLogin()){
                goToLogin(REQUEST_LOGIN);
                return;
            }
            findViewById(R.id.lv_edit_commt_box).setVisibility(View.VISIBLE);
            KeyboardHelper.openKeybord(m_EdtCommt, this);
            m_EdtCommt.requestFocus();
        } else if (v.getId() == R.id.txt_btn_follow) {
            if(!hasLogin()){
                goToLogin(REQUEST_LOGIN);
                return;
            }
            new ProcessExpertFollow(this).execute();
        } else if (v.getId() == R.id.img_solver_icon) {
            // Opens the solver's profile using the token from the loaded detail.
            Intent intent = new Intent(this, SolverDetailActivity.class);
            intent.putExtra("solvertoken", m_QuesDetail.solver.user_token);
            startActivity(intent);
        } else if(v == m_ImgAdTop){
            this.goAdView(m_AdInfoTop);
        } else if(v == m_ImgAdMid){
            this.goAdView(m_AdInfoMid);
        } else if(v == m_ImgAdBottom){
            this.goAdView(m_AdInfoBottom);
        } else if(v == m_BtnReply){
            if(!hasLogin()){
                goToLogin(REQUEST_LOGIN);
                return;
            }
            goReply();
        } else if(m_BtnAccept == v){
            if(!hasLogin()){
                goToLogin(REQUEST_LOGIN);
                return;
            }
            onQuesQiangDa();

        } else if(v == m_TvPriceTen){
            // The field is cleared before the index is set. Clearing fires EditChangedListener,
            // which switches the index to 2, so setting the index afterwards keeps the ten option
            // selected. The same order is used for the twenty option.
            m_EdtPrice.setText("");
            m_PriceIndex = 0;
            this.updatePriceView();
        } else if(v == m_TvPriceTwenty){
            m_EdtPrice.setText("");
            m_PriceIndex = 1;
            this.updatePriceView();
        } else if(v == m_BtnPaySubmit){
            //提交赞赏
            this.submitZanShang();
            // The keyboard is closed after submitZanShang, which may already have hidden the panel
            // or sent the user to login.
            KeyboardHelper.closeKeybord(m_EdtPrice, this);
        } else if(v == m_TvCancelEdit){
            this.findViewById(R.id.lv_edit_commt_box).setVisibility(View.GONE);
            KeyboardHelper.closeKeybord(m_EdtCommt, this);
        } else if(v == m_TvSubmitCommt){
            //提交评论
            this.submitComment();
        } else if(v == m_TvCancelShare){
            //取消分享
            this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
        } else if(v == m_TvShareToFriend){
            //分享给好友
            this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
            share(false);
        } else if(v == m_TvShareToGroup){
            //分享到朋友圈
            this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
            share(true);
        } else if(v == m_ImgCancelZan){
            this.findViewById(R.id.lv_zan_price_box).setVisibility(View.GONE);
            KeyboardHelper.closeKeybord(m_EdtPrice, this);
        } else if(v == m_TvCancelRef){
            this.findViewById(R.id.lv_edit_refund_box).setVisibility(View.GONE);
            KeyboardHelper.closeKeybord(m_EdtRfReason, this);
        } else if(v == m_TvSubmitRef){
            //申请退款
            if(!hasLogin())
            {
                goToLogin(REQUEST_LOGIN);
                return;
            }
            this.submitApplyRefund();
        } else if(v == m_TvZhuiwen){
            // Opens a follow-up question to the same solver, passing this question's qid as
            // relate_id. A logged-out user gets no login prompt on this branch; the click is
            // simply ignored.
            if(!hasLogin()){
                return;
            }
            Intent intent=new Intent(this,AskOnlineActivity.class);
            intent.putExtra("solvertoken", m_QuesDetail.solver.user_token);
            intent.putExtra("relate_id", m_QuesDetail.qid);
            startActivity(intent);
            return;
        } else if(v == m_TvEvaluate){
            // When ev_status is 1, updateQuesView labels this option as already evaluated, so the
            // click is ignored. Otherwise the evaluation page opens for a result.
            if(1 == m_QuesDetail.ev_status) return;
            Intent intent=new Intent(this,AnswerPraiseActivity.class);
            intent.putExtra("usertoken", m_QuesDetail.solver.user_token);
            intent.putExtra("qid", m_QuesDetail.qid);
            startActivityForResult(intent, RESULT_CODE_PARISE);
            return;
        } else if(v == m_LvRelate){
            Intent intent=new Intent(this,QuesDetailActivity.class);
            intent.putExtra("quesId", "" + m_QuesDetail.relate_question);
            startActivity(intent);
            return;
        }
    }

    /**
     * Highlights the chosen preset amount and greys the other one. For index -1 or 2 both presets
     * are greyed, which leaves the custom field as the choice.
     */
    private void updatePriceView() {
        if(0 == m_PriceIndex){
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.white));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.col_second));
        } else if(1 == m_PriceIndex){
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.col_second));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.white));
        } else {
            m_TvPriceTen.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTen.setTextColor(m_Res.getColor(R.color.col_second));
            m_TvPriceTwenty.setBackground(m_Res.getDrawable(R.drawable.bg_border_gray_round));
            m_TvPriceTwenty.setTextColor(m_Res.getColor(R.color.col_second));
        }
    }

    /**
     * Draws comment rows into lv_comments. With append false, the page replaces m_CommPage and the
     * rows are rebuilt; an empty page shows the no-result text instead. With append true, the new
     * comments are added to m_CommPage and only their rows are added under the existing ones; an
     * empty page changes nothing.
     */
    public void updateCommView(CommentPage page, boolean append) {
        if (append) {
            if (page == null || page.isEmpty()) return;
            this.m_CommPage.addDatas(page.datas);
        } else {
            if (page == null || page.isEmpty()) {
                this.findViewById(R.id.lv_comments).setVisibility(View.GONE);
                this.findViewById(R.id.tv_no_res).setVisibility(View.VISIBLE);
                return;
            }
            this.m_CommPage = page;
        }
        ViewGroup containerView = (ViewGroup) findViewById(R.id.lv_comments);

        if (!append) {
            // Only a full redraw clears the old rows; appending keeps them.
            containerView.removeAllViews();
        }

        this.findViewById(R.id.lv_comments).setVisibility(View.VISIBLE);
        this.findViewById(R.id.tv_no_res).setVisibility(View.GONE);
        // The loop covers only the page just received, which in append mode means only the new
        // comments.
        for (int i = 0; i < page.datas.size(); i++) {
            QuesComment comm = page.datas.get(i);
            View itemView = m_Inflater.inflate(R.layout.item_ques_comment, null);
            ImageView img_icon = (ImageView) itemView.findViewById(R.id.cimg_icon);
            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            TextView tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            TextView tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            TextView tv_praise = (TextView) itemView.findViewById(R.id.tv_praise);

            //设置头像内容
            String imgKey = Misc.md5Hash(comm.user.avatar);
            // Avatar and name both carry the commenter's token, so IconClick can open that user's
            // profile from either.
            img_icon.setTag(comm.user.user_token);
            img_icon.setOnClickListener(IconClick);
            tv_name.setTag(comm.user.user_token);
            tv_name.setOnClickListener(IconClick);
            // Avatars share the image cache. A miss loads in the background and fills img_icon
            // when done.
            Bitmap cached = getCache(imgKey);
            if (cached != null) {
                img_icon.setImageBitmap(cached);
            } else {
                AsyncImage async = new AsyncImage(this, comm.user.avatar, img_icon);
                async.setListener(this);
                async.execute();
            }

            itemView.setTag(comm);
            tv_name.setText(comm.user.nickName);
            tv_content.setText(comm.content);

            // 时间做处理
            tv_create_time.setText(this.getDateStr(comm.create_time));
            // The like count is shown as text. Its colour and icon below depend on whether the
            // current user already liked this comment.
            tv_praise.setText("" + comm.like_count);
            // 点赞事件监听
            if (1 == comm.user.is_like) {
                tv_praise.setTextColor(m_Res.getColor(R.color.main_color));
                // 点赞
                Drawable rightDrawable = m_Res.getDrawable(R.drawable.btn_good_highlight);
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                tv_praise.setCompoundDrawables(null, null, rightDrawable, null);
            } else {
                tv_praise.setTextColor(m_Res.getColor(R.color.col_first));
                // 点赞
                Drawable rightDrawable = m_Res.getDrawable(R.drawable.btn_good);
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                tv_praise.setCompoundDrawables(null, null, rightDrawable, null);
            }
            // The row's comment object goes on the praise view so ProcessCommPraise can read and
            // update it after a click.
            tv_praise.setTag(comm);
            tv_praise.setOnClickListener(CommentPraiseClick);
            containerView.addView(itemView);
        }

    }

    /**
     * Redraws the whole page from m_QuesDetail: price, content, view count, solver block, answer
     * and deadline text, grab button, refund and evaluate options, pictures, bottom margin,
     * comment area, related question and buildings. Several blocks in turn show or hide the
     * operation bar lv_operate, and the last block that sets it wins. It must run on the main
     * thread after m_QuesDetail is set.
     */
    public void updateQuesView() {
        View operView = this.findViewById(R.id.lv_operate);

        // 点赞感谢的名字
        if (null != m_QuesDetail.solver)
            m_TvPraiseTips.setText("感谢您对" + m_QuesDetail.solver.getShowName() + "的赞赏");

        // 隐藏回复按钮
        m_BtnReply.setVisibility(View.GONE);

        // The solver avatar is loaded only when a solver exists. It uses the same cache and
        // background loading as the pictures.
        if (null != m_QuesDetail.solver) {
            String imgKey = Misc.md5Hash(m_QuesDetail.solver.avatar);
            Bitmap cached = getCache(imgKey);
            if (cached != null) {
                m_SolverIcon.setImageBitmap(cached);
            } else {
                AsyncImage async = new AsyncImage(this, m_QuesDetail.solver.avatar, m_SolverIcon);
                async.setListener(this);
                async.execute();
            }
        }

        // 配置价格和显示
        if (1 == m_QuesDetail.is_reward) {
            // Reward questions show the bounty in red along with their expiry. Other questions
            // show the asking price and hide the expiry line.
            m_TvAskPrice.setText("悬赏 ¥" + PageHelp.formatFee(m_QuesDetail.price));
            m_TvAskPrice.setTextColor(m_Res.getColor(R.color.reward_red));
            m_TvRewardOverTime.setVisibility(View.VISIBLE);
            m_TvRewardOverTime.setText("截止到" + m_QuesDetail.reward_expire_time);
        } else {
            m_TvAskPrice.setText("提问价格 ¥" + PageHelp.formatFee(m_QuesDetail.price));
            m_TvAskPrice.setTextColor(m_Res.getColor(R.color.col_second));
            m_TvRewardOverTime.setVisibility(View.GONE);
        }

        m_TvQuesContent.setText(m_QuesDetail.content);

        // 浏览数
        if (m_QuesDetail.watch_count > 0) {
            // A positive watch count is shown with a read icon. Zero or less shows the collect
            // label with a heart icon instead.
            Drawable drawable = m_Res.getDrawable(R.drawable.detail_icon_read);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            m_TvUsefulCount.setText(m_QuesDetail.watch_count + "人看过");
            m_TvUsefulCount.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = m_Res.getDrawable(R.drawable.reward_heart_us);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            m_TvUsefulCount.setText("收藏");
            m_TvUsefulCount.setCompoundDrawables(drawable, null, null, null);
        }

        // 回答者信息
        int hasSolver = 0;// 是否关联回答者
        // The solver and answer blocks appear when there is a solver and the question is either a
        // non-reward question or a reward question that has been taken. hasSolver records this and
        // later decides whether the comment area is shown.
        if ((1 == m_QuesDetail.reward_has_answerer || 0 == m_QuesDetail.is_reward) && null != m_QuesDetail.solver) {
            // 展示回答区域
            SolverVo sv = m_QuesDetail.solver;
            this.findViewById(R.id.lv_solver).setVisibility(View.VISIBLE);
            this.findViewById(R.id.lv_answer).setVisibility(View.VISIBLE);
            m_TvSName.setText(sv.getShowName());
            m_TvSTitle.setText(sv.title);
            String expert = "";
            // The solved count is shown only when it parses to a positive number. For example,
            // "12" gives "已解答：12，擅长：..." while "0" leaves just the expertise.
            if (0 < Misc.toInt(sv.solve_count))
                expert += "已解答：" + sv.solve_count + "，";
            expert += "擅长：" + sv.expert;
            m_TvSExpert.setText(expert);
            //设置关注
            this.updateSolverFollowView();
            hasSolver = 1;
        } else {
            // 隐藏回答区域
            this.findViewById(R.id.lv_solver).setVisibility(View.GONE);
            this.findViewById(R.id.lv_answer).setVisibility(View.GONE);
        }

        // 回复消息，提示不同
        String tipsMain = "";
        // There are three cases for the answer text. An existing answer shows its time. No usable
        // answer deadline (empty, or containing "0000") falls back to the reward expiry. Otherwise
        // the answer deadline decides between an expired notice, a prompt for the answerer, and a
        // collect prompt for everyone else.
        if(!Misc.isEmpty(m_QuesDetail.answer)){
            //已有回答
            m_TvAnswer.setText(m_QuesDetail.answer);
            m_TvAnswerDeadline.setText("回答于" + m_QuesDetail.answer_time);
            // 显示退款按钮
            m_TvApplyRefund.setVisibility(View.VISIBLE);
            //需要显示操作区域
            operView.setVisibility(View.VISIBLE);
        } else if(Misc.isEmpty(m_QuesDetail.answer_expire_time) || -1 != m_QuesDetail.answer_expire_time.indexOf("0000")){
            // 无回答截至时间显示，则为悬赏问题
            if(Misc.isEmpty(m_QuesDetail.reward_expire_time) || -1 != m_QuesDetail.reward_expire_time.indexOf("0000")){
                // 无回答截至时间显示
            } else {
                // A reward expiry that is empty or contains "0000" shows no tip at all. A real
                // expiry either says the question expired or invites the user to collect it and
                // shows the operation bar.
                if(isOverdue(m_QuesDetail.reward_expire_time)){
                    tipsMain = "问题已于" + this.getDateStr(m_QuesDetail.reward_expire_time) + "过期";
                    m_TvAnswerDeadline.setText(tipsMain);
                } else {
                    tipsMain = "待解答，可以先收藏该问题";
                    m_TvAnswerDeadline.setText(tipsMain);
                    //需要显示操作区域
                    operView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // An expired answer deadline hides the operation bar. An open deadline shows the bar
            // to everyone, and shows the reply button only to an answerer who has not replied yet.
            if(isOverdue(m_QuesDetail.answer_expire_time)){
                tipsMain = "问题已于" + this.getDateStr(m_QuesDetail.answer_expire_time) + "过期";
                m_TvAnswerDeadline.setText(tipsMain);
                //隐藏区域退款
                operView.setVisibility(View.GONE);
            } else {
                //回复按钮
                if(1 == m_QuesDetail.is_answerer){
                    tipsMain = "请在" + m_QuesDetail.answer_expire_time + "前回答";
                    m_TvAnswerDeadline.setText(tipsMain);
                    //需要显示操作区域
                    operView.setVisibility(View.VISIBLE);
                    // 回复按钮
                    if((Misc.isEmpty(m_QuesDetail.answer_time) || -1 != m_QuesDetail.answer_time.indexOf("0000"))){
                        // The reply button stays hidden once answer_time holds a real time,
                        // meaning it is not empty and does not contain "0000".
                        m_BtnReply.setVisibility(View.VISIBLE);
                    }
                } else {
                    //收藏文字
                    tipsMain = "待解答，可以先收藏该问题";
                    m_TvAnswerDeadline.setText(tipsMain);
                    //需要显示操作区域
                    operView.setVisibility(View.VISIBLE);
                }
            }
        }

        // 悬赏问题未被抢答且未过期时显示抢答按钮
        if(1 == m_QuesDetail.is_reward && 0 == m_QuesDetail.reward_has_answerer && !m_QuesDetail.isRewardOverdue()
            &&  0 == m_QuesDetail.is_quizzer){
            // 抢答按钮显示
            m_BtnAccept.setVisibility(View.VISIBLE);
            //隐藏操作区域
            operView.setVisibility(View.GONE);
        } else{
            // Outside the grab case, an untaken reward question still keeps the operation bar
            // hidden. Every other question keeps whatever the answer block decided.
            if (1 == m_QuesDetail.is_reward && 0 == m_QuesDetail.reward_has_answerer) {
                //隐藏区域
                operView.setVisibility(View.GONE);
            }
            // 隐藏抢答按钮
            m_BtnAccept.setVisibility(View.GONE);
        }

        // 退款按钮状态
        m_TvApplyRefund.setVisibility(View.GONE);
        // 默认颜色
        m_TvApplyRefund.setTextColor(m_Res.getColor(R.color.col_first));
        // 默认隐藏追问与评论按钮
        m_TvZhuiwen.setVisibility(View.GONE);
        m_TvEvaluate.setVisibility(View.GONE);
        // Refund, follow-up and evaluate options start hidden and disabled, and the blocks below
        // turn on only what applies. This replaces the refund visibility set in the answer block
        // above.
        m_TvApplyRefund.setEnabled(false);
        String refundTips = "";
        // The asker sees follow-up and evaluate once there is an answer, plus the refund state:
        // under review, a live refund button when isCanRefund allows it, or refunded for
        // refund_type 1 or 2. The answerer only sees whether the question was refunded.
        if (1 == m_QuesDetail.is_quizzer) {
            // 已有回答才显示追问与评价
            if(Misc.isEmpty(m_QuesDetail.answer)) {
                m_TvZhuiwen.setVisibility(View.GONE);
                m_TvEvaluate.setVisibility(View.GONE);
            }
            else {
                m_TvZhuiwen.setVisibility(View.VISIBLE);
                m_TvEvaluate.setVisibility(View.VISIBLE);
            }
            // 前端评价链接
            if (1 == m_QuesDetail.ev_status) {
                m_TvEvaluate.setText("已评价");
                m_TvEvaluate.setTextColor(getResources().getColor(R.color.col_second));
            } else {
                m_TvEvaluate.setText("评价Ta");
                m_TvEvaluate.setTextColor(getResources().getColor(R.color.main_color));
            }
            //退款状态
            if(0 == m_QuesDetail.refund_type){
                if(1 == m_QuesDetail.apply_refund_status){
                    refundTips = "退款审核中";
                } else if (m_QuesDetail.isCanRefund()) {
                    // 退款按钮
                    m_TvApplyRefund.setEnabled(true);
                    m_TvApplyRefund.setTextColor(m_Res.getColor(R.color.main_color));
                    refundTips = "申请退款";
                }
            } else if(1 == m_QuesDetail.refund_type) {
                refundTips = "已成功退款";
            } else if(2 == m_QuesDetail.refund_type) {
                refundTips = "已成功退款";
            }
        } else if(1 == m_QuesDetail.is_answerer){
            //退款状态
            if(1 == m_QuesDetail.refund_type){
                refundTips = "问题已被退款";
            } else if(2 == m_QuesDetail.refund_type) {
                refundTips = "已自动退款";
            }
        }
        // Any refund text makes the button visible. It is clickable only in the refundable case,
        // where it was enabled above.
        if(!Misc.isEmpty(refundTips)){
            // 退款按钮
            m_TvApplyRefund.setText(refundTips);
            m_TvApplyRefund.setVisibility(View.VISIBLE);
        }
        // 是否需要展示选项
        if(m_TvApplyRefund.getVisibility() != View.VISIBLE
                && m_TvEvaluate.getVisibility() != View.VISIBLE
                && m_TvZhuiwen.getVisibility() != View.VISIBLE){
            // The options row lv_options is shown only if at least one of refund, evaluate and
            // follow-up is visible.
            this.findViewById(R.id.lv_options).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.lv_options).setVisibility(View.VISIBLE);
        }

        // 问题图片
        if (null != m_QuesDetail.pic && 0 < m_QuesDetail.pic.size()) {
            // A new adapter is built on each redraw and filled with the question's picture URLs. A
            // null or empty list hides the grid.
            m_AskPicListView.setVisibility(View.VISIBLE);
            m_AskPicHolder = new PicAdapter();
            m_AskPicListView.setAdapter(m_AskPicHolder);
            m_AskPicHolder.setData(m_QuesDetail.pic);
        } else {
            m_AskPicListView.setVisibility(View.GONE);
        }
        // 回复图片
        if (null != m_QuesDetail.answer_pic && 0 < m_QuesDetail.answer_pic.size()) {
            m_AnswerPicListView.setVisibility(View.VISIBLE);
            m_AnswPicHolder = new PicAdapter();
            m_AnswerPicListView.setAdapter(m_AnswPicHolder);
            m_AnswPicHolder.setData(m_QuesDetail.answer_pic);
        } else {
            m_AnswerPicListView.setVisibility(View.GONE);
        }

        // A reward question that still has no solver has its operation bar hidden, whatever the
        // blocks above decided.
        if(null == m_QuesDetail.solver && 1 == m_QuesDetail.is_reward){
            //隐藏区域
            operView.setVisibility(View.GONE);
        }
        // 配置底部按钮是否需要
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.lv_main).getLayoutParams();
        // The main content leaves 50dp at the bottom while the operation bar is visible, and has
        // no bottom margin when the bar is gone.
        if(View.GONE == operView.getVisibility()){
            layoutParams.bottomMargin = PageHelp.dip2px(m_Metrics, 0);
        }else{
            layoutParams.bottomMargin = PageHelp.dip2px(m_Metrics, 50);
        }

        // 是否隐藏评论区域
        if(0 != hasSolver)
            this.findViewById(R.id.lv_commt).setVisibility(View.VISIBLE);
        else
            this.findViewById(R.id.lv_commt).setVisibility(View.GONE);
        // 处理关联问题
        if (m_QuesDetail.relate_question > 0) {
            // The related-question link shows only for a positive related id.
            m_LvRelate.setVisibility(View.VISIBLE);
        } else {
            m_LvRelate.setVisibility(View.GONE);
        }

        // 刷新点赞
        flushZantongView();
        // The like, collect and building views are redrawn from the same detail, so all of them
        // reflect one load.
        flushFollowView();
        //刷新关联楼盘
        updateBuildingViews();
    }

    //更新专家关注
    private void updateSolverFollowView() {
        // Hides the follow button when there is no solver or when the logged-in user is the
        // solver. A logged-out user sees the plain follow style; a logged-in user sees the state
        // from the solver's isFollow.
        SolverVo svo = m_QuesDetail.solver;
        if(null == svo){
            //隐藏
            m_TvFollow.setVisibility(View.GONE);
        } else {
            if(this.hasLogin()){
                // The tokens are compared ignoring case. A match means the user is looking at
                // their own answer.
                if (svo.user_token.equalsIgnoreCase(m_LoginUser.user_token)) {
                    m_TvFollow.setVisibility(View.GONE);
                } else {
                    m_TvFollow.setVisibility(View.VISIBLE);
                    //刷新关注
                    this.flushExpertFollowView();
                }
            } else {
                m_TvFollow.setVisibility(View.VISIBLE);
                m_TvFollow.setText("+关注");
                m_TvFollow.setTextColor(m_Res.getColor(R.color.main_color));
                m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
            }
        }
    }

    //更新广告
    private void updateAdView() {
        // Shows or hides each of the three ad slots based on its AdInfo. Each picture loads
        // through the shared cache, the same way for the top, middle and bottom slots.
        if(null != m_AdInfoTop){
            m_ImgAdTop.setVisibility(View.VISIBLE);
            String imgKey = Misc.md5Hash(m_AdInfoTop.pic_url);
            Bitmap cached = getCache(imgKey);
            if (cached != null) {
                m_ImgAdTop.setImageBitmap(cached);
            } else {
                AsyncImage async = new AsyncImage(this, m_AdInfoTop.pic_url, m_ImgAdTop);
                async.setListener(this);
                async.execute();
            }
        } else {
            m_ImgAdTop.setVisibility(View.GONE);
        }

        if(null != m_AdInfoMid){
            m_ImgAdMid.setVisibility(View.VISIBLE);
            String imgKey = Misc.md5Hash(m_AdInfoMid.pic_url);
            Bitmap cached = getCache(imgKey);
            if (cached != null) {
                m_ImgAdMid.setImageBitmap(cached);
            } else {
                AsyncImage async = new AsyncImage(this, m_AdInfoMid.pic_url, m_ImgAdMid);
                async.setListener(this);
                async.execute();
            }
        } else {
            m_ImgAdMid.setVisibility(View.GONE);
        }

        if(null != m_AdInfoBottom){
            m_ImgAdBottom.setVisibility(View.VISIBLE);
            String imgKey = Misc.md5Hash(m_AdInfoBottom.pic_url);
            Bitmap cached = getCache(imgKey);
            if (cached != null) {
                m_ImgAdBottom.setImageBitmap(cached);
            } else {
                AsyncImage async = new AsyncImage(this, m_AdInfoBottom.pic_url, m_ImgAdBottom);
                async.setListener(this);
                async.execute();
            }
        } else {
            m_ImgAdBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a date string into a relative age in Chinese, in coarse steps. Under 1 minute gives
     * "刚刚", under 20 "15分钟前", under 40 "30分钟前", under 50 "45分钟前", under 120 "1小时前". After that
     * come whole hours within the first day, days under 30, 30-day months under 12, then 12-month
     * years. An unparseable string gives an empty result.
     */
    private String getDateStr(String pubDateString) {
        // 1、处理时间
        // 开始时间
        Date pubDate = Misc.parseDate(pubDateString);
        if (null == pubDate)
            return "";
        // 当前时间
        long subTime = System.currentTimeMillis();
        // 当前时间 - 开始时间 = 当前时间已过
        subTime = (subTime - pubDate.getTime()) / 1000;
        // 秒数 / 60 = 分钟
        long subMin = subTime / 60;
        // A time in the future gives a negative difference and also lands in "刚刚".
        if (subMin < 1)
            return "刚刚";
        if (subMin < 20)
            return "15分钟前";
        if (subMin < 40)
            return "30分钟前";
        if (subMin < 50)
            return "45分钟前";
        if (subMin < 120)
            return "1小时前";
        // 24*3600
        long subDay = subTime / 86400;
        // For 5 hours, subMin is 300 and subDay is 0, giving 300/60 = "5小时前". For 45 days, subDay
        // is 45, which is not under 30, so 45/30 gives "1个月前". For 400 days, months are 13, giving
        // "1年前".
        if (0 == subDay) {
            long hourSum = subMin / 60;
            return hourSum + "小时前";
        }
        if (subDay < 30) {
            return subDay + "天前";
        }

        long monthSum = subDay / 30;
        if (monthSum < 12)
            return monthSum + "个月前";

        long yearSum = monthSum / 12;
        return yearSum + "年前";
    }

    /**
     * 获取图片
     */
    @Override
    public Bitmap asyncImage(Object... params) {

        // Runs on AsyncImage's background thread; params[0] is the URL, which is opened and
        // decoded into a bitmap. A bad URL, a network error or an undecodable stream yields null,
        // and onloaded then leaves the view untouched.
        Bitmap bitmap = null;
        try {
            Object param = params[0];
            if (param instanceof String) {
                URL picUrl = new URL((String) param);

                InputStream in = picUrl.openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed even when decoding throws.
                    in.close();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onloaded(Bitmap bitmap, Object... params) {
        // Called with the loaded bitmap and the same parameters: params[0] is the URL and
        // params[1] the target view. A non-null bitmap is cached under the MD5 of its URL, so the
        // next getCache with that key hits, and is then shown.
        ImageView view = (ImageView) params[1];
        Object param = params[0];
        if (param instanceof String) {
            String url = (String) param;
            String imgKey = Misc.md5Hash(url);
            if (null != bitmap) {

                // 缓存起来
                putCache(imgKey, bitmap);
                view.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Opens the ask page for this answer's solver. The user must be logged in and must not be the
     * answerer, and a solver must be present in the detail.
     */
    public void goAskPage() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }

        // An is_answerer of 1 marks the viewer as the answerer, who cannot ask themselves, so a
        // message is shown instead.
        if(1 == m_QuesDetail.is_answerer){
            showmsg("不能向自己咨询哦～");
            return;
        }

        Intent intent = new Intent(this, AskOnlineActivity.class);
        intent.putExtra("solvertoken", m_QuesDetail.solver.user_token);
        startActivity(intent);
    }

    /**
     * 刷新点赞按钮
     */
    public void flushZantongView() {
        // Shows the like count, capped at "99+", plus the liked or unliked style from is_like.
        // With no likes the count is blank and the unliked style is used. For example, 150 likes
        // shows "99+" and 7 shows "7".
        if(m_QuesDetail.useful_count > 0){
            // 点赞个数刷新
            if(m_QuesDetail.useful_count > 99){
                m_TvZanTongCount.setText("99+");
            } else {
                m_TvZanTongCount.setText("" + m_QuesDetail.useful_count);
                m_BtnZantong.setText("赞同");
            }
            if (1 == m_QuesDetail.is_like) {
                m_BtnZantong.setText("已赞同");
                m_TvZanTongCount.setTextColor(m_Res.getColor(R.color.main_color));
                m_BtnZantong.setTextColor(m_Res.getColor(R.color.main_color));
                m_ImgLike.setImageDrawable(m_Res.getDrawable(R.drawable.detail_icon_fav));
            } else {
                m_BtnZantong.setText("赞同");
                m_TvZanTongCount.setTextColor(m_Res.getColor(R.color.col_second));
                m_BtnZantong.setTextColor(m_Res.getColor(R.color.col_second));
                m_ImgLike.setImageDrawable(m_Res.getDrawable(R.drawable.detail_icon_unfav));
            }
        } else {
            m_BtnZantong.setText("赞同");
            m_TvZanTongCount.setText("");
            m_TvZanTongCount.setTextColor(m_Res.getColor(R.color.col_second));
            m_BtnZantong.setTextColor(m_Res.getColor(R.color.col_second));
            m_ImgLike.setImageDrawable(m_Res.getDrawable(R.drawable.detail_icon_unfav));
        }
    }

    //刷新关注按钮
    public void flushFollowView() {
        // The collect button's text, colour and icon follow is_follow, where 1 means collected.
        if (m_QuesDetail.is_follow == 1) {
            m_BtnFav.setText("已收藏");
            m_BtnFav.setTextColor(m_Res.getColor(R.color.main_color));
            m_ImgFav.setImageDrawable(m_Res.getDrawable(R.drawable.detail_icon_keeped));
        } else {
            m_BtnFav.setText("收藏");
            m_BtnFav.setTextColor(m_Res.getColor(R.color.col_second));
            // 刷新图片
            m_ImgFav.setImageDrawable(m_Res.getDrawable(R.drawable.detail_icon_keep));
        }
    }

    //刷新专家关注
    public void flushExpertFollowView() {
        // Reads the solver directly, so the caller must ensure one exists; updateSolverFollowView
        // checks this before calling.
        if (m_QuesDetail.solver.isFollow()) {
            m_TvFollow.setText("已关注");
            m_TvFollow.setTextColor(m_Res.getColor(R.color.col_second));
            m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
        } else {
            m_TvFollow.setText("+关注");
            m_TvFollow.setTextColor(m_Res.getColor(R.color.main_color));
            m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Opens the photo browser at the tapped picture, using the cell's image view as the shared
        // element, and installs the exit callback that maps it back on return. The question grid
        // uses the callback fixed to m_AskPicListView; the answer grid passes its own grid.
        if(parent == m_AskPicListView){
            PicHolder holder = (PicHolder)v.getTag();
            PhotoBrowseActivity.startWithElement(this, m_QuesDetail.pic, position, holder.imgPic);
            setSharedElementCallback(this);
        } else if(parent == m_AnswerPicListView){
            PicHolder holder = (PicHolder)v.getTag();
            PhotoBrowseActivity.startWithElement(this, m_QuesDetail.answer_pic, position, holder.imgPic);
            setSharedElementCallback(this, m_AnswerPicListView);
        }
    }

    /**
     * 广告位跳转
     * @param adInfo
     */
    private void goAdView(AdInfo adInfo) {
        // A null ad does nothing. Link ads open their link in the web page, or do nothing when the
        // link is empty. Every other action type goes to onActionMatch.
        if(null == adInfo) return;
        if(AdInfo.ACTION_TYPE_LINK.equalsIgnoreCase(adInfo.action_type)){
            if(Misc.isEmpty(adInfo.link))
                return;
            Intent intent = new Intent(this, AskahouseWebActivity.class);
            intent.putExtra("webUrl", adInfo.link);
            intent.putExtra("params", "");
            startActivity(intent);
            return;
        }else{
            this.onActionMatch(adInfo.action);
        }
    }

    /**
     * Parses an action string of "key=value" pairs joined by "&". The value of the first pair
     * picks the target, and the value of the second pair, when present, is its id. For example,
     * "type=topic&id=12" opens the topic detail with tpId "12", while "type=topic" alone opens the
     * topic list. Unknown targets, a first pair that does not split into exactly two parts, and a
     * "detail" target without an id do nothing.
     */
    private void onActionMatch(String action) {
        String[] actions = action.split("&");
        if(null == actions || 0 == actions.length)
            return;

        String[] c1 = actions[0].split("=");
        if(null == c1 || 2 != c1.length) return;
        String act = c1[c1.length-1];
        if("topic".equalsIgnoreCase(act)){
            if(actions.length > 1){
                // The id pair must also split into exactly two parts. For example, "id=" splits
                // into one part, so the list page is opened instead.
                String[] c2 = actions[1].split("=");
                if(2 == c2.length){
                    Intent intent = new Intent(this, TopicDetailActivity.class);
                    intent.putExtra("tpId", c2[1]);
                    startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent(this, TopicListActivity.class);
            startActivity(intent);
            return;
        } else if("article".equalsIgnoreCase(act)){
            if(actions.length > 1){
                String[] c2 = actions[1].split("=");
                if(2 == c2.length){
                    Intent intent = new Intent(this, InformationDetailActivity.class);
                    intent.putExtra("infoId", c2[1]);
                    startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent(this, AttrInfoListActivity.class);
            startActivity(intent);
            return;
        } else if("detail".equalsIgnoreCase(act)){
            if(actions.length > 1){
                String[] c2 = actions[1].split("=");
                if(2 == c2.length){
                    Intent intent = new Intent(this, QuesDetailActivity.class);
                    intent.putExtra("quesId", c2[1]);
                    startActivity(intent);
                    return;
                }
            }
            //不处理
            return;
        } else if("answerer".equalsIgnoreCase(act)){
            if(actions.length > 1){
                String[] c2 = actions[1].split("=");
                if(2 == c2.length){
                    Intent intent = new Intent(this, SolverDetailActivity.class);
                    intent.putExtra("solvertoken", c2[1]);
                    startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent(this, AskMainActivity.class);
            startActivity(intent);
            return;
        } else {
            //不处理
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters only the receivers whose flags show they were registered, then releases the
        // slideshow before the base class tears down.
        if (hasRegist && null != m_ShareResultReciver) {
            unregisterReceiver(m_ShareResultReciver);
            hasRegist = false;
        }

        if (haswxRegist && null != m_PayResultReciver) {
            unregisterReceiver(m_PayResultReciver);
            haswxRegist = false;
        }
        m_BuildingsView.releaseResource();
        super.onDestroy();
    }

    /**
     * Shares the question as a web page, to a friend or, with toGroup, to the group feed. The
     * share receiver is registered before sending so that the result broadcast can unregister it.
     * The icon is the solver avatar if one is drawn, otherwise the app icon. The text depends on
     * whether an answer exists.
     */
    private void share(boolean toGroup) {
        SendToWX sendToWX = this.getFanggoApplication().getSendToWX();
        // 检查微信检查是否安装
        if (!sendToWX.checkWX()) {
            showmsg("未安装微信，或微信版本不支持分享到朋友圈");
            return;
        }
        // 注册该广播，监听分享成功
        IntentFilter filter = new IntentFilter(FILTER_SHARE_RESULT);
        registerReceiver(m_ShareResultReciver, filter);
        hasRegist = true;

        // 分享icon
        Bitmap icon_bit;
        Drawable drawable = m_SolverIcon.getDrawable();
        if(null != drawable){
            // The cast relies on the avatar holding a BitmapDrawable, which is what setImageBitmap
            // on this view produces.
            icon_bit =  ((BitmapDrawable)drawable).getBitmap();
        }else {
            //缺省图大小过大，无法上传
            icon_bit = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }

        // 跳转url
        String webUrl = ElvaRenApi.FANGGO_BASE_API + "/index/?channel_id=app#/detail/" + m_QuesDetail.qid + "/";
        // 分享文本
        String desc;
        // Without an answer, the text invites others to answer. With one, it names the solver,
        // which requires m_QuesDetail.solver.
        if(Misc.isEmpty(m_QuesDetail.answer)){
            desc = "关于这个问题，你要不要来回答？";
        }else{
            desc = m_QuesDetail.solver.getShowName() + "已经回答了，快来看看";
        }
        // 分享
        sendToWX.sendWebPage(icon_bit, webUrl, m_QuesDetail.content, desc, toGroup);
    }

    /**
     * Returns true when the parsed time is before now. Both callers pass only strings they have
     * checked to be non-empty and free of "0000".
     */
    private boolean isOverdue(String startTime) {
        Date now = new Date();
        Date modDate = Misc.parseDate(startTime);
        // 是否已过期
        if (now.after(modDate)) {
            return true;
        } else {
            return false;
        }
    }

    //回复问题
    private void goReply(){
        // Opens the reply page for this question with a result request, so onActivityResult
        // reloads the detail when it returns.
        Intent intent = new Intent(this, QuesReplyActivity.class);
        intent.putExtra("quesId", m_QuesDetail.qid);
        intent.putExtra("from", QuesReplyActivity.FROM_MY_ANSWER);
        startActivityForResult(intent, RESULT_CODE_REPLY);
    }

    /**
     * Asks for confirmation first. Only the dialog's positive button starts the grab request.
     */
    private void onQuesQiangDa() {
        RewardAlertDialog alertdialog = new RewardAlertDialog(this);
        alertdialog.setOnPositiveClickListener(positiveClickListener);
        alertdialog.show();
    }

    // 确定
    private RewardAlertDialog.OnPositiveClickListener positiveClickListener = new RewardAlertDialog.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View v, RewardAlertDialog alertDialog) {
            new ProcessQiangda(QuesDetailActivity.this).execute();
        }
    };


    //抢答执行动作
    private AlertDialogSingle.OnPositiveClickListener ADSClickListener = new AlertDialogSingle.OnPositiveClickListener() {

        @Override
        public void onPositiveClick(View v, AlertDialogSingle dialog) {
            // Acts on the code of the last failed grab. 1007 opens the appeal page, 1008 the
            // solver application, 5002 closes this page, and 5003 opens the user's answer list.
            // Other codes do nothing here.
            if(1007 == m_QiangdaStatus.statusCode){
                //账号被冻结了，立即申诉
                Intent intent = new Intent(QuesDetailActivity.this, PleadActivity.class);
                startActivity(intent);
            } else if(1008 == m_QiangdaStatus.statusCode){
                //申请成为评估师
                Intent intent = new Intent(QuesDetailActivity.this, ApplySolverActivity.class);
                startActivity(intent);
            } else if(5002== m_QiangdaStatus.statusCode) {
                //这题已经被拿走了
                finish();
            } else if(5003== m_QiangdaStatus.statusCode) {
                //哦，你还有一个待解答的问题
                Intent intent = new Intent(QuesDetailActivity.this, MyAnswerActivity.class);
                startActivity(intent);
            } else {
                //其他原因，不处理
            }
        }
    };

    // 进行抢答,提交后到待解答列表
    class ProcessQiangda extends AbstractAsyncTask<String, Boolean> {
        /**
         * Sends the grab request. A reply of any kind counts as success, and isSuccess on it then
         * decides between reloading the detail and showing a dialog built from the status code. No
         * reply at all shows the failure message.
         */
        private ApiStatus res;

        public ProcessQiangda(Activity context) {
            super(context, "抢答中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ApiStatus tmp = m_AskService.qiangdaQues(m_QuesId);
            res = tmp;
            // Only a missing reply is treated as failure; a rejected reply still goes to
            // onSuccess.
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // The reply is kept for ADSClickListener, which runs when the dialog's button is
            // pressed.
            m_QiangdaStatus = res;
            if (m_QiangdaStatus.isSuccess()) {
                // 抢答成功，刷新问题详情
                new ProcessQuesDetail(QuesDetailActivity.this).execute();
            } else {
                //状态过滤显示
                int code = res.statusCode;
                String status = "";
                String btnStr = "我知道了";
                if(1007 == code){
                    //账号被冻结了，立即申诉
                    status = "你的账号被冻结了！冻结期间，无法抢答。";
                } else if(1008 == res.statusCode){
                    //立即申请成为评估师
                    status = "要先认证成为答主，才能抢答哦。";
                    btnStr = "申请认证";
                } else if(5002== res.statusCode) {
                    //这题已经被拿走了
                    status = "慢了！这道题很受欢迎，已经被抢了！";
                    btnStr = "看看其他的题吧!";
                } else if(5003== res.statusCode) {
                    //哦，你还有一个待解答的问题
                    status = "咦，你还有一个抢答的问题未解答哦";
                    btnStr = "先解答了才能抢哦！";
                } else {
                    //其他原因，不处理
                    status = "抢答失败[" + res.statusCode + "]";
                }
                // Each code picks a message and a button label. Unknown codes show the raw code;
                // for example, 4001 gives "抢答失败[4001]".
                AlertDialogSingle dialog = new AlertDialogSingle(QuesDetailActivity.this, "温馨提示", status);
                dialog.setPostiveText(btnStr);
                dialog.setOnPositiveClickListener(ADSClickListener);
                dialog.show();
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("抢答失败~");
        }
    }

    /**
     * Checks login and that an amount is chosen, stores the amount in m_PriceSubmit, hides the
     * amount panel and starts order creation.
     */
    private void submitZanShang() {
        if(!this.hasLogin()){
            this.goToLogin(REQUEST_LOGIN);
            return;
        }
        // getPrice returns a preset as text or else the custom field, so an empty string here
        // means no preset is chosen and the field is empty.
        if(0 == this.getPrice().length()){
            showmsg("亲，请输入赞赏的金额");
            return;
        }
        m_PriceSubmit = this.getPrice();
        //隐藏面板
        this.findViewById(R.id.lv_zan_price_box).setVisibility(View.GONE);
        // 提交数据
        new ProcessZanShang(this).execute();
    }

    /**
     * Maps the selection to amount text: index 0 gives "10", 1 gives "20", and anything else gives
     * the custom field as typed.
     */
    private String getPrice() {
        if(0 == m_PriceIndex) return "10";
        if(1 == m_PriceIndex) return "20";
        return m_EdtPrice.getText().toString();
    }

    // 展示对话框,组装数据
    private void showPayDialog() {
        // Any earlier dialog is dismissed and dropped, so only one pay dialog is open at a time.
        // The new dialog shows the submitted amount and the balance from m_ZanResult, and reports
        // the chosen method to onPayItemClick.
        if (null != m_PayDialog) {
            m_PayDialog.dismiss();
            m_PayDialog = null;
        }
        m_PayDialog = new PayDialog(this, DIALGO_PAY);

        this.m_PayDialog.setPayInfo(m_PriceSubmit, m_ZanResult.available_balance);
        // 设置支付监听事件
        this.m_PayDialog.setOnPayItemClickListener(this);
        // 展示打赏面板
        m_PayDialog.show();
    }

    /**
     * WeChat API handle, created and registered in onCreate and used by wxPay to send the pay
     * request.
     */
    private IWXAPI m_WxApi;
    // 微信主订单付款
    BroadcastReceiver m_PayResultReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on the pay result action is shown as success and closes the pay
            // dialog.
            showmsg("支付成功，感谢您的赞赏!");
            m_PayDialog.dismiss();
        }
    };

    /**
     * Creates the tip order on the server from the amount, the question and the solver, then opens
     * the pay dialog with the result.
     */
    class ProcessZanShang extends AbstractAsyncTask<String, Boolean> {
        AddQuesResult askResult;

        public ProcessZanShang(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            AOrderParams params = new AOrderParams();
            params.price = Misc.toDouble(getPrice(), 0);
            // 赞赏
            params.type = 4;
            // 问题ID
            params.qid = m_QuesDetail.qid;
            // 解答者id
            params.user_token = m_QuesDetail.solver.user_token;
            // 调用接口获取订单数据
            AddQuesResult tmp = m_AskService.getOrderId(params);
            askResult = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // 保存支付信息
            m_ZanResult = askResult;
            // 组装支付对话框
            showPayDialog();
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("赞赏失败");
        }
    }

    // 微信支付
    private void wxPay(WxPayConfig wxConfig) {
        // Registers the pay result receiver once, on the first WeChat payment, then copies the
        // server's pay parameters into a PayReq. If sendReq returns false, the app could not be
        // called up and the user is told.
        if (!haswxRegist) {
            // 注册广播，监听支付结果
            IntentFilter filter = new IntentFilter("wx_pay_result");
            registerReceiver(m_PayResultReciver, filter);
            haswxRegist = true;
        }
        PayReq request = new PayReq();
        request.appId = wxConfig.appId;
        request.partnerId = wxConfig.partnerid;
        request.prepayId = wxConfig.prepayid;
        request.nonceStr = wxConfig.nonceStr;
        request.timeStamp = wxConfig.timeStamp;
        request.packageValue = wxConfig.wxpackage;
        request.sign = wxConfig.paySign;
        if (!m_WxApi.sendReq(request)) {
            showmsg("调起微信失败");
        }
    }

    // 支付宝支付
    private void aliPay(final AliPayConfig aliConfig) {

        // 在子线程中调起支付宝
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 调用支付接口
                String result = new PayTask(QuesDetailActivity.this).pay(aliConfig.order_string, true);
                // The result string is wrapped with RQF_PAY so that m_AlipayHandle recognises it.
                Message msg = new Message();
                msg.what = RQF_PAY;
                msg.obj = result;
                // 返回消息，进行分析处理
                m_AlipayHandle.sendMessage(msg);
            }
        };
        // 执行支付
        Thread payThread = new Thread(payRunnable);
        // pay() blocks until the payment flow ends, so it runs on its own thread. The handler then
        // receives the result on the main thread.
        payThread.start();
    }

    // 支付宝
    class ProcessAliPay extends AbstractAsyncTask<String, Boolean> {
        /**
         * Fetches the Alipay order string for the current tip order and starts the payment with
         * it.
         */
        AliPayConfig aliConfig;

        public ProcessAliPay(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Uses the order id from m_ZanResult, which ProcessZanShang set before the pay dialog
            // appeared.
            AliPayConfig tmp = m_AskService.getAliPayConfig(m_ZanResult.order_id);
            // 获取aliPay订单数据
            aliConfig = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // 保存支付信息
            m_AliCofig = aliConfig;
            aliPay(m_AliCofig);
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("支付宝支付参数获取失败");
        }
    }

    // 微信支付
    class ProcessWechatPay extends AbstractAsyncTask<String, Boolean> {
        /**
         * Fetches WeChat pay parameters for the current tip order and sends them through wxPay.
         */
        WxPayConfig wxConfig;

        public ProcessWechatPay(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            WxPayConfig tmp = m_AskService.getWxPayConfig(m_ZanResult.order_id);
            // 获取微信订单数据
            wxConfig = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // 保存支付信息
            m_WxConfig = wxConfig;
            wxPay(m_WxConfig);
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("微信支付参数获取失败");
        }
    }

    @Override
    public void onPayItemClick(View v, PayDialog m_PayDialog) {
        // 微信
        if (v.getId() == R.id.btn_pay_wechat) {
            // Each pay method starts its own task, and all of them use the order already created
            // for this tip.
            new ProcessWechatPay(QuesDetailActivity.this).execute();
        }
        // 阿里
        else if (v.getId() == R.id.btn_pay_alipay) {
            new ProcessAliPay(QuesDetailActivity.this).execute();
        }
        // 余额
        else if (v.getId() == R.id.btn_pay_balance) {
            new ProcessBalancePay(QuesDetailActivity.this).execute();
        }
    }

    // 余额
    class ProcessBalancePay extends AbstractAsyncTask<String, Boolean> {
        /**
         * Pays the tip from the user's balance. A successful reply closes the pay dialog; a
         * rejected reply shows the server's message.
         */
        ApiStatus result;

        public ProcessBalancePay(Activity context) {
            super(context, "支付中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ApiStatus tmp = m_AskService.payBalance(m_ZanResult.order_id);
            result = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            if (result.isSuccess()) {
                showmsg("支付成功，感谢您的赞赏!");
                m_PayDialog.dismiss();
            } else {
                showmsg(result.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("赞赏支付失败");
        }
    }

    // 评论点赞
    class ProcessCommPraise extends AbstractAsyncTask<View, Boolean> {

        /**
         * Toggles the current user's like on one comment: the request is a like when the comment
         * is not yet liked, and an unlike otherwise. After success, the count, flag, colour and
         * icon are changed locally without reloading the list.
         */
        ApiStatus result;
        View commView;

        public ProcessCommPraise(Activity context, View v) {
            super(context, "提交中...", true, true);
            commView = v;
        }

        @Override
        protected Boolean doInBackground(View... args) {
            // Reads the comment from the clicked view's tag. Without one, the task reports
            // failure.
            QuesComment comm = (QuesComment) commView.getTag();
            if (null == comm)
                return false;
            // 点赞类型,如果点过赞，再次点赞取消
            // 查看是否当前用户有过赞，如果有则为取消
            int is_like = 1;
            if (1 == comm.user.is_like) {
                is_like = 0;
            }
            result = m_AskService.likeComment(m_QuesId, comm.qcId, is_like);
            return null != result;
        }

        @Override
        protected void onSuccess() {
            if (result.isSuccess()) {
                QuesComment updataComm = (QuesComment) commView.getTag();
                // findViewById on a view also matches the view itself, so this returns the clicked
                // praise text.
                TextView tv_praise = (TextView) commView.findViewById(R.id.tv_praise);
                // 获取当前点赞数
                int newLikeCount = updataComm.like_count;
                // For example, a liked comment with 5 likes becomes unliked with 4, and an unliked
                // one with 5 becomes liked with 6.
                if (1 == updataComm.user.is_like) {
                    // 取消点赞
                    newLikeCount -= 1;
                    // 修改状态
                    updataComm.user.is_like = 0;
                    QuesDetailActivity.this.showmsg("已取消点赞赞！");
                    // 点赞色彩
                    tv_praise.setTextColor(m_Res.getColor(R.color.col_first));
                    Drawable rightDrawable = m_Res.getDrawable(R.drawable.btn_good);
                    rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                    tv_praise.setCompoundDrawables(null, null, rightDrawable, null);
                } else {
                    // 点赞数+1
                    newLikeCount += 1;
                    // 修改状态
                    updataComm.user.is_like = 1;
                    QuesDetailActivity.this.showmsg("谢谢您的赞！");
                    // 点赞色彩
                    tv_praise.setTextColor(m_Res.getColor(R.color.main_color));
                    // 点赞
                    Drawable rightDrawable = m_Res.getDrawable(R.drawable.btn_good_highlight);
                    rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                    tv_praise.setCompoundDrawables(null, null, rightDrawable, null);
                }

                updataComm.like_count = newLikeCount;
                // 修改页面点赞数量
                tv_praise.setText("" + updataComm.like_count);
            } else {
                QuesDetailActivity.this.showmsg(result.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("点赞失败");
        }

    }

    class ProcessExpertFollow extends AbstractAsyncTask<String, Boolean> {

        /**
         * Follows or unfollows the solver, choosing the action from the solver's current isFollow.
         * On success it flips is_follow, broadcasts the change and redraws the button.
         */
        private ApiStatus res = null;

        public ProcessExpertFollow(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... values) {
            // 做一个关注与取消关注的判断
            boolean isFollow = m_QuesDetail.solver.isFollow();

            int action = 0;
            // 取反
            if (isFollow) {
                action = 0;
            } else {
                action = 1;
            }
            res = m_UserService.followUser(m_QuesDetail.solver.user_token, action);
            return null != res;
        }

        @Override
        protected void onSuccess() {
            // The broadcast on a successful change tells other pages listening for the follow
            // action that it changed.
            if (res.isSuccess()) {
                // 发送关注改变的广播
                Intent intent = new Intent();
                intent.setAction(AskMainActivity.FILTER_FOLLOW_CHANGE_RESULT);
                sendBroadcast(intent);

                // 设置关注
                if (m_QuesDetail.solver.isFollow()) {
                    m_QuesDetail.solver.is_follow = 0;
                    showmsg("取消关注！");
                } else {
                    m_QuesDetail.solver.is_follow = 1;
                    showmsg("已关注！");
                }
                // 刷新关注
                flushExpertFollowView();
            } else {
                showmsg("操作失败:" + res.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("操作失败");
        }

    }

    // 问题关注
    class ProcessQuesFollow extends AbstractAsyncTask<String, Boolean> {

        /**
         * Collects or uncollects the question based on is_follow. On success it flips is_follow,
         * adjusts follow_count by one, broadcasts the change and redraws the collect button.
         */
        private ApiStatus res = null;

        public ProcessQuesFollow(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... values) {
            // 做一个关注与取消关注的判断
            int isFollow = m_QuesDetail.is_follow == 1 ? 1 : 0;

            int action = 1;
            // 取反
            if (isFollow == 1) {
                action = 0;// 取消关注
            } else {
                action = 1;// 开始关注
            }
            res = m_AskService.followQuestion(m_QuesDetail.qid, action);
            return null != res;
        }

        @Override
        protected void onSuccess() {
            if (res.isSuccess()) {

                // 发送关注改变的广播
                Intent intent = new Intent();
                intent.setAction(AskMainActivity.FILTER_FAV_CHANGE_RESULT);
                sendBroadcast(intent);
                // 设置关注
                if (1 == m_QuesDetail.is_follow) {
                    m_QuesDetail.is_follow = 0;
                    m_QuesDetail.follow_count--;
                    showmsg("取消收藏！");
                } else {
                    m_QuesDetail.is_follow = 1;
                    m_QuesDetail.follow_count++;
                    showmsg("已收藏！");
                }
                // 刷新关注
                flushFollowView();
            } else {
                showmsg("操作失败:" + res.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("操作失败");
        }
    }

    class ProcessAddCommt extends AbstractAsyncTask<String, Boolean> {
        ApiStatus result;
        /**
         * The text is read when the task is built on the main thread, and the background work uses
         * only this copy.
         */
        String commt = m_EdtCommt.getText().toString();

        public ProcessAddCommt(Activity context) {
            super(context, "支付中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ApiStatus tmp = m_AskService.addComment(m_QuesId, commt);
            result = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // A successful post is not added to the list. The user is told it awaits review, and
            // the editor is closed and cleared.
            if (result.isSuccess()) {
                showmsg("评论成功，等待管理员审核！");
                QuesDetailActivity.this.findViewById(R.id.lv_edit_commt_box).setVisibility(View.GONE);
                m_EdtCommt.setText("");
                KeyboardHelper.closeKeybord(m_EdtCommt, QuesDetailActivity.this);
            } else {
                showmsg(result.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("评论失败");
            KeyboardHelper.closeKeybord(m_EdtCommt, QuesDetailActivity.this);
        }
    }

    /**
     * Validates and posts a comment: login first, then a length of 1 to 320 counted as Java chars.
     * The counter under the field counts GBK bytes halved instead, so for plain ASCII text it
     * shows about half this count.
     */
    private void submitComment() {
        if(!this.hasLogin()){
            this.goToLogin(REQUEST_LOGIN);
            return;
        }

        final String content = m_EdtCommt.getText().toString();
        if(content.length() <= 0){
            showmsg("请输入您的评论");
            return;
        }else if(content.length() > 320){
            showmsg("字数超出限制，请稍作删减");
            return;
        }
        KeyboardHelper.closeKeybord(m_EdtCommt, this);
        //提交评论
        new ProcessAddCommt(this).execute();
    }

    /**
     * Watches the custom tip field: it trims input to two decimals and marks the custom amount as
     * the selection.
     */
    class EditChangedListener implements TextWatcher {
        private CharSequence temp;// 监听前的文本
        private int editStart;// 光标开始位置
        private int editEnd;// 光标结束位置

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 最多保留两位小数
            if (s.toString().contains(".")) {
                // The number of digits after the point is the length minus one minus the point's
                // index. For example, "12.345" gives 6-1-2 = 3, so it is cut to "12.34" and the
                // cursor moves to the end. setText fires this watcher again with the trimmed text.
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3);
                    m_EdtPrice.setText(s);
                    m_EdtPrice.setSelection(s.length());
                }
            }
            // Typing in the field selects the custom amount. The presets are redrawn only on the
            // switch into index 2.
            if(m_PriceIndex == 2) return;
            m_PriceIndex = 2;
            updatePriceView();
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = m_EdtPrice.getSelectionStart();
            editEnd = m_EdtPrice.getSelectionEnd();
        }
    }

    /**
     * Updates the comment counter under the field, showing the GBK byte count divided by two.
     */
    class CmmChangedListener implements TextWatcher {
        private CharSequence temp;// 监听前的文本
        private int editStart;// 光标开始位置
        private int editEnd;// 光标结束位置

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
                //按GBK字节数折算字数，显示已经评论的字数
                int curLen = m_EdtCommt.getText().toString().getBytes("GBK").length/2;
                // For example, "ab中" is 4 GBK bytes and is shown as 2. A count above 320 turns the
                // counter red.
                m_TxtCmmLimit.setText(curLen + "/320");

                if(curLen>320){
                    m_TxtCmmLimit.setTextColor(QuesDetailActivity.this.getResources().getColor(R.color.reward_red));
                } else{
                    m_TxtCmmLimit.setTextColor(QuesDetailActivity.this.getResources().getColor(R.color.col_second));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the question detail. Success stores it, redraws the page and starts the comment load;
     * no reply shows a message and closes the page.
     */
    class ProcessQuesDetail extends AbstractAsyncTask<String, Boolean> {
        private QuesDetailVo detail = null;

        public ProcessQuesDetail(Activity context) {
            super(context, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            long start = System.currentTimeMillis();
            detail = m_AskService.getQuestionInfo(m_QuesId);
            long timeUsed = (System.currentTimeMillis() - start)/1000;
            return null != detail;
        }

        @Override
        protected void onSuccess() {
            // 给UI赋值
            m_QuesDetail = detail;
            // 更新界面
            updateQuesView();
            // Comments are requested only now because ProcessQuesComment reads m_QuesDetail.qid.
            new ProcessQuesComment(QuesDetailActivity.this).execute();

        }

        @Override
        protected void onFailure() {
            showmsg("问题跑火星去了~");
            finish();
        }
    }

    /**
     * Loads the three ad lists one after another and keeps the first entry of each. It reports
     * success even when a list is null or empty; that leaves the matching field as it was, and a
     * field still null keeps its slot hidden.
     */
    class ProcessAdInfos extends AbstractAsyncTask<String, Boolean> {
        private List<AdInfo> adTops = null;
        private List<AdInfo> adMids = null;
        private List<AdInfo> adBottoms = null;

        public ProcessAdInfos(Activity context) {
            super(context, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            adTops = m_AdService.loadAdList(ElvaRenApi.AD_TYPE_TOP);
            adMids = m_AdService.loadAdList(ElvaRenApi.AD_TYPE_MID);
            adBottoms = m_AdService.loadAdList(ElvaRenApi.AD_TYPE_BOTTOM);
            return true;
        }

        @Override
        protected void onSuccess() {
            // 给UI赋值
            if(null != adTops && adTops.size()>0)
                m_AdInfoTop = adTops.get(0);
            if(null != adMids && adMids.size()>0)
                m_AdInfoMid = adMids.get(0);
            if(null != adBottoms && adBottoms.size()>0)
                m_AdInfoBottom = adBottoms.get(0);
            // 更新界面
            updateAdView();
        }

    }

    /**
     * Loads a page of comments. With no comments yet, it asks from the start; later runs pass the
     * recent id of m_CommPage and append. A failed load leaves the list as it was.
     */
    class ProcessQuesComment extends AbstractAsyncTask<String, Boolean> {
        private CommentPage commPage = null;

        public ProcessQuesComment(Activity context) {
            super(context, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            String commentId = null;
            // 判断一个评论的截至
            if(null != m_CommPage){
                commentId = m_CommPage.getRecentId();
            }
            commPage = m_AskService.getCommentList(m_QuesDetail.qid, commentId);
            return null != commPage;
        }

        @Override
        protected void onSuccess() {
            // The append flag mirrors the null check in doInBackground: a loaded m_CommPage means
            // the page just fetched continues it.
            boolean append = false;
            if(null != m_CommPage){
                append = true;
            }
            updateCommView(commPage, append);
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Likes or unlikes the question depending on is_like. It then takes is_like and useful_count
     * from the reply instead of changing them locally, and redraws the like button.
     */
    class ProcessQuesLike extends AbstractAsyncTask<String, Boolean> {

        private QuesLikeRes res = null;

        public ProcessQuesLike(Activity context) {
            super(context, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... values) {

            // 点赞的方式
            int isLike = m_QuesDetail.is_like == 1 ? 1 : 0;
            int action = 1;
            // 取反
            if (isLike == 1) {
                action = 0;
            } else {
                action = 1;
            }
            res = m_AskService.likeQuestion(m_QuesDetail.qid, action);

            return null != res;
        }

        @Override
        protected void onSuccess() {

            if (res.status.isSuccess()) {
                m_QuesDetail.is_like = res.is_like;
                m_QuesDetail.useful_count = res.useful_count;
                showmsg("谢谢点赞！");
                // 刷新赞同
                flushZantongView();
            } else {
                showmsg("点赞失败:" + res.status.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("点赞失败");
        }

    }

    /**
     * Checks that the refund reason is 1 to 320 chars long, closes the keyboard and sends the
     * request.
     */
    private void submitApplyRefund() {
        String reason = m_EdtRfReason.getText().toString();
        if(reason.length() <= 0){
            showmsg("请输入您的退款原因，比如不满意的地方");
            return;
        } else if(reason.length() > 320){
            showmsg("字数超出限制，请稍作删减");
            return;
        }
        KeyboardHelper.closeKeybord(m_EdtRfReason, this);
        //提交退款
        new ProcessApplyRefund(this).execute();
    }

    class ProcessApplyRefund extends AbstractAsyncTask<String, Boolean> {
        ApiStatus result;

        /**
         * The reason is captured when the task is built on the main thread.
         */
        String reasonTxt = m_EdtRfReason.getText().toString();

        public ProcessApplyRefund(Activity context) {
            super(context, "", true, true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ApiStatus tmp = m_AskService.applyRefundQues(m_QuesId, reasonTxt);
            result = tmp;
            return null != tmp;
        }

        @Override
        protected void onSuccess() {
            // On success the field is cleared, the panel hidden, and the refund button shows the
            // under-review text and is disabled. The keyboard is closed in every outcome.
            if (result.isSuccess()) {
                showmsg("申请退款成功，系统将尽快审核处理");
                m_EdtRfReason.setText("");
                QuesDetailActivity.this.findViewById(R.id.lv_edit_refund_box).setVisibility(View.GONE);
                //刷新按钮状态
                m_TvApplyRefund.setText("已申请退款，审核中");
                m_TvApplyRefund.setEnabled(false);
            } else {
                showmsg(result.statusMsg);
            }
            KeyboardHelper.closeKeybord(m_EdtRfReason, QuesDetailActivity.this);
        }

        @Override
        protected void onFailure() {
            QuesDetailActivity.this.showmsg("申请退款失败");
            KeyboardHelper.closeKeybord(m_EdtRfReason, QuesDetailActivity.this);
        }
    }

    /**
     * Installs an exit callback for the question picture grid. After the photo browser returns,
     * onActivityReenter has stored its extras. The callback maps "tansition_view" to the grid
     * child at the returned "index" (default 0) and clears the state so it is used only once.
     */
    public void setSharedElementCallback(final Activity context) {
        ActivityCompat.setExitSharedElementCallback(context, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mReenterState != null) {
                    int i = mReenterState.getInt("index", 0);
                    sharedElements.clear();
                    sharedElements.put("tansition_view", m_AskPicListView.getChildAt(i));
                    mReenterState = null;
                }
            }
        });
    }

    /**
     * Extras from the photo browser at reenter, consumed by whichever exit callback runs next.
     */
    private Bundle mReenterState;

    @Override
    public void onActivityReenter(int resultCode, Intent intent) {
        super.onActivityReenter(resultCode, intent);
        // The returned extras are copied into a new Bundle so the callback can read the picture
        // index later.
        mReenterState = new Bundle(intent.getExtras());
    }

    /**
     * Same as the single-argument version, but maps to a child of the given grid; onItemClick uses
     * it for the answer pictures.
     */
    public void setSharedElementCallback(final Activity context, final ViewGroup vg) {
        ActivityCompat.setExitSharedElementCallback(context, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mReenterState != null) {
                    int i = mReenterState.getInt("index", 0);
                    sharedElements.clear();
                    sharedElements.put("tansition_view", vg.getChildAt(i));
                    mReenterState = null;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the reply page reloads the detail, which also re-runs the comment load in
        // append mode, and marks the page as changed for onBackPressed.
        if(RESULT_CODE_REPLY == requestCode){
            //刷新页面
            new ProcessQuesDetail(this).execute();
            m_MsgChange = true;
        } else if(RESULT_CODE_PARISE == requestCode) {
            // Any data returned from the evaluation page hides the evaluate option.
            if(null == data) return;
            //拿到评价成功返回标志
            boolean isEvaluation = data.getBooleanExtra("change", false);
            //隐藏页面
            m_TvEvaluate.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // With a fromClass, Back builds an intent for that class carrying m_MsgChange and hands it
        // to setResults, without calling the base Back handling; an unknown class name is only
        // logged. Without a fromClass, Back behaves as usual.
        if(!Misc.isEmpty(fromClass)){
            try {
                Intent intent = new Intent(this, Class.forName(fromClass));
                intent.putExtra("change", this.m_MsgChange);
                this.setResults(Activity.RESULT_OK,intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the related buildings in the slideshow, with m_ClickHandler handling its clicks, or
     * hides the slideshow when there are none. commit is called after the list is set.
     */
    public void updateBuildingViews(){
        if (null == m_QuesDetail.relate_building || m_QuesDetail.relate_building.isEmpty()){
            m_BuildingsView.setVisibility(View.GONE);
            return;
        }
        m_BuildingsView.setVisibility(View.VISIBLE);
        m_BuildingsView.setImageTitleBeanList(m_QuesDetail.relate_building, m_ClickHandler);
        m_BuildingsView.commit();
    }


}
