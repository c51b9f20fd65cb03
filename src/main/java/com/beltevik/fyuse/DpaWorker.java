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
            if (!pauseRequested) {
                DpaWorkItem item = takeLocalItem();
                if (item != null) {
                    processLocalItem(item);
                }
            }
        }
    }

    /**
     * A queued fyuse of this device's gallery, taken off the agent's queues; null when none.
     */
    private static DpaWorkItem takeLocalItem() {
        DownloadProcessAgent agent = DownloadProcessAgent.getInstance();
        synchronized (DpaWorker.class) {
            for (java.util.concurrent.PriorityBlockingQueue<DpaWorkItem> queue
                    : new java.util.concurrent.PriorityBlockingQueue[]{agent.processQueue(), agent.downloadQueue()}) {
                if (queue == null) {
                    continue;
                }
                for (DpaWorkItem item : queue) {
                    if (item.fyuse.isLocal && queue.remove(item)) {
                        agent.downloadQueue().remove(item);
                        agent.processQueue().remove(item);
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The RGBA path of a local fyuse: its raw recording is on this device, so it is put in the cache
     * as downloaded; each frame of its slices is decoded, written as the compressed image the viewer
     * reads and shown to the listener; then the item is re-evaluated, which completes it.
     */
    private void processLocalItem(final DpaWorkItem item) {
        final DownloadProcessAgent agent = DownloadProcessAgent.getInstance();
        final FyuseDescriptor fd = item.fyuse;
        agent.addActiveProcess(item);
        item.dpaWorkerProcess = this;
        try {
            agent.cacheManager.addFyuse(fd.fyuseId);
            agent.cacheManager.addFile(fd.fyuseId, new java.io.File(fd.pathToRawSlice()));
            final int quality = (int) (GlobalConstants.g_FYUSE_QUALITY * 100);
            for (int s = 0; s < item.slices.size(); s++) {
                final int slice = s;
                final int first = fd.getMagic().getSliceStartFrame(s), last = item.finalFrameNumber(s);
                int frames = com.beltevik.fyuse.MJPEGUtils.FyuseMovieProcessor.decodeFrames(fd.pathToRawSlice(),
                        fd.getMagic().getCameraWidth(), fd.getMagic().getCameraHeight(), fd.flipVertically,
                        new com.beltevik.fyuse.MJPEGUtils.FyuseMovieProcessor.FrameListener() {
                            @Override
                            public void onFrame(int frame, android.graphics.Bitmap image) throws java.io.IOException {
                                if (frame < first || frame > last) {
                                    return;
                                }
                                CompressAndWriteTask task = new CompressAndWriteTask(
                                        fd.pathToCompressedImage(frame, DpaWorkItem.Resolution.HIGH), image, frame, item, slice);
                                java.io.File file = new java.io.File(task.path);
                                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                                    task.bitmapImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out);
                                }
                                agent.cacheManager.addFile(fd.fyuseId, file);
                                DpaWorkItemListener listener = agent.listener;
                                if (listener != null) {
                                    listener.onProcessingSliceProgressWithImage(item, slice, frame, new FyuseImage(image));
                                }
                            }
                        });
                if (frames <= last) {
                    throw new java.io.IOException("the recording ends at frame " + frames + ", before " + last);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            DLog.e("DpaWorker", "processing " + item + " failed: " + e);
            item.dpaWorkerProcess = null;
            agent.removeActiveProcess(item);
            agent.removeActiveWorkItem(item);
            DpaWorkItemListener listener = agent.listener;
            if (listener != null) {
                listener.onError(item, DpaWorkItemListener.ErrorCode.FILE_ERROR, e.toString());
            }
            return;
        }
        item.dpaWorkerProcess = null;
        agent.removeActiveProcess(item);
        agent.removeActiveWorkItem(item);
        agent.initializeItemState(item);
        agent.addWorkItemToQueuesAndSets(item);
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
