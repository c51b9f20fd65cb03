/*
 * Runs a singleton background thread that coordinates the downloading and processing of fyuse work
 * items, and starts three DpaWorker threads that are exposed to the rest of the program together
 * with the agent's queues. queueWorkItem validates an item and then either initializes a new item
 * from the cache or merges it into the existing item with the same key. addWorkItemToQueuesAndSets
 * then places the item on the priority-ordered download and process queues and in exactly one of
 * the active, processed or suspended maps. Those maps, and the activeDownloads and
 * activeProcessing maps that are filled through the public add and remove methods, are all keyed
 * by DpaWorkItem.key() and locked on the map object itself. Cancel, suspend and resume move items
 * between these structures. Every second, run triggers a conditional cache cleanup when one has
 * been flagged and checks whether any items are stuck, and cache eviction removes fyuse
 * directories, lowest priority first, only while the cache is too big.
 */
package com.beltevik.fyuse;

import android.app.Fragment;
import android.content.Context;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Singleton agent that manages the queues of fyuse work items to download and process,
 * keeps track of the current download and processing state, and manages the cache.
 */

public class DownloadProcessAgent extends Thread {

    private static final String TAG = "DownloadProcessAgent";
    public static final boolean VERBOSE = false;
    public static final boolean PROFILE = false;

    /**
     * Bounds both the capacity of compressAndWriteQueue and the number of download slots that
     * okToStartDownload hands out.
     */
    private final int compressQueueSize = 2;
    /**
     * Counts the slots granted by okToStartDownload and not yet released by downloadIsFinished, so
     * it stays between 0 and compressQueueSize.
     */
    private volatile int concurrentDownloads = 0;

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully published instance.
     */
    private static volatile DownloadProcessAgent ourInstance = null;
    /**
     * Read by the run loop and cleared only after cleanUp(true) reports success, so a cleanup that
     * returns false is tried again on the next one-second pass.
     */
    private static volatile Boolean cacheHasChanged = false;

    /**
     * Both queues use dpaComparator, so the head is always the item with the highest priority().
     */
    private PriorityBlockingQueue<DpaWorkItem> downloadQueue = null;
    private PriorityBlockingQueue<DpaWorkItem> processQueue = null;
    private ArrayBlockingQueue<CompressAndWriteTask> compressAndWriteQueue = null;
    /**
     * Receives the onError, onDownloadComplete and onProcessingComplete callbacks, and may be
     * null; every call site in this class checks it first.
     */
    public volatile DpaWorkItemListener listener;

    /**
     * Holds three slots; resumeWorkerThreads replaces dead workers in place, so the size stays
     * three.
     */
    private ArrayList<DpaWorker> workerThreads = null;
    /**
     * Maps from item key to item; addWorkItemToQueuesAndSets puts a non-suspended item in
     * processedWorkItems when it is PROCESSED and in activeWorkItems otherwise.
     */
    private HashMap<String, DpaWorkItem> activeWorkItems = null;
    private HashMap<String, DpaWorkItem> suspendedWorkItems = null;
    private HashMap<String, DpaWorkItem> processedWorkItems = null;
    /**
     * Holds items currently being downloaded or processed; checkForActiveProblems uses them to
     * find stuck items and tryToRemoveFyuse uses them to protect files from eviction.
     */
    private HashMap<String, DpaWorkItem> activeDownloads = null;
    public HashMap<String, DpaWorkItem> activeProcessing = null;

    public RecycledImageBufferPool imageBufferPool = null;
    /**
     * Constructed with this agent; all cache evaluation, marking and removal in this class goes
     * through it.
     */
    public CacheManager cacheManager = null;

    /**
     * While true, the run loop waits on this object's monitor until resumeAgent clears the flag
     * and calls notify.
     */
    private Boolean isPaused = false;
    private boolean terminationRequested = false;
    private long lastActiveProblemCheckNS = 0;

    /**
     * Used only as the monitor that guards terminationRequested in terminate and run.
     */
    private Integer terminationLock = 0;
    private Context context = null;

    private String listMessage = null;
    /**
     * Running maximum of every priority passed to queueWorkItem or notifyPriorityChange; it is
     * never lowered.
     */
    private int highestPriority = 0;

    private Timer
            queueWorkItemTimer =        new Timer("queueWorkItem"),
            queueNew =                  new Timer("queue new work item"),
            augmentExisting =           new Timer("augment existing work item"),
            getPreexisting =            new Timer("get preexisting item"),
            initialize =                new Timer("new initialize item state"),
            addLoaded =                 new Timer("new add loaded work item"),
            notifyListener =            new Timer("new notify listener onProcessingComplete"),
            addActive =                 new Timer("new add active work item"),
            addToQueues =               new Timer("new add work item to queues and sets"),
            // new work item
            removeSuspended =           new Timer("augment remove suspended work item"),
            updateFragments =           new Timer("augment update fragment list"),
            initialize2 =               new Timer("augment initialize item state"),
            addToQueues2 =              new Timer("augment add work item to queues");
            // augment existing


    private ArrayList<FyuseDescriptor> fyusesThatShouldNotBeRemoved = new ArrayList<FyuseDescriptor>();

    /**
     * The first caller constructs the agent, which starts the three workers in its constructor,
     * and then names and starts the agent's own thread; later callers get the same instance
     * without locking.
     */
    public static DownloadProcessAgent getInstance() {
        if (ourInstance == null) {
            synchronized (DownloadProcessAgent.class){
                if (ourInstance == null) {
                    ourInstance = new DownloadProcessAgent();
                    ourInstance.setName(DownloadProcessAgent.class.getSimpleName());
                    ourInstance.start();
                }
            }
        }
        return ourInstance;
    }

