/*
 * Wraps a PausableThreadPoolExecutor and the LinkedBlockingDeque it takes work from, so callers
 * can submit tasks, pause and resume execution, and inspect or reorder waiting work. Since the
 * queue field is that executor's work queue, clear, isEmpty, getQueueSize and addFirst act only on
 * tasks no worker has taken yet.
 */
package com.beltevik.fyuse;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class Scheduler {
    // Queue of runnables
    private LinkedBlockingDeque<Runnable> queue;
    private PausableThreadPoolExecutor executor;

    public Scheduler() {
        // Core pool size follows the device's processor count.
        int nproc = Runtime.getRuntime().availableProcessors();
        DLog.i("Scheduler", "Available processors " + nproc);

        queue = new LinkedBlockingDeque<Runnable>();
        // Maximum pool size is 10.
        executor = new PausableThreadPoolExecutor(nproc, 10, 10L, TimeUnit.SECONDS, queue);
    }

    public Scheduler(int workers) {
        DLog.i("Scheduler", "Starting with " + workers + " processors");

        queue = new LinkedBlockingDeque<Runnable>();
        executor = new PausableThreadPoolExecutor(workers, 10, 10L, TimeUnit.SECONDS, queue);
    }

    public void schedule(Runnable r){
        executor.submit(r);
    }

    public void pause(){
        executor.pause();
    }

    public void resume(){
        executor.resume();
    }

    public void clear(){
        queue.clear();
    }

    public boolean isEmpty(){
        return queue.isEmpty();
    }

    public int getQueueSize(){
        return queue.size();
    }

    /**
     * Inserts at the head of the shared queue rather than going through submit, so the task is
     * ahead of everything already waiting.
     */
    public void addFirst(Runnable e){
        queue.addFirst(e);
    }
}
