package com.beltevik.fyuse.explore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of channel cells. Inside a scroll view (which leaves its height open) it takes the full
 * height of all its rows, so the scroll view scrolls the grid together with what lies above and
 * below it; given a height, it scrolls its rows itself like any grid.
 */
public class ChannelsGridView extends GridView {

    public ChannelsGridView(Context context) {
        super(context);
    }

    public ChannelsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
