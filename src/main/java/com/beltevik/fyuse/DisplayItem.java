/*
 * Holds one fyuse's feed metadata, its comments, and its per-slice download and processing state,
 * and builds the cache file paths for that fyuse. Slice status queries look only at slices whose
 * bit is set in the mask for the item's current resolution, and they compare ItemState levels. The
 * object is Serializable. Its transient fields (worker, fragments, comments, slice requests) are
 * not restored, so readObject re-creates the fragment list. Every path method starts from
 * pathToCache, so cacheDirectory and fyuseId must be set before any path is built.
 */
package com.beltevik.fyuse;

import android.app.Fragment;

import com.beltevik.fyuse.DpaWorkItem.Resolution;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.util.Timer;
import com.beltevik.fyuse.volley.FyuseRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayItem implements Comparable<DisplayItem>, Serializable {

  private static final String TAG = "DisplayItem";

  /**
   * Per-slice record with its sizes at both resolutions, its state, and its request. Status checks
   * match its index against the slice masks, not its position in the list.
   */
  public static class Slice implements Serializable {
    public int                     highResolutionLength = 0;
    public int                     lowResolutionLength = 0;
    /**
     * Volatile, so a state written by one thread is seen by another thread running the status
     * queries.
     */
    public volatile ItemState sliceState = ItemState.INITIAL;
    public int                     index = 0;
    /**
     * Transient, so a deserialized slice has no request and needs a new one before it can download
     * again.
     */
    public transient FyuseRequest  request = null;
    public int 					           requestCount = 0;

    public Timer downloadTimer = new Timer("download");
    public Timer processTimer = new Timer("process");

    public Slice() { 
    }
  }

  /**
   * Transient, so this worker reference is null after deserialization.
   */
  public transient DpaWorker dpaWorkerProcess = null;
  public Timer totalTimer = new Timer("total");
  public Timer downloadTimer = new Timer("download");
  public Timer processTimer = new Timer("process");

  public String             fyuseId;                 // unique ID
  public String             name;                    // the fyuse name
  public String             userName;                // the user name
  public String             status;                  // the status string

  public String             s3Path;                  // where the files are downloaded from
  public String             cacheDirectory;          // where the files are downloaded to; cached

  public String             image;
  public String             profilePicture;          // the profile image of the user
  public String             timeStamp;

  /**
   * Summed byte totals across slices. No method shown here reads or writes them.
   */
  protected int             totalHighResolutionLength = 0;
  protected int             totalLowResolutionLength = 0;

  public int                previewWidth = 0;
  public int                previewHeight = 0;
  public int                lowResolutionSliceIndex = 0;    // the slice that has low resolution

  /**
   * Bit i is set when slice index i is wanted, so indices 0 to 31 map to separate bits. sliceMask
   * picks this mask or the high-resolution one.
   */
  public int                lowResolutionSliceMask = 0;          // which slices to transmit in low resolution
  public int                highResolutionSliceMask = 0;         // which slices to transmit in high resolution
  public Resolution         resolution;

  public volatile ItemState itemState = ItemState.INITIAL;

  public ArrayList<Slice>   slices = new ArrayList<>();
  public ArrayList<Slice>   lowResolutionSlices = new ArrayList<>();

  /**
   * Levels rise in pipeline order, and the queries below compare levels. PAUSED has the highest
   * level, 7, so a paused slice counts as past DOWNLOADING and as completed.
   */
  public enum ItemState {
    INITIAL(0),
    THUMB_LOADED(1),
    DOWNLOADING(2),
    FILES_DOWNLOADED(3),
    AFTER_INIT(4),
    PROCESSING(5),
    LOADED(6),
    PAUSED(7);

    private int level;

    ItemState(int level) { this.level = level; }

    public int getLevel() { return this.level; }
  }

  /**
   * Transient, and field initializers do not run during deserialization, so readObject must
   * rebuild this list.
   */
  protected transient ArrayList<Fragment> fragments = new ArrayList<>();

  /**
   * defaultReadObject restores the non-transient fields only. Without the new list, addFragment,
   * removeFragment and noFragments would throw on a deserialized item.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    fragments = new ArrayList<>();
  }

  // additional fyuse information
  protected boolean likedByMe = false;
  protected boolean refyusedByMe = false;
  protected boolean featured = false;

  protected FeedUserItem refyusedBy = null;
  protected boolean isRefyusedBy = false;
  protected FeedUserItem owner = null;
  protected boolean	isOwnFyuse = false;

  private int priority;

  /**
   * Both values come from System.nanoTime, so they only mean something as differences within one
   * process run.
   */
  protected long birthTimeNS = 0;
  protected long mostRecentUseTimeNS = 0;
  /**
   * Built once by sliceTraversalIndex and then reused, so later changes to the magic do not change
   * the order.
   */
  private LinkedList<Integer> traversalIndex = null;  // cached slice traversal

  protected Magic             magic;           // the magic
  protected double 	  longitude, latitude;   // the geolocation
  protected transient JSONArray comments;      // the comments

  protected String  address;
  protected boolean hasAddress;

  public DisplayItem() { }

  /**
   * Sets birth and most-recent-use to the same nanoTime reading. A new item therefore shows zero
   * elapsed use.
   */
  public DisplayItem(String fyuseId, String name, String userName, String status,
                     String image, String profilePicture, String timeStamp, Resolution resolution,
                     int priority,
                     String cacheDirectory) {
    this.fyuseId = fyuseId;
    this.name = name;
    this.userName = userName;
    this.status = status;
    this.image = image;
    this.profilePicture = profilePicture;
    this.timeStamp = timeStamp;
    this.resolution = resolution;
    this.priority = priority;

    this.cacheDirectory = cacheDirectory;

    birthTimeNS = System.nanoTime();
    mostRecentUseTimeNS = birthTimeNS;
  }

  public int priority() {
    return priority;
  }

  public void notifyPriorityChange(int newPriority) {
    this.priority = newPriority;
  }

  public String toString() {
    String description = fyuseId+","+priority()+","+resolution+","+itemState;
    return description;
  }

  /**
   * Sorts in descending priority. For priorities 5 and 2, 5.compareTo(2) returns -1, so the item
   * with priority 5 comes first. Equal priorities return 0.
   */
  public int compareTo(DisplayItem o) {
    return priority < o.priority() ? 1 : priority > o.priority() ? -1 : 0;
  }

  /**
   * True when any masked slice is at level 2 (DOWNLOADING) or lower. That includes slices that
   * have not started yet. With no slices or a zero mask, it returns false.
   */
  public boolean isActiveDownloading() {
    for (Slice slice : slices) {
      if (sliceIsMasked(slice.index) && slice.sliceState.getLevel() <= ItemState.DOWNLOADING.getLevel()) return true;
    }
    return false;
  }

  /**
   * Like isActiveDownloading, but strict, so only INITIAL and THUMB_LOADED slices count.
   */
  public boolean isAwaitingDownload() {
    for (Slice slice : slices) {
      if (sliceIsMasked(slice.index) && slice.sliceState.getLevel() < ItemState.DOWNLOADING.getLevel()) return true;
    }
    return false;
  }

  public boolean isActiveProcessing() {
    for (Slice slice : slices) {
      if (sliceIsMasked(slice.index) && slice.sliceState == ItemState.PROCESSING) return true;
    }
    return false;
  }

  /**
   * A masked slice in FILES_DOWNLOADED has its data on disk and is waiting for the processing
   * step.
   */
  public boolean isAwaitingProcessing() {
    for (Slice slice : slices) {
      if (sliceIsMasked(slice.index) && slice.sliceState == ItemState.FILES_DOWNLOADED) return true;
    }
    return false;
  }

  /**
   * Fails on the first masked slice below LOADED. An item with no slices, or a zero mask, counts
   * as complete.
   */
  public boolean hasCompletedProcessing() {
    for (Slice slice : slices) {
      if (sliceIsMasked(slice.index) && slice.sliceState.getLevel() < ItemState.LOADED.getLevel()) return false;
    }
    return true;
  }

  public void setComments(JSONArray comments) {
    this.comments = comments;
  }

  /**
   * The comments are transient and start out null, so setComments must be called first, including
   * after deserialization.
   */
  public int getCommentsCount() {
    return comments.length();
  }

  /**
   * Returns the "display" field of comment n. A missing field or an index out of range raises
   * JSONException, which is caught, so the result is "".
   */
  public String getCommentName(int n) {
    String name = "";
    try {
      name = ((JSONObject) comments.get(n)).getString("display");
    } catch (JSONException e) {
    }
    return name;
  }

  public String getCommentUsername(int n) {
    String username = "";
    try {
      username = ((JSONObject) comments.get(n)).getString("username");
    } catch (JSONException e) {
    }
    return username;
  }

  public String getCommentText(int n) {
    String text = "";
    try {
      text = ((JSONObject) comments.get(n)).getString("content");
    } catch (JSONException e) {
    }
    return text;
  }


  // slice indices ordered by distance from the thumbnail slice, alternating left and right
  public LinkedList<Integer> sliceTraversalIndex() {
    if (traversalIndex == null) {
      traversalIndex = new LinkedList<>();

      int thumb = getMagic().getThumbSlice();

      int i = 1;
      int noSlices = getMagic().getNoSlices();

      traversalIndex.add(thumb);

      while (true) {
        int left = thumb-i;
        if (left >= 0) traversalIndex.add(left);

        int right = thumb+i;
        if (right < noSlices) traversalIndex.add(right);

        // Stops only after both sides have passed the ends, so an off-center thumb still adds
        // every slice on the longer side.
        if (right >= noSlices && left < 0) break;
        i++;
      }
    }

    return traversalIndex;
  }

  /**
   * Any resolution other than LOW, including null, selects the high-resolution mask.
   */
  public int sliceMask() {
    return (resolution == Resolution.LOW) ? lowResolutionSliceMask : highResolutionSliceMask;
  }

  public boolean sliceIsMasked(int slice) {
    // With mask 0b0101, slice 2 tests bit value 4, 4 & 4 == 4 gives true, and slice 1 gives false.
    return (sliceMask() & (1<<slice)) == (1<<slice);
  }

  /**
   * This class never drops a frame, because the method always returns false.
   */
  protected boolean dropFrame(int frameNo, int sliceNumber) {
    return false;
  }

  public void             setFeatured(Boolean f) { featured = f; }
  public Boolean 					isFeatured()                	{ return featured; }

  public void 	 			setAddress(String a) 			{ address = a; }
  public String 			getAddress()                	{ return address; }
  public void             setHasAddress(boolean a)      { hasAddress = a; }
  public boolean          getHasAddress()               { return hasAddress; }


  public void             setLikedByMe(boolean l)       { likedByMe = l; }
  public boolean          isLikedByMe()                 { return likedByMe; }

  public void             setRefyusedByMe(boolean l)    { refyusedByMe = l; }
  public boolean          isRefyusedByMe()                 { return refyusedByMe; }

  public void 					  setRefyusedBy(FeedUserItem r) 	{ refyusedBy = r; }
  public FeedUserItem 	  getRefyusedBy()               	{ return refyusedBy; }

  public void 						setOwner(FeedUserItem i) 			{ owner = i; }
  public FeedUserItem 	  getOwner()                    	{ return owner; }

  public void 						setMagic(Magic m)                	{ magic = m; }
  public Magic 					  getMagic()                    	{ return magic; }

  /**
   * The primitive is boxed on return. Passing null to the setter throws when Java unboxes it.
   */
  public Double 					getLongitude()                	{ return longitude; }
  public void 						setLongitude(Double longitude) 	{ this.longitude = longitude; }
  public Double 					getLatitude()                 	{ return latitude; }
  public void 						setLatitude(Double latitude)   	{ this.latitude = latitude; }

  /**
   * Uses equals to skip a fragment already held, so each fragment is listed at most once.
   */
  public void             addFragment(Fragment f) {
    if (!fragments.contains(f)) fragments.add(f);
  }

  public void             removeFragment(Fragment f) {
    fragments.remove(f);
  }

  public boolean          noFragments() {
    return fragments.size() == 0;
  }


  public void             setOwnFyuse(boolean i)        		{ isOwnFyuse = i; }
  public boolean          getOwnFyuse()                 	{ return isOwnFyuse; }

  public String           getS3Path()                   	{ return s3Path; }
  public void 						setS3Path(String p) 				  { s3Path = p; }
  public void             setCachePath(String p)        	{ cacheDirectory = p; }

  public String           pathToCache() {
    // Trailing separator lets file names be appended directly, e.g. "/c" and "abc" give "/c/abc/";
    // IOHelper's cache directory ends with a separator already, and the cache manager keys files
    // by their absolute path, so the separator is not doubled.
    return new File(cacheDirectory, fyuseId).getPath() + File.separator;
  }

  /**
   * Each high-resolution slice has its own file, for example slice 3 gives "fyuse_h264_3.mp4".
   */
  public String           highResolutionDownloadFilename(int slice) {
    return "fyuse_h264_"+slice+".mp4";
  }

  /**
   * Ignores the slice number, so every low-resolution slice maps to one file named from the
   * preview size, for example 320x240 gives "320x240base.mp4".
   */
  public String           lowResolutionDownloadFilename(int slice) {
    return previewWidth+"x"+previewHeight+"base.mp4";
  }

  public String           pathToDownloadedHighResolutionSlice(int slice) {
    return pathToCache()+highResolutionDownloadFilename(slice);
  }

  public String           pathToDownloadedLowResolutionSlice(int slice) {
    return pathToCache()+lowResolutionDownloadFilename(slice);
  }

  /**
   * Chooses the file by the item's current resolution, in the same way as sliceMask.
   */
  public String           pathToDownloadedSlice(int slice) {
    return (resolution == Resolution.LOW)?pathToDownloadedLowResolutionSlice(slice):pathToDownloadedHighResolutionSlice(slice);
  }

  /**
   * Resolution.toString gives "L" or "H", so frame 7 at LOW gives "7_L.native".
   */
  public static String    nameOfNativeImage(int frameIndex, Resolution resolution) {
    return frameIndex+"_"+resolution+".native";
  }

  public String           pathToNativeImage(int frameIndex, Resolution resolution) {
    return pathToCache() + nameOfNativeImage(frameIndex, resolution);
  }

  /**
   * Uses this item's current resolution. Changing resolution therefore points at a different file
   * for the same frame.
   */
  public String           pathToNativeImage(int frameIndex) {
    return pathToNativeImage(frameIndex, resolution);
  }

  /**
   * The JPEG counterpart of the native image name, for example frame 7 at HIGH gives "7_H.jpeg".
   */
  public static String    nameOfCompressedImage(int frameIndex, Resolution resolution) {
    return frameIndex+"_"+resolution+".jpeg";
  }

  public String           pathToCompressedImage(int frameIndex, Resolution resolution) {
    return pathToCache() + nameOfCompressedImage(frameIndex, resolution);
  }

  public String           pathToCompressedImage(int frameIndex) {
    return pathToCompressedImage(frameIndex, resolution);
  }

  public String           pathToThumbnail() {
    return pathToCache()+ "thumb.jpg";
  }

  /**
   * The raw recording of a local fyuse.
   */
  public String           pathToRawSlice() {
    return pathToCache()+ GlobalConstants.g_FYUSE_RAW;
  }

  /**
   * The magic data file kept next to the slices in the same cache folder.
   */
  public String           pathToMagic() {
    return pathToCache()+ "magic";
  }

  public String 		    pathToStabilizationFile() 			        { return pathToCache()+ GlobalConstants.g_FYUSE_OFFSETS; }
  public String           pathToIntermediateStabilizationFile()   { return pathToCache()+ GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA; }

  public void             setIsRefyusedBy(boolean i) 		        { isRefyusedBy = i; }
  public boolean          isRefyusedBy() 			                  { return isRefyusedBy; }

}
