/*
 * Robolectric tests for SlidingMenu, WindowButton with its menu, and the rows of
 * SlideRemoveAdapter, on a plain Activity. The SlidingMenu tests wrap two 100 px frames in a
 * LinearLayout and step drawn frames so smooth scrolls finish before scrollX is read. The menu
 * tests show a WindowButton against an anchor view and check its buttons, clicks, clipboard and
 * background. The row tests build a ListView on Rows, send made-up touch events to a row's front
 * view, then let the adapter's background steps run through runTasks() before reading the left
 * margin and the item list.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.ui.app.SlideRemoveAdapter;
import com.elvaren.base.ui.app.SlidingMenu;
import com.elvaren.base.ui.myview.WindowButton;
import com.elvaren.fanggo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SlidingMenu, the long-press menu (WindowButton, ContextMenuView) and SlideRemoveAdapter's rows. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private Activity m_Activity;

    @Before
    public void open() {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void slidingMenuOpensAndCloses() {
        // A null AttributeSet gives the default padding.
        SlidingMenu menu = slidingMenu(new SlidingMenu(m_Activity, null));
        // The screen is 320 px wide; the menu leaves 100 dp (100 px here) of it.
        assertEquals(220, ((ViewGroup) menu.getChildAt(0)).getChildAt(1).getWidth());
        // Opening scrolls by the width of the wrapper's second frame, 220; toggle() from open
        // scrolls back to 0.
        menu.openMenu();
        frames();
        assertEquals(220, menu.getScrollX());
        menu.toggle();
        frames();
        assertEquals(0, menu.getScrollX());
    }

    @Test
    public void aReleasedSlidingMenuGoesToTheNearerSide() {
        SlidingMenu menu = slidingMenu(new SlidingMenu(m_Activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.rightPadding, "60px").build(), 0));
        assertEquals(260, ((ViewGroup) menu.getChildAt(0)).getChildAt(1).getWidth());
        // A release past half of 260 (130) finishes opening: 131 goes to 260, while 129 below goes
        // back to 0. Exactly 130 is not tested. onTouchEvent is called directly, so the event's
        // coordinates play no part.
        menu.scrollTo(131, 0);
        menu.onTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        frames();
        assertEquals(260, menu.getScrollX());
        menu.scrollTo(129, 0);
        menu.onTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        frames();
        assertEquals(0, menu.getScrollX());
    }

    @Test
    public void theLongPressMenuReportsTheButtonTappedAndCloses() {
        TextView anchor = new TextView(m_Activity);
        m_Activity.setContentView(anchor);
        idle();
        final List<String> tapped = new ArrayList<String>();
        WindowButton window = new WindowButton(m_Activity);
        // Buttons are added as varargs and keep that order as positions 0 to 2.
        window.getMenu().addButton("复制", "删除", "转发");
        window.getMenu().setOnMenuButtonClickListener((v, position) -> tapped.add(position + " " + ((TextView) v).getText()));
        window.show(anchor);
        idle();
        assertTrue(window.isShowing());
        // Three buttons and the two lines between them.
        assertEquals(5, window.getMenu().getChildCount());
        // Child 2 is the second button, since a line sits between neighbouring buttons, so the
        // listener gets position 1.
        window.getMenu().getChildAt(2).performClick();
        assertEquals("[1 删除]", tapped.toString());
        // A button tap closes the window as well as reporting it.
        assertFalse(window.isShowing());

        window.getMenu().copyToClipboard("房子");
        ClipboardManager clipboard = (ClipboardManager) m_Activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("房子", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // copyToClipboard writes the text to the system clipboard and shows one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theLongPressMenuSitsBelowAnAnchorAtTheTopAndAboveOthers() {
        FrameLayout screen = new FrameLayout(m_Activity);
        View top = new View(m_Activity);
        View lower = new View(m_Activity);
        screen.addView(top, new FrameLayout.LayoutParams(100, 40));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 40);
        // The lower anchor sits 200 px down; the top one touches the top of the screen.
        params.topMargin = 200;
        screen.addView(lower, params);
        m_Activity.setContentView(screen);
        idle();
        WindowButton window = new WindowButton(m_Activity);
        window.getMenu().addButton("复制");
        window.show(top);
        // An anchor at the top takes the down background, with the menu below it.
        assertEquals(R.drawable.bg_contxt_menu_down, shadowOf(window.getMenu().getBackground()).getCreatedFromResId());
        // Dismissed first so that the window can be shown again against the other anchor.
        window.dismiss();
        window.show(lower);
        assertEquals(R.drawable.bg_contxt_menu, shadowOf(window.getMenu().getBackground()).getCreatedFromResId());
    }

    @Test
    public void aRowSwipedLeftShowsItsDeleteButtonWhichRemovesIt() throws Exception {
        Rows rows = rows("一", "二", "三");
        View front = front(rows.m_List, 1);
        swipe(front, -50);
        // A 50 px pull opens the row fully: the front view's margin becomes minus the delete
        // button's 80 px width.
        assertEquals(-80, ((ViewGroup.MarginLayoutParams) front.getLayoutParams()).leftMargin);
        ((ViewGroup) rows.m_List.getChildAt(1)).getChildAt(1).performClick();
        runTasks();
        assertEquals("[一, 三]", rows.m_Items.toString());
        assertEquals(2, rows.m_List.getChildCount());
    }

    @Test
    public void aShortSwipeOrATapElsewhereClosesTheRow() throws Exception {
        Rows rows = rows("一", "二");
        View front = front(rows.m_List, 0);
        // A 30 px pull falls back to 0, while 45 px opens the row fully to -80.
        swipe(front, -30);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) front.getLayoutParams()).leftMargin);
        swipe(front, -45);
        assertEquals(-80, ((ViewGroup.MarginLayoutParams) front.getLayoutParams()).leftMargin);
        // Below the rows.
        rows.m_List.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
        runTasks();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) front.getLayoutParams()).leftMargin);
        assertEquals(2, rows.m_Items.size());
    }

    /** Rows of a text over an 80 px delete button, as a program builds them on SlideRemoveAdapter. */
    private static class Rows extends SlideRemoveAdapter {
        final List<String> m_Items;
        final ListView m_List;

        Rows(Activity activity, ListView list, String... items) {
            super(activity);
            m_List = list;
            m_Items = new ArrayList<String>(Arrays.asList(items));
        }

        public int getCount() {
            return m_Items.size();
        }

        public Object getItem(int position) {
            return m_Items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(parent.getContext());
            TextView text = new TextView(parent.getContext());
            text.setText(m_Items.get(position));
            row.addView(text, new LinearLayout.LayoutParams(0, 60));
            TextView delete = new TextView(parent.getContext());
            delete.setText("删除");
            row.addView(delete, new LinearLayout.LayoutParams(80, 60));
            enableSlide(text);
            enableDelete(delete, position);
            // The list is passed so that touches on it close an open row, as the short-swipe test
            // checks.
            enableCancelOnTouchOutSide(m_List);
            return row;
        }

        @Override
        protected void onRemove() {
            // The first row test removes 二 after tapping row 1's delete button, so
            // getCurPosition() there is that row's position.
            m_Items.remove(getCurPosition());
            // Without this the ListView keeps its old children and the child count stays at three.
            notifyDataSetChanged();
        }
    }

    private Rows rows(String... items) {
        ListView list = new ListView(m_Activity);
        m_Activity.setContentView(list);
        Rows rows = new Rows(m_Activity, list, items);
        list.setAdapter(rows);
        idle();
        return rows;
    }

    private static View front(ListView list, int row) {
        return ((ViewGroup) list.getChildAt(row)).getChildAt(0);
    }

    private static void swipe(View view, int dx) throws Exception {
        // The swipe starts at x = 200 and y = 10, inside a 60 px row, and moves only horizontally.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 10));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200 + dx, 10));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200 + dx, 10));
        runTasks();
    }

    /** The rows slide in steps on a background task; about a second lets a slide and a collapse end. */
    private static void runTasks() throws InterruptedException {
        // Forty 25 ms real sleeps, about one second, give the background task wall-clock time, and
        // each idle() runs whatever it posted to the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SlidingMenu slidingMenu(SlidingMenu menu) {
        LinearLayout wrapper = new LinearLayout(m_Activity);
        // Both frames are 100 x 100 here; the width checks read the second frame after SlidingMenu
        // has laid it out.
        wrapper.addView(new FrameLayout(m_Activity), new LinearLayout.LayoutParams(100, 100));
        wrapper.addView(new FrameLayout(m_Activity), new LinearLayout.LayoutParams(100, 100));
        menu.addView(wrapper);
        m_Activity.setContentView(menu);
        idle();
        return menu;
    }

    /** Drawn frames of 16 ms: a smooth scroll moves as the screen is drawn. */
    private void frames() {
        // Forty 16 ms frames, about 640 ms, each followed by a draw so a smooth scroll keeps
        // moving.
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            m_Activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        // downTime is 0 and metaState 0; only the action and position matter to these tests.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
