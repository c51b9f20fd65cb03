/*
 * GridView that installs its own scroll listener in every constructor and turns AbsListView scroll
 * callbacks into higher-level events on an optional OnDetectScrollListener: fling, idle and touch
 * state changes, reaching the bottom, nearing the bottom, and scroll direction. Direction comes
 * from comparing the first visible position and the top pixel of the first child with the values
 * kept from the previous onScroll call.
 */
package com.beltevik.fyuse.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Custom grid view to override the methods needed
 */
public class CustomGridView extends GridView {

    private OnDetectScrollListener onDetectScrollListener;

    public CustomGridView(Context context) {
        super(context);
        setListeners();
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListeners();
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setListeners();
    }

    /**
     * Overriding widens the inherited protected method to public, so other views can check whether
     * this grid has been scrolled.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    private void setListeners() {
        // setOnScrollListener is not overridden, so a later call to it replaces this listener and
        // every detect event stops.
        super.setOnScrollListener(new OnScrollListener() {

            // Kept between onScroll calls; both start as if the grid sat at its first item with a
            // top of 0.
            private int oldTop;
            private int oldFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (onDetectScrollListener != null) {
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_FLING:
                            // Reports the position recorded by the last onScroll call, not a fresh
                            // one.
                            onDetectScrollListener.onFlingFromPosition(oldFirstVisibleItem);
                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            onDetectScrollListener.onScrollStopped();
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            onDetectScrollListener.onTouching();
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onDetectScrollListener != null) {
                    onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: first 10, visible 6, total 16 gives 16 >= 16, so onBottom fires.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onDetectScrollListener.onBottom();
                }
                // Fires within two items of the end, e.g. total 18, first 10, visible 6 gives 8 <=
                // 8; it can fire with onBottom in one call and repeats on every onScroll while
                // true.
                if (totalItemCount - firstVisibleItem <= visibleItemCount + 2) {
                    onDetectScrollListener.onAlmostBottom();
                }

                // Child 0 is the first visible view; it is null for an empty grid, which is
                // treated as a top of 0.
                View view = absListView.getChildAt(0);
                int top = (view == null) ? 0 : view.getTop();

                // Same first item: a larger top means the content moved down, read as scrolling
                // up; an equal top fires nothing.
                if (firstVisibleItem == oldFirstVisibleItem) {
                    if (top > oldTop) {
                        onDetectScrollListener.onUpScrolling();
                    } else if (top < oldTop) {
                        onDetectScrollListener.onDownScrolling();
                    }
                } else {
                    // A different first item decides direction by position alone.
                    if (firstVisibleItem < oldFirstVisibleItem) {
                        onDetectScrollListener.onUpScrolling();
                    } else {
                        onDetectScrollListener.onDownScrolling();
                    }
                }

                oldTop = top;
                oldFirstVisibleItem = firstVisibleItem;

            }
        });
    }

}
