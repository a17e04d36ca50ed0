/*
 * Shows the user's followed answerers as a list that is loaded page by page from UserService on a
 * background task, with pull-to-refresh and load-more. ProcessAnswerers works out the next page
 * number from m_AnswererPage, merges each fetched page into it and passes its data list to
 * AnswererAdapter. A follow-change broadcast only marks the list as stale, and the refresh then
 * runs in onResume. Rows fetch avatars through AsyncImage: this activity's asyncImage does the
 * download and onloaded draws the result.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.vo.FollowingItemVo;
import com.elvaren.fanggo.model.user.vo.FollowingPage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself acts as the row click handler, the button click handler, the avatar loader
 * and callback, and the refresh and load-more listener.
 */
public class MyFollowActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AsyncImage.OnAsyncListener, RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {
	
	private LayoutInflater m_Inflater;
	private Resources m_Res;
	UserService m_UserService;
	
	/**
	 * Pages loaded so far. When null, the next load asks for page 1 and replaces the list.
	 * Otherwise the next page is requested and its rows are appended.
	 */
	FollowingPage m_AnswererPage;
	private AnswererAdapter m_AnswererAdapter;
	
	MyListView m_AnswererListView;
	RefreshListView m_RefreshListView;
	View m_NoRes;
	TextView m_BtnOperate;
	
