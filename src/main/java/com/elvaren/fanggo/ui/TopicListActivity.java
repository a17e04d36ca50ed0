/*
 * Shows a paged list of topics for the current city. ProcessTopicList asks for page 1 when
 * m_TopicPage is null, or for currPage + 1 otherwise; onSuccess keeps the first result and appends
 * later ones before handing the list to TopicAdapter. Pull to refresh clears m_TopicPage to start
 * over, while load-more fetches only while totalCount exceeds the number of loaded items. Row
 * images come from getCache or AsyncImage, and onloaded drops a bitmap whose URL no longer matches
 * the recycled view's tag.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesTopic;
import com.elvaren.fanggo.model.ask.vo.QuesTopicPage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 公开课
 *
 */
public class TopicListActivity extends FragmentBaseActivity implements AsyncImage.OnAsyncListener, AdapterView.OnItemClickListener,
		RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {

	MyListView m_TopicListView;
	RefreshListView m_RefreshListView;
	private TopicAdapter m_TopicAdapter;

	AskService m_AskService;

	private LayoutInflater m_Inflater;
	/**
	 * Accumulated pages; null means the next fetch requests page 1 and replaces rather than
	 * appends.
	 */
	QuesTopicPage m_TopicPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.page_topic_list);
		
		// Runs before initData, which sets the adapter on the list view found here.
		initPageWidget();
		// Must be set before initData starts the task that calls it.
		m_AskService = m_DataSource.getService(AskService.class);
		initHead();
		initData();
	}

   /**
	* 初始化头部
	*/
    protected void initHead() {
    	initHeader("购房公开课", true);
    }

   /**
	* 初始化控件
	 */
	private void initPageWidget() {
		m_Inflater = getLayoutInflater();

		m_TopicListView = (MyListView) findViewById(R.id.list_topic);
		m_TopicListView.setOnItemClickListener(this);
		m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.page_topic_list);
		m_RefreshListView.setOnLoadMoreListener(this, true);
	}


	private void initData() {
		m_TopicAdapter = new TopicAdapter();
		m_TopicListView.setAdapter(m_TopicAdapter);

		m_TopicPage = null;
		new ProcessTopicList(this).execute();
	}


	@Override
	public void onRefresh(ListView listView) {
		// Clearing the page makes the task request page 1 and makes onSuccess replace the old list
		// instead of appending to it.
		m_TopicPage = null;
		new ProcessTopicList(this).execute();
	}

	@Override
	public void onLoadMore(ListView listView) {
		//有数据，有更多数据
		boolean canload = m_TopicPage != null && !m_TopicPage.isEmpty()
				&& m_TopicPage.totalCount > m_TopicPage.datas.size();
		if (canload) {
			new ProcessTopicList(this).execute();
		}
	}

	private class ProcessTopicList extends AbstractAsyncTask<String, Boolean> {
    	
		QuesTopicPage result;

		public ProcessTopicList(Activity activity) {
			super(activity, "", true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			int page = 1;
			if (m_TopicPage != null && !m_TopicPage.isEmpty()) {
				// After page 2 has been merged, currPage is 2, so this requests page 3.
				page = m_TopicPage.currPage + 1;
			}
			result = m_AskService.getQuesTopicList(m_SystemService.getCurrCity().indexKeys, page);
			// An empty result counts as failure, so an empty page never replaces or extends
			// m_TopicPage.
			return result != null && !result.isEmpty();
		}

		@Override
		protected void onSuccess() {
			if (m_TopicPage != null) {
				// Appending keeps the loaded rows and takes the paging counters from the newest
				// result.
				m_TopicPage.addDatas(result.datas);
				m_TopicPage.currPage = result.currPage;
				m_TopicPage.totalPage = result.totalPage;
				m_TopicPage.totalCount = result.totalCount;
			}
			else {
				m_TopicPage = result;
			}
			// The adapter gets the accumulated list itself, so later appends reach it through the
			// same reference.
			m_TopicAdapter.setData(m_TopicPage.datas);
		}

		@Override
		protected void onFailure() {
			if (m_TopicPage != null && !m_TopicPage.isEmpty()) {
			}
		}

		@Override
		protected void onFinish() {
			super.onFinish();
			// Stops the pull-to-refresh indicator once the task finishes.
			m_RefreshListView.finishRefreshing();
		}
	}
	

	/**
	 * Reuses row views through a TopicHolder stored as each view's tag.
	 */
	class TopicAdapter extends BaseAdapter {
		
    	List<QuesTopic> list;
    	
    	LayoutInflater inflater;
    	
    	public TopicAdapter() {
			super();
			inflater = getLayoutInflater();
			list = new ArrayList<QuesTopic>();
		}
    	
    	public void setData(List<QuesTopic> lst) {
			// Keeps the given list reference, not a copy, then redraws.
			list = lst;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public QuesTopic getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int posiston, View convertView, ViewGroup arg2) {
			QuesTopic vo = list.get(posiston);
			
			TopicHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_open_class, null);
				// A new row looks up its four views once; recycled rows reuse the holder and only
				// update the position.
				holder = new TopicHolder(convertView, posiston);
			}
			else {
				holder = (TopicHolder) convertView.getTag();
				holder.posiston = posiston;
			}
			
			convertView.setTag(holder);
			
			String md5Target = Misc.md5Hash(vo.review_pic);
			Bitmap bmp = getCache(md5Target);
			// Tagging the image view with this row's URL lets onloaded ignore a late bitmap meant
			// for the item this view showed before.
			holder.imgReview.setTag(vo.review_pic);
			if (bmp != null) {
				holder.imgReview.setImageBitmap(bmp);
			} else {
				// Clearing first stops a recycled row from showing the previous item's picture
				// while its own image downloads.
				holder.imgReview.setImageDrawable(null);
				AsyncImage asyncImgIcon = new AsyncImage(TopicListActivity.this, vo.review_pic, holder.imgReview);
				asyncImgIcon.setListener(TopicListActivity.this);
				asyncImgIcon.execute();
			}
			holder.txtTitle.setText(vo.title);
			holder.txtConetnt.setText(vo.introduction);

			StringBuilder sb = new StringBuilder();
			if (vo.total_watch_count > 0) {
				sb.append(vo.total_watch_count).append("人看过，");
			}
			sb.append(vo.total_questions_count).append("个问题");
			holder.txtInfo.setText(sb.toString());

			return convertView;
		}
		
		public class TopicHolder {
			int posiston;
			ImageView imgReview;
			TextView txtTitle;
			TextView txtConetnt;
			TextView txtInfo;

			TopicHolder(View rootView, int position) {
				posiston = position;
				imgReview = (ImageView) rootView.findViewById(R.id.img_review);
				txtTitle = (TextView) rootView.findViewById(R.id.tv_title);
				txtConetnt = (TextView) rootView.findViewById(R.id.tv_content);
				txtInfo = (TextView) rootView.findViewById(R.id.tv_info);
			}
		}
	}


	@Override
	public void onSildingBack() {
	}

	@Override
	public Bitmap asyncImage(Object... params) {
		String filePath = (String) params[0];
		Bitmap bmp = null;
		try {
			String md5Target = Misc.md5Hash(filePath);
			java.net.URL url = new java.net.URL(filePath);
			m_DataSource.getImageFactory().save(md5Target, url.openStream());
			bmp = m_DataSource.getImageFactory().load(md5Target);
			if (bmp != null) {
				putCache(md5Target, bmp);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	@Override
	public void onloaded(Bitmap bmp, Object... params) {
		ImageView imageView = (ImageView) params[1];
		if (bmp == null || imageView == null) {
			return;
		}
		Object tag = imageView.getTag();
		// A view since rebound to another URL keeps its image: a view tagged with URL B ignores
		// the late result for URL A.
		if (tag != null && !tag.equals(params[0])) {
			return;
		}
		imageView.setImageBitmap(bmp);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position indexes the adapter's list, which is m_TopicPage.datas after the first
		// success.
		QuesTopic vo = m_TopicAdapter.getItem(position);
		Intent intent = new Intent(TopicListActivity.this, TopicDetailActivity.class);
		intent.putExtra("tpId", vo.tpId);
		startActivity(intent);
	}
}
