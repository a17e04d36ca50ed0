/*
 * Robolectric tests for DateView and TimeView in a vertical LinearLayout. Each field is a looping
 * ListView whose centre row has the largest text; shown() reads those rows, and tapBelow() clicks
 * the row just under the centre, which steps that field's value up by one. The listeners add
 * "y-(m+1)-d", "h:min" or "closed" to m_Set, so each test checks both what is shown and what is
 * reported. datePicker() sets the calendar, then the ranges, then the listeners, and replaces any
 * earlier picker in m_Root before idling so the lists lay out.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.ui.myview.DateView;
import com.elvaren.base.ui.myview.TimeView;
import com.elvaren.fanggo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** DateView and TimeView: looping lists, the centre row is the value, enter reports it. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private Activity m_Activity;
    private LinearLayout m_Root;
    /**
     * Entries keep call order, so one string shows both the reports and when the close came.
     */
    private final List<String> m_Set = new ArrayList<String>();

    @Before
    public void open() {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_Root = new LinearLayout(m_Activity);
        m_Root.setOrientation(LinearLayout.VERTICAL);
        m_Activity.setContentView(m_Root);
    }

    @Test
    public void datePickerGivesTheDayPickedByTapping() {
        DateView picker = datePicker(2020, Calendar.MARCH, 15);
        assertEquals("2020 03 15", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
        // Tapping below 15 moves the day to 16; enter reports it, and cancel only adds "closed".
        tapBelow(picker, R.id.lv_date);
        picker.findViewById(R.id.btn_enter).performClick();
        picker.findViewById(R.id.btn_cancel).performClick();
        assertEquals("[2020-3-16, closed]", m_Set.toString());
    }

    @Test
    public void theDayKeepsWithinTheMonthAcrossLeapYears() {
        DateView picker = datePicker(2020, Calendar.JANUARY, 31);
        // 31 January moved to February clamps to 29 in 2020; the next year clamps to 28; two more
        // months give April 28, not 31.
        tapBelow(picker, R.id.lv_month);
        assertEquals("2020 02 29", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
        tapBelow(picker, R.id.lv_year);
        assertEquals("2021 02 28", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
        tapBelow(picker, R.id.lv_month);
        tapBelow(picker, R.id.lv_month);
        assertEquals("2021 04 28", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));

        // 1900 is no leap year, 2000 is.
        assertEquals("1900 02 28", shown(datePicker(1900, Calendar.FEBRUARY, 28), R.id.lv_year, R.id.lv_month, R.id.lv_date));
        picker = datePicker(2000, Calendar.FEBRUARY, 28);
        // In 2000 the day list reaches 29, and the next tap loops back to 1, which enter reports
        // as 2000-2-1.
        tapBelow(picker, R.id.lv_date);
        assertEquals("2000 02 29", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
        tapBelow(picker, R.id.lv_date);
        picker.findViewById(R.id.btn_enter).performClick();
        assertEquals("2000-2-1", m_Set.get(m_Set.size() - 1));
    }

    @Test
    public void yearsRunInTheirRangeAndLoop() {
        DateView picker = datePicker(2100, Calendar.DECEMBER, 31);
        // Past 2100 the year loops to 1900, and past December the month loops to January; day 31
        // stays, as January has 31 days.
        tapBelow(picker, R.id.lv_year);
        tapBelow(picker, R.id.lv_month);
        assertEquals("1900 01 31", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));

        // A range of the caller's own: the picker stays on its calendar's year.
        picker = datePicker(2020, Calendar.MAY, 1);
        // Ranges set after the calendar keep its year on the centre row.
        picker.setYearData(2000, 2030);
        idle();
        assertEquals("2020", shown(picker, R.id.lv_year));

        // A day set afterwards: enter gives it, and the years still run in that range.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2030, Calendar.DECEMBER, 31);
        // A day set after the ranges is reported by enter, and one tap past 2030 loops to 2000.
        picker.setCalendar(day);
        idle();
        picker.findViewById(R.id.btn_enter).performClick();
        assertEquals("[2030-12-31]", m_Set.toString());
        tapBelow(picker, R.id.lv_year);
        assertEquals("2000 12 31", shown(picker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
    }

    @Test
    public void timePickerGivesTheTimeSetAndTapped() {
        TimeView picker = new TimeView(m_Activity);
        // Hour and minute come as numbers, so 9:0 is reported unpadded while the rows show 09 and
        // 00.
        picker.setOnTimeSetListener((h, min) -> m_Set.add(h + ":" + min));
        picker.setOnCloseListener(() -> m_Set.add("closed"));
        m_Root.addView(picker);
        idle();
        picker.setHour(9);
        picker.setMinute(59);
        idle();
        assertEquals("09 59", shown(picker, R.id.lv_hour, R.id.lv_min));
        // Moving 59 on to 00 does not carry into the hour, which stays at 09.
        tapBelow(picker, R.id.lv_min);
        assertEquals("09 00", shown(picker, R.id.lv_hour, R.id.lv_min));
        picker.findViewById(R.id.btn_enter).performClick();
        picker.findViewById(R.id.btn_cancel).performClick();
        assertEquals("[9:0, closed]", m_Set.toString());
    }

    @Test
    public void hoursWrapAndAHourRangeOfItsOwnStartsAtItsFirst() {
        TimeView picker = new TimeView(m_Activity);
        m_Root.addView(picker);
        idle();
        // 25 shows as 01, and below 23 comes 00: hours wrap over a 24-hour day.
        picker.setHour(25);
        idle();
        assertEquals("01", shown(picker, R.id.lv_hour));
        picker.setHour(23);
        idle();
        tapBelow(picker, R.id.lv_hour);
        assertEquals("00", shown(picker, R.id.lv_hour));

        // Office hours: setHour takes only a full day, the list starts at 08 and loops after 18.
        picker.setHourData(8, 18);
        picker.setHour(12);
        idle();
        assertEquals("08", shown(picker, R.id.lv_hour));
        // 08 to 18 is 11 values, so 11 taps come back round to 08.
        for (int i = 0; i < 11; i++) {
            tapBelow(picker, R.id.lv_hour);
        }
        assertEquals("08", shown(picker, R.id.lv_hour));
    }

    @Test
    public void layoutAttributesSetTheTitleTextsAndRowHeight() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "选择日期")
                .addAttribute(R.attr.itemHeight, "50px")
                .addAttribute(R.attr.enterText, "好")
                .addAttribute(R.attr.closeText, "算了")
                .build();
        DateView date = new DateView(m_Activity, attrs);
        m_Root.addView(date);
        idle();
        assertEquals("选择日期 算了 好", text(date, R.id.tv_title) + " " + text(date, R.id.btn_cancel) + " " + text(date, R.id.btn_enter));
        assertEquals(50, ((ListView) date.findViewById(R.id.lv_year)).getChildAt(0).getHeight());
        assertEquals(View.VISIBLE, date.findViewById(R.id.v_title).getVisibility());

        // hideTitle takes effect at construction, before the view is in a layout.
        TimeView time = new TimeView(m_Activity, Robolectric.buildAttributeSet().addAttribute(R.attr.hideTitle, "true").build());
        assertEquals(View.GONE, time.findViewById(R.id.v_title).getVisibility());
    }

    private DateView datePicker(int year, int month, int day) {
        DateView picker = new DateView(m_Activity);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        // As a program opens it on a day: the calendar, then the lists that read it.
        picker.setCalendar(calendar);
        picker.setYearData(1900, 2100);
        picker.setMonthData(1, 12);
        picker.setOnDateSetListener((y, m, d) -> m_Set.add(y + "-" + (m + 1) + "-" + d));
        picker.setOnCloseListener(() -> m_Set.add("closed"));
        // Removing the old picker keeps findViewById on this one's lists.
        m_Root.removeAllViews();
        m_Root.addView(picker);
        idle();
        return picker;
    }

    /** The rows in the centre bar, drawn larger than the others. */
    private static String shown(View picker, int... lists) {
        StringBuilder shown = new StringBuilder();
        for (int list : lists) {
            // Values are joined in the order of the ids given, with single spaces.
            shown.append(shown.length() > 0 ? " " : "").append(centre((ListView) picker.findViewById(list)).getText());
        }
        return shown.toString();
    }

    private static TextView centre(ListView list) {
        TextView centre = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // The row with the largest text wins; on equal sizes the first such row is kept.
            if (centre == null || row.getTextSize() > centre.getTextSize()) {
                centre = row;
            }
        }
        return centre;
    }

    private static void tapBelow(View picker, int listId) {
        ListView list = picker.findViewById(listId);
        // The child just after the centre row is the one beneath it; its adapter position is the
        // first visible position plus that index.
        int i = list.indexOfChild(centre(list)) + 1;
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // 100 ms lets the lists relayout after a change before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
