/*
 * Keeps one shared instance that stands between the feed screens and DownloadProcessAgent:
 * requests to queue, suspend or re-rank work items are wrapped in Runnables and posted to a
 * background handler thread, while a listener registered with the agent turns its callbacks into
 * event bus events. A single fullscreen fyuse is tracked in static fields, whose slice bitmask and
 * byte count are reset on entering fullscreen and grown by slice-complete callbacks. Visibility
 * comes from an exception list: setExceptionFyuse collects entries and sendExceptionList publishes
 * them, so displayPrioritiesTable sees an item as visible only after a send.
 */
package com.beltevik.fyuse;

import android.app.Fragment;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.events.EventCommon;
import com.beltevik.fyuse.events.EventDownloadComplete;
import com.beltevik.fyuse.events.EventDownloadSliceComplete;
import com.beltevik.fyuse.events.EventDownloadSliceProgress;
import com.beltevik.fyuse.events.EventFyuseRemoved;
import com.beltevik.fyuse.events.EventProcessSliceProgress;
import com.beltevik.fyuse.events.EventProcessingComplete;
import com.beltevik.fyuse.events.EventProcessingSliceComplete;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Singleton
 * Functionality for prioritizing fyuses and deciding which background processing/download items
 * should be queued and which are unnecessary, which may currently be occupying a slot.
 */
public class FeedDecider {
    // Singleton
    private static volatile FeedDecider mInstance = null;
    private static final String TAG = "FeedDecider";

