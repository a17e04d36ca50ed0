/*
 * Shows the questions returned by AskService.myFolllowQuesList as two swipeable pages, answered
 * (index 0) and unanswered (index 1), each a pull-to-refresh list with load-more. Both pages
 * follow one path: processQues or onLoadMore starts a background task that asks for type 2 or 1,
 * passing the stored page's recent id when that page already holds data. The task's onSuccess
 * hands the result to updateSolvedView or updateUnSolvedView, which replace or append rows and
 * push the list into a QuesAdapter. Refresh clears the stored page first, and that is how the task
 * knows to replace rather than append. A broadcast only sets a flag, and the answered page is
 * refreshed on the next onResume.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds both pages and acts as the click, item-click, image-load, refresh and load-more listener
 * for both; the callbacks tell the pages apart by comparing the view they receive.
 */
public class MyFavActivity extends FragmentBaseActivity
        implements View.OnClickListener,AdapterView.OnItemClickListener,AsyncImage.OnAsyncListener,RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener{
	/**
	 * 已回答问题
	 */
	private TextView m_TvSolvedQues;
	/**
	 * 未回答问题
	 */
	private TextView m_TvUnSolvedQues;
	/**
	 * 当前选定页索引<br>
	 * 0--已回答问题;1--未回答问题
	 */
	private int m_CurrIndex = -1;
	/**
	 * The two page roots are kept in a fixed order, answered first, so a pager position equals the
	 * matching m_CurrIndex value.
	 */
	private ViewPager viewPager;
	private List<View> viewList;

	private View m_VSolvedQues;
	private View m_VUnSolvedQues;
	private MyListView m_LvSolvedQues;
	private MyListView m_LvUnSolvedQues;

	private View m_NoResSolved;
	private View m_NoResUnSolved;

	AskService m_AskService;
	/**
	 * 已回答问题详情
	 */
	private QuesInfoPage m_QuesSolved;
	QuesAdapter m_QuesSolvedAdapter;
	/**
	 * 未回答问题详情
	 */
	private QuesInfoPage m_QuesUnSolved;
	QuesAdapter m_QuesUnSolvedAdapter;
	
	RefreshListView m_RefreshSolvedView;
	RefreshListView m_RefreshUnSolvedView;
	
	/**
	 * Set by m_FavChangeReciver, possibly while another screen is in front, and consumed and
	 * cleared in onResume.
	 */
	boolean m_FavChange=false;

	/**
	 * Avatar URL each row icon currently shows; a download only lands on a view still mapped to its URL.
	 */
	private final Map<ImageView,String> m_IconUrls = new WeakHashMap<ImageView,String>();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_my_fav);
		initHeader("我的收藏",true);
		
		m_AskService = m_DataSource.getService(AskService.class);
		
		initPageWidget();
		// Must be null before the first load so that the task's onSuccess replaces rather than
		// appends; only the answered page loads now, and the unanswered one waits until its tab is
		// selected.
		m_QuesSolved=null;
		processQues(true);
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(m_FavChangeReciver, new IntentFilter(FILTER_FAV_CHANGE_RESULT));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
		// The flag is cleared before refreshing, so one broadcast causes one refresh; only the
		// answered list is refreshed.
		if(m_FavChange)
		{	
			m_FavChange=false;
			m_RefreshSolvedView.performRefreshing();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		if(m_FavChangeReciver!=null)
		{
			unregisterReceiver(m_FavChangeReciver);
		}
		super.onDestroy();
	}
	/**
	 * Does no work itself, so a change is deferred until the activity resumes.
	 */
	BroadcastReceiver m_FavChangeReciver=new BroadcastReceiver()
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			m_FavChange=true;
		}
	};

	/**
	 * Starts a load only when the page has no data yet (null or empty), so repeated tab switches
	 * don't fetch again; a refresh gets past this check by nulling the field first.
	 */
	private void processQues(boolean is_solved)
	{
		if(is_solved)
		{
			// 已回答问题
			if(m_QuesSolved==null||m_QuesSolved.isEmpty())
			{
				new ProcessSolvedQues(this).execute(new String[0]);
			}
		}
		else
		{
			// 未回答问题
			if(m_QuesUnSolved==null||m_QuesUnSolved.isEmpty())
			{
				new ProcessUnSolvedQues(this).execute(new String[0]);
			}
		}
	}

	/**
	 * Only recolours the two tabs, and the caller moves the pager; any index other than 0
	 * highlights the unanswered tab.
	 */
	private void changeIndexView(int index)
	{
		// A tab tap and the onPageSelected that follows it both report the same index, and this
		// check skips the second recolour.
		if(m_CurrIndex==index)
			return;
		m_CurrIndex=index;
		if(m_CurrIndex==0)
		{
			// 已解决问题
			m_TvSolvedQues.setTextColor(getResources().getColor(
					R.color.main_color));
			m_TvUnSolvedQues.setTextColor(getResources().getColor(
					R.color.col_second));
		} else
		{
			// 未解决问题
			m_TvSolvedQues.setTextColor(getResources().getColor(
					R.color.col_second));
			m_TvUnSolvedQues.setTextColor(getResources().getColor(
					R.color.main_color));
		}
	}

	/**
	 * Both page layouts are inflated with no parent so the PagerAdapter can attach them later; the
	 * tabs and the pager come from the layout set in onCreate, so this must run after
	 * setContentView.
	 */
	private void initPageWidget()
	{
		// 设置view
		LayoutInflater inflater = getLayoutInflater();
		inflater = LayoutInflater.from(this);
		m_Res = getResources();

		m_VUnSolvedQues = inflater.inflate(
				R.layout.sub_page_ques_unsolved, null);
		m_VSolvedQues = inflater.inflate(R.layout.sub_page_ques_solved, null);

		m_LvSolvedQues = (MyListView) m_VSolvedQues
				.findViewById(R.id.lv_solved_ques);
		m_LvSolvedQues.setOnItemClickListener(this);
		m_QuesSolvedAdapter = new QuesAdapter();
		m_LvSolvedQues.setAdapter(m_QuesSolvedAdapter);
		
		m_RefreshSolvedView = (RefreshListView) m_VSolvedQues.findViewById(R.id.refreshable_view);
		m_RefreshSolvedView.init();
		m_RefreshSolvedView.setOnRefreshListener(this, R.layout.page_my_fav);
		m_RefreshSolvedView.setOnLoadMoreListener(this, true);
		// Both pages use this same id for their tip, so onClick handles either one with a single
		// getId check.
		TextView m_TipSolved =(TextView)m_VSolvedQues.findViewById(R.id.tv_to_qiangda);
		m_TipSolved.setText("查看更多问题");
		m_TipSolved.setOnClickListener(this);
		
		m_LvUnSolvedQues = (MyListView) m_VUnSolvedQues
				.findViewById(R.id.lv_unsolved_ques);
		m_LvUnSolvedQues.setOnItemClickListener(this);
		m_QuesUnSolvedAdapter = new QuesAdapter();
		m_LvUnSolvedQues.setAdapter(m_QuesUnSolvedAdapter);
		
		m_RefreshUnSolvedView = (RefreshListView) m_VUnSolvedQues.findViewById(R.id.refreshable_view);
		m_RefreshUnSolvedView.init();
		m_RefreshUnSolvedView.setOnRefreshListener(this, R.layout.page_my_fav);
		m_RefreshUnSolvedView.setOnLoadMoreListener(this, true);
		TextView tvUnSolved =(TextView)m_VUnSolvedQues.findViewById(R.id.tv_to_qiangda);
		tvUnSolved.setText("查看更多问题");
		tvUnSolved.setOnClickListener(this);

		// 切换按钮
		m_TvSolvedQues = (TextView) findViewById(R.id.tv_ques_solved);
		m_TvUnSolvedQues = (TextView) findViewById(R.id.tv_ques_unsolve);
		m_TvSolvedQues.setOnClickListener(this);
		m_TvUnSolvedQues.setOnClickListener(this);

		m_NoResSolved = m_VSolvedQues.findViewById(R.id.lv_no_solved_tip);
		m_NoResUnSolved = m_VUnSolvedQues.findViewById(R.id.lv_no_unsolved_tip);

		// ViewPager
		viewPager = (ViewPager) findViewById(R.id.quesviewpager);
		viewList = new ArrayList<View>();
		viewList.add(m_VSolvedQues);
		viewList.add(m_VUnSolvedQues);
		// 适配器
		PagerAdapter pagerAdapter = new PagerAdapter()
		{

			/**
			 * viewpager中的组件数量
			 * */
			@Override
			public int getCount()
			{
				return viewList.size();
			}

			/**
			 * 滑动过后销毁所在页面的组件
			 * */
			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView(viewList.get(position));
			}
			
			@Override
			public int getItemPosition(Object object)
			{
				return super.getItemPosition(object);
			}
			
			/**
			 * 展示页面时将对应的组件加入容器
			 * */
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// The same two views are reused every time, so destroyItem must detach them;
				// otherwise adding a view that still has a parent would throw.
				container.addView(viewList.get(position));
				return viewList.get(position);
			}

			// An identity check is enough because instantiateItem returns the page view itself as
			// its key.
			@Override
			public boolean isViewFromObject(View arg0, Object arg1)
			{
				// 判断是否是由对象生成界面
				return arg0 == arg1;
			}
		};
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagechange);
	}
	
	/**
	 * A tab tap first updates the highlight and then moves the pager, whose onPageSelected loads
	 * the page's data if it has none.
	 */
	@Override
	public void onClick(View v)
	{
		if(m_TvSolvedQues == v)
		{
			changeIndexView(0);
			viewPager.setCurrentItem(0);
		}else if(m_TvUnSolvedQues == v)
		{
			changeIndexView(1);
			viewPager.setCurrentItem(1);
		}else if(v.getId() == R.id.tv_to_qiangda)
		{
			startActivity(new Intent(this, AllQuesActivity.class));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View itemview,int position, long id)
	{
		QuesInfoVo vo = null;
		// m_CurrIndex stays -1 until a tab or page is selected, and every value except 1 reads
		// from the answered adapter.
		if(m_CurrIndex == 1)
			vo = m_QuesUnSolvedAdapter.getItem(position);
		else
			vo = m_QuesSolvedAdapter.getItem(position);
		Intent intent = new Intent(this, QuesDetailActivity.class);
		intent.putExtra("from", MyFavActivity.class.getName());
		intent.putExtra("quesId", vo.qid);
		startActivity(intent);
		
	}
	/**
	 * A page is loaded on selection only when its field is null; an empty refresh also leaves the
	 * field null, so coming back to that page fetches again.
	 */
	private ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int arg0)
		{
			if(arg0==0)
			{
				if(m_QuesSolved==null)
				{
					processQues(true);
				}
			}
			else
			{
				if(m_QuesUnSolved==null)
					processQues(false);
			}
			changeIndexView(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
			
		}
	};
	
	/**
	 * Load-more appends new_page.datas to the stored page and ignores a null or empty result, so
	 * the list stays as it was. Refresh replaces the stored page, or, when the result is empty,
	 * hides the list and shows the no-result tip without touching m_QuesSolved. For example, a
	 * refresh that returns no rows keeps m_QuesSolved null, so the next load starts again with no
	 * cursor.
	 */
	public void updateSolvedView(QuesInfoPage new_page,boolean isLoadMore)
	{
		if(isLoadMore)
		{
			// 获取更多
			if(new_page==null||new_page.isEmpty())
				return;
			m_QuesSolved.addDatas(new_page.datas);
		}
		else
		{
			// 刷新
			if(new_page==null||new_page.isEmpty())
			{
				m_LvSolvedQues.setVisibility(View.GONE);
				m_NoResSolved.setVisibility(View.VISIBLE);
				return;
			}
			else
				m_QuesSolved = new_page;
		}
		// Reached only with a non-empty result, so the list is shown again and the tip hidden
		// after an earlier empty refresh.
		m_LvSolvedQues.setVisibility(View.VISIBLE);
		m_NoResSolved.setVisibility(View.GONE);
		m_QuesSolvedAdapter.setData(m_QuesSolved.datas);
	}

	/**
	 * Follows the same rules as updateSolvedView, applied to the unanswered page, its list and its
	 * no-result tip.
	 */
	public void updateUnSolvedView(QuesInfoPage new_page,boolean isLoadMore)
	{
		
		if(isLoadMore)
		{
			// 获取更多
			if(new_page==null||new_page.isEmpty())
				return;
			m_QuesUnSolved.addDatas(new_page.datas);
		}
		else
		{
			// 刷新
			if(new_page==null||new_page.isEmpty())
			{
				m_LvUnSolvedQues.setVisibility(View.GONE);
				m_NoResUnSolved.setVisibility(View.VISIBLE);
				return;
			}
			else
				m_QuesUnSolved = new_page;
		}

		m_LvUnSolvedQues.setVisibility(View.VISIBLE);
		m_NoResUnSolved.setVisibility(View.GONE);
		m_QuesUnSolvedAdapter.setData(m_QuesUnSolved.datas);
	}
	
	// ***************************my adapter******************************
	class QuesHolder
	{
		TextView answerer;
		TextView price;
		ImageView imgIcon;
		TextView quesTitle;
		TextView tvContent;
		TextView tvinfo;

		QuesHolder(View v)
		{
			answerer = (TextView) v.findViewById(R.id.tv_answerer);
			price = (TextView) v.findViewById(R.id.tv_price);
			imgIcon = (ImageView) v.findViewById(R.id.cimg_icon);
			quesTitle = (TextView) v.findViewById(R.id.tv_title);
			tvContent = (TextView) v.findViewById(R.id.tv_content);
			tvinfo = (TextView)v.findViewById(R.id.tv_info);
		}
	}

	/**
	 * Each page has its own instance, which shows whatever list setData last gave it.
	 */
	private class QuesAdapter extends BaseAdapter
	{

		private List<QuesInfoVo> list = new ArrayList<QuesInfoVo>();
		LayoutInflater inflater;

		public QuesAdapter()
		{
			inflater = getLayoutInflater();
		}

		/**
		 * A null list is ignored so the previous rows stay on screen; otherwise the given list
		 * object itself is kept, not copied.
		 */
		public void setData(List<QuesInfoVo> datas)
		{
			if(datas!=null)
			{
				list = datas;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public QuesInfoVo getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is just the position, and onItemClick also looks rows up by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			QuesInfoVo itemVo = getItem(position);
			QuesHolder m_holder;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_ques, null);
				m_holder = new QuesHolder(convertView);
			}else
			{
				m_holder = (QuesHolder) convertView.getTag();
			}
			// The tag is set on every call, so the holder is stored on the row view for its next
			// reuse.
			convertView.setTag(m_holder);

			// Rows with a solver show the avatar, name, price and a clickable user token; rows
			// without one show "悬赏中" and clear the token, so IconClick ignores taps on them.
			if(itemVo.solver != null)
			{
				m_holder.imgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.user_avatar));
				// The placeholder and the new URL mapping are set before any lookup, so a download
				// still running for this view's previous row no longer matches and is dropped in
				// onloaded.
				m_IconUrls.put(m_holder.imgIcon, itemVo.solver.avatar);
				// The MD5 of the URL is the key both for the memory cache and for the file saved
				// in asyncImage, so a URL downloaded once is found here under the same name.
				String hasName = Misc.md5Hash(itemVo.solver.avatar);
				Bitmap cache = getCache(hasName);
				if(cache!=null)
				{
					m_holder.imgIcon.setImageBitmap(cache);
				}
				else
				{	
					AsyncImage bitmap = new AsyncImage(MyFavActivity.this, itemVo.solver.avatar, m_holder.imgIcon);
					bitmap.setListener(MyFavActivity.this);
					bitmap.execute();
				}
				m_holder.answerer.setText(itemVo.solver.getShowName());
				if(!Misc.isEmpty(itemVo.answer))
					m_holder.answerer.setText(itemVo.solver.getShowName()+" 回答了问题 ");
				m_holder.price.setText("提问价格￥" + PageHelp.formatFee(itemVo.price));
				m_holder.imgIcon.setVisibility(View.VISIBLE);
				m_holder.imgIcon.setTag(itemVo.solver.user_token);
				m_holder.imgIcon.setOnClickListener(IconClick);
				m_holder.answerer.setTag(itemVo.solver.user_token);
				m_holder.answerer.setOnClickListener(IconClick);
			}else
			{
				m_holder.imgIcon.setVisibility(View.GONE);
				// Removing the mapping means a download started for an earlier row in this
				// recycled view is never applied to the hidden icon.
				m_IconUrls.remove(m_holder.imgIcon);
				m_holder.answerer.setText("悬赏中");
				m_holder.price.setText("");
				m_holder.answerer.setTag(null);
				m_holder.answerer.setOnClickListener(null);
			}

			m_holder.quesTitle.setText(itemVo.content);
			if(!Misc.isEmpty(itemVo.answer))
			{	
				m_holder.tvContent.setText(itemVo.answer);
				m_holder.tvContent.setVisibility(View.VISIBLE);
			}
			else
				m_holder.tvContent.setVisibility(View.GONE);
			
			// The text stays empty unless someone has viewed the question; watch_count 12 gives
			// "12人看过", and 0 gives "".
			StringBuilder infoBuilder = new StringBuilder();
			if(itemVo.watch_count>0)
			{
				infoBuilder.append(itemVo.watch_count);
				infoBuilder.append("人看过");
			}
			m_holder.tvinfo.setText(infoBuilder.toString());
			return convertView;
		}
	}
	
	private View.OnClickListener IconClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			String solveToken = (String) arg0.getTag();
			// Rows without a solver carry a null tag, so taps on them do nothing.
			if(Misc.isEmpty(solveToken))
				return;

			Intent intent = new Intent(MyFavActivity.this,
					SolverDetailActivity.class);
			intent.putExtra("solvertoken", solveToken);
			startActivity(intent);
		}
	};
	
	/***************************加载已解决问题*****************************/
	private class ProcessSolvedQues extends
			AbstractAsyncTask<String, Boolean>
	{
		/**
		 * 问提详情
		 */
		private QuesInfoPage quesPage = null;
		public ProcessSolvedQues(Activity context)
		{
			super(context, "加载中...", true,true);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean result = false;

			// A null cursor asks for the first batch; when rows already exist, the stored page's
			// getRecentId value is sent instead, and this is the only difference between a first
			// load and a load-more request.
			String mallId=null;
			// 判断是否需要加载更多
			if(m_QuesSolved!=null && !m_QuesSolved.isEmpty())
			{
				// 一屏数据已经存在
				mallId=m_QuesSolved.getRecentId();
			}

			// Type 2 selects the answered list, while the unanswered task passes 1.
			quesPage = m_AskService.myFolllowQuesList(mallId,2);
			result = quesPage!=null;
			return result;
		}

		@Override
		protected void onSuccess()
		{
			// The stored page is null after onCreate or onRefresh and non-null after an earlier
			// successful load, so whether it is present decides between append and replace.
			boolean isLoadMore = m_QuesSolved!=null;
			updateSolvedView(quesPage,isLoadMore);
			m_RefreshSolvedView.finishRefreshing();
		}

		@Override
		protected void onFailure()
		{	

		}

	}
	
	/***************************加载未解决问题*****************************/
	private class ProcessUnSolvedQues extends
			AbstractAsyncTask<String, Boolean>
	{
		/**
		 * 问提详情
		 */
		private QuesInfoPage quesPage = null;
		public ProcessUnSolvedQues(Activity context)
		{
			super(context, "加载中...", true,true);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean result = false;

			String mallId=null;
			// 判断是否需要加载更多
			if(m_QuesUnSolved!=null && !m_QuesUnSolved.isEmpty())
			{
				// 一屏数据已经存在
				mallId=m_QuesUnSolved.getRecentId();
			}

			quesPage = m_AskService.myFolllowQuesList(mallId,1);
			result = quesPage!=null;
			return result;
		}

		@Override
		protected void onSuccess()
		{
			boolean isLoadMore = m_QuesUnSolved!=null;
			updateUnSolvedView(quesPage,isLoadMore);
			m_RefreshUnSolvedView.finishRefreshing();
		}

		@Override
		protected void onFailure()
		{	

		}

	}

	/**
	 * Runs as the AsyncImage background step, with param[0] as the URL. The stream is saved under
	 * the URL's MD5 name, read back through the image factory and put in the memory cache. A
	 * malformed URL or an IO error is printed and gives null.
	 */
	@Override
	public Bitmap asyncImage(Object... param)
	{
		String url = (String) param[0];
		Bitmap result = null;
		try
		{
			String icon_savefile = Misc.md5Hash(url);
			URL imgUrl = new URL(url);
			m_DataSource.getImageFactory().save(icon_savefile,
					imgUrl.openStream());
			result = m_DataSource.getImageFactory().load(icon_savefile);
			if(result !=null)
			{
				putCache(icon_savefile, result);
			}
		} catch(MalformedURLException e)
		{
			e.printStackTrace();
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Receives the bitmap, with param[0] as the URL and param[1] as the target view. The bitmap is
	 * applied only if the view is still mapped to that same URL, so a row reused for another
	 * question keeps its current image.
	 */
	@Override
	public void onloaded(Bitmap bitmap, Object... param)
	{
		ImageView imageview = (ImageView)param[1];
		String url = (String)param[0];
		if(bitmap != null && imageview != null && url != null && url.equals(m_IconUrls.get(imageview)))
		{
			imageview.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onSildingBack()
	{
		
	}

	/**
	 * Both refresh views report here, and any list other than the answered one is treated as the
	 * unanswered page; nulling the stored page makes processQues reload it and makes onSuccess
	 * replace the list.
	 */
	@Override
	public void onRefresh(ListView listView)
	{
		if(listView==m_LvSolvedQues)
		{
			// 刷新已解决
			m_QuesSolved=null;
			processQues(true);
		}
		else
		{
			// 刷新未解决
			m_QuesUnSolved=null;
			processQues(false);
		}
	}

	/**
	 * While the stored page is present, the task sends its recent id and onSuccess appends the
	 * result; if the page is still null, this call behaves like a first load.
	 */
	@Override
	public void onLoadMore(ListView listView)
	{
		// 加载更多
		if(listView==m_LvSolvedQues)
		{
			// 加载更多已解决（processQues 只加载还没有数据的页）
			new ProcessSolvedQues(this).execute(new String[0]);
		}
		else
		{
			// 加载更多未解决
			new ProcessUnSolvedQues(this).execute(new String[0]);
		}
	}
}
