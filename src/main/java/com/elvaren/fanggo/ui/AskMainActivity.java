/*
 * Shows a paged, pull-to-refresh list of answerers loaded through AskService, followed by one
 * placeholder row that leads to a reward question. ProcessAnswerers fetches a page in the
 * background: page 1 when no data is held, otherwise the next page. Its onSuccess merges the
 * result into m_AnswererPage, starts downloads for avatars that are not yet cached, and hands the
 * list to AnswererAdapter. Downloaded avatars are cached under the MD5 of their URL, and the
 * adapter is then redrawn. Login or city broadcasts only set a flag, so the list reloads from page
 * 1 on the next onResume.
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
import com.elvaren.base.ui.app.MyTabActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.model.ask.vo.AnswererPage;
import com.elvaren.fanggo.model.user.vo.SAnswererParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AskMainActivity extends FragmentBaseActivity 
    implements   MyTabActivity.SubActivity,AdapterView.OnItemClickListener,View.OnClickListener,
    	AsyncImage.OnAsyncListener,RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener {
	
	RefreshListView m_RefreshListView;
    MyListView m_AnswererListView;
    
    private LayoutInflater m_Inflater;
    private Resources m_Res;
    
    View   m_VBtnSearch;
    View   m_VBtnXuanshang;
    
    AskService m_AskService;
    
    /**
     * Pages merged so far; null makes the next fetch request page 1 and replace the list. Once
     * loaded, its datas list ends with a blank AnswererItemVo that has no user_token, and the
     * adapter draws that item as the reward row.
     */
    AnswererPage m_AnswererPage;
    
    private AnswererAdapter m_AnswererAdapter;
    
    /**
     * Set by either receiver and consumed in onResume, so a reload happens only when the page is
     * shown again. It is cleared before the fetch starts.
     */
    boolean m_PageDataChange=false;
    //在 onCreate中注册的广播
    BroadcastReceiver m_LoginChangeReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { 
        	m_PageDataChange=true;
        }
    };
    //在 onCreate中注册的广播
    BroadcastReceiver m_CityChangeReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	m_PageDataChange=true; 
        }

    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_ask);
		// The service must be set before initData, because initData starts the first fetch, which
		// uses it.
		m_AskService=m_DataSource.getService(AskService.class);
		m_Inflater=getLayoutInflater();
		
		initPageWidget();
		initData();
		
		// Both receivers are registered here and unregistered in onDestroy.
		registerReceiver(m_LoginChangeReciver, new IntentFilter(FILTER_USER_STATE_CHANGE_RESULT));
		registerReceiver(m_CityChangeReciver, new IntentFilter(FILTER_CITY_CHANGE_RESULT));
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(null!=m_LoginChangeReciver){
			unregisterReceiver(m_LoginChangeReciver);
		}
		if(null!=m_CityChangeReciver){
			unregisterReceiver(m_CityChangeReciver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(m_PageDataChange){
			m_PageDataChange=false;
			// Dropping the held page makes the task request page 1 and replace the list rather
			// than append to it.
			m_AnswererPage=null;
			new ProcessAnswerers(this).execute();
		}
	}

	/**
	 * The four SubActivity hooks below are intentionally left empty.
	 */
	@Override
	public void disPatchOnBackPressed() {

	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void dispatchNewIntent(Intent intent) {

	}

	@Override
	public void onSildingBack() {

	}
	
	private void initPageWidget(){

		m_Res=getResources();
		
		m_AnswererListView=(MyListView)findViewById(R.id.list_answerner);
		
		// The header takes list position 0, so onItemClick subtracts one to reach adapter indexes.
		View vHeader=m_Inflater.inflate(R.layout.lv_dazhu, null);
		m_AnswererListView.addHeaderView(vHeader);
		m_AnswererListView.setOnItemClickListener(this);
		
		m_RefreshListView=(RefreshListView)findViewById(R.id.refreshable_view);
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.page_ask);
		m_RefreshListView.setOnLoadMoreListener(this,true);
		
		m_VBtnSearch = findViewById(R.id.lv_search);
		m_VBtnSearch.setOnClickListener(this);
		
		m_VBtnXuanshang= findViewById(R.id.tv_xuanshang);
		m_VBtnXuanshang.setOnClickListener(this);
		
	}
	
	
	private void initData(){
		m_AnswererAdapter=new AnswererAdapter();
		m_AnswererListView.setAdapter(m_AnswererAdapter); 
		m_AnswererPage=null;			
		new ProcessAnswerers(this).execute();
		
	}
	
	
	@Override
	public void onClick(View v) {
		if(m_VBtnSearch==v){
			startActivity(new Intent(this,SearchActivity.class));
		}else if(m_VBtnXuanshang==v){
			startActivity(new Intent(this,RewardListActivity.class));
		}
	}
	
	/**
	 * Does not call super, so the activity stays open; instead it broadcasts a tab change with
	 * tabIndex 0.
	 */
	public void onBackPressed(){
		Intent i=new Intent();
		i.putExtra("tabIndex",0);
		i.setAction(MainActivity.FILTER_TAB_CHANGE_RESULT);
		sendBroadcast(i);
	}

	/**
	 * 异步处理答主数据
	 */
	class ProcessAnswerers extends AbstractAsyncTask<String, Boolean>{

		private AnswererPage resPage=null;
		public ProcessAnswerers(Activity activity) {
			super(activity,"",false,true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Example: if currPage is 2 and data is held, the request asks for per_page 3.
			int per_page=1;

			if (null!=m_AnswererPage && !m_AnswererPage.isEmpty()) {// 已有数据
				per_page=m_AnswererPage.currPage+1;
			}
			
			SAnswererParams sParams=new SAnswererParams();
			sParams.per_page=per_page;
			resPage = m_AskService.getAnswererList(sParams);
			// A null result sends the task to onFailure, and the held page is left unchanged.
			if (null == resPage) {
				return false;
			}
			return true;
		}

		@Override
		protected void onSuccess() {
			

			if (null!=m_AnswererPage && !m_AnswererPage.isEmpty()) {// 已有数据
				// The new answerers go before the reward-question row, which stays last.
				m_AnswererPage.datas.addAll(m_AnswererPage.datas.size()-1,resPage.datas);
				m_AnswererPage.currPage=resPage.currPage;
				m_AnswererPage.totalPage=resPage.totalPage;
				m_AnswererPage.totalCount=resPage.totalCount;
			}else{
				// On the first page the result becomes the held page, and one blank item is
				// appended as its last row.
				m_AnswererPage=resPage;
				m_AnswererPage.addDatas(Collections.singletonList(new AnswererItemVo()));
			}
			
			
			// Only the avatars of the newly fetched page are downloaded. The task gets {url,
			// null}, so onloaded has no view to set and only caches the bitmap and redraws.
			for(AnswererItemVo ans:resPage.datas){		
				String iconUrl=ans.avatar;
				if(!Misc.isEmpty(iconUrl)){
					String md5Key=Misc.md5Hash(iconUrl);
					Bitmap cacheBmp=getCache(md5Key);
					if(null==cacheBmp){
						AsyncImage asyncImage=new AsyncImage(AskMainActivity.this,new Object[]{iconUrl,null});
						asyncImage.setListener(AskMainActivity.this);
						asyncImage.execute();
					}
				}
			}
			
			// The adapter keeps this same list object, so later addAll calls change its contents
			// directly.
			m_AnswererAdapter.setData(m_AnswererPage.datas);
			// The refresh indicator is ended on both success and failure.
			m_RefreshListView.finishRefreshing();
		}

		@Override
		protected void onFailure() {

			if(null!=m_AnswererPage){
				m_AnswererPage.isEmpty();
			}
			m_RefreshListView.finishRefreshing();
			
		}

	}
	
	@Override
    public void onRefresh(ListView listView) {
		//刷新操作
		m_AnswererPage=null;
		new ProcessAnswerers(this).execute();
    }
	
	/**
	 * Runs on the AsyncImage background side. It returns null when the URL is malformed or reading
	 * fails, and the stream is closed in finally either way.
	 */
	@Override
	public Bitmap asyncImage(Object... params) {
		String bitmapUrl=(String)params[0];
		try {
			URL url=new URL(bitmapUrl);
			InputStream is=url.openStream();
			try {
				Bitmap bmp=BitmapFactory.decodeStream(is);
				return bmp;
			} finally {
				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * args[0] is the image URL and args[1] an optional ImageView. A non-null bitmap is cached
	 * under the MD5 of the URL, and the redraw lets getView pick it up from the cache.
	 */
	@Override
	public void onloaded(Bitmap result, Object... args) {
		String bitmapUrl=(String)args[0];
		if(args.length>0){
			Object obj=args[1];
			if(null!=obj && obj instanceof ImageView){
				ImageView imgIcon=(ImageView)obj;
				if(null!=result){
					imgIcon.setImageBitmap(result);
				}else{
					imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
				}
			}
		}
		
		if(null!=result){
			String md5Key=Misc.md5Hash(bitmapUrl);
			putCache(md5Key, result);
			m_AnswererAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Draws each item: a blank user_token gives the reward prompt row, anything else gives an
	 * answerer row with an ask button.
	 */
	class AnswererAdapter extends BaseAdapter{
		
		List<AnswererItemVo> list=new ArrayList<AnswererItemVo>();
		
		LayoutInflater inflater=getLayoutInflater(); 
		
		public void setData(List<AnswererItemVo> list){
			this.list=list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AnswererItemVo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int posiston, View convertView, ViewGroup parent) {

			AnswererItemVo vo = list.get(posiston);

			AnswererHolder holder = null;

			// Recycled rows carry their holder as the view tag, so the views are looked up only
			// once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_answerer_ask, null);
				holder = new AnswererHolder(convertView, posiston);
			} else {
				holder = (AnswererHolder) convertView.getTag();
				holder.posiston = posiston;
			}
			convertView.setTag(holder); 
			
			// An empty user_token marks the placeholder row appended after the answerers.
			if (Misc.isEmpty(vo.user_token)) {	
				holder.txtFavInfo.setVisibility(View.GONE);
				holder.txtName.setText("找不到合适答主");
				holder.txtTitle.setText("试试悬赏提问");
				holder.txtTitle.setVisibility(View.VISIBLE);
				holder.txtOperate.setBackgroundDrawable(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
				holder.txtOperate.setText("悬赏提问");
				holder.txtOperate.setVisibility(View.VISIBLE);
				holder.txtOperate.setTextColor(m_Res.getColor(R.color.main_color));
				holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.icon_find_exper));
				holder.txtOperate.setTag(vo);
				holder.txtOperate.setOnClickListener(opls);
			} else {
				String avatar = vo.avatar;
				// The default avatar is set first, so a recycled row never keeps the previous
				// answerer's picture when this avatar is not cached yet.
				holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
				if(!Misc.isEmpty(avatar)){
					String md5Key=Misc.md5Hash(avatar);
					Bitmap cacheBmp=getCache(md5Key);
					if(null!=cacheBmp){
						holder.imgIcon.setImageBitmap(cacheBmp);
					}
				}
				
				holder.txtFavInfo.setVisibility(View.VISIBLE);
				
				String name=vo.getShowName();
				holder.txtName.setText(name);
				
				StringBuilder tBuilder=new StringBuilder();
				if(!Misc.isEmpty(vo.title)){
					tBuilder.append(vo.title);
				}
				holder.txtTitle.setText(tBuilder.toString());
				if(tBuilder.length()>0){
					holder.txtTitle.setVisibility(View.VISIBLE);
				}else{
					holder.txtTitle.setVisibility(View.GONE);
				}
				
				
				StringBuilder tBuilder2=new StringBuilder();
				// The solved count is shown only when it parses to more than zero. Example: "3"
				// with expert "贷款" gives "已解答：3，擅长：贷款".
				if (Misc.toInt(vo.solve_count)>0) {
					tBuilder2.append("已解答：").append(vo.solve_count).append("，");
				}
				if (!Misc.isEmpty(vo.expert)) {
					tBuilder2.append("擅长：").append(vo.expert);
				}

				holder.txtFavInfo.setText(tBuilder2.toString());
				
				String sInfo="";

				// With a positive ask_price, a discount above zero is divided by ten before
				// formatting. Example: discount 8 passes 0.8 to formatFee. Without a price, the
				// button just reads "提问".
				if (!Misc.isEmpty(vo.ask_price)
						&& Misc.toDouble(vo.ask_price,0.0)>0.0) {
						if(vo.discount>0.0){
							sInfo=PageHelp.formatFee(Double.valueOf(vo.discount/10.0))+"折提问(￥"+PageHelp.formatStringFee(vo.ask_price)+")";
						}else{
							sInfo="￥"+PageHelp.formatStringFee(vo.ask_price)+"提问";
						}		
				} else {
					sInfo="提问";
				}
				holder.txtOperate.setText(sInfo);
				
				holder.txtOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
				holder.txtOperate.setTextColor(m_Res.getColor(R.color.white));
				holder.txtOperate.setTag(vo);
				holder.txtOperate.setOnClickListener(opls);

				// Rows with is_mine equal to 1 hide the ask button.
				if(1==vo.is_mine){
					holder.txtOperate.setVisibility(View.GONE);
				}else{
					holder.txtOperate.setVisibility(View.VISIBLE);
				}
				 
			}

			return convertView;
		} 
		
		/**
		 * Shared by every row's button, which reads its item from the tag. The placeholder opens
		 * AskRewardActivity, and answerers open AskOnlineActivity with the answerer's token. Both
		 * require login, and asking oneself is refused with a message.
		 */
		private  View.OnClickListener opls=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnswererItemVo vo=(AnswererItemVo)v.getTag();
				if(Misc.isEmpty(vo.user_token)){
					if (hasLogin()) {
						Intent i = new Intent(AskMainActivity.this,
								AskRewardActivity.class);
						startActivity(i);
					} else {
						goToLoginWithCode(REQUEST_LOGIN);
					}
				}else{
					if (hasLogin()) {
						if(1==vo.is_mine){
							showmsg("不能向自己提问哦！");
							return;
						}
												
						Intent i = new Intent(AskMainActivity.this,AskOnlineActivity.class);
						i.putExtra("solvertoken",vo.user_token);
						startActivity(i);
		
					} else {
						goToLoginWithCode(REQUEST_LOGIN);
					}
				}
			}
		};
		 
		/**
		 * Caches the row's views. posiston is refreshed whenever the row is reused.
		 */
		public class AnswererHolder {

			CircleImageView imgIcon;// 头像
			TextView txtTitle;
			TextView txtFavInfo;//擅长信息
			TextView txtName;// 用户名
				
			TextView txtOperate;

			int posiston;

			AnswererHolder(View convertView, int position) {
				posiston = position;
				imgIcon = (CircleImageView) convertView
						.findViewById(R.id.cimg_icon);
				txtTitle = (TextView) convertView.findViewById(R.id.tv_title);
				txtFavInfo = (TextView) convertView.findViewById(R.id.tv_fav_info);
				txtName = (TextView) convertView.findViewById(R.id.tv_name);
				
				txtOperate=(TextView) convertView.findViewById(R.id.btn_operate);
				
			}
		}

	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Position 0 is the header. Example: position 3 maps to adapter item 2. Unlike the row
    	// button, tapping an answerer opens SolverDetailActivity without a login check.
    	int index=position-1;
    	if(index<0) return;
    	AnswererItemVo vo=m_AnswererAdapter.getItem(index);
		if(Misc.isEmpty(vo.user_token)){
			if (hasLogin()) {
				Intent i = new Intent(AskMainActivity.this,
						AskRewardActivity.class);
				startActivity(i);
			} else {
				goToLogin(REQUEST_LOGIN);
			}
		}else{
			Intent i = new Intent(AskMainActivity.this,
					SolverDetailActivity.class);
			i.putExtra("solvertoken",vo.user_token);
			startActivity(i);
		}
    }
    
    @Override
    public void onLoadMore(ListView listView) {
    	//加载更多操作
    	// The reward-question row is not an answerer.
    	if(null!=m_AnswererPage && m_AnswererPage.totalCount==m_AnswererPage.datas.size()-1){
    		return;
    	}
    	new ProcessAnswerers(this).execute();
    }
}
