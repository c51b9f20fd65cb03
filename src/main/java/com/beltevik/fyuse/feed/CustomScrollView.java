/*
 * ScrollView that moves chosen views at fractions of its own scroll offset for a parallax effect,
 * tracks whether it sits at the top or bottom, and shares touches and flings with the inner list,
 * grid or pager that AppController reports as active. onScrollChanged updates the reachedTop and
 * reachedBottom flags and the parallax offsets; onInterceptTouchEvent reads those flags and the
 * inner view's scroll offset to decide whether to take a gesture or leave it to the children.
 * startScrollerTask polls the scroll position until it stops, then may snap back to the top.
 */
package com.beltevik.fyuse.feed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.R;
import com.nirhart.parallaxscroll.views.ParallaxedView;

import java.util.ArrayList;

/**
 * Scroll view that applies a parallax effect to its child views.
 */
public class CustomScrollView extends ScrollView {
    private static final int DEFAULT_PARALLAX_VIEWS = 1;
    /**
     * Each successive parallaxed view divides the scroll by a value multiplied by this factor once
     * more, so later views move less.
     */
    private static final float DEFAULT_INNER_PARALLAX_FACTOR = 1.9f;
    private static final float DEFAULT_PARALLAX_FACTOR = 1.9f;
    private static final float DEFAULT_ALPHA_FACTOR = -1f;
    /**
     * With 1.0 the alpha set on parallaxed views is simply 100 divided by the scroll offset.
     */
    private static final float alphaFactor = 1.0f;


    private OnScrollViewListener mListener;


    private int numOfParallaxViews = DEFAULT_PARALLAX_VIEWS;
    private float innerParallaxFactor = DEFAULT_INNER_PARALLAX_FACTOR;
    private float parallaxFactor = DEFAULT_PARALLAX_FACTOR;
    /**
     * Views here move with the scroll; those in parallaxedViewsTop move the other way.
     */
    private ArrayList<ParallaxedView> parallaxedViews = new ArrayList<ParallaxedView>();
    private ArrayList<ParallaxedView> parallaxedViewsTop = new ArrayList<ParallaxedView>();

    /**
     * Scroll position from the previous poll of the stop check.
     */
    private int initialPosition;

    private final int threshold = 0;

    private Runnable scrollerTask;

    private Boolean reachedTop = true; //assume we are at the top in the beginning

    private Boolean reachedBottom = false;// assume we are not at the bottom in the beginning

    /**
     * Last touch Y seen by onInterceptTouchEvent, used to get the direction between events.
     */
    private float oldY = 0;
    /**
     * Delay in milliseconds between polls of the stop check.
     */
    private int newCheck = 100;
    /**
     * Pixels of content still below the visible area, set in onScrollChanged; zero or less means
     * the bottom is reached.
     */
    private int diff = 0;

    /**
     * Last deltaY passed to overScrollBy, recorded there.
     */
    private int deltaY = 0;
    /**
     * Last positive velocity given to fling.
     */
    private int velocityY = 0;


    /**
     * Without attributes init is skipped, so the default factors and view count stay.
     */
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {

        // The TypedArray must be recycled after reading, which happens right below.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll);

        // indices into the ParallaxScroll styleable
        parallaxFactor = typeArray.getFloat(0, DEFAULT_PARALLAX_FACTOR);
        innerParallaxFactor = typeArray.getFloat(2, DEFAULT_INNER_PARALLAX_FACTOR);
        numOfParallaxViews = typeArray.getInt(3, DEFAULT_PARALLAX_VIEWS);

        typeArray.recycle();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation is done, so the parallaxed views are collected here
        // rather than in a constructor.
        makeViewsParallax();
    }

