/*
 * Shows two swipeable pages of lists, each backed by its own paged feed from AskService: page 0
 * lists EduPage items fetched with getFlashNewsList, and page 1 lists InformationVo items fetched
 * with getInfomationList. A page's first load runs when it becomes selected while its data is
 * still null. Pull-to-refresh clears the held page and fetches again from page 1. Load-more asks
 * for the next page and merges it into the same InfomationPage or EduDataPage object. The two tab
 * labels and the ViewPager are kept in step through changeIndexView, and cover and icon images are
 * downloaded on background tasks through asyncImage and applied in onloaded, keyed by an md5 of
 * the URL.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.DateHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.RoundBackgroundColorSpan;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.EduDataPage;
import com.elvaren.fanggo.model.ask.vo.EduPage;
import com.elvaren.fanggo.model.ask.vo.InfomationPage;
import com.elvaren.fanggo.model.ask.vo.InformationVo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener for tab clicks, row clicks, image tasks and both refresh views; the
 * refresh callbacks tell the two lists apart by comparing the passed ListView with m_LvKuaixun.
 */
public class AttrInfoListActivity extends FragmentBaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener,RefreshListView.PullToRefreshListener,RefreshListView.OnloadMoreListener{
	
	private TextView m_TvKuaixun;
	private TextView m_TvWenzhang;
	/**
	 * Index of the highlighted tab; it starts at -1 so the first changeIndexView call always
	 * applies the colours.
	 */
	private int m_CurrIndex = -1;

	private View m_VKuaixun;
	private MyListView m_LvKuaixun;
	RefreshListView	m_RefreshEduView;
	private View m_VWenzhang;
	private MyListView m_LvWenzhang;
	RefreshListView	m_RefreshInfoView;
	
	
	private ViewPager viewPager;
	private List<View> viewList;// 把需要滑动的页卡添加到这个list中

    private LayoutInflater m_Inflater;
    AskService							m_AskService;
    /**
     * Accumulated article feed: null means it has not been loaded yet or was just cleared by a
     * refresh, which makes the next fetch start at page 1 and replace rather than append.
     */
    private InfomationPage                  m_InfoPage;
    private InfoAdapter                     m_InfoAdapter;
    /**
     * Accumulated feed for the first page, with the same null meaning as m_InfoPage.
     */
    private EduDataPage                  m_EduDataPage;
    private EduAdapter                     m_EduAdapter;
    boolean             m_FavChange = false;
    
