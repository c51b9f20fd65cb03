package com.beltevik.fyuse.events;

/**
 * Triggered when the fragment is moving to or is already fullscreen
 * 
 */
public class EventMovingToFullscreen {
  public boolean start = true;

  public EventMovingToFullscreen(boolean start) {
    this.start = start;
  }

  @Override
  public String toString() {
    return "{EventMovingToFullscreen:"+start+"}";
  }
}
