package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.beltevik.fyuse.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for parallaxscroll's ParallaxListViewHelper (com.nirhart.parallaxscroll, served by no
 * registry): the list's scroll listener that moves its parallaxed header views slower than the
 * list (by the distance scrolled over the parallax factor, each further one by the inner factor
 * again) and the views on top against it, then hands the scroll on to the listener set here.
 * The factors are the list's ParallaxScroll attributes.
 */
public class ParallaxListViewHelper implements AbsListView.OnScrollListener {
    private static final float DEFAULT_PARALLAX_FACTOR = 1.9f;
    private static final float DEFAULT_INNER_PARALLAX_FACTOR = 1.9f;

    private final ListView listView;
    private final float parallaxFactor;
    private final float innerParallaxFactor;
    private final List<ParallaxedView> headerViews = new ArrayList<ParallaxedView>();
    private final List<ParallaxedView> topViews = new ArrayList<ParallaxedView>();
    private AbsListView.OnScrollListener listener;

    public ParallaxListViewHelper(Context context, AttributeSet attrs, ListView listView) {
        this.listView = listView;
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll);
        parallaxFactor = typeArray.getFloat(0, DEFAULT_PARALLAX_FACTOR);
        innerParallaxFactor = typeArray.getFloat(2, DEFAULT_INNER_PARALLAX_FACTOR);
        typeArray.recycle();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    public void addParallaxedHeaderView(View v) {
        headerViews.add(new Item(v));
    }

    public void addParallaxedHeaderView(View v, Object data, boolean isSelectable) {
        headerViews.add(new Item(v));
    }

    public void addParallaxedViewTop(View v) {
        topViews.add(new Item(v));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0 && listView.getChildCount() > 0) {
            float scrolled = -listView.getChildAt(0).getTop();
            float parallax = parallaxFactor;
            for (ParallaxedView parallaxedView : headerViews) {
                parallaxedView.setOffset(scrolled / parallax);
                parallax *= innerParallaxFactor;
                parallaxedView.animateNow();
            }
            for (ParallaxedView parallaxedView : topViews) {
                parallaxedView.setOffset(-scrolled / parallax);
                parallax *= innerParallaxFactor;
                parallaxedView.animateNow();
            }
        }
        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private static class Item extends ParallaxedView {
        Item(View view) {
            super(view);
        }

        @Override
        protected void translatePreICS(View view, float offset) {
            view.offsetTopAndBottom((int) offset - (int) lastOffset);
            lastOffset = offset;
        }
    }
}
