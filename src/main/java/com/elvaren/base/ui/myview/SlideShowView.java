/*
 * Shows a list of ShowInfo entries as an endlessly swipeable ViewPager of ad pages, each with an
 * image, a title and an "n/total" label. setData stores the entries and the click Handler, then
 * initUI builds one page View per entry, attaches a MyPagerAdapter whose huge page count maps
 * every position back onto those views by remainder, and starts a background thread that downloads
 * missing images into the DataSource image cache. Downloaded bitmaps and auto-advance ticks reach
 * the views through Handlers, so view changes happen on the thread that created the view. Clicks
 * are forwarded to the caller's Handler as OPERATION_CLICK messages carrying a SlideClickInfo.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.ui.model.ImageDataVo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 首页的可循环切换view<br/>
 * 
 */
public class SlideShowView extends FrameLayout implements AsyncImage.OnAsyncListener  {

	/**
	 * Entries from the last setData call; pager position p shows entry p % size.
	 */
	private List<ShowInfo> m_ShowInfoList;
	
	/**
	 * One inflated page View per entry, in entry order; the adapter and the auto-advance task take
	 * their sizes and indices from this list.
	 */
	private List<View> m_ViewsList;
	
	/**
	 * Decode options created lazily by getImgOptions and shared by every decode in asyncImage.
	 */
	BitmapFactory.Options IMGOPTIONS;
	
	public static class ShowInfo {
		public ShowInfo(String imgUrl, String title) {
			this.imageUrl = imgUrl;
			this.title = title;
		}
		public String imageUrl; // 显示图片的URL
		public String title; // 滑动图的描述
	}

