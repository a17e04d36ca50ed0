/*
 * Builds the home screen and fills it in two background stages. onCreate wires the widgets, shows
 * the current city and starts ProcessLoadModelData, which loads ads, toolbar items and question
 * tags; its onSuccess fills the slideshow, toolbar and tag bar and then starts ProcessLoadSubData
 * for the question, topic, article and flash-news sections. Each section builder clears its
 * container and returns ImageDataVo entries for images missing from the cache, and imageLoad
 * downloads them on a thread and hands each one to m_ImgLoadHandler. Tag clicks reload only the
 * classified question list, while a city change or pull-to-refresh reruns both stages, and a
 * Handler ticker rotates the flash-news titles.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.base.tool.DensityUtil;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.RoundBackgroundColorSpan;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.MyTabActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshScrollView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.HorizontalListView;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ad.AdService;
import com.elvaren.fanggo.model.ad.vo.AdInfo;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.EduDataPage;
import com.elvaren.fanggo.model.ask.vo.InfomationPage;
import com.elvaren.fanggo.model.ask.vo.InformationVo;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.ask.vo.QuesTagPage;
import com.elvaren.fanggo.model.ask.vo.QuesTopic;
import com.elvaren.fanggo.model.ask.vo.QuesTopicPage;
import com.elvaren.fanggo.model.ask.vo.TagVo;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.model.system.vo.ToolBarItem;
import com.elvaren.fanggo.model.system.vo.ToolBarItemPage;
import com.elvaren.fanggo.ui.model.ImageDataVo;
import com.elvaren.fanggo.ui.view.AdSlideshow;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主页活动
 *
 */
