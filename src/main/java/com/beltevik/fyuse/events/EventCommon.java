/*
 * Consumed flag shared by events: consumeEvent sets it, and resetEvent clears it so subclasses can
 * reuse one instance.
 */
package com.beltevik.fyuse.events;

public class EventCommon {
  private boolean eventConsumed = false;

  public void consumeEvent() {
    this.eventConsumed = true;
  }

  public void resetEvent() {
    this.eventConsumed = false;
  }

  public boolean isEventConsumed() {
    return this.eventConsumed;
  }
}
