package com.beltevik.fyuse.Camera;

import android.graphics.drawable.Drawable;

//class that describes the different camera modes
public class CameraMode {
	String name;		//user friendly name
	String mode;		//native camera mode name
	Drawable drawable;	//mode drawable
	/**
	 * Unlike drawable, the selected state is held as a string.
	 */
	String drawableSelected; //drawable for the selected state
}
