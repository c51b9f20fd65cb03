/*
 * Three-axis float vector, used in MotionData for acceleration and rotation rate.
 */
package com.beltevik.fyuse.Camera;

class Acceleration {
	public float x;
	public float y;
	public float z;
}
