package com.beltevik.fyuse.device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/**
 * Robolectric's camera with the stand-in device's picture (StandInDevice): while it previews,
 * each frame fills the next buffer the app queued with addCallbackBuffer and goes to the preview
 * callback; with no buffer queued the frame is dropped, as on a phone. Without buffers
 * (setPreviewCallback) each frame is a new array. The parameters give the device's preview sizes
 * and view angle.
 */
@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {

    private boolean hasCallback = false;
    private boolean withBuffers = false;
    private int nextBuffer = 0;

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("horizontal-view-angle") == null) {
            parameters.set("preview-size-values", "640x480,1280x720");
            parameters.set("horizontal-view-angle", String.valueOf(StandInDevice.VIEW_ANGLE));
            super.setParameters(parameters);
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        hasCallback = callback != null;
        withBuffers = false;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        hasCallback = callback != null;
        withBuffers = true;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        StandInDevice.previewing.add(this);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        StandInDevice.previewing.remove(this);
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        StandInDevice.previewing.remove(this);
    }

    void showFrame() {
        if (!hasCallback) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] frame;
        if (withBuffers) {
            List<byte[]> queued = getAddedCallbackBuffers();
            if (nextBuffer >= queued.size()) {
                return;
            }
            frame = queued.get(nextBuffer++);
            if (frame.length < width * height * 3 / 2) {
                return;
            }
        } else {
            frame = new byte[width * height * 3 / 2];
        }
        int offset = StandInDevice.offset(width);
        StandInDevice.render(frame, width, height, offset);
        StandInDevice.delivered(offset);
        invokePreviewCallback(frame);
    }
}
