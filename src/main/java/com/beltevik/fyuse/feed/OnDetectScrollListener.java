/*
 * Receiver for scroll events from the feed ListView: touching, flinging and stopping, scroll
 * direction, and reaching the top, bottom or near bottom.
 */
package com.beltevik.fyuse.feed;

public interface OnDetectScrollListener {
    public void onScrollStopped();
    public void onBottom();
    public void onTouching();
    public void onFling();
    public void onOverScrolled(int offset);
    public void onOverScrolledTop();
    public void onAlmostBottom();
    public void onScrolling(int firstVisibleItem, int mVisibleItemCount, int mTotalItemCount);
    public void onScrollSlow();
    public void onFlingFromPosition(int position);
    public void onTop();
    public void onUpScrolling();
    public void onDownScrolling();
}
