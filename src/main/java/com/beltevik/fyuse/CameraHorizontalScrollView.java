/*
 * A horizontal scroll view that calls callback.onLayout once, when the horizontal scroll position
 * lands exactly on targetL, and then disarms itself by resetting targetL to -1.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

/**
 * This is a customized scrollview that can call back
 * when the scroll position reaches a target
 *
 */
public class CameraHorizontalScrollView extends HorizontalScrollView {
	
	CustomViewCallback callback = null;
	/**
	 * -1 means no target is armed.
	 */
	int targetL = -1;

	public CameraHorizontalScrollView(Context context) {
		super(context);
	}
	
	public CameraHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public CameraHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(CustomViewCallback callback) {
		this.callback = callback;
	}
	
	public void setTargetL(int targetL) {
		this.targetL = targetL;
	}

	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		Log.i("Scrolling", "X from ["+oldl+"] to ["+l+"]");
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Requires exact equality, so a scroll that skips past the target does not fire. A
		// callback must be set before the target is reached.
		if (l == targetL) {
			targetL = -1;
			callback.onLayout();
		}
	}

}
