/*
 * Shows one article chosen by the "infoId" intent extra. onCreate binds the widgets and starts
 * three background tasks: one fetches the article detail and cover image, one fetches its comments
 * and recommendations, and one fetches the signed-in user's visiting card. Each task fills its own
 * part of the page in onSuccess. The article loads into a WebView, while comments and
 * recommendations are inflated row by row into two containers. Clicks from the header, share menu,
 * comment box and card buttons all go through one onClick that compares the view against stored
 * fields. Comment likes and new comments are sent to AskService by their own tasks.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.RoundBackgroundColorSpan;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.NoScrollWebView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.InformationDetail;
import com.elvaren.fanggo.model.ask.vo.NewsComment;
import com.elvaren.fanggo.model.ask.vo.NewsComntPage;
import com.elvaren.fanggo.model.ask.vo.RecommInfoPage;
import com.elvaren.fanggo.model.ask.vo.RecommdInfo;
import com.elvaren.fanggo.model.user.vo.VisitingCard;
import com.elvaren.fanggo.wxapi.SendToWX;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The activity is also the listener for AsyncImage downloads: asyncImage does the fetch and
 * caching, and onloaded puts the bitmap on the ImageView passed along as the second argument.
 */
public class InformationDetailActivity extends FragmentBaseActivity implements View.OnClickListener,
	AsyncImage.OnAsyncListener{

	/**
	 * Intent action that share() registers m_ShareResultReciver for; a result broadcast reaches
	 * the receiver only if it uses exactly this string.
	 */
	public static final String FILTER_SHARE_RESULT = "filter_info_share_result";

	AskService m_AskService;

	/**
	 * Set only by ProcessInfoData.onSuccess; share() returns early while it is still null.
	 */
	InformationDetail m_InfoDetail;
	/**
	 * Replaced only when ProcessExtInfo receives a non-null page; initRecommView treats null or
	 * empty as nothing to show.
	 */
	RecommInfoPage m_RecommInfoPage;
	/**
	 * Replaced only when ProcessExtInfo receives a non-null page; initCommtView treats null or
	 * empty as nothing to show.
	 */
	NewsComntPage m_NesComntPage;

	NoScrollWebView m_InfoWebView;

	ViewGroup m_RecomView;
	ViewGroup m_CommonVIew;

	/**
	 * Article id from the launching intent, passed as the key to every AskService call in this
	 * class.
	 */
	String m_InfoId;
	private LayoutInflater m_Inflater;
	private String m_WebContent;
	/**
	 * True while m_ShareResultReciver is registered, so that onStop and the receiver itself
	 * unregister it at most once.
	 */
	private boolean hasRegist = false;

	ImageView m_ImgShare;
	TextView m_TvShareToFriend;
	TextView m_TvShareToGroup;
	TextView m_TvCancelShare;
	ImageView m_ImgBack;
	/**
	 * Cover bitmap written by ProcessInfoData; share() shrinks it for the thumbnail, or uses the
	 * app icon while it is null.
	 */
	Bitmap m_ImgInfo;
	TextView m_TvCommnet;
	TextView m_TvCancelEdit;
	TextView m_TvSubmitCommt;
	ClearEditText m_EdtCommt;
	TextView m_TxtCmmLimit;
	TextView m_RecommTitle;
	TextView m_TxtName;
	TextView m_TxtInfo;
	CircleImageView m_ImgIcon;
	ImageView m_ImgPhone;
	ImageView m_ImgWechat;
	ImageView m_ImgQrode;
	ImageView m_ImgCancelWx;
	/**
	 * Null until ProcessLoadCard succeeds; the phone button does nothing while it is null.
	 */
	VisitingCard m_MyCard = null;
	private int webViewHeight;

	Resources m_Res;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.page_information);
		// The service must exist before the tasks below start, because each of their background
		// calls goes through it.
		m_AskService = m_DataSource.getService(AskService.class);
		m_InfoId = getIntent().getStringExtra("infoId");

	    initHead();
	    // Widgets must be bound before the tasks run, because their onSuccess callbacks write into
	    // these fields.
	    initPageWidget();

	    new ProcessInfoData(InformationDetailActivity.this).execute();

	    new ProcessExtInfo(InformationDetailActivity.this).execute();

		new ProcessLoadCard(InformationDetailActivity.this).execute();
	}

	protected void initHead(){
		initHeader("今日关注", true);
	}

	/**
	 * 初始化界面控件
	 */
	private void initPageWidget() {
		m_Inflater = this.getLayoutInflater();
		m_Res = this.getResources();
		m_InfoWebView = (NoScrollWebView) findViewById(R.id.wv_info);
		m_RecomView = (ViewGroup) findViewById(R.id.lv_recomm);
		m_CommonVIew = (ViewGroup) findViewById(R.id.lv_comments);
		m_RecommTitle=(TextView)findViewById(R.id.tv_recomm);
		m_ImgBack=(ImageView)findViewById(R.id.img_back);
		m_ImgBack.setOnClickListener(this);
		m_TvCommnet=(TextView)findViewById(R.id.tv_comment);
		m_TvCommnet.setOnClickListener(this);
		m_ImgShare=(ImageView)findViewById(R.id.img_share);
		m_ImgShare.setOnClickListener(this);
		m_TvShareToFriend=(TextView)findViewById(R.id.tv_share_friend);
		m_TvShareToFriend.setOnClickListener(this);
		m_TvShareToGroup=(TextView)findViewById(R.id.tv_share_group);
		m_TvShareToGroup.setOnClickListener(this);
		m_TvCancelShare=(TextView)findViewById(R.id.tv_share_cancel);
		m_TvCancelShare.setOnClickListener(this);
		m_TvCancelEdit=(TextView)findViewById(R.id.tv_cancel_edit);
		m_TvCancelEdit.setOnClickListener(this);
		m_TvSubmitCommt=(TextView)findViewById(R.id.tv_sub_commt);
		m_TvSubmitCommt.setOnClickListener(this);
		m_EdtCommt=(ClearEditText)findViewById(R.id.edt_comment);
		// The watcher only updates the counter label; the 320-character limit itself is enforced
		// in submitComment.
		m_EdtCommt.addTextChangedListener(new EditChangedListener());
		m_TxtCmmLimit=(TextView)findViewById(R.id.tv_cmm_limit);
		m_TxtName=(TextView)findViewById(R.id.tv_card_name);
		m_TxtInfo=(TextView)findViewById(R.id.tv_cardinfo);
		m_ImgIcon=(CircleImageView)findViewById(R.id.cimg_crad);
		m_ImgWechat=(ImageView)findViewById(R.id.img_wechat);
		m_ImgWechat.setOnClickListener(this);
		m_ImgPhone=(ImageView)findViewById(R.id.img_phone);
		m_ImgPhone.setOnClickListener(this);
		m_ImgCancelWx=(ImageView)findViewById(R.id.img_cancel);
		m_ImgCancelWx.setOnClickListener(this);
		// The QR code view gets no click listener; ProcessLoadCard fills it and the wechat button
		// reveals its container.
		m_ImgQrode=(ImageView)findViewById(R.id.img_qrcode);
	}

	@Override
	public void onClick(View v) {
		// Dispatch compares the clicked view by identity against the bound fields; a view not
		// listed here falls through with no effect.
		if(v==m_TvCancelShare){
			this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
		}else if(v==m_TvShareToFriend){
			this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
			// Each share button hides the menu first; share(false) and share(true) differ only in
			// the isGroup flag passed to sendWebPage.
			share(false);
		}else if(v==m_TvShareToGroup){
			this.findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
			share(true);
		}else if(v==m_ImgShare){
			this.findViewById(R.id.lv_share_menu).setVisibility(View.VISIBLE);
		}else if(v==m_TvCancelEdit){
			this.findViewById(R.id.lv_edit_commt_box).setVisibility(View.GONE);
			KeyboardHelper.closeKeybord(m_EdtCommt,this);
		}else if(v==m_TvSubmitCommt){
			// Login is checked before validation, so a signed-out user who taps submit is sent to
			// login even with empty text.
			if(!hasLogin()){
				goToLogin(REQUEST_LOGIN);
				KeyboardHelper.closeKeybord(m_EdtCommt, this);
				return;
			}
			submitComment();
		}else if(v==m_ImgBack){
			InformationDetailActivity.this.finish();
		}else if(v==m_TvCommnet){
			this.findViewById(R.id.lv_edit_commt_box).setVisibility(View.VISIBLE);
			m_EdtCommt.requestFocus();
			KeyboardHelper.openKeybord(m_EdtCommt, this);
		}else if(v==m_ImgPhone) {
			// The card loads asynchronously, so a tap before ProcessLoadCard finishes is ignored.
			if(m_MyCard==null)
				return;
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +m_MyCard.mobile));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if(v==m_ImgWechat){
			this.findViewById(R.id.lv_wxcode).setVisibility(View.VISIBLE);
		}else if(v==m_ImgCancelWx){
			this.findViewById(R.id.lv_wxcode).setVisibility(View.GONE);
		}
	}

	public void addWebViewClient() {

		// Called from ProcessInfoData.onSuccess just before the article loads, so these settings
		// apply to the first page.
		m_InfoWebView.setWebChromeClient(new WebChromeClient());

        m_InfoWebView.getSettings().setJavaScriptEnabled(true);
		m_InfoWebView.getSettings().setBlockNetworkImage(false);
		// setMixedContentMode exists only from API 21; compatibility mode lets a secure page load
		// some insecure resources.
		if (Build.VERSION.SDK_INT >= 21) {
			m_InfoWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		m_InfoWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link the user follows inside
				// this WebView instead of handing it to another app.
				m_InfoWebView.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public Bitmap asyncImage(Object... args) {
		// args[0] is the image URL; its md5Hash is both the file name in the image factory and the
		// memory cache key that initCommtView and ProcessLoadCard look up. A malformed URL or an
		// I/O error returns null.
		String url = (String) args[0];
		try {
			String name = Misc.md5Hash(url);
			URL _url = new URL(url);
			m_DataSource.getImageFactory().save(name,_url.openStream());
			Bitmap bmp = m_DataSource.getImageFactory().load(name);
			if( bmp!=null ) putCache(name, bmp);
			return bmp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onloaded(Bitmap bmp, Object... args) {
		// args[1] is the ImageView given when the AsyncImage was built; a null bitmap leaves the
		// view's current image in place.
		ImageView img = (ImageView) args[1];
		if( bmp!=null && img!=null ) img.setImageBitmap(bmp);
	}
	/**
	 * Shared by every comment's like label; the label's tag carries the NewsComment that
	 * ProcessCommPraise reads in its constructor.
	 */
	private View.OnClickListener CommentPraiseClick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!hasLogin()){
				goToLogin(REQUEST_LOGIN);
			}else{
				new ProcessCommPraise(InformationDetailActivity.this,v).execute(v);
			}
		}
	};
	private void initCommtView() {
		// The list is rebuilt from scratch, so a repeated call does not duplicate rows.
		m_CommonVIew.removeAllViews();
		// An empty page hides both the list and m_RecommTitle; ProcessExtInfo may show that title
		// again afterwards.
		if(m_NesComntPage==null||m_NesComntPage.isEmpty()){
			m_CommonVIew.setVisibility(View.GONE);
			m_RecommTitle.setVisibility(View.GONE);
			return;
		}else{
			m_CommonVIew.setVisibility(View.VISIBLE);
			m_RecommTitle.setVisibility(View.VISIBLE);
		}
		for (NewsComment comm : m_NesComntPage.datas) {
			View itemView=m_Inflater.inflate(R.layout.item_info_comment, null);
			CircleImageView img=(CircleImageView)itemView.findViewById(R.id.cimg_icon);
			TextView tv_name=(TextView)itemView.findViewById(R.id.tv_name);
			TextView tv_time=(TextView)itemView.findViewById(R.id.tv_time);
			TextView tv_praise=(TextView)itemView.findViewById(R.id.tv_praise);
			TextView tv_content=(TextView)itemView.findViewById(R.id.tv_content);
			// Hashing the avatar URL gives the same key that asyncImage caches under, so a later
			// render reuses the bitmap without downloading it.
			String key = Misc.md5Hash(comm.user.avatar);
			Bitmap bmp = getCache(key);
			if (bmp != null) {
				img.setImageBitmap(bmp);
			} else {
				AsyncImage async = new AsyncImage(this, comm.user.avatar, img);
				async.setListener(this);
				async.execute();
			}
			tv_praise.setTag(comm);
			tv_praise.setOnClickListener(CommentPraiseClick);
			tv_name.setText(comm.user.nickname);
			tv_content.setText(comm.content);
			tv_time.setText(PageHelp.getCreateTimeTips(comm.create_time));
			// like_count is a String, so setText shows it as text and does not treat it as a
			// resource id.
			tv_praise.setText(comm.like_count);
			// An is_like of "1" marks the user's own like; ProcessCommPraise writes "2" on unlike,
			// and any value other than "1" renders as not liked.
			if("1".equalsIgnoreCase(comm.user.is_like)){
				tv_praise.setTextColor(m_Res.getColor(R.color.main_color));
				Drawable setDra1 = m_Res.getDrawable(R.drawable.btn_good_highlight);
				// setCompoundDrawables draws nothing without bounds, so the drawable's minimum
				// size is set first.
				setDra1.setBounds(0, 0, setDra1.getMinimumWidth(),setDra1.getMinimumHeight());
				tv_praise.setCompoundDrawables(null, null, setDra1, null);
			}else{
				tv_praise.setTextColor(m_Res.getColor(R.color.col_first));
				Drawable setDra1 = m_Res.getDrawable(R.drawable.btn_good);
				setDra1.setBounds(0, 0, setDra1.getMinimumWidth(),setDra1.getMinimumHeight());
				tv_praise.setCompoundDrawables(null, null, setDra1, null);
			}
			tv_praise.setTag(comm);
			tv_praise.setOnClickListener(CommentPraiseClick);
			m_CommonVIew.addView(itemView);
		}
	}
	private View.OnClickListener RecommItemClick=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// The row's tag holds its RecommdInfo. Article items reopen this activity with the new
			// nid; any other type opens QuesDetailActivity with the qid and this class name as
			// "from".
			RecommdInfo rec=(RecommdInfo)view.getTag();
			if(rec.type==RecommdInfo.RECOMM_TYPE_INFO){
				Intent intent=new Intent(InformationDetailActivity.this,InformationDetailActivity.class);
				intent.putExtra("infoId",rec.nid);
				InformationDetailActivity.this.startActivity(intent);
			}else{
				Intent intent=new Intent(InformationDetailActivity.this,QuesDetailActivity.class);
				intent.putExtra("from",InformationDetailActivity.class.getName());
				intent.putExtra("quesId",rec.qid);
				InformationDetailActivity.this.startActivity(intent);
			}

		}
	};
	private void initRecommView() {
		// Uses the same rebuild-and-hide pattern as initCommtView; article items show their title
		// and other items show their content.
		m_RecomView.removeAllViews();
		if(m_RecommInfoPage==null||m_RecommInfoPage.isEmpty()) {
			m_RecomView.setVisibility(View.GONE);
			return;
		} else
			m_RecomView.setVisibility(View.VISIBLE);
		for (RecommdInfo ri : m_RecommInfoPage.datas) {
			View itemView=m_Inflater.inflate(R.layout.item_recomm_info, null);
			TextView tv_info=(TextView)itemView.findViewById(R.id.tv_info);
			itemView.setTag(ri);
			if(ri.type==RecommdInfo.RECOMM_TYPE_INFO){
				tv_info.setText(ri.title);
			}else{
				tv_info.setText(ri.content);
			}
			itemView.setOnClickListener(RecommItemClick);
			m_RecomView.addView(itemView);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the share receiver if no result arrived, so that leaving the page during a share
		// does not leave it registered.
		if(hasRegist&&m_ShareResultReciver!=null){
			unregisterReceiver(m_ShareResultReciver);
			hasRegist=false;
		}
	}

	/**
	 * 分享到微信回调事件接收器
	 */
	BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself on the first matching broadcast; the intent's extras are not
			// read.
			if(hasRegist&&m_ShareResultReciver!=null){
				unregisterReceiver(m_ShareResultReciver);
				hasRegist=false;
			}
		}
	};

	/**
	 * 分享文章
	 * @param isGroup 是否发送到朋友圈
	 */
	private void share(boolean isGroup) {
		if(m_InfoDetail==null)
			return;
		SendToWX internalShare= getFanggoApplication().getSendToWX();
		if(!internalShare.checkWX()) {
			this.showmsg("未安装微信，或微信版本不支持分享到朋友圈");
			return;
		}
		// Registration happens before sending so that a result broadcast can be caught; hasRegist
		// records it for the later unregister.
		IntentFilter filter = new IntentFilter(FILTER_SHARE_RESULT);
		this.registerReceiver(m_ShareResultReciver, filter);
		hasRegist=true;
		// When a cover is present, the thumbnail is a 100x100 resize of m_ImgInfo; with no cover,
		// it is decoded from the app icon resource.
		Bitmap thumb = (m_ImgInfo != null) ? PageHelp.resizeBitmap(
				m_ImgInfo, 100, 100) : BitmapFactory.decodeResource(
				this.getResources(), R.drawable.icon);


		// For a signed-in user, the user_token is appended after the article nid and a slash;
		// otherwise the URL ends with the nid and a trailing slash.
		String sharUrl=hasLogin()?ElvaRenApi.FANGGO_BASE_API+"/index/?channel_id=app#/article/"
				+m_InfoDetail.nid+"/"+m_LoginUser.user_token:ElvaRenApi.FANGGO_BASE_API
				+"/index/?channel_id=app#/article/"+m_InfoDetail.nid+"/";
		internalShare.sendWebPage(thumb, sharUrl, "速看！", m_InfoDetail.title, isGroup);
	}

	/**
	 * 提交评论
	 */
	private void submitComment() {
		String msg = m_EdtCommt.getText().toString();
		// Length counts UTF-16 chars: empty text and anything over 320 are rejected with a
		// message. Exactly 320 is accepted, which matches the point where EditChangedListener
		// turns the counter red.
		if (msg.length() <= 0) {
			showmsg("请输入您的评论");
			return;
		} else if (msg.length() > 320) {
			showmsg("字数超出限制，请稍作删减");
			return;
		}
		KeyboardHelper.closeKeybord(m_EdtCommt, this);
		// ProcessAddCommt reads the editor text again when it is constructed, and that is the same
		// text checked above.
		new ProcessAddCommt(InformationDetailActivity.this).execute();
	}

	/**
	 * 异步加载名片信息
	 */
	class ProcessLoadCard extends AbstractAsyncTask<View, Boolean> {

		/**
		 * Result of the background fetch, copied to m_MyCard in onSuccess.
		 */
		VisitingCard card = null;

		public ProcessLoadCard(Activity activity) {
			super(activity, "", true, true);
		}

		@Override
		protected Boolean doInBackground(View... v) {
			// A signed-out user leaves card null, so the task returns false.
			if(hasLogin()){
				card = m_UserService.getVisitingCard(m_LoginUser.user_token);
			}
			return (card != null);
		}

		@Override
		protected void onSuccess() {
			m_MyCard = card;
			// The card is shown only when can_show equals 1; any other value hides it just like a
			// missing card.
			if (m_MyCard != null&&m_MyCard.can_show==1) {
				StringBuilder builder=new StringBuilder();
				builder.append(m_MyCard.nickname).append("  ").append("邀您阅读");
				String tmp=builder.toString();
				SpannableString sp = new SpannableString(tmp);
				// The spans start after the nickname and the two spaces and run to the end of the
				// builder. For example, a 3-char nickname followed by the 4-char suffix gives a
				// range from 5 to 9, so only the suffix is shrunk and given a background.
				int textLeng=2+m_MyCard.nickname.length();
				sp.setSpan(new RelativeSizeSpan(0.7f),textLeng,builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				int textColor = m_Res.getColor(R.color.white);
				int solidColor = m_Res.getColor(R.color.main_color);
				RoundBackgroundColorSpan bSpan = new RoundBackgroundColorSpan(textColor, solidColor, m_Res );
				sp.setSpan(bSpan, textLeng, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				m_TxtName.setText(sp);
				m_TxtInfo.setText(m_MyCard.company+" | "+m_MyCard.job);
				String key;
				Bitmap bmp;
				// The avatar and QR code follow the same cache-or-download path as comment
				// avatars, passing the target view second so onloaded can find it.
				if(m_MyCard.getAvatarUrl()!=null){
					key = Misc.md5Hash(m_MyCard.getAvatarUrl());
					bmp = getCache(key);
					if (bmp != null) {
						m_ImgIcon.setImageBitmap(bmp);
					} else {
						Object [] paramArr={m_MyCard.getAvatarUrl(),m_ImgIcon};
						AsyncImage async = new AsyncImage(InformationDetailActivity.this, paramArr);
						async.setListener(InformationDetailActivity.this);
						async.execute();
					}
				}
				if(m_MyCard.getWxQrCodeUrl()!=null){
					key = Misc.md5Hash(m_MyCard.getWxQrCodeUrl());
					bmp = getCache(key);
					if (bmp != null) {
						m_ImgQrode.setImageBitmap(bmp);
					} else {
						Object [] paramArr={m_MyCard.getWxQrCodeUrl(),m_ImgQrode};
						AsyncImage async = new AsyncImage(InformationDetailActivity.this, paramArr);
						async.setListener(InformationDetailActivity.this);
						async.execute();
					}
				}
				findViewById(R.id.lv_crad).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.lv_crad).setVisibility(View.GONE);
			}

		}

		@Override
		protected void onFailure() {
			findViewById(R.id.lv_crad).setVisibility(View.GONE);
		}
	}

	/**
	 * 评论点赞或取消点赞
	 */
	class ProcessCommPraise extends AbstractAsyncTask<View, Boolean> {

		ApiStatus result;
		NewsComment comm=null;
		View commView;

		public ProcessCommPraise(Activity activity,View view) {
			super(activity, "提交中...", true, true);
			this.commView=view;
			// The comment is read from the clicked label's tag when the task is built, before any
			// background work starts.
			comm=(NewsComment)commView.getTag();
		}

		@Override
		protected Boolean doInBackground(View... v) {
			if(comm!=null){
				// Action 1 likes and action 2 unlikes, chosen from the comment's current is_like.
				int action=1;
				if("1".equalsIgnoreCase(comm.user.is_like)){
					action=2;
				}
				result = m_AskService.likeNewsComment(m_InfoId,comm.ncId,action);
			}
			return (result != null);
		}

		@Override
		protected void onSuccess() {
			// On success, the local model and label are flipped without a reload. For example, a
			// like_count of "7" with is_like "1" becomes "6" with is_like "2".
			if (result.isSuccess()) {
				TextView tv_praise=(TextView)commView.findViewById(R.id.tv_praise);
				int count= Misc.toInt(comm.like_count,0);
				if("1".equalsIgnoreCase(comm.user.is_like)){
					count--;
					comm.user.is_like="2";
					showmsg("已取消点赞赞！");
					tv_praise.setTextColor(m_Res.getColor(R.color.col_first));
					Drawable setDra1 = m_Res.getDrawable(R.drawable.btn_good);
					setDra1.setBounds(0, 0, setDra1.getMinimumWidth(), setDra1.getMinimumHeight());
					tv_praise.setCompoundDrawables(null, null, setDra1, null);
				}else{
					count++;
					comm.user.is_like="1";
					showmsg("谢谢您的赞！");
					tv_praise.setTextColor(m_Res.getColor(R.color.main_color));
					Drawable setDra1 = m_Res.getDrawable(R.drawable.btn_good_highlight);
					setDra1.setBounds(0, 0, setDra1.getMinimumWidth(),setDra1.getMinimumHeight());
					tv_praise.setCompoundDrawables(null, null, setDra1, null);
				}
				comm.like_count=count+"";
				tv_praise.setText(comm.like_count);
			}else{
				showmsg(result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("点赞失败");
		}
	}

	/**
	 * 加载extInfo
	 *
	 */
	private class ProcessExtInfo extends AbstractAsyncTask<String, Boolean> {
		NewsComntPage nesComntPage;
		RecommInfoPage recommInfoPage;

		public ProcessExtInfo(Activity activity) {
			super(activity, "操作中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Both fetches run in one task and it returns true regardless; onSuccess checks each
			// page for null instead.
			nesComntPage=m_AskService.getNewsComments(m_InfoId);
			recommInfoPage=m_AskService.getRecommInfoList(m_InfoId);
			return true;
		}

		@Override
		protected void onSuccess() {
			// A null comment page keeps the previous m_NesComntPage and its rows.
			if(nesComntPage!=null){
				m_NesComntPage=nesComntPage;
				initCommtView();
			}
			if(recommInfoPage!=null){
				m_RecommInfoPage=recommInfoPage;
				initRecommView();
				// m_RecommTitle is this same view; because this runs after initCommtView, the
				// recommendation result decides the title's final visibility even when the comment
				// list hid it.
				findViewById(R.id.tv_recomm).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.tv_recomm).setVisibility(View.GONE);
			}

		}

	}

	private class ProcessInfoData extends AbstractAsyncTask<String, Boolean> {

		InformationDetail informationDetail;

		public ProcessInfoData(Activity activity) {
			super(activity, "操作中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// The cover is saved and loaded here so that share() can use it as a thumbnail; any
			// exception leaves m_ImgInfo unchanged.
			informationDetail=m_AskService.getInfomationDetail(m_InfoId);
			if(informationDetail!=null){
				try {
					String name=Misc.md5Hash(informationDetail.cover);
					URL url=new URL(informationDetail.cover);
					m_DataSource.getImageFactory().save(name,url.openStream());
					m_ImgInfo= m_DataSource.getImageFactory().load(name);
				}catch (Exception ex){

				}

			}
			return true;
		}

		@Override
		protected void onSuccess() {
			// A null detail leaves the WebView blank and m_InfoDetail null, which makes share()
			// return without sharing.
			if(informationDetail!=null){
				m_InfoDetail=informationDetail;
				addWebViewClient();
				// A non-empty url is loaded directly; the HTML branch is tried only when url is
				// empty.
				if(!Misc.isEmpty(m_InfoDetail.url)){
					m_InfoWebView.loadUrl(m_InfoDetail.url);
				}else if(!Misc.isEmpty(m_WebContent)){
					m_InfoWebView.getSettings().setDefaultTextEncodingName("UTF-8");
					m_InfoWebView.loadData(m_WebContent, "text/html", "UTF-8");
				}
			}

		}

	}

	/**
	 * 增加评论
	 *
	 */
	class ProcessAddCommt extends AbstractAsyncTask<String, Boolean> {

		ApiStatus result;
		/**
		 * Captured when the task object is built, before onSuccess clears the editor.
		 */
		String commt=m_EdtCommt.getText().toString();

		public ProcessAddCommt(Activity activity) {
			super(activity, "提交中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			result = m_AskService.addNewsComment(m_InfoId,commt);
			return (result != null);
		}

		@Override
		protected void onSuccess() {
			// Success clears and hides the input box; the comment list is not reloaded here.
			if (result.isSuccess()) {
				showmsg("评论成功，等待管理员审核！");
				findViewById(R.id.lv_edit_commt_box).setVisibility(View.GONE);
				m_EdtCommt.setText("");
				KeyboardHelper.closeKeybord(m_EdtCommt, InformationDetailActivity.this);
			}else{
				showmsg(result.statusMsg);
			}

		}

		@Override
		protected void onFailure() {
			showmsg("评论失败");
		}
	}

	/**
	 * 评论输入字符监听器
	 */
	class EditChangedListener implements android.text.TextWatcher {

		private CharSequence temp;

		private int editStart;

		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The counter shows the current length over 320; for example, "321/320" turns red,
			// while 320 or fewer uses the normal color.
			m_TxtCmmLimit.setText(m_EdtCommt.getText().length() + "/320");
			if (m_EdtCommt.getText().length() > 320) {
				m_TxtCmmLimit.setTextColor(getResources().getColor(
						R.color.reward_red));
			} else {
				m_TxtCmmLimit.setTextColor(getResources().getColor(
						R.color.col_second));
			}

		}

	}
}
