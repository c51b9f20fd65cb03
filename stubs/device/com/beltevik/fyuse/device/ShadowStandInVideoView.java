package com.beltevik.fyuse.device;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the window system's part in a VideoView, as for any SurfaceView
 * (ShadowStandInSurfaceView, whose SurfaceView calls need a shadow of its type): the view plays
 * through its own code and the phone's media player (StandInDevice).
 */
@Implements(VideoView.class)
public class ShadowStandInVideoView extends ShadowStandInSurfaceView {
}
