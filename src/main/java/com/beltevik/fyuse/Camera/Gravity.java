/*
 * Three-axis float vector that MotionData stores as its gravity reading.
 */
package com.beltevik.fyuse.Camera;

class Gravity {
	public float x;
	public float y;
	public float z;
}
