/*
 * Shows a list of buildings as an endlessly looping, auto-advancing pager. setImageTitleBeanList
 * stores the list and a click handler. commit then builds one page per item, plus a copy of the
 * last item in front and a copy of the first at the end. When the pager settles on a copy page it
 * jumps without animation to the matching real page, so swiping appears to wrap around. A posted
 * runnable advances the page every delay milliseconds, and dragging pauses it. Logos load on a
 * background thread through the data source's image factory, and taps on a page or its call icon
 * reach the click handler as messages.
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
import com.elvaren.fanggo.model.ask.vo.BuildingInfo;
import com.elvaren.fanggo.ui.model.ImageDataVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class ImageSlideshow extends FrameLayout  {
	private static final String TAG = "ImageSlideshow";

	/**
	 * Pages in pager order, count + 2 views; the adapter serves these same views instead of
	 * inflating new ones.
	 */
	private List<View> viewList;
    /**
     * Message what values sent to m_ClickHandler: OPERATION_CLICK for the call icon,
     * OPERATION_DETAIL for the page itself.
     */
    public static final int OPERATION_CLICK = 10002;
    public static final int OPERATION_DETAIL = 10003;
	ViewGroup m_PageDotView;
	TextView m_TvPageCount;
	private List<BuildingInfo> m_ShowInfoList;
	private View contentView;
	private CustomViewPager viewPager;

	private Handler handler = null;
	/**
	 * Number of real items, set by commit before the pages are built; the pager holds count + 2
	 * pages.
	 */
	private int count;
	/**
	 * Pager page the auto-play runnable steps from, kept in step with the pager whenever a scroll
	 * settles.
	 */
	private int currentItem;
	/**
	 * Cleared while the user drags so the runnable skips advancing.
	 */
	private boolean isAutoPlay;
	private int delay = 6000;  //自动播放时间间隔

	/**
	 * Payload of click messages: the slideshow and the index of the item in the shown list.
	 */
	public class SlideClickInfo
	{
		public ImageSlideshow slideView;
		public int position;
		public SlideClickInfo(ImageSlideshow view,int pos)
		{
			slideView = view;
			position = pos;
		}
	}

	/**
	 * Kept as each page view's tag; posiston is the item's index in m_ShowInfoList, which differs
	 * from the page index on the two copy pages.
	 */
	class BuildingHolder
	{
		TextView tvName;
		TextView tvPrice;
		TextView tvDistrict;
		TextView tvPhone;
		View imgCall;
		ImageView imageView;
		BuildingInfo info;
		int posiston;

		BuildingHolder(View view,BuildingInfo info,int posiston)
		{
			this.posiston = posiston;
			imageView = (ImageView)view.findViewById(R.id.img_pic);
			tvName = (TextView)view.findViewById(R.id.tv_name);
			tvDistrict		= (TextView) view.findViewById(R.id.tv_district);
			tvPrice		= (TextView) view.findViewById(R.id.tv_price);
			tvPhone		= (TextView) view.findViewById(R.id.tv_phone);
			imgCall		= view.findViewById(R.id.img_call);
			this.info = info;
		}
	}

	public interface OnItemClickListener{
		public void onItemClick(View v, int position);//点击的view 和位置
	}

	private OnItemClickListener onItemClickListener;

	public ImageSlideshow(Context context) { this(context, null); }


	public ImageSlideshow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public ImageSlideshow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// The context must be a FragmentBaseActivity because the cast throws otherwise; its data
		// source supplies the image cache used for logos.
		m_DataSource = ((FragmentBaseActivity)context).getDataSource();
		initView();
		initAnimator();
	}

	private void initData(){
		m_ShowInfoList = new ArrayList<>();
	}


	private Context context;

	private void initView(){
		// Inflates with attach set to true, so the layout's children are added to this view and
		// the pager and indicators are found inside it.
		contentView = LayoutInflater.from(context).inflate(R.layout.layout_building_show, this, true);
		viewPager = (CustomViewPager) contentView.findViewById(R.id.viewPager);
		m_PageDotView			= (ViewGroup) contentView.findViewById(R.id.lv_pagedot);
		m_TvPageCount		= (TextView) contentView.findViewById(R.id.tv_page_count);
	}

	public void setDelay(int time){
		delay = time;
	}

    public Handler m_ClickHandler;


	/**
	 * Must be called before commit. The list reference is kept as given, and a single item turns
	 * off swiping since there is nothing to wrap to.
	 */
	public void setImageTitleBeanList(List<BuildingInfo> list,Handler handler){
	    m_ClickHandler = handler;
		this.m_ShowInfoList = list;
		if (m_ShowInfoList.size()==1){
			viewPager.setPagingEnabled(false);
		}else {
			viewPager.setPagingEnabled(true);
		}
	}


	/**
	 * Rebuilds pages, indicator and auto-play from the stored list; with no list only an error is
	 * logged. count is set first because setViewList and the scroll listener read it.
	 */
	public void commit(){
        if (m_ShowInfoList!=null){
            count = m_ShowInfoList.size();
            setViewPager(m_ShowInfoList);
            setIndicator();
            starPlay();
        }else{
            Log.e(TAG,"数据为空");
        }
	}

	private void starPlay(){
		if(count < 2){
			isAutoPlay = false;
		}else{
			isAutoPlay = true;
            // Removing a pending run before posting keeps repeated commit calls from starting a
            // second auto-play loop on the same handler.
            if (handler==null) {
                handler = new Handler();
            }else{
                handler.removeCallbacks(task);
            }
			handler.postDelayed(task, delay);
		}
	}

	/**
	 * Reposts itself on every run, so it keeps going until releaseResource clears the handler;
	 * while paused it just checks again after 8 seconds.
	 */
	private Runnable task = new Runnable() {
        @Override
		public void run() {
			if (isAutoPlay) {
				// With count 3 this steps 1, 2, 3, 4; from page 4, the copy of item 0, it gives 4
				// % 4 + 1 = 1, though the scroll listener usually resets currentItem to 1 once
				// page 4 settles.
				currentItem = currentItem % (count + 1) + 1;
				viewPager.setCurrentItem(currentItem);
				handler.postDelayed(task, delay);
			} else {
				handler.postDelayed(task, 8 * 1000);
			}
		}
	};

	public void setOnItemClickListener( OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	DataSource m_DataSource;

	private ViewPager.OnPageChangeListener m_PageChangeListener;

	private void setViewPager(List<BuildingInfo> list){
		setViewList(list);
		// A new adapter on each commit so getCount reflects the rebuilt viewList.
		viewPager.setAdapter(new ImageTitlePagerAdapter());
		currentItem = 1;
		//重置当前的item
		if (m_PageChangeListener != null) viewPager.removeOnPageChangeListener(m_PageChangeListener);
		viewPager.addOnPageChangeListener(m_PageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
			public void onPageSelected(int position) {
                // Shifted by one because page 0 is the copy of the last item.
                updatePageView(m_PageDotView,position-1);
            }

            @Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

            @Override
			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case ViewPager.SCROLL_STATE_IDLE:
					// With count 3 the pages are 0 to 4, page 0 showing item 2 and page 4 showing
					// item 0; settling on 0 jumps to page 3 and settling on 4 jumps to page 1.
					if (viewPager.getCurrentItem() == 0) {
						viewPager.setCurrentItem(count, false);
					} else if (viewPager.getCurrentItem() == count + 1) {
						viewPager.setCurrentItem(1, false);
					}
					// Syncs the auto-play position after any settle, including a user swipe, so
					// the next timed step continues from the visible page.
					currentItem = viewPager.getCurrentItem();
					isAutoPlay = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					isAutoPlay = false;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					isAutoPlay = true;
					break;
				}
			}
		});
		// Starts on page 1, the first real item.
		viewPager.setCurrentItem(1);
	}
	private void setViewList(List<BuildingInfo> postDataList){
		viewList = new ArrayList<>();
		// Pairs each logo URL with its ImageView for the background loader.
		final List<ImageDataVo> datas = new ArrayList<>(m_ShowInfoList.size());
		// Builds count + 2 pages mapped to items count - 1, 0 up to count - 1, then 0; with count
		// 3 the pages show items 2, 0, 1, 2, 0.
		for (int i = 0; i < count + 2; i++) {
			final View view = LayoutInflater.from(context).inflate(R.layout.item_building_view,null);

			BuildingInfo info;
			int pos;
			if (i==0){
				pos = count-1;
			}else if (i==count+1){
				pos = 0;
			}else{
				pos = i-1;
			}
			info = m_ShowInfoList.get(pos);
			BuildingHolder holder = new BuildingHolder(view,info,pos);
			holder.tvName.setText(info.name);
			holder.tvDistrict.setText(info.district);
            // The price is hidden when it is empty or not above zero; its text is still set below.
            if (Misc.isEmpty(info.price)||Misc.toDouble(info.price,0) <=0) {
                holder.tvPrice.setVisibility(View.GONE);
            }else {
                holder.tvPrice.setVisibility(VISIBLE);
            }
			holder.tvPrice.setText(info.price+"元/㎡");
			holder.tvPhone.setText(info.host_telephone + " 转 "+info.extension_telephone);
			view.setTag(holder);
            datas.add(new ImageDataVo(info.proj_logo,holder.imageView));
            // These listeners carry the page index i. instantiateItem replaces them with the
            // item's position before the page is attached.
            final int index = i;
            holder.imgCall.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = m_ClickHandler.obtainMessage();
                    msg.what = OPERATION_CLICK;
                    msg.obj = new SlideClickInfo(ImageSlideshow.this, index);
                    m_ClickHandler.sendMessage(msg);

                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = m_ClickHandler.obtainMessage();
                    msg.what = OPERATION_DETAIL;
                    msg.obj = new SlideClickInfo(ImageSlideshow.this,index);
                    m_ClickHandler.sendMessage(msg);
                }
            });
            viewList.add(view);
		}
		// Marks the first dot before any page change is reported.
		updatePageView(m_PageDotView,0);
		imageLoad(datas);
	}

	/**
	 * 释放释放资源
	 */
	public void releaseResource(){
		// Drops the pending auto-play runs so the runnable stops reposting itself.
		if (handler!=null)
			handler.removeCallbacksAndMessages(null);
        context = null;
	}

	private void setIndicator(){
	}

	private void initAnimator(){
	}

	public void setDotSpace(int space){
	}

	public void setDotSize(int size){
	}

	/**
	 * Adapter over the prebuilt viewList; getCount is count + 2, so each position equals its list
	 * index.
	 */
	class ImageTitlePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() { return viewList.size();	}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final int idx = position % viewList.size();
			final View vobj = viewList.get(idx);
			BuildingHolder holder =(BuildingHolder)vobj.getTag();
            // Uses the same MD5 key as imageLoad, so an already cached logo shows at once instead
            // of waiting for the loader.
            String key = Misc.md5Hash(holder.info.proj_logo);
            Bitmap b = m_DataSource.getImageFactory().load(key);
            if (b!=null){
                holder.imageView.setImageBitmap(b);
            }
            // Replaces the listeners set in setViewList each time the page is instantiated.
            holder.imgCall.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message msg = m_ClickHandler.obtainMessage();
                    msg.what = OPERATION_CLICK;
                    // Reports the item the page shows, copy pages included.
                    msg.obj = new SlideClickInfo(ImageSlideshow.this, holder.posiston);
                    m_ClickHandler.sendMessage(msg);
                }
            });
            vobj.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message msg = m_ClickHandler.obtainMessage();
                    msg.what = OPERATION_DETAIL;
                    msg.obj = new SlideClickInfo(ImageSlideshow.this, holder.posiston);
                    m_ClickHandler.sendMessage(msg);
                }
            });
			container.addView(vobj);
			return vobj;
		}



		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final int idx = position % viewList.size();
			// Only detaches the view; it stays in viewList and is added again when the page comes
			// back.
			container.removeView(viewList.get(idx));
		}
	}

	private void updatePageView(ViewGroup pageDotView,int page)
	{
		// onPageSelected passes position - 1, which is -1 on page 0, the copy of the last item. The
		// modulo maps the last copy page to item 0: with 3 items, page 4 gives 3 % 3 = 0.
		if (page <0) page = m_ShowInfoList.size() - 1;
		page = page%m_ShowInfoList.size();
		// More than 8 items switches from dots to a text counter; page 2 of 10 items shows 3/10.
		if (m_ShowInfoList.size() > 8) {
			m_TvPageCount.setVisibility(View.VISIBLE);
			m_PageDotView.setVisibility(View.GONE);
			m_TvPageCount.setText((page+1)+"/"+m_ShowInfoList.size());
			return;
		}
		m_PageDotView.setVisibility(View.VISIBLE);
		m_TvPageCount.setVisibility(View.GONE);
		// Highlights the dot at the current item and hides dots past the item count; with a single
		// item every dot is hidden.
		for (int i = 0; i < pageDotView.getChildCount(); i++)
		{
			View dotView = pageDotView.getChildAt(i);
			if (i == page)
			{
				dotView.setBackground(getResources().getDrawable(R.drawable.bg_dot_cycle_mian_10dp));
			}
			else
			{
				dotView.setBackground(getResources().getDrawable(R.drawable.bg_dot_cycle_10dp));
			}
			if (i < m_ShowInfoList.size()&&m_ShowInfoList.size()>1){
				dotView.setVisibility(View.VISIBLE);
			}else {
				dotView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs off the UI thread. Each logo is looked up by the MD5 of its URL, and on a miss it is
	 * downloaded, saved to the cache and read back. The result is posted to m_ImgLoadHandler
	 * because views may only be changed on the UI thread. A bad URL or failed download is printed,
	 * and the loop moves on to the next logo.
	 */
	private void imageLoad(final List<ImageDataVo> datas){
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ImageDataVo data:datas) {
					if (data==null) continue;
					String imgPath = data.url;
					try {
						String urlKey = Misc.md5Hash(imgPath);
						Bitmap imgObj = m_DataSource.getImageFactory().load(urlKey);
						if (imgObj == null) {
							URL imgUrl = new URL(imgPath);
							m_DataSource.getImageFactory().save(urlKey, imgUrl.openStream());
							imgObj = m_DataSource.getImageFactory().load(urlKey);
							data.image = imgObj;
						} else  {
							data.image = imgObj;
						}
						Message msg = m_ImgLoadHandler.obtainMessage(10012,data);
						m_ImgLoadHandler.sendMessage(msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * Created without a looper argument during construction, so it runs on the thread that built
	 * the view; it sets the bitmap only when both the bitmap and the target view exist.
	 */
	private Handler m_ImgLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null)
				return;
			ImageDataVo data = (ImageDataVo) msg.obj;
			ImageView img = data.imageView;
			Bitmap imgObj = data.image;
			if (imgObj != null && img != null) {
				img.setImageBitmap(imgObj);
			}
		}
	};
}
