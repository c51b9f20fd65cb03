/*
 * Callback for new preview frames, camera readiness and stopped previewing.
 */
package com.beltevik.fyuse.Camera;

import android.graphics.Bitmap;

public interface CameraRecordCallback {
	void onNewFrameAvailable(Bitmap bitmap, final byte [] data);
	void onCameraReady(); 
    void onPreviewingStopped();
}