    private DownloadProcessAgent() {
        activeWorkItems = new HashMap<String, DpaWorkItem>();
        suspendedWorkItems = new HashMap<String, DpaWorkItem>();
        processedWorkItems = new HashMap<String, DpaWorkItem>();
        workerThreads = new ArrayList<DpaWorker>();
        startWorkerThreads();
        downloadQueue = new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());
        processQueue = new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());
        compressAndWriteQueue = new ArrayBlockingQueue<CompressAndWriteTask>(compressQueueSize);
        imageBufferPool = new RecycledImageBufferPool(16);
        cacheManager = new CacheManager(this);
        activeDownloads = new HashMap<String, DpaWorkItem>();
        activeProcessing = new HashMap<String, DpaWorkItem>();
    }

    /**
     * Reverses the natural order so that a higher priority() sorts first: comparing an item with
     * priority 3 to one with priority 7 returns 1, so the priority 7 item reaches the head; equal
     * priorities return 0 and their relative order is not defined.
     */
    public Comparator<DpaWorkItem> dpaComparator() {
        return new Comparator<DpaWorkItem>() {
            @Override
            public int compare(DpaWorkItem item0, DpaWorkItem item1) {
                int result = 0;

                if (item0.priority() < item1.priority()) {
                    result = 1;
                } else if (item0.priority() > item1.priority()) {
                    result = -1;
                }
                return result;
            }
        };
    }

    /**
     * Returns the live queue object, so callers work on the same queue the agent uses.
     */
    public PriorityBlockingQueue<DpaWorkItem> downloadQueue() {
        return downloadQueue;
    }

    public PriorityBlockingQueue<DpaWorkItem> processQueue() {
        return processQueue;
    }
    public ArrayBlockingQueue<CompressAndWriteTask> compressAndWriteQueue() {
        return compressAndWriteQueue;
    }

    public void setListener(DpaWorkItemListener listener) {
        this.listener = listener;
    }

    public DpaWorkItemListener getListener() {
        return listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * API:
     * queue work items for download/processing at their resolutions
     * @param workItems
     */
    public void queueWorkItems(ArrayList<DpaWorkItem> workItems) {
        // Each item goes through queueWorkItem separately, so an invalid item is reported to the
        // listener and skipped while the rest are still queued.
        for (DpaWorkItem item:workItems) {
            queueWorkItem(item);
        }
    }

    public void notifyPriorityChanges(ArrayList<DpaWorkItem> workItems, ArrayList<Integer> newPriorities) {
        // The two lists are paired by index, so newPriorities must have at least as many entries
        // as workItems or get throws IndexOutOfBoundsException.
        for (int i = 0; i < workItems.size(); i++) {
            notifyPriorityChange(workItems.get(i), newPriorities.get(i));
        }
    }

    public void notifyPriorityChangeToHighest(ArrayList<DpaWorkItem> items) {
        for (DpaWorkItem item : items) {
            // highestPriority is read again for each item, and notifyPriorityChange raises it, so
            // successive items get rising priorities: with highestPriority 5 the first item gets 6
            // and the second gets 7, which leaves the last item in the list at the top.
            notifyPriorityChangeToHighest(item);
        }
    }

    public void notifyPriorityChangeToHighest(DpaWorkItem item) {
        notifyPriorityChange(item, highestPriority + 1);
    }

    public int getHighestPriority() {
        return highestPriority;
    }

    public ArrayList<DpaWorkItem> workItems(String fyuseId) {
        // Resolves the id through AppController and then collects items under every key for that
        // fyuse.
        FyuseDescriptor fyuse = AppController.getInstance().getOrCreateFyuseDescriptor(fyuseId, null);
        return workItems(fyuse);
    }

    /**
     * Probes four keys (LOW and HIGH, each without and with override) in the three maps, so an
     * empty list is returned for a null fyuse and at most twelve entries otherwise, ordered by
     * key.
     */
    public ArrayList<DpaWorkItem> workItems(FyuseDescriptor fyuse) {
        ArrayList<DpaWorkItem> result = new ArrayList<DpaWorkItem>();
        if (fyuse != null) {
            findWorkItem(fyuse, DpaWorkItem.Resolution.LOW, false, result);
            findWorkItem(fyuse, DpaWorkItem.Resolution.HIGH, false, result);
            findWorkItem(fyuse, DpaWorkItem.Resolution.LOW, true, result);
            findWorkItem(fyuse, DpaWorkItem.Resolution.HIGH, true, result);
        }
        return result;
    }

    /**
     * Appends rather than replaces, and for each key adds the active item first, then the
     * processed item, then the suspended item.
     */
    private void findWorkItem(FyuseDescriptor fyuse, DpaWorkItem.Resolution resolution, boolean override, ArrayList<DpaWorkItem> result) {
        String key = DpaWorkItem.key(fyuse.fyuseId, resolution, override);
        DpaWorkItem activeItem = getWorkItem(activeWorkItems, key);
        DpaWorkItem processedItem = getWorkItem(processedWorkItems, key);
        DpaWorkItem suspendedItem = getWorkItem(suspendedWorkItems, key);
        if (activeItem != null) {
            result.add(activeItem);
        }
        if (processedItem != null) {
            result.add(processedItem);
        }
        if (suspendedItem != null) {
            result.add(suspendedItem);
        }
    }

    /** @brief Find the item state by evaluating the state of the work items for the particular fyuse id
     *
     * @param fyuseId identifies fyuse
     * @param resolution low, high res
     * @return the most advanced state among the work items of that resolution, or INITIAL if there are none
     */
    public DpaWorkItem.ItemState itemState(String fyuseId, DpaWorkItem.Resolution resolution) {
        // Considers only items of the requested resolution and keeps the one whose state has the
        // highest getLevel(); on a tie the first match stays, and INITIAL is returned when nothing
        // matches.
        ArrayList<DpaWorkItem> workItems = workItems(fyuseId);
        DpaWorkItem.ItemState result = DpaWorkItem.ItemState.INITIAL;
        for (DpaWorkItem item : workItems) {
            if (resolution == item.resolution && item.itemState.getLevel() > result.getLevel()) {
                result = item.itemState;
            }
        }
        return result;
    }

    /**
     * API: Cancel downloading and/or processing
     * @param workItems
     * @param fragments fragments to detach from work item, or null to clear all fragments and cancel
     */
    public void cancelWorkItems(ArrayList<DpaWorkItem> workItems, ArrayList<Fragment> fragments) {
        // Passes removeFiles false, so cancelled items keep their cached files on disk.
        for (DpaWorkItem item : workItems) {
            cancelWorkItem(item, fragments, false);
        }
    }

    public void cancelWorkItems(ArrayList<DpaWorkItem> workItems) {
        // null indicates target all fragments
        cancelWorkItems(workItems, null);
    }

    /**
     * API: suspend downloading and/or processing
     * @param workItems
     * @param fragments fragments to detach from work item, or null to clear all fragments and suspend
     */
    public void suspendWorkItems(ArrayList<DpaWorkItem> workItems, ArrayList<Fragment> fragments) {
        // Each item is cancelled for the given fragments without deleting its files and is then
        // put in the suspended map.
        for (DpaWorkItem item : workItems) {
            suspendWorkItem(item, fragments);
        }
    }

    /**
     * API: suspend downloading and/or processing for all fragments of the items
     * @param workItems
     */
    public void suspendWorkItems(ArrayList<DpaWorkItem> workItems) {
        // null indicates target all fragments
        suspendWorkItems(workItems, null);
    }

    /**
     * API: resume downloading and/or processing
     * @param workItems
     */
    public void resumeWorkItems(ArrayList<DpaWorkItem> workItems) {
        for (DpaWorkItem item : workItems) {
            resumeWorkItem(item);
        }
    }

    /**
     * API: suspend all active and processed items
     */
    public void suspendAllItems() {
        // Using Integer.MAX_VALUE as the threshold makes every item qualify except one whose
        // priority is exactly Integer.MAX_VALUE, since the comparison is strict.
        SuspendItemsBelowPriorityFromCollection(activeWorkItems, null, Integer.MAX_VALUE);
        SuspendItemsBelowPriorityFromCollection(processedWorkItems, null, Integer.MAX_VALUE);
    }

    /**
     * API: suspend active items below particular priority
     * @param priority
     */
    public void suspendActiveItemsBelowPriority(int priority) {
        // The comparison is strict, so an item whose priority equals the argument stays active.
        SuspendItemsBelowPriorityFromCollection(activeWorkItems, null, priority);
    }

    /**
     * Copies the keys first because suspendWorkItem removes entries from the same map, and
     * iterating the live keySet while that happens would throw ConcurrentModificationException;
     * each key is then looked up again in case an earlier suspension already removed it. A null
     * fragments list makes cancelWorkItem clear all fragments, so the cancel always takes effect.
     */
    private void SuspendItemsBelowPriorityFromCollection(HashMap<String, DpaWorkItem> workItems, ArrayList<Fragment> fragments, int priority) {
        DpaWorkItem workItem;
        Set<String> keys = workItems.keySet();
        ArrayList<String> keysArray = new ArrayList<String>();
        for (String s : keys) {
            keysArray.add(s);
        }
        for (String key : keysArray) {
            workItem = getWorkItem(workItems, key);
            if (workItem != null && workItem.priority() < priority) {
                suspendWorkItem(workItem, fragments);
            }
        }
    }

    /**
     * API: resume all suspended items
     */
    public void resumeAllItems() {
        // Snapshots the keys because resumeWorkItem removes each item from suspendedWorkItems
        // while the loop is running.
        DpaWorkItem suspendedWorkItem;
        Set<String> keys = suspendedWorkItems.keySet();
        ArrayList<String> keysArray = new ArrayList<String>();
        for (String s : keys) {
            keysArray.add(s);
        }
        for (String key : keysArray) {
            suspendedWorkItem = getWorkItem(suspendedWorkItems, key);
            if (suspendedWorkItem != null) {
                resumeWorkItem(suspendedWorkItem);
            }
        }
    }

    /**
     * Passes removeFiles true, so every item that ends up with no fragments also has its fyuse
     * removed from the cache.
     */
    private void cancelAllItemsFromCollection(HashMap<String, DpaWorkItem> workItems, ArrayList<Fragment> fragments) {
        DpaWorkItem workItem;
        Set<String> keys = workItems.keySet();
        ArrayList<String> keysArray = new ArrayList<String>();
        for (String s : keys) {
            keysArray.add(s);
        }
        for (String key : keysArray) {
            workItem = getWorkItem(workItems, key);
            if (workItem != null) {
                cancelWorkItem(workItem, fragments, true);
            }
        }
    }

    /**
     * Acts as a counting gate: with compressQueueSize 2, calls see 0 and then 1 and return true,
     * and the third call sees 2 and returns false. A caller that receives true must later call
     * downloadIsFinished exactly once.
     */
    public boolean okToStartDownload() {
        boolean result = false;
        if (concurrentDownloads < compressQueueSize) {
            result = true;
            ++concurrentDownloads;
        }
        return result;
    }

    public void downloadIsFinished(DpaWorkItem workItem) {
        // Never lets the count go below zero, so an extra release has no effect.
        if (concurrentDownloads > 0) --concurrentDownloads;
    }

    /**
     * API: cancels downloads and processing for currently active, processed and suspended items
     */
    public void cancelAllItems() {
        // Cached files are deleted as well, because cancelAllItemsFromCollection cancels with
        // removeFiles true.
        cancelAllItemsFromCollection(activeWorkItems, null);
        cancelAllItemsFromCollection(processedWorkItems, null);
        cancelAllItemsFromCollection(suspendedWorkItems, null);
    }


    /**
     * Replaces the protected list with a copy of exceptText instead of adding to it; when the
     * field is null, the fresh list is assigned first so that the synchronized block has a
     * monitor.
     */
    public void setExceptionList(ArrayList<FyuseDescriptor> exceptText) {
        ArrayList<FyuseDescriptor> newFyusesThatShouldNotBeRemoved = new ArrayList<FyuseDescriptor>(exceptText.size());
        if (fyusesThatShouldNotBeRemoved == null) fyusesThatShouldNotBeRemoved = newFyusesThatShouldNotBeRemoved;
        synchronized (fyusesThatShouldNotBeRemoved) {
            for (FyuseDescriptor fd : exceptText) {
                newFyusesThatShouldNotBeRemoved.add(fd);
            }
            fyusesThatShouldNotBeRemoved = newFyusesThatShouldNotBeRemoved;
        }
    }

    /**
     * contains uses FyuseDescriptor.equals, so a descriptor that is already equal to one in the
     * list is not added again.
     */
    public void updateExceptionList(FyuseDescriptor fd) {
        synchronized (fyusesThatShouldNotBeRemoved) {
            if (!fyusesThatShouldNotBeRemoved.contains(fd))
                fyusesThatShouldNotBeRemoved.add(fd);
        }
    }

    /**
     * API: allows disk space limitations to the cache by specifying number of bytes
     * @param maxBytes
     */
    public void setMaxCacheSizeBytes(long maxBytes) {
        // the cache manager might not exist or be initialized yet
        if (cacheManager != null && cacheManager.isInitialized) {
            // Calls made before the cache manager is initialized are dropped, not deferred until
            // later.
            cacheManager.setCacheCapacityBytes(maxBytes);
        }
    }

    public void purgeCacheUnconditionally() {
        purgeCache(false);
    }
    public void purgeCacheConditionally() {
        purgeCache(true);
    }

    /**
     * Saves the capacity, sets it to zero so that cleanUp treats everything as over the limit, and
     * then restores the saved value; the conditional flag is passed to both the zeroing and the
     * cleanup.
     */
    private void purgeCache(boolean conditional) {
        if (cacheManager != null && cacheManager.isInitialized) {
            long cacheMaxCapacityBytes = cacheManager.getCacheCapacityBytes();
            cacheManager.setCacheCapacityBytes(0, conditional);
            cacheManager.cleanUp(conditional);
            cacheManager.setCacheCapacityBytes(cacheMaxCapacityBytes);
        }
    }

    /**
     * Allow local pausing of the work thread.
     */
    public void pauseAgent() {
        // Blocks the caller until every worker reports that it has paused, because
        // pauseWorkerThreads polls until that happens.
        if (!isPaused) {
            synchronized (isPaused) {
                isPaused = true;
                pauseWorkerThreads();
            }
        }
    }

    /**
     * notify wakes the run loop waiting on this monitor; resumeWorkerThreads also restarts any
     * worker that has died.
     */
    public void resumeAgent() {
        if (isPaused) {
            synchronized (this) {
                isPaused = false;
                notify();
                resumeWorkerThreads();
            }
        }
    }

    /**
     * Stops the workers immediately on the caller's thread; the run loop sees the flag on its next
     * pass, calls cleanup again and returns.
     */
    public void terminate() {
        synchronized (terminationLock) {
            terminationRequested = true;
            cleanup();
        }
    }

    @Override
    public void run() {
        // Each pass checks for termination, then for pause, then runs the cache cleanup and the
        // stuck-item check, then sleeps one second. An interrupt during the wait or the sleep ends
        // the thread without calling cleanup.
        while (true) {
            synchronized (terminationLock) {
                if (terminationRequested) {
                    cleanup();
                    return;
                }
            }
            synchronized (this) {
                if (isPaused) {
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {
                        return;
                    }
                    // After a wake-up, the loop starts over so that termination and pause are
                    // checked again; a spurious wake-up while still paused simply waits again.
                    continue;
                }
            }

            if (cacheHasChanged && cacheManager.cleanUp(true)) {
                setCacheHasChanged(false);
            }
            checkForActiveProblems();

            try {
                sleep(1000, 0);
            } catch (InterruptedException eInner) {
                return;
            }
        }
    }

    /**
     * Every 5 s, re-queues items that have been downloading for over 60 s or processing for over 240 s.
     */
    private void checkForActiveProblems() {
        // The thresholds are in nanoseconds: 5000000000 is 5 s, 60000000000 is 60 s and
        // 240000000000 is 240 s. Values are copied into a list because cancelWorkItem removes
        // entries from these same maps. Cancelling with removeFiles true clears all fragments and
        // deletes the cached fyuse before the item is queued again, so a re-queued item starts
        // from an empty cache with no fragments.
        long timeNowNS = System.nanoTime();
        if (timeNowNS - lastActiveProblemCheckNS >= 5000000000L) {
            lastActiveProblemCheckNS = timeNowNS;
            synchronized (activeDownloads) {
                for (DpaWorkItem item: new ArrayList<DpaWorkItem>(activeDownloads.values())) {
                    if (item.downloadElapsedTimer.elapsedTime() > 60000000000L) {
                        cancelWorkItem(item, null, true);
                        queueWorkItem(item);
                    }
                }
            }
            synchronized (activeProcessing) {
                for (DpaWorkItem item: new ArrayList<DpaWorkItem>(activeProcessing.values())) {
                    if (item.processElapsedTimer.elapsedTime() > 240000000000L) {
                        cancelWorkItem(item, null, true);
                        queueWorkItem(item);
                    }
                }
            }
        }
    }

    /**
     * An instance method that writes a static flag, so its value is shared with any other
     * instance.
     */
    public void setCacheHasChanged(boolean value) {
        cacheHasChanged = value;
    }

    public void dumpQueues(String description) {
        String message = description + '\n' + dumpQueue(downloadQueue, "download") + '\n' +
                dumpQueue(processQueue, "process ");
        DLog.i(TAG, message);
    }

    public String dumpQueue(PriorityBlockingQueue<DpaWorkItem> queue, String queueName) {
        String message = queueName + " queue: ";
        // A PriorityBlockingQueue iterator does not return elements in priority order, so the dump
        // shows queue contents but not their order.
        for (DpaWorkItem i : queue) {
            message += i + " ";
        }
        return message;
    }

    private void cleanup() {
        stopWorkerThreads();
    }

    /**
     * The worker count is fixed at three, and workersAreHealthy checks against the same number.
     */
    private void startWorkerThreads() {
        //  start workers
        for (int i = 0; i < 3; ++i) {
            DpaWorker thread = new DpaWorker();
            workerThreads.add(thread);
            thread.start();
        }
    }

    /**
     * Asks each worker to terminate without joining it, so the workers may still be running when
     * this returns.
     */
    private void stopWorkerThreads() {
        for (DpaWorker thread : workerThreads) {
            thread.terminate();
        }
    }

    /**
     * Pauses all worker threads and waits until each has reached its paused state
     */
    private void pauseWorkerThreads() {
        // Polls every millisecond until every worker's haveReachedPausedState is true; there is no
        // timeout, and an interrupt is printed while the loop continues.
        for (DpaWorker thread : workerThreads) {
            thread.pauseWorker();
        }
        boolean allThreadsPaused = false;
        while (!allThreadsPaused) {
            allThreadsPaused = true;
            for (DpaWorker thread : workerThreads) {
                allThreadsPaused &= thread.haveReachedPausedState;
            }
            if (!allThreadsPaused) {
                try {
                    sleep(1, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A dead worker is replaced by a new one in the same slot before resumeWorker is called, so
     * the new worker is also resumed.
     */
    private void resumeWorkerThreads() {
        for (int i = 0; i < workerThreads.size(); ++i) {
            DpaWorker thread = workerThreads.get(i);
            if (!thread.isAlive()) {
                thread = new DpaWorker();
                workerThreads.set(i, thread);
                thread.start();
            }
            thread.resumeWorker();
        }
    }

    /**
     * Healthy means that all workers are alive and in the RUNNABLE state
     * @return true iff there are 3 running threads
     */
    public boolean workersAreHealthy() {
        if (workerThreads.size() != 3) return false;
        for (DpaWorker thread: workerThreads) {
            if (!thread.isAlive() || thread.getState() != State.RUNNABLE) return false;
        }
        return true;
    }

    private DpaWorkItem preexistingActiveWorkItem(DpaWorkItem currentItem) {
        DpaWorkItem result = getWorkItem(activeWorkItems, currentItem.key());
        return result;
    }

    private DpaWorkItem preexistingProcessedWorkItem(DpaWorkItem currentItem) {
        DpaWorkItem result = getWorkItem(processedWorkItems, currentItem.key());
        return result;
    }

    private DpaWorkItem preexistingSuspendeddWorkItem(DpaWorkItem currentItem) {
        DpaWorkItem result = getWorkItem(suspendedWorkItems, currentItem.key());
        return result;
    }

    /**
     * Searches the active map, then the processed map, then the suspended map, and the first match
     * wins.
     */
    private DpaWorkItem preexistingWorkItem(DpaWorkItem currentItem) {
        DpaWorkItem result;
        if ((result = preexistingActiveWorkItem(currentItem)) == null) {
            if ((result = preexistingProcessedWorkItem(currentItem)) == null) {
                result = preexistingSuspendeddWorkItem(currentItem);
            }
        }
        return result;
    }


    /**
     * addWorkItem never overwrites, so adding a second item with the same key leaves the first one
     * in place.
     */
    public void addActiveDownload(DpaWorkItem item) {
        addWorkItem(activeDownloads, item);
    }

    public DpaWorkItem removeActiveDownload(DpaWorkItem item) {
        DpaWorkItem result = null;
        result = removeWorkItem(activeDownloads, item);
        return result;
    }

    public void addActiveProcess(DpaWorkItem item) {
        addWorkItem(activeProcessing, item);
    }

    public DpaWorkItem removeActiveProcess(DpaWorkItem item) {
        DpaWorkItem result = null;
        result = removeWorkItem(activeProcessing, item);
        return result;
    }

    public void addActiveWorkItem(DpaWorkItem item) {
        addWorkItem(activeWorkItems, item);
    }

    public DpaWorkItem removeActiveWorkItem(DpaWorkItem item) {
        DpaWorkItem result;
        result = removeWorkItem(activeWorkItems, item);
        return result;
    }

    public void addProcessedWorkItem(DpaWorkItem item) {
        addWorkItem(processedWorkItems, item);
    }

    public DpaWorkItem removeProcessedWorkItem(DpaWorkItem item) {
        DpaWorkItem result;
        result = removeWorkItem(processedWorkItems, item);
        return result;
    }

    /**
     * isSuspended is set only when the item was actually inserted; if another item with the same
     * key was already suspended, this item's flag is left unchanged.
     */
    public void addSuspendedWorkItem(DpaWorkItem item) {
        if (addWorkItem(suspendedWorkItems, item)) {
            item.isSuspended = true;
        }
    }

    /**
     * Clears the flag on the item that was removed from the map, which may be a different object
     * from the argument if they share a key.
     */
    public DpaWorkItem removeSuspendedWorkItem(DpaWorkItem item) {
        DpaWorkItem result;
        if ((result = removeWorkItem(suspendedWorkItems, item)) != null) {
            result.isSuspended = false;
        }
        return result;
    }

    private boolean workItemIsActive(DpaWorkItem item) {
        return workItemIsActive(item.key());
    }

    /**
     * Like the other helpers here, checks only by key and takes the map's lock for that single
     * call.
     */
    private boolean workItemIsActive(String key) {
        boolean result = containsWorkItem(activeWorkItems, key);
        return result;
    }

    private boolean workItemIsLoaded(DpaWorkItem item) {
        return workItemIsLoaded(item.key());
    }

    private boolean workItemIsLoaded(String key) {
        boolean result = containsWorkItem(processedWorkItems, key);
        return result;
    }

    private boolean workItemIsSuspended(DpaWorkItem item) {
        return workItemIsSuspended(item.key());
    }

    private boolean workItemIsSuspended(String key) {
        boolean result = containsWorkItem(suspendedWorkItems, key);
        return result;
    }

    private DpaWorkItem getWorkItem(HashMap<String, DpaWorkItem> workItems, DpaWorkItem item) {
        return getWorkItem(workItems, item.key());
    }

    /**
     * Each helper locks the map only for one operation, so a sequence of calls, such as a check
     * and then an add, is not atomic as a whole.
     */
    private DpaWorkItem getWorkItem(HashMap<String, DpaWorkItem> workItems, String key) {
        DpaWorkItem result;
        synchronized (workItems) {
            result = workItems.get(key);
        }
        return result;
    }

    private DpaWorkItem removeWorkItem(HashMap<String, DpaWorkItem> workItems, DpaWorkItem item) {
        return removeWorkItem(workItems, item.key());
    }

    private DpaWorkItem removeWorkItem(HashMap<String, DpaWorkItem> workItems, String key) {
        DpaWorkItem result;
        synchronized (workItems) {
            result = workItems.remove(key);
        }
        return result;
    }

    private boolean containsWorkItem(HashMap<String, DpaWorkItem> workItems, DpaWorkItem item) {
        return containsWorkItem(workItems, item.key());
    }

    private boolean containsWorkItem(HashMap<String, DpaWorkItem> workItems, String key) {
        boolean result;
        synchronized (workItems) {
            result = workItems.containsKey(key);
        }
        return result;
    }

    /**
     * Returns false and leaves the existing entry in place when the key is already present.
     */
    private boolean addWorkItem(HashMap<String, DpaWorkItem> workItems, DpaWorkItem item) {
        boolean result = false;
        synchronized (workItems) {
            if (!workItems.containsKey(item.key())) {
                workItems.put(item.key(), item);
                result = true;
            }
        }
        return result;
    }

    /**
     * Core API: rejects low resolution items without preview dimensions and items with an empty slice mask,
     * otherwise either queues a new work item or augments the existing work item with the same key.
     * @param item
     */
    public void queueWorkItem(DpaWorkItem item) {
        // A LOW item is rejected when either preview dimension is below 1; a HIGH item skips this
        // check and can pass with any preview size.
        if (item.resolution == DpaWorkItem.Resolution.LOW && (item.fyuse.previewHeight < 1||item.fyuse.previewWidth < 1)) {
            String invalidDimensionsMsg = "invalidating " + item + " because no preview dimensions";
            if (null != listener) {
                listener.onError(item, DpaWorkItemListener.ErrorCode.INVALID_ITEM, invalidDimensionsMsg);
            }
            return;
        }
        if (item.sliceMask == 0) {
            String invalidDimensionsMsg = "invalidating " + item + " because slice mask is zero";
            if (null != listener) {
                listener.onError(item, DpaWorkItemListener.ErrorCode.INVALID_ITEM, invalidDimensionsMsg);
            }
            return;
        }
        // Clearing the flag routes a resubmitted item to the queues rather than back into the
        // suspended set.
        item.isSuspended = false;
        DpaWorkItem preexistingWorkItem;
        // highestPriority is raised only after both checks pass, so a rejected item does not
        // change it.
        highestPriority = Math.max(highestPriority, item.priority());
        if ((preexistingWorkItem = preexistingWorkItem(item)) == null) {
            // Only an item that is new for this key is marked active in the cache; an augmented
            // item is not marked again.
            cacheManager.markActive(item.fyuse.fyuseId);
            queueNewWorkItem(item);
        } else {
            augmentExistingWorkItem(preexistingWorkItem, item);
        }
    }

    /**
     * Empties the queues and the item maps but leaves concurrentDownloads, the workers and the
     * cache as they are.
     */
    public void test_clearQueuesAndSets() {
        DLog.d(TAG, "test_clearQueuesAndSets");
        downloadQueue.clear();
        processQueue.clear();

        synchronized (activeDownloads) {
            activeDownloads.clear();
        }
        synchronized (activeProcessing) {
            activeProcessing.clear();
        }
        synchronized (activeWorkItems) {
            activeWorkItems.clear();
        }
        synchronized (processedWorkItems) {
            processedWorkItems.clear();
        }
        synchronized (suspendedWorkItems) {
            suspendedWorkItems.clear();
        }
    }


    /**
     * Sets up item state from the cache and adds it to the queues and sets.
     * @param item
     */
    private void queueNewWorkItem(DpaWorkItem item) {
        // Only new items have their retry count reset; an augmented item keeps the count it
        // already has.
        item.abortProcessingRetries = 0;
        initializeItemState(item);
        addWorkItemToQueuesAndSets(item);
    }

    /**
     * Core API: adds the item to the suspended set, or to the queues and the active or processed set
     * according to its state.
     * @param item
     */
    public void addWorkItemToQueuesAndSets(DpaWorkItem item) {
        // A PriorityBlockingQueue accepts duplicates, so the contains checks stop an item from
        // being queued twice. The download and processing checks are independent, so an item can
        // be put on both queues if both predicates hold. onDownloadComplete fires on every call
        // while the item is DOWNLOADED, including re-queues.
        if (item.isSuspended) {
            addSuspendedWorkItem(item);
        } else {
            if (item.isActiveDownloading()) {
                if (!downloadQueue.contains(item)) downloadQueue.add(item);
            }
            if (item.itemState == DpaWorkItem.ItemState.DOWNLOADED) {
                if (listener != null) listener.onDownloadComplete(item);
            }
            if (item.isAwaitingProcessing()) {
                if (!processQueue.contains(item)) processQueue.add(item);
            }
            // PROCESSED items go to the processed map and every other state goes to the active
            // map; both adds ignore a key that is already present.
            if (item.itemState == DpaWorkItem.ItemState.PROCESSED) {
                addProcessedWorkItem(item);
                if (listener != null) {
                    DLog.i(TAG, "Completed download/processing " + item + " " + item.downloadElapsedTimer + item.processElapsedTimer);
                    listener.onProcessingComplete(item);
                }
            } else {
                addActiveWorkItem(item);
            }
        }
    }

    /**
     * Fragments are merged by reference, not by equals, while the slice mask is replaced by the
     * source's. The state is then recomputed from the cache, and the item is taken out of its
     * current map and added again so it lands where its new state belongs. If the existing item
     * was suspended, removeSuspendedWorkItem clears its flag, so it is queued rather than
     * suspended again.
     */
    private void augmentExistingWorkItem(DpaWorkItem dested, DpaWorkItem source) {
        boolean alreadyContained;
        // update fragments
        for (Fragment fragment : source.fragments) {
            alreadyContained = false;
            for (Fragment destedFragment : dested.fragments) {
                if (destedFragment == fragment) {
                    alreadyContained = true;
                    break;
                }
            }
            if (!alreadyContained) {
                dested.fragments.add(fragment);
            }
        }
        dested.sliceMask = source.sliceMask;
        initializeItemState(dested);
        if (source.priority() != dested.priority()) {
            dested.notifyPriorityChange(source.priority());
        }
        if (dested.isSuspended) {
            removeSuspendedWorkItem(dested);
        } else {
            removeActiveWorkItem(dested);
            removeProcessedWorkItem(dested);
        }
        addWorkItemToQueuesAndSets(dested);
    }

    /**
     * Sets the state of each relevant slice from the cache evaluation and the attached workers,
     * then resolves the item state from its slices.
     * @param item
     */
    public void initializeItemState(DpaWorkItem item) {
        // For each slice the precedence is PROCESSED when all images are cached, then PROCESSING
        // when a process worker is attached, then DOWNLOADED when the raw slice is cached, then
        // DOWNLOADING when a download worker is attached, and INITIAL otherwise. Local fyuses
        // accept images of either resolution, while a remote LOW item updates only the slice at
        // lowResolutionSliceIndex and leaves the others unchanged; with index 2, slices 0 and 1
        // keep their old state. item.slices must have at least as many entries as fyuse.slices.
        // The item's lock keeps the slice updates and resolveItemState together.
        CacheManager.CacheEvaluation evaluation = cacheManager.evaluateCacheState(item);
        DpaWorkItem.ItemState awaitingProcessing = DpaWorkItem.ItemState.PROCESSED;

        synchronized (item) {
            for (int i = 0; i < item.fyuse.slices.size(); ++i) {
                boolean allFiles = false;
                boolean rawSlice = false;

                if (item.fyuse.isLocal) {
                    allFiles = evaluation.sawAllHighResolutionImages[i] || evaluation.sawAllLowResolutionImages[i];
                    rawSlice = evaluation.sawRawSlice[i];
                } else if (item.resolution == DpaWorkItem.Resolution.LOW) {
                    // low resolution items only use the low resolution slice
                    if (i != item.fyuse.lowResolutionSliceIndex) {
                        continue;
                    } else {
                        allFiles = evaluation.sawAllLowResolutionImages[i];
                        rawSlice = evaluation.sawLowResolutionSlice[i];
                    }
                } else {
                    allFiles = evaluation.sawAllHighResolutionImages[i];
                    rawSlice = evaluation.sawHighResolutionSlice[i];
                }

                DpaWorkItem.Slice slice = item.slices.get(i);

                // Process has priority
                if (allFiles) {
                    slice.sliceState = DpaWorkItem.ItemState.PROCESSED;
                } else if (item.dpaWorkerProcess != null) {
                    slice.sliceState = DpaWorkItem.ItemState.PROCESSING;
                } else if (rawSlice) {
                    slice.sliceState = DpaWorkItem.ItemState.DOWNLOADED;
                } else if (item.dpaWorkerDownload != null) {
                    slice.sliceState = DpaWorkItem.ItemState.DOWNLOADING;
                } else {
                    slice.sliceState = DpaWorkItem.ItemState.INITIAL;
                }
            }
            item.resolveItemState();
        }
    }

    /**
     * Core API: update priority for item and queue. Queues the item if it isn't active.
     *
     * @param item
     * @param priority
     */
    public void notifyPriorityChange(DpaWorkItem item, int priority) {
        // A PriorityBlockingQueue orders an element only when it is inserted, so an active item is
        // taken off its queues before its priority changes and is re-added only to the queues it
        // was on; changing the priority in place would leave the heap order stale. An item that is
        // not active has its priority set and is then passed through queueWorkItem, which
        // validates it and merges it with any item of the same key.
        highestPriority = Math.max(highestPriority, priority);
        if (workItemIsActive(item)) {
            boolean downloadQueueContainsItem = false, processQueueContainsItem = false;
            if ((downloadQueueContainsItem = downloadQueue.contains(item))) {
                downloadQueue.remove(item);
            }
            if ((processQueueContainsItem = processQueue.contains(item))) {
                processQueue.remove(item);
            }
            item.notifyPriorityChange(priority);
            if (downloadQueueContainsItem) {
                downloadQueue.add(item);
            }
            if (processQueueContainsItem) {
                processQueue.add(item);
            }
        } else {
            item.notifyPriorityChange(priority);
            queueWorkItem(item);
        }
    }

    /**
     * Detaches fragments first; the item is actually stopped only when none remain, so cancelling
     * fragment A on an item held by A and B leaves it running for B. Once stopped, it is taken off
     * the queues before its running work is cancelled, its worker references are cleared so
     * initializeItemState cannot report DOWNLOADING or PROCESSING, it is dropped from all three
     * maps, its files are optionally deleted, and its state is recomputed from what remains in the
     * cache.
     */
    private void cancelWorkItem(DpaWorkItem item, ArrayList<Fragment> fragments, boolean removeFiles) {
        synchronized (this) {
            if (fragments == null) {
                item.fragments.clear();
            } else {
                for (Fragment fragment : fragments) {
                    item.fragments.remove(fragment);
                }
            }
            if (item.fragments.size() == 0) {
                // Synchronizing on the queue objects excludes removeFiles, which holds the same
                // monitors while it checks and removes queue entries.
                synchronized (downloadQueue) {
                    downloadQueue.remove(item);
                }
                synchronized (processQueue) {
                    processQueue.remove(item);
                }
                if (activeDownloads.containsKey(item.key())) {
                    cancelDownload(item);
                }
                if (activeProcessing.containsKey(item.key())) {
                    cancelProcess(item);
                }
                item.dpaWorkerProcess = null;
                item.dpaWorkerDownload = null;
                removeActiveWorkItem(item);
                removeProcessedWorkItem(item);
                removeSuspendedWorkItem(item);
                if (removeFiles) {
                    cacheManager.removeFyuseFromCache(item.fyuse.fyuseId);
                }
                initializeItemState(item);
            }
        }
    }

    /**
     * Cancels any pending per-slice requests, tells the attached worker, removes the item from
     * activeDownloads and releases its download slot through downloadIsFinished.
     */
    private void cancelDownload(DpaWorkItem item) {
        for (DpaWorkItem.Slice slice : item.slices) {
            if (slice.request != null) {
                slice.request.cancel();
                slice.request = null;
            }
        }
        if (item.dpaWorkerDownload != null) {
            item.dpaWorkerDownload.cancelWorkItem(item);
        }
        removeActiveDownload(item);
        downloadIsFinished(item);
    }

    private void cancelProcess(DpaWorkItem item) {
        if (item.dpaWorkerProcess != null) {
            item.dpaWorkerProcess.cancelWorkItem(item);
        }
        // detach pending compress and write tasks from the item
        for (CompressAndWriteTask task : compressAndWriteQueue) {
            // Tasks are matched by reference to this exact item object.
            if (task.item == item) {
                task.item = null;
            }
        }
        removeActiveProcess(item);
    }

    /**
     * API: cancels the item for the given fragments and moves it to the suspended set
     * @param item
     * @param fragments null for all fragments, otherwise subset
     */
    public void suspendWorkItem(DpaWorkItem item, ArrayList<Fragment> fragments) {
        // Cached files stay on disk because the cancel passes removeFiles false.
        cancelWorkItem(item, fragments, false);
        addSuspendedWorkItem(item);
    }

    /**
     * API:
     * @param item
     */
    private void resumeWorkItem(DpaWorkItem item) {
        // Where the item goes depends on its current itemState; isSuspended is cleared only if the
        // item was present in the suspended map.
        removeSuspendedWorkItem(item);
        addWorkItemToQueuesAndSets(item);
    }

    /**
     * Tries to remove files of the fyuses in the collection from the cache,
     * lowest priority first, while the cache is too big.
     * @return items that were removed from the download or process queue
     */
    public ArrayList<DpaWorkItem> removeActiveFyuses() {
        return removeFyusesInCollection(activeWorkItems);
    }

    public ArrayList<DpaWorkItem> removeProcessedFyuses() {
        return removeFyusesInCollection(processedWorkItems);
    }

    public ArrayList<DpaWorkItem> removeSuspendedFyuses() {
        return removeFyusesInCollection(suspendedWorkItems);
    }

    /**
     * Keeps the list order of the entries' directories; removeFiles walks from the end, so the
     * last entry is removed first.
     */
    public ArrayList<DpaWorkItem> removeFyusesInArrayList(ArrayList<CacheManager.CacheEntry> files) {
        File[] fileDirs = new File[files.size()];
        int index = 0;
        for (CacheManager.CacheEntry e : files) {
            fileDirs[index++] = e.directory;
        }
        return removeFiles(fileDirs);
    }

    /**
     * The directories are sorted highest priority first and removeFiles walks them backwards, so
     * the lowest priority fyuses are removed first; an empty map yields null, and removeFiles
     * treats null as nothing to remove.
     */
    private ArrayList<DpaWorkItem> removeFyusesInCollection(HashMap<String, DpaWorkItem> items) {
        File[] fyusesInPriorityOrder = prioritySortedItemDirectories(items);
        return removeFiles(fyusesInPriorityOrder);
    }

    /**
     * Stops as soon as cacheIsTooBig returns false. Each file's name is used as the fyuse id, and
     * both queue monitors are held, download first and then process, while the removal check and
     * the queue removals run. Files are deleted and items re-sorted into maps only after those
     * locks are released. The returned list holds only the items that were actually taken off a
     * queue.
     */
    private ArrayList<DpaWorkItem> removeFiles(File[] filesToRemove) {
        ArrayList<DpaWorkItem> removedProcessingItems = new ArrayList<DpaWorkItem>();

        if (filesToRemove != null) {
            String fyuseId;
            for (int i = filesToRemove.length - 1; cacheManager.cacheIsTooBig() && i >= 0; i--) {
                File file = filesToRemove[i];
                fyuseId = file.getName();
                ArrayList<DpaWorkItem> items = workItems(fyuseId);
                boolean fyuseRemoved;

                synchronized (downloadQueue) {
                    synchronized (processQueue) {
                        if ((fyuseRemoved = tryToRemoveFyuse(fyuseId, file, items))) {
                            // Immediately remove items from queues.
                            for (DpaWorkItem item : items) {
                                boolean removedFromDownloadQueue = (downloadQueue.remove(item));
                                boolean removedFromProcessQueue = (processQueue.remove(item));

                                if (removedFromDownloadQueue || removedFromProcessQueue) {
                                    removedProcessingItems.add(item);
                                }
                            }
                        }
                    }
                }

                // After removing from queues, remove the files and recompute the items' sets
                if (fyuseRemoved) {
                    cacheManager.removeFyuseFromCache(filesToRemove[i]);
                    for (DpaWorkItem item : items) {
                        assignToQueuesAndSetsAfterCleanup(item);
                    }
                }
            }
        }

        return removedProcessingItems;
    }

    /**
     * Removes the item from all three maps and recomputes its state from the cache after the
     * deletion. Only an item that had been in the processed map is put in the suspended set; the
     * others are left out of every map.
     */
    private void assignToQueuesAndSetsAfterCleanup(DpaWorkItem item) {
        removeActiveWorkItem(item);
        DpaWorkItem removedItem = removeProcessedWorkItem(item);
        removeSuspendedWorkItem(item);
        initializeItemState(item);
        if (removedItem != null) {
            addSuspendedWorkItem(item);
        }
        // special case: suspend rather than queueing. User can resume it later.
    }

    /**
     * Returns false when the file is in an excluded directory, when its id matches a descriptor on
     * the exception list (null entries are skipped), or when any of the items has its key in
     * activeDownloads or activeProcessing; those two maps are locked downloads first, then
     * processing. Otherwise it returns true.
     */
    public boolean tryToRemoveFyuse(String fyuseId, File file, ArrayList<DpaWorkItem> items) {
        boolean result = true;
        boolean excluded = false;
        boolean active = false;

        if (fileIsInExcludedDirectory(file)) return false;
        if (fyusesThatShouldNotBeRemoved != null) {
            synchronized (fyusesThatShouldNotBeRemoved) {
                for (FyuseDescriptor fd : fyusesThatShouldNotBeRemoved) {
                    if (fd != null && fyuseId.equals(fd.fyuseId)) {
                        excluded = true;
                        break;
                    }
                }
            }
        }
        if (!excluded) {
            // If one of the items is active (downloading or processing), don't remove the files
            for (DpaWorkItem item : items) {
                synchronized (activeDownloads) {
                    synchronized (activeProcessing) {
                        if (activeDownloads.containsKey(item.key()) || activeProcessing.containsKey(item.key())) {
                            active = true;
                        }
                    }
                }
            }
        }
        result &= (!excluded && !active);
        return result;
    }

    /**
     * Checks if the file is in the Fyuse or Log directory
     * @param file
     * @return
     */
    public boolean fileIsInExcludedDirectory(File file) {
        // Compares absolute path strings by prefix, so any path that starts with either directory
        // string counts as excluded, and a null directory is ignored.
        return // if there is a log directory, block files that reside in it
                ((IOHelper.getLogDirectory() != null &&
                        file.getAbsolutePath().startsWith(IOHelper.getLogDirectory()))
                        // or if there is a Fyuse directory, block files in that
                        || (IOHelper.getFyuseDirectory() != null &&
                        file.getAbsolutePath().startsWith(IOHelper.getFyuseDirectory())));
    }

    /**
     * Drains a temporary queue ordered by dpaComparator, so the array runs from highest to lowest
     * priority: items with priorities 1, 9 and 4 give the cache paths of the 9, then 4, then 1
     * items. Items that share a fyuse produce the same path more than once, and an empty map
     * returns null.
     */
    private File[] prioritySortedItemDirectories(HashMap<String, DpaWorkItem> items) {
        PriorityBlockingQueue<DpaWorkItem> itemQueue = new PriorityBlockingQueue<DpaWorkItem>(1, dpaComparator());
        String keysString = "";
        synchronized (items) {
            for (String key : items.keySet()) {
                itemQueue.add(items.get(key));
                keysString += key + " ";
            }
        }

        File[] result = null;
        if (itemQueue.size() > 0) {
            DpaWorkItem item;
            result = new File[itemQueue.size()];
            int index = 0;
            try {
                while (itemQueue.size() > 0) {
                    item = itemQueue.take();
                    result[index++] = new File(item.fyuse.pathToCache());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
