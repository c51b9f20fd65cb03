/*
 * List view adding parallax headers and scroll analysis to AListView. One internal scroll listener
 * receives every scroll event and fans it out to the ParallaxListViewHelper, the caller's
 * OnScrollListener and an OnDetectScrollListener, which gets direction, top, bottom and
 * near-bottom events. During a fling it switches global rendering off through AppController and
 * back on when scrolling stops or slows. Touches are also copied to the active image view.
 */
package com.beltevik.fyuse.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.beltevik.fyuse.AppController.AppController;
import com.nirhart.parallaxscroll.views.ParallaxListViewHelper;

public class ListView extends AListView {

    private ParallaxListViewHelper helper;

    /**
     * Kept here because the base listener slot holds the internal fan-out listener.
     */
    private OnScrollListener onScrollListener;
    private OnDetectScrollListener onDetectScrollListener;
    /**
     * Set by touch-scroll or fling; this class never resets it, so after any movement every idle
     * state reports onScrollStopped.
     */
    private boolean wasMoved = false;
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mTotalItemCount = 0;

    private int oldPosition = 0;
    /**
     * Pixel distance moved in the previous scrolled onScroll call, used to spot a slowing fling.
     */
    private int oldSpeed = 0;

    public ListView(Context context) {
        super(context);
        onCreate(context, null, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context, attrs, null);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Each touch reaches the active image view first; a NullPointerException there is
            // swallowed so the list still handles the event.
            if(AppController.getActiveImageView() != null)
                AppController.getActiveImageView().dispatchTouchEvent(ev);
        }
        catch(java.lang.NullPointerException e)
        {
        }
        boolean result = false;
        try {
            // An IllegalStateException from the list's own handling is swallowed and the event
            // reported as not handled.
            result = super.dispatchTouchEvent(ev);
        }
        catch(java.lang.IllegalStateException e)
        {

        }
        return result;
    }

    private void onCreate(Context context, AttributeSet attrs, Integer defStyle) {

        if (!isInEditMode()) {

            helper = new ParallaxListViewHelper(context, attrs,
                    this);
            // Replaced at once by setListeners; the helper still gets events because that listener
            // calls it directly.
            super.setOnScrollListener(helper);

            setListeners();

            // Half the default friction lets flings coast farther; a velocity scale of 0.4 lowers
            // the starting fling speed.
            setFriction(ViewConfiguration.getScrollFriction() / 2);

            setVelocityScale(0.4f);
        }
    }

    private void setListeners() {
        super.setOnScrollListener(new OnScrollListener() {
            private int oldTop;
            private int oldFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (helper != null) helper.onScrollStateChanged(view, scrollState);

                if (onDetectScrollListener != null) {
                    // The caller's listener hears state changes only while a detect listener is
                    // set, whereas onScroll forwards to it regardless.
                    if (onScrollListener != null)
                        onScrollListener.onScrollStateChanged(view, scrollState);
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_FLING:
                            // Rendering pauses during a fling and resumes at idle, or earlier when
                            // onScroll sees the fling slow.
                            AppController.setRender(false);
                            wasMoved = true;
                            onDetectScrollListener.onFlingFromPosition(oldFirstVisibleItem);
                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            AppController.setRender(true);
                            if (wasMoved)
                                onDetectScrollListener.onScrollStopped();
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            wasMoved = true;
                            onDetectScrollListener.onTouching();
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                // Header rows are subtracted so onScrolling counts data rows only; e.g. one header
                // and raw index 3 gives 2.
                mFirstVisibleItem = firstVisibleItem - getHeaderViewsCount();
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;

                int newPosition = computeVerticalScrollOffset();
                boolean hasScrolled = false;

                if (newPosition != oldPosition) {
                    hasScrolled = true;
                }
                if (!AppController.canRender()) {

                    // re-enable rendering once the fling has slowed down
                    if (hasScrolled) {
                        // Rendering returns only when this step is exactly one pixel shorter than
                        // the last; e.g. offset 500 to 489 gives speed 11, and a previous speed of
                        // 12 calls setRender(true). An unchanged offset resets the previous speed
                        // to 0.
                        int speed = Math.abs(oldPosition - newPosition);
                        if (speed + 1 == oldSpeed)
                            AppController.setRender(true);

                        oldSpeed = speed;
                    } else {
                        oldSpeed = 0;
                    }
                }

                // Order: onScrolling, the helper, the caller's listener, then position and
                // direction checks; oldPosition updates last so each step compares against the
                // previous call.
                if (onDetectScrollListener != null && hasScrolled)
                    onDetectScrollListener.onScrolling(mFirstVisibleItem, visibleItemCount, totalItemCount);
                if (helper != null) {
                    helper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (onScrollListener != null)
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (onDetectScrollListener != null) {
                    onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                oldPosition = newPosition;
            }

            private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // These checks use raw indices including headers; e.g. 50 rows, first 40, 5
                // visible: 45 is below 50 so no onBottom, but 10 remaining is within 5 + 8, so
                // onAlmostBottom fires.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onDetectScrollListener.onBottom();
                }

                if (totalItemCount - firstVisibleItem <= (visibleItemCount + 8)) {
                    onDetectScrollListener.onAlmostBottom();
                }


                View view = absListView.getChildAt(0);
                int top = (view == null) ? 0 : view.getTop();

                // With the same first row, a larger top of the first child reports onUpScrolling
                // and a smaller one onDownScrolling; otherwise the index decides, and reaching
                // index 0 with rows visible also reports onTop.
                if (firstVisibleItem == this.oldFirstVisibleItem) {
                    if (top > this.oldTop) {
                        onDetectScrollListener.onUpScrolling();
                    } else if (top < this.oldTop) {
                        onDetectScrollListener.onDownScrolling();
                    }
                } else {
                    if (firstVisibleItem < this.oldFirstVisibleItem) {
                        onDetectScrollListener.onUpScrolling();
                        if (firstVisibleItem == 0 && visibleItemCount > 0) {
                            onDetectScrollListener.onTop();
                        }
                    } else {
                        onDetectScrollListener.onDownScrolling();
                    }
                }

                this.oldTop = top;
                this.oldFirstVisibleItem = firstVisibleItem;
            }


        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        helper.setOnScrollListener(onScrollListener);
        this.onScrollListener = onScrollListener;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    public void addParallaxedHeaderView(View v) {
        // Added as a list header first, then registered with the helper; addParallaxedViewTop
        // below registers with the helper only.
        super.addHeaderView(v);
        helper.addParallaxedHeaderView(v);
    }

    public void addParallaxedViewTop(View v) {
        helper.addParallaxedViewTop(v);
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public void addParallaxedHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        helper.addParallaxedHeaderView(v, data, isSelectable);
    }
}
