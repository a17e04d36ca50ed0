/*
 * Exercises custom views through layout, drawing and hand-built touch events in a plain
 * Robolectric activity. FlowLayout is checked on where it places children after layout, and
 * CicleImageDrawable on its size and the circle it draws. ScaleImageView is checked on the message
 * it posts for a two-finger spread, and MyScrollView and OptionsGallery on which gestures they
 * take or leave. Helpers build single- and two-pointer MotionEvents and advance the main looper
 * 100 ms at a time.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.ui.app.MyScrollView;
import com.elvaren.base.ui.myview.CicleImageDrawable;
import com.elvaren.base.ui.myview.FlowLayout;
import com.elvaren.base.ui.myview.OptionsGallery;
import com.elvaren.base.ui.myview.ScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** FlowLayout, CicleImageDrawable, and the touch rules of MyScrollView, OptionsGallery and ScaleImageView. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity m_Activity;

    @Before
    public void open() {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void flowLayoutWrapsItsChildrenIntoRows() {
        LinearLayout root = new LinearLayout(m_Activity);
        root.setOrientation(LinearLayout.VERTICAL);
        FlowLayout flow = new FlowLayout(m_Activity);
        // Full width of the root, with the height taken from its rows.
        root.addView(flow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < 6; i++) {
            TextView tag = new TextView(m_Activity);
            tag.setText("标签" + i);
            tag.setWidth(100);
            tag.setHeight(40);
            // The third tag is GONE, so the layout must skip it.
            tag.setVisibility(i == 2 ? View.GONE : View.VISIBLE);
            flow.addView(tag);
        }
        m_Activity.setContentView(root);
        idle();
        // 320 px hold two 100 px tags with 13 px between; rows are 40 + 13 high; the gone one takes no room.
        List<String> places = new ArrayList<String>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            places.add(flow.getChildAt(i).getLeft() + "," + flow.getChildAt(i).getTop());
        }
        // Worked through: tags at 0 and 113 end at 213, and a third would end at 326, past 320, so
        // it starts a new row at top 53; the gone child keeps 0,0.
        assertEquals("[0,0, 113,0, 0,0, 0,53, 113,53, 0,106]", places.toString());
        // The expected height is the last row's top, 106, plus one 53 px row step plus 5 px.
        assertEquals(106 + 53 + 5, flow.getHeight());
    }

    @Test
    public void cicleImageDrawableIsARoundOfThePicturesShorterSide() {
        // A 200 by 100 picture: the round takes the shorter side, 100.
        CicleImageDrawable round = new CicleImageDrawable(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertEquals(100, round.getIntrinsicWidth());
        assertEquals(100, round.getIntrinsicHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        round.draw(canvas);
        ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(canvas).getDrawnCircle(0);
        // The centre and the radius are each half of the 100 px side.
        assertEquals("50.0 50.0 50.0", circle.centerX + " " + circle.centerY + " " + circle.radius);
    }

    @Test
    public void scaleImageViewReportsAPinchOutOnly() {
        final List<Object> scaled = new ArrayList<Object>();
        ScaleImageView image = new ScaleImageView(m_Activity);
        // Records what and whether obj is the view itself.
        image.setScaleHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                scaled.add(msg.what + " " + (msg.obj == image));
            }
        });
        m_Activity.setContentView(image);
        // Fingers 100 px apart part to 500 px: enlarge.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 100, 200));
        // Pointer 1 starts at (100,200), 100 px from pointer 0, and ends at (400,500), where dx
        // 300 and dy 400 give 500 px.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, 100, 100, 400, 500));
        idle();
        assertEquals("[" + ScaleImageView.OPERATION_PD_SCALE + " true]", scaled.toString());
        // m_DidScale is read straight from the view.
        assertTrue(image.m_DidScale);
        // Closing in, or no change, is no enlarging.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 400, 500));
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, 100, 100, 400, 500));
        idle();
        // The second gesture starts and ends 500 px apart, so no second message arrives.
        assertEquals(1, scaled.size());
        // Two toasts in all are expected across both gestures.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void scrollingParentsLeaveSidewaysDragsAndGalleriesFlings() {
        MyScrollView scroll = new MyScrollView(m_Activity, null);
        View content = new View(m_Activity);
        // The content is taller than the window, so the scroll view has room to scroll.
        content.setMinimumHeight(2000);
        scroll.addView(content);
        m_Activity.setContentView(scroll);
        idle();
        // A mostly sideways drag of 60 across and 20 down is left to the children; 5 across and 60
        // down is taken.
        assertFalse(drag(scroll, 60, 20));
        assertTrue(drag(scroll, 5, 60));

        OptionsGallery gallery = new OptionsGallery(m_Activity, null);
        gallery.setAdapter(new ArrayAdapter<String>(m_Activity, android.R.layout.simple_list_item_1, new String[] {"一", "二", "三", "四"}));
        m_Activity.setContentView(gallery);
        idle();
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 300, 50);
        // A fling from x 300 to x 20 at -8000 px/s: onFling returns false.
        assertFalse(gallery.onFling(down, event(MotionEvent.ACTION_UP, 20, 50), -8000, 0));
        // Nothing set moving (a Gallery's fling would post its next step here).
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // The selection stays on the first item.
        assertEquals(0, gallery.getSelectedItemPosition());
    }

    /** Whether the scroll view takes a drag of (dx, dy) from its children. */
    private static boolean drag(MyScrollView scroll, int dx, int dy) {
        // The down gives the view the start of the gesture; the result for the move is the answer.
        scroll.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        return scroll.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy));
    }

    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] places = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // fingers[0].id keeps its default of 0, so the two pointers have ids 0 and 1.
        fingers[1].id = 1;
        places[0].x = x0;
        places[0].y = y0;
        places[1].x = x1;
        places[1].y = y1;
        // The pointer index shifted into the action marks pointer 1 as the one going down or up;
        // the remaining arguments are meta state, button state, x and y precision of 1, then
        // device, edge flags, source and flags, all 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void idle() {
        // 100 ms of main-looper time, which these tests rely on for posted layout and messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
