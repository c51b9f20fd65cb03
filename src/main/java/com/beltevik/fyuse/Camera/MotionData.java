/*
 * Bundles one sensor packet: a packet timestamp and update interval, acceleration, gravity,
 * rotation rate, a 16-element rotation matrix, rotation data and the magnetic field. Acceleration,
 * gravity, rotation and magnetic readings each carry millisecond and nanosecond timestamps, and
 * every field is public and mutable.
 */
package com.beltevik.fyuse.Camera;

public class MotionData {	
	public double packetTimestamp = 0;
	public double updateInterval = 0;
	
	public Acceleration acceleration = new Acceleration();
	public long accelerationTimestampMS = 0 ;
	public long accelerationTimestampNS = 0;
	
	public Gravity gravity = new Gravity();
	public long gravityTimestampMS = 0;
	public long gravityTimestampNS = 0 ;
	
	public Acceleration rotation_rate = new Acceleration();	
	public float rotationMatrix[] = new float[16];
	public RotationData rotation = new RotationData();
	public long rotationTimestampMS = 0;
	public long rotationTimestampNS = 0 ;
	
	public float magnetic_field[] = new float[3];
	public long magneticTimestampMS = 0;
	public long magneticTimestampNS = 0 ;
}