	private Context m_Context;
	// 上下文: 1)SlideShow数据集合; 2)点击事件接口。
	public Handler m_ClickHandler;
	/**
	 * Found in the layout_slideshow layout on the first initUI that has data; later calls reuse it
	 * and only reattach the adapter.
	 */
	public ViewPager viewPager;
	
	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Context = context;
		// The hosting Context must be a FragmentBaseActivity, otherwise this cast throws
		// ClassCastException; its DataSource supplies the image cache used for every load and
		// save.
		m_DataSource = ((FragmentBaseActivity)context).getDataSource();
	}
	
	/**
	 * 目前只实现手动切换
	 */
	private static final boolean isAutoPlay = true;
	
	/**
	 * 设置点击事件的定义
	 */
	public static final int OPERATION_CLICK = 10001;
	
	/**
	 * @param 显示数据
	 * @param 点击事件的适配器
	 */
	public void setData(List<ShowInfo> dataList, Handler onClickhandler) {
		m_ClickHandler = onClickhandler;
		m_ShowInfoList = dataList;
		// A fresh list is needed because initUI appends pages to m_ViewsList rather than replacing
		// it.
		m_ViewsList = new ArrayList<View> ();
		initUI(m_Context);
	}

	/**
	 * 开始轮播图切换
	 */
	private void startPlay(){
		// Each call makes a new single-thread executor; the task first runs after 1 second, then
		// every 4 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
	}
	
	/**
	 * 停止轮播图切换
	 */
	private void stopPlay(){
		scheduledExecutorService.shutdown();
	}
	
	/**
	 * 载入数据
	 */
	private void initData(){
		new GetListTask().execute("");
	}
	
	/**
	 * 初始化ui
	 * @param context
	 */
	private void initUI(Context context) {
		// A null or empty list returns before anything is inflated, which also keeps the division
		// by the list size below from running on zero.
		if(m_ShowInfoList == null || m_ShowInfoList.size() == 0) {
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		if(viewPager == null) {
			// Attaching to this FrameLayout (third argument true) is what lets
			// findViewById(R.id.viewPager) below find the pager.
			inflater.inflate(R.layout.layout_slideshow, this, true);
		}
		
		List<ImageDataVo> ImgDataList = new ArrayList<ImageDataVo>(m_ShowInfoList.size());
		
		for(int i=0; i<m_ShowInfoList.size(); i++){
			View view = inflater.inflate(R.layout.item_ad_view, null);
			ShowInfo info = m_ShowInfoList.get(i);
			view.setTag(info);
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			m_ViewsList.add(view);
			
			// Pairs each URL with that page's own ImageView, so the loader thread knows which view
			// each bitmap belongs to.
			ImgDataList.add(new ImageDataVo(info.imageUrl, (ImageView)view.findViewById(R.id.img_ad)));
		}
		
		// 从指定位置开始
		final int startItem = (50/m_ViewsList.size() * m_ViewsList.size()) ;
		
		// startItem rounds 50 down to a multiple of the page count, so the pager starts with room
		// to swipe left yet on entry 0: with 3 entries 50/3 = 16, 16*3 = 48, and 48 % 3 = 0.
		if(viewPager == null) {
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setFocusable(true);
			
			m_PageAdapter = new MyPagerAdapter();
			viewPager.setAdapter(m_PageAdapter);
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			// false jumps straight to startItem without a scroll animation.
			viewPager.setCurrentItem(startItem, false);
		} else {
			viewPager.setAdapter(m_PageAdapter);
			viewPager.setCurrentItem(startItem, false);
		}
		m_PageAdapter.notifyDataSetChanged();
		
		// 设置 图像
		imageLoad(ImgDataList);
	}
	
	/**
	 * 销毁图片资源<br/>
	 * 通过将手动绘制的 Callback 置为 null，可以释放之
	 */
	private void destoryBitmaps() {
		Drawable dr = null;
		ImageView imgView = null;
		// Walks the first IMAGE_COUNT pages and clears the callback of each page image's drawable,
		// so the drawable no longer refers back to its view.
		for(int i=0; i<IMAGE_COUNT; i++) {
			imgView = (ImageView)m_ViewsList.get(i).findViewById(R.id.img_ad);
			dr = imgView.getDrawable();
			if(dr != null) {
				dr.setCallback(null);
			}
		}
	}
	
	private ScheduledExecutorService scheduledExecutorService;
	
	DataSource m_DataSource;
	MyPagerAdapter m_PageAdapter;
	
	// 轮播图片数量
	private static final int IMAGE_COUNT = 5;
	// 开始轮播图切换的时间
	private static final int TIME_INTERVAL = 5;
	// 轮播图片开始轮播下标
	private static final int START_INDEX = 0;
	// index 每次移动的距离
	private static final int INDEX = 1;
	// 页数
	private static final int PAGE = 3; 
	
	// 当前轮播页
	private int currentItem  = START_INDEX;
	
	/**
	 * Created on the thread that builds the view, so messages posted from SlideShowTask's executor
	 * thread move the pager on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// currentItem was already advanced by SlideShowTask; this only applies it, with the
			// default smooth scroll.
			viewPager.setCurrentItem(currentItem);
		};
	
	};
	
	/**
	 * 图像下载完成后的显示
	 * 
	 */
	private Handler m_ImgLoadHandler = new Handler(){
		// Runs once for each message from imageLoad; the bitmap is applied only when both it and
		// the page's ImageView are non-null.
		public void handleMessage(android.os.Message msg) {
			if(msg.obj == null) {
				return;
			}
			
			ImageDataVo imgData = (ImageDataVo)msg.obj;
			ImageView imageView = imgData.imageView;
			Bitmap bitmap = imgData.image;
			
			if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
        	}
		};
	};
	
	/**
	 * The background step returns true, so onPostExecute rebuilds the pages on the main thread.
	 */
	class GetListTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initUI(m_Context);
			}
		}
	}
	
	private class MyPagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 手动销毁缓存页位置
			// The view removed is the one instantiateItem added for this position.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Paging is effectively endless: every position from 0 to Integer.MAX_VALUE - 1 maps
			// onto m_ViewsList through innerPosition.
			return Integer.MAX_VALUE;	// 无限循环
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// 防止position越界，用 m_ViewList的内部position
			final int index = innerPosition(position);
			// Every position with the same remainder reuses this one View object, unless the pager
			// already shows it at another position; that position gets a copy of the page.
			View view = m_ViewsList.get(index); 
			// The copy receives only the ShowInfo tag; its title, label, cached image and click
			// listener are then filled in below, like any other page.
			if (view.getParent() != null) {
				view = LayoutInflater.from(m_Context).inflate(R.layout.item_ad_view, null);
				view.setTag(m_ViewsList.get(index).getTag());
			}
			
			ShowInfo showInfo = (ShowInfo)view.getTag();
			final ImageView imgView = (ImageView)view.findViewById(R.id.img_ad);
			TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
			TextView tv_page = (TextView)view.findViewById(R.id.tv_page);
			
			tv_title.setText(showInfo.title);
			// index is the entry's 0-based position, so with 3 entries, pager position 49 gives
			// index 1 and the label 2/3.
			tv_page.setText((index+1) + "/" + m_ViewsList.size());
			
			// 加载图片导出
			String fileName = Misc.md5Hash(showInfo.imageUrl);
			 // Only the local cache, keyed by the MD5 of the URL, is read here; nothing is
			 // downloaded on this path.
			 Bitmap bitmap =  m_DataSource.getImageFactory().load(fileName); 
			 if(bitmap != null) {
				 imgView.setImageBitmap(bitmap);
			 }
			
			// 处理轮播图的点击事件
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Requires a non-null Handler from setData; the message carries index rather
					// than the pager position, so the receiver gets a 0-based entry index.
					Message msg = m_ClickHandler.obtainMessage();
					msg.what = OPERATION_CLICK;
					msg.obj = new SlideClickInfo(SlideShowView.this, index);
					m_ClickHandler.sendMessage(msg);
				}
			});
			
			((ViewPager)container).addView(view);
			return view;
		}
		
		private int innerPosition(int position) {
			// Maps a pager position to an entry, e.g. position 50 with 3 entries gives 2.
			return position % m_ViewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
	}
	
	/**
	 * 滑动轮播图的点击事件：
	 *  1. 指示当前视图
	 *  2. 指定在视图中的下标
	 * <p/>
	 * 注意*：类的属性一定要 public
	 * 
	 */
	public class SlideClickInfo {
		public SlideClickInfo(SlideShowView slideView, int position) {
			this.slideView = slideView;
			this.position = position;
		}
		public SlideShowView slideView;
		public int	position;	// 当前 SlideView 下标
	}
	
	private class SlideShowTask implements Runnable{
		@Override
		public void run() {
			// Runs on the executor thread, wraps modulo the page count, and leaves the actual
			// pager change to handler.
			currentItem = (currentItem+INDEX)%m_ViewsList.size();
			handler.obtainMessage().sendToTarget();
		}
		
	}
	
	/**
	 * ViewPager 的监听器
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		
		/**
		 * This field, not the outer constant of the same name, is what the idle check reads; it
		 * turns true when the pager starts settling and false when a drag begins.
		 */
		boolean isAutoPlay = false;
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			// 0, 1 and 2 are ViewPager's idle, dragging and settling states.
			switch (arg0) {
			case 1: // 手势滑动
				isAutoPlay = false;
				break;
			case 2: // 界面切换
				isAutoPlay = true;
				break;
			case 0: // 滑动结束
				// 当前为最后一页，并且从右向左滑动，则切换到第一页
				if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				// 当前为第一页，并且从左向右滑动，则切换到最后一页
				} else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Stores the absolute pager position, which SlideShowTask then reduces modulo the page
			// count.
			currentItem = pos;
		}
	}

	
	@Override
	public Bitmap asyncImage(Object... params) {
		String url = (String) params[0];
        String fileName = Misc.md5Hash(url);
        try {
            // 本地没有时下载并保存到文件
        	Bitmap bitmap =  m_DataSource.getImageFactory().load(fileName, getImgOptions());
        	if(bitmap == null) {
	            URL urlImg = new URL(url);
	            InputStream ins = urlImg.openStream();
	            m_DataSource.getImageFactory().save(fileName, ins);
		        bitmap = m_DataSource.getImageFactory().load(fileName, getImgOptions());
        	}
            
            return bitmap;
            	
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on a malformed URL or any read or save IOException; the trace is printed and
        // null is returned.
        return null;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... params) {
		String url = (String) params[0];
	    // params[1], when present and an ImageView, receives the bitmap; a null bitmap leaves that
	    // view unchanged.
	    if(params.length > 1) {
	        Object callBack = params[1];
	        if (callBack instanceof ImageView) {
	            ImageView imageView = (ImageView)callBack;
	            if(bitmap != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
	
	public BitmapFactory.Options getImgOptions(){
		if(IMGOPTIONS == null){
			IMGOPTIONS = new BitmapFactory.Options();
			// inSampleSize 1 decodes at full resolution, with no subsampling.
			IMGOPTIONS.inSampleSize = 1;
		}
		return IMGOPTIONS;
	}
	
	/**
	 * 加载图片
	 */
	private void imageLoad(final List<ImageDataVo> datas){
		// Downloads run on a plain background thread, one URL after another in list order, and
		// each result is handed to m_ImgLoadHandler for the view update.
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(ImageDataVo aData:datas){
					if(aData == null){
						continue;
					}
					String url = aData.url;
					try {
						String fileName = Misc.md5Hash(url);
						// 本地没有时下载并保存到文件
						if(m_DataSource.getImageFactory().load(fileName) == null){
							URL urlImg = new URL(url);
				            InputStream ins = urlImg.openStream();
				            m_DataSource.getImageFactory().save(fileName, ins);
					        aData.image = m_DataSource.getImageFactory().load(fileName);
						}
						
						Message msg = m_ImgLoadHandler.obtainMessage(10011, aData);
						m_ImgLoadHandler.sendMessage(msg);
							
					} catch (MalformedURLException e) {
						// A bad URL or a failed download skips that entry's message, and the loop
						// moves on to the next entry.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			 }
		}
	}).start();
	}
}
