/*
 * Reusable progress event for one downloading slice, holding its work item, slice index, byte
 * count and a low-resolution flag.
 */
package com.beltevik.fyuse.events;

import com.beltevik.fyuse.DpaWorkItem;

public class EventDownloadSliceProgress extends EventCommon {
  public DpaWorkItem dpaWorkItem;
  public int sliceIndex = 0;
  public long bytes = 0;
  public boolean isLowResolution = true;

  public EventDownloadSliceProgress(DpaWorkItem id, int sliceIndex, long bytes) {
    this.dpaWorkItem = id;
    this.sliceIndex = sliceIndex;
    this.bytes = bytes;
    // Derives the flag from the item's resolution, so id must not be null here.
    isLowResolution = id.resolution == DpaWorkItem.Resolution.LOW;
  }

  /**
   * Sets the flag directly instead of reading it from the item's resolution.
   */
  public EventDownloadSliceProgress(DpaWorkItem id, int sliceIndex, long bytes, boolean isLowResolution) {
    this.dpaWorkItem = id;
    this.sliceIndex = sliceIndex;
    this.bytes = bytes;
    this.isLowResolution = isLowResolution;
  }

  /**
   * Overwrites every field and clears the consumed flag, so the same instance can be posted again
   * without allocating a new event.
   */
  public void update(DpaWorkItem id, int sliceIndex, long bytes) {
    this.dpaWorkItem = id;
    this.sliceIndex = sliceIndex;
    this.bytes = bytes;
    isLowResolution = id.resolution == DpaWorkItem.Resolution.LOW;
    this.resetEvent();
  }

  @Override
  public String toString() {
      // Reads dpaWorkItem.fyuse.fyuseId, so this needs a non-null item and fyuse.
      return "{D_prog:"+dpaWorkItem.fyuse.fyuseId +
              ","+sliceIndex+","+bytes+"}";
  }
}
