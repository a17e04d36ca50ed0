/*
 * Shows a fixed list of common questions. initData hands the list from
 * ElvaRenApi.initWalletQuesTips to TipsAdapter, which puts each entry's title and content into a
 * row. Row views are recycled, with a TipsHolder kept as each view's tag.
 */
package com.elvaren.fanggo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.QuesTips;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题
 *
 */
public class WalletQuesTipsActivity extends FragmentBaseActivity {


	/**
	 * Lists frequently asked questions. The list comes from ElvaRenApi.initWalletQuesTips, with no
	 * background loading.
	 */
	MyListView m_TipsListView;

	TipsAdapter m_TipsAdapter;

	private LayoutInflater m_Inflater;
	List<QuesTips> m_TopicPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.page_wallet_tips);
		
		// Runs first so m_TipsListView exists when initData sets its adapter.
		initPageWidget();
		initHead();
		initData();
	}

   /**
	* 初始化头部
	*/
    protected void initHead() {
    	initHeader("常见问题", true);
    }

   /**
	* 初始化控件
	 */
	private void initPageWidget() {
		m_Inflater = getLayoutInflater();
		m_Inflater = getLayoutInflater();

		m_TipsListView = (MyListView) findViewById(R.id.list_tips);
	}

	private void initData() {
		m_TipsAdapter = new TipsAdapter();
		m_TipsListView.setAdapter(m_TipsAdapter);
		// Replaces the empty list that the adapter constructor creates, so the first layout pass
		// may briefly see zero rows.
		m_TipsAdapter.setData(ElvaRenApi.initWalletQuesTips());
	}

	class TipsAdapter extends BaseAdapter {
		
    	List<QuesTips> list;
    	
    	LayoutInflater inflater;
    	
    	public TipsAdapter() {
			super();
			inflater = getLayoutInflater();
			list = new ArrayList<QuesTips>();
		}
    	
    	public void setData(List<QuesTips> lst) {
			// Keeps the given list reference and calls notifyDataSetChanged so the list view
			// redraws with it.
			list = lst;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public QuesTips getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int posiston, View convertView, ViewGroup arg2) {
			QuesTips vo = list.get(posiston);
			
			TipsHolder holder;
			// A new row creates a holder that looks up both text views once; a recycled row brings
			// its holder in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ques_tip, null);
				holder = new TipsHolder(convertView);
			}
			else {
				holder = (TipsHolder) convertView.getTag();
			}
			// Re-tagging a recycled view stores the same holder it already had.
			convertView.setTag(holder);
			holder.txtTitle.setText(vo.title);
			holder.txtConetnt.setText(vo.content);

			return convertView;
		}
		
		public class TipsHolder {
			TextView txtTitle;
			TextView txtConetnt;

			TipsHolder(View rootView) {
				txtTitle = (TextView) rootView.findViewById(R.id.tv_title);
				txtConetnt = (TextView) rootView.findViewById(R.id.tv_content);
			}
		}
	}
}
