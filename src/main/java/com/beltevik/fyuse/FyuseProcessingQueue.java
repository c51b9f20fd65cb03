/*
 * Hands work off through a one-slot queue. A worker thread, started by the constructor, takes each
 * unit and starts a new thread for its runnable. Taken units therefore run concurrently; the queue
 * only limits how many units wait.
 */
package com.beltevik.fyuse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class FyuseProcessingQueue {
    private static final String TAG = "FPQ";
    private static boolean VERBOSE = false;
    /**
     * With capacity one, put blocks while a unit waits untaken; FyuseProcessor handles this by
     * polling and replacing it.
     */
    public BlockingQueue<WorkUnit> queue = new LinkedBlockingDeque<WorkUnit>(1);
    private boolean mRunning = true;
    private Thread workerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                try {
                    if (VERBOSE) DLog.d(TAG, "FPQ waiting to take unit.");
                    WorkUnit workUnit = queue.take();
                    if (VERBOSE) DLog.d(TAG, "FPQ took a unit with fyuseId: " + workUnit.fyuseId);
                    new Thread(workUnit.runnable).start();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    });

    public static class WorkUnit {
        String fyuseId = "";
        Runnable runnable = null;
    }

    public FyuseProcessingQueue() {
        if (VERBOSE) DLog.d(TAG, "Starting worker thread...");
        workerThread.start();
    }
}
