/*
 * Event naming a slice, by id and index, whose download completed.
 */
package com.beltevik.fyuse.events;

public class EventDownloadSliceComplete {
  public String id;
  public int sliceIndex = 0;

  public EventDownloadSliceComplete(String id, int sliceIndex) {
    this.id = id;
    this.sliceIndex = sliceIndex;
  }
}
