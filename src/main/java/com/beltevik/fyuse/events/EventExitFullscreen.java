package com.beltevik.fyuse.events;

/**
 * Triggered when exiting from fullscreen
 */
public class EventExitFullscreen {
}