public class HomePageActivity extends FragmentBaseActivity implements MyTabActivity.SubActivity, View.OnClickListener, AdapterView.OnItemClickListener,
		AsyncImage.OnAsyncListener, RefreshScrollView.PullToRefreshListener {
	private HorizontalListView m_HlToolBarView;
	private ToolbarAdapter m_ToolbarAdapter;
	private HorizontalListView m_HlTagsBarView;
	private TagsbarAdapter m_TagsAdapter;
	private ViewGroup m_ListNewQuesView;
	private ViewGroup m_ListClQuesView;
	private ViewGroup m_ListTopicView;
	private ViewGroup m_AdInfoView;
	private LayoutInflater m_Inflater;
	/**
	 * Request code for CityChooseActivity; onActivityResult reloads the page only when it comes
	 * back with RESULT_OK under this code.
	 */
	int REQUEST_CITY = 4097;
	private QuesTagPage m_TagsPage;
	private ToolBarItemPage m_ToolBarPage;
	RefreshScrollView m_RefreshListView;
	AskService m_AskService;
	TextView m_TvCity;
	ImageButton m_TvMsgCenter;
	/**
	 * Position of the highlighted tag in the tag bar. ProcessLoadModelData resets it to 0, a tag
	 * click sets it, and TagsbarAdapter.getView compares each row's position with it to pick the
	 * colours.
	 */
	int m_IdxQueTag = 0;
	View m_VSearch;
	TextView m_TvEduMsg;
	/**
	 * Kept so that an ad-click message carrying a slide position can be mapped back to its AdInfo.
	 * initAdViews replaces it only when a non-empty list arrives.
	 */
	private List<AdInfo> m_AdList;
	/**
	 * Page that the flash-news ticker reads on every step; updateEduShowView replaces it.
	 */
	EduDataPage m_EduDataPage;
	/**
	 * Handler that runs the flash-news ticker. updateEduShowView creates a new one on each call,
	 * and onDestroy removes the pending task from it.
	 */
	Handler m_EduHandel;

	private Handler m_ClickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Messages that arrive after the activity is finishing or destroyed are dropped, so no
			// reload task or intent starts for a dead screen.
			if(isFinishing() || isDestroyed())
				return;
			switch (msg.what) {
			case OPERATION_REFRESH:
				new ProcessLoadModelData(HomePageActivity.this,true).execute();
				break;
			case 10003: // 广告点击
				// AdSlideshow gets this handler through setImageTitleBeanList; msg.obj carries the
				// slide position, which is used as an index into m_AdList.
				AdSlideshow.SlideClickInfo paramInfo = (AdSlideshow.SlideClickInfo) msg.obj;
				AdInfo info = m_AdList.get(paramInfo.position);
				goAdView(info);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Expects the row's tag to be the QuesInfoVo that initNewQuesViews set on it; the question id
	 * and this class's name are passed on as "quesId" and "from".
	 */
	private View.OnClickListener QuesdItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QuesInfoVo info = (QuesInfoVo) v.getTag();
			Intent intent = new Intent(HomePageActivity.this,QuesDetailActivity.class);
			intent.putExtra("from", HomePageActivity.class.getName());
			intent.putExtra("quesId", info.qid);
			startActivity(intent);
		}
	};

	/**
	 * The row's tag is the QuesTopic set by initTopicViews; its tpId opens the topic detail.
	 */
	private View.OnClickListener TopicItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QuesTopic topic = (QuesTopic) v.getTag();
			Intent intent = new Intent(HomePageActivity.this,TopicDetailActivity.class);
			intent.putExtra("tpId", topic.tpId);
			startActivity(intent);
		}
	};

	/**
	 * The tag is the article nid string that initAdInfoViews puts on the main card and on the two
	 * extra title rows.
	 */
	private View.OnClickListener InformationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String infoId = (String) v.getTag();
			Intent intent = new Intent(HomePageActivity.this,InformationDetailActivity.class);
			intent.putExtra("infoId", infoId);
			startActivity(intent);
		}
	};
	
	/**
	 * The tag is the solver's user_token, which initNewQuesViews sets on the avatar and the name.
	 * A token that Misc.isEmpty reports as empty makes the click do nothing.
	 */
	private View.OnClickListener IconClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String token = (String) v.getTag();
			if(Misc.isEmpty(token))
				return;
			Intent intent = new Intent(HomePageActivity.this,SolverDetailActivity.class);
			intent.putExtra("solvertoken", token);
			startActivity(intent);
		}
	};

	/**
	 * Message code on which m_ClickHandler starts a full reload.
	 */
	public static final int OPERATION_REFRESH = 10002;

	/**
	 * 异步加载界面，数据处理
	 *
	 */
	private class ProcessLoadModelData extends AbstractAsyncTask<String, Boolean> {
		/**
		 * Results of the background step, read by onSuccess on the UI side.
		 */
		List<AdInfo> adList;
		QuesTagPage tags;
		ToolBarItemPage toolBarPage;

		public ProcessLoadModelData(Activity activity,boolean showDialog) {
			super(activity, "", showDialog, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			AdService adService = m_DataSource.getService(AdService.class);
			// Ads are fetched for the main-page ad type only.
			adList = adService.loadAdList(ElvaRenApi.AD_TYPE_MAINPAGE);

			AskService askService = m_DataSource.getService(AskService.class);
			GisMap map = m_SystemService.getCurrCity();
			toolBarPage = m_SystemService.getToolBarItems();
			// Tags depend on the current city's indexKeys, so a city change yields a different tag
			// bar.
			tags = askService.getQuesTagList(map.indexKeys);

			// Selection returns to index 0, matching ProcessLoadSubData, which fills the
			// classified list with the same recommended request as the "tuijian" tag.
			m_IdxQueTag = 0; //默认选中第一个标签
			// Succeeds if any one of the three results is non-null. Each init method copes with
			// its own null: the ad and toolbar views hide, and the tag bar falls back to an empty
			// page.
			return adList != null || toolBarPage != null || tags != null;
		}

		@Override
		protected void onSuccess() {
			initAdViews(adList);
			initToolbarViews(toolBarPage);
			initTagsViews(tags);

			// The lower sections load only after this stage succeeds, so on failure they keep
			// their previous content.
			new ProcessLoadSubData(HomePageActivity.this).execute();
			
			// Ends the pull-to-refresh state on both success and failure.
			m_RefreshListView.finishRefreshing();
		}

		@Override
		protected void onFailure() {
			m_RefreshListView.finishRefreshing();
		}
	}
	/**
	 * 异步加载界面，数据处理
	 *
	 */
	private class ProcessLoadSubData extends AbstractAsyncTask<String, Boolean> {
		/**
		 * Section data fetched in the background and turned into views in onSuccess.
		 */
		QuesInfoPage newsQuesPage;
		QuesInfoPage classifyQuesPage;
		QuesTopicPage topicPage;
		InfomationPage infoPage;
		EduDataPage eduDataPage;

		public ProcessLoadSubData(Activity activity) {
			super(activity, "", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			AskService askService = m_DataSource.getService(AskService.class);
			// Latest questions: type 1 with has_answerer 1. These are the same parameters
			// ProcessQuesList uses for a specific tag, minus the tagId.
			QuesSParams sParams = new QuesSParams();
			sParams.has_answerer = 1;
			sParams.type = 1;
			newsQuesPage = askService.getQuesList(sParams);
			infoPage = askService.getAdInfoPage(1);

			// Recommended questions with quesCount 3 for the current city. This matches the
			// "tuijian" branch of ProcessQuesList.
			QuesSParams sParams2 = new QuesSParams();
			sParams2.quesCount = 3;
			GisMap map = m_SystemService.getCurrCity();
			sParams2.cityCode = map.indexKeys;
			classifyQuesPage = askService.getRecommQuesList(sParams2);
			topicPage = askService.getQuesTopicList(map.indexKeys, 1);
			eduDataPage = askService.getFlashNewsList(1);


			// The flash-news page is not counted, so it alone cannot make this stage succeed; on
			// failure the ticker keeps its old page.
			return newsQuesPage != null || infoPage != null || classifyQuesPage != null || topicPage != null;
		}

		@Override
		protected void onSuccess() {
			m_RefreshListView.finishRefreshing();
			// Each builder clears its container, hides it when its data is null or empty, and
			// returns the uncached images it still needs.
			List<ImageDataVo> list = new ArrayList<>();
			list.addAll(initNewQuesViews(m_ListNewQuesView, newsQuesPage));
			list.addAll(initNewQuesViews(m_ListClQuesView, classifyQuesPage));
			list.addAll(initTopicViews(m_ListTopicView, topicPage));
			list.addAll(initAdInfoViews(m_AdInfoView, infoPage));
			// The main scroll view is made visible here, after the sections have been filled.
			findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
			// Downloads start only when at least one image was missing from the cache.
			if(list.size()>0)
				imageLoad(list);

			updateEduShowView(eduDataPage);
		}

		/**
		 * Failure leaves every section as it was, with no message shown.
		 */
		@Override
		protected void onFailure() {
		}
	}
	/**
	 * 异步加载界面，数据处理
	 *
	 */
	private class ProcessQuesList extends AbstractAsyncTask<TagVo, Boolean> {
		/**
		 * Replaces only the classified question list; the other sections stay untouched.
		 */
		QuesInfoPage quesPage;

		public ProcessQuesList(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(TagVo... params) {
			// The tag the user clicked, passed in by onItemClick from m_TagsPage.
			TagVo tag = params[0];
			QuesSParams sParams = new QuesSParams();
			GisMap map = m_SystemService.getCurrCity();
			sParams.cityCode = map.indexKeys;
			// The "tuijian" tag asks for the recommended list with a count of 3. Any other tag
			// asks for answered questions filtered by its tid.
			if (tag.tid.equalsIgnoreCase("tuijian")) {
				sParams.quesCount = 3;
				quesPage = m_AskService.getRecommQuesList(sParams);
			} else {
				sParams.type = 1;
				sParams.has_answerer = 1;
				sParams.tagId = tag.tid;
				quesPage = m_AskService.getQuesList(sParams);
			}
			return quesPage != null;
		}

		@Override
		protected void onSuccess() {
			// The same builder as the first load, so at most 3 rows are shown here too.
			List<ImageDataVo> list = initNewQuesViews(m_ListClQuesView, quesPage);
			if(list.size()>0)
				imageLoad(list);
		}

		@Override
		protected void onFailure() {
			showmsg("数据加载失败！");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initPageWidget assigns m_TvCity before updateCityView uses it, and
		// m_Inflater and m_Res are set before any loaded data is turned into views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		m_Inflater = getLayoutInflater();
		m_AskService = m_DataSource.getService(AskService.class);
		m_Res = getResources();
		initPageWidget();
		updateCityView();
		new ProcessLoadModelData(this,true).execute();
	}
	@Override
	protected void onDestroy() {
		// Cancels the pending ticker step so it does not run after destroy; the handler is null if
		// flash news was never shown.
		if(m_EduHandel!=null){
			m_EduHandel.removeCallbacks(task);
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The message dot shows only when the user is logged in and the temporary message count
		// asks for tips. It is checked on each resume, so changes made on other screens show up.
		if(m_UserService.getTempMsgCount().isShowTips() && hasLogin()){
			findViewById(R.id.tv_msg_dot).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_msg_dot).setVisibility(View.GONE);
		}
	}

	private AdSlideshow m_SvAdView;

	private void initPageWidget() {
		// The ad height is scaled to 160/375 of the screen width with integer division; for
		// example, 1080 px gives 1080*160/375 = 460 px.
		m_SvAdView = (AdSlideshow) findViewById(R.id.ssv_ad);
		//根据屏幕分辨率调整图片尺寸
		int widthPx = DensityUtil.getScreenWidthAndHeight(this)[0];
		LinearLayout.LayoutParams lP = (LinearLayout.LayoutParams) m_SvAdView.getLayoutParams();
		lP.width = widthPx;
		lP.height = widthPx * 160 / 375;

		m_HlToolBarView = (HorizontalListView) findViewById(R.id.hlv_menu);
		// Both horizontal lists report item clicks to onItemClick, which tells them apart by the
		// parent view.
		m_HlToolBarView.setOnItemClickListener(this);

		m_HlTagsBarView = (HorizontalListView) findViewById(R.id.hlv_classify);
		m_HlTagsBarView.setOnItemClickListener(this);

		m_TvCity = (TextView) findViewById(R.id.tv_btn_city);
		m_TvCity.setOnClickListener(this);
		m_TvMsgCenter = (ImageButton) findViewById(R.id.ibtn_msg);
		m_TvMsgCenter.setOnClickListener(this);

		m_VSearch = findViewById(R.id.lv_search);
		m_VSearch.setOnClickListener(this);

		m_ListNewQuesView = (ViewGroup) findViewById(R.id.lv_new_ques);
		m_ListClQuesView = (ViewGroup) findViewById(R.id.lv_classfy_ques);
		m_ListTopicView = (ViewGroup) findViewById(R.id.lv_open_topic);
		m_AdInfoView = (ViewGroup) findViewById(R.id.lv_today_infos);

		View vOpenClass = findViewById(R.id.ibtn_openclass);
		vOpenClass.setOnClickListener(this);
		View vAttr = findViewById(R.id.ibtn_attr);
		vAttr.setOnClickListener(this);

		findViewById(R.id.btn_more_topic).setOnClickListener(this);
		findViewById(R.id.btn_more_attr).setOnClickListener(this);
		findViewById(R.id.ibtn_classify_ques).setOnClickListener(this);
		findViewById(R.id.btn_more_ques).setOnClickListener(this);

		findViewById(R.id.ibtn_new_ques).setOnClickListener(this);
		findViewById(R.id.btn_more_new_ques).setOnClickListener(this);

		m_RefreshListView = (RefreshScrollView) findViewById(R.id.refreshable_view);
		// init must run before the listener is set; onRefresh then starts a reload without a
		// dialog.
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.homepage);


		m_TvEduMsg = (TextView)findViewById(R.id.tv_edulist);
		m_TvEduMsg.setOnClickListener(this);
	}

	private void updateCityView() {
		// Shows the city name that the system service holds as current; it is called again after a
		// city is chosen.
		GisMap map = m_SystemService.getCurrCity();
		m_TvCity.setText(map.name);
	}

	/**
	 * Callbacks from MyTabActivity.SubActivity, left empty here.
	 */
	@Override
	public void dispatchActivityResult(int requestCode,int resultCode, Intent intent) {

	}

	@Override
	public void dispatchNewIntent(Intent intent) {	}

	@Override
	public void disPatchOnBackPressed() {

	}

	@Override
	public void onClick(View v) {
		// Layout buttons are matched by id and views kept in fields by reference; several buttons
		// open the same screen.
		if (v.getId() == R.id.ibtn_openclass) {
			startActivity(new Intent(this, TopicListActivity.class));

		} else if (v.getId() == R.id.btn_more_topic) {
			startActivity(new Intent(this, TopicListActivity.class));

		} else if (v.getId() == R.id.ibtn_attr) {
			startActivity(new Intent(this, AttrInfoListActivity.class));

		} else if (v.getId() == R.id.btn_more_attr) {
			startActivity(new Intent(this, AttrInfoListActivity.class));

		} else if (v == m_TvEduMsg) {
			Intent preferIntent = new Intent(this, AttrInfoListActivity.class);
			// Opens the article list with viewindex 0.
			preferIntent.putExtra("viewindex",0);
			startActivity(preferIntent);
		} else if (v.getId() == R.id.ibtn_classify_ques) {
			startActivity(new Intent(this, AllQuesActivity.class));
		} else if (v.getId() == R.id.ibtn_new_ques) {
			startActivity(new Intent(this, AllQuesActivity.class));
		} else if (v.getId() == R.id.btn_more_new_ques) {
			startActivity(new Intent(this, AllQuesActivity.class));
		} else if (v.getId() == R.id.btn_more_ques) {
			startActivity(new Intent(this, AllQuesActivity.class));
		} else if (v == m_TvCity) {
			Intent intent = new Intent(this,CityChooseActivity.class);
			// The chosen city comes back through onActivityResult under REQUEST_CITY.
			startActivityForResult(intent, REQUEST_CITY);
		} else if (v == m_TvMsgCenter) {
			// The message center needs a login, and otherwise the login page is opened with
			// REQUEST_LOGIN.
			if(hasLogin())
				startActivity(new Intent(this, MyMsgCenterActivity.class));
			else
				goToLoginWithCode(REQUEST_LOGIN);
		} else if (v == m_VSearch) {
			// Opens the search screen.
			startActivity(new Intent(this, SearchActivity.class));
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the launcher home screen instead of finishing this activity, so
		// the loaded page stays alive.
		Intent home = new Intent();
		home.setAction(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	public void initAdViews(List<AdInfo> ads) {
		// A null or empty list hides the slideshow and leaves m_AdList as it was; commit is called
		// after the list and the click handler are set.
		if (ads == null || ads.size() == 0) {
			m_SvAdView.setVisibility(View.GONE);
			return;
		}
		m_AdList = ads;
		m_SvAdView.setVisibility(View.VISIBLE);
		m_SvAdView.setImageTitleBeanList(ads, m_ClickHandler);
		m_SvAdView.commit();
	}

	/**
	 * Link ads open their URL in the web activity, and a link that Misc.isEmpty reports as empty
	 * does nothing. Every other action type is routed through onActionMatch.
	 */
	private void goAdView(AdInfo info) {
		if (info == null)
			return;
		if (AdInfo.ACTION_TYPE_LINK.equalsIgnoreCase(info.action_type)) {
			if (Misc.isEmpty(info.link)) {
				return;
			} else {
				Intent intent = new Intent(this, AskahouseWebActivity.class);
				intent.putExtra("webUrl", info.link);
				intent.putExtra("params","");
				startActivity(intent);
			}
		} else {
			String action = info.action;
			onActionMatch(action);
		}
	}

	/**
	 * Reads only the first two '&' segments of the action. The value after '=' in the first names
	 * the type, and the value in the second is the id. For example, "k=topic&v=12" gives acType
	 * "topic" and opens TopicDetailActivity with tpId "12"; without a usable second segment,
	 * topic, article and answerer fall back to a list screen.
	 */
	private void onActionMatch(String action) {
		String[] segs = action.split("&");
		if (segs == null || segs.length == 0)
			return;
		// An empty action splits into one empty segment, and that segment splits into one part, so
		// the length check below returns.
		String[] inners = segs[0].split("=");
		if (inners == null || 2 != inners.length) {
			return;
		}
		// Because exactly two parts are required, this is always inners[1].
		String acType = inners[inners.length - 1];
		if ("topic".equalsIgnoreCase(acType)) {// 话题
			if (segs.length > 1) {
				String[] idSeg = segs[1].split("=");
				if (2 == idSeg.length) {
					Intent intent = new Intent(this,TopicDetailActivity.class);
					intent.putExtra("tpId", idSeg[1]);
					startActivity(intent);
					return;
				}
			}
			startActivity(new Intent(this, TopicListActivity.class));
		} else if ("article".equalsIgnoreCase(acType)) {// 文章
			if (segs.length > 1) {
				String[] idSeg = segs[1].split("=");
				if (2 == idSeg.length) {
					Intent intent = new Intent(this,InformationDetailActivity.class);
					intent.putExtra("infoId", idSeg[1]);
					startActivity(intent);
					return;
				}
			}
			startActivity(new Intent(this, AttrInfoListActivity.class));
		} else if ("detail".equalsIgnoreCase(acType)) {// 问题
			if (segs.length > 1) {
				String[] idSeg = segs[1].split("=");
				if (2 == idSeg.length) {
					Intent intent = new Intent(this,QuesDetailActivity.class);
					intent.putExtra("quesId", idSeg[1]);
					startActivity(intent);
				}
			}
		} else if ("answerer".equalsIgnoreCase(acType)) {// 回答者
			if (segs.length > 1) {
				String[] idSeg = segs[1].split("=");
				if (2 == idSeg.length) {
					Intent intent = new Intent(this,SolverDetailActivity.class);
					intent.putExtra("solvertoken", idSeg[1]);
					startActivity(intent);
					return;
				}
			}
			startActivity(new Intent(this, AskMainActivity.class));
		}
	}

	/**
	 * Adapter for the toolbar strip; it holds the list passed to setData and rebuilds rows from
	 * it.
	 */
	public class ToolbarAdapter extends BaseAdapter {
		private LayoutInflater m_Inflater;
		List<ToolBarItem> toolbarItems;

		public ToolbarAdapter() {
			m_Inflater = LayoutInflater.from(HomePageActivity.this);
		}

		public void setData(List<ToolBarItem> toolbarItems) {
			this.toolbarItems = toolbarItems;
			this.notifyDataSetChanged();
		}

		class ViewHolder {
			private ImageView image;
			private TextView title;

			ViewHolder(View v) {
				image = (ImageView) v.findViewById(R.id.img_icon);
				title = (TextView) v.findViewById(R.id.txt_title);
			}
		}

		@Override
		public int getCount() {
			return toolbarItems.size();
		}

		@Override
		public ToolBarItem getItem(int arg0) {
			return toolbarItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			// A new row gets a fresh holder; a recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_toolbar, null);
				vHolder = new ViewHolder(convertView);

			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			convertView.setTag(vHolder);
			ToolBarItem item = toolbarItems.get(position);
			vHolder.title.setText(item.title);
			// The cache key is the md5 of the icon URL, the same key that asyncImage and imageLoad
			// save under.
			String outKey = Misc.md5Hash(item.icon);
			Bitmap bmp = getCache(outKey);
			if (bmp != null) {
				vHolder.image.setImageBitmap(bmp);
			} else {
				// On a cache miss the icon is fetched by AsyncImage, which uses this activity's
				// asyncImage and onloaded callbacks.
				AsyncImage asyncImage = new AsyncImage(HomePageActivity.this, item.icon, vHolder.image);
				asyncImage.setListener(HomePageActivity.this);
				asyncImage.execute();
			}
			return convertView;
		}
	}

	private void initToolbarViews(ToolBarItemPage toolbarItemPage) {
		// A null or empty page hides the toolbar; otherwise a new adapter is set and then filled.
		if (toolbarItemPage == null || toolbarItemPage.isEmpty()) {
			m_HlToolBarView.setVisibility(View.GONE);
			return;
		}
		m_HlToolBarView.setVisibility(View.VISIBLE);
		m_ToolbarAdapter = new ToolbarAdapter();
		m_HlToolBarView.setAdapter(m_ToolbarAdapter);
		m_ToolbarAdapter.setData(toolbarItemPage.datas);
	}

	private void initTagsViews(QuesTagPage quesTagPage) {
		// A null page is replaced by an empty one so the bar still shows the "推荐" tag. Its
		// "tuijian" id sends ProcessQuesList to the recommended list.
		if (quesTagPage == null) {
			quesTagPage = new QuesTagPage();
		}
		quesTagPage.addData(TagVo.valueOf("推荐", "tuijian"), true);

		m_HlTagsBarView.setVisibility(View.VISIBLE);
		m_TagsAdapter = new TagsbarAdapter();
		// Kept so that onItemClick can map the clicked position to its TagVo.
		m_TagsPage = quesTagPage;
		m_HlTagsBarView.setAdapter(m_TagsAdapter);
		m_TagsAdapter.setData(m_TagsPage.datas);
	}

	/**
	 * Adapter for the tag bar; it styles each row by comparing its position with m_IdxQueTag.
	 */
	public class TagsbarAdapter extends BaseAdapter {
		private LayoutInflater m_Inflater;
		List<TagVo> tagItems;

		public TagsbarAdapter() {
			m_Inflater = LayoutInflater.from(HomePageActivity.this);
		}

		public void setData(List<TagVo> tags) {
			this.tagItems = tags;
			this.notifyDataSetChanged();
		}

		class ViewHolder {
			private View moveBar;
			private TextView title;

			ViewHolder(View v) {
				moveBar = v.findViewById(R.id.v_move_bar);
				title = (TextView) v.findViewById(R.id.txt_title);
			}
		}

		@Override
		public int getCount() {
			return tagItems.size();
		}

		@Override
		public TagVo getItem(int arg0) {
			return tagItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_questag, null);
				vHolder = new ViewHolder(convertView);

			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			convertView.setTag(vHolder);
			TagVo tagItem = tagItems.get(position);
			vHolder.title.setText(tagItem.title);

			// Only the selected tag gets the main colour and a visible move bar; the others get
			// the first text colour and a hidden bar.
			if (m_IdxQueTag == position) {
				vHolder.title.setTextColor(m_Res.getColor(R.color.main_color));
				vHolder.moveBar.setVisibility(View.VISIBLE);
			} else {
				vHolder.title.setTextColor(m_Res.getColor(R.color.col_first));
				vHolder.moveBar.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Runs in AsyncImage's background step with the URL in vs[0]. The stream is saved under the
	 * md5 key and read back through the image factory; null is returned on a bad URL or an IO
	 * error.
	 */
	@Override
	public Bitmap asyncImage(Object... vs) {
		String url = (String) vs[0];
		try {
			String outKey = Misc.md5Hash(url);
			URL imgUrl = new URL(url);
			m_DataSource.getImageFactory().save(outKey, imgUrl.openStream());
			Bitmap bmp = m_DataSource.getImageFactory().load(outKey);
			return bmp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onloaded(Bitmap bmp, Object... vs) {
		// Expects the target ImageView in vs[1]; a null bitmap leaves the view unchanged.
		ImageView iv = (ImageView) vs[1];
		if (bmp != null && iv != null) {
			iv.setImageBitmap(bmp);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (parent.equals(m_HlToolBarView)) {// 菜单
			ToolBarItem item = m_ToolbarAdapter.getItem(position);
			// An inner action containing ACTION_INNER_ANWERER broadcasts a switch to tab 1; other
			// inner actions do nothing.
			if (ToolBarItem.ACTION_TYPE_INNDER.equals(item.type)) {//app内部逻辑:切换
				if (item.action.indexOf(ToolBarItem.ACTION_INNER_ANWERER)!=-1) {
					Intent intent = new Intent();
					intent.putExtra("tabIndex", 1);
					intent.setAction(MainActivity.FILTER_TAB_CHANGE_RESULT);
					sendBroadcast(intent);
				}
			} else if (ToolBarItem.ACTION_TYPE_LINK.equals(item.type)) {//webview
				Intent intent = new Intent(this, AskahouseWebActivity.class);
				intent.putExtra("webUrl", item.action);
				intent.putExtra("params","");
				startActivity(intent);
			}
		} else if (parent == m_HlTagsBarView) {// 标签栏
			// Records the selection and redraws the bar so the highlight moves before the list
			// reloads.
			m_IdxQueTag = position;
			m_TagsAdapter.notifyDataSetChanged();
			new ProcessQuesList(this).execute(m_TagsPage.datas.get(position));
		}

	}

	/**
	 * Shows at least nothing and at most 3 rows; for example, 5 questions give 3 rows and 2 give
	 * 2. The returned list holds the solver avatars missing from the cache.
	 */
	private List<ImageDataVo> initNewQuesViews(ViewGroup vParent,QuesInfoPage questions) {
		vParent.removeAllViews();
		if (questions == null || questions.isEmpty()) {
			vParent.setVisibility(View.GONE);
			return Collections.emptyList();
		}
		vParent.setVisibility(View.VISIBLE);
		int realSize = 3;
		if(questions.datas.size() < realSize)
			realSize = questions.datas.size();
		List<ImageDataVo> vos = new ArrayList<>();
		for (int i = 0; i < realSize; i++) {
			QuesInfoVo info = questions.datas.get(i);
			View v = m_Inflater.inflate(R.layout.item_ques, null);
			v.setOnClickListener(QuesdItemClick);
			TextView tvToken = (TextView) v.findViewById(R.id.tv_answerer);
			TextView tvPrice = (TextView) v.findViewById(R.id.tv_price);
			ImageView cimgUrl = (ImageView) v.findViewById(R.id.cimg_icon);
			TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
			TextView tvInfo = (TextView) v.findViewById(R.id.tv_info);

			// Avatar and name clicks are wired only when the question has a solver.
			if(info.solver!= null){
				Bitmap bmp = getCache(Misc.md5Hash(info.solver.avatar));
				if (bmp != null) {
					cimgUrl.setImageBitmap(bmp);
				} else {
					vos.add(new ImageDataVo(info.solver.avatar, cimgUrl));
				}
				cimgUrl.setTag(info.solver.user_token);
				tvToken.setTag(info.solver.user_token);
				cimgUrl.setOnClickListener(IconClick);
				tvToken.setOnClickListener(IconClick);
			}
			v.setTag(info);
			if(info.solver!= null){
				tvToken.setText(info.solver.getShowName());
				// When an answer exists, the name is followed by the "answered the question"
				// suffix.
				if(!Misc.isEmpty(info.answer)){
					tvToken.setText(info.solver.getShowName()+" 回答了问题 ");
				}
			}
			tvPrice.setText("提问价格￥"+PageHelp.formatFee(Double.valueOf(info.price)));
			tvTitle.setText(info.content);
			if(!Misc.isEmpty(info.answer)){//问题回答信息
				tvContent.setText(info.answer);
				tvContent.setVisibility(View.VISIBLE);
			} else {
				tvContent.setVisibility(View.GONE);
			}
			StringBuilder sb = new StringBuilder();
			// The view count text is shown only when it is above zero; otherwise the field is
			// blank.
			if(info.watch_count>0){
				sb.append(info.watch_count);
				sb.append("人看过");
			}
			tvInfo.setText(sb.toString());
			vParent.addView(v);
		}
		return vos;
	}


	/**
	 * Like initNewQuesViews, but it also shows or hides the parent container, so the whole topic
	 * section disappears when there is no data.
	 */
	private List<ImageDataVo> initTopicViews(ViewGroup vParent,QuesTopicPage topics) {
		vParent.removeAllViews();
		if (topics == null || topics.isEmpty()) {
			vParent.setVisibility(View.GONE);
			((View)vParent.getParent()).setVisibility(View.GONE);
			return Collections.emptyList();
		}
		vParent.setVisibility(View.VISIBLE);
		((View)vParent.getParent()).setVisibility(View.VISIBLE);
		int realSize = 3;
		if(topics.datas.size() < realSize)
			realSize = topics.datas.size();
		// Capacity is the full topic count, although at most 3 rows are built.
		List<ImageDataVo> vos = new ArrayList<ImageDataVo>(topics.datas.size());
		for (int i = 0; i < realSize; i++) {
			QuesTopic topic = topics.datas.get(i);
			View v = m_Inflater.inflate(R.layout.item_open_class, null);
			v.setOnClickListener(TopicItemClick);
			ImageView imgUrl = (ImageView) v.findViewById(R.id.img_review);
			TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
			TextView tvInfo = (TextView) v.findViewById(R.id.tv_info);

			Bitmap bmp = getCache(Misc.md5Hash(topic.review_pic));
			if (bmp != null) {
				imgUrl.setImageBitmap(bmp);
			} else {
				vos.add(new ImageDataVo(topic.review_pic, imgUrl));
			}
			v.setTag(topic);
			tvTitle.setText(topic.title);
			tvContent.setText(topic.introduction);
			tvInfo.setText(topic.total_questions_count+"个问题");
			vParent.addView(v);
		}
		return vos;
	}


	/**
	 * Builds a single item view: the first article becomes the main card with a cover and a
	 * category avatar, and the second and third become extra title rows inside the same view. So
	 * at most 2 images are returned.
	 */
	private List<ImageDataVo> initAdInfoViews(ViewGroup vParent,InfomationPage infomations) {
		vParent.removeAllViews();
		if (infomations == null || infomations.isEmpty()) {
			vParent.setVisibility(View.GONE);
			((View)vParent.getParent()).setVisibility(View.GONE);
			return Collections.emptyList();
		}
		vParent.setVisibility(View.VISIBLE);
		((View)vParent.getParent()).setVisibility(View.VISIBLE);
		List<ImageDataVo> vos = new ArrayList<>(2);
		InformationVo info = infomations.datas.get(0);

		View v = m_Inflater.inflate(R.layout.item_att_info, null);

		v.findViewById(R.id.v_split).setVisibility(View.GONE);

		View lvMain = v.findViewById(R.id.lv_main);
		lvMain.setTag(info.nid);
		lvMain.setOnClickListener(InformationClick);
		ImageView imgUrl = (ImageView) v.findViewById(R.id.img_review);
		CircleImageView cimgIcon = (CircleImageView) v.findViewById(R.id.cimg_icon);
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
		TextView tvFirstTag = (TextView) v.findViewById(R.id.tv_first_tag);
		TextView tvFirstTitle = (TextView) v.findViewById(R.id.tv_first_title);
		TextView tvSecTag = (TextView) v.findViewById(R.id.tv_sec_tag);
		TextView tvSecTitle = (TextView) v.findViewById(R.id.tv_sec_title);

		Bitmap bmp = getCache(Misc.md5Hash(info.cover));
		if (bmp != null) {
			imgUrl.setImageBitmap(bmp);
		} else {
			vos.add(new ImageDataVo(info.cover, imgUrl));
		}
		Bitmap bmpIcon = getCache(Misc.md5Hash(info.category_avatar));
		if (bmpIcon != null) {
			cimgIcon.setImageBitmap(bmpIcon);
		} else {
			vos.add(new ImageDataVo(info.category_avatar, cimgIcon));
		}
		v.setTag(info);
		if(info.tags!=null && info.tags.size()>0) {
			// Each tag is padded with one space on each side, so its span covers its length plus
			// 2. For example, tags "A" and "BC" give " A  BC " with spans [0,3) and [3,7),
			// followed by two spaces and the title.
			StringBuilder sb = new StringBuilder();
			for(String strTag:info.tags){
				sb.append(" "+strTag+" ");
			}
			sb.append("  " + info.title);
			SpannableString sString = new SpannableString(sb.toString());
			int index = 0;
			for(String strTag:info.tags){
				sString.setSpan(new RelativeSizeSpan(0.7f), index, index + strTag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sString.setSpan(new RoundBackgroundColorSpan(
						m_Res.getColor(R.color.info_tag_gray),
						m_Res.getColor(R.color.main_color),m_Res), index, index + strTag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = index + strTag.length()+2;
			}
			tvTitle.setText(sString);
		} else {
			tvTitle.setText(info.title);
		}

		tvContent.setText(info.category_name);

		// The first extra row appears only when there are at least 2 articles; its tag chip shows
		// only that article's first tag.
		if(infomations.datas.size()>1) {
			v.findViewById(R.id.lv_first_info).setVisibility(View.VISIBLE);
			InformationVo infoFirst = infomations.datas.get(1);
			tvFirstTitle.setTag(infoFirst.nid);
			tvFirstTitle.setOnClickListener(InformationClick);
			tvFirstTitle.setVisibility(View.VISIBLE);
			if(infoFirst.tags!=null && infoFirst.tags.size()>0) {
				tvFirstTag.setVisibility(View.VISIBLE);
				tvFirstTag.setText(infoFirst.tags.get(0));
			}
			tvFirstTitle.setText(infoFirst.title);
		} else {
			v.findViewById(R.id.lv_first_info).setVisibility(View.GONE);
		}

		// The second extra row needs at least 3 articles.
		if(infomations.datas.size()>2) {
			v.findViewById(R.id.lv_sec_info).setVisibility(View.VISIBLE);
			tvSecTitle.setVisibility(View.VISIBLE);
			InformationVo infoSec = infomations.datas.get(2);
			if(infoSec.tags!=null && infoSec.tags.size()>0) {
				tvSecTag.setVisibility(View.VISIBLE);
				tvSecTag.setText(infoSec.tags.get(0));
			}
			tvSecTitle.setTag(infoSec.nid);
			tvSecTitle.setOnClickListener(InformationClick);
			tvSecTitle.setText(infoSec.title);
		} else {
			v.findViewById(R.id.lv_sec_info).setVisibility(View.GONE);
		}

		vParent.addView(v);
		return vos;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chosen city refreshes the label and reruns the full load with a dialog.
		if (REQUEST_CITY == requestCode && RESULT_OK == resultCode) {
			updateCityView();
			new ProcessLoadModelData(this,true).execute();
		}
	}

	/**
	 * Downloads run one by one on a new thread and stop entirely when hasNoNet reports no network.
	 * Each image is saved under its md5 key, read back, and put in the memory cache if loaded; it
	 * is then posted with code 10011. A failing URL is printed and the loop continues.
	 */
	private void imageLoad(final List<ImageDataVo> imageDatas) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(hasNoNet())
					return;
				for(ImageDataVo vo:imageDatas){
					if(vo!=null){
						String url = vo.url;
						try {
							String outKey = Misc.md5Hash(url);
							URL imgUrl = new URL(url);
							m_DataSource.getImageFactory().save(outKey, imgUrl.openStream());
							Bitmap bmp = m_DataSource.getImageFactory().load(outKey);
							if(bmp!=null) {
								vo.image = bmp;
								putCache(outKey, bmp);
							}
							Message message = m_ImgLoadHandler.obtainMessage(10011,vo);
							m_ImgLoadHandler.sendMessage(message);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void onRefresh(ScrollView view) {
		// Pull-to-refresh reloads without a dialog, since the refresh header already shows
		// progress.
		new ProcessLoadModelData(this,false).execute();
	}

	@Override
	public void onSildingBack() {

	}

	/**
	 * Runs on the UI side: it drops messages once the activity is going away, and sets a bitmap
	 * only when both the image and the view are present.
	 */
	private Handler m_ImgLoadHandler  = new Handler() {
		public void handleMessage(Message msg) {
			if(isFinishing() || isDestroyed())
				return;
			if(msg.obj==null)
				return;
			ImageDataVo vo = (ImageDataVo) msg.obj;
			ImageView ivBg = vo.imageView;
			Bitmap bmp = vo.image;
			if(bmp!=null && ivBg!=null) {
				ivBg.setImageBitmap(bmp);
			}
		}
	};
	/**
	 * Milliseconds between ticker steps.
	 */
	int delay = 5000;
	/**
	 * Index of the flash-news title on show. It is not reset when a new page arrives; the modulo
	 * in task keeps it below the page size.
	 */
	int eduIndx = 0;
	private void updateEduShowView(EduDataPage offline) {
		// A null or empty page hides the line and starts no ticker, but any running ticker keeps
		// its earlier schedule.
		this.m_EduDataPage = offline;
		if(m_EduDataPage==null || m_EduDataPage.isEmpty()){
			m_TvEduMsg.setVisibility(View.GONE);
			return;
		}
		m_TvEduMsg.setVisibility(View.VISIBLE);
		// The first title shows at once; the ticker advances after each delay.
		m_TvEduMsg.setText(m_EduDataPage.datas.get(0).title);
		// Stops the running ticker, so one chain runs at a time.
		if(m_EduHandel!=null){
			m_EduHandel.removeCallbacks(task);
		}
		// A fresh handler is created on each call after the old one's task is removed.
		m_EduHandel=new Handler();
		m_EduHandel.postDelayed(task, delay);
	}
	/**
	 * Each run advances the index and wraps it. With 3 titles and the index starting at 0, the
	 * titles shown are 0, then 1 at 5 s, 2 at 10 s and 0 at 15 s.
	 */
	private Runnable task = new Runnable() {
			public void run() {
				// An emptied page hides the line and stops the chain, because it is not
				// rescheduled.
				if(m_EduDataPage==null || m_EduDataPage.isEmpty()){
					m_TvEduMsg.setVisibility(View.GONE);
					return;
				}
				eduIndx++;
				eduIndx%=m_EduDataPage.datas.size();
				m_TvEduMsg.setText(m_EduDataPage.datas.get(eduIndx).title);
				// Reschedules itself, so the ticker keeps running until the page turns empty or
				// the activity is destroyed.
				m_EduHandel.postDelayed(this, delay);
			}
		};
}
