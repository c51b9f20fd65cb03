/*
 * Lets the page be dragged sideways and hidden by moving its scroll offset within zero and the
 * view width, toward the side chosen by initSide. An ObjectAnimator drives the offset through
 * setSlideTo, and slideTo clamps each value and updates progress. Touch events go first to the
 * host activity through doScroll and isSwiping. A GestureDetector then sorts each gesture as
 * horizontal or vertical, so a horizontal drag or fling, or a running animation, makes this view
 * intercept events from its children.
 */
package com.beltevik.fyuse.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeFullScreenPage extends FrameLayout {

  public enum Side {LEFT, RIGHT}

  public enum ScrollState {DEFAULT, HORIZONTAL, VERTICAL}

  private static final String TAG = SwipeFullScreenPage.class.getSimpleName();
  /**
   * Animation durations in milliseconds; animatePageTo scales between them by how far the page
   * must travel.
   */
  static final int MIN_ANIM_DURATION = 200;
  static final int MAX_ANIM_DURATION = 500;

  CameraActivity activity;

  /**
   * Stays DEFAULT until onScroll sorts the gesture, and is reset to DEFAULT when the last pointer
   * is released.
   */
  private ScrollState scrollState = ScrollState.DEFAULT;
  /**
   * Zero until the runnable posted in initSide runs after layout; while zero, animatePageTo does
   * nothing and slideTo leaves progress unchanged.
   */
  private int width;
  private float velocityX;
  /**
   * Set to 1 on ACTION_DOWN and brought back to 0 on release or cancel.
   */
  private int pointerCount = 0;

  /**
   * Fraction of the page still shown: 1 at scroll offset 0 and 0 at a full width away.
   */
  float progress = 0;

  ObjectAnimator animator;
  private Side side;

  private int MASK_ALPHA = 0x66;

  /**
   * Set when the running animation is cancelled, so the end hook does not hide the page.
   */
  private boolean isAnimationCanceled;

  private final GestureDetector swipeGestureDetector;


  public SwipeFullScreenPage(Context context) {
    super(context);
    swipeGestureDetector = new GestureDetector(context, onMoveListener);
    initSide(Side.RIGHT);
  }

  public SwipeFullScreenPage(Context context, AttributeSet attrs) {
    super(context, attrs);

    swipeGestureDetector = new GestureDetector(context, onMoveListener);
    initSide(Side.RIGHT);
  }

  /**
   * getWidth is read in a posted runnable because it returns 0 before the view has been laid out.
   */
  protected void initSide(Side side) {
    this.side = side;
    this.post(new Runnable() {
      @Override
      public void run() {
        width = getWidth();
      }

    });
  }

  /**
   * Animates to the full-width offset on the page's side. Before width is known, it jumps at once
   * instead.
   */
  public void hide() {
    if (width == 0) {
      hideImmediately();
    } else if (side == Side.LEFT) {
      animatePageTo(width);
    } else if (side == Side.RIGHT) {
      animatePageTo(-width);
    }
  }

  /**
   * Only acts on a visible page, and moves it at once to the full-width offset with no animation.
   */
  public void hideImmediately() {
    if (getVisibility() == View.VISIBLE) {
      if (side == Side.LEFT) {
        slideTo(width);
      } else if (side == Side.RIGHT) {
        slideTo(-width);
      }
    }
  }

  /**
   * The "slideTo" property that the animator sets.
   */
  public void setSlideTo(int to) {
    slideTo(to);
  }

  private void slideBy(int deltaX) {
    int to = getScrollX() + deltaX;
    slideTo(to);
  }

  /**
   * RIGHT keeps the offset in [-width, 0] and LEFT keeps it in [0, width]. For example, with RIGHT
   * and width 1000, a target of 300 becomes 0 and -1500 becomes -1000.
   */
  protected void slideTo(int to) {
    if (side == Side.RIGHT) {
      if (to > 0) to = 0;
      else if (to < -width) to = -width;
    } else if (side == Side.LEFT) {
      if (to < 0) to = 0;
      else if (to > width) to = width;
    }

    // For example, width 1000 and to = -250 give progress 1 - 0.25 = 0.75.
    if (width != 0) progress = 1 - Math.abs((float) to / width);
    scrollTo(to, 0);
  }


  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Every event is first run through onTouchEvent, so the activity and pointer bookkeeping see
    // it even when a child would otherwise consume it.
    onTouchEvent(ev);
    return activity.isSwiping() ||
            (
                    pointerCount <= 1 && swipeGestureDetector.onTouchEvent(ev)
            ) ||
            ((animator != null) && animator.isStarted()) || super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean eventStatus = true;
    //pass event to the activity that decides if it is supposed
    // to be processed by super view/activity
    eventStatus = activity.doScroll(event);
    // if event not taken in this method than pass it to super view
    if (!activity.isSwiping()) {
      int action = event.getActionMasked();
      // pass event to gesture detector only for actions not starting new sequence on multitouch
      if (pointerCount <= 1 && action != MotionEvent.ACTION_DOWN) {
        swipeGestureDetector.onTouchEvent(event);
      }
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          velocityX = 0;
          pointerCount = 1;
          // Touching down during an animation stops it and marks the gesture horizontal, so
          // onScroll accepts the drag at once and the page keeps intercepting.
          if (animator != null && animator.isStarted()) {
            //restring paging process with previous flick value
            animator.cancel();
            scrollState = ScrollState.HORIZONTAL;
          }
          break;
        // Falls through into ACTION_UP, so the count drops from 0 to -1, is clamped back to 0, and
        // the scroll state is reset.
        case MotionEvent.ACTION_CANCEL:
          pointerCount = 0;
        case MotionEvent.ACTION_UP:
          pointerCount--;
          if (pointerCount <= 0) {
            pointerCount = 0;
            if (scrollState == ScrollState.HORIZONTAL) {
            }
            scrollState = ScrollState.DEFAULT;
          }
          break;
      }
      eventStatus = super.onTouchEvent(event);
    }
    return eventStatus;
  }

  private void animatePage() {
    int dest = (int) (getScrollX() - velocityX * Math.abs(velocityX) / 10000.0f);
    velocityX = 0.0f;
    if (side == Side.LEFT) {
      if (dest > width / 2) {
        animatePageTo(width);
      } else {
        animatePageTo(0);
      }
    } else if (side == Side.RIGHT) {
      if (dest < -width / 2) {
        animatePageTo(-width);
      } else {
        animatePageTo(0);
      }
    }
  }

  private void animatePageTo(int x) {
    // Does nothing while the activity is swiping, while an animation is already running, or before
    // the width is known.
    if (!activity.isSwiping() && (animator == null || !animator.isStarted()) && width != 0) {
      // The page is already at the target; at an edge it is finished through hideImmediately.
      if (getScrollX() == x) {
        if (x == width || x == -width) hideImmediately();
      } else {
        int currentScrollX = getScrollX();
        if (animator == null) animator = ObjectAnimator.ofInt(this, "slideTo", x);
        else {
          // Old listeners are removed when the animator is reused, so an earlier edge hook cannot
          // fire for a new target of 0.
          animator.removeAllListeners();
          animator.setIntValues(x);
        }

        if (x == width || x == -width) {
          // cancel() calls onAnimationCancel before onAnimationEnd, so the flag keeps a cancelled
          // slide from being hidden.
          animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
              isAnimationCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              if (!isAnimationCanceled) {
                hideImmediately();
                isAnimationCanceled = false;
              }
            }
          });
        }
        // For example, width 1000 and a move from 0 to -1000 give 200 + 1000*300/1000 = 500 ms,
        // and a 500-pixel move gives 350 ms.
        long duration = MIN_ANIM_DURATION + Math.abs(currentScrollX - x) * (MAX_ANIM_DURATION - MIN_ANIM_DURATION) / width;
        animator.setDuration(duration);
        // Cleared before each start so an earlier cancel does not block this run's end hook.
        isAnimationCanceled = false;
        animator.start();
      }
    }
  }

  public GestureDetector.SimpleOnGestureListener onMoveListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      // Starts classification afresh only when no pointer is counted as down.
      if (pointerCount == 0) scrollState = ScrollState.DEFAULT;
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean pass;
      // For example, velocities of 3000 and 1000 give a ratio of 3, so the fling counts as
      // horizontal and is claimed. A zero vertical velocity gives Infinity, which also passes.
      float ratio = Math.abs(velocityX / velocityY);
      if (ratio > 1.0f) {
        SwipeFullScreenPage.this.velocityX = velocityX;
        pass = true;
      } else pass = false;

      return pass;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent ev, float distanceX, float distanceY) {
      if (activity.isSwiping()) return true;
      if (scrollState == ScrollState.HORIZONTAL) return true;

      if (scrollState == ScrollState.DEFAULT) {
        // The first move decides the gesture. If it leans horizontal, the gesture is locked to
        // HORIZONTAL; otherwise it stays VERTICAL and is never claimed until the next reset.
        if (Math.abs(distanceX) > Math.abs(distanceY)) {

          scrollState = ScrollState.HORIZONTAL;
          if (getVisibility() != View.VISIBLE) {
          }
          // Sends the focused child a cancel so it stops tracking a gesture that this page now
          // takes over.
          cancelFocusedChild(ev);
          return true;
        } else scrollState = ScrollState.VERTICAL;
      }

      return false;
    }

  };

  private void cancelFocusedChild(MotionEvent ev) {
    View childView = getFocusedChild();
    if (childView != null) {
      // A copy is changed to ACTION_CANCEL and recycled, which leaves the caller's event
      // untouched.
      MotionEvent cancelEvent = MotionEvent.obtain(ev);
      cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
      childView.dispatchTouchEvent(cancelEvent);
      cancelEvent.recycle();
    }
  }

  /**
   * Must be set before any touch event arrives, because both touch handlers and animatePageTo call
   * into the activity.
   */
  public void setActivity(CameraActivity activity) {
    this.activity = activity;
  }

}
