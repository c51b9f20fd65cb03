/*
 * Tracks, for each fyuse id, the files in the app cache directory and their total byte size, and
 * frees space when that total exceeds a capacity. The constructor posts a scan to a Handler. The
 * scan sets the capacity from 40% of free space or a preference value, builds one CacheEntry per
 * qualifying subdirectory, and then sets isInitialized. Callers keep the map current through
 * addFyuse, addFile, deleteFile and deleteFyuse. cleanUp compares the summed sizes with the
 * capacity and asks the DownloadProcessAgent to drop fyuses in stages. evaluateCacheState reads
 * the same map to report which slices and processed images of a work item are already cached.
 */
package com.beltevik.fyuse;

import android.os.Handler;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CacheManager {
    private static final String TAG = "CacheManager";
    /**
     * These two flags gate extra logging and the timing of evaluateCacheState.
     */
    private boolean VERBOSE = false;
    private boolean PROFILE = false;

    /**
     * This stays false until the posted scan finishes, so before then cacheEntries may be empty or
     * only partly filled.
     */
    public boolean isInitialized = false;
    /**
     * While this is false, cleanUp runs the never-active removal stage, then sets it. That stage
     * therefore runs at most once per instance unless the flag is reset from outside.
     */
    public boolean removedNeverActive = false;

    //---------------------------------------------------------------------------------------------
    DownloadProcessAgent dpa = null;
    private boolean disableCleanup = false;
    /**
     * Holds the System.nanoTime value of the last cleanUp that ran. It is boxed because cleanUp
     * also synchronizes on it.
     */
    private Long lastCleanupTimeNS = (long) 0;
    /**
     * This is the threshold that cacheIsTooBig compares against the sum of every entry's
     * totalSizeBytes.
     */
    private long cacheCapacityBytes;
    private long initialFreeSpaceBytes;

    /**
     * Only started and stopped when PROFILE is true.
     */
    Timer evaluateCacheStateTimer = new Timer("evaluate cache state for one fyuse");

    /**
     * Keys are subdirectory names, which are fyuse ids. Every read and write of the map in this
     * class, except fileInFyuse, holds the map's own lock.
     */
    private volatile HashMap<String, CacheEntry> cacheEntries;

    private DownloadProcessAgent Dpa() {
        return dpa;
    }
    //---------------------------------------------------------------------------------------------

    CacheManager(DownloadProcessAgent dpa) {
        this.dpa = dpa;
        initialize();
    }

    private void initialize() {
        // The map is created synchronously, so calls made before the scan runs see an empty map
        // rather than null.
        cacheEntries = new HashMap<String, CacheEntry>();
        Runnable populateCacheEntries = new Runnable() {
            @Override
            public void run() {
                File cacheDir = new File(IOHelper.getCacheDirectory());
                if (cacheDir.exists()) {

                    initialFreeSpaceBytes = cacheDir.getFreeSpace();
                    // The free space is scaled in float and then rounded down to a whole MiB. For
                    // example, 10,000,000,000 free bytes gives 4,000,000,000, then 3814 MiB, which
                    // is 3,999,268,864 bytes.
                    long initialMaxCacheSizeBytes = (long) (initialFreeSpaceBytes * 0.4f) / (1024 * 1024)
                            * (1024 * 1024);

                    DLog.i(TAG, "Initial cache size bytes: " + initialMaxCacheSizeBytes);

                    long maxCacheSize = initialMaxCacheSizeBytes;
                    long userSetCacheSize = AppController.getInstance().getMaxCacheSizeFromPreferences();

                    // A stored preference of 0 or less keeps the computed 40% value.
                    if (userSetCacheSize > 0) {
                        maxCacheSize = userSetCacheSize;
                        DLog.i(TAG, "User set cache size: " + maxCacheSize);
                    }

                    // The single-argument setter is conditional, so the capacity never starts
                    // below 50,000,000 bytes.
                    setCacheCapacityBytes(maxCacheSize);

                    File[] fyuses = cacheDir.listFiles();
                    if (fyuses != null) {
                        for (File file : fyuses) {
                            // Plain files, the "volley" directory and names starting with
                            // "com.android" are not treated as fyuses.
                            if (file.isDirectory() && !file.getName().equals("volley")
                                    && !file.getName().startsWith("com.android")) {
                                String fyuseId = file.getName();
                                CacheEntry entry = makeCacheEntry(file);
                                // makeCacheEntry returns null for directories the agent reports as
                                // excluded, so those are never tracked.
                                if (entry != null) {
                                    synchronized (cacheEntries) {
                                        cacheEntries.put(fyuseId, entry);
                                    }
                                }
                            }
                        }
                    }
                }
                // This is set even when the cache directory does not exist, leaving the map empty.
                isInitialized = true;
            }
        };

        // A Handler built here uses the constructing thread's Looper, so the scan runs later on
        // that thread, after the constructor has returned.
        new Handler().postDelayed(populateCacheEntries, 0);
    }

    /**
     * Counts only the directory's direct children, keyed by absolute path, and sums their
     * File.length values. A new entry starts with neverActive true until markActive clears it.
     */
    private CacheEntry makeCacheEntry(File directory) {
        CacheEntry result = null;

        if (!Dpa().fileIsInExcludedDirectory(directory)) {

            result = new CacheEntry();
            result.directory = directory;
            result.neverActive = true;
            result.totalSizeBytes = 0;
            result.files = new HashMap<String, File>();

            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    result.files.put(file.getAbsolutePath(), file);
                    result.totalSizeBytes += file.length();
                }
            }
        }
        return result;
    }

    /**
     * The path must be the absolute path, as stored by makeCacheEntry and addFile. Returns null
     * when either the fyuse or the file is not tracked.
     */
    public File fileInFyuse(String fyuseId, String path) {
        CacheEntry cacheEntry = cacheEntries.get(fyuseId);
        if (cacheEntry == null) {
            return null;
        } else {
            return cacheEntry.files.get(path);
        }
    }


    public void setCacheCapacityBytes(long cacheCapacityBytes) {
        setCacheCapacityBytes(cacheCapacityBytes, true);
    }

    /**
     * With isConditional, values below 50,000,000 are raised to it; for example, 20,000,000 is
     * stored as 50,000,000. Without it, the value is stored as given. The log shows the requested
     * value, because the parameter shadows the field.
     */
    public void setCacheCapacityBytes(long cacheCapacityBytes, boolean isConditional) {
        if (isConditional)
            this.cacheCapacityBytes = Math.max(cacheCapacityBytes, 50000000L);
        else this.cacheCapacityBytes = cacheCapacityBytes;
        DLog.i(TAG, "setCacheCapacityBytes " + cacheCapacityBytes);
    }

    public long getCacheCapacityBytes() {
        return cacheCapacityBytes;
    }

    /**
     * Builds the entry from what is already on disk in the fyuse's directory, so existing files
     * are counted. An id that is already tracked is left unchanged.
     */
    public void addFyuse(String fyuseId) {
        boolean alreadyExists;
        synchronized (cacheEntries) {
            alreadyExists = cacheEntries.containsKey(fyuseId);
        }

        if (!alreadyExists) {
            File directory = new File(IOHelper.getCacheDirectory() + File.separator + fyuseId);
            CacheEntry entry = makeCacheEntry(directory);
            if (entry != null) {
                synchronized (cacheEntries) {
                    cacheEntries.put(fyuseId, entry);
                    if (VERBOSE) {
                        DLog.i(TAG, "add fyuse " + fyuseId);
                    }
                }
            }
        }
    }


    /**
     * Does nothing unless addFyuse or the initial scan registered the fyuse. The size is read at
     * call time, so the file should already be written. Adding the same path again replaces the
     * map value but adds its length to the total a second time.
     */
    public void addFile(String fyuseId, File file) {
        CacheEntry entry;
        synchronized (cacheEntries) {
            entry = cacheEntries.get(fyuseId);
        }

        if (entry != null) {
            synchronized (entry) {
                entry.totalSizeBytes += file.length();
                entry.files.put(file.getAbsolutePath(), file);
            }
            if (VERBOSE) {
                DLog.i(TAG, "add file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * File.length of a missing file is 0, so this must run before the file is removed from disk;
     * removeFyuseFromCache keeps that order.
     */
    public void deleteFile(String fyuseId, File file) {
        CacheEntry entry;
        synchronized (cacheEntries) {
            entry = cacheEntries.get(fyuseId);
        }
        if (entry != null) {
            synchronized (entry) {
                entry.totalSizeBytes -= file.length();
                entry.files.remove(file.getAbsolutePath());
            }
            if (VERBOSE) {
                DLog.i(TAG, "delete file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Drops only the bookkeeping; files on disk are not touched.
     */
    public void deleteFyuse(String fyuseId) {
        synchronized (cacheEntries) {
            if (cacheEntries.remove(fyuseId) != null) {
                if (VERBOSE) {
                    DLog.i(TAG, "delete fyuse " + fyuseId);
                }
            }
        }
    }

    public void removeFyuseFromCache(String fyuseId) {
        File directory = new File(IOHelper.getCacheDirectory() + File.separator + fyuseId);
        removeFyuseFromCache(directory);
    }

    /**
     * Deletes each direct child and then the directory itself. The agent's listener is notified
     * even when listFiles returned null, and any exception the listener throws is logged and
     * ignored.
     */
    public void removeFyuseFromCache(File directory) {
        String fyuseId = directory.getName();
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                deleteFile(fyuseId, file);
                file.delete();
            }
            deleteFyuse(fyuseId);
            directory.delete();
        }
        if (Dpa().listener != null) {
            try {
                ArrayList<DpaWorkItem> items = Dpa().workItems(directory.getName());
                Dpa().listener.onFyuseRemoved(directory.getName(), items);
            } catch (Exception e) {
                DLog.e(TAG, "caught exception from listener onFyuseRemoved " + directory.getName());
            }
        }
    }

    public void markActive(String fyuseId) {
        CacheEntry entry;
        synchronized (cacheEntries) {
            entry = cacheEntries.get(fyuseId);
        }
        if (entry != null) {
            // Clearing the flag keeps this fyuse out of the never-active stage of cleanUp; nothing
            // in this class sets it back to true.
            entry.neverActive = false;
        }

    }

    public void test_dumpCache() {
        synchronized (cacheEntries) {
            DLog.i(TAG, "============== " + cacheEntries.size() + " cache entries ==============");
            for (CacheEntry entry : cacheEntries.values()) {
                DLog.i(TAG, entry.directory.getAbsolutePath() + " files: "
                        + entry.files.values().size());
            }
        }
    }

    public void setDisableCleanup(boolean value) {
        disableCleanup = value;
    }

    /**
     * Returns false when skipped, either because cleanup is disabled or because of throttling, and
     * true whenever it ran, even if nothing was removed. A forced call (isConditional false)
     * ignores both checks but still resets the throttle time.
     */
    public boolean cleanUp(boolean isConditional) {
        if (isConditional && disableCleanup) {
            return false;
        }

        long timeNowNS = System.nanoTime();
        if (isConditional) {
            int NStoMS = 1000000;
            synchronized (lastCleanupTimeNS) {
                long intervalMS = (timeNowNS - lastCleanupTimeNS) / NStoMS;
                if (VERBOSE) {
                    DLog.i(TAG, "cleanUp if intervalMS " + intervalMS + " < 1000");
                }

                // Conditional calls are limited to one per second. For example, with calls at 0 ms
                // and 600 ms, the second returns false and leaves lastCleanupTimeNS unchanged.
                if (intervalMS < 1000)
                    return false;

                lastCleanupTimeNS = timeNowNS;
            }
        } else {
            synchronized (lastCleanupTimeNS) {
                lastCleanupTimeNS = timeNowNS;
            }
        }

        // Free space step by step until the cache fits its capacity
        if (cacheIsTooBig()) {
            if (!removedNeverActive) {
                removeNeverActive();
                removedNeverActive = true;
            }

            // Each later stage runs only if the cache is still too big after the one before it:
            // suspended, then processed, then active fyuses.
            if (cacheIsTooBig()) {
                Dpa().removeSuspendedFyuses();
                if (cacheIsTooBig()) {
                    Dpa().removeProcessedFyuses();
                    if (cacheIsTooBig()) {
                        ArrayList<DpaWorkItem> removedActiveItems = Dpa().removeActiveFyuses();

                        // Active fyuses that were removed are handed back to the agent as
                        // suspended work items.
                        for (DpaWorkItem removedItem : removedActiveItems) {
                            Dpa().addSuspendedWorkItem(removedItem);
                        }
                    }
                }
            }

        }

        return true;
    }

    /**
     * Uses a strict greater-than, so a cache exactly at capacity is not too big. The sizes come
     * from tracked totals, not from the disk.
     */
    public boolean cacheIsTooBig() {
        Timer sizeTimer = new Timer("totalCacheSizeBytes computation time");
        sizeTimer.start();
        long totalCacheSizeBytes = totalCacheSizeBytes();
        sizeTimer.stop();
        boolean tooBig = totalCacheSizeBytes > cacheCapacityBytes;

        if (VERBOSE) {
            final float oneGB = 1073741824;
            float cacheGB = totalCacheSizeBytes / oneGB;
            float maxGB = this.cacheCapacityBytes / oneGB;

            DLog.i(TAG, "cacheTooBig: " + cacheGB + " GB >? " + maxGB + " GB = " + tooBig + " "
                    + sizeTimer);
        }

        return tooBig;
    }

    private long totalCacheSizeBytes() {
        long result = 0;

        synchronized (cacheEntries) {
            for (CacheEntry entry : cacheEntries.values()) {
                result += entry.totalSizeBytes;
            }
        }

        return result;
    }

    /**
     * Collects candidates under the map lock but calls the agent after releasing it. cleanUp
     * ignores the returned list.
     */
    private ArrayList<DpaWorkItem> removeNeverActive() {
        ArrayList<CacheEntry> neverActive = new ArrayList<CacheEntry>();
        synchronized (cacheEntries) {
            for (CacheEntry entry : cacheEntries.values()) {
                if (entry.neverActive) {
                    neverActive.add(entry);
                }
            }
        }

        return Dpa().removeFyusesInArrayList(neverActive);
    }


    /**
     * Every flag in the result stays false when the fyuse has no cache entry. Otherwise both
     * checks run once per slice of the fyuse.
     */
    public CacheEvaluation evaluateCacheState(DpaWorkItem item) {
        if (PROFILE) {
            evaluateCacheStateTimer.start();
        }

        CacheEvaluation result = new CacheEvaluation(item);
        CacheEntry cacheEntry;
        synchronized (cacheEntries) {
            cacheEntry = cacheEntries.get(item.fyuse.fyuseId);
        }

        FyuseDescriptor fyuse = item.fyuse;
        if (cacheEntry != null) {
            for (int sliceIndex = 0; sliceIndex < fyuse.slices.size(); sliceIndex++) {
                checkForDownloadedSlices(item, sliceIndex, item.resolution, cacheEntry, result);
                checkForProcessedImages(item, sliceIndex, item.resolution, cacheEntry, result);
            }

            if (PROFILE) {
                evaluateCacheStateTimer.stop();
                DLog.i(TAG, "PROFILE " + evaluateCacheStateTimer.toString(true));
            }
        }

        return result;
    }

    /**
     * Sets at most one flag per call. For local fyuses, the raw-slice path does not depend on
     * sliceIndex and only map presence is checked, so one raw file marks every slice.
     */
    private void checkForDownloadedSlices(DpaWorkItem item, int sliceIndex,
                                          DpaWorkItem.Resolution resolution,
                                          CacheEntry cacheEntry,
                                          CacheEvaluation result) {
        if (item.fyuse.isLocal) {
            File rawSlice = cacheEntry.files.get(item.fyuse.pathToRawSlice());
            if (rawSlice != null) {
                result.sawRawSlice[sliceIndex] = true;
            }
        } else if (resolution == DpaWorkItem.Resolution.HIGH) {
            File highResolutionSlice = cacheEntry.files.get(
                    item.fyuse.pathToDownloadedHighResolutionSlice(sliceIndex));

            // A file of 3000 bytes or less counts as not yet downloaded.
            if (highResolutionSlice != null && highResolutionSlice.exists() && highResolutionSlice
                    .length() > 3000) {
                result.sawHighResolutionSlice[sliceIndex] = true;
                if (VERBOSE) {
                    DLog.i(TAG, "saw " + item + " " + highResolutionSlice.getAbsolutePath()
                            + " exist? " + (highResolutionSlice != null && highResolutionSlice
                            .exists()));
                }
            }
        } else if (resolution == DpaWorkItem.Resolution.LOW) {
            // Only the fyuse's lowResolutionSliceIndex is probed, so every sliceIndex iteration
            // sets the same flag.
            File lowResolutionSlice = cacheEntry.files.get(
                    item.fyuse.pathToDownloadedLowResolutionSlice(item.fyuse.lowResolutionSliceIndex));

            if (lowResolutionSlice != null && lowResolutionSlice.exists() && lowResolutionSlice
                    .length() > 3000) {
                result.sawLowResolutionSlice[item.fyuse.lowResolutionSliceIndex] = true;

                if (VERBOSE) {
                    DLog.i(TAG, "saw " + item + " " + lowResolutionSlice.getAbsolutePath()
                            + " exist? " + (lowResolutionSlice != null && lowResolutionSlice
                            .exists()));
                }
            }
        }
    }

    /**
     * Probes only the slice's first and last frame. For example, start 10 and end 40 give a
     * spacing of 30, so frames 10 and 40 are probed. Equal ends give a spacing of 1 and a single
     * probe. If end is below start, the loop never runs and the slice counts as complete.
     */
    private void checkForProcessedImages(DpaWorkItem item, int sliceIndex,
                                         DpaWorkItem.Resolution resolution,
                                         CacheEntry cacheEntry,
                                         CacheEvaluation result) {
        int startFrame = item.fyuse.getMagic().getSliceStartFrame(sliceIndex);
        int endFrame = item.finalFrameNumber(sliceIndex);
        int spacing = Math.max(endFrame - startFrame, 1);
        boolean sawAllImages = true;

        // Only the first and last frame of the slice are checked
        for (int frame = startFrame; frame <= endFrame; frame += spacing) {
            boolean sawImage = false;

            // The RGBA path, or its override, looks for compressed images; otherwise native images
            // are looked for. Only presence in the map is checked, not existence on disk.
            if (item.useRGBAProcessingPath() || item.overrideUseRGBAProcessingPath) {
                File compressedImage = cacheEntry.files.get(
                        item.fyuse.pathToCompressedImage(frame, resolution));
                if (compressedImage != null) {
                    sawImage = true;
                }
            } else {
                File nativeImage = cacheEntry.files.get(
                        item.fyuse.pathToNativeImage(frame, resolution));
                if (nativeImage != null) {
                    sawImage = true;
                }
            }
            if (!sawImage) {
                sawAllImages = false;
                break;
            }
        }

        // Any resolution other than LOW is recorded as high resolution.
        if (resolution == DpaWorkItem.Resolution.LOW) {
            result.sawAllLowResolutionImages[sliceIndex] = sawAllImages;
            if (VERBOSE) {
                DLog.i(TAG, item + " saw all low res? " + sawAllImages);
            }
        } else {
            result.sawAllHighResolutionImages[sliceIndex] = sawAllImages;
            if (VERBOSE) {
                DLog.i(TAG, item + " saw all high res? " + sawAllImages);
            }
        }
    }

    /**
     * Holds per-slice flags sized by the work item's slice count, all false at first. The byte
     * totals start at 0 and are not changed in this class.
     */
    public class CacheEvaluation {
        int totalDownloadSizeBytes;
        int totalProcessSizeBytes;

        boolean[] sawRawSlice;
        boolean[] sawHighResolutionSlice;
        boolean[] sawLowResolutionSlice;
        boolean[] sawAllHighResolutionImages;
        boolean[] sawAllLowResolutionImages;

        public CacheEvaluation(DpaWorkItem item) {
            int numSlices = item.slices.size();

            totalDownloadSizeBytes = 0;
            totalProcessSizeBytes = 0;

            sawRawSlice = new boolean[numSlices];
            sawHighResolutionSlice = new boolean[numSlices];
            sawLowResolutionSlice = new boolean[numSlices];
            sawAllHighResolutionImages = new boolean[numSlices];
            sawAllLowResolutionImages = new boolean[numSlices];
            for (int i = 0; i < numSlices; i++) {
                sawRawSlice[i] = false;
                sawHighResolutionSlice[i] = false;
                sawLowResolutionSlice[i] = false;
                sawAllHighResolutionImages[i] = false;
                sawAllLowResolutionImages[i] = false;
            }
        }
    }

    /**
     * files maps absolute paths to File objects. totalSizeBytes is the sum of their lengths at the
     * time each was recorded.
     */
    public class CacheEntry {
        File directory;
        HashMap<String, File> files;
        boolean neverActive;
        long totalSizeBytes;
    }

}
