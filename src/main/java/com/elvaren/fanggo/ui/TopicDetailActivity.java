/*
 * Shows one topic whose id comes in the "tpId" extra. onCreate wires the views, then
 * ProcessTopicDetail fetches the TopicDetail and, on success, fills the header, introduction,
 * counts and cover image, plus one inflated row per question. Each image is read from getCache, or
 * else loaded through AsyncImage; asyncImage then stores and caches the bitmap before onloaded
 * sets it on the view. The header share icon opens a menu whose two entries call share, which
 * relies on m_Topic from onSuccess. share registers a receiver that unregisters itself on the
 * first result broadcast or in onStop.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.TopicDetail;
import com.elvaren.fanggo.wxapi.SendToWX;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

/**
 * 公开课
 *
 */
public class TopicDetailActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener {
	/**
	 * Action string for the receiver registered in share; a broadcast with this action makes that
	 * receiver unregister itself.
	 */
	public final static String FILTER_SHARE_RESULT = "filter_topic_share_result";

    ViewGroup m_VQuesView;//问题们
	ImageView m_ImgReview;
	ImageView m_ImgShare;
	TextView m_TvContent;
	TextView m_TvInfo;
	TextView m_TvShareToFriend;
	TextView m_TvShareToGroup;
	TextView m_TvCancelShare;

	AskService m_AskService;

