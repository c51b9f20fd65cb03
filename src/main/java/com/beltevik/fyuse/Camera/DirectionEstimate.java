/*
 * Groups direction, gravity direction and curvature as plain float fields.
 */
package com.beltevik.fyuse.Camera;

class DirectionEstimate {
	public float directionX;
	public float directionY;
	public float gravityX;
	public float gravityY;
	public float curvature;
}
