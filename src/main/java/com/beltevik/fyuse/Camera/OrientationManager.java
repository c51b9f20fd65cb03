/*
 * Turns raw angles from OrientationEventListener into four orientation buckets (0–3) and notifies
 * a single listener only when the bucket changes. One instance is kept in a static field, and
 * getInstance keeps the first Context it receives and ignores any later one.
 * setOrientationChangedListener must be called before angle events arrive, because the listener is
 * called without a null check. getOrientation and setOrientation read or overwrite the last
 * bucket.
 */
package com.beltevik.fyuse.Camera;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Handles the change of orientation of the device.
 */
public class OrientationManager extends OrientationEventListener {

	private static OrientationManager instance; 
	
	private static final String TAG = OrientationManager.class.getName();

	private Activity activity;
	private Context context;
	
	/**
	 * Starts at -1, the value of ORIENTATION_UNKNOWN, so the first known angle only seeds the
	 * bucket and does not notify the listener.
	 */
	private int previousOrientation = -1;
	private int previousAngle;
	/**
	 * Interface definition for a callback to be invoked when the device orientation changes.
	 */
	public interface OrientationChangeListener {
	
		void onOrientationChanged(int orientationEnum, int rotation, int rawAngle);
	}
	 	
	private OrientationChangeListener orientationChangeListener;
	
	private OrientationManager(Context context) {
		super(context);
		this.context = context;
	}
	
	public static OrientationManager getInstance(Context context)
	{
		if(instance == null){
			instance = new OrientationManager(context);
		}
		return instance;
	}

	public int getOrientation()
	{
		return previousOrientation;
	}
	
	public void setOrientation (int orientation)
	{
		this.previousOrientation = orientation;
	}
	
	@Override
	public void onOrientationChanged(int raw_angle) {
		int orientation;

		// Angles above 45 and below 135 give 1, above 135 and below 225 give 2, the rest of 45–315
		// give 3, and anything else gives 0; for example, 100 → 1, 180 → 2, 270 → 3 and 350 → 0.
		if ( (raw_angle >= 45) && (raw_angle <=315) )
		{
			if ( (raw_angle > 45) && (raw_angle < 135) )
			{
				orientation = 1;
			}
			else if ( (raw_angle > 135) && (raw_angle < 225) )
			{
				orientation = 2;
			}
			else
			{
				orientation = 3;
			}
		}
		else
		{
			orientation = 0;
		}

		// ORIENTATION_UNKNOWN readings are dropped here, after bucketing, so they never change the
		// stored bucket.
		if (raw_angle != ORIENTATION_UNKNOWN) {
			if (previousOrientation == ORIENTATION_UNKNOWN) {
				previousOrientation = orientation;
			}
			if (previousOrientation != orientation) {
				previousOrientation = orientation;
				// The same bucket is passed as both orientationEnum and rotation, with the raw
				// angle as the third argument.
				orientationChangeListener.onOrientationChanged(orientation,orientation,raw_angle);
			}
		}

	}

	public void setOrientationChangedListener(OrientationChangeListener l, Activity a) {
		this.activity = a;
		this.orientationChangeListener = l;
	}
}