    /*** UI *********************************************************************************************/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_attr_list);
        m_AskService=m_DataSource.getService(AskService.class);

        initHead();
        initPageWidget();
        
        m_InfoPage = null;
        // The tab to open comes from the viewindex extra; without that extra the second page is
        // shown.
        int index=getIntent().getIntExtra("viewindex",1);
        changeIndexView(index);
        viewPager.setCurrentItem(index);
        // ViewPager starts on item 0 and reports no selection when told to stay there, so page 0
        // has to be loaded here; moving to item 1 instead fires onPageSelected, which loads the
        // article feed.
        if(index==0){
        	new ProcessEduList(this).execute();;
        }
	}
	
	
	protected void initHead()
    {
        initHeader("今日关注", true);
    }
	
	private void initPageWidget()
	{
		m_Inflater = getLayoutInflater();
		LayoutInflater mLi = this.getLayoutInflater();
		mLi = LayoutInflater.from(this);
		// Kept in the inherited m_Res field, which InfoAdapter reads for the tag span colours.
		m_Res = getResources();
		
        // 将要分页显示的View装入数组中
		m_VKuaixun = mLi.inflate(R.layout.sub_page_list, null);
		m_VWenzhang = mLi.inflate(R.layout.sub_page_list, null);
		
		m_LvKuaixun = (MyListView)m_VKuaixun.findViewById(R.id.lv_list_view);
		m_EduAdapter=new EduAdapter();
		m_LvKuaixun.setAdapter ( m_EduAdapter);
		m_RefreshEduView=(RefreshListView)m_VKuaixun.findViewById(R.id.refreshable_view);
		m_RefreshEduView.init();
		m_RefreshEduView.setOnRefreshListener(this, R.layout.page_attr_list);
		m_RefreshEduView.setOnLoadMoreListener(this,true);
		TextView tips=(TextView)m_VKuaixun.findViewById(R.id.tv_no_res_tips);
		tips.setText("暂无快讯");
		tips.setOnClickListener(this);
		
		m_LvWenzhang = (MyListView)m_VWenzhang.findViewById(R.id.lv_list_view);
		// Only this list gets a row click listener; rows on the first page open nothing.
		m_LvWenzhang.setOnItemClickListener(this);
		m_InfoAdapter=new InfoAdapter();
		m_LvWenzhang.setAdapter(m_InfoAdapter);
		m_RefreshInfoView=(RefreshListView)m_VWenzhang.findViewById(R.id.refreshable_view);
		m_RefreshInfoView.init();
		m_RefreshInfoView.setOnRefreshListener(this, R.layout.page_attr_list);
		m_RefreshInfoView.setOnLoadMoreListener(this,true);
		TextView tips2=(TextView)m_VWenzhang.findViewById(R.id.tv_no_res_tips);
		tips2.setText("暂无文章");
		tips2.setOnClickListener(this);
		
		
		m_TvKuaixun = (TextView) findViewById(R.id.tv_kuaixun);
		m_TvKuaixun.setOnClickListener(this);
		m_TvWenzhang = (TextView) findViewById(R.id.tv_wenzhang);
		m_TvWenzhang.setOnClickListener(this);
		
		viewPager = (ViewPager) findViewById(R.id.attrviewpager);
		viewList = new ArrayList<View>();
	
		// The order of this list fixes the page indexes used everywhere else: 0 is the m_LvKuaixun
		// page and 1 is the m_LvWenzhang page.
		viewList.add(m_VKuaixun);
		viewList.add(m_VWenzhang);
		
		
		// Pages are never recreated: instantiateItem attaches the pre-inflated view and returns
		// that same view as the key, which is why isViewFromObject compares by identity and
		// destroyItem only detaches the view.
		PagerAdapter pagerAdapter = new PagerAdapter()                      
        {                                                                                 
            @Override                                                               
            public int getCount()                                                       
            {                                                                           
                    return viewList.size();                                             
            }                                                                           
                                                                                        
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
                                                                                        
            @Override                                                               
            public Object instantiateItem(ViewGroup container, int position)            
            {                                                                                 
	            container.addView(viewList.get(position));                      
	            return viewList.get(position);                                  
            }                                                                           
                                                                                        
            @Override                                                               
            public boolean isViewFromObject(View arg0, Object arg1)                     
            {                                                                           
                    return arg0 == arg1;                                                
            }                                                                           
        };                                                                            
                                                                       
        // 设置适配器
        viewPager.setAdapter(pagerAdapter);                      
                                                                 
        // Registered before onCreate calls setCurrentItem, so that call can already trigger a load
        // through onPageSelected.
        viewPager.setOnPageChangeListener(pagechange); 
		
	}
	
	
	
	private ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			
			// A page's feed is fetched only on its first visit or after it was cleared; returning
			// to a page that is already loaded only recolours the tabs.
			if(arg0==0){
				if(m_EduDataPage==null){
					new ProcessEduList(AttrInfoListActivity.this).execute();
				}				
		    }else{
		    	if(m_InfoPage==null){
					new ProcessInfoList(AttrInfoListActivity.this).execute();
				}				
		    }
			changeIndexView(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};


	@Override
	public void onClick(View v) {
		// Tapping a tab label recolours the tabs at once and then moves the pager; the
		// onPageSelected that follows still loads data if needed, and its changeIndexView call
		// returns early on the same index.
		if(m_TvKuaixun == v){
			changeIndexView(0);
			viewPager.setCurrentItem(0);
		}else if(m_TvWenzhang == v){
			changeIndexView(1);
			viewPager.setCurrentItem(1);
		}
	}
			
	
	/**
	 * Recolours the two tab labels: index 0 highlights m_TvKuaixun with main_color, and any other
	 * value highlights m_TvWenzhang.
	 */
	private void changeIndexView(int index){
		if(m_CurrIndex==index){
			return;
		}
		m_CurrIndex=index;
		if(m_CurrIndex==0){
			m_TvKuaixun.setTextColor(getResources().getColor(R.color.main_color));
			m_TvWenzhang.setTextColor(getResources().getColor(R.color.col_second));
		}else{
			m_TvKuaixun.setTextColor(getResources().getColor(R.color.col_second));
			m_TvWenzhang.setTextColor(getResources().getColor(R.color.main_color));
		}		
	}

	@Override
	public void onSildingBack() {
		
	}
	
	
	

	
	
	/*** LISTENERS *****************************************************************************************************************/
    @Override
    public void onRefresh(ListView listView)
    {
    	// Any list other than m_LvKuaixun is treated as the article list. Nulling the page first
    	// makes doInBackground request page 1 and makes onSuccess replace the data instead of
    	// appending to it.
    	if(listView==m_LvKuaixun){
    		m_EduDataPage=null;
    		new ProcessEduList(this).execute();
    	}else{
    		m_InfoPage=null;
    		new ProcessInfoList(this).execute();
    	}
    	
    }

    @Override
    public void onLoadMore(ListView listView)
    {
    	if(listView==m_LvKuaixun){
    		// Fetches more only when a non-empty page is held and it holds fewer items than the
    		// server total. For example, totalCount 25 with 20 loaded requests currPage + 1, while
    		// 25 of 25 does nothing.
    		if(m_EduDataPage!=null&&!m_EduDataPage.isEmpty()&&m_EduDataPage.totalCount>m_EduDataPage.datas.size()){
                new ProcessEduList(this).execute();
            }
    	}else{
    		if(m_InfoPage!=null&&!m_InfoPage.isEmpty()&&m_InfoPage.totalCount>m_InfoPage.datas.size()){
                new ProcessInfoList(this).execute();
            }
    	}
    }
    
    
    /**
     * Runs on the image task's worker thread. params[0] is the URL; its md5 is the key under which
     * the downloaded stream is saved to the image factory. The image is then read back as a Bitmap
     * and put in the memory cache that InfoAdapter checks with getCache. A malformed URL or an I/O
     * error yields null, which onloaded ignores.
     */
    @Override
	public Bitmap asyncImage(Object... params)
	{
		String url = (String) params[0];

		String key = Misc.md5Hash(url);
		try
		{
			URL uri = new URL(url);
			InputStream input = uri.openStream();
			m_DataSource.getImageFactory().save(key, input);

			Bitmap bitmap = m_DataSource.getImageFactory().load(key);
			if (bitmap != null)
			{
                putCache(key, bitmap);
			}
			return bitmap;

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
    
    
	@Override
	public void onloaded(Bitmap bitmap, Object... params)
	{
		ImageView imgView = (ImageView) params[1];
		// Rows are recycled, so the bitmap is applied only if the view's tag still holds this URL
		// (params[0]). A view with no tag, such as the round icon, takes whatever bitmap arrives.
		if (bitmap != null && imgView != null && (imgView.getTag() == null || imgView.getTag().equals(params[0])))
		{
			imgView.setImageBitmap(bitmap);
		}

	}
    
    
	/**
	 * Renders the first page's items; setData swaps in the page's own list reference and redraws.
	 */
	class EduAdapter extends BaseAdapter
	    {
	        List<EduPage> list = new ArrayList<EduPage>();
	        LayoutInflater inflater = getLayoutInflater();

	        public void setData(List<EduPage> datas)
	        {
	            this.list = datas;
	            notifyDataSetChanged();
	        }

	        @Override
	        public int getCount()
	        {
	            return list.size();
	        }

	        @Override
	        public EduPage getItem(int arg0)
	        {
	            return list.get(arg0);
	        }

	        @Override
	        public long getItemId(int arg0)
	        {
	            return arg0;
	        }

	        @Override
	        public View getView(int posiston, View view, ViewGroup root)
	        {
	            EduPage item = list.get(posiston);
	            EduHolder holder = null;
	            // A new row gets a holder stored as its tag, and a recycled row reuses that holder
	            // with its position updated.
	            if (view == null)
	            {
	                view = inflater.inflate(R.layout.item_kuaixun, null);
	                holder = new EduHolder(view,posiston);
	                view.setTag(holder);
	            } else
	            {
	                holder = (EduHolder) view.getTag();
	                holder.posiston = posiston;
	            }
	            holder.tvTitle.setText(item.title);
	            holder.tvContent.setText(item.content);
	          	            
	            // If create_time cannot be parsed it is shown as the raw string; otherwise it is
	            // reformatted with the pattern below.
	            Date cd=Misc.parseDate(item.create_time);
	            if(cd==null){
	            	holder.tvTime.setText(item.create_time);
	            }else{
	            	holder.tvTime.setText(DateHelper.dateFormat("yyyy年MM月dd日 HH:mm", cd));
	            }	            
	            
	            // The watch count is shown only when it parses to a positive number; empty text,
	            // zero or an unparsable value (read as 0) hide the view.
	            if(!Misc.isEmpty(item.watch_count)&&Misc.toInt(item.watch_count, 0)>0){
	            	holder.tvWatch.setText(item.watch_count);
	            	holder.tvWatch.setVisibility(View.VISIBLE);
	            }else{
	            	holder.tvWatch.setVisibility(View.GONE);
	            }
	            return view;
	        }

	        public class EduHolder
	        {
	            int posiston;
	            TextView tvTitle;
	            TextView tvContent;
	            TextView tvTime;
	            TextView tvWatch;

	            EduHolder(View view, int posiston)
	            {
	                this.posiston = posiston;
	                
	                tvTime=(TextView) view.findViewById(R.id.tv_time);
	                tvTitle=(TextView) view.findViewById(R.id.tv_title);
	                
	                tvContent=(TextView) view.findViewById(R.id.tv_content);
	                tvWatch=(TextView) view.findViewById(R.id.tv_watch);
	            }
	        }
	    }
	    
	    
	    class InfoAdapter extends BaseAdapter
	    {
	        List<InformationVo> list = new ArrayList<InformationVo>();
	        LayoutInflater inflater = getLayoutInflater();

	        public void setData(List<InformationVo> datas)
	        {
	            this.list = datas;
	            notifyDataSetChanged();
	        }

	        @Override
	        public int getCount()
	        {
	            return list.size();
	        }

	        @Override
	        public InformationVo getItem(int arg0)
	        {
	            return list.get(arg0);
	        }

	        @Override
	        public long getItemId(int arg0)
	        {
	            return arg0;
	        }

	        @Override
	        public View getView(int posiston, View view, ViewGroup root)
	        {
	        	InformationVo vo = list.get(posiston);
	        	InfoHolder holder = null;
	            if (view == null)
	            {
	                view = inflater.inflate(R.layout.item_att_info, null);
	                holder = new InfoHolder(view,posiston);
	                view.setTag(holder);
	            } else
	            {
	                holder = (InfoHolder) view.getTag();
	                holder.posiston=posiston;
	            }
	            
	            // The cover is looked up in the memory cache by the md5 of its URL. The tag set
	            // next lets onloaded tell whether this view still belongs to the same URL when a
	            // download finishes.
	            String key = Misc.md5Hash(vo.cover);
	    		Bitmap bit = getCache(key);
	    		holder.imgReview.setTag(vo.cover);
	    		if (bit != null){
	    			holder.imgReview.setImageBitmap(bit);
	    		}else{
    				AsyncImage task = new AsyncImage (AttrInfoListActivity.this, vo.cover, holder.imgReview);
            		task.setListener(AttrInfoListActivity.this);
            		task.execute ();
    			}
	            
	            // The category icon is read straight from the image factory rather than the memory
	            // cache, and its view is given no tag.
	            String icon = Misc.md5Hash(vo.category_avatar);
	    		Bitmap bit2 = AttrInfoListActivity.this.m_DataSource.getImageFactory().load(icon);
	    		if (bit2 != null){
	    			holder.cimgIcon.setImageBitmap(bit2);
	    		}else{
    				AsyncImage task = new AsyncImage (AttrInfoListActivity.this, vo.category_avatar, holder.cimgIcon);
            		task.setListener(AttrInfoListActivity.this);
            		task.execute ();
    			}

	            // Each tag is written as space, tag, space, so its span covers tag.length() + 2
	            // characters. For example, tags A and BC give " A  BC " with spans 0..3 and 3..7,
	            // and the title follows after two spaces with no styling.
	            if (vo.tags != null && vo.tags.size() > 0) {
					StringBuilder tagstr = new StringBuilder();
					for (String tag : vo.tags) {
						tagstr.append(" " + tag + " ");
					}
					tagstr.append("  " + vo.title);
					SpannableString builder = new SpannableString(tagstr.toString());
					int start = 0;
					for (String tag : vo.tags) {
						builder.setSpan(new RelativeSizeSpan(0.7f), start, start + tag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setSpan(new RoundBackgroundColorSpan(m_Res.getColor(R.color.info_tag_gray),m_Res.getColor(R.color.main_color), m_Res), start, start + tag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// start must advance by exactly the length each tag was appended with, or
						// later spans would drift off their tag text.
						start += tag.length() + 2;
					}
	
					holder.tvTitle.setText(builder);
				} else {
					holder.tvTitle.setText(vo.title);					
				}
	            holder.tagName.setText(vo.category_name);
	            return view;
	        }

	        public class InfoHolder
	        {
	            int posiston;
	            ImageView imgReview;
	            TextView tvTitle; 
	            TextView tagName;
	            com.elvaren.base.ui.myview.CircleImageView cimgIcon;

	            InfoHolder(View view, int posiston)
	            {
	                this.posiston = posiston;
	                
	                imgReview=(ImageView) view.findViewById(R.id.img_review);
	                tvTitle=(TextView) view.findViewById(R.id.tv_title);
	                cimgIcon=(CircleImageView) view.findViewById(R.id.cimg_icon);
	                tagName=(TextView) view.findViewById(R.id.tv_content);
	            }
	        }
	    }
	    

	    /**
	     * Fetches one page of articles off the UI thread and merges it into m_InfoPage.
	     */
	    private class ProcessInfoList extends AbstractAsyncTask<String, Boolean>
	    {
	        InfomationPage result;

	        public ProcessInfoList(Activity activity)
	        {
	            super(activity, "", true, true);
	        }

	        @Override
	        protected Boolean doInBackground(String... params)
	        {
	            // Page 1 when nothing is held (first load or after a refresh), otherwise the page
	            // after the last one merged.
	            int page=1;
	            if(m_InfoPage!=null&&!m_InfoPage.isEmpty())
	            {
	                page = m_InfoPage.currPage + 1;
	            }
	            result = m_AskService.getInfomationList(page);
	            return result != null&&!result.isEmpty();
	        }

	        @Override
	        protected void onSuccess()
	        {
	        	// Appending keeps the same page object and list and takes the paging counters from
	        	// the latest response, so the totals checked in onLoadMore stay current.
	        	if (m_InfoPage != null)
	            {
	        		m_InfoPage.addDatas(result.datas);
	        		m_InfoPage.currPage = result.currPage;
	        		m_InfoPage.totalPage = result.totalPage;
	        		m_InfoPage.totalCount = result.totalCount;
	            }else{
	            	m_InfoPage = result;
	            }
	        	
	        	m_InfoAdapter.setData(m_InfoPage.datas);
	        	// finishRefreshing is called on both success and failure so the refresh indicator
	        	// ends either way.
	        	m_RefreshInfoView.finishRefreshing();
	        }

	        @Override
	        protected void onFailure()
	        {
	            if(m_InfoPage!=null)
	            {
	            	m_InfoPage.isEmpty();	            	
	            }
	            m_RefreshInfoView.finishRefreshing();
	        }
	    }
	    
	    
	    

	    /**
	     * Same flow as ProcessInfoList, but for the first page's feed, fetched through
	     * getFlashNewsList and merged into m_EduDataPage and m_EduAdapter.
	     */
	    private class ProcessEduList extends AbstractAsyncTask<String, Boolean>
	    {
	        EduDataPage result;

	        public ProcessEduList(Activity activity)
	        {
	            super(activity, "", true, true);
	        }

	        @Override
	        protected Boolean doInBackground(String... params)
	        {
	            int page=1;
	            if(m_EduDataPage!=null&&!m_EduDataPage.isEmpty())
	            {
	                page = m_EduDataPage.currPage + 1;
	            }
	            result = m_AskService.getFlashNewsList(page);
	            return result != null&&!result.isEmpty();
	        }

	        @Override
	        protected void onSuccess()
	        {
	        	if (m_EduDataPage != null)
	            {
	        		m_EduDataPage.addDatas(result.datas);
	        		m_EduDataPage.currPage = result.currPage;
	        		m_EduDataPage.totalPage = result.totalPage;
	        		m_EduDataPage.totalCount = result.totalCount;
	            }else{
	            	m_EduDataPage = result;
	            }
	        	
	        	m_EduAdapter.setData(m_EduDataPage.datas);
	        	
	        	m_RefreshEduView.finishRefreshing();
	        }

	        @Override
	        protected void onFailure()
	        {
	            if(m_EduDataPage!=null)
	            {
	            	m_EduDataPage.isEmpty();	            	
	            }
	            m_RefreshEduView.finishRefreshing();
	        }
	    }


	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    {
	        // Only the article list registers this listener; the check keeps any other caller from
	        // indexing into m_InfoAdapter.
	        if (parent.equals(m_LvWenzhang))
	        {
	            InformationVo spata = m_InfoAdapter.getItem(position);
	            Intent intent = new Intent(AttrInfoListActivity.this, InformationDetailActivity.class);
	            // The detail screen receives the item's nid under the infoId extra.
	            intent.putExtra("infoId", spata.nid);
	            startActivity(intent);
	        }	        
	    }

}
