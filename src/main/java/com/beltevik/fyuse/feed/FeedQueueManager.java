/*
 * Runs one worker thread that takes processing packets from a bounded queue and hands each
 * unprocessed slice to a FyuseProcessor, one at a time. After starting a slice, the worker blocks
 * on processingLock until the internal callback reports that slice finished, and that report is
 * forwarded to the packet's own callback. A slice is skipped when its movie and index files
 * already exist in the cache directory for that id. finish stops the loop by clearing running,
 * waking the worker, emptying the queue and enqueueing a poison packet.
 */
package com.beltevik.fyuse.feed;

import android.app.Activity;
import android.graphics.Bitmap;

import com.beltevik.fyuse.FyuseProcessor;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.ProcessingCallback;

import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/*
* Queue manager used for the processing queue in the Feed.
*
* Runs on a single background thread.
*
* */

public class FeedQueueManager implements Runnable {

    private final static String TAG = "FeedQueueManager";
    private final static boolean VERBOSE = false;

    /**
     * Poison marks the sentinel that ends the worker loop; the string fields default to empty
     * strings rather than null.
     */
    public static class ProcessingPacket{
        String cacheDirectory = "";
        String fyuseId = "";
        int sliceIndex = 0;
        String sliceh264Filename = "";
        String sliceMJPEGFilename = "";
        String sliceMJPEGIndexFilename = "";
        ProcessingCallback callback = null;
        boolean poison = false;
    }

    /**
     * Capacity ten; addToQueue uses offer, so a packet queued while the queue is full is not
     * added.
     */
    private int QUEUE_CAPACITY = 10;
    private BlockingQueue <ProcessingPacket> procQ = new ArrayBlockingQueue<ProcessingPacket>(QUEUE_CAPACITY);
    FyuseProcessor fp = null;
    private ProcessingPacket currentProcessingUnit = null;
    private Object processingLock = new Object();
    /**
     * Guarded by processingLock; it carries a slice's completion from the processor callback to
     * the worker thread.
     */
    private boolean sliceFinished = false;
    private boolean running = true;
    /**
     * Callback of the packet being processed; replaced before each slice starts.
     */
    private ProcessingCallback parentCallback = null;

    /**
     * Only the slice-level onProcessingFinished acts; all other progress and finish events are
     * ignored.
     */
    private ProcessingCallback callback = new ProcessingCallback() {
        @Override
        public void onProgress(int progress, int total) {
        }

        @Override
        public void onProgress(int progress, int total, String fyuseId) {
        }

        @Override
        public void onProgress(int progress, int total, String fyuseId, Bitmap frame,
                VisualizationMeshStorage data, int frameNumber) {
        }

        @Override
        public void onProcessingFinished(String fyuseId) {
        }

        @Override
        public void onProcessingFinished(String fyuseId, String outputDirectory) {
        }

        @Override
        public void onProcessingFinished(String fyuseId, int sliceIndex) {
            // Because the flag is set under the lock and the worker checks it before waiting, a
            // finish that arrives before the wait begins is not lost.
            synchronized (processingLock) {
                sliceFinished = true;
                processingLock.notify();
            }
            // forward to the callback of the current packet
            if(parentCallback != null){
                parentCallback.onProcessingFinished(fyuseId, sliceIndex);
            }
        }
    };

    /**
     * The worker thread starts in the constructor, so the queue is served as soon as the instance
     * exists.
     */
    FeedQueueManager(Activity activity) {
        fp = new FyuseProcessor(activity, false);
        (new Thread(this)).start();
    }

    public void setRunning(boolean state){
        running = state;
    }

    public void addToQueue(ProcessingPacket pu){
        if(procQ != null){
            procQ.offer(pu);
        }
    }

    public void finish(){
        setRunning(false);
        // Wakes a worker waiting on a slice; the worker sees running false, leaves the wait, and
        // the outer loop ends.
        synchronized (processingLock) {
            processingLock.notify();
        }

        ProcessingPacket assassin = new ProcessingPacket();
        assassin.poison = true;
        if(procQ != null){
            // ArrayBlockingQueue iterators are weakly consistent, so removing while iterating does
            // not throw.
            for(ProcessingPacket unit : procQ){
                procQ.remove(unit);
            }
            try{
                // The queue is emptied first so there is room for the poison packet, which wakes a
                // worker blocked in take.
                procQ.offer(assassin);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        procQ = null;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // take blocks until a packet arrives.
                currentProcessingUnit = procQ.take();
                if(currentProcessingUnit == null || currentProcessingUnit.poison){
                    break;
                }

                // Slices already on disk are skipped; otherwise the slice is processed and the
                // worker waits until onProcessingFinished notifies the lock.
                if(!isSliceProcessed(currentProcessingUnit.fyuseId, currentProcessingUnit.sliceIndex)){
                    parentCallback = currentProcessingUnit.callback;
                    fp.processEntry(null, currentProcessingUnit.cacheDirectory, currentProcessingUnit.fyuseId,
                            currentProcessingUnit.sliceh264Filename, currentProcessingUnit.sliceMJPEGFilename,
                            currentProcessingUnit.sliceMJPEGIndexFilename, callback);
                    synchronized (processingLock) {
                        // Looping on the flag guards against spurious wakeups; the running check
                        // lets finish release the wait.
                        while (!sliceFinished && running) {
                            processingLock.wait();
                        }
                        // Reset under the lock so the next slice waits for its own finish report.
                        sliceFinished = false;
                    }
                }
            } catch (Exception e) {
                // Any failure, interruption included, is printed, and the loop continues while
                // running is true.
                e.printStackTrace();
            }
        }
    }

    /*
    * Checks if a slice has been processed yet
    * */
    private boolean isSliceProcessed(String fyuseId, int sliceIndex){
        // For slice 2, both fyuse_mjpeg_slice2.mp4 and fyuse_mjpeg_slice2.index must exist in the
        // id's folder under the cache directory.
        String sliceMJPEGfilename = "fyuse_mjpeg_slice" + sliceIndex + ".mp4";
        String sliceMJPEGindexFilename = "fyuse_mjpeg_slice" + sliceIndex + ".index";
        String processedMJPEGMovie = IOHelper.getCacheDirectory() + File.separator + fyuseId + File.separator + sliceMJPEGfilename;
        String MJPEGIndexTable = IOHelper.getCacheDirectory() + File.separator + fyuseId + File.separator + sliceMJPEGindexFilename;
        if(new File(processedMJPEGMovie).exists() && new File(MJPEGIndexTable).exists()){
            return true;
        }
        return false;
    }
}