    private void makeViewsParallax() {
        // Only the first child is used, and only if it is a ViewGroup; its first
        // numOfParallaxViews children become parallaxed, capped by its child count, so the default
        // of 1 takes just the first.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup viewsHolder = (ViewGroup) getChildAt(0);
            int numOfParallaxViews = Math.min(this.numOfParallaxViews, viewsHolder.getChildCount());
            for (int i = 0; i < numOfParallaxViews; ++i) {
                ParallaxedView parallaxedView = new ScrollViewParallaxedItem(viewsHolder.getChildAt(i));
                parallaxedViews.add(parallaxedView);
            }
        }
    }

    /**
     * Views added later join after the inflated ones and so get larger divisors.
     */
    public void addParallaxView(View v) {
        ParallaxedView parallaxedView = new ScrollViewParallaxedItem(v);
        parallaxedViews.add(parallaxedView);
    }

    /**
     * Top views keep multiplying the divisor left over after the main list.
     */
    public void addParallaxViewTop(View v) {
        ParallaxedView parallaxedView = new ScrollViewParallaxedItem(v);
        parallaxedViewsTop.add(parallaxedView);
    }

    /**
     * The task treats an unchanged scrollY between two polls as a stopped scroll.
     */
    private void initStopCheckTask() {
        scrollerTask = new Runnable() {

            public void run() {

                int newPosition = getScrollY();
                if (initialPosition - newPosition == 0) {//has stopped
                    setSmoothScrollingEnabled(true);
                    // Snaps to the top when more content remains below than has been scrolled,
                    // e.g. scrolled 200 with 500 left below.
                    if (diff > newPosition) {
                        smoothScrollTo(0, 0);
                    }
                } else {
                    initialPosition = getScrollY();
                    // Still moving: samples again and reposts itself until the position stops
                    // changing.
                    postDelayed(scrollerTask, newCheck);
                }
            }
        };

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // a large jump away from the top is reset to the top
        if (oldt == 0 && t > 300) {
            // scrollTo itself triggers another onScrollChanged with t of 0, which goes through the
            // else branch and updates the flags.
            scrollTo(0, 0);
        } else {
            // Example: child top 0 and bottom 2000, height 800, scrollY 1200 gives 2000 - (800 +
            // 1200 + 0) = 0, so the bottom counts as reached and the end-of-feed event is
            // registered on every scroll callback while it stays there.
            View view = getChildAt(getChildCount() - 1);
            //view.getBottom() -> position of the lower corner of the view
            //getHeight() + getScrollY() -> actual position of the bottom of the scrollview
            diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));
            if (t <= 0) {
                reachedTop = true;
            } else {
                reachedTop = false;
            }

            if (diff <= 0) {
                reachedBottom = true;
                CountlyEvents.registerFeedReachedEndOfFeed();
            } else {
                reachedBottom = false;
            }

            if (mListener != null) {
                // The listener receives itself as the argument.
                mListener.onScrollChanged(mListener);
            }

            float scrolledTop = t;
            float parallax = parallaxFactor;
            // Offset 0 or less gives 1; offset 50 gives 2, offset 200 gives 0.5.
            float ratio = scrolledTop <= 0 ? 1 : 100 / (scrolledTop * alphaFactor);


            for (ParallaxedView parallaxedView : parallaxedViews) {
                // With factors of 1.9, an offset of 361 moves the first view 190 and the second
                // 100 (361 / 3.61).
                parallaxedView.setOffset(scrolledTop / parallax);
                parallax *= innerParallaxFactor;
                parallaxedView.setAlpha(ratio);
                parallaxedView.animateNow();
            }

            for (ParallaxedView parallaxedView : parallaxedViewsTop) {
                // Top views move against the scroll at 1.5 times the rate, with the divisor
                // carried on from the main list.
                parallaxedView.setOffset(-scrolledTop * 1.5f / parallax);
                parallax *= innerParallaxFactor;
                parallaxedView.animateNow();
            }
        }
    }

    public void setOnScrollViewListener(OnScrollViewListener l) {
        this.mListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Every touch goes to the active image view first, so it and this view both receive
            // the event; a NullPointerException there is swallowed.
            if (AppController.getActiveImageView() != null) {
                AppController.getActiveImageView().dispatchTouchEvent(ev);
            }
        } catch (NullPointerException ex) {

        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalStateException ex) {

        }
        // Reached only when the superclass throws IllegalStateException; the event is then
        // reported as not consumed.
        return false;
    }

    /*
    returns true if the event should be intercepted and handled by this view and
     false if the event should be passed down to the child views
    */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_UP is never intercepted, so children always get the end of a tap.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            return false;
        }

        // Outside an active feed profile every gesture is left to the children.
        if (!AppController.isActiveFeedProfile()) {
            return false;
        }
        /*
            The reachedTop and reachedBottom checks skip moves upwards while at the top
            and moves downwards while at the bottom.

            If the active inner list has already been scrolled, the event is left to it.
            */

        if (AppController.getActiveListView() instanceof ListView) {
            // An inner view scrolled down at all keeps the gesture, so it scrolls back before this
            // view moves.
            if (((ListView) AppController.getActiveListView()).computeVerticalScrollOffset() > 0) {
                return false;
            }
        } else if (AppController.getActiveListView() instanceof CustomGridView) {
            if (((CustomGridView) AppController.getActiveListView()).computeVerticalScrollOffset() > 0) {
                return false;
            }
        } else if (AppController.getActiveListView() instanceof ViewPager) {
            return false;
        }

        float deltaY = ev.getY();
        // Positive when the finger moves up, e.g. oldY 400 and now 380 gives 20, a downward
        // content scroll; oldY is updated for every event that gets this far, including
        // ACTION_DOWN.
        float hookDeltaY = oldY - deltaY;
        oldY = deltaY;

        if (hookDeltaY == 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false; //we don't care about zero scrolls
        } else if (reachedTop && hookDeltaY < 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            //we don't care about scrolls upwards when at the top
            return false;
        } else if (reachedBottom && ev.getAction() == MotionEvent.ACTION_MOVE && hookDeltaY > 0) {
            //we don't care about scrolls downwards when reached the bottom
            return false;
        } else {
            // Removing the pending stop check keeps it from firing while a gesture is still under
            // way.
            removeCallbacks(scrollerTask);    //pauses the pending stop check
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * The task is made on first use; each call samples the position and schedules a poll after
     * newCheck milliseconds.
     */
    public void startScrollerTask() {
        initialPosition = getScrollY();
        if (scrollerTask == null) {
            initStopCheckTask();
        }

        postDelayed(scrollerTask, newCheck);
    }


    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        this.deltaY = deltaY;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // A clamped positive scrollY means the bottom limit was hit; the flags are set here
        // because the scroll position, and so onScrollChanged, may not change.
        if (clampedY && scrollY > 0) {
            reachedBottom = true;
            reachedTop = false;
        }
    }

    /**
     * For a positive velocity the fling is passed on to the active list or grid view
     * (or done as a smoothScrollBy before Lollipop), and this view flings with a velocity
     * scaled by how fast the fling was.
     *
     * @param velocityY the initial vertical velocity
     */
    @Override
    public void fling(int velocityY) {
        // Only positive flings are shared with the inner view.
        if (velocityY > 0) {
            // Share of the maximum fling velocity, e.g. 4000 of 8000 gives 0.5.
            float flingVelocityPercentage = (float) velocityY / ViewConfiguration.get(CustomScrollView.this.getContext()).getScaledMaximumFlingVelocity();
            this.velocityY = velocityY;

            if (AppController.getActiveListView() instanceof ListView) {
                // AbsListView.fling exists from Lollipop; earlier versions scroll 2000 times the
                // share over 800 ms, e.g. 0.5 gives 1000 pixels.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((ListView) AppController.getActiveListView()).fling(velocityY);
                } else {
                    ((ListView) AppController.getActiveListView()).smoothScrollBy((int) (2000 * flingVelocityPercentage), 800);
                }
            } else if (AppController.getActiveListView() instanceof CustomGridView) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((CustomGridView) AppController.getActiveListView()).fling(velocityY);
                } else {
                    ((CustomGridView) AppController.getActiveListView()).smoothScrollBy((int) (2000 * flingVelocityPercentage), 800);
                }

            } else if (AppController.getActiveListView() instanceof ViewPager) {
            }
            // Below 0.7 this view flings at triple speed, e.g. 4000 becomes 12000; otherwise it
            // keeps the given velocity.
            if (flingVelocityPercentage < 0.7) {
                super.fling(velocityY * 3);
            } else if (flingVelocityPercentage < 0.14) {
                super.fling(velocityY * 2);
            } else {
                super.fling(velocityY);
            }
        } else {
            // Upward and zero flings go straight to the superclass.
            super.fling(velocityY);
        }
    }


    public interface OnScrollViewListener {
        void onScrollChanged(OnScrollViewListener observer);

    }

    protected class ScrollViewParallaxedItem extends ParallaxedView {

        public ScrollViewParallaxedItem(View view) {
            super(view);
        }

        @Override
        protected void translatePreICS(View view, float offset) {
            // offsetTopAndBottom is relative, so the view moves by the change since the last
            // offset, e.g. from 10 to 25.7 it moves 15 and 25 is stored.
            view.offsetTopAndBottom((int) offset - (int) lastOffset);
            lastOffset = (int) offset;
        }

    }
}