	private LayoutInflater m_Inflater;
	/**
	 * Null until ProcessTopicDetail succeeds; share reads tpId and title from it.
	 */
	TopicDetail m_Topic;
	/**
	 * Read from the "tpId" extra, which TopicListActivity fills with the tapped topic's id.
	 */
	String m_TopicId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.page_topic_detail);

		// Must be read before ProcessTopicDetail starts, because doInBackground passes it to
		// getTopicDetail.
		m_TopicId = getIntent().getStringExtra("tpId");

		// initHead comes first because initPageWidget sets a click listener on m_ImgShare, which
		// only initHead looks up.
		initHead();
		initPageWidget();
		
		// Assigned before the task is executed, since doInBackground calls it.
		m_AskService = m_DataSource.getService(AskService.class);
		new ProcessTopicDetail(this).execute();
	}

   /**
	* 初始化头部
	*/
    protected void initHead() {
    	// Placeholder title; onSuccess replaces it with the topic's title.
    	initHeader("加载中", true);

    	m_ImgShare = (ImageView) findViewById(R.id.v_headRight);
    	m_ImgShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_btn_share));
    	m_ImgShare.setVisibility(View.VISIBLE);
    }

   /**
	* 初始化控件
	 */
	private void initPageWidget() {
		m_Inflater = getLayoutInflater();

		m_VQuesView = (ViewGroup) findViewById(R.id.lv_ques);
		m_ImgReview = (ImageView) findViewById(R.id.img_review);
		m_TvContent = (TextView) findViewById(R.id.tv_content);
		m_TvInfo = (TextView) findViewById(R.id.tv_info);
		
		m_ImgShare.setOnClickListener(this);
		m_TvShareToFriend = (TextView) findViewById(R.id.tv_share_friend);
		m_TvShareToFriend.setOnClickListener(this);
		m_TvShareToGroup = (TextView) findViewById(R.id.tv_share_group);
		m_TvShareToGroup.setOnClickListener(this);
		m_TvCancelShare = (TextView) findViewById(R.id.tv_share_cancel);
		m_TvCancelShare.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// All four targets act on the same lv_share_menu container: the header share icon shows
		// it, and each menu entry hides it. The friend entry then shares with false and the group
		// entry with true.
		if (v == m_TvCancelShare) {
			findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
		}
		else if (v == m_TvShareToFriend) {
			findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
			share(false);
		}
		else if (v == m_TvShareToGroup) {
			findViewById(R.id.lv_share_menu).setVisibility(View.GONE);
			share(true);
		}
		else if (v == m_ImgShare) {
			findViewById(R.id.lv_share_menu).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Rebuilds every question row on each call; a null or empty list hides the container instead.
	 * Each row carries its QuesInfoVo as tag for QuesdItemClick, and the avatar and answerer name
	 * carry the solver's user_token for IconClick.
	 */
	private void initQuesViews(ViewGroup viewGroup, List<QuesInfoVo> datas) {
		int currIndex;
    	View convertView;
    	QuesInfoVo itemData;
		int size;

		viewGroup.removeAllViews();
		if (datas == null || datas.isEmpty()) {
			viewGroup.setVisibility(View.GONE);
			return;
		}
		else {
			viewGroup.setVisibility(View.VISIBLE);
		}
		
		size = datas.size();
		for (currIndex = 0; currIndex < size; currIndex ++) {
			itemData = datas.get(currIndex);

			// No view recycling here: every question gets a freshly inflated row.
			convertView = m_Inflater.inflate(R.layout.item_ques, null);
			convertView.setOnClickListener(QuesdItemClick);

			TextView tvAnswerer = (TextView) convertView.findViewById(R.id.tv_answerer);
			TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.cimg_icon);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tv_info);

			//回复人icon
			String md5Icon = Misc.md5Hash(itemData.solver.avatar);
			Bitmap icon = getCache(md5Icon);
			if (icon != null) {
				imgIcon.setImageBitmap(icon);
			} else {
				// On a cache miss the row's ImageView goes to AsyncImage; onloaded later gets it
				// back as params[1].
				AsyncImage asyncImgIcon = new AsyncImage(this, itemData.solver.avatar, imgIcon);
				asyncImgIcon.setListener(this);
				asyncImgIcon.execute();
			}

			convertView.setTag(itemData);

			tvAnswerer.setText(itemData.solver.getShowName());
			// Answered questions get the suffix after the solver's name; unanswered ones keep just
			// the name.
			if (!Misc.isEmpty(itemData.answer)) {
				tvAnswerer.setText(itemData.solver.getShowName() + " 回答了问题 ");
			}

			tvPrice.setText("提问价格￥" + itemData.price);
			tvTitle.setText(itemData.content);
			// The answer shows only when it is non-empty; otherwise the content view is collapsed.
			if (!Misc.isEmpty(itemData.answer)) {
				tvContent.setText(itemData.answer);
				tvContent.setVisibility(View.VISIBLE);
			}
			else {
				tvContent.setVisibility(View.GONE);
			}

			imgIcon.setTag(itemData.solver.user_token);
			imgIcon.setOnClickListener(IconClick);
			tvAnswerer.setTag(itemData.solver.user_token);
			tvAnswerer.setOnClickListener(IconClick);

			// The watch count shows only when positive: 12 yields "12人看过", while 0 leaves the info
			// text empty.
			StringBuilder sb = new StringBuilder();
			if (itemData.watch_count > 0) {
				sb.append(itemData.watch_count).append("人看过");
			}
			tvInfo.setText(sb.toString());

			viewGroup.addView(convertView);
		}
    }


	/**
	 * Opens the question's detail page, using qid from the row tag set in initQuesViews, and
	 * passes this class's name as "from".
	 */
	private View.OnClickListener QuesdItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QuesInfoVo vo = (QuesInfoVo) v.getTag();
			Intent intent = new Intent(TopicDetailActivity.this, QuesDetailActivity.class);
			intent.putExtra("quesId", vo.qid);
			intent.putExtra("from", TopicDetailActivity.class.getName());
			startActivity(intent);
		}
	};


	/**
	 * Registered in share and removed on the first broadcast it receives. hasRegist guards both
	 * here and in onStop, so each registration is undone at most once.
	 */
	BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (hasRegist && m_ShareResultReciver != null) {
				unregisterReceiver(m_ShareResultReciver);
				hasRegist = false;
			}
		}
	};
	/**
	 * True from registerReceiver in share until the next unregister.
	 */
	private boolean hasRegist = false;

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering on stop covers the case where no result broadcast arrives while the page
		// is visible.
		if (hasRegist && m_ShareResultReciver != null) {
			unregisterReceiver(m_ShareResultReciver);
			hasRegist = false;
		}
	}

	/**
	 * toFriendList is passed unchanged to sendWebPage. When checkWX fails, only a message is shown
	 * and no receiver is registered.
	 */
	private void share(boolean toFriendList) {
		SendToWX sendToWX = getFanggoApplication().getSendToWX();
		String title;
		String description;
		String urlAddress;
		Drawable bmpDrawable;

		if (!sendToWX.checkWX()) {
			showmsg("未安装微信，或微信版本不支持分享到朋友圈");
		}
		else {
			String filter = FILTER_SHARE_RESULT;
			registerReceiver(m_ShareResultReciver, new IntentFilter(filter));
			hasRegist = true;

			// The thumbnail is whatever the cover view shows; setImageBitmap, which this class
			// uses to fill it, wraps the bitmap in a BitmapDrawable. With no drawable yet, the app
			// icon resource is decoded instead.
			bmpDrawable = m_ImgReview.getDrawable();
			Bitmap bmp = bmpDrawable != null ? ((BitmapDrawable) bmpDrawable).getBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.icon);

			// The link is the API base plus a fragment path holding the topic id: tpId 42 gives
			// FANGGO_BASE_API + "/index/?channel_id=app#/topic/42/".
			urlAddress = ElvaRenApi.FANGGO_BASE_API + "/index/?channel_id=app#/topic/" + m_Topic.tpId +"/";
			title = "速看！";
			description = m_Topic.title;

			sendToWX.sendWebPage(bmp, urlAddress, title, description, toFriendList);
		}
	}


	@Override
	public Bitmap asyncImage(Object... params) {
		String filePath = (String) params[0];
		Bitmap bmp = null;
		try {
			String md5Target = Misc.md5Hash(filePath);
			java.net.URL url = new java.net.URL(filePath);
			m_DataSource.getImageFactory().save(md5Target, url.openStream());
			bmp = m_DataSource.getImageFactory().load(md5Target);
			if (bmp != null) {
				putCache(md5Target, bmp);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	@Override
	public void onloaded(Bitmap bmp, Object... params) {
		// params[1] is the ImageView given to the AsyncImage constructor; a null bitmap leaves the
		// view as it was. No tag check is needed, since rows here are never reused for another
		// question.
		ImageView imageView = (ImageView) params[1];
		if (bmp == null || imageView == null) {
			return;
		}
		imageView.setImageBitmap(bmp);
	}


	/**
	 * Fetches the topic for m_TopicId; a null result leads to onFailure, which shows a message and
	 * closes the page.
	 */
	private class ProcessTopicDetail extends AbstractAsyncTask<String, Boolean> {
    	
		TopicDetail result;

		public ProcessTopicDetail(Activity activity) {
			super(activity, "数据加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			result = m_AskService.getTopicDetail(m_TopicId);
			if (result == null)
				return false;
			return true;
		}

		@Override
		protected void onSuccess() {
			// m_Topic is first assigned here, and share depends on it afterwards.
			m_Topic = result;
			initHeader(m_Topic.title, true);

			m_TvContent.setText(m_Topic.introduction);

			// 30 watches and 5 questions give "30人看过，5个问题"; with 0 watches the first part is
			// dropped.
			StringBuilder sb = new StringBuilder();
			if (m_Topic.total_watch_count > 0) {
				sb.append(m_Topic.total_watch_count).append("人看过，");
			}
			sb.append(m_Topic.total_questions_count).append("个问题");
			m_TvInfo.setText(sb.toString());

			// Same cache-then-download path as the avatars, keyed by the md5 of the cover URL;
			// share later reads this view's drawable as its thumbnail.
			String md5Target = Misc.md5Hash(m_Topic.review_pic);
			Bitmap bmp = getCache(md5Target);
			if (bmp != null) {
				m_ImgReview.setImageBitmap(bmp);
			} else {
				AsyncImage asyncImgIcon = new AsyncImage(TopicDetailActivity.this, m_Topic.review_pic, m_ImgReview);
				asyncImgIcon.setListener(TopicDetailActivity.this);
				asyncImgIcon.execute();
			}

			initQuesViews(m_VQuesView, m_Topic.questions);
		}

		@Override
		protected void onFailure() {
			super.onFailure();
			showmsg("找不回数据");
			finish();
		}
	}
	

	private View.OnClickListener IconClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the solver's user_token, set on both avatar and name in initQuesViews; an
			// empty token does nothing.
			String solverToken = (String) v.getTag();
			if (Misc.isEmpty(solverToken))
				return;

			Intent intent = new Intent(TopicDetailActivity.this, SolverDetailActivity.class);
			intent.putExtra("solvertoken", solverToken);
			startActivity(intent);
		}
	};
}
