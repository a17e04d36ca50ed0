/*
 * Lets the user pick images from the device's external-storage image store, in single or
 * multi-select mode. onCreate reads the mode, the maximum count and the preselected paths from the
 * intent. initData queries every image file path, newest taken first, and initGallery binds them
 * to a grid through ImageAdapter, which loads thumbnails with Universal Image Loader. Taps edit
 * m_Selected, the list of chosen paths in selection order, and the row's tick. Single mode returns
 * on the first tap; multi mode returns through the header's done view. Both return m_Selected
 * under SELECT_RESULT.
 */
package com.elvaren.fanggo.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ImagePickActivity extends FragmentBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LayoutInflater m_Inflater;

	// Get singleton instance of ImageLoader
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	// Options used when displaying the images
	private DisplayImageOptions options;

	/** Image adapter */
	private ImageAdapter imageAdapter;

	/** ArrayList to Add MediaStore.Images.Media.EXTERNAL_CONTENT_URI */
	private ArrayList<String> imageUrls;

	/** 单选时点一张即返回；多选时最多 m_MaxCount 张，按选择顺序保存路径 */
	private boolean m_IsSingle;
	/**
	 * Upper bound on selections in multi mode, defaulting to 1 when the extra is absent.
	 */
	private int m_MaxCount;
	private ArrayList<String> m_Selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_img_picker);
		m_IsSingle = getIntent().getBooleanExtra(ImageSelectorUtils.IS_SINGLE, true);
		m_MaxCount = getIntent().getIntExtra(ImageSelectorUtils.MAX_SELECT_COUNT, 1);
		// Preselected paths stay in the result even when the grid does not list them.
		m_Selected = getIntent().getStringArrayListExtra(ImageSelectorUtils.SELECTED);
		// A missing extra becomes an empty list, so later contains/add calls need no null checks.
		if (m_Selected == null) {
			m_Selected = new ArrayList<String>();
		}

		this.initHead();
		// 加载数据
		this.initData();
		this.initGallery();
	}

	protected void initHead() {
		initHeader("选择图片", true);
		// 多选时右上角“完成”返回整个选择
		View done = getVTitleRight();
		// The done view is hidden in single mode because a tap already returns the result.
		done.setVisibility(m_IsSingle ? View.GONE : View.VISIBLE);
		done.setOnClickListener(this);
	}

	private void initData() {
		imageUrls = new ArrayList<String>();

		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID };
		// content:// style URI for the "primary" external storage volume
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// Make the query.
		Cursor cur = getApplicationContext().getContentResolver().query(images,
				projection, // Which columns to return
				null, // Which rows to return (all rows)
				null, // Selection arguments (none)
				// Put the results in descending order by date taken
				MediaStore.Images.Media.DATE_TAKEN + " DESC");

		// Copies the DATA column of each row, so grid position i maps to cursor row i and to
		// imageUrls index i.
		for (int i = 0; i < cur.getCount(); i++) {
			cur.moveToPosition(i);
			int dataColumn = cur
					.getColumnIndex(MediaStore.Images.Media.DATA);
			imageUrls.add(cur.getString(dataColumn));
			Log.i("imageUrl", imageUrls.get(i));
		}
		cur.close();
	}

	private void initGallery() {
		// DisplayImageOptions是用于配置图片显示的类
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();

		imageAdapter = new ImageAdapter(this, imageUrls);

		final GridView imagegrid = (GridView) findViewById(R.id.gridview);

		imagegrid.setAdapter(imageAdapter);
		imagegrid.setOnItemClickListener(this);
	}

	@Override
	protected void onStop() {
		// Stops the shared loader's pending work when the activity is no longer visible.
		imageLoader.stop();
		super.onStop();
	}

	public class ImageAdapter extends BaseAdapter {

		/**
		 * The Context.
		 */
		Context mContext;

		LayoutInflater mInflater;
		SparseBooleanArray mSparseBooleanArray;
		ArrayList<String> mList = new ArrayList<String>();

		public ImageAdapter(Context context, ArrayList<String> urlList) {
			mContext = context;

			mInflater = LayoutInflater.from(mContext);
			mSparseBooleanArray = new SparseBooleanArray();
			mList = new ArrayList<String>();
			mList = urlList;
		}

		/*
		 * Get checked items, tracked in mSparseBooleanArray
		 */
		public ArrayList<String> getCheckedItems() {

			ArrayList<String> mTempArry = new ArrayList<String>();

			for (int i = 0; i < mList.size(); i++) {
				if (mSparseBooleanArray.get(i)) {
					mTempArry.add(mList.get(i));
				}
			}

			return mTempArry;
		}

		/**
		 * CheckedChange Listener
		 */
		CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSparseBooleanArray.put((Integer) buttonView.getTag(),
						isChecked);
			}
		};

		/**
		 * Counts the outer imageUrls, the same list the constructor stores in mList.
		 */
		public int getCount() {
			return imageUrls.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {

			if (view == null) {
				view = mInflater.inflate(R.layout.row_multiphoto_item, null);

			}

			final ImageView checkBox;
			checkBox = (ImageView) view.findViewById(R.id.checkBox1);
			final ImageView imageView;
			imageView = (ImageView) view.findViewById(R.id.imageView1);

			imageLoader.displayImage("file://" + imageUrls.get(position),
					imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Animation anim = AnimationUtils
									.loadAnimation(ImagePickActivity.this,
											R.anim.fade_in);
							imageView.setAnimation(anim);
							anim.start();
						}
					});

			checkBox.setTag(position);
			// Tick visibility is recomputed from m_Selected on every bind, so recycled rows do not
			// keep another image's tick.
			checkBox.setVisibility(m_Selected.contains(imageUrls.get(position)) ? View.VISIBLE : View.GONE);

			return view;
		}

	}

	@Override
	public void onClick(View v) {
		// Serves both the done view and single-mode taps, returning the whole m_Selected,
		// including preselected paths that the grid does not list.
		Intent data = new Intent();
		data.putStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT, m_Selected);
		setResults(RESULT_OK, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = imageUrls.get(position);
		// Single mode replaces the selection with the tapped path and returns at once.
		if (m_IsSingle) {
			m_Selected.clear();
			m_Selected.add(path);
			onClick(view);
			return;
		}
		// Multi mode toggles the path; removal is always allowed, while adding past the limit is
		// refused, e.g. with a maximum of 3 and 3 chosen, a fourth tap only shows the message.
		if (m_Selected.contains(path)) {
			m_Selected.remove(path);
		} else if (m_Selected.size() < m_MaxCount) {
			m_Selected.add(path);
		} else {
			showmsg("最多只能选择" + m_MaxCount + "张图片");
			return;
		}
		// Updates the tapped row's tick directly to match the new selection state.
		view.findViewById(R.id.checkBox1).setVisibility(m_Selected.contains(path) ? View.VISIBLE : View.GONE);
	}

}
