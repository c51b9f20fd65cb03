package com.beltevik.fyuse.explore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of channel cells; the tutorials list its videos in it.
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
}
