package com.beltevik.fyuse.feed;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform list under its own name, so that the package's ListView, which shadows the
 * platform's name, can extend it.
 */
public class AListView extends android.widget.ListView {

    public AListView(Context context) {
        super(context);
    }

    public AListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
