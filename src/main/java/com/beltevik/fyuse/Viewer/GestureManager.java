/*
 * Turns touches on one attached view into listener callbacks. start installs a touch listener
 * that, for touches inside the view's bounds, reports down and up directly and feeds a
 * GestureDetector whose scroll callback records both events and the scroll distances. Each down,
 * up and scroll stores its values in shared fields and calls submitSwipe, which snapshots them and
 * queues an onSwipe call on a static single-thread pool. Swipes are dropped until the thread
 * started by start has set swipeHandler, and queued calls deliver nothing once stop has cleared
 * the listener.
 */
package com.beltevik.fyuse.Viewer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FyuseViewer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The GestureManager detects user gestures (on touch events) and provides callbacks when the gesture is invoked.
 * The gestures can be either a swipe or a scroll.
 */

public class GestureManager {
    private static final String TAG = GestureManager.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final int MAX_CLICK_DURATION = 180;
    private View currentView = null;
    private GestureListener currentListener = null;
    private Handler handler = new Handler();

    private View.OnTouchListener mOnListTouchListener = null;
    private GestureDetector gestureDetector = null;
    /**
     * Holds the gesture phase across touches: INVALID until the first touch, HAS_STARTED on an
     * in-bounds down, HAS_ENDED on an in-bounds up or any touch outside the view. submitSwipe
     * sends whatever value it holds at that moment.
     */
    FyuseViewer.GestureState gestureState = FyuseViewer.GestureState.INVALID;
    /**
     * These four fields hold the latest event pair and scroll distances; onTouch and onScroll
     * write them and submitSwipe copies them, so each queued swipe carries the values set just
     * before it.
     */
    MotionEvent event1;
    MotionEvent event2;
    float swipeX;
    float swipeY;
    /**
     * Static, so every GestureManager shares this pool thread, and onSwipe runs on it rather than
     * the UI thread, one swipe after another in the order they came.
     */
    static ExecutorService service = Executors.newSingleThreadExecutor();
    private boolean swipeHandlerThreadStarted = false;

    /**
     * Volatile because swipeHandlerThread writes it and submitSwipe reads it on the touch thread;
     * while it is null every swipe is dropped.
     */
    volatile Runnable swipeHandler = null;

    // The run registers this runnable as the swipe handler; swipes are submitted once it has.
    private Thread swipeHandlerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (swipeHandler == null) {
                swipeHandler = this;
            }
        }
    });
    private Context context = null;

    public GestureManager(Context context) {
        this.context = context;
    }
    /**
     * attach the view to receive the touch event/gesture callbacks
     */
    public void start(View view, GestureListener listener) {
        currentView = view;
        currentListener = listener;

        mOnListTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                // Raw coordinates are screen-based, so subtracting the view's screen position
                // gives view-local ones: raw (500, 900) on a view at (0, 300) gives (500, 600),
                // inside only if the view is at least 500 wide and 600 tall.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int x = (int) event.getRawX() - location[0];
                int y = (int) event.getRawY() - location[1];

                if (
                        x >= 0 &&
                        y >= 0 &&
                        x <= view.getWidth() &&
                        y <= view.getHeight()) {

                    AppController.setActiveImageView(view);

                    int action = event.getAction();

                    switch (action & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_POINTER_DOWN:
                            event.getPointerCount();
                            break;
                    }

                    // Compares the whole action, so only the first pointer's down and up reach
                    // these branches; secondary pointers' down and up events skip them.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // gesture has started.
                        gestureState = FyuseViewer.GestureState.HAS_STARTED;
                        if (currentListener != null) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 100;
                            // Placeholder events at the origin with zero distances, so the swipe
                            // sent here carries only the new state and no motion from the previous
                            // gesture.
                            event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                            event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                            swipeX = 0;
                            swipeY = 0;
                            // Queued before onActionDown runs, so the pool may deliver the swipe
                            // before, during or after that callback.
                            submitSwipe();
                            currentListener.onActionDown(event);

                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // gesture has ended.
                        gestureState = FyuseViewer.GestureState.HAS_ENDED;
                        if (currentListener != null) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = downTime + 100;
                            event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                            event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                            swipeX = 0;
                            swipeY = 0;
                            submitSwipe();
                            currentListener.onActionUp(event);
                        }
                    }
                    // Null until the posted Runnable has run, so touches before then get no scroll
                    // detection.
                    if (gestureDetector != null)
                        gestureDetector.onTouchEvent(event);
                } else {
                    // A touch outside the view only changes the state; no callback fires and the
                    // detector isn't fed.
                    gestureState = FyuseViewer.GestureState.HAS_ENDED;
                }

                // Leaves the event unconsumed, so the view's own touch handling still runs.
                return false;
            }
        };

        // The Handler was built on the constructing thread's looper, so the detector is created
        // there on a later pass of that loop, and only once per manager.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(context,simpleGestureListener);
                }
            }
        });

        view.setOnTouchListener(mOnListTouchListener);
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        // Placeholder events so event1 and event2 are set before any touch.
        event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        // A Thread can be started only once, so later start calls skip it; the registered
        // swipeHandler stays for the manager's life.
        if (!swipeHandlerThreadStarted) {
            swipeHandlerThreadStarted = true;
            swipeHandlerThread.start();
        }
    }
    /**
     * detach the view, stops the listeners
     */
    public void stop() {
        // Queued swipes still run after this, but they read currentListener when they run, find it
        // null and deliver nothing.
        if (currentView != null)
            currentView.setOnTouchListener(null);
        currentView = null;
        currentListener = null;
    }

    private GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            super.onDown(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            processOnDoubleTap();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // e1 can be null; then event1 keeps its previous value, the placeholder from the last
            // down or an earlier copy. obtain makes copies the detector won't reuse.
            if (e1 != null) event1 = MotionEvent.obtain(e1);

            event2 = MotionEvent.obtain(e2);

            // The detector's distances are the scroll since the previous onScroll, not since the
            // down.
            swipeX = distanceX;
            swipeY = distanceY;

            submitSwipe();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

    };

    /**
     * Hands the current touch to the listener on the pool, once the swipe handler's thread has
     * registered it. The values are taken now, so a later touch can't change what this one
     * delivers.
     */
    private void submitSwipe() {
        // Drops the swipe without queuing it until swipeHandlerThread has run.
        if (swipeHandler == null)
            return;
        final MotionEvent e1 = event1, e2 = event2;
        final float distanceX = swipeX, distanceY = swipeY;
        final FyuseViewer.GestureState state = gestureState;
        service.submit(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, not when queued, so a stop or new start in between
                // changes who receives it.
                GestureListener listener = currentListener;
                if (listener != null) {
                    listener.onSwipe(e1, e2, distanceX, distanceY, state);
                }
            }
        });
    }

    /**
     * Called from onDoubleTap and empty here, so double taps have no effect unless a subclass
     * overrides it.
     */
    protected void processOnDoubleTap() {
    }
}
