/*
 * Robolectric tests that put a CalendarView in a FragmentActivity, show it on a start date and
 * step drawn frames so the pager lays out and animates before anything is read. page() picks the
 * month page whose tag equals the pager's current item. title(), day() and row() then read that
 * page's children by position, so they depend on the view's child layout. The listener set in
 * open() records each tapped day in m_Picked, and the tests compare that list as one string.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.ui.app.CalendarView;
import com.elvaren.fanggo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** CalendarView: a month a page, days of the neighbouring months around it, a tapped day reported. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    private FragmentActivity m_Activity;
    private CalendarView m_Calendar;
    /**
     * Each entry is the tapped date string and showMonth, the 1-based month on screen at the tap:
     * tapping 1 March from the February 2021 page still gives 2.
     */
    private final List<String> m_Picked = new ArrayList<String>();

    @Before
    public void open() {
        m_Activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        m_Calendar = new CalendarView(m_Activity);
        m_Activity.setContentView(m_Calendar);
        // Runs on every day tap, including greyed days of the neighbouring months.
        m_Calendar.setOnDateClickListener((date, dateStr, showMonth, page) -> m_Picked.add(dateStr + " " + showMonth));
    }

    @Test
    public void showsTheMonthAndGivesTheDayTapped() {
        // With true, a hint is laid over the month as the calendar's last child, and the month
        // list is child 1.
        m_Calendar.show(m_Activity.getSupportFragmentManager(), date(2020, Calendar.FEBRUARY, 1), true);
        // Five 16 ms frames, about 80 ms, let the pager create its pages before the helpers look
        // for them.
        frames(5);
        assertTrue(title().getText().toString().startsWith("2020"));
        assertEquals("10", day("2020-02-10").getText().toString());
        day("2020-02-10").performClick();
        assertEquals("[2020-02-10 2]", m_Picked.toString());

        // The first use lays a hint over the month; a tap takes it away for good.
        View hint = m_Calendar.getChildAt(m_Calendar.getChildCount() - 1);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        // Thirty frames move the clock about 480 ms so the hint's removal can finish.
        frames(30);
        assertEquals(View.GONE, hint.getVisibility());
        m_Calendar.show(m_Activity.getSupportFragmentManager(), date(2020, Calendar.FEBRUARY, 1), false);
        // After the hint is dismissed, showing again with false leaves a single child.
        assertEquals(1, m_Calendar.getChildCount());
    }

    @Test
    public void aMonthRunsFromItsFirstWeekdayWithTheNeighboursDaysAround() {
        m_Calendar.show(m_Activity.getSupportFragmentManager(), date(2020, Calendar.FEBRUARY, 1), false);
        frames(5);
        // 1 Feb 2020 is a Saturday: Sunday 26 Jan opens the grid, greyed; leap day 29, then March.
        assertEquals("26 27 28 29 30 31", row(0).substring(0, 17));
        assertEquals(CalendarView.COLOR_TX_OTHER_MONTH_DAY, day("2020-01-26").getCurrentTextColor());
        // The grid holds 42 cells: 6 January days, 29 February days and 7 March days fill rows 0
        // to 5.
        assertEquals("23 24 25 26 27 28 29", row(4));
        assertTrue(row(5).endsWith(" 2 3 4 5 6 7"));

        // Across a year: January 2020 opens with 29 December 2019.
        m_Calendar.gotoMonth(date(2020, Calendar.JANUARY, 1));
        frames(30);
        assertTrue(day("2019-12-29") != null && row(0).startsWith("29 30 31 "));
        // No leap day in 2021.
        m_Calendar.gotoMonth(date(2021, Calendar.FEBRUARY, 1));
        frames(30);
        // February 2021 starts on a Monday: row 0 is 31 January then 1 to 6, so row 3 is 21 to 27
        // and row 4 opens with 28.
        assertEquals("21 22 23 24 25 26 27", row(3));
        assertEquals("28", row(4).substring(0, 2));

        // A day of the next month is reported, then its month is shown.
        day("2021-03-01").performClick();
        assertEquals("[2021-03-01 2]", m_Picked.toString());
        // The move to March is not immediate; 1.6 s of clock is enough here before frames let the
        // page settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        frames(30);
        // Pager items count months from January 1900: (2021 - 1900) * 12 + 2 = 1454.
        assertEquals((2021 - 1900) * 12 + Calendar.MARCH, pager().getCurrentItem());
    }

    @Test
    public void theMonthListJumpsToAMonthAndMarkedDaysShowTheirText() {
        m_Calendar.show(m_Activity.getSupportFragmentManager(), date(2020, Calendar.FEBRUARY, 1), true);
        frames(5);
        ((View) title().getParent()).performClick();
        frames(30);
        View months = m_Calendar.getChildAt(1);
        assertEquals(View.VISIBLE, months.getVisibility());
        // Each month button is tagged with its 0-based Calendar month as an Integer.
        months.findViewWithTag(Integer.valueOf(Calendar.MAY)).performClick();
        frames(30);
        assertEquals(View.GONE, months.getVisibility());
        // (2020 - 1900) * 12 + 4 = 1444, May 2020.
        assertEquals((2020 - 1900) * 12 + Calendar.MAY, pager().getCurrentItem());

        // A mark's text shows under the day number only after notifyChanged(); removeAllMarks()
        // also needs it before the cell goes back to the plain number.
        m_Calendar.addMarks(date(2020, Calendar.MAY, 20), Color.RED, "休");
        m_Calendar.notifyChanged();
        assertEquals("20\n休", day("2020-05-20").getText().toString());
        m_Calendar.removeAllMarks();
        m_Calendar.notifyChanged();
        assertEquals("20", day("2020-05-20").getText().toString());
    }

    private ViewPager pager() {
        return m_Calendar.findViewById(R.id.calendarView);
    }

    /** The month the pager shows. */
    private LinearLayout page() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            LinearLayout month = (LinearLayout) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            // The pager keeps neighbouring pages as children too, so the shown page must be found
            // by its tag and not by child index.
            if (Integer.valueOf(pager.getCurrentItem()).equals(month.getTag(R.id.caleandarTag))) {
                return month;
            }
        }
        // Fails the test when no child carries the current item's tag.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private TextView title() {
        // The title is the first child of the page's first child.
        return (TextView) ((ViewGroup) page().getChildAt(0)).getChildAt(0);
    }

    private TextView day(String date) {
        // Day cells are tagged with their date as a yyyy-MM-dd string, including days of the
        // neighbouring months.
        return page().findViewWithTag(date);
    }

    private String row(int row) {
        // The page's third child holds one ViewGroup per week; its TextViews are joined with
        // single spaces, so "1 2 3" has no padding.
        ViewGroup days = (ViewGroup) ((ViewGroup) page().getChildAt(2)).getChildAt(row);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days.getChildCount(); i++) {
            text.append(i > 0 ? " " : "").append(((TextView) days.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day that getInstance() carries, so each date is midnight of
        // that day.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /** Frames of 16 ms, drawn, so paging and animations run as on a screen. */
    private void frames(int count) {
        // Each pass moves the main looper 16 ms, then draws the whole window into a 320 x 480
        // bitmap, so scrolls computed while drawing move on as well.
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            m_Activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }
}
