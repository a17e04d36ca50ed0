/*
 * Shows a month-by-month calendar as a horizontally paged, square grid of 6 rows by 7 days, one
 * page per month from 1900 through 2099, with an optional month-picker overlay and a one-time hint
 * overlay. show() builds a ViewPager whose adapter creates one CalendarPagerFragment per month
 * index (years since 1900 times 12 plus the zero-based month). Each fragment writes its year and
 * month into the view's shared m_CalendarYear, m_CalendarMonth and m_Calendarday fields, then
 * calls drawFrame, which builds the layout and calls setCalendarDate to fill the cells. The shared
 * fields therefore describe whichever page was drawn last, and resetCalendarDate restores them
 * from a page's tag before any redraw. Date marks added through addMarks are kept in a map keyed
 * by "yyyy-MM-dd" strings and painted over the default cell style on each redraw.
 */
package com.elvaren.base.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarView extends FrameLayout implements View.OnClickListener{

	/**
	 * The month-title green is reused as the weekday-row text colour and the month-picker text
	 * colour, and white is reused as the weekday-row background.
	 */
	private final int COLOR_BG_MONTH_TITLE = Color.parseColor("#48bb88");
	private final int COLOR_TX_MONTH_TITLE = Color.parseColor("#ffffff");
	private final int COLOR_BG_WEEK_TITLE = COLOR_TX_MONTH_TITLE;
	private final int COLOR_TX_WEEK_TITLE = COLOR_BG_MONTH_TITLE;
	private final int COLOR_TX_THIS_MONTH_DAY = Color.parseColor("#ff564b4b");

	private final int COLOR_TX_EVERYMONTH = Color.parseColor("#FA6648");
	/**
	 * Grey used for days that belong to the previous or next month and for their month-start
	 * labels.
	 */
	public final static int COLOR_TX_OTHER_MONTH_DAY = 0xFFCCCCCC;
	private final int ROWS_TOTAL = 6;
	private final int COLS_TOTAL = 7;
	private final String MONTH_FIRST = "01";

	/**
	 * Screen width in pixels, used as the height of the pager, the pages, the month overlay and
	 * the hint overlay, so the calendar is drawn square. It is static, so every instance shares
	 * the value set by the last constructor.
	 */
	private static int m_ClientWidth;
	private static Context m_Context;
	private int m_CalendarMonth;

	private int m_CalendarYear;
	private Date m_Calendarday;
	private OnDateClickListener m_OnDateClickListener;
	private OnFilterDateListener m_OnFilterDateListener;
	/**
	 * Date strings of the 42 cells of the page drawn last, in the same "yyyy-MM-dd" form that
	 * format produces and m_Sf parses; each page draw overwrites it.
	 */
	private String[][] m_Dates = new String[ROWS_TOTAL][COLS_TOTAL];

	private String m_PreTitle = "";

	private Resources m_Res;
	private CalendarPagerAdapter m_CalendarPagerAdapter;
	private ViewPager m_ViewPager;
	private LinearLayout m_CurrentCalendar;
	private Drawable BG_DAY;
	private Drawable BG_DAYSP;
	private Drawable BG_TODAY;
	/**
	 * Seven weekday labels indexed by grid column. Column 0 matches Date.getDay() returning 0,
	 * which is how setCalendarDate places the first day of the month.
	 */
	private String m_Weekday[] = new String[] { "??\ufffd\ufffd??","??\ufffd\ufffd??",
	                                            "??\ufffd\ufffd??","??\ufffd\ufffd??",
	                                            "??\ufffd\ufffd??","??\ufffd\ufffd??","??\ufffd\ufffd??" };
	private FragmentManager m_Fm;

	private static final int YEAR_MIN = 1900;

	private static final int YEAR_MAX = 2100;

	/**
	 * Date marks keyed by format(date); a later addMarks call for the same day replaces the
	 * earlier one.
	 */
	private Map<String, MarkDateRes> m_DayBgColorMap = new HashMap<String, MarkDateRes>();

	/**
	 * Its pattern must match format's output so that cell tags can be parsed back into dates in
	 * the click and filter code.
	 */
	SimpleDateFormat m_Sf = new SimpleDateFormat("yyyy-MM-dd");
	private Date m_ShowDate;
	private boolean m_LoadMonthView;
	private FrameLayout m_MonthView;
	private LinearLayout m_VMonthes;
	private final String TODAYSTR = "\ufffd?\ufffd?";

	private View m_MonthTitle;
	/**
	 * False while a month-overlay or hint animation runs; the month-title and month-picker clicks
	 * are ignored until it becomes true again.
	 */
	private boolean m_AniEnd = true;

	private SharedPreferences m_Preferences;
	private FrameLayout m_VNotiveView;
	/**
	 * Loaded from default shared preferences in show(); while true, a hint overlay is drawn over
	 * the calendar.
	 */
	private boolean m_IsFirstUse = true;
	private String FLAG_CALENDAR_USER = "flag_calendar_user";


	/**
	 * Called by both constructors before anything else, because every layout step reads m_Res,
	 * m_ClientWidth and m_Context.
	 */
	private void initParams(Context context) {
		m_Res = getResources();
		m_ClientWidth = m_Res.getDisplayMetrics().widthPixels;
		m_Context = context;
	}

	public CalendarView(Context context) {
		super(context);

		initParams(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {

		super(context, attrs);

		initParams(context);
	}

	/**
	 * The overlay is made visible when the slide-in starts, not when it ends, so it is on screen
	 * for the whole animation. It needs drawMonth to have run, otherwise m_MonthView is null.
	 */
	public void showMonthView(){
		m_AniEnd = false;
		Animation anim = AnimationUtils.loadAnimation(m_Context, R.anim.slide_up_in);
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				m_MonthView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_AniEnd = true;
			}
		});

		// Clearing first stops any running show or hide animation, so only the new listener
		// finishes the transition.
		m_MonthView.clearAnimation();
		m_MonthView.startAnimation(anim);
	}

	public void toggleMonthView(){
		if(m_MonthView.getVisibility() == View.VISIBLE){
			hideMonthView();
		}else{
			showMonthView();
		}
	}

	/**
	 * Adds a half-transparent square overlay with centred white text. It is added after the pager
	 * and month view, so it is drawn on top of both and takes their touches until it is dismissed.
	 */
	private void drawNotice(){
		m_VNotiveView = new FrameLayout(m_Context);
		m_VNotiveView.setOnClickListener(this);
		m_VNotiveView.setLayoutParams(new LinearLayout.LayoutParams(m_ClientWidth, m_ClientWidth, 1));
		m_VNotiveView.setBackgroundColor(m_Res.getColor(R.color.black_halfalpha));
		addView(m_VNotiveView);
		TextView txNotice = new TextView(m_Context);
		txNotice.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		txNotice.setGravity(Gravity.CENTER);
		txNotice.setTextColor(Color.WHITE);
		txNotice.setTextSize(18);
		txNotice.setText("<<\t\ufffd???\ufffd\ufffd????\ufffd\ufffd????\ufffd\ufffd??\ufffd?\t>>");
		m_VNotiveView.addView(txNotice);
	}

	/**
	 * Unlike showMonthView, the overlay stays visible until the slide-out ends and is set to GONE
	 * only then, so the animation can be seen.
	 */
	public void hideMonthView() {
		m_AniEnd = false;
		Animation anim = AnimationUtils.loadAnimation(m_Context, R.anim.slide_down_out);
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_MonthView.setVisibility(View.GONE);
				m_AniEnd = true;
			}
		});
		m_MonthView.clearAnimation();
		m_MonthView.startAnimation(anim);
	}

	@Override
	public void onClick(View view) {
		// The same listener serves both the month-overlay title strip and the hint overlay; it
		// tells them apart by identity.
		if(m_MonthTitle == view){
			toggleMonthView();
		}else if(m_VNotiveView == view){
			hideNotice();
		}
	}

	/**
	 * Writes the flag with commit() before the animation starts, so the next show() call reads
	 * false and skips drawNotice.
	 */
	private void hideNotice() {
		m_IsFirstUse = false;
		m_Preferences.edit().putBoolean(FLAG_CALENDAR_USER, false).commit();
		m_AniEnd = false;
		Animation anim = AnimationUtils.loadAnimation(m_Context, R.anim.fade_out);
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_VNotiveView.setVisibility(View.GONE);
				m_AniEnd = true;
			}
		});
		m_VNotiveView.clearAnimation();
		m_VNotiveView.startAnimation(anim);
	}

	/**
	 * Builds the month-picker overlay: a 40dp title strip that toggles it, then 3 rows of 4 month
	 * cells and a 2px separator. It starts GONE and covers the pager because it is added after it.
	 */
	private void drawMonth(){
		m_MonthView = new FrameLayout(m_Context);
		m_MonthView.setVisibility(View.GONE);

		m_MonthView.setLayoutParams(new LinearLayout.LayoutParams(m_ClientWidth, m_ClientWidth, 1));
		addView(m_MonthView);

		LinearLayout calendaVL = new LinearLayout(m_Context);
		calendaVL.setOrientation(LinearLayout.VERTICAL);
		calendaVL.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		m_MonthView.addView(calendaVL);

		m_MonthTitle = new View(m_Context);
		m_MonthTitle.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, PageHelp.dip2px(m_Res.getDisplayMetrics(), 40), 0));
		calendaVL.addView(m_MonthTitle);
		m_MonthTitle.setOnClickListener(this);

		m_VMonthes = new LinearLayout(m_Context);
		m_VMonthes.setOrientation(LinearLayout.VERTICAL);
		m_VMonthes.setBackgroundColor(Color.WHITE);
		m_VMonthes.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		calendaVL.addView(m_VMonthes);

		// Zero-based month from java.util.Date, compared with each cell tag (month number minus 1)
		// to highlight the current month.
		int month = new Date().getMonth();
		// month grid: 3 rows of 4 months
		{
			int i = 1, j = 2, k = 3, z = 4;
			int []month1 = { i, j, k, z };

			i = 5;
			j = 6;
			k = 7;
			z = 8;
			int []month2 = { i, j, k, z };

			i = 9;
			j = 10;
			k = 11;
			z = 12;
			int []month3 = { i, j, k, z };

			int [][]months = {month1,month2,month3};

			for (int m = 0; m < 3; m++) {
				LinearLayout monthH = new LinearLayout(m_Context);
				monthH.setOrientation(LinearLayout.HORIZONTAL);
				monthH.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
				m_VMonthes.addView(monthH);
				for (int i2 = 0; i2 < 4; i2++) {
					TextView txMonth = new TextView(m_Context);
					txMonth.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
					txMonth.setGravity(Gravity.CENTER);
					String monthStr = Misc.toString(Integer.valueOf(months[m][i2]));
					txMonth.setBackgroundResource(R.drawable.style_bg_calendar_month);
					txMonth.setText(monthStr+"???");
					// The tag stores the zero-based month that the click handler below and
					// updateMonthMark read back.
					txMonth.setTag(Integer.valueOf(months[m][i2]-1));
					int color = COLOR_BG_MONTH_TITLE;
					if(month == months[m][i2]-1){
						color = Color.parseColor("#ea9f90");
						txMonth.setTextColor(color);
					}else {
						txMonth.setTextColor(COLOR_BG_MONTH_TITLE);
					}
					txMonth.setTextSize(16);
					monthH.addView(txMonth);
					txMonth.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Taps are ignored while the overlay is still animating.
							if(!m_AniEnd) return;
							hideMonthView();
							String tag = Misc.toString(v.getTag());
							int i = Misc.toInt(tag, 0);
							// Keeps the current year and replaces only the month. For example,
							// item 1490 is March 2024 (124 * 12 + 2); 1490 / 12 * 12 = 1488, and
							// tapping the seventh cell (tag 6) jumps to 1494, July 2024.
							i += m_ViewPager.getCurrentItem() / 12 * 12;
							m_ViewPager.setCurrentItem(i, false);
						}
					});
				}
			}
		}
		// bottom separator line
		{
			View viewhr = new View(m_Context);
			viewhr.setBackgroundColor(Color.parseColor("#bfbcbb"));
			viewhr.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2, 0));
			m_VMonthes.addView(viewhr);
		}
	}

	/**
	 * Recolours the month picker so that only the current month is highlighted, for example after
	 * the date changes while the view stays alive. The loop returns at the first child that is not
	 * a LinearLayout, which is the separator line added last in drawMonth. This must run after
	 * drawMonth has created m_VMonthes.
	 */
	public void updateMonthMark(){
		Date d = new Date();
		int month = d.getMonth();
		for (int i = 0; i < m_VMonthes.getChildCount(); i++) {
			View tvGroup = m_VMonthes.getChildAt(i);
			LinearLayout monthV = null;
			if(tvGroup instanceof LinearLayout){
				monthV = (LinearLayout)tvGroup;
			}
			if(monthV == null) return;
			for (int j = 0; j < monthV.getChildCount(); j++) {
				TextView txMonth = (TextView)monthV.getChildAt(j);
				int r = Misc.toInt(Misc.toString(txMonth.getTag()), 0);
				if(month == r){
					txMonth.setTextColor(Color.parseColor("#ea9f90"));
				}else {
					txMonth.setTextColor(COLOR_BG_MONTH_TITLE);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole view. The pager is given an id and an adapter before it is added, and the
	 * month and hint overlays are added after it so that the FrameLayout draws them above the
	 * pages. removeAllViews drops any earlier pager and overlays, so calling this again starts
	 * from a clean state.
	 */
	public void show(FragmentManager fm, Date showDate, boolean isLoadMonthView) {
		m_Preferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		m_IsFirstUse =  m_Preferences.getBoolean(FLAG_CALENDAR_USER, true);
		m_LoadMonthView = isLoadMonthView;
		removeAllViews();

		BG_DAY = m_Res.getDrawable(R.drawable.calendar_day_bg);
		BG_DAYSP = m_Res.getDrawable(R.drawable.calendar_day_bg_sp);
		BG_TODAY = m_Res.getDrawable(R.drawable.style_bg_border_rect_maincolor);

		m_ViewPager = new ViewPager(m_Context);

		m_Fm = fm;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, m_ClientWidth);

		m_ViewPager.setLayoutParams(lp);
		// Fragment-backed pager adapters need the container to have an id, so this line is
		// required for fragments to be attached.
		m_ViewPager.setId(R.id.calendarView);
		m_ViewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_ANIMATION_CACHE);
		init(showDate);
		addView(m_ViewPager);
		if(m_LoadMonthView){
			drawMonth();
		}
		if(m_IsFirstUse){
			drawNotice();
		}
	}

	/**
	 * Reuses the month-overlay choice from the previous show call; it is false if none has been
	 * made yet.
	 */
	public void show(FragmentManager m_Fm, Date currDate) {
		show(m_Fm, currDate, m_LoadMonthView);
	}

	/**
	 * Smooth-scrolls to the month of the given date, or to today's month when date is null. For
	 * example, 5 March 2024 has getYear() 124 and getMonth() 2, which gives item 1490.
	 */
	public void gotoMonth(Date date) {
		int currItem = getTodayMonthIndex();
		if (date != null) {
			// Date.getYear() is already relative to 1900
			int year = date.getYear();
			currItem = year * 12 + date.getMonth();
		}
		m_ViewPager.setCurrentItem(currItem, true);
	}

	/**
	 * Same index arithmetic as gotoMonth, but the pager jumps to the page without animation.
	 */
	private void init(Date currDate) {
		int currItem = getTodayMonthIndex();
		if (currDate != null) {
			int year = currDate.getYear();
			currItem = year * 12 + currDate.getMonth();
		}

		m_CalendarPagerAdapter = new CalendarPagerAdapter(m_Fm);
		m_ViewPager.setAdapter(m_CalendarPagerAdapter);
		m_ViewPager.setCurrentItem(currItem);
	}


	public void OnFilterDateListener(OnFilterDateListener onFilterDateListener) {
		this.m_OnFilterDateListener = onFilterDateListener;
	}

	/**
	 * Builds one month page inside calendaVL. Child 0 is the title row, child 1 is the weekday row
	 * and child 2 is the 6 by 7 day grid; getMonthView and getDateView depend on this order. The
	 * grid weighs 7 against the weekday row's 0.7, so each of its 6 rows gets the same height as
	 * the weekday row. The text is filled in at the end by setCalendarDate, which reads the shared
	 * month fields set by the caller.
	 */
	private void drawFrame(final LinearLayout calendaVL) {

		LinearLayout monthTxHL = new LinearLayout(m_Context);
		monthTxHL.setBackgroundColor(COLOR_BG_MONTH_TITLE);
		monthTxHL.setOrientation(LinearLayout.HORIZONTAL);
		monthTxHL.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,0));
		calendaVL.addView(monthTxHL);
		// The title opens the month picker only when the picker overlay was built.
		if(m_LoadMonthView){
			monthTxHL.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					if(!m_AniEnd) return;
					showMonthView();
				}
			});
		}

		TextView monthTV = new TextView(m_Context);
		monthTV.setGravity(Gravity.CENTER);
		monthTV.setTextSize(14);
		monthTV.setTextColor(COLOR_TX_MONTH_TITLE);
		monthTV.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, PageHelp.dip2px(m_Res.getDisplayMetrics(), 40), 0));
		monthTxHL.addView(monthTV);

		LinearLayout weekTitileHL = new LinearLayout(m_Context);
		weekTitileHL.setBackgroundColor(COLOR_BG_WEEK_TITLE);
		weekTitileHL.setOrientation(LinearLayout.HORIZONTAL);
		weekTitileHL.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, .7f));

		calendaVL.addView(weekTitileHL);


		LinearLayout calendarWeek = new LinearLayout(m_Context);
		calendarWeek.setOrientation(LinearLayout.VERTICAL);
		calendarWeek.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, ROWS_TOTAL+1));
		calendaVL.addView(calendarWeek);
		calendarWeek.setBackgroundDrawable(m_Res.getDrawable(R.drawable.calendar_bg));

		for (int i = 0; i < COLS_TOTAL; i++) {
			TextView itemTV = new TextView(m_Context);
			itemTV.setGravity(Gravity.CENTER);
			itemTV.setText(m_Weekday[i]);
			itemTV.getPaint().setFakeBoldText(true);
			itemTV.setTextColor(COLOR_TX_WEEK_TITLE);
			itemTV.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
			weekTitileHL.addView(itemTV);
		}

		for (int i = 0; i < ROWS_TOTAL; i++) {
			LinearLayout rowHL = new LinearLayout(m_Context);
			rowHL.setOrientation(LinearLayout.HORIZONTAL);
			rowHL.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			calendarWeek.addView(rowHL);
			for (int j = 0; j < COLS_TOTAL; j++) {
				TextView itemTV = new TextView(m_Context);
				itemTV.setGravity(Gravity.CENTER);
				itemTV.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
				rowHL.addView(itemTV);
				itemTV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View txv) {
						// Without a date-click listener, taps do nothing, and there is no paging
						// to the neighbouring month either.
						if(m_OnDateClickListener == null){
							return;
						}

						try {
							String dateStr = Misc.toString(txv.getTag());
							m_ShowDate = m_Sf.parse(dateStr);

							// The page's untagged tag is its month counted from 1, set in
							// onCreateView, so it can be compared with showMonth below. For
							// example, a tap on the "2" shown after January 31 parses to February,
							// showMonth 2 against month 1, so the pager moves to February 1.5
							// seconds after the listener is called.
							int month = Misc.toInt(Misc.toString(calendaVL.getTag()), m_ShowDate.getMonth());

							int showMonth = m_ShowDate.getMonth() + 1;
							m_OnDateClickListener.onCalendarClick(m_ShowDate,dateStr, month ,calendaVL);
							// a day of a neighbouring month was clicked: page to that month
							if(showMonth != month){
								m_ViewPager.postDelayed(new Runnable() {
									@Override
									public void run() {
										gotoMonth(m_ShowDate);
									}
								}, 1500);
							}

						} catch (ParseException e) {
							e.printStackTrace();
						}

					}
				});
			}
		}

		// Must run after the rows are built, because setCalendarDate finds each cell by its child
		// position.
		setCalendarDate(calendaVL);
	}

	/**
	 * Fills the 42 cells of one page from the shared month fields: first the tail of the previous
	 * month, then every day of this month, then the start of the next month until the grid is
	 * full. Each cell gets its text, colour, default background and a "yyyy-MM-dd" tag. Today's
	 * styling, the filter callback and any mark are applied over the defaults, so marks win.
	 */
	private void setCalendarDate(final LinearLayout calendaVL) {
		int todayDay = 0;

		Date today = new Date();
		String todayStr = format(today);
		todayDay = today.getDate();

		TextView monthTV = getMonthView(calendaVL);

		// Converts the stored zero-based month and 1900-relative year into the displayed month and
		// year, for example 2 and 124 into 3 and 2024.
		int m = m_CalendarMonth + 1;

		int y = m_CalendarYear + YEAR_MIN;

		String monthStr = m + "???";
		String yearStr = y + "\ufffd?" + "\t" + monthStr;
		if(!Misc.isEmpty(m_PreTitle)){
			yearStr = m_PreTitle + "\t" + yearStr;
		}

		SpannableStringBuilder  ssb = new SpannableStringBuilder(yearStr);

		int indexmStart = yearStr.indexOf(monthStr);

		int indexmend = indexmStart + monthStr.length();

		// Only the month part of the title is enlarged, to 16dp; the optional prefix and the year
		// keep the title's 14sp size.
		ssb.setSpan(new AbsoluteSizeSpan(16,true), indexmStart, indexmend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		monthTV.setText(ssb);

		// The keyed tag holds the pager index that resetCalendarDate turns back into year and
		// month before a redraw.
		calendaVL.setTag(R.id.caleandarTag, Integer.valueOf(m_CalendarYear * 12 + m_CalendarMonth));

		// weekday of the first day of the month
		int cols = m_Calendarday.getDay();

		// getYear() and getMonth() of the first day are already in the 1900-relative and
		// zero-based form that getDateNum expects.
		int days = getDateNum(m_Calendarday.getYear(), m_Calendarday.getMonth());
		int m_NextMonthDay = 1;
		int m_ThisMonthDay = 1;

		for (int row = 0; row < ROWS_TOTAL; row++) {
			for (int col = 0; col < COLS_TOTAL; col++) {
				TextView itemTV = null;

				// This branch runs once, at the first cell, and only when the month does not start
				// on column 0.
				if (row == 0 && col == 0 && cols != 0) {
					// fill the leading cells with the tail of the previous month
					int decreaseYeay = 0;
					int decreaseMonth = 0;
					int preDays = 0;
					if (m_CalendarMonth == 0) {
						decreaseYeay = m_Calendarday.getYear() -1;
						decreaseMonth = 11;
					}else {
						decreaseYeay = m_Calendarday.getYear();
						decreaseMonth = m_Calendarday.getMonth()-1;
					}
					preDays = getDateNum(decreaseYeay, decreaseMonth);
					// Counts back so that the previous month ends in the column just before the
					// first day. For example, if the first day falls on column 3 and the previous
					// month has 30 days, startDay is 28 and the leading cells show 28, 29 and 30.
					int startDay = preDays - cols + 1;

					for (int i = 0; i < cols; i++) {
						int itemday = startDay+i;
						itemTV = getDateView(row, i,calendaVL);
						itemTV.setText(Integer.toString(itemday));
						itemTV.setTextColor(COLOR_TX_OTHER_MONTH_DAY);
						m_Dates[row][i] = format(decreaseYeay,decreaseMonth,itemday);
						itemTV.setTag(m_Dates[row][i]);
						markMonthFirst(m_Dates[row][i], itemTV, 0);
						setDefaultViewParentBg(itemTV, i);
						if(m_DayBgColorMap.get(m_Dates[row][i]) != null){
							markspecialBGDate(m_Dates[row][i], itemTV);
						}

					}
					// After the continue, the loop's col++ moves to column cols, where this
					// month's day 1 goes.
					col = cols - 1;
					continue;
				} else if (m_ThisMonthDay <= days) {
					itemTV = getDateView(row, col,calendaVL);

					m_Dates[row][col] = format(m_Calendarday.getYear(),m_Calendarday.getMonth(),m_ThisMonthDay);
					itemTV.setText(Integer.toString(m_ThisMonthDay));
					itemTV.setTextColor(COLOR_TX_THIS_MONTH_DAY);

					itemTV.setTag(m_Dates[row][col]);

					markMonthFirst(m_Dates[row][col], itemTV, 1);
					setDefaultViewParentBg(itemTV, col);
					if (todayStr.equals(m_Dates[row][col])) {

						itemTV.setBackgroundDrawable(BG_TODAY);

						String todayText = todayDay + "\n" + TODAYSTR;
						SpannableStringBuilder  ssb1 = new SpannableStringBuilder(todayText);

						int indexmStart1 = todayText.indexOf(TODAYSTR);

						int indexmend1 = indexmStart1 + TODAYSTR.length();

						ssb1.setSpan(new ForegroundColorSpan(COLOR_TX_WEEK_TITLE), indexmStart1, indexmend1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						itemTV.setText(ssb1);
					}
					// Each day of the shown month is passed to the filter listener with its cell,
					// so the listener can restyle or disable it; neighbouring-month days are not
					// passed.
					if(m_OnFilterDateListener != null){
						Date dateItemFd =null;
						try {
							dateItemFd = m_Sf.parse(m_Dates[row][col]);
						} catch (ParseException e) {
						}
						if(dateItemFd != null){
							m_OnFilterDateListener.onFilterDate(dateItemFd, itemTV);
						}
					}

					if(m_DayBgColorMap.get(m_Dates[row][col]) != null){
						markspecialBGDate(m_Dates[row][col], itemTV);
					}
					m_ThisMonthDay++;
					continue;

				} else {
					// December pages continue into January of the following year.
					if(m_CalendarMonth == 11){
						m_Dates[row][col] = format(m_Calendarday.getYear()+1, 0,m_NextMonthDay);
					}else {
						m_Dates[row][col] = format(m_Calendarday.getYear(),m_Calendarday.getMonth()+1,m_NextMonthDay);
					}

					itemTV = getDateView(row, col,calendaVL);
					itemTV.setText(Integer.toString(m_NextMonthDay));
					itemTV.setTextColor(COLOR_TX_OTHER_MONTH_DAY);
					itemTV.setTag(m_Dates[row][col]);
					markMonthFirst(m_Dates[row][col], itemTV, 2);
					setDefaultViewParentBg(itemTV, col);
					if(m_DayBgColorMap.get(m_Dates[row][col]) != null){
						markspecialBGDate(m_Dates[row][col], itemTV);
					}
					m_NextMonthDay++;
					continue;
				}
			}
		}
	}

	/**
	 * Columns 0 and 6 get the separate weekend-edge background; all other columns get the plain
	 * one.
	 */
	private void setDefaultViewParentBg(View itemTV, int col) {
		if(col == 0 || col == COLS_TOTAL-1){
			itemTV.setBackgroundDrawable(BG_DAYSP);
		}else {
			itemTV.setBackgroundDrawable(BG_DAY);
		}
	}

	/**
	 * Replaces the cell text with the mark's text only when that text is not empty, then applies
	 * the mark's colours.
	 */
	private void markspecialBGDate(String dateStr, TextView itemTV) {
		MarkDateRes msdr = m_DayBgColorMap.get(dateStr);
		if (msdr != null) {
			if(!Misc.isEmpty(msdr.text)){
				itemTV.setText(msdr.text);
			}
			markspecialBGDate(msdr.bgcolorId, msdr.textcoloId, itemTV);
		}
	}

	/**
	 * Both arguments go straight to setBackgroundColor and setTextColor, so they are used as
	 * colour values. The -1 that addMarks passes by default is 0xFFFFFFFF, opaque white text.
	 */
	private void markspecialBGDate(int bgcolorId, int textcoloId, TextView itemTV) {
		itemTV.setBackgroundColor(bgcolorId);
		itemTV.setTextColor(textcoloId);
	}

	/**
	 * When the cell is the first day of a month, its number is replaced by a month label. control
	 * is 0, 1 or 2 for the previous, shown and next month and is added to the zero-based shown
	 * month. For December (11) with control 2 this gives 13, which wraps to 1. Only the shown
	 * month's label gets the highlight colour.
	 */
	private void markMonthFirst(String key, TextView itemTV, int control) {
		String []datear = key.split("-");
		if(datear[2].equals(MONTH_FIRST)){
			int m = m_CalendarMonth + control;
			if(m>12){
				m=1;
			}
			String mstr = m+"???";
			itemTV.setText(mstr);
			itemTV.setTextColor(1 == control ? COLOR_TX_EVERYMONTH :COLOR_TX_OTHER_MONTH_DAY);
		}
	}

	/**
	 * Pager index of the current month, counted in months since 1900.
	 */
	private int getTodayMonthIndex() {
		// For example, March 2024 gives (2024 - 1900) * 12 + 2 = 1490.
		Calendar c = Calendar.getInstance();
		int currYear = c.get(Calendar.YEAR);
		int currMonth = c.get(Calendar.MONTH);
		return ((currYear - YEAR_MIN) * 12) + currMonth;
	}

	public interface OnDateClickListener {
		/**
		 * showMonth is the page's month counted from 1, read from the page tag, and calendaVL is
		 * the page that was tapped.
		 */
		public void onCalendarClick(Date date, String dateStr, int showMonth, LinearLayout calendaVL);
	}

	public interface OnFilterDateListener {
		/**
		 * Called during each page draw for every day of the shown month, after the default and
		 * today styling and before any mark is applied.
		 */
		public void onFilterDate(Date ymd_Date, TextView itemTV);
	}

	/**
	 * FragmentStatePagerAdapter keeps only the nearby pages' fragments alive and saves the state
	 * of the others, so the 2400 pages are never all in memory.
	 */
	private class CalendarPagerAdapter extends FragmentStatePagerAdapter {

		public CalendarPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// create is an instance method that returns a new fragment, so the fragment created
			// here is used only to call it.
			return new CalendarPagerFragment().create(CalendarView.this, position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the month layout of the page that is settled in the centre, so notifyChanged
			// can redraw it first. Until the fragment's view exists, the previous value is kept.
			Fragment _FragmentView = (Fragment) object;
			ViewGroup _frameLayout = (ViewGroup) _FragmentView.getView();
			if (_frameLayout != null) {
				m_CurrentCalendar = (LinearLayout) _frameLayout.getChildAt(0);
			}
		}

		@Override
		public int getCount() {
			// 200 years of 12 months each, 2400 pages, covering 1900 through 2099.
			return (YEAR_MAX - YEAR_MIN) * 12;
		}

	}

	public OnDateClickListener getOnCalendarClickListener() {
		return m_OnDateClickListener;
	}

	public void setOnDateClickListener(OnDateClickListener OnDateClickListener) {
		this.m_OnDateClickListener = OnDateClickListener;
	}

	/**
	 * Marks the date with the given background colour and optional text, keeping the cell text
	 * colour at -1 (white).
	 */
	public void addMarks(Date date, int bgcolorId, String text) {
		addMarks(date, bgcolorId, text,-1);
	}

	public void addMarks(Date date, int bgcolorId, String text, int textcoloId) {
		// The stored text is the day number, followed by a newline and the extra text when there
		// is one, so the cell keeps showing its day.
		MarkDateRes msd = new MarkDateRes(date, date.getDate()+(Misc.isEmpty(text) ? "" : "\n"+text), bgcolorId, textcoloId);
		addMarks(msd);
	}

	/**
	 * Marks take effect only on the next redraw, for example through notifyChanged.
	 */
	public void addMarks(MarkDateRes msd) {
		if(msd != null)
			m_DayBgColorMap.put(format(msd.date), msd);
	}

	public void removeMarks(Date date){
		removeMarks(format(date));
	}

	/**
	 * The string must be in format's "yyyy-MM-dd" form to match a key.
	 */
	public void removeMarks(String date){
		m_DayBgColorMap.remove(date);
	}

	public void removeAllMarks(){
		m_DayBgColorMap.clear();
	}

	/**
	 * Redraws the current page at once and the other pages the pager has created 300 ms later. It
	 * reads the pager's first three children as FrameLayouts holding a month LinearLayout, the
	 * structure that onCreateView returns. The shared month fields end up describing whichever
	 * page was redrawn last.
	 */
	public void notifyChanged(){
		final LinearLayout calendarCurretnt = this.m_CurrentCalendar;
		if(null != calendarCurretnt){
			resetCalendarDate(calendarCurretnt);
			for (int i = 0; i < 3; i++) {
				FrameLayout pageLayout = (FrameLayout)m_ViewPager.getChildAt(i);
				final LinearLayout fl = (LinearLayout)pageLayout.getChildAt(0);
				if(null != fl && fl != calendarCurretnt)
				postDelayed(new Runnable() {

					@Override
					public void run() {
						resetCalendarDate(fl);
					}
				}, 300);
			}
		}
	}

	/**
	 * Restores the shared month fields from the page's keyed tag, because they may still describe
	 * another page. For example, tag 1490 gives year 124, month 2 and a first day of March 1,
	 * 2024, before the page is refilled.
	 */
	private void resetCalendarDate(LinearLayout ll) {
		String monTag = Misc.toString(ll.getTag(R.id.caleandarTag));
		int montag = Misc.toInt(monTag);
		m_CalendarYear = montag / 12;
		m_CalendarMonth = montag % 12;
		m_Calendarday = new Date(m_CalendarYear, m_CalendarMonth, 1);
		setCalendarDate(ll);
	}

	// The support library adds only public static fragment classes; the page reaches its calendar through m_Calendar.
	public static class CalendarPagerFragment extends Fragment{

		public static final String ARG_PAGE = "page";

		private int m_MonthIndex;
		private CalendarView m_Calendar;

		/**
		 * The calendar reference is set only on fragments made here. The page index goes into the
		 * arguments, which survive when the fragment manager recreates the fragment, but the
		 * reference does not, so onCreateView has to recover it.
		 */
		public CalendarPagerFragment create(CalendarView calendar, int page) {
			CalendarPagerFragment _fragment = new CalendarPagerFragment();
			_fragment.m_Calendar = calendar;
			Bundle _args = new Bundle();
			_args.putInt(ARG_PAGE, page);
			_fragment.setArguments(_args);
			return _fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Pager index of this page, in months since 1900.
			m_MonthIndex = getArguments().getInt(ARG_PAGE);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			if (m_Calendar == null && container != null
					&& container.getParent() instanceof CalendarView) {
				// Recreated by the fragment manager: the pager's parent is the calendar.
				m_Calendar = (CalendarView) container.getParent();
			}
			if (m_Calendar == null) {
				// Recreated without its calendar and not inside one: show an empty page.
				return new FrameLayout(inflater.getContext());
			}
			LinearLayout calendaVL = new LinearLayout(m_Context);
			calendaVL.setOrientation(LinearLayout.VERTICAL);
			calendaVL.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,m_ClientWidth));
			// Splits the index into a 1900-relative year and a zero-based month and stores them on
			// the shared calendar fields. drawFrame reads these fields, so they must be set before
			// it is called.
			int year = m_MonthIndex / 12;
			int month = m_MonthIndex % 12;
			m_Calendar.m_CalendarYear = year;
			m_Calendar.m_CalendarMonth = month;
			m_Calendar.m_Calendarday = new Date(year, month, 1);
			// The untagged tag is the month counted from 1, as the date-click handler compares it
			// with the clicked date.
			calendaVL.setTag(Misc.toString(Integer.valueOf(month + 1)));
			m_Calendar.drawFrame(calendaVL);
			// The page is a FrameLayout holding the month, as setPrimaryItem and notifyChanged read it.
			FrameLayout page = new FrameLayout(m_Context);
			page.addView(calendaVL);
			return page;
		}
	}

	/**
	 * Number of days in the given month; year is relative to 1900.
	 */
	private int getDateNum(int year,int month) {
		// clear() resets every field, so only the year and month set next count. For example, year
		// 124 and month 1 (February 2024) gives 29.
		Calendar ca = Calendar.getInstance();
		ca.clear();
		ca.set(Calendar.YEAR, year + YEAR_MIN);
		ca.set(Calendar.MONTH, month);
		return ca.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Child 2 of a page is the day grid built in drawFrame, and each grid row holds 7 cells.
	 */
	private TextView getDateView(int row, int col, LinearLayout oneCalendarV) {
		ViewGroup rowVM = (ViewGroup) ((LinearLayout) oneCalendarV
				.getChildAt(2)).getChildAt(row);
		return (TextView) rowVM.getChildAt(col);
	}

	/**
	 * Child 0 of a page is the title row, whose first child is the title text.
	 */
	private TextView getMonthView(LinearLayout oneCalendarV) {
		ViewGroup tvmView = (ViewGroup) oneCalendarV.getChildAt(0);
		return (TextView) tvmView.getChildAt(0);
	}

	/**
	 * Takes a 1900-relative year and a zero-based month and returns a zero-padded date string. For
	 * example, (124, 2, 5) gives "2024-03-05", which is both the mark-map key and a form m_Sf can
	 * parse.
	 */
	private static String format(int year, int month, int itemday) {
		return addZero(year + YEAR_MIN, 4) + "-" + addZero(month + 1, 2) + "-" + addZero(itemday, 2);
	}

	/**
	 * Builds the same key from a Date, using its 1900-relative year, zero-based month and day of
	 * month.
	 */
	public static String format(Date date) {
		int year = date.getYear();
		int month = date.getMonth();
		int itemday = date.getDate();
		return format(year, month, itemday);
	}

	/**
	 * Pads with zeros to width 2 or 4. format always passes a four-digit year of 1900 or more, so
	 * the width-4 case returns the year unchanged.
	 */
	private static String addZero(int day, int i) {
		if(i == 2){
			if (day < 10)
				return "0" + day;
		}else if(i == 4){
			if (day < 10)
				return "000" + day;
			if (day < 100 && day > 10)
				return "00" + day;
			if (day < 1000 && day > 100)
				return "0" + day;
		}

		return "" + day;
	}

	/**
	 * Text and colours used to mark a single date.
	 */
	private class MarkDateRes{
		final Date date;
		final String text;
		final int bgcolorId;
		final int textcoloId;
		public MarkDateRes(Date date, String text, int bgcolorId, int textcoloId){
			this.date = date;
			this.text = text;
			this.bgcolorId = bgcolorId;
			this.textcoloId = textcoloId;
		}
	}

	/**
	 * Sets the text placed before the year in each page title. A null argument goes through
	 * Misc.toString, and an empty prefix is left out of the title. Pass isReSet to redraw the
	 * loaded pages at once; otherwise the prefix shows on the next page draw.
	 */
	public void setMonthTitlePre(String pretittle, boolean isReSet){
		this.m_PreTitle = Misc.toString(pretittle);
		if(isReSet){
			notifyChanged();
		}
	}
}
