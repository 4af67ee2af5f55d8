/*
 * A horizontal pager: each visible child is measured to one page and laid out one per page side by
 * side. Touch drags move between pages and snap to a page when the finger lifts. onMeasure sets
 * pageWidth and pageHeight, onLayout places children and counts pageCount, and the touch and draw
 * code read both. The intercept and touch handlers share lastTouchX and touchState to decide when
 * a drag becomes a scroll. scrollToPage starts a Scroller animation that computeScroll advances
 * frame by frame, and onDraw paints one dot per page under the pages, highlighting currentPage.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import app.resources.AndroidColorManager;

public class PagedView extends ViewGroup {
    /** Duration multiplier (ms per pixel) for page scroll animations */
    private static final int QUICK_PAGE_SCROLL_MULTIPLIER = 2;

    /** Space kept below the pages for the page indicators */
    private static final int BOTTOM_MARGIN = 10;

    /*
     * Touch state machine
     */
    protected enum TouchState {
        /**
         * IDLE lets touches through to children; MOTION means a horizontal drag is scrolling the
         * pages.
         */
        IDLE, MOTION
    }

    protected int pageLimit;

    /**
     * The system-scaled distance in pixels a finger must move before a drag counts as a scroll.
     */
    protected int touchSlop;

    /** Current touch state */
    protected TouchState touchState;

    /** Last touch position */
    protected float lastTouchX;

    /**
     * A controller that assists in scrolling the widget
     */
    Scroller scroller;

    /** Width of each individual page inside the view */
    protected int pageWidth;

    /** Height of each individual page inside the view */
    protected int pageHeight;

    /** Number of pages in the view */
    protected int pageCount;

    /**
     * The page the indicators highlight and the snap logic moves from. It is set as soon as a
     * scroll starts, not when the scroll ends.
     */
    protected int currentPage = 0;

    protected int capacity;

    /** A velocity tracker used for monitoring touch motion */
    VelocityTracker velocityTracker;

    /**
     * Initializes a new instance of the paged view
     * 
     * @param context
     *            Context in which application is running
     */
    public PagedView(Context context, final int capacity,
            final int pageLimit) {
        super(context);
        this.capacity = capacity;
        this.pageLimit = pageLimit;
        this.touchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
        this.touchState = TouchState.IDLE;
        this.scroller = new Scroller(context);
        // ViewGroups skip onDraw by default; this turns it back on so the page indicators get
        // drawn.
        this.setWillNotDraw(false);
    }

    /**
     * Marks all children views as not cacheable
     */
    protected void disableDrawingCaches() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setDrawingCacheEnabled(false);
            child.destroyDrawingCache();
        }
    }

    /**
     * Marks all children views as cacheable
     */
    protected void enableDrawingCaches() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // Caches are built when a drag starts so the children can be drawn from bitmaps while
            // the pages move.
            child.buildDrawingCache();
            child.setDrawingCacheEnabled(true);
        }
    }

    /**
     * Scrolls the current view to given page
     * 
     * @param pageIndex
     *            The page number
     */
    protected void scrollToPage(int pageIndex) {
        // A request made while an animation is still running is ignored.
        if (!this.scroller.isFinished()) {
            return;
        }

        int startX = this.getScrollX();
        // endX is the distance to travel, not a position. With width 480, scrollX 100 and page 1
        // it is 380 px, which at 2 ms per pixel gives a 760 ms animation.
        int endX = this.getWidth() * pageIndex - this.getScrollX();

        this.scroller.startScroll(startX, 0, endX, 0, Math.abs(endX)
                * QUICK_PAGE_SCROLL_MULTIPLIER);
        this.currentPage = pageIndex;
        this.invalidate();
    }

    /**
     * Called by the framework to perform scrolling of the view
     */
    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has finished. Until then each frame
        // scrolls to the next x and asks for another redraw.
        if (!this.scroller.computeScrollOffset()) {
            return;
        }

        this.scrollTo(this.scroller.getCurrX(), 0);
        this.postInvalidate();
    }

    /**
     * Draws the page indicators on the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // pageCount starts at 1 in onLayout, so no indicators are drawn for a single page or for
        // no children.
        if (this.pageCount > 1) {
            final int height = this.getHeight();
            final int indicatorSize = 4;
            final int indicatorMargin = 5;
            // For 3 pages the dot row is 3 * 4 + 2 * 5 = 22 px wide. It is centered and shifted by
            // scrollX so the dots stay on screen while the content scrolls.
            final int totalWidth = this.pageCount * indicatorSize
                    + (this.pageCount - 1) * indicatorMargin;
            final int startX = (this.getWidth() - totalWidth) / 2
                    + this.getScrollX();
            final int x = startX + indicatorSize;
            // Dots sit 6 px above the bottom edge, inside the 10 px strip onMeasure leaves below
            // the pages. Each step moves 4 * 2 + 5 = 13 px.
            final int y = height - BOTTOM_MARGIN + indicatorSize;
            int color;

            float pageX = x;

            for (int i = 0; i < this.pageCount; i++) {
                color = i == this.currentPage ? AndroidColorManager
                        .getInstance().getColor("flexgrid.selected")
                        : AndroidColorManager.getInstance().getColor(
                                "flexgrid.normal");
                Paint colorpaint = new Paint();
                colorpaint.setColor(color);
                canvas.drawCircle(pageX, y, indicatorSize, colorpaint);

                pageX += indicatorSize * 2 + indicatorMargin;
            }
        }
    }

    /**
     * Intercepts touch events from the underlying child views
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children, so this intercepts only while in
        // MOTION.
        final boolean allow = true;
        final float x = ev.getX();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.lastTouchX = x;
            // A finger landing during a running scroll goes straight to MOTION, so it catches the
            // page rather than reaching a child.
            this.touchState = this.scroller.isFinished() ? TouchState.IDLE
                    : TouchState.MOTION;
            break;

        case MotionEvent.ACTION_MOVE:
            // Only the distance from the down position counts; crossing touchSlop starts the drag.
            final int xDiff = (int) Math.abs(x - this.lastTouchX);

            if (xDiff > touchSlop) {
                this.lastTouchX = x;
                this.touchState = TouchState.MOTION;
                enableDrawingCaches();
            }
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            this.touchState = TouchState.IDLE;
            disableDrawingCaches();
            break;

        default:
            break;
        }

        return this.touchState == TouchState.IDLE ? !allow : allow;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.pageCount = 1;
        final int childCount = getChildCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int childcount = 0;
        int visibleCount = 0;
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                visibleCount++;
            }
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                child.layout(x, y, x + pageWidth, y + pageHeight);
                childcount++;
                // The test holds only for the last visible child; every earlier child starts a new
                // page. With three visible children and width 480, they go at x 0, 480 and 960,
                // and pageCount ends at 3.
                if (childcount % 1 != 0
                        || childcount >= visibleCount) {
                    y = y + pageHeight;
                } else {
                    y = getPaddingTop();
                    this.pageCount++;
                }
                // The next x is the left edge of page number pageCount, offset by the left
                // padding.
                x = (this.pageCount - 1) * this.getWidth()
                        + getPaddingLeft();
            }
        }
    }

    /**
     * Measures the view and its pages
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int bottomMargin = 10;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        pageWidth = width - getPaddingLeft() - getPaddingRight();
        // pageHeight keeps a 10 px strip for the indicator dots, so an 800 px tall view without
        // padding gives 790 px pages.
        pageHeight = height - getPaddingTop() - getPaddingBottom()
                - bottomMargin;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Every child is forced to exactly one page size, whatever it asked for.
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(pageWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageHeight,
                            MeasureSpec.EXACTLY));
        }

        this.setMeasuredDimension(width, height);
    }

    /**
     * Fling threshold in pixels per second, since velocity is computed per 1000 ms below.
     */
    private static final int SNAP_VELOCITY = 1000;

    /**
     * Handles touch events on the view
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();

        // The tracker is obtained lazily and recycled when a drag ends.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Touching down stops a running page animation where it is.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            break;

        case MotionEvent.ACTION_MOVE:

            // deltaX is positive when the finger moves left, which scrolls toward later pages.
            final int deltaX = (int) (lastTouchX - x);
            lastTouchX = x;

            if (this.touchState == TouchState.MOTION) {
                int newScrollX = getScrollX() + deltaX;
                // A step is applied only while the new scroll stays between 0 and, not including,
                // the last page's left edge. Otherwise the step is dropped, not clamped.
                if (newScrollX >= 0
                        && newScrollX < (this.pageCount - 1)
                                * getWidth()) {
                    scrollBy(deltaX, 0);
                }
            } else if (deltaX > touchSlop || deltaX < -touchSlop) {
                this.touchState = TouchState.MOTION;
                enableDrawingCaches();
            }

            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (touchState == TouchState.MOTION) {
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fling right faster than 1000 px/s goes back a page and a fast fling left goes
                // forward, each only if such a page exists.
                if (velocityX > SNAP_VELOCITY
                        && this.currentPage > 0) {
                    scrollToPage(this.currentPage - 1);
                } else if (velocityX < -SNAP_VELOCITY
                        && this.currentPage < this.pageCount - 1) {
                    scrollToPage(this.currentPage + 1);
                } else {
                    int screenWidth = getWidth();
                    // Otherwise the view snaps to the nearest page. With width 480 and scrollX
                    // 700, (700 + 240) / 480 = 1; at scrollX 730 it becomes 2.
                    int destScreen = (getScrollX() + screenWidth / 2)
                            / screenWidth;
                    scrollToPage(destScreen);
                }

                velocityTracker.recycle();
                velocityTracker = null;
            }

            this.touchState = TouchState.IDLE;
            disableDrawingCaches();
            break;
        }

        // Every event is reported as handled.
        return true;
    }
}
