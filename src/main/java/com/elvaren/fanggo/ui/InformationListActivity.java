/*
 * Shows a paged list of information items, each with a cover image, a category icon and a title
 * led by highlighted tags. Tapping a row opens the detail screen with that item's id.
 * ProcessInfoList fetches a page from AskService in the background: page 1 when m_InfoPage is null
 * or empty, otherwise currPage + 1. Its onSuccess either adopts the result or appends it to
 * m_InfoPage, then hands the merged list to the adapter. Refresh clears m_InfoPage so the list
 * restarts; load-more keeps it so pages accumulate. Images arrive through the AsyncImage
 * callbacks, keyed by the hash of their URL.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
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
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.InfomationPage;
import com.elvaren.fanggo.model.ask.vo.InformationVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InformationListActivity extends FragmentBaseActivity implements AsyncImage.OnAsyncListener,
		AdapterView.OnItemClickListener, RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {

	MyListView m_InfoListView;
	private LayoutInflater m_Inflater;
	private InfoAdapter m_InfoAdapter;
	/**
	 * Holds the accumulated pages; null tells the next ProcessInfoList to ask for page 1 and to
	 * replace the list rather than append to it.
	 */
	InfomationPage m_InfoPage;
	AskService m_AskService;
	RefreshListView m_RefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_information_list);

		initPageWidget();
		// The service must be set before initData, because the task started there calls
		// m_AskService when it runs.
		m_AskService = m_DataSource.getService(AskService.class);
		initHead();
		initData();
	}

	protected void initHead() {
		initHeader("今日关注", true);
	}

	@Override
	public void onSildingBack() {
	}

	private void initPageWidget() {
		m_Inflater = getLayoutInflater();
		m_Res = getResources();

		m_InfoListView = (MyListView) findViewById(R.id.list_information);
		m_InfoListView.setOnItemClickListener(this);
		m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.page_information);
		m_RefreshListView.setOnLoadMoreListener(this, true);
	}

	private void initData() {
		m_InfoAdapter = new InfoAdapter();
		m_InfoListView.setAdapter(m_InfoAdapter);

		// The first load starts from an empty state, so the first page is requested and its result
		// becomes m_InfoPage as it is.
		m_InfoPage = null;
		new ProcessInfoList(InformationListActivity.this).execute();
	}

	@Override
	public void onRefresh(ListView refreshLayout) {
		// Dropping the accumulated pages makes onSuccess replace the whole list with page 1
		// instead of appending to stale data.
		m_InfoPage = null;
		new ProcessInfoList(InformationListActivity.this).execute();
	}

	@Override
	public void onLoadMore(ListView loadMoreLayout) {
		// m_InfoPage is kept, so the next page is requested and appended; with currPage 2, page 3
		// is fetched.
		new ProcessInfoList(InformationListActivity.this).execute();
	}

	/**
	 * Async process 异步处理显示图片
	 */
	@Override
	public Bitmap asyncImage(Object... param) {

		Bitmap bitmap = null;

		// param[0] is the image URL handed to AsyncImage in getView; param[1] is the target view,
		// read in onloaded.
		String url = (String) param[0];

		try {
			// The hash is the key for both the image factory's storage and the memory cache, the
			// same key getView looks up.
			String md5 = Misc.md5Hash(url);

			URL httpUrl = new URL(url);
			// The download is saved first and then read back from storage. A malformed URL, a
			// failed download or a failed load leaves bitmap null; the exception is only printed.
			m_DataSource.getImageFactory().save(md5, httpUrl.openStream());
			bitmap = m_DataSource.getImageFactory().load(md5);
			if (bitmap != null) {
				putCache(md5, bitmap);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	/**
	 * Async loaded 异步处理显示图片
	 */
	@Override
	public void onloaded(Bitmap bitmap, Object... param) {
		ImageView imgView = (ImageView) param[1];
		// getView re-tags the cover view with its URL on every bind, so a row recycled for another
		// item ignores a late image. cimgIcon is never tagged, so it takes any non-null result.
		if (bitmap != null && imgView != null && (imgView.getTag() == null || imgView.getTag().equals(param[0]))) {
			imgView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int posiston, long id) {
		InformationVo vo = m_InfoAdapter.getItem(posiston);
		Intent intent = new Intent(this, InformationDetailActivity.class);
		intent.putExtra("infoId", vo.nid);
		startActivity(intent);
	}

	// 今日关注 Page
	class InfoAdapter extends BaseAdapter {

		/**
		 * Replaced as a whole by setData; getItem and onItemClick index into whichever list was
		 * set last.
		 */
		List<InformationVo> list = new ArrayList<InformationVo>();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<InformationVo> l) {
			list = l;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public InformationVo getItem(int posiston) {
			return list.get(posiston);
		}

		@Override
		public long getItemId(int posiston) {
			// The row id is simply its position.
			return posiston;
		}

		@Override
		public View getView(int posiston, View v, ViewGroup arg2) {
			InformationVo vo = list.get(posiston);
			InfoHolder holder;
			// A new row is inflated only when there is no view to recycle; a recycled view brings
			// its holder through the tag.
			if (v == null) {
				v = inflater.inflate(R.layout.item_att_info, null);
				holder = new InfoHolder(v, posiston);
				v.setTag(holder);
			} else {
				holder = (InfoHolder) v.getTag();
				// A reused holder still carries the position it was created for, so it is updated
				// here.
				holder.posiston = posiston;
			}

			// The cover is first looked up in the memory cache by its URL hash, and downloaded
			// only on a miss.
			String md5 = Misc.md5Hash(vo.cover);
			Bitmap bitmap = getCache(md5);
			holder.imgReview.setTag(vo.cover);
			if (bitmap != null) {
				holder.imgReview.setImageBitmap(bitmap);
			} else {
				AsyncImage asy = new AsyncImage(InformationListActivity.this, vo.cover, holder.imgReview);
				asy.setListener(InformationListActivity.this);
				asy.execute();
			}

			// The category icon is checked directly in the image factory's storage rather than the
			// memory cache, and is downloaded only when nothing is stored.
			md5 = Misc.md5Hash(vo.category_avatar);
			bitmap = m_DataSource.getImageFactory().load(md5);
			if (bitmap != null) {
				holder.cimgIcon.setImageBitmap(bitmap);
			} else {
				AsyncImage asy1 = new AsyncImage(InformationListActivity.this, vo.category_avatar, holder.cimgIcon);
				asy1.setListener(InformationListActivity.this);
				asy1.execute();
			}

			// With tags, the text becomes " tag1 tag2 title"; without tags, only the plain title
			// is shown.
			if (vo.tags != null && vo.tags.size() > 0) {
				StringBuilder sBuilder = new StringBuilder();
				for (String tag : vo.tags) {
					sBuilder.append(" " + tag);
				}
				StringBuilder titleStr = sBuilder.append(" " + vo.title);
				SpannableString spanStr = new SpannableString(titleStr.toString());

				// each tag occupies " " + tag in the text
				int length = 0;
				// length is the start offset of the current tag. For tags ["新盘", "热"] the text is
				// " 新盘 热 title", so the spans cover 0–3 and 3–5, and the title keeps default
				// styling.
				for (String tag : vo.tags) {
					spanStr.setSpan(new ForegroundColorSpan(m_Res.getColor(R.color.main_color)), length,
							length + tag.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanStr.setSpan(new BackgroundColorSpan(m_Res.getColor(R.color.info_tag_gray)), length,
							length + tag.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// AbsoluteSizeSpan with a single int argument takes the size in pixels.
					spanStr.setSpan(new AbsoluteSizeSpan(20), length, length + tag.length() + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					length += tag.length() + 1;
				}
				holder.tvTitle.setText(spanStr);
			} else {
				holder.tvTitle.setText(vo.title);
			}
			holder.tagName.setText(vo.category_name);

			return v;
		}

		/**
		 * Caches the row's subviews so recycled rows skip findViewById.
		 */
		public class InfoHolder {
			int posiston;
			ImageView imgReview;
			TextView tvTitle;
			CircleImageView cimgIcon;
			TextView tagName;

			InfoHolder(View v, int pos) {
				posiston = pos;
				imgReview = (ImageView) v.findViewById(R.id.img_review);
				tvTitle = (TextView) v.findViewById(R.id.tv_title);
				cimgIcon = (CircleImageView) v.findViewById(R.id.cimg_icon);
				// The tv_content view shows the category name.
				tagName = (TextView) v.findViewById(R.id.tv_content);
			}
		}
	}

	/**
	 * Loads one page and merges it into m_InfoPage. Both refresh and load-more go through this
	 * task, with m_InfoPage deciding which page is requested.
	 */
	private class ProcessInfoList extends AbstractAsyncTask<String, Boolean> {
		InfomationPage result;

		public ProcessInfoList(Activity act) {
			super(act, "", true, true);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// An empty m_InfoPage also restarts from page 1, not from its currPage.
			int page = 1;
			if (m_InfoPage != null && !m_InfoPage.isEmpty()) {
				page = m_InfoPage.currPage + 1;
			}
			result = m_AskService.getInfomationList(page);
			m_RefreshListView.finishRefreshing();
			// A null or empty page counts as no result.
			return result != null && !result.isEmpty();
		}

		@Override
		protected void onSuccess() {

			// When m_InfoPage exists, the new rows and the paging counters are taken from result;
			// m_InfoPage itself stays the same object.
			if (m_InfoPage != null) {
				m_InfoPage.addDatas(result.datas);
				m_InfoPage.currPage = result.currPage;
				m_InfoPage.totalPage = result.totalPage;
				m_InfoPage.totalCount = result.totalCount;
			} else {
				m_InfoPage = result;
			}
			// The adapter receives m_InfoPage's list, which now holds every page loaded so far.
			m_InfoAdapter.setData(m_InfoPage.datas);
		}

		@Override
		protected void onFailure() {
			if (m_InfoPage == null || m_InfoPage.isEmpty()) {
			} else {
			}
		}
	}
}
