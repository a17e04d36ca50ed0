/*
 * Lays out adapter items left to right and keeps as children only those overlapping the list's
 * width. Touches go to a GestureDetector whose scroll and fling change m_NextX or start the
 * Scroller. onLayout then reads the Scroller, clamps the offset to 0..m_MaxX, drops children that
 * left the window, adds items at either edge from the recycle queue and places all children from
 * m_DisplayOffset. m_LeftViewIndex and m_RightViewIndex bracket the children, so child i is
 * adapter position m_LeftViewIndex + 1 + i.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 水平滚动的列表: only the items on screen are child views, and views scrolled off are reused as
 * convertView. Scrolling and flinging move m_NextX and request a layout; onLayout then removes,
 * adds and positions the children for that offset.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter m_Adapter;
    /** Adapter position of the item just left of the first child. */
    private int m_LeftViewIndex = -1;
    /** Adapter position of the next item to add on the right. */
    private int m_RightViewIndex = 0;
    /** Scroll offset of the current layout, and the one the next layout moves to. */
    private int m_CurrentX;
    private int m_NextX;
    /** Largest scroll offset; known once the last item has been laid out. */
    private int m_MaxX = Integer.MAX_VALUE;
    /** Left of the first child. */
    private int m_DisplayOffset = 0;
    private int m_SelectedPosition = -1;
    private boolean m_DataChanged = false;
    private Scroller m_Scroller;
    private GestureDetector m_Gesture;
    private Queue<View> m_RemovedViewQueue = new LinkedList<View>();

    /**
     * onChanged keeps the scroll offset and defers the rebuild to onLayout, while onInvalidated
     * drops all children and the position at once.
     */
    private DataSetObserver m_DataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            m_DataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Scroller = new Scroller(context);
        m_Gesture = new GestureDetector(context, m_OnGesture);
    }

    /**
     * Only the layout bookkeeping is reset here; reset also clears the selection and the children.
     */
    private void initView() {
        m_LeftViewIndex = -1;
        m_RightViewIndex = 0;
        m_DisplayOffset = 0;
        m_CurrentX = 0;
        m_NextX = 0;
        m_MaxX = Integer.MAX_VALUE;
    }

    private void reset() {
        initView();
        m_SelectedPosition = -1;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return m_Adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so its changes no longer relayout this view.
        if (m_Adapter != null) {
            m_Adapter.unregisterDataSetObserver(m_DataObserver);
        }
        m_Adapter = adapter;
        if (m_Adapter != null) {
            m_Adapter.registerDataSetObserver(m_DataObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        // Children start at m_LeftViewIndex + 1, so position 7 with m_LeftViewIndex 4 is child 2;
        // a position off screen gives an index outside the children, for which getChildAt returns
        // null.
        return getChildAt(m_SelectedPosition - m_LeftViewIndex - 1);
    }

    /**
     * Scrolls so the item is fully in view. The adapter calls this from getView, that is in the
     * middle of a layout, so it only posts the scroll and does nothing for the item already
     * selected; otherwise each layout would start the next one.
     */
    @Override
    public void setSelection(int position) {
        if (position == m_SelectedPosition) {
            return;
        }
        m_SelectedPosition = position;
        post(new Runnable() {
            @Override
            public void run() {
                View child = getSelectedView();
                if (child == null) {
                    return;
                }
                // A child past the right edge scrolls forward by its overhang, e.g. right 500 in a
                // 480-wide list gives dx 20; one past the left edge gives a negative dx and
                // scrolls back.
                int dx = 0;
                if (child.getRight() > getWidth()) {
                    dx = child.getRight() - getWidth();
                } else if (child.getLeft() < 0) {
                    dx = child.getLeft();
                }
                if (dx != 0) {
                    // The scroll starts from m_NextX, the offset the next layout will use, and
                    // onLayout keeps asking for layouts until the Scroller finishes.
                    m_Scroller.startScroll(m_NextX, 0, dx, 0);
                    requestLayout();
                }
            }
        });
    }

    /**
     * Without an exact height the list is as high as its first item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && m_Adapter != null && m_Adapter.getCount() > 0) {
            // A recycled view is borrowed from the queue for this measurement and offered back, so
            // later fills can reuse it; measured unbounded, it reports its natural height, which
            // resolveSize then fits to the given spec.
            View child = m_Adapter.getView(0, m_RemovedViewQueue.poll(), this);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_RemovedViewQueue.offer(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    private void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Without params an item is as wide as its content and as high as the list.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // With preventRequestLayout true the child is added during onLayout without asking for yet
        // another layout.
        addViewInLayout(child, viewPos, params, true);
        // An item's own layout size is kept; wrap_content and match_parent are bounded by the list.
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (m_Adapter == null) {
            return;
        }

        if (m_DataChanged) {
            // The children are built again from the first item, keeping the scroll offset.
            int oldCurrentX = m_CurrentX;
            initView();
            removeAllViewsInLayout();
            // The children are then added again from item 0 with dx equal to minus the old offset:
            // with offset 300, items are added until their widths pass 300 plus the list width,
            // and item 0 is placed at -300.
            m_NextX = oldCurrentX;
            m_DataChanged = false;
        }

        // computeScrollOffset advances the animation and is true while it runs; its x then
        // replaces the offset set by touch.
        if (m_Scroller.computeScrollOffset()) {
            m_NextX = m_Scroller.getCurrX();
        }
        if (m_NextX <= 0) {
            m_NextX = 0;
            m_Scroller.forceFinished(true);
        }
        // m_MaxX stays Integer.MAX_VALUE until the last item has been added, so until then only
        // the left bound applies.
        if (m_NextX >= m_MaxX) {
            m_NextX = m_MaxX;
            m_Scroller.forceFinished(true);
        }

        // dx is how far the children move on screen: going from offset 100 to 140 gives dx -40,
        // shifting each child 40 pixels left.
        int dx = m_CurrentX - m_NextX;
        // Removing before filling lets the views that left be reused for the ones coming in.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        m_CurrentX = m_NextX;

        if (!m_Scroller.isFinished()) {
            // Posting the request lets the next frame's layout carry the fling on, rather than
            // asking for a layout while this one runs.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(final int dx) {
        int edge = 0;
        // The right side is filled from the last child's right edge and the left side from the
        // first child's left edge; with no children both start at 0.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        // Edges are tested already shifted by dx, the move that positionItems applies afterwards.
        while (rightEdge + dx < getWidth() && m_RightViewIndex < m_Adapter.getCount()) {
            View child = m_Adapter.getView(m_RightViewIndex, m_RemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();

            if (m_RightViewIndex == m_Adapter.getCount() - 1) {
                // rightEdge is measured against the layout at m_CurrentX, so the content ends at
                // m_CurrentX + rightEdge: content ending at 1000 in a 480-wide list gives m_MaxX
                // 520, and 0 when everything fits.
                m_MaxX = Math.max(0, m_CurrentX + rightEdge - getWidth());
            }
            m_RightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        // Items are inserted at index 0, and m_DisplayOffset moves left by each width so
        // positionItems starts them before the old first child.
        while (leftEdge + dx > 0 && m_LeftViewIndex >= 0) {
            View child = m_Adapter.getView(m_LeftViewIndex, m_RemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            m_LeftViewIndex--;
            m_DisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            // The removed child's width is added to m_DisplayOffset so the children after it keep
            // their place on screen.
            m_DisplayOffset += child.getMeasuredWidth();
            m_RemovedViewQueue.offer(child);
            removeViewInLayout(child);
            m_LeftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // Trailing children that start at or past the right edge are dropped, and m_RightViewIndex
        // steps back so they are added again when scrolled back into view.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            m_RemovedViewQueue.offer(child);
            removeViewInLayout(child);
            m_RightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            // Every child is placed edge to edge from m_DisplayOffset at its measured size, with
            // its top at 0.
            m_DisplayOffset += dx;
            int left = m_DisplayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The children still get the touch (pressed states); the gestures scroll the list.
        boolean handled = super.dispatchTouchEvent(ev);
        // The event counts as handled if either the children or the gestures consumed it.
        handled |= m_Gesture.onTouchEvent(ev);
        return handled;
    }

    private GestureDetector.OnGestureListener m_OnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch down stops a running fling so the list stays where the finger lands.
            m_Scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because a leftward fling, with negative velocity, moves the
            // content forward and raises the offset; the fling is bounded to 0..m_MaxX.
            m_Scroller.fling(m_NextX, 0, (int) -velocityX, 0, 0, m_MaxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A horizontal drag belongs to this list, not to a scrolling parent.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is the finger's movement reversed: dragging left 30 pixels gives +30 and
            // the offset grows, and onLayout clamps the result.
            m_NextX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(viewRect);
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    // Child i maps to adapter position m_LeftViewIndex + 1 + i, as in
                    // getSelectedView.
                    int position = m_LeftViewIndex + 1 + i;
                    performItemClick(child, position, m_Adapter.getItemId(position));
                    break;
                }
            }
            return true;
        }
    };
}
