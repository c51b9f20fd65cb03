package com.beltevik.fyuse.Camera;

import android.support.v4.app.FragmentActivity;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.R;

/**
 * Base activity for the views of the Fyuse Camera.
 */
public abstract class BaseCameraActivity extends FragmentActivity{
	//verbosity for debugging
	private boolean VERBOSE = false;
	boolean mIsRecording; //is user actively recording a fyuse
	boolean mIsFrontCameraSupported = false; //is front camera supported
	boolean mIsBackCameraSupported = false; //is back camera supported
	
	boolean mIsFyuseProcessing = false; //is a fyuse currently processing
	String currentlyProcessingFyuseId = null;
	boolean  fyuseProcessingCancelled = false;

	//whether the required sensors for recording are available
	boolean mHasRequiredSensors = false;

	/**
	 * Back does nothing while a fyuse is processing.
	 */
	@Override
	public void onBackPressed() {
		if(VERBOSE) DLog.d("onBackPressed","onBackPressed!");
		//can't do anything if fyuse is processing
		if(!mIsFyuseProcessing) {			
			// With no camera or without the required sensors there is no camera to close, so the
			// activity just finishes with a fade.
			if (!mIsBackCameraSupported && !mIsFrontCameraSupported || 
					!mHasRequiredSensors)
			{
				finish();
				overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out); 
			}
			else
			{
				closeCameraAndFinish();
			}
		}
	}
	
	/**
	 * Subclasses release the camera, then finish the activity.
	 */
	protected abstract void closeCameraAndFinish();
}
