package com.beltevik.fyuse.events;

import com.beltevik.fyuse.DpaWorkItem;

/**
 * This event is called when the processing of a work item is complete.
 * 
 */
public class EventProcessingComplete {
  public DpaWorkItem dpaWorkItem;

  public EventProcessingComplete(DpaWorkItem dpaWorkItem) {
    // This class extends only Object, so super() does nothing extra.
    super();
    this.dpaWorkItem = dpaWorkItem;
  }
}
