/*
 * Pages a four-page horizontal strip one view-width at a time and highlights one of three
 * indicator views found in the root view. A fast enough fling moves one page forward or back. Any
 * other release or cancel snaps to the nearest page. In layout edit mode init is skipped, so no
 * touch handling is attached.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CameraGuidesHorizontalScrollView extends HorizontalScrollView {
	

	/**
	 * Distance is in pixels and velocity in pixels per second, as reported by GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;	
	private static final int PAGES = 4;
	private GestureDetector mGestureDetector;
	/**
	 * Index of the current page, from 0 up to PAGES - 1 after updateBalls runs.
	 */
	private int mActiveFeature = 0;
	private CameraGuidesHorizontalScrollView scrollView;

	public CameraGuidesHorizontalScrollView(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(isInEditMode()){
			return;
		}
		init();
	}

	public CameraGuidesHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()){
			return;
		}
		init();
	}

	public CameraGuidesHorizontalScrollView(Context context) {
		super(context);
		if(isInEditMode()){
			return;
		}
		init();
	}	

	private void init() {
		scrollView = this;
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The gesture detector gets the first chance at each event, and a recognised fling
				// consumes it.
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Snap to the nearest page
					int scrollX = getScrollX();
					int featureWidth = v.getMeasuredWidth();
					
					// Rounds to the nearest page. For example, a width of 1000 and a scrollX of
					// 1600 give (1600 + 500) / 1000 = 2.
					mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);

					updateBalls();
					
					int scrollTo = mActiveFeature * featureWidth;
					smoothScrollTo(scrollTo, 0);
					return true;
				} else {
					return false;
				}
			}
		});


		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}


	private void updateBalls() {
		// Caps the index at the last page. Pages 2 and 3 share the third indicator, and a missing
		// indicator view is ignored through the caught exception.
		if(mActiveFeature > PAGES - 1) mActiveFeature = PAGES - 1;

		try {
			int res = 0;
			switch (mActiveFeature) {
			case 0:
				res = R.id.cameraGuideBall0;
				break;
			case 1:
				res = R.id.cameraGuideBall1;
				break;
			case 2:
			case 3:
				res = R.id.cameraGuideBall2;
				break;
			}
			scrollView.getRootView().findViewById(R.id.cameraGuideBall0).setAlpha(0.5f);
			scrollView.getRootView().findViewById(R.id.cameraGuideBall1).setAlpha(0.5f);
			scrollView.getRootView().findViewById(R.id.cameraGuideBall2).setAlpha(0.5f);
			
			scrollView.getRootView().findViewById(res).setAlpha(1.0f);
		} catch (NullPointerException e) {

		}
	}


	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.d("TAG", "onFling: " + e1 + "/" + e2);
			try {
				// A leftward swipe (start x greater than end x) of more than 5 pixels advances a
				// page; the velocity test uses its absolute value.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					int featureWidth = getMeasuredWidth();
					// The index may reach PAGES here; updateBalls then caps it at PAGES - 1.
					mActiveFeature = (mActiveFeature < (PAGES )) ? mActiveFeature + 1
							: PAGES;
					smoothScrollTo(mActiveFeature * featureWidth, 0);

					updateBalls();

					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					int featureWidth = getMeasuredWidth();
					// A backward fling stops at page 0.
					mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
					smoothScrollTo(mActiveFeature * featureWidth, 0);

				

					updateBalls();

					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e);
			}
			return false;
		}

	}
}
