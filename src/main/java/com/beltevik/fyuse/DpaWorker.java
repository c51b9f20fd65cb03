package com.beltevik.fyuse;

/**
 * One of the DownloadProcessAgent's worker threads. It runs until terminated; when asked to pause
 * it says so through haveReachedPausedState and waits until resumed.
 */
public class DpaWorker extends Thread {

    public volatile boolean haveReachedPausedState = false;
    private volatile boolean pauseRequested = false;
    private volatile boolean terminationRequested = false;

    public DpaWorker() {
        setName(DpaWorker.class.getSimpleName());
    }

    @Override
    public void run() {
        while (!terminationRequested) {
            synchronized (this) {
                haveReachedPausedState = pauseRequested;
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public synchronized void terminate() {
        terminationRequested = true;
        notifyAll();
    }

    public synchronized void pauseWorker() {
        pauseRequested = true;
        notifyAll();
    }

    public synchronized void resumeWorker() {
        pauseRequested = false;
        haveReachedPausedState = false;
        notifyAll();
    }

    /**
     * Drops the item if this worker holds it.
     */
    public void cancelWorkItem(DpaWorkItem item) {
    }
}
