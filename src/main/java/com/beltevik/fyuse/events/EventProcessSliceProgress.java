/*
 * Reusable progress event for a slice being processed, tracking its work item, slice index and
 * frame index.
 */
package com.beltevik.fyuse.events;

import com.beltevik.fyuse.DpaWorkItem;

public class EventProcessSliceProgress extends EventCommon {
  public DpaWorkItem dpaWorkItem;
  public int sliceIndex = 0;
  public int frameIndex = 0;

  public EventProcessSliceProgress(DpaWorkItem dpaWorkItem, int sliceIndex, int frameIndex) {
    this.dpaWorkItem = dpaWorkItem;
    this.sliceIndex = sliceIndex;
    this.frameIndex = frameIndex;
  }
  /**
   * Replaces all three fields and clears the consumed flag so the instance can be posted again.
   */
  public void update(DpaWorkItem dpaWorkItem, int sliceIndex, int frameIndex) {
    this.dpaWorkItem = dpaWorkItem;
    this.sliceIndex = sliceIndex;
    this.frameIndex = frameIndex;
    this.resetEvent();
  }
  @Override
  public String toString() {
      // Uses the work item's own string form; a null item prints as null.
      return "{P_prog:"+dpaWorkItem +
              ","+sliceIndex+","+frameIndex+"}";
  }
}
