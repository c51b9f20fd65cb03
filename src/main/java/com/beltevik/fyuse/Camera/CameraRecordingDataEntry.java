/*
 * Holds a single directory path string, empty until it is assigned.
 */
package com.beltevik.fyuse.Camera;

class CameraRecordingDataEntry {
	String directory = "";
}
