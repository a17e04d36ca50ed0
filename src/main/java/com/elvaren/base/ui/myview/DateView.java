/*
 * Wheel-style date picker built from three ListViews for years, months and days. Their adapters
 * report Integer.MAX_VALUE rows and repeat their string data by modulo, so each list scrolls
 * endlessly. A shared Calendar holds the chosen date. setDestPoi turns each adapter's curValue
 * into a position near the middle, and seletedItem scrolls there, enlarges that row and writes the
 * value back into the Calendar; year and month changes clamp the day and rebuild the day list.
 * Once the shade is measured, onPreDraw finds the centre offset and re-places all lists, while
 * scroll-idle and taps snap rows to the centre.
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

public class DateView extends LinearLayout implements View.OnClickListener,
		 ViewTreeObserver.OnPreDrawListener,AdapterView.OnItemClickListener{
	private LayoutInflater m_Inflater;
	// 年月日 列表
	private ListView m_LvYear, m_LvMonth, m_LvDate;
	private NumberAdapter m_YearAdapter, m_MonthAdapter, m_DateAdapter;
	private Button m_BtnEneter,m_BtnCancel;
	private TextView m_TvTitle;
	private View m_VShade,m_VTitle;// 阴影部分
	private Calendar m_Cl;
	private OnTimeSetListener m_TimesetListener;
	private OnDateViewCloseListener m_CloseListener;
	// 中间用于放大的view
	private View m_VCenterBar;
	// 中间view的上边距
	private int m_CenterBar = 0,m_ItemHeight = 0;
	// item占用的数量，用来确定滚动到中间位置的第一个可见item
	private int m_ContainItemSize;

	// 最小值
	private final int MINYEAR = 1900;// 以下时间段既2100以内
	// 最大值
	private final int MAXYEAR = MINYEAR + 200;// 以下时间段既2100以内
	// 放置是否已经衡量过
	private boolean m_HasMeasured;
	private DisplayMetrics m_MC;
	
	private boolean m_HideTitle;
	private String m_Title,m_EnterText,m_CloseText;
	/**
	 * Default item height is 45dp here, against 40dp from XML when the item-height attribute is
	 * missing; no title, button texts or hide flag are read.
	 */
	public DateView(Context context){
		super(context);
		m_MC = context.getResources().getDisplayMetrics();
		m_ItemHeight = PageHelp.dip2px(m_MC, 45);
		
		init(context);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_MC = context.getResources().getDisplayMetrics();
		
		// 按索引读取 timer 属性：是否隐藏标题、标题、条目高度、确定文字、关闭文字
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.timer);
		m_HideTitle = ta.getBoolean(0, false);
		m_Title = ta.getString(1);
		m_ItemHeight = ta.getDimensionPixelSize(2, PageHelp.dip2px(m_MC, 40));
		m_EnterText = ta.getString(3);
		m_CloseText = ta.getString(4);
		// The values are already copied into fields, so init can read them after the TypedArray
		// goes back to the framework.
		ta.recycle();

		init(context);
	}

	private void init(Context context) {
		// 获取
		m_Cl = Calendar.getInstance();
		m_Inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed, so the layout root is added to this LinearLayout with default
		// params.
		addView(m_Inflater.inflate(R.layout.dateview, null));

		// 中间放大的控件
		m_VCenterBar = findViewById(R.id.v_centerbar);
		// 设置放大控件的高度为条目高度
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, m_ItemHeight);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// The centre bar is given exactly one item's height so it frames a single row.
		m_VCenterBar.setLayoutParams(lp);

		// 阴影部分
		m_VShade = findViewById(R.id.v_shade);
		// 监听阴影布局绘制完成，为下次绘制阴影及放大做准备
		m_VShade.getViewTreeObserver().addOnPreDrawListener(this);
		m_VTitle = findViewById(R.id.v_title);
		m_TvTitle = (TextView) findViewById(R.id.tv_title);
		if(m_HideTitle)setTitleVisibleState(View.GONE);
		if(!Misc.isEmpty(m_Title)){
			setTitle(m_Title);
		}
		
		m_BtnCancel = (Button)findViewById(R.id.btn_cancel);
		if(!Misc.isEmpty(m_CloseText)){
			setCloseButtonText(m_CloseText);
		}
		m_BtnCancel.setOnClickListener(this);
		
		m_BtnEneter = (Button)findViewById(R.id.btn_enter);
		if(!Misc.isEmpty(m_EnterText)){
			setEnterButtonText(m_EnterText);
		}
		m_BtnEneter.setOnClickListener(this);
		
		m_LvYear = (ListView) findViewById(R.id.lv_year);
		m_LvYear.setScrollbarFadingEnabled(true);

		m_LvMonth = (ListView) findViewById(R.id.lv_month);
		m_LvMonth.setScrollbarFadingEnabled(true);
		
		m_LvDate = (ListView) findViewById(R.id.lv_date);
		m_LvDate.setScrollbarFadingEnabled(true);

		// 设置年月日的adapter
		m_YearAdapter = new NumberAdapter();
		m_MonthAdapter = new NumberAdapter();
		m_DateAdapter = new NumberAdapter();

		m_LvYear.setAdapter(m_YearAdapter);
		m_LvMonth.setAdapter(m_MonthAdapter);
		m_LvDate.setAdapter(m_DateAdapter);

		// 监听滚动调整
		m_LvYear.setOnScrollListener(m_Scroll);
		m_LvMonth.setOnScrollListener(m_Scroll);
		m_LvDate.setOnScrollListener(m_Scroll);
		
		m_LvYear.setOnItemClickListener(this);
		m_LvMonth.setOnItemClickListener(this);
		m_LvDate.setOnItemClickListener(this);
		
		// The lists are filled while m_CenterBar is still 0; onPreDraw positions them again once
		// sizes are known.
		setDefaultData();

	}
	
	private void setDefaultData() {
		// Adapters start with an empty array, so the first run fills all three: years 1900 to 2100
		// (201 entries), months 01 to 12, and days up to the current month's length.
		if (m_YearAdapter.data.length == 0)
			setYearData(MINYEAR, MAXYEAR);
		if (m_MonthAdapter.data.length == 0)
			setMonthData(1, 12);
		if (m_DateAdapter.data.length == 0)
			setDateData(1, m_Cl.getActualMaximum(Calendar.DATE),-1);
	}
	
	/**
	 * Returns the live Calendar, which the picker keeps changing as lists settle.
	 */
	public Calendar getCalendar(){
		return m_Cl;
	}
	
	/**
	 * 根据Calendar 设定值
	 * @param cl
	 */
	public void setCalendar(Calendar cl){
		// A null Calendar is ignored. The year and month strings already loaded are reused with
		// their index recomputed from the new Calendar, and the day list is rebuilt for its month.
		if(cl!=null){
			m_Cl = cl;
			setYearData(m_YearAdapter.data);
			setMonthData(m_MonthAdapter.data);
			setDateData(1, m_Cl.getActualMaximum(Calendar.DATE), -1);
		}
	}
	
	public void setTitle(String v){
		this.m_TvTitle.setText(v);
	}
	public void setTitle(Date time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy\ufffd?MM???dd???");
		setTitle(sdf.format(time));
	}

	public void setYearData(String[] year) {
		// Data is set first because the index below is computed from the first entry; with years
		// from 1900 and a Calendar in 2024, curValue is 124.
		m_YearAdapter.setData(year);
		// curValue is the index of m_Cl's year in the data, counted from its first year.
		m_YearAdapter.curValue = m_Cl.get(Calendar.YEAR) - m_YearAdapter.getItem(0);

		setDestPoi(m_LvYear);
	}
	
	
	public void setYearData(int minYear, int maxYear) {
		setYearData(getArrayData(minYear, maxYear));
	}

	public void setMonthData(String[] month) {
		// Calendar months are 0-based, so with data starting at "01" the index equals
		// Calendar.MONTH: March gives 2, pointing at "03".
		m_MonthAdapter.curValue = m_Cl.get(Calendar.MONTH);
		m_MonthAdapter.setData(month);

		setDestPoi(m_LvMonth);
	}

	public void setMonthData(int minMonth, int maxMonth) {
		setMonthData(getArrayData(minMonth, maxMonth));
	}

	public void setDateData(String[] date,int day) {
		// A day of -1 takes the Calendar's own day; any other value is already a 0-based index, as
		// seletedItem passes date-1.
		if(-1==day) m_DateAdapter.curValue = m_Cl.get(Calendar.DATE) - 1;
		else m_DateAdapter.curValue = day;
		
		m_DateAdapter.setData(date);

		setDestPoi(m_LvDate);
	}

	public void setDateData(int minDate, int maxDate,int day) {
		setDateData(getArrayData(minDate, maxDate),day);
	}
	
	public void setTitleVisibleState(int state){
		m_VTitle.setVisibility(state);
	}

	public void setOnDateSetListener(OnTimeSetListener listener) {
		m_TimesetListener = listener;
	}
	public void setOnCloseListener(OnDateViewCloseListener listener) {
		m_CloseListener = listener;
	}
	/**
	 * 设置listview要选中的poi
	 * 
	 * @param lvs
	 */
	private void setDestPoi(ListView... lvs) {
		for (ListView lv:lvs) {
			NumberAdapter adapter = (NumberAdapter) lv.getAdapter();
			// 中间大view最适显示位置的算法
			int total = lv.getAdapter().getCount();// 获取总数
			int len = adapter.data.length;// 获取每次加载的总数
			int midPo = total / 2; // 获取滚动到中间时要显示第一个位置
			// 处理设定数据-1超出每次加载长度时的处理
			int subtmp = (midPo - 1) % len;
			int sub = subtmp == 0 ? 0 : subtmp;

			// Integer.MAX_VALUE / 2 - 1 equals midPo - 1, and subtracting its remainder mod len
			// leaves a multiple of len, so dest % len equals curValue. For 12 months, midPo is
			// 1073741823, sub is 1073741822 % 12 = 2, the base is 1073741820, and curValue 2 gives
			// dest 1073741822, which reads "03".
			int dest = Integer.MAX_VALUE / 2 - 1 - sub + adapter.curValue;

			// 设置
			seletedItem(lv, dest);
			adapter.temItem = adapter.seldItem = dest;
		}
	}

	private void seletedItem(ListView lv,int dest) {
		NumberAdapter adapter = (NumberAdapter) lv.getAdapter();
		// 如果传入的值<0，则不重新设定值
		adapter.temItem = adapter.seldItem = dest < 0 ? adapter.seldItem : dest;
		// 刷新选中项的显示
		adapter.notifyDataSetChanged();
		// Places the row m_CenterBar pixels below the list top, which lines it up with the centre
		// bar once onPreDraw has measured.
		lv.setSelectionFromTop(dest, m_CenterBar);
		
		// 按所在列表设定年、月或日
		if(lv==m_LvYear){
			// The day is saved before the year changes so it can be kept where valid: Feb 29, 2024
			// moved to 2023 finds a maximum of 28, so day index 27 is selected.
			int date = m_Cl.get(Calendar.DATE);
			m_Cl.set(Calendar.YEAR, adapter.getItem(dest));
			//重设为1号，不然会出现2013.03.31 设定为02系统会自动重设为03.03
			m_Cl.set(Calendar.DATE, 1);
			
			int adate = m_Cl.getActualMaximum(Calendar.DATE);
			date = date>adate?adate:date;
			// Rebuilding the day list calls back into seletedItem for the day column, which writes
			// the clamped day into m_Cl.
			setDateData(1, m_Cl.getActualMaximum(Calendar.DATE),date-1);
			
		}else if(lv==m_LvMonth){
			int date = m_Cl.get(Calendar.DATE);
			// Month rows hold 1 to 12, so subtracting 1 gives the 0-based Calendar month.
			int month = adapter.getItem(dest) - 1;
			// 在一个月中的最大日和当前日比较，选择较小值
			//可能出现从 10月31号切换到二月
			//重设为1号，不然会出现2013.03.31 设定为02系统会自动重设为03.03
			m_Cl.set(Calendar.DATE, 1);
			m_Cl.set(Calendar.MONTH, month);
			// With the month set, the maximum is that month's length: Oct 31 switched to February
			// in a non-leap year clamps to 28, index 27.
			int adate = m_Cl.getActualMaximum(Calendar.DATE);
			date = date>adate?adate:date;
			setDateData(1, m_Cl.getActualMaximum(Calendar.DATE),date-1);
		}else{
			// Day rows hold 1-based day numbers, written directly; no other column changes.
			m_Cl.set(Calendar.DATE, adapter.getItem(dest));
		}
	}

	/**
	 * The second argument is the inclusive upper bound: (1, 12) gives 12 entries "01" to "12".
	 * Values under 10 get a leading zero, which getItem's integer parse drops again.
	 */
	private String[] getArrayData(int min, int len) {
		String[] a = new String[len - min + 1];
		for (int i = 0; i < a.length; i++) {
			int it = i + min;
			a[i] = it < 10 ? "0" +it : Misc.toString(it);
		}

		return a;
	}

	@Override
	public void onClick(View v) {
		if(m_BtnEneter == v){
			if(m_TimesetListener!=null){
				// temItem is the index last settled by seletedItem or setDestPoi. The month goes
				// back to 0-based, so listeners get a Calendar-style month with a 1-based day.
				int year = m_YearAdapter.getItem(m_YearAdapter.temItem);
	              int month = m_MonthAdapter.getItem(m_MonthAdapter.temItem) - 1;
	              int date = m_DateAdapter.getItem(m_DateAdapter.temItem);
	              m_TimesetListener.onDateSet(year , month, date);
			}
		}else if(m_BtnCancel == v){
			if(m_CloseListener!=null){
				m_CloseListener.onClose();
			}
		}
	}

	public void setCloseButtonText(String text){
		m_BtnCancel.setText(text);
	}

	public void setEnterButtonText(String text){
		m_BtnEneter.setText(text);
	}
	/**
	 * Runs on every pre-draw but only measures once. For a 225px shade and 45px items, m_CenterBar
	 * is 90 and m_ContainItemSize is 5 / 2 = 2.
	 */
	@Override
	public boolean onPreDraw() {
		// Only the first pass measures; later frames just return true so drawing continues.
		if (!m_HasMeasured) {
			// 底部阴影高度
			final int MH = m_VShade.getMeasuredHeight();
			// 中间控件上边距
			m_CenterBar = (int) Math.round((MH - m_ItemHeight+0.0) / 2);
			// 可见区域内条目数的一半
			m_ContainItemSize = (MH / m_ItemHeight) / 2;
			// Set before re-placing the lists, so later pre-draws, including those the
			// re-placement causes, skip this block.
			m_HasMeasured = true;
			
			// With m_CenterBar known, all three lists scroll again so their selected rows sit
			// under the centre bar.
			setDestPoi(m_LvYear,m_LvMonth,m_LvDate);
		}
		
		return true;
	}

	private class NumberAdapter extends BaseAdapter {
		/**
		 * getItem and getView use data.length as a modulus, so at least one entry is needed;
		 * setDefaultData supplies it in init.
		 */
		private String[] data = new String[0];
		private int curValue;
		// 记录之前选中的条目
		private int temItem;
		// 记录选中的条目
		private int seldItem;

		public void setData(String[] data) {
			// Null or empty arrays are ignored, and the previous data stays.
			if(null!=data && data.length>0){
				this.data = data;
				notifyDataSetChanged();
			}
		}
		
		public Integer getItem(int position) {
			// The position wraps by modulo onto the strings, which are parsed back to int with 0
			// as the fallback.
			return Misc.toInt(data[position%data.length] , 0);
		}

		public long getItemId(int position) {
			return position;
		}

		// 返回最大值，数据循环显示
		public int getCount() {
			// A huge count with modulo mapping makes each list look endless in both directions
			// once it is placed near the middle.
			return Integer.MAX_VALUE;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if(convertView == null){
				convertView =  m_Inflater.inflate(R.layout.timerview_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, m_ItemHeight));
				tv = (TextView) convertView;
				// The inflated root is itself the TextView and is kept as its own tag for reuse.
				convertView.setTag(tv);
			}else tv = (TextView)convertView.getTag();
			// Only the row at seldItem is drawn larger, so notifyDataSetChanged after a selection
			// moves the highlight.
			tv.setTextSize(position == seldItem ? 20:16);
			tv.setText(data[position%data.length]);
			
			return convertView;
		}
	}
	
	public interface OnTimeSetListener{
		public void onDateSet(int year, int month, int date);
	}
	public interface OnDateViewCloseListener {
        void onClose();
    }

	private AbsListView.OnScrollListener m_Scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// 滚动停止后选中处于中间位置的条目
				int target = 0;
				int currentFirstItem = view.getFirstVisiblePosition();
				// m_ContainItemSize is half the rows the shade shows, so the first visible row
				// plus that is the row at the centre bar; seletedItem then snaps it exactly into
				// place.
				int targetSelectedItem = currentFirstItem + m_ContainItemSize;
				target = targetSelectedItem;

				seletedItem((ListView)view, target);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView pl = (ListView)parent;
		NumberAdapter pa = (NumberAdapter)pl.getAdapter();
		// A tap moves the selection only one row toward the tapped row, however far away it is;
		// tapping the selected row does nothing.
		int dis = position - pa.seldItem;
		if(dis < 0){
			//-1
			seletedItem(pl,pa.seldItem -1);
		}else if(dis >0){
			//+1
			seletedItem(pl,pa.seldItem + 1);
		}
	}
}
