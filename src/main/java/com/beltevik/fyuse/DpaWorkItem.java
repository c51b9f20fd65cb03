/*
 * Tracks a download-and-process job for one fyuse at one resolution, built from a FyuseDescriptor
 * or from JSON parsed into one. Each inner Slice copies a descriptor slice and reads the owning
 * item's sliceMask to decide whether it takes part. HIGH masks every slice, and LOW masks only the
 * descriptor's low-resolution slice. Masked slice states drive the status queries, and
 * resolveItemState rolls them up into itemState. key() names the job by fyuse id, resolution and
 * RGBA override.
 */
package com.beltevik.fyuse;

import android.app.Fragment;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.util.Timer;
import com.beltevik.fyuse.volley.FyuseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DpaWorkItem {

  private static final String TAG = "DpaWorkItem";

  /**
   * Non-static, so isMasked reads the sliceMask of the enclosing item and sees mask changes at
   * once.
   */
  public class Slice {
    public volatile ItemState sliceState = ItemState.INITIAL;
    public int index = 0; /**< the slice number */
    public int length = 0; /**< the slice length */
    /**
     * -1 means no frame has been written yet. Volatile, so writes from one thread are seen by
     * readers on another.
     */
    public volatile int lastFrameWritten = -1;
    public FyuseRequest request = null;
    public int requestCount = 0; /**< the slice request count */

    public Timer downloadTimer = new Timer("download");
    public Timer processTimer = new Timer("process");
    public Timer compressAndWriteTimer = new Timer("compressAndWrite");

	public boolean restartDownload = false;
	/**
	 * -1 means not truncated, which makes finalFrameNumber fall back to the slice end frame from
	 * the magic.
	 */
	public int truncatedFrameCount = -1;

    Slice(FyuseDescriptor.Slice s) {
      index = s.index;
    }

    public boolean isMasked() {
      // The same bit test as DisplayItem.sliceIsMasked: index 2 with mask 0x5 gives 4 == (5 & 4),
      // which is true.
      return (0x1 << index) == (DpaWorkItem.this.sliceMask & (0x1 << index));
    }

    public String toString() {
      return index+","+length+","+sliceState;
    }
  }

  public FyuseDescriptor fyuse = null;
  public DpaWorker dpaWorkerProcess = null;
  public DpaWorker dpaWorkerDownload = null;

  private int priority;
  public Timer totalTimer;
  public Timer downloadElapsedTimer;
  public Timer processElapsedTimer;

  private boolean useRGBAProcessingPath;
  public boolean overrideUseRGBAProcessingPath;
  
  public ArrayList<Slice> slices = new ArrayList<>();

  /**
   * slice is used both as a list position and as a magic slice number, so list order must match
   * slice index. Example: a truncated count of 12 returns 12, and -1 returns the magic end frame.
   */
  public int finalFrameNumber(int slice) {
  	int finalFrameNumber = slices.get(slice).truncatedFrameCount;
  	if (finalFrameNumber < 0) 
  		finalFrameNumber = fyuse.getMagic().getSliceEndFrame(slice);

	  return finalFrameNumber;
  }

  public int sliceMask = 0; /**< mix of slices */

  public int tweenMagicRequestCount = 0; /**< number of requests for tween magic **/

  public int abortProcessingRetries = 0;

  /**
   * Mirrors DisplayItem.ItemState, but names levels 3 and 6 DOWNLOADED and PROCESSED.
   */
  public enum ItemState {
    INITIAL(0),
    THUMB_LOADED(1),
    DOWNLOADING(2),
    DOWNLOADED(3),
    AFTER_INIT(4),
    PROCESSING(5),
    PROCESSED(6),
    PAUSED(7);

    private int level;

    ItemState(int level) { this.level = level; }
    public int getLevel() { return this.level; }
  }

  public enum Resolution {
    LOW(0), 
	  HIGH(1);

    private int level;

    Resolution(int level) { this.level = level; }
    public int getLevel() { return this.level; }

    /**
     * Shortens to "L" or "H". The keys and DisplayItem file names use these letters.
     */
    public String toString() { return (this.level == 0) ? "L" : "H"; }
  }

  public volatile ItemState itemState = ItemState.INITIAL;

  public FileOutputStream outputStream = null;
  public File outputFile = null;

  public String timeStamp;

  public Resolution resolution;
  public boolean isSuspended;

  protected ArrayList<Fragment> fragments = new ArrayList<>();

  public DpaWorkItem(FyuseDescriptor f, int priority, Resolution resolution) {
	  initialize(f, priority, resolution);
  }

  /**
   * Parse errors throw before initialize runs. The parsed descriptor is handed to AppController
   * only after the slices are built.
   */
  public DpaWorkItem(JSONObject json, int priority, Resolution resolution) throws JSONException {
    FyuseDescriptor f = new FyuseDescriptor(json);
    initialize(f, priority, resolution);
    AppController.getInstance().updateFyuseDescriptor(f);
  }

  private void initialize(FyuseDescriptor f, int priority, Resolution resolution) {
	  this.priority = priority;
	  this.resolution = resolution;

	  fyuse = f;
	  overrideUseRGBAProcessingPath = false;

	  for(FyuseDescriptor.Slice s : f.slices) {
		  Slice slice = new Slice(s);
		  // Each slice keeps only the length for this item's resolution.
		  slice.length = (resolution == Resolution.HIGH)?s.highResolutionLength:s.lowResolutionLength;
		  slices.add(slice);
	  }

	  if (resolution == Resolution.HIGH) {
		  maskAllSlices();
	  } else {
		  // For example, lowResolutionSliceIndex 3 gives mask 0x08, so only slice 3 is downloaded
		  // and processed.
		  sliceMask = 0x01<<f.lowResolutionSliceIndex;   // the low resolution slice mask is a single slice
	  }

	  totalTimer = new Timer("total");
	  downloadElapsedTimer = new Timer("download elapsed");
	  processElapsedTimer = new Timer("process elapsed");

	  isSuspended = false;
  }

  public String toString() {
    // Example output: "[2/5]abc,H,INITIAL-INITIAL,0x7", then "(RGBA)" and "(local)" when those
    // apply. A suspended item is wrapped in parentheses.
    String description = "["+priority()+"/"+DownloadProcessAgent.getInstance().getHighestPriority()+"]"+
      fyuse.fyuseId+","+resolution+","+itemState+"-"+highestSliceState()+",0x"+Integer.toHexString(sliceMask);
    if (overrideUseRGBAProcessingPath) description += "(RGBA)";
    if (fyuse.isLocal) description += "(local)";
    if (isSuspended) description = "("+description+")";
    return description;
  }

  /**
   * The override can force the RGBA path on, but it cannot turn off a path already enabled.
   */
  public boolean useRGBAProcessingPath() {
    return (useRGBAProcessingPath || overrideUseRGBAProcessingPath);
  }

  public void setUseRGBAProcessingPath(boolean value) {
    useRGBAProcessingPath = value;
  }

  public int priority() {
    return priority;
  }

  public void notifyPriorityChange(int newPriority) {
    this.priority = newPriority;
  }

  public boolean isActiveDownloading() {
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState.getLevel() <= ItemState.DOWNLOADING.getLevel()) return true;
    }
    return false;
  }

  public boolean isAwaitingDownload() {
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState.getLevel() < ItemState.DOWNLOADING.getLevel()) return true;
    }
    return false;
  }

  public boolean isActiveProcessing() {
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState == ItemState.PROCESSING) return true;
    }
    return false;
  }

  public boolean isAwaitingProcessing() {
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState == ItemState.DOWNLOADED) return true;
    }
    return false;
  }

  public boolean hasCompletedProcessing() {
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState.getLevel() < ItemState.PROCESSED.getLevel()) return false;
    }
    return true;
  }

  public void addFragment(Fragment f) {
    if (!fragments.contains(f)) fragments.add(f);
  }

  public void removeFragment(Fragment f) {
    fragments.remove(f);
  }

  public boolean noFragments() {
    return fragments.size() == 0;
  }

  /**
   * Looks up by list position, not by the slice's own index field.
   */
  public boolean 	sliceIsMasked(int index) 	    { return slices.get(index).isMasked(); }
  public void 	  maskSlice(int index) 		      { sliceMask |= (0x1 << index); }
  public void 	  maskSlice(Slice slice) 		    { maskSlice(slice.index); }
  /**
   * Clears the mask and then sets one bit per slice index, so three slices numbered 0 to 2 give
   * 0x7.
   */
  public void 	  maskAllSlices() 			        { sliceMask = 0; for (Slice slice : slices) { maskSlice(slice.index); }; }
  public void 	  maskNoSlices() 					      { sliceMask = 0; }

  /**
   * Takes the furthest state over all slices, masked or not. Any PAUSED slice therefore wins.
   */
  public ItemState highestSliceState() {
    ItemState highest = ItemState.INITIAL;
    for (Slice slice : slices) {
      if (slice.sliceState.getLevel() > highest.getLevel()) highest = slice.sliceState;
    }
    return highest;
  }

  public boolean isFeedResolution() {
    return resolution == fyuse.getFeedResolution();
  }

  /**
   * For example, ("abc", HIGH, false) gives "abc___H__false". Items that differ in id, resolution
   * or override get different keys.
   */
  public static String key(String fyuseId, Resolution resolution, boolean override) {
    return fyuseId+"___"+resolution+"__"+override;
  }

  public String key() {
    return key(fyuse.fyuseId, resolution, overrideUseRGBAProcessingPath);
  }

  /**
   * Lists the keys for all four combinations of resolution and override for one id.
   */
  public static ArrayList<String> allKeysForFyuseId(String fyuseId) {
    ArrayList<String> keys = new ArrayList<>();
    keys.add(key(fyuseId, Resolution.LOW, true));
    keys.add(key(fyuseId, Resolution.LOW, false));
    keys.add(key(fyuseId, Resolution.HIGH, true));
    keys.add(key(fyuseId, Resolution.HIGH, false));
    return keys;
  }

  /**
   * Starts at PROCESSED and lowers it to the least advanced masked slice. Masked slices in
   * DOWNLOADED and PROCESSING give DOWNLOADED. With no masked slices, the result is PROCESSED.
   */
  public void resolveItemState() {
    ItemState smallestState = ItemState.PROCESSED;
    for (Slice slice : slices) {
      if (slice.isMasked() && slice.sliceState.getLevel() < smallestState.getLevel()) smallestState = slice.sliceState;
    }
    itemState = smallestState;
  }


};
