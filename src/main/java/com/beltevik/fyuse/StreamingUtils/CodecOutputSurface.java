package com.beltevik.fyuse.StreamingUtils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The surface a decoder renders its frames to: a SurfaceTexture of the frame size. awaitNewImage
 * waits until the decoder has rendered the next frame, drawImage latches it.
 */
public class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final long TIMEOUT_MS = 2500;

    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final Object frameSyncObject = new Object();
    private boolean frameAvailable;

    public CodecOutputSurface(Context context, int width, int height) {
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public void awaitNewImage() {
        synchronized (frameSyncObject) {
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameSyncObject.wait(left);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            frameAvailable = false;
        }
    }

    /**
     * Latches the frame into the texture; invert is how it is drawn (upside down for reading back).
     */
    public void drawImage(boolean invert) {
        surfaceTexture.updateTexImage();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameSyncObject) {
            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
    }
}
