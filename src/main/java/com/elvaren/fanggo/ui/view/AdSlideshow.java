/*
 * Shows a list of ads in a looping pager with a title and "n/total" overlay, advancing
 * automatically every delay milliseconds. Callers pass the ads and a click handler to
 * setImageTitleBeanList, then call commit, which sets count, builds count + 2 page views and
 * starts the timer. The real ads sit between a copy of the last ad at the front and a copy of the
 * first at the end. When scrolling stops on a copy, the pager jumps without animation to the
 * matching real page, so swiping never reaches an end. Pictures are read from or downloaded into
 * the image factory on a worker thread and applied through a UI-thread handler.
 */
package com.elvaren.fanggo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.myview.CustomViewPager;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ad.vo.AdInfo;
import com.elvaren.fanggo.ui.model.ImageDataVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdSlideshow extends FrameLayout {

	private static final String TAG = "ImageSlideshow";
	public static final int OPERATION_CLICK = 10002;
	/**
	 * Used as msg.what when a page click is posted to m_ClickHandler.
	 */
	public static final int OPERATION_DETAIL = 10003;
	private Context context;
	private View contentView;
	private CustomViewPager viewPager;
	private TextView tvTitle;
	private TextView tvPage;
	private List<AdInfo> m_ShowInfoList;
	private List<View> viewList;
	private boolean isAutoPlay;
	/**
	 * Holds a pager page index, which can reach count + 1, not an ad index.
	 */
	private int currentItem;  //当前图片的索引号
	private int delay = 6000;
	/**
	 * Number of ads, set by commit; the pager holds count + 2 pages.
	 */
	private int count;
	private OnItemClickListener onItemClickListener;
	private Handler handler;
	DataSource m_DataSource;
	
	/**
	 * Gets the click messages; it must be set through setImageTitleBeanList before any page is
	 * clicked.
	 */
	public Handler m_ClickHandler;

	/**
	 * Each run moves one page and reposts itself. While the user drags, it does not move and only
	 * checks again after 8000 ms.
	 */
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			if (isAutoPlay) {
				// With count 3 the pages are 0..4: 1 becomes 2, 2 becomes 3, and 3 becomes 4, the
				// copy of the first ad. If the idle callback has not reset it yet, 4 wraps to 1.
				currentItem = currentItem % (count + 1) + 1;
				viewPager.setCurrentItem(currentItem);
				handler.postDelayed(task, delay);
			} else {
				//如果不是继续轮播，就加长延迟
				handler.postDelayed(task, 8000);
			}
		}
	};

	public AdSlideshow(Context context) {
		this(context, null);
	}

	public AdSlideshow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdSlideshow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The context must be a FragmentBaseActivity, or this cast throws; the image factory comes
		// from that activity's data source.
		this.m_DataSource = ((FragmentBaseActivity)context).getDataSource();
		initView();
		initAnimator();
	}

	private void initAnimator() {
	}

	private void initData() {
		m_ShowInfoList = new ArrayList<AdInfo>();
	}

	private void initView() {
		contentView = LayoutInflater.from(context).inflate(R.layout.layout_ad_slideshow, this, true);
		viewPager = (CustomViewPager) contentView.findViewById(R.id.viewPager);
		tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
		tvPage = (TextView) contentView.findViewById(R.id.tv_page);
	}

	private void setIndicator() {

	}

	public void setDotSpace(int dotSpace) {

	}

	public void setDotSize(int dotSize) {

	}

	/**
	 * 设置自动轮播的间隔
	 *
	 * @param delay 间隔毫秒数
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * 设置显示的数据
	 *
	 * @param m_ShowInfoList 数据
	 */
	public void setImageTitleBeanList(List<AdInfo> m_ShowInfoList,Handler clickHandler) {
		this.m_ClickHandler = clickHandler;
		this.m_ShowInfoList = m_ShowInfoList;
		// A single ad turns off swiping. The list must hold at least one ad, because get(0) below
		// is read unconditionally.
		if (this.m_ShowInfoList.size() == 1) {
			viewPager.setPagingEnabled(false);
		} else {
			viewPager.setPagingEnabled(true);
		}

		AdInfo info = this.m_ShowInfoList.get(0);
		tvTitle.setText(info.title);
		tvPage.setText("1/" + m_ShowInfoList.size());
	}

	/**
	 * 开始显示
	 */
	public void commit() {
		if (m_ShowInfoList != null) {
			// count is set before setViewPager because setViewList builds its pages from it.
			count = m_ShowInfoList.size();
			setViewPager(m_ShowInfoList);
			setIndicator();
			starPlay();
		} else {
			Log.e(TAG, "数据为空");
		}
	}

	private void starPlay() {
		// With fewer than two ads no task is posted, so the slideshow never advances by itself.
		if (count < 2) {
			isAutoPlay = false;
		} else {
			isAutoPlay = true;
			// The handler is created lazily on the calling thread. On a repeated commit the
			// pending task is removed first, so only one chain of the task runs.
			if (handler == null) {
				handler = new Handler();
			} else {
				handler.removeCallbacks(task);
			}
			handler.postDelayed(task, delay);
		}
	}

	/**
	 * 释放资源
	 */
	public void releaseResource() {
		if (handler != null) {
			// Removing every callback ends the task chain. context is then cleared, so commit must
			// not run again, because setViewList inflates through it.
			handler.removeCallbacksAndMessages(null);
		}
		context = null;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	private ViewPager.OnPageChangeListener m_PageChangeListener;

	private void setViewPager(List<AdInfo> data) {
		setViewList(data);
		viewPager.setAdapter(new ImageTitlePagerAdapter());
		currentItem = 1;
		// Dropping the previous listener keeps repeated commits from stacking listeners on the
		// pager.
		if (m_PageChangeListener != null) viewPager.removeOnPageChangeListener(m_PageChangeListener);
		viewPager.addOnPageChangeListener(m_PageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float v, int i1) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page index minus one gives the ad index. updatePageView maps -1 to the last ad and
				// wraps count to 0.
				updatePageView(position - 1);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case 0://No operation
						// On idle, a copy page is swapped for its real page: page 0 for count, and
						// count + 1 for 1. With three ads, swiping back from page 1 stops on 0 and
						// is moved to 3.
						if (viewPager.getCurrentItem() == 0) {
							viewPager.setCurrentItem(count, false);
						} else if (viewPager.getCurrentItem() == count + 1) {
							viewPager.setCurrentItem(1, false);
						}
						// Resyncing here lets auto-play continue from the page the user left.
						currentItem = viewPager.getCurrentItem();
						isAutoPlay = true;
						break;
					case 1:// start Sliding
						isAutoPlay = false;
						break;
					case 2:// end Sliding
						isAutoPlay = true;
						break;
				}
			}
		});
		// Starts on page 1, the first real ad, rather than on the copy at page 0.
		viewPager.setCurrentItem(1);
	}

	/**
	 * 把数据源转换成视图集合
	 *
	 * @param data 数据源
	 */
	private void setViewList(final List<AdInfo> data) {
		viewList = new ArrayList<View>();
		final List<ImageDataVo> imageDataList = new ArrayList<ImageDataVo>(m_ShowInfoList.size());
		// Page i shows ad i - 1, except page 0, which shows the last ad, and page count + 1, which
		// shows the first. For three ads, pages 0..4 show ads 2, 0, 1, 2, 0.
		for (int i = 0; i < count + 2; i++) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_ad_view,null);
			AdViewHolder holder;
			AdInfo info;
			int position;
			if(i == 0) {
				position = count-1;
				info = m_ShowInfoList.get(position);
			}else if(i == count+1){
				position = 0;
				info = m_ShowInfoList.get(position);
			}else{
				position = i-1;
				info = m_ShowInfoList.get(position);
			}
			holder = new AdViewHolder(view,info,position);
			holder.tv_title.setText(info.title);
			holder.tv_page.setText((position+1)+"/"+m_ShowInfoList.size());
			view.setTag(holder);
			// This listener reports the page index. instantiateItem replaces it with one that
			// reports the ad the page shows, copy pages included.
			final int index = i;
			imageDataList.add(new ImageDataVo(info.pic_url, holder.img_ad));
			view.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Message msg = m_ClickHandler.obtainMessage();
						msg.what = OPERATION_DETAIL;
						msg.obj = new SlideClickInfo(AdSlideshow.this,index);
						m_ClickHandler.sendMessage(msg);
					}
				});
			viewList.add(view);
		}
		//更新第一个内容
		updatePageView(0);
		// Every page, copies included, has an entry, so the ImageView of each copy page gets
		// filled too.
		imageLoad(imageDataList);
	}

	/**
	 * 开启一个子线程去加载图片
	 * @param datas 图片数据
	 */
	private void imageLoad(final List<ImageDataVo> datas) {
		// The work runs on a new thread because it may download. The ImageViews are changed only
		// by m_ImgLoadHandler on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				for (ImageDataVo imageData : datas) {
					if(imageData == null) continue;
					String imageUrl = imageData.url;
					String fileName;
					
					try {
						fileName = Misc.md5Hash(imageUrl);
						// A picture already saved under the MD5 of its URL is read from storage.
						// Otherwise it is downloaded, saved, and then read back.
						Bitmap bitmap = m_DataSource.getImageFactory().load(fileName);
						if(bitmap == null){
							url = new URL(imageUrl);
							m_DataSource.getImageFactory().save(fileName, url.openStream());
							imageData.image = m_DataSource.getImageFactory().load(fileName);
						}else{
							imageData.image = bitmap;
						}
						
						// Posted even when loading gave a null bitmap, which the handler ignores.
						// An exception skips the post for that entry, and the loop moves on.
						Message message = m_ImgLoadHandler.obtainMessage(10012,
																imageData);
	                    m_ImgLoadHandler.sendMessage(message);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	class ImageTitlePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Equals count + 2, so the modulo on positions below leaves them unchanged.
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final int idx = position % viewList.size();
			View view = viewList.get(idx);
			
			AdViewHolder holder = (AdViewHolder) view.getTag();
			
			String url = holder.info.pic_url;
			
			String fileName = Misc.md5Hash(url);
			// Shows a picture already on disk right away instead of waiting for imageLoad's
			// message.
			Bitmap bitmap = m_DataSource.getImageFactory().load(fileName);
			if(bitmap != null){
				holder.img_ad.setImageBitmap(bitmap);
			}
			
			view.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Message msg = m_ClickHandler.obtainMessage();
						msg.what = OPERATION_DETAIL;
						msg.obj = new SlideClickInfo(AdSlideshow.this,holder.posiston);
						m_ClickHandler.sendMessage(msg);
					}
				});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page has one fixed view that gets reused, so it must leave the container before
			// instantiateItem adds it again; a view cannot have two parents.
			int idx = position % viewList.size();
			container.removeView(viewList.get(idx));
		}
	}

	/**
	 * Updates the shared overlay, not the per-page labels set in setViewList. With three ads,
	 * position 3 shows "1/3" and the first ad's title.
	 */
	private void updatePageView(int position) {
		if (position < 0) {
			position = m_ShowInfoList.size() - 1;
		}
		position = position % m_ShowInfoList.size();
		tvPage.setText((position + 1) +"/" + m_ShowInfoList.size());
		AdInfo info = m_ShowInfoList.get(position);
		tvTitle.setText(info.title);
	}

	/**
	 * Created along with the view, so it runs on the thread that built it. It sets the bitmap only
	 * when both the picture and the target view are present.
	 */
	private Handler m_ImgLoadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.obj == null) return;
			
			ImageDataVo adViewItem = (ImageDataVo) msg.obj;
			ImageView imageView = adViewItem.imageView;
			Bitmap image = adViewItem.image;
	
			if(image != null && imageView != null){
				imageView.setImageBitmap(image);
			}
		}
	};
	
	class AdViewHolder{
		ImageView img_ad;
		TextView tv_title;
		TextView tv_page;
		AdInfo info;
		/**
		 * The ad index, from 0 to count - 1, that the page shows; a copy page shares it with its
		 * real page.
		 */
		int posiston;
	
		AdViewHolder(View contentView,AdInfo info,int posiston){
			this.posiston = posiston;
			img_ad = (ImageView) contentView.findViewById(R.id.img_ad);
			tv_title = (TextView) contentView.findViewById(R.id.tv_title);
			tv_page = (TextView) contentView.findViewById(R.id.tv_page);
			this.info = info;
		}
	}
	
	/**
	 * Sent as msg.obj with OPERATION_DETAIL; it carries the clicked slideshow and the position
	 * reported by the active listener.
	 */
	public class SlideClickInfo{
		public AdSlideshow slideView;
		public int position;
		
		public SlideClickInfo(AdSlideshow slideView,int position){
			this.slideView = slideView;
			this.position = position;
		}
	}
	
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
