/*
 * Runs one Robolectric test that puts a series of base-library widgets on screen in turn. It
 * drives some of them with taps, touches or setters, prints what they show and what their
 * listeners report, and ends with an HtmlFormater conversion. The test swaps the host in
 * m_Activity three times, to a FragmentActivity, a plain Activity and a FragmentBaseActivity, and
 * show and frames work on whichever host is current. frames and background move the main looper's
 * clock so that delayed and posted work runs. The static helpers read pickers, pagers and view
 * trees back as text.
 */
package com.elvaren.fanggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.HtmlFormater;
import com.elvaren.base.ui.app.CalendarView;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.SlideRemoveAdapter;
import com.elvaren.base.ui.app.SlidingMenu;
import com.elvaren.base.ui.myview.DateView;
import com.elvaren.base.ui.myview.FlowLayout;
import com.elvaren.base.ui.myview.GuideView;
import com.elvaren.base.ui.myview.SlideShowView;
import com.elvaren.base.ui.myview.TimeView;
import com.elvaren.base.ui.myview.WindowButton;
import com.elvaren.base.ui.myview.YMDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The base library's widgets that no screen of the app uses, each in an activity of its own as a
 * program would use them, printing what they show and report.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseWidgets {

    /**
     * The host whose content show() replaces and whose window frames() draws; each section needs
     * it pointing at its own activity first.
     */
    private Activity m_Activity;

    @Test
    public void run() throws Exception {
        // The calendar pages months as fragments, so it needs a FragmentActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Assigned before frames(5) below, which draws m_Activity's window, so that the calendar's
        // host is the one drawn.
        m_Activity = host;
        CalendarView calendar = new CalendarView(host);
        host.setContentView(calendar);
        calendar.setOnDateClickListener((date, dateStr, month, page) -> System.out.println("picked " + dateStr));
        // date() gives local midnight of 1 February 2020, with Calendar's zero-based months; the
        // five 16 ms frames let the month page lay out before it is read.
        calendar.show(host.getSupportFragmentManager(), date(2020, Calendar.FEBRUARY, 1), false);
        frames(5);
        System.out.println("== CalendarView, February 2020 (days of January and March around it)");
        // The month's LinearLayout sits two fixed levels below the calendarView container; these
        // indexes and the cast follow the calendar's view tree, so a change there breaks the
        // lookup.
        LinearLayout month = (LinearLayout) ((ViewGroup) ((ViewGroup) host.findViewById(R.id.calendarView)).getChildAt(0)).getChildAt(0);
        System.out.println(texts(month.getChildAt(0)));
        for (int row = 0; row < 6; row++) {
            System.out.println(texts((ViewGroup) ((ViewGroup) month.getChildAt(2)).getChildAt(row)));
        }
        // The day cell is found by its yyyy-MM-dd tag; the click reaches the listener set above,
        // which prints the picked date string.
        month.findViewWithTag("2020-02-14").performClick();

        // A plain Activity hosts the widgets up to WindowButton; each show() replaces its content,
        // so one widget is on screen at a time.
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== DateView opened on 31 January 2020, a tap on the month below");
        DateView datePicker = new DateView(m_Activity);
        Calendar day = Calendar.getInstance();
        day.setTime(date(2020, Calendar.JANUARY, 31));
        datePicker.setCalendar(day);
        datePicker.setYearData(1900, 2100);
        datePicker.setMonthData(1, 12);
        datePicker.setOnDateSetListener((y, m, d) -> System.out.println("date set " + y + "-" + (m + 1) + "-" + d));
        show(datePicker);
        // Clicks the row under the month list's centre row and idles 100 ms, so that shown() reads
        // the pickers after any work the click posted has run.
        tapBelow(datePicker.findViewById(R.id.lv_month));
        System.out.println("shows " + shown(datePicker, R.id.lv_year, R.id.lv_month, R.id.lv_date));
        datePicker.findViewById(R.id.btn_enter).performClick();

        System.out.println("== TimeView set to 9:30");
        TimeView timePicker = new TimeView(m_Activity);
        timePicker.setOnTimeSetListener((h, min) -> System.out.println("time set " + h + ":" + min));
        show(timePicker);
        timePicker.setHour(9);
        timePicker.setMinute(30);
        // Moves the main looper 100 ms so that work the setters posted has run before shown()
        // picks each list's largest-text row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("shows " + shown(timePicker, R.id.lv_hour, R.id.lv_min));
        timePicker.findViewById(R.id.btn_enter).performClick();

        System.out.println("== FlowLayout of five tags, rows by their tops");
        FlowLayout flow = new FlowLayout(m_Activity);
        for (String name : new String[] {"学区房", "地铁口", "满五唯一", "精装修", "南北通透"}) {
            TextView tag = new TextView(m_Activity);
            tag.setText(name);
            tag.setWidth(90);
            flow.addView(tag);
        }
        show(flow);
        for (int i = 0; i < flow.getChildCount(); i++) {
            TextView tag = (TextView) flow.getChildAt(i);
            System.out.println(tag.getText() + " at " + tag.getLeft() + "," + tag.getTop());
        }

        System.out.println("== SlidingMenu");
        SlidingMenu menu = new SlidingMenu(m_Activity, null);
        LinearLayout sides = new LinearLayout(m_Activity);
        sides.addView(new FrameLayout(m_Activity), new LinearLayout.LayoutParams(100, 100));
        sides.addView(new FrameLayout(m_Activity), new LinearLayout.LayoutParams(100, 100));
        menu.addView(sides);
        show(menu);
        menu.openMenu();
        // 40 frames of 16 ms, 640 ms in all, let a smooth scroll that steps while drawing move on
        // before getScrollX is read.
        frames(40);
        System.out.println("opened: scrolled " + menu.getScrollX() + " px to the menu");
        menu.closeMenu();
        frames(40);
        System.out.println("closed: scrolled " + menu.getScrollX() + " px");

        System.out.println("== SlideRemoveAdapter rows: swipe the second left, tap its delete");
        final List<String> items = new ArrayList<String>(Arrays.asList("一楼", "二楼", "三楼"));
        final ListView list = new ListView(m_Activity);
        list.setAdapter(new SlideRemoveAdapter(m_Activity) {
            public int getCount() { return items.size(); }
            public Object getItem(int position) { return items.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(m_Activity);
                TextView text = new TextView(m_Activity);
                text.setText(items.get(position));
                row.addView(text, new LinearLayout.LayoutParams(0, 60));
                TextView delete = new TextView(m_Activity);
                delete.setText("删除");
                row.addView(delete, new LinearLayout.LayoutParams(80, 60));
                enableSlide(text);
                enableDelete(delete, position);
                enableCancelOnTouchOutSide(list);
                return row;
            }
            @Override
            protected void onRemove() {
                // Removes the adapter's current position from items; notifyDataSetChanged then has
                // the list rebuild its rows from the shorter list.
                items.remove(getCurPosition());
                notifyDataSetChanged();
            }
        });
        show(list);
        View front = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        // A down at x 200, a move to 150 and an up at 150, all at y 10, make a 50 px swipe to the
        // left on the second row's front text view.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 200}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}}) {
            front.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), touch[0], touch[1], 10, 0));
        }
        // Real time passes here, with the main looper idled every 25 ms, so slide steps running
        // off the main thread, and anything they post, are done before the margin is read.
        background();
        // The slide is read from the front view's left margin, so its layout params must be
        // MarginLayoutParams.
        System.out.println("opened: row moved " + ((ViewGroup.MarginLayoutParams) front.getLayoutParams()).leftMargin + " px");
        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        background();
        System.out.println("closed and removed: " + items);

        System.out.println("== GuideView");
        GuideView guide = new GuideView(m_Activity);
        guide.setOnGuideListener(new GuideView.GuideListener() {
            public void onGuide(View v, GuideView g) { System.out.println("tapped " + (g.isButtonArea(v) ? "the button" : "the hint")); }
            public void guide() { }
        });
        show(guide);
        guide.show();
        guide.showGuideText("点这里向专家提问", 2000);
        guide.showButtonText("知道了");
        System.out.println("shows: " + guide.getGuideView().getText() + " [" + guide.getButton().getText() + "]");
        guide.getButton().performClick();
        // Moves the main looper's clock 5 s so that delayed steps the guide posted have run before
        // v_detail's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("after 5 s the hint is " + (guide.findViewById(R.id.v_detail).getVisibility() == View.VISIBLE ? "shown" : "gone"));

        System.out.println("== YMDialog");
        YMDialog ym = new YMDialog(m_Activity);
        final Dialog dialog = ym.createContentDialog("提示", true, true, "确定删除这条提问吗？");
        // setOnClickListener replaces any listener the dialog gave the enter button; this one
        // prints its label and dismisses, so isShowing below reports whether the dismiss took
        // effect.
        ym.getEnterButton().setOnClickListener(v -> {
            System.out.println("tapped " + ((TextView) v).getText());
            dialog.dismiss();
        });
        dialog.show();
        System.out.println("shows: " + texts((ViewGroup) dialog.getWindow().getDecorView()));
        ym.getEnterButton().performClick();
        System.out.println("showing: " + dialog.isShowing());

        System.out.println("== WindowButton, the long-press menu");
        TextView anchor = new TextView(m_Activity);
        anchor.setText("一条回答");
        show(anchor);
        WindowButton window = new WindowButton(m_Activity);
        window.getMenu().addButton("复制", "举报");
        window.getMenu().setOnMenuButtonClickListener((v, position) -> {
            System.out.println("tapped " + position + " " + ((TextView) v).getText());
            window.getMenu().copyToClipboard(anchor.getText().toString(), false);
        });
        window.show(anchor);
        System.out.println("shows: " + texts(window.getMenu()));
        window.getMenu().getChildAt(0).performClick();
        System.out.println("showing: " + window.isShowing());

        // The slide show keeps its pictures in the app's cache, which its activity gives.
        FragmentBaseActivity appActivity = Robolectric.buildActivity(FragmentBaseActivity.class).setup().get();
        m_Activity = appActivity;
        System.out.println("== SlideShowView of four pages");
        String picture = new File("src/main/res/drawable/icon.png").toURI().toString();
        SlideShowView slides = new SlideShowView(appActivity);
        List<SlideShowView.ShowInfo> pages = new ArrayList<SlideShowView.ShowInfo>();
        for (String title : new String[] {"新房", "二手房", "租房", "问答"}) {
            pages.add(new SlideShowView.ShowInfo(picture + "?" + title, title));
        }
        // Page taps arrive as Messages on this main-looper Handler, with a SlideClickInfo holding
        // the tapped position as msg.obj; returning true marks them handled.
        slides.setData(pages, new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("tapped page " + ((SlideShowView.SlideClickInfo) msg.obj).position);
            return true;
        }));
        show(slides);
        System.out.println("shows: " + pageText(page(slides.viewPager)));
        // Moves one page on; the 40 frames after it let the pager's smooth scroll finish, so
        // page() finds a child whose left equals the scroll offset.
        slides.viewPager.setCurrentItem(slides.viewPager.getCurrentItem() + 1);
        frames(40);
        System.out.println("next: " + pageText(page(slides.viewPager)));
        // The tap's message to the Handler waits in the main looper's queue; idle() below runs it,
        // which prints the position.
        page(slides.viewPager).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== HtmlFormater");
        String html = "<p>首付<b>三成</b><!-- 备注 --></p><script>track();</script><pre>  月供 5000</pre>";
        System.out.println(html + "\n  -> " + HtmlFormater.htmlTotext(html));
    }

    /**
     * Sets the view as m_Activity's whole content and moves the main looper 100 ms, so layout and
     * posted work are done before the caller reads it.
     */
    private void show(View view) {
        m_Activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Frames of 16 ms, drawn as a screen would: smooth scrolls and animations move with them. */
    private void frames(int count) {
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each step moves the clock 16 ms and draws the whole window into the reused 320×480
            // bitmap, so views that advance a scroll or animation while drawing move on.
            m_Activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    /** A second for the slide-and-remove steps, which run in the background. */
    private static void background() throws InterruptedException {
        // 40 sleeps of 25 ms make one second of real time; idling after each runs whatever other
        // threads posted to the main looper in between.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A picker's centre row: the one drawn larger. */
    private static int centre(ListView list) {
        // Starts at child 0 and moves only on a strictly larger text size, so the first of equal
        // sizes wins: sizes 14, 14, 18, 14 give 2, and one child or none gives 0.
        int centre = 0;
        for (int i = 1; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getTextSize() > ((TextView) list.getChildAt(centre)).getTextSize()) {
                centre = i;
            }
        }
        return centre;
    }

    private static String shown(View picker, int... lists) {
        StringBuilder shown = new StringBuilder();
        for (int id : lists) {
            ListView list = picker.findViewById(id);
            shown.append(((TextView) list.getChildAt(centre(list))).getText()).append(' ');
        }
        return shown.toString();
    }

    private static void tapBelow(ListView list) {
        // below is a child index; adding getFirstVisiblePosition gives the adapter position that
        // performItemClick expects, so first visible 5 and centre child 2 give child 3 at position
        // 8.
        int below = centre(list) + 1;
        list.performItemClick(list.getChildAt(below), list.getFirstVisiblePosition() + below, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ViewGroup page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page lined up with the view has its left edge at the pager's scroll offset;
            // mid-scroll no child matches and null is returned.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ViewGroup) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A slide's title and number, which item_ad_view holds for the code but doesn't show. */
    private static String pageText(ViewGroup page) {
        return ((TextView) page.findViewById(R.id.tv_title)).getText() + " " + ((TextView) page.findViewById(R.id.tv_page)).getText();
    }

    /** The texts a view shows, in order. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Newlines become spaces and one space follows each text, so a row with texts A and B
            // reads "A B " with a trailing space.
            return ((TextView) view).getText().toString().replace('\n', ' ') + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * month is zero-based as in Calendar's constants; clear() drops the current time of day, so
     * date(2020, Calendar.FEBRUARY, 1) is 1 February 2020 at 00:00:00.000 local time.
     */
    private static java.util.Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