	/**
	 * Set by the receiver and consumed in onResume, so one refresh runs when the user comes back
	 * to this screen rather than while it is hidden.
	 */
	boolean m_FollowChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_my_follow);
		initHeader("我的关注", true);
		
		m_UserService = m_DataSource.getService(UserService.class);
		m_Inflater = getLayoutInflater();
		initPageWidget();
		initData();
		// Registered after the widgets exist and unregistered in onDestroy, so a broadcast never
		// sees a half-built screen.
		this.registerReceiver(m_FollowChangeReciver, new IntentFilter(FILTER_FOLLOW_CHANGE_RESULT));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_FollowChangeReciver != null) {
			this.unregisterReceiver(m_FollowChangeReciver);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (m_FollowChange) {
			m_FollowChange = false;
			m_RefreshListView.performRefreshing();
		}
	}
	
	BroadcastReceiver m_FollowChangeReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			m_FollowChange = true;
		}
	};
	
	private void initPageWidget(){
		m_Res = getResources();
		m_AnswererListView = (MyListView) findViewById(R.id.list_answerner);
		m_AnswererListView.setOnItemClickListener(this);
		m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.page_my_follow);
		m_RefreshListView.setOnLoadMoreListener(this, true);
		m_NoRes = findViewById(R.id.lv_no_res_tip);
		m_BtnOperate = (TextView) findViewById(R.id.tv_for_more);
		m_BtnOperate.setOnClickListener(this);
	}
	
	private void initData(){
		m_AnswererAdapter = new AnswererAdapter();
		m_AnswererListView.setAdapter(m_AnswererAdapter);
		// m_AnswererPage is still null here, so this first task asks for page 1.
		new ProcessAnswerers(this).execute();
	}

	@Override
	public void onSildingBack() {
	}
	
	@Override
	public void onClick(View v) {
		if (m_BtnOperate == v) {
			Intent intent = new Intent(this, AnswerListActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh(ListView view) {
		// Clearing the page makes the task request page 1 and replace the list on success. The old
		// rows stay visible until then.
		m_AnswererPage = null;
		new ProcessAnswerers(MyFollowActivity.this).execute();
	}

	@Override
	public void onLoadMore(ListView view) {
		// With m_AnswererPage.currPage at 2, this task requests page 3.
		new ProcessAnswerers(this).execute();
	}

	@Override
	public Bitmap asyncImage(Object... args) {
		Bitmap bmp = null;
		String url = (String) args[0];
		try {
			String cacheKey = Misc.md5Hash(url);
			URL u = new URL(url);
			m_DataSource.getImageFactory().save(cacheKey, u.openStream());
			bmp = m_DataSource.getImageFactory().load(cacheKey);
			if(bmp != null)
				this.putCache(cacheKey, bmp);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	public void onloaded(Bitmap result, Object... args) {
		// args come in the order AsyncImage was built with: avatar URL first, then the target
		// view.
		ImageView view = (ImageView)args[1];
		String avatar = (String) args[0];
		if(result != null){
			String cacheKey = Misc.md5Hash(avatar);
			this.putCache(cacheKey, result);
			// The tag check skips recycled rows. If the view has since been bound to another
			// avatar, the bitmap is only cached and not drawn.
			if(avatar.equals(view.getTag()))
				view.setImageBitmap(result);
		}else if(avatar.equals(view.getTag())){
			view.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FollowingItemVo item = m_AnswererAdapter.getItem(position);
		// A row without a token cannot open a detail page, so only a message is shown.
		if(Misc.isEmpty(item.user_token)){
			showmsg("用户凭证丢失");
		}else{
			Intent intent = new Intent(this, SolverDetailActivity.class);
			intent.putExtra("solvertoken", item.user_token);
			startActivity(intent);
		}
	}
	
	/**
	 * Loads one page of followed users. It reports success only when the page it gets back is
	 * non-empty.
	 */
	class ProcessAnswerers extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
		private FollowingPage resPage = null;

		public ProcessAnswerers(Activity activity) {
			super(activity, "加载中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int pageIndex = 1;
			if (m_AnswererPage != null && !m_AnswererPage.isEmpty()) {
				pageIndex = m_AnswererPage.currPage + 1;
			}
			resPage = m_UserService.followingList(pageIndex);
			// An empty page counts as a failure as well as a null result, so reaching the end of
			// the list goes through onFailure.
			if (resPage != null && !resPage.isEmpty()) {
				return true;
			}
			return false;
		}

		@Override
		protected void onSuccess() {
			// For a later page, its rows are appended and the paging counters are taken from the
			// newest response.
			if (m_AnswererPage != null) {
				m_AnswererPage.addDatas(resPage.datas);
				m_AnswererPage.currPage = resPage.currPage;
				m_AnswererPage.totalPage = resPage.totalPage;
				m_AnswererPage.totalCount = resPage.totalCount;
			}else{
				m_AnswererPage = resPage;
			}
			// Passing the list again calls notifyDataSetChanged, so appended rows appear.
			m_AnswererAdapter.setData(m_AnswererPage.datas);
			m_NoRes.setVisibility(View.GONE);
		}

		@Override
		protected void onFailure() {
			// The no-result tip appears only when nothing is shown yet. A failed later page keeps
			// the rows already loaded.
			if (m_AnswererPage == null || m_AnswererPage.isEmpty()) {
				m_NoRes.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onFinish() {
			super.onFinish();
			// Stops the pull-to-refresh indicator once the task is done.
			m_RefreshListView.finishRefreshing();
		}
	}
	
	class AnswererAdapter extends BaseAdapter{
		
		List<FollowingItemVo> list = new ArrayList<FollowingItemVo>();
		LayoutInflater inflater = getLayoutInflater();
		
		/**
		 * Stores the caller's list reference and does not copy it.
		 */
		public void setData(List<FollowingItemVo> items){
			this.list = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public FollowingItemVo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int posiston, View contentview, ViewGroup viewGroup) {
			final FollowingItemVo vo = list.get(posiston);
			AnswererHolder holder;
			// The holder is kept in the row's tag, so recycled rows skip the findViewById calls.
			if(null == contentview) {
				contentview = inflater.inflate(R.layout.item_answerer_ask, null);
				holder = new AnswererHolder(contentview, posiston);
			} else {
			    holder = (AnswererHolder) contentview.getTag();
			    holder.posiston = posiston;
			}
			contentview.setTag(holder);
			
			// An item without a token is drawn as a placeholder prompt. Clearing the image tag
			// keeps any pending avatar load from drawing into it, and clearing the listener turns
			// off the ask action.
			if(Misc.isEmpty(vo.user_token)){
				holder.txtFavInfo.setVisibility(View.GONE);
				
				holder.txtName.setText("找不到合适答主");
				holder.txtTitle.setText("试试悬赏提问");
				holder.txtOperate.setBackgroundDrawable(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
				holder.txtOperate.setText("悬赏提问");
				holder.txtOperate.setTextColor(m_Res.getColor(R.color.main_color));
				
				holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.icon_find_exper));
				holder.imgIcon.setTag(null);
				holder.txtOperate.setOnClickListener(null);
			}else{
				
				//load image
				String avatar = vo.avatar;
				// The default avatar is set first so a recycled row does not show the previous
				// user's picture while the new one loads.
				holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
				// onloaded only draws into the view while it is still bound to this avatar.
				holder.imgIcon.setTag(avatar);
				if (!Misc.isEmpty(avatar)) {
					String cacheKey = Misc.md5Hash(avatar);
					Bitmap bitmap = getCache(cacheKey);
					// On a cache hit the bitmap is drawn at once. Otherwise an async load starts,
					// and its result is checked against this tag.
					if (bitmap != null) {
						holder.imgIcon.setImageBitmap(bitmap);
					} else {
						AsyncImage async = new AsyncImage(MyFollowActivity.this, avatar, holder.imgIcon);
						async.setListener(MyFollowActivity.this);
						async.execute();
					}
				}
				
				holder.txtFavInfo.setVisibility(View.VISIBLE);
				holder.txtName.setText(vo.getShowName());

				// Company "A" with title "B" gives "A B". Company alone gives "A " with a trailing
				// space.
				StringBuilder texts = new StringBuilder();
				if(!Misc.isEmpty(vo.company)) {
					texts.append(vo.company);
					texts.append(" ");
				}
				if(!Misc.isEmpty(vo.title)) {
					texts.append(vo.title);
				}
				holder.txtTitle.setText(texts.toString());
				
				texts = new StringBuilder();
				// solve_count "5" with expert "X" gives "已解答：5，擅长：X". A count of 0 leaves only the
				// expertise part.
				if(Misc.toInt(vo.solve_count)>0){
					texts.append("已解答：");
					texts.append(vo.solve_count);
					texts.append("，");
				}
				if(!Misc.isEmpty(vo.expert)){
					texts.append("擅长：");
					texts.append(vo.expert);
				}
				holder.txtFavInfo.setText(texts.toString());
				// The price is shown only when it parses to more than zero. Empty, zero and
				// unparsable values, which default to 0.0, all show the plain label.
				if(!Misc.isEmpty(vo.ask_price)){
					if(Misc.toDouble(vo.ask_price, 0.0)>0){
						holder.txtOperate.setText("￥"+PageHelp.formatStringFee(vo.ask_price)+"提问");
					}else{
						holder.txtOperate.setText("提问");
					}
				}else{
					holder.txtOperate.setText("提问");
				}
				holder.txtOperate.setBackgroundDrawable(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
				holder.txtOperate.setTextColor(m_Res.getColor(R.color.white));
				// The token goes on the button's tag so the shared opClick can read which user was
				// tapped.
				holder.txtOperate.setTag(vo.user_token);
				holder.txtOperate.setOnClickListener(opClick);
			}
			return contentview;
		}
		
		/**
		 * A single listener is shared by all rows. It reads the target user from the tapped view's
		 * tag.
		 */
		private View.OnClickListener opClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = (String) v.getTag();
				if(Misc.isEmpty(token)){
					showmsg("用户凭证丢失");
				}else{
					Intent intent = new Intent(MyFollowActivity.this, AskOnlineActivity.class);
					intent.putExtra("solvertoken", token);
					startActivity(intent);
				}
			}
		};
		
		/**
		 * Holds a row's child views, looked up once when the row is inflated.
		 */
		public class AnswererHolder {
			int posiston;
			CircleImageView imgIcon;
			TextView txtTitle;
			TextView txtFavInfo;
			TextView txtName;
			TextView txtOperate;
			
			AnswererHolder(View base, int posiston){
				this.posiston = posiston;
				this.imgIcon = (CircleImageView) base.findViewById(R.id.cimg_icon);
				this.txtTitle = (TextView) base.findViewById(R.id.tv_title);
				this.txtFavInfo = (TextView) base.findViewById(R.id.tv_fav_info);
				this.txtName = (TextView) base.findViewById(R.id.tv_name);
				this.txtOperate = (TextView) base.findViewById(R.id.btn_operate);
			}
			
		}
		
	}

}
