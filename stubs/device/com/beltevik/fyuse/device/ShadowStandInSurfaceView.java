package com.beltevik.fyuse.device;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stands in for the window system's part in a SurfaceView: once the view is attached to a window
 * its surface is there, and the holder's callbacks hear surfaceCreated (Robolectric's holder never
 * calls them).
 */
@Implements(SurfaceView.class)
public class ShadowStandInSurfaceView extends ShadowSurfaceView {

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final FakeSurfaceHolder holder = getFakeSurfaceHolder();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        });
    }
}
