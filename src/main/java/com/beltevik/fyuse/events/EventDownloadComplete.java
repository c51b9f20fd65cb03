/*
 * Event carrying the DpaWorkItem whose download finished, stored as passed.
 */
package com.beltevik.fyuse.events;

import com.beltevik.fyuse.DpaWorkItem;

public class EventDownloadComplete {
  public DpaWorkItem workItem;

  public EventDownloadComplete(DpaWorkItem workItem) {
    this.workItem = workItem;
  }
}
