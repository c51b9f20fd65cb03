package com.beltevik.fyuse.events;

/**
 * This event is triggered when a fyuse has been removed
 */
public class EventFyuseRemoved {
  public int fyuseHash;

  public EventFyuseRemoved(int fyuseHash) {
    this.fyuseHash = fyuseHash;
  }
}
