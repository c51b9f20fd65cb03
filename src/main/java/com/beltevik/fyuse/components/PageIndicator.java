package com.beltevik.fyuse.components;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 * 
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a ViewPager.
     * 
     * @param view
     */
    public void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     * 
     * @param view
     * @param initialPosition
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Moves the indicator's current position; it must stay below the page count of the bound
     * pager.
     */
    public void setCurrentItem(int item);

    /**
     * The indicator is itself a page change listener; this takes another listener to hear page
     * events too.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Call after the pager's page count changes.
     */
    public void notifyDataSetChanged();

}
