/*
 * Shows a scrolling hour and minute picker built from two looping ListViews, with a title bar and
 * enter and cancel buttons. Each list uses a NumberAdapter whose huge count and modulo indexing
 * make the zero-padded labels repeat. Both lists start near the middle of that range, at a
 * position that shows the first label. The first pre-draw measures the shade, computes the pixel
 * offset and row count that put a row under the center bar, then jumps to the current hour and
 * minute. Scroll stops, row clicks and the setters all select through seletedItem, and the enter
 * button reports the stored hour and minute.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.fanggo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 *
 * 时间控件
 */
public class TimeView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener {
	
	private OnTimeSetListener 		m_TimesetListener;
	private OnTimeViewCloseListener	m_CloseListener;
	
	private View					m_VShade,m_VTitle,m_VCenterBar;
	private Button					m_BtnCancel,m_BtnEneter;
	private ListView		 		m_LvHour,m_LvMin;
	private NumberAdapter			m_MinAdapter,m_HourAdapter;
	private LayoutInflater			m_Inflater;
	
	private TextView				m_TvTitle;
	
	private DisplayMetrics	m_MC;
	private Calendar 		m_Calendar;
	/**
	 * m_CenterBar is the pixel offset from the list top that places a row under the center bar,
	 * and m_ContainItemSize is how many whole rows fit above that row; both stay 0 until onPreDraw
	 * runs.
	 */
	private int				m_CenterBar = 0,
				   			m_ItemHeight = 0,
				   			m_ContainItemSize;
	
	private boolean 		m_HideTitle,hasMeasured;
	private String			m_Title,m_EnterText,m_CloseText;
	
	private AbsListView.OnScrollListener m_Scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// Once scrolling stops, the row m_ContainItemSize below the first visible one is the
			// one under the bar; e.g. first visible 100 with 2 rows above gives 102, which is then
			// snapped into place and selected.
			if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
				int firstPo = view.getFirstVisiblePosition() +  m_ContainItemSize;
				seletedItem(view, firstPo);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	
	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_MC = context.getResources().getDisplayMetrics();
		
		// Attribute indices 0 to 4 give hide-title, title, item height (40dp by default), enter
		// text and close text; the item height has to be read before init sizes the bar and rows.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.timer);
		m_HideTitle = ta.getBoolean(0, false);
		m_Title = ta.getString(1);
		m_ItemHeight = ta.getDimensionPixelSize(2, PageHelp.dip2px(m_MC, 40));
		m_EnterText = ta.getString(3);
		m_CloseText = ta.getString(4);
		ta.recycle();
		
