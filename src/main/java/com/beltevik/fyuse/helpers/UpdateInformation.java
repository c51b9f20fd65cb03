package com.beltevik.fyuse.helpers;

/**
 * What a motion or swipe reading changed: the image to show, the parallax transform, or both.
 * FyuseViewer fills it in; FyuseFrameHelper decides from it whether to render.
 */
public class UpdateInformation {
    public boolean shouldUpdateImage = false;
    public boolean shouldUpdateTransform = false;
}
