package com.beltevik.fyuse;

import android.media.CamcorderProfile;

/**
 * The video profile a fyuse is recorded with: the device's camcorder profile of the given quality
 * (GlobalConstants.g_VIDEO_PROFILE_HIGH or _LOW), with the app's recording frame rate and bit rate.
 */
public class FyuseCameraProfile {

    public static CamcorderProfile get(int quality) {
        CamcorderProfile profile = CamcorderProfile.get(quality);
        profile.videoFrameRate = GlobalConstants.g_H264_RECORDING_VIDEO_FPS;
        profile.videoBitRate = GlobalConstants.g_H264_BITRATE;
        return profile;
    }
}
