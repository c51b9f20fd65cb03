package com.nirhart.parallaxscroll.views;

import android.os.Build;
import android.view.View;

/**
 * Stand-in for parallaxscroll's ParallaxedView (com.nirhart.parallaxscroll, served by no
 * registry): one view that a scrolling parent moves by an offset of its own, and fades. The
 * offset and alpha set are applied by animateNow; before Ice Cream Sandwich the subclass moves
 * the view itself (translatePreICS).
 */
public abstract class ParallaxedView {
    private final View view;
    protected float lastOffset;
    private float offset;
    private float alpha = 1f;

    public ParallaxedView(View view) {
        this.view = view;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    public void animateNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setTranslationY(offset);
            view.setAlpha(alpha);
            lastOffset = offset;
        } else {
            translatePreICS(view, offset);
        }
    }

    protected abstract void translatePreICS(View view, float offset);
}
