/*
 * Shows a horizontal strip of images taken from a list of URLs. setData stores the URLs and a
 * click handler, then initUI inflates the layout once, binds ImageAdapter and resizes the list's
 * height. Each item view is filled from the image cache, keyed by the MD5 of its URL; on a miss,
 * an AsyncImage is started with this view as its listener. asyncImage downloads the picture into
 * the cache, and onloaded puts the bitmap into the view. Any item click posts
 * OPERATION_CRAFT_CLICK to the handler. The context must be a FragmentBaseActivity.
 */
package com.elvaren.base.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.DensityUtil;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.fanggo.R;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public class SlideListView extends FrameLayout implements AsyncImage.OnAsyncListener,AdapterView.OnItemClickListener {
	
    /**
     * Must be non-null by the time an item is clicked, since onItemClick uses it without a check.
     */
    public Handler m_ClickHandler;
 	/**
 	 * what value for item clicks. The message carries this view, not the clicked position.
 	 */
 	public static final int OPERATION_CRAFT_CLICK=1001;
	private Context m_Context;
	HorizontalListView m_ImgListView;
	ImageAdapter m_ImageAdapter;
	DataSource m_DataSource;
	private List<String> m_ImageUrls;
	
	public SlideListView(Context context) {
		this(context, null);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Context = context;
		// A context that is not a FragmentBaseActivity throws ClassCastException here.
		m_DataSource=((FragmentBaseActivity)context).getDataSource();
	}
	
	/**
	 * The handler and the list are stored even when the list is null or empty, but then initUI
	 * returns before building anything.
	 */
	public void setData(List<String> imageurlList,Handler handler) {
		this.m_ClickHandler=handler;
		m_ImageUrls=imageurlList;
		initUI();
	}

	@Override
	public void onloaded(Bitmap r, Object... param) {
		// Expects param[1] to be the ImageView the bitmap belongs to. A null bitmap, or one for a URL
		// that the view no longer shows, leaves that image unchanged.
		ImageView img_sign=(ImageView)param[1];
		// updateImgView sets the tag to the URL before starting the download. If a recycled view
		// has since been bound to another URL, the tags differ and the late bitmap is dropped.
		if (null != r && param[0].equals(img_sign.getTag())) {
			img_sign.setImageBitmap(r);
		}
	}

	@Override
	public Bitmap asyncImage(Object... param) {
		// param[0] is the URL: the picture is saved in the cache under the MD5 of the URL, then loaded from it.
		String imgName = Misc.md5Hash((String) param[0]);
		try {
			// A malformed URL is a MalformedURLException, which is an IOException, so it is only
			// printed. The load below still runs and may find an earlier cached copy.
			m_DataSource.getImageFactory().save(imgName, new URL((String) param[0]).openStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return m_DataSource.getImageFactory().load(imgName);
	}


	private void initUI() {
		if(m_ImageUrls==null||m_ImageUrls.size()==0)
			return;
		// Inflated on the first call only; later calls reuse the list and its adapter.
		if(m_ImgListView==null)
			LayoutInflater.from(m_Context).inflate(R.layout.layout_slidelistview, this,
					true);
		// After the first inflation, this lookup finds the same list view again.
		m_ImgListView = (HorizontalListView) findViewById(R.id.lv_images);
		m_ImgListView.setOnItemClickListener(this);
		if(m_ImageAdapter==null){
			m_ImageAdapter=new ImageAdapter();
			m_ImgListView.setAdapter(m_ImageAdapter);
		}
		
		m_ImageAdapter.setData(m_ImageUrls);
		// The height is recomputed on every setData, since the number of images can change.
		PageHelp.setListViewHeightBasedOnHorizontalList(m_ImgListView);
	}
	
	/**
	 * 图片适配器
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater m_Inflater;// 获得了LayoutInflater的对象
	    
		List<String> imgUrlList;
		public void setData(List<String> listimagesNameList){
			imgUrlList=listimagesNameList;
			notifyDataSetChanged();
		}
	    public ImageAdapter() {
	        this.m_Inflater = LayoutInflater.from(m_Context);
	    }
	 
	    @Override
	    public int getCount() {
	    	return imgUrlList.size();
	    }
	 
	    @Override
	    public String getItem(int position) {
	    	return imgUrlList.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        if (convertView == null) {
	            // Each newly inflated item gets one holder, stored as its tag, so recycled views
	            // skip the lookup and the resizing in the ViewHolder constructor.
	            convertView=m_Inflater.inflate(R.layout.slideview_item, null);
	            holder = new ViewHolder(convertView);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        convertView.setTag(holder);
	        return holder.updateImgView(imgUrlList.get(position),convertView);
	    }
	 
	    class ViewHolder {
	        private ImageView image;//图片
	 
	        public ViewHolder(View view) {
	            this.image = (ImageView) view.findViewById(R.id.img_pd);
	            
	        	// Sizes come from the screen width in integer math. For a width of 1080:
	        	// 1080*70/100 = 756 wide and 1080*400/750 = 576 high.
	        	int widthheight[] = DensityUtil.getScreenWidthAndHeight(m_Context);
	    		int width = widthheight[0];
	    		// The cast requires the image's parent in slideview_item to be a LinearLayout.
	    		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) this.image.getLayoutParams(); // 取控件当前的布局参数
	    		linearParams.width = width * 70 / 100;// 控件的宽强制设成
	    		linearParams.height = width * 400 / 750;// 控件的高强制设成
	    		this.image.setLayoutParams(linearParams);
	        }
	 
	        /**
	         * 先从本地缓存取图片，没有则异步下载
	         */
			public View updateImgView(String imgUrl,View convertView) {
	        	String imgName=Misc.md5Hash(imgUrl);
	        	// The tag must be set before any download starts, because onloaded checks it.
	        	this.image.setTag(imgUrl);
	        	Bitmap tmpbm = m_DataSource.getImageFactory().load(imgName);
				// A cache hit shows the image at once, with no background work.
				if (tmpbm != null) {
					this.image.setImageBitmap(tmpbm);
				} else {
					// On a cache miss the image is downloaded, and the bitmap arrives through
					// onloaded. The context must be an Activity. A reused view shows nothing until then.
					this.image.setImageDrawable(null);
					AsyncImage as = new AsyncImage((Activity)m_Context,imgUrl,this.image);
					as.setListener(SlideListView.this);
					as.execute();
				}
				return convertView;
	        }
	    }
	 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // Which item was clicked is not included; receivers get only the what value and this view.
        Message msg = m_ClickHandler.obtainMessage();
        msg.what = OPERATION_CRAFT_CLICK;
        msg.obj = this;
        m_ClickHandler.sendMessage(msg);		
	}
}
