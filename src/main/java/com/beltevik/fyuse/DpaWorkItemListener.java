/*
 * Callback contract for DpaWorkItem work: per-slice start, progress and completion for downloading
 * and then processing, item-level completion for each phase, errors and warnings tagged with an
 * ErrorCode, and removal of a fyuse together with its work items. The ErrorCode level numbers
 * follow declaration order, with OK at 0.
 */
package com.beltevik.fyuse;

import java.util.ArrayList;

public interface DpaWorkItemListener {

  // error codes
  public enum ErrorCode {
    OK(0),
    INVALID_ITEM(1),
    NETWORK_ERROR(2),
    FILE_ERROR(3),
    INCONSISTENT_DATA(4);

    private int level;

    ErrorCode(int level) { this.level = level; }
    public int getLevel() { return this.level; }
  };

  public void onDownloadSliceStarted(DpaWorkItem item, int slice);
  public void onDownloadSliceProgress(DpaWorkItem item, int slice, long progress);
  public void onDownloadSliceComplete(DpaWorkItem item, int slice);
  public void onDownloadComplete(DpaWorkItem item);

  public void onProcessingSliceStarted(DpaWorkItem item, int slice);
  public void onProcessingSliceProgress(DpaWorkItem item, int slice, int frameNo);
  /**
   * Like onProcessingSliceProgress, but also passes the FyuseImage for that frame.
   */
  public void onProcessingSliceProgressWithImage(DpaWorkItem item, int slice, int frameNo, FyuseImage image);
  public void onProcessingSliceComplete(DpaWorkItem item, int slice);
  public void onProcessingComplete(DpaWorkItem item);

  // errors and warnings
  public void onError(DpaWorkItem item, ErrorCode errorCode, String errorMessage);
  public void onWarning(DpaWorkItem item, ErrorCode errorCode, String errorMessage);

  /**
   * Takes the fyuse id and every DpaWorkItem removed for it.
   */
  public void onFyuseRemoved(String fyuseId, ArrayList<DpaWorkItem> removedItems);
}