    /**
     * Uses double-checked locking on the class. The new instance runs create() before it is stored
     * in the volatile field, so no thread can get an instance whose handler thread and listener
     * are not yet set up.
     */
    public static FeedDecider getInstance() {
        if (mInstance == null) {
            synchronized (FeedDecider.class) {
                if (mInstance == null) {
                    FeedDecider instance = new FeedDecider();
                    instance.create();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    static final int maxDisplayedInTable = 60;
    static final int highlight = 8; // priority offset for fyuses below the visible region in a table
    static final boolean VERBOSE = false;
    /**
     * Starts at -1 and is only ever raised, by suspendActiveItemsBelowPriority.
     */
    private static int highestPriorityThreshold = -1;
    /**
     * Holds the last threshold recorded by suspendActiveItemsBelowPriorityNow, so the same value
     * is not recorded twice in a row.
     */
    private static int highestPriorityThresholdSent = -1;
    private BackgroundHandlerThread backgroundHandlerThread;

    /**
     * These two cached progress events are reused while the bus reports them consumed. This saves
     * an allocation for each of the many progress callbacks.
     */
    private static EventDownloadSliceProgress eventDownloadSliceProgress;
    private static EventProcessSliceProgress	eventProcessSliceProgress;
    /**
     * Set by goToFullscreenWithItem. Listener callbacks match incoming work items against it by
     * hashCode to decide whether to update the fullscreen progress fields.
     */
    private static FyuseDescriptor fullScreenFyuse = null;
    
    private TextView debugView = null;
    
    public FeedDecider() {
    	super();
    }

    /**
     * Starts the handler thread and registers this class's listener with the agent. If any active
     * processing item belongs to a local fyuse, the listener is left as it is, so whoever is
     * watching that local processing keeps getting its callbacks.
     */
    private void create() {
    	DLog.i(TAG,"creating new FeedDecider on thread " + android.os.Process.myTid());
        backgroundHandlerThread = new BackgroundHandlerThread("FeedDecider");        

        // If a local fyuse is being processed, we do not reset the listener
        boolean processingLocalFyuse = false;
        for (String fyuseId : Dpa().activeProcessing.keySet())
        {
            if ( Dpa().activeProcessing.get(fyuseId).fyuse.isLocal )
                processingLocalFyuse = true;
        }

        // Set the listener so we can get notified 
        if ( processingLocalFyuse == false )
            Dpa().setListener( dpaListener() );
    }

    /**
     * Every posted task goes through here. If the handler thread field is null, a new thread is
     * built under the lock on the CountlyEvents class object before the Runnable is posted.
     */
    private void postToHandlerThread(Runnable r) {
        // start the handler thread if it is still null
        synchronized(CountlyEvents.class)
        {
            if (backgroundHandlerThread == null)
                backgroundHandlerThread = new BackgroundHandlerThread("FeedDecider");
            backgroundHandlerThread.getHandler().post(r);
        }
    }

    /**
     * Posts the event to the app-wide bus first, and only then calls consumeEvent on EventCommon
     * subclasses.
     */
    private void postEvent(Object event) {
        AppController.eventBus.post(event);
        if (event instanceof EventCommon) {
            ((EventCommon) event).consumeEvent();
        }
    }


    /**
     * Listener that forwards output from DPA to UI elements as events
     */
    private DpaWorkItemListener dpaListener(){
        return new DpaWorkItemListener() {

            @Override
            public void onDownloadSliceStarted(DpaWorkItem workItem, int sliceIndex) {
            }


            @Override
            public void onDownloadSliceProgress(DpaWorkItem workItem, int sliceIndex, long totalBytesDownloaded) {
                // A null work item is dropped. The first progress event is created and cached.
                // Later ones update the cached object only when it reports consumed. Otherwise a
                // fresh event is posted and the cached one is left untouched, because a subscriber
                // may still be reading it.
                if (workItem != null) {
                    if (eventDownloadSliceProgress == null) {
                        eventDownloadSliceProgress = new EventDownloadSliceProgress(workItem, sliceIndex, totalBytesDownloaded);
                        postEvent(eventDownloadSliceProgress);
                    } else if (eventDownloadSliceProgress.isEventConsumed()) {
                        eventDownloadSliceProgress.update(workItem, sliceIndex, totalBytesDownloaded);
                        postEvent(eventDownloadSliceProgress);
                    } else {
                        postEvent(new EventDownloadSliceProgress(workItem, sliceIndex, totalBytesDownloaded));
                    }
                }
            }


            @Override
            public void onDownloadComplete(DpaWorkItem workItem) {
                    // Only the current fullscreen fyuse sets downloadComplete and gets an
                    // EventDownloadComplete. Downloads finishing for other items post nothing
                    // here.
                    boolean fullScreenWorkItem = isWorkItemFullscreen(workItem);
                    if (fullScreenWorkItem) {
                        downloadComplete = true;
                        postEvent(new EventDownloadComplete(workItem));
                    }
            }

            @Override
            public void onDownloadSliceComplete(DpaWorkItem workItem, int sliceIndex) {
                // Fullscreen slices also update the static bitmask and byte total. The
                // slice-complete event is posted for any item whose fyuse id is present,
                // fullscreen or not.
                boolean fullScreenWorkItem = isWorkItemFullscreen(workItem);
                if (fullScreenWorkItem)
                    setDownloadedSlice(sliceIndex);
                    
                if (workItem != null && workItem.fyuse != null && workItem.fyuse.fyuseId != null)
                	postEvent(new EventDownloadSliceComplete(workItem.fyuse.fyuseId, sliceIndex));
            }

            @Override
            public void onProcessingSliceStarted(DpaWorkItem workItem, int sliceIndex) {
            }

            @Override
            public void onProcessingSliceProgress(DpaWorkItem workItem, int sliceIndex, int frameIndex) {
                // Same reuse scheme as download progress, using the separate cached
                // processing-progress event.
                if (workItem != null) {
                    if (eventProcessSliceProgress == null) {
                        eventProcessSliceProgress = new EventProcessSliceProgress(workItem, sliceIndex, frameIndex);
                        postEvent(eventProcessSliceProgress);
                    } else if (eventProcessSliceProgress.isEventConsumed()) {
                        eventProcessSliceProgress.update(workItem, sliceIndex, frameIndex);
                        postEvent(eventProcessSliceProgress);
                    } else {
                        postEvent(new EventProcessSliceProgress(workItem, sliceIndex, frameIndex));
                    }
                }
            }

            @Override
            public void onProcessingSliceProgressWithImage(DpaWorkItem workItem, int sliceIndex, int frameIndex, FyuseImage fyuseImage) {
            }

            @Override
            public void onProcessingSliceComplete(DpaWorkItem workItem, int sliceIndex) {
                if (workItem != null && workItem.fyuse != null && workItem.fyuse.fyuseId != null)
                	postEvent(new EventProcessingSliceComplete(workItem.fyuse.fyuseId, sliceIndex));
            }

            @Override
            public void onProcessingComplete(DpaWorkItem workItem) {
                // Posted for every work item, whatever its final state.
                postEvent(new EventProcessingComplete(workItem));

                if (workItem.itemState == DpaWorkItem.ItemState.PROCESSED) {

                }
            }

            @Override
            public void onError(DpaWorkItem workItem, ErrorCode errorCode, String messageString) {

            }

            @Override
            public void onWarning(DpaWorkItem workItem, ErrorCode warningCode, String messageString) {
            }

            @Override
            public void onFyuseRemoved(String fyuseId, ArrayList<DpaWorkItem> activeWorkItems) {
                // Subscribers get the hash of the id string, not the id itself.
                postEvent(new EventFyuseRemoved(fyuseId.hashCode()));
            }
        };
    }


    /**
     * The resume is posted rather than run directly. Going through postToHandlerThread rebuilds
     * the handler thread if its field is null.
     */
    public void tabActivityStart() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DownloadProcessAgent.getInstance().resumeAgent();
            }
        };
        postToHandlerThread(r);
    }

    /**
     * Pauses the agent at once on the calling thread, then stops the handler thread. Any tasks
     * still waiting to run on it may not run.
     */
    public void tabActivityStop() {
        DownloadProcessAgent.getInstance().pauseAgent();

        // Stop the handler thread
        if (backgroundHandlerThread != null) {
            backgroundHandlerThread.stopHandler();
        }
    }

    /**
     * Does the same steps as tabActivityStop.
     */
    public void putAppIntoBackground() {
        DownloadProcessAgent.getInstance().pauseAgent();

        // Stop the handler thread
        if (backgroundHandlerThread != null) {
            backgroundHandlerThread.stopHandler();
        }
    }

    /**
     * The list is copied on the caller's thread, so later changes the caller makes to its list do
     * not reach the posted task. An empty list posts nothing. The work items of every fyuse are
     * gathered first, so the agent gets one bulk suspend call.
     */
    public void closeFragment(final ArrayList<FyuseDescriptor> fyuses) {

        // Copy the list to avoid synchronization errors
        final List<FyuseDescriptor> copiedFyuses = new ArrayList<FyuseDescriptor>(fyuses);
        int copiedFyuseListSize = copiedFyuses.size();
        if (copiedFyuseListSize > 0) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Assemble a list of items to be suspended
                    ArrayList<DpaWorkItem> workItemsToBeSuspended = new ArrayList<DpaWorkItem>();
                    for (FyuseDescriptor f : copiedFyuses) {
                        ArrayList<DpaWorkItem> workItems = DownloadProcessAgent.getInstance().workItems(f);
                        if (workItems.size() > 0) {
                            workItemsToBeSuspended.addAll(workItems);
                        }
                    }
                    // Then bulk suspend them
                    if (workItemsToBeSuspended.size() > 0) {
                        Dpa().suspendWorkItems(workItemsToBeSuspended);
                    }
                }
            };
            postToHandlerThread(r);
        }
    }


    /**
     * The null check runs inside the task, so a null item still posts a Runnable that then does
     * nothing.
     */
    public void queueWorkItem(final DpaWorkItem item) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (item != null)
                    DownloadProcessAgent.getInstance().queueWorkItem(item);
            }
        };
        postToHandlerThread(r);
    }


    /**
     * A null list is skipped. The items are queued one by one, in list order, on the handler
     * thread.
     */
    public void queueWorkItems(final ArrayList<DpaWorkItem> items) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (items != null)
                    for (DpaWorkItem item : items) {
                        DownloadProcessAgent.getInstance().queueWorkItem(item);
                    }
            }
        };
        postToHandlerThread(r);
    }


    /**
     * Older variant of queueFyuseDescriptor, which also takes a position on screen
     * @param fyuseDescriptor
     * @param fragment
     * @return the existing or newly queued work item
     */
    public DpaWorkItem queueFyuseDescriptorOLD(FyuseDescriptor fyuseDescriptor, Fragment fragment) {
        // Reuses the first work item the agent already has for this fyuse. Otherwise it creates
        // one at one above the agent's highest priority, with the feed resolution, and queues it
        // asynchronously. A new item is returned before the handler thread has actually queued it.
        DpaWorkItem item = null;
        ArrayList<DpaWorkItem> workItems = DownloadProcessAgent.getInstance().workItems(fyuseDescriptor);
        if (workItems.size() > 0) {
            item = workItems.get(0);
        }
        if (item != null) {
            // Do nothing
        } else {

            item = new DpaWorkItem(fyuseDescriptor, DownloadProcessAgent.getInstance().getHighestPriority() + 1,
            		fyuseDescriptor.getFeedResolution());
            item.addFragment(fragment);
            queueWorkItem(item);
        }
        return item;
    }


    /**
     * When the fyuse has no low-resolution slice, the item switches to HIGH and requests only the
     * thumbnail slice. For example, thumb slice 3 gives sliceMask 1 << 3 = 8, binary 1000. The
     * shift only gives a single valid bit for slice indexes 0 to 30.
     */
    public void checkAndFallbackToHighRes(DpaWorkItem item)
    {
    	if (item.fyuse.doesntHaveLowResolutionSlice) {
    		item.resolution = DpaWorkItem.Resolution.HIGH;
    		int thumbSlice = item.fyuse.getMagic().getThumbSlice();
    		item.sliceMask = 1 << thumbSlice;
    	}
    }
    

    /**
     * An existing work item is returned unchanged, and its priority is not updated. A new one sits
     * above the agent's current highest by at least 1. With highest 10, a priority of 0 or less
     * gives 11, and a priority of 5 gives 15.
     */
    public DpaWorkItem queueFyuseDescriptor(FyuseDescriptor fyuseDescriptor, Fragment fragment, int priority) {
        DpaWorkItem item = null;
        ArrayList<DpaWorkItem> workItems = DownloadProcessAgent.getInstance().workItems(fyuseDescriptor);
        if (workItems.size() > 0) {
            item = workItems.get(0);
        }
        if (item != null) {
            // Do nothing
        } else {
	    
            // The mask is cleared before the thumbnail slice is set, so any slices the constructor
            // may have selected do not remain requested.
            item = new DpaWorkItem(fyuseDescriptor,
                    DownloadProcessAgent.getInstance().getHighestPriority() + Math.max(priority, 1),
                    fyuseDescriptor.getFeedResolution());
            item.addFragment(fragment);
            // Only the thumbnail slice is requested
            item.maskNoSlices();
            item.maskSlice(item.fyuse.getMagic().getThumbSlice());
            queueWorkItem(item);
        }
        return item;
    }

    /**
     * Runs at once on the caller's thread, unlike most methods here. With highest 20 and position
     * 3, the item is set to 23.
     */
    public static void notifyPriorityChange(final DpaWorkItem workItem, int positionOnScreen) {

        // Highest priority in DPA 
        int highest = DownloadProcessAgent.getInstance().getHighestPriority();

        DownloadProcessAgent.getInstance().notifyPriorityChange(workItem, highest + positionOnScreen);
    }

    /**
     * A null item returns before anything is posted. Otherwise the agent call runs on the handler
     * thread.
     */
    public void notifyPriorityChangeToHighest(final DpaWorkItem workItem) {
        if (workItem == null)
            return;
        
        Runnable r = new Runnable() {
            public void run() {
                long currentTime = System.currentTimeMillis();
                DownloadProcessAgent.getInstance().notifyPriorityChangeToHighest(workItem);
            }
        };

        postToHandlerThread(r);
    }


    /**
     * Keeps the maximum of all values passed. Calls with 5 and then 3 leave the threshold at 5.
     */
    public static void suspendActiveItemsBelowPriority(int priority) {
        if (highestPriorityThreshold < priority) {
            highestPriorityThreshold = priority;
        }
    }


    public static void suspendActiveItemsBelowPriorityNow() {
        // Only records the current threshold as sent
        if (highestPriorityThreshold > 0
                && highestPriorityThreshold != highestPriorityThresholdSent) {
            highestPriorityThresholdSent = highestPriorityThreshold;
        }
    }

    /**
     * The progress fields are reset before queueing, so the mask and byte count reflect only this
     * fyuse's slices. suspendAllItems runs on the caller's thread, while the queue call is posted,
     * so the suspend always happens first. A null resolution means HIGH.
     */
    public void goToFullscreenWithItem(final FyuseDescriptor fyuseDescriptor, final DpaWorkItem.Resolution resolution) {
    	if (fyuseDescriptor != null) {
    		fullScreenFyuse = fyuseDescriptor;
    		downloadedMask = 0;
    		downloadComplete = false;
    		downloadBytesComplete = 0l;
	        int priority = Dpa().getHighestPriority();
	        final DpaWorkItem highResItem = new DpaWorkItem(fyuseDescriptor, priority,
	        		resolution == null ? DpaWorkItem.Resolution.HIGH : resolution);
	        // 0. Suspend all Work Items
	        Dpa().suspendAllItems();
	        // 1. Enqueue the highResItem
	        queueWorkItem(highResItem);
    	}
    }

    
	/**
	 * Queues a separate HIGH-resolution item at the agent's current highest priority. Any existing
	 * items for the fyuse are left as they are.
	 */
	public void downloadHighResAfterLow(FyuseDescriptor fyuse) {    	
    	if (fyuse != null) {
	        int priority = Dpa().getHighestPriority();
	        DpaWorkItem item = new DpaWorkItem( fyuse, priority, DpaWorkItem.Resolution.HIGH);
	        queueWorkItem(item);
    	}
    }
    
    
    /**
     * The fyuse's items are collected before resumeAllItems runs, and then suspended again. The
     * net effect is that everything else resumes while this fyuse's items stay suspended. All
     * three steps run on the caller's thread.
     */
    public void returnFromFullscreenWithFyuse(final FyuseDescriptor fyuseDescriptor) {
       	if (fyuseDescriptor != null) {
        	
	        // 1. Collect the work items that were enqueued for this specific fyuse
	        ArrayList<DpaWorkItem> cancelledItems = DownloadProcessAgent.getInstance().workItems(fyuseDescriptor);
	        // 2. Bulk resume
	        DownloadProcessAgent.getInstance().resumeAllItems();
	        // 3. Bulk suspend the items of this fyuse - no longer fullscreen
	        if (cancelledItems.size() > 0) {
	            DownloadProcessAgent.getInstance().suspendWorkItems(cancelledItems);
	        }
       	}
    }

    /**
     * Pending entries collected by setExceptionFyuse. They have no effect on visibility until
     * sendExceptionList publishes them.
     */
    private static ArrayList<FyuseDescriptor> exceptionList = new ArrayList<FyuseDescriptor>();
    /**
     * The last published snapshot. The agent was given this list, and isFyuseVisible reads it.
     */
    private static ArrayList<FyuseDescriptor> exceptionListToSend = new ArrayList<FyuseDescriptor>();
    
    public void setExceptionFyuse(FyuseDescriptor fyuseDescriptor) {
        exceptionList.add(fyuseDescriptor);
    }


    /**
     * When nothing is pending, the earlier snapshot stays in place. Otherwise the pending entries
     * become the new snapshot, are handed to the agent, and the pending list starts over empty.
     */
    public void sendExceptionList() {
        if (exceptionList.size() > 0) {
        	exceptionListToSend = new ArrayList<FyuseDescriptor>(exceptionList);
            DownloadProcessAgent.getInstance().setExceptionList(exceptionListToSend);
            exceptionList = new ArrayList<FyuseDescriptor>();
        }
    }


    /**
     * Matches by the descriptor's hashCode field against the published snapshot only. A null
     * descriptor or an empty snapshot gives false.
     */
    public boolean isFyuseVisible(FyuseDescriptor fyuseDescriptor) {
        if (fyuseDescriptor != null && exceptionListToSend.size() > 0) {
            for (FyuseDescriptor f : exceptionListToSend) {
                if ( f!= null && fyuseDescriptor.hashCode == f.hashCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One bit per downloaded slice of the fullscreen fyuse. For example, slices 0 and 2 give
     * binary 101, which is 5, and getDownloadedSlicesString returns "101".
     */
    private static int downloadedMask = 0;
    private static boolean downloadComplete = false;
    private static long downloadBytesComplete = 0;
    

    private static void setDownloadedSlice(int sliceIndex) {
    	downloadedMask |= ( 1 << sliceIndex);
    	// Adds that slice's high-resolution length from the fullscreen descriptor, so
    	// fullScreenFyuse must be set before the first fullscreen slice completes.
    	downloadBytesComplete += fullScreenFyuse.slices.get(sliceIndex).highResolutionLength;
    }

    private static void unsetDownloadedSlice(int sliceIndex) {
    	downloadedMask &= ~( 1 << sliceIndex);
    }
    
    private static boolean isSliceDownloaded(int sliceIndex) {
    	// Tests whether the slice's bit is set in the mask.
    	return (downloadedMask & (1 << sliceIndex)) > 0 ? true : false;
    }
    
    private static String getDownloadedSlicesString() {
    	return Integer.toString(downloadedMask, 2);
    }
    
    /**
     * Returns 0 when no fyuse has gone fullscreen.
     */
    public long getFullscreenTotalBytes() {
    	return fullScreenFyuse != null ? fullScreenFyuse.totalHighResolutionLength : 0l;
    }

    public long getDownloadBytesComplete() {
    	return downloadBytesComplete;
    }
    
    private boolean isWorkItemFullscreen(DpaWorkItem workItem) {
		// The work item's fyuse must be non-null, since its hashCode field is read whenever a
		// fullscreen fyuse is set.
		return fullScreenFyuse != null && fullScreenFyuse.hashCode == workItem.fyuse.hashCode;
	}
    
    
    DownloadProcessAgent Dpa() {
        return DownloadProcessAgent.getInstance();
    }


    /**
     * Pads a number with leading spaces to the width of highestNum
     *
     * @param num
     * @return in highestNum 19 from 4 it will return " 4"
     */
    private static String leadingSpace(int num, int highestNum) {
        // maxLength is the digit count of highestNum, and len is the digit count of num minus one.
        // With highestNum 100 and num 7, maxLength is 3 and len is 0, so 2 spaces are added,
        // giving "  7".
        int maxLength = (int) (Math.log10(highestNum) + 1);
        StringBuffer s = new StringBuffer(maxLength);
        int len = (int) (Math.log(num) / Math.log(10));
        int spaces = maxLength - len - 1;
        for (int i = 0; i < spaces; i++) {
            s.append(" ");
        }
        s.append(num);
        return s.toString();
    }


    /**
     * Sets the priorities of given fyuses on the background handler thread
     * Current optimization: Visible fyuses and those after the visible region are updated.
     * @param fyuses
     * @throws java.util.ConcurrentModificationException
     */
    public void displayPrioritiesTable(final List<FyuseDescriptor> fyuses) throws ConcurrentModificationException {

        final Runnable r = new Runnable() {
            public void run() {
                // highest is read once, before the first visible item is raised. All later ranks
                // are computed from this starting value.
                int highest = Dpa().getHighestPriority();

                boolean reachedVisible = false;
                int j = 0;
                int i = 0;

                // Copy the list to avoid synchronization errors
                final List<FyuseDescriptor> copiedFyuseDescriptorList =
                        new ArrayList<FyuseDescriptor>(fyuses);
                int fyuseListSize = copiedFyuseDescriptorList.size();

                // Items before the first visible one are left alone. After it, ranks fall with
                // list position. For example, with highest 100 and the first visible item at i=3
                // (so j=3), a visible item at i=4 gets 99 and one at i=5 gets 98. A non-visible
                // item at i=6 gets 100-8-6=86, which places it below the visible region by the
                // highlight offset.
                for (FyuseDescriptor fd : copiedFyuseDescriptorList) {
                    i++;

                    // Check if exception list contains this value
                    boolean visible = isFyuseVisible(fd);
                    // Only the first work item of each fyuse is re-ranked. Fyuses with no work
                    // item still advance i, so they leave gaps in the ranking.
                    ArrayList<DpaWorkItem> workItems = Dpa().workItems(fd);
                    DpaWorkItem item = null;
                    if (workItems.size() > 0) {
                        item = workItems.get(0);
                    }


                    if (visible) {
                        // First visible item gets the highest priority
                        if (!reachedVisible) {
                            j = i;
                            reachedVisible = true;
                            if (item != null)
                                Dpa().notifyPriorityChangeToHighest(item);
                            continue;
                        }
                        // Further visible items are ranked by their offset from the first visible one
                        else if (item != null) {

                            Dpa().notifyPriorityChange(item, highest - i + j);
                        }
                    } else if (reachedVisible) {
                        if (item != null) {
                            Dpa().notifyPriorityChange(item, highest - highlight - i - 0);
                        }
                    }
                }
            }
        };

        postToHandlerThread(r);
    }


    /**
     * Remembers the text length before and after appending and colours that range. The cast works
     * only if the TextView keeps its text as a Spannable, for example with buffer type SPANNABLE
     * or EDITABLE.
     */
    public static void appendColoredText(TextView dv, String product, int color) {
        int start = (int) dv.getText().length();
        dv.append(product);
        int end = (int) dv.getText().length();
        Spannable spannableText = (Spannable) dv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }



    /**
     * Replaces any view stored earlier. Passing null clears the stored view.
     */
    public void setDebugView(TextView debugView) {
        this.debugView = debugView;
    }
}
