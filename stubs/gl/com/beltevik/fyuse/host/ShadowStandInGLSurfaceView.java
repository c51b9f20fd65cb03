package com.beltevik.fyuse.host;

import android.opengl.GLSurfaceView;

import com.beltevik.fyuse.device.ShadowStandInSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the window system's part in a GLSurfaceView: the view attaches with no surface of
 * its own (the viewer's drawing is checked through its renderers on the GL host stand-in), and
 * pausing and resuming its GL thread do nothing. It extends the SurfaceView stand-in so that the
 * SurfaceView calls a GLSurfaceView makes find the shadow type they expect.
 */
@Implements(GLSurfaceView.class)
public class ShadowStandInGLSurfaceView extends ShadowStandInSurfaceView {

    @Override
    @Implementation
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