		init(context);
	}
	
	public TimeView(Context context) {
		super(context);
		m_MC = context.getResources().getDisplayMetrics();
		// Without XML attributes the rows are 45dp tall and the title and button texts keep the
		// layout's values.
		m_ItemHeight = PageHelp.dip2px(m_MC, 45);
		init(context);
	}
	
	private void init(Context context) {
		m_Calendar = Calendar.getInstance();
		// The inflater has to be set before the adapters are used, because getView inflates rows
		// with it.
		m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(m_Inflater.inflate(R.layout.timerview, null));
		
		//center hover bar
		m_VCenterBar = findViewById(R.id.v_centerbar);
		// The bar is exactly one row tall and vertically centered, so it frames the selected row.
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, m_ItemHeight);
		l.gravity = Gravity.CENTER_VERTICAL;
		m_VCenterBar.setLayoutParams(l);
		
		//shade
		m_VShade = findViewById(R.id.v_shade);
		// The shade's height is only known once it is about to draw, so the offsets are computed
		// in onPreDraw.
		m_VShade.getViewTreeObserver().addOnPreDrawListener(this);
		
		//title bar
		m_VTitle = findViewById(R.id.v_title);
		m_TvTitle = (TextView) findViewById(R.id.tv_title);
		if ( m_HideTitle ) {
			setTitleVisibleState(GONE);
		}
		if ( !Misc.isEmpty(m_Title) ) {
			setTitle(m_Title);
		}
		
		//close button
		m_BtnCancel = (Button) findViewById(R.id.btn_cancel);
		if ( !Misc.isEmpty(m_CloseText) ) {
			setCloseButtonText(m_CloseText);
		}
		m_BtnCancel.setOnClickListener(this);
		
		//enter button
		m_BtnEneter = (Button) findViewById(R.id.btn_enter);
		if ( !Misc.isEmpty(m_EnterText) ) {
			setEnterButtonText(m_EnterText);
		}
		m_BtnEneter.setOnClickListener(this);
		
		//hour
		m_LvHour = (ListView) findViewById(R.id.lv_hour);
		m_LvHour.setScrollbarFadingEnabled(true);
		
		//min
		m_LvMin = (ListView) findViewById(R.id.lv_min);
		m_LvMin.setScrollbarFadingEnabled(true);
		
		m_HourAdapter = new NumberAdapter();
		m_MinAdapter = new NumberAdapter();
		
		m_LvMin.setAdapter(m_MinAdapter);
		m_LvHour.setAdapter(m_HourAdapter);
		
		m_LvHour.setOnScrollListener(m_Scroll);
		m_LvMin.setOnScrollListener(m_Scroll);
		
		m_LvHour.setOnItemClickListener(this);
		m_LvMin.setOnItemClickListener(this);
		
		// Filling both adapters here gives them nonempty data, which the modulo in getItem and
		// getView relies on.
		setDefaultData();
	}
	
	private void setDefaultData() {
		setHourData(getArrayData(0, 23));
		setMinData(getArrayData(0, 59));
	}
	
	/**
	 * set default hour item 
	 * @param Hour 0 to 23
	 */
	public void setHour(int Hour) {
		int size = m_HourAdapter.data.length;
		// Only a full 24-entry hour list is positioned; after a custom range the call does
		// nothing. Because the middle position shows "00", adding the hour lands on its label,
		// e.g. 7 gives "07".
		if ( size == 24 ) {
			int poi = getMiddlePoi(m_LvHour,size) + Hour;
			seletedItem(m_LvHour, poi);
		}
	}
	
	/**
	 * set default minute item
	 * @param min 0 to 59
	 */
	public void setMinute(int min) { 
		int size = m_MinAdapter.data.length;
		// Likewise, minutes are positioned only when all 60 entries are present.
		if ( size == 60 ) {
			int poi = getMiddlePoi(m_LvMin,size) + min;
			seletedItem(m_LvMin, poi);
		}
	}
	
	public void setTitle(String title) {
		m_TvTitle.setText(title);
	}
	
	public void setTitle(Date date) {
		String d = new SimpleDateFormat("yyyy\ufffd?MM???dd???").format(date);
		setTitle(d);
	}
	
	public void setHourData(String[] array) {
		m_HourAdapter.setData(array);
		// Resetting to the middle position makes the new data start at its first label.
		m_HourAdapter.seletedItem = m_HourAdapter.temItem = getMiddlePoi(m_LvHour,m_HourAdapter.data.length);
	}
	
	public void setHourData(int from,int to) {
		setHourData(getArrayData(from, to));
	}
	
	public void setTitleVisibleState(int gone) {
		m_VTitle.setVisibility(gone);
	}
	
	public void setMinData(String[] array) {
		m_MinAdapter.setData(array);
		m_MinAdapter.seletedItem = m_MinAdapter.temItem = getMiddlePoi(m_LvMin,m_MinAdapter.data.length);
	}
	
	public void setMinData(int from,int to) {
		setMinData(getArrayData(from, to));
	}
	
	public void setOnTimeSetListener(OnTimeSetListener listener) {
		this.m_TimesetListener = listener;
	}
	
	public void setOnCloseListener(OnTimeViewCloseListener listener) {
		this.m_CloseListener = listener;
	}
	
	private int getMiddlePoi(ListView lv,int size) {
		// With getCount at Integer.MAX_VALUE the middle index is 1073741822; subtracting its
		// remainder by size gives a multiple of size, so that row shows data[0]. For 24 hours the
		// remainder is 14, giving 1073741808; for 60 minutes it is 2, giving 1073741820. The list
		// is also scrolled there.
		int po = (lv.getAdapter().getCount()/2 - 1) % size;
		int poi = 1073741822 - (po == 0 ? 0 : po);
		seletedItem(lv, poi);
		return poi;
	}
	
	private void seletedItem(View v,int position) {
		boolean h = v == m_LvHour ? true : false; 
        ListView lv = h ? m_LvHour : m_LvMin;
        NumberAdapter a = h ? m_HourAdapter : m_MinAdapter;
        // A negative position leaves the stored selection unchanged; temItem always follows it,
        // and the refresh redraws the enlarged label.
        a.seletedItem = position > -1 ? position : a.seletedItem;
        a.temItem = a.seletedItem;
        a.notifyDataSetChanged();
        // Offsetting by m_CenterBar puts the selected row under the center bar.
        lv.setSelectionFromTop(position, m_CenterBar);
	}
	
	private String[] getArrayData(int from,int to) {
		String[] data = new String[to - from + 1];
		for ( int i = 0; i < data.length; i++ ) {
			int v = from + i;
			// Values below 10 get a leading zero, so 0 to 23 yields "00" to "23".
			String s = v < 10 ? "0" + v : Misc.toString(v);
			data[i] = s;
		}
		return data;
	}

	/**
	 * enter / close
	 */
	public void onClick(View v) {
		
		if ( m_BtnEneter == v  && m_TimesetListener != null ) {
			// temItem is a raw list position; getItem wraps it by the data length and parses the
			// label, falling back to 0.
			int h = m_HourAdapter.getItem(m_HourAdapter.temItem);
	        int m = m_MinAdapter.getItem(m_MinAdapter.temItem);
	        m_TimesetListener.onTimeSet(h, m);
		}
		
		else if ( m_BtnCancel == v ) {
			if ( m_CloseListener != null ) m_CloseListener.onClose();
		}
	}
	
	public void setCloseButtonText(String txt) {
		m_BtnCancel.setText(txt);
	}
	
	public void setEnterButtonText(String txt) {
		m_BtnEneter.setText(txt);
	}
	
	private class NumberAdapter extends BaseAdapter {
		/** selected item */
		private int	seletedItem;
		/** temporarily store position selected */
		private int temItem;
		private String data[] = new String[0];
		
		public void setData(String[] ns) {
			// Null or empty arrays are ignored and the previous data is kept.
			if ( ns != null && ns.length > 0 ) {
				data = ns;
			}
		}
		
		public Integer getItem(int position) {
			return Misc.toInt(data[position % data.length],0);			
		}
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows are recycled; each new row gets the fixed item height so row counts and pixel
		 * offsets agree.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.timerview_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 
						m_ItemHeight));
				tv = (TextView) convertView;
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			
			boolean s = position == seletedItem;
			// The selected row is drawn at size 20, all others at 16.
			tv.setTextSize(s ? 20 : 16);
			tv.setText(data[position % data.length]);
			
			return convertView;
		}

		public int getCount() {
			// The near-endless count lets the list scroll as a loop; positions are wrapped by the
			// modulo in getItem and getView.
			return Integer.MAX_VALUE;
		}
	}

	public boolean onPreDraw() {
		// The work runs once and later calls just return true so drawing goes on. Example: a 200px
		// shade with 40px rows gives an 80px offset and 2 rows above the center.
		if ( !hasMeasured ) {
			int shadeH = m_VShade.getMeasuredHeight();
			m_CenterBar = (int) Math.round((shadeH - m_ItemHeight) / 2d);
			// Integer division throughout. For example, 200 / 40 = 5, then 5 / 2 = 2.
			m_ContainItemSize = (shadeH / m_ItemHeight) / 2;
			
			hasMeasured = true;
			
			// Both lists are recentered now that the offset is known, then moved to the current
			// time.
			m_MinAdapter.seletedItem = m_MinAdapter.temItem = getMiddlePoi(m_LvMin,m_MinAdapter.data.length);
			m_HourAdapter.seletedItem = m_HourAdapter.temItem = getMiddlePoi(m_LvHour,m_HourAdapter.data.length);
			setHour(m_Calendar.get(Calendar.HOUR_OF_DAY));
			setMinute(m_Calendar.get(Calendar.MINUTE));
		}
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView lv = (ListView) parent;
		NumberAdapter a = (NumberAdapter) lv.getAdapter();
		// A click anywhere above or below the selection moves it only one step that way; clicking
		// the selected row does nothing.
		int offset = position - a.seletedItem;
		//clicked above the selection: move up one
		if ( offset < 0 ) {
			seletedItem(lv, a.seletedItem - 1);
		}
		//clicked below the selection: move down one
		else if ( offset > 0 ) {
			seletedItem(lv, a.seletedItem + 1);
		}
	}

	public interface OnTimeSetListener {
		
		/**
		 * callback the option value, using similar to TimePicker 
		 * @param h value
		 * @param min value
		 */
		void onTimeSet(int h,int min);
	}
	
	public interface OnTimeViewCloseListener {
		
		/**
		 * callback the event of clicking close button
		 */
		void onClose();
	}

}
