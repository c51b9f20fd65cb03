/*
 * Holds three camera toggles set by the user: night mode, exposure lock and focus lock. Each
 * starts false and is read and written through plain getters and setters with no checks or side
 * effects.
 */
package com.beltevik.fyuse.Camera;

/**
 * Holds the camera preferences set by the user
 *
 */
public class CameraPreferences {

	boolean mNightMode = false;
	boolean mLockExposure = false;
	boolean mLockFocus = false;
	
	public void setNightMode(boolean nightMode)
	{
		this.mNightMode = nightMode;
	}
	
	public boolean getNightMode()
	{
		return this.mNightMode;
	}
	
	public void setLockExposure(boolean lockExposure)
	{
		this.mLockExposure = lockExposure;
	}
	
	public boolean getLockExposure()
	{
		return this.mLockExposure;
	}
	
	public void setLockFocus(boolean lockFocus)
	{
		this.mLockFocus = lockFocus;
	}
	
	public boolean getLockFocus()
	{
		return this.mLockFocus;
	}
}
