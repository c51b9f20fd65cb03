/*
 * Event naming a slice, by string id and index, whose processing completed.
 */
package com.beltevik.fyuse.events;

public class EventProcessingSliceComplete {
  public String id;
  public int sliceIndex = 0;

  public EventProcessingSliceComplete(String id, int sliceIndex) {
    this.id = id;
    this.sliceIndex = sliceIndex;
  }
}
