package com.beltevik.fyuse.Viewer;

/**
 * The RenderListener is a callback when the Fyuse render context comes up.
 */
public interface RenderListener {
    /**
     * This callback is invoked when rendering is ready
     */
    public void onRenderReady();

    /**
     * Counterpart to onRenderReady(), invoked when rendering stops.
     */
    public void onStopRender();
}
