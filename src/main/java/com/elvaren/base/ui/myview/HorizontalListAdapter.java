/*
 * Adapter for a horizontal list that always reports five rows and uses the position as both item
 * and id. Each row is inflated from the horizontallistview_item layout and given a fixed
 * placeholder title.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.fanggo.R;

public class HorizontalListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ViewHolder vh = new ViewHolder();

	public HorizontalListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.horizontallistview_item,
					null);
			// New rows get a holder that caches the image and title views; recycled rows take
			// theirs from the tag, which is set again below.
			vh = new ViewHolder();
			vh.image = (ImageView) convertView.findViewById(R.id.img_pd);
			vh.title = (TextView) convertView.findViewById(R.id.txt_pd);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		convertView.setTag(vh);
		// 占位文本
		vh.title.setText("XXXXXX");
		return convertView;
	}

	// ViewHolder 用于缓存控件
	private static class ViewHolder {
		private ImageView image;
		private TextView title;
	}
}
