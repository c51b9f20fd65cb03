package com.beltevik.fyuse;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.volley.FyuseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * One of the DownloadProcessAgent's worker threads. It takes items off the agent's download
 * queue (while the agent allows another download) and process queue: it downloads each masked
 * slice of an item from the fyuse's path with Volley, then decodes the downloaded slices and
 * writes their frames as native images into the fyuse's cache directory, reporting through the
 * agent's listener. It runs until terminated; when asked to pause it says so through
 * haveReachedPausedState and waits until resumed.
 */
public class DpaWorker extends Thread {

    private static final String TAG = "DpaWorker";
    /**
     * How often a slice is requested before its download is reported as failed.
     */
    static final int maxRequestsPerSlice = 3;

    public volatile boolean haveReachedPausedState = false;
    private volatile boolean pauseRequested = false;
    private volatile boolean terminationRequested = false;
    private volatile DpaWorkItem cancelledItem = null;

    public DpaWorker() {
        setName(DpaWorker.class.getSimpleName());
    }

    /**
     * The agent whose worker this is, taken once before the loop: the agent's creation holds its
     * lock until it is made, so this waits for it.
     */
    private DownloadProcessAgent agent;

    private DownloadProcessAgent Dpa() {
        return agent;
    }

    @Override
    public void run() {
        agent = DownloadProcessAgent.getInstance();
        while (!terminationRequested) {
            synchronized (this) {
                haveReachedPausedState = pauseRequested;
                if (pauseRequested) {
                    try {
                        wait(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            try {
                DpaWorkItem item = takeLocalItem();
                if (item != null) {
                    processLocalItem(item);
                    continue;
                }
                boolean slotTaken;
                synchronized (Dpa()) {
                    slotTaken = Dpa().okToStartDownload();
                    if (slotTaken) {
                        item = Dpa().downloadQueue().poll();
                        if (item == null) {
                            Dpa().downloadIsFinished(null);
                        }
                    }
                }
                if (item != null) {
                    download(item);
                    continue;
                }
                item = Dpa().processQueue().poll(10, TimeUnit.MILLISECONDS);
                if (item != null) {
                    process(item);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                DLog.e(TAG, "worker caught " + e);
            }
        }
    }

    /**
     * A queued fyuse of this device's gallery, taken off the agent's queues; null when none.
     */
    private DpaWorkItem takeLocalItem() {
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
     * Drops the item if this worker holds it: the slice being worked on is the last one.
     */
    public void cancelWorkItem(DpaWorkItem item) {
        cancelledItem = item;
    }

    private boolean isCancelled(DpaWorkItem item) {
        return cancelledItem == item || terminationRequested;
    }

    //---------------------------------------------------------------------------------------------
    // download

    /**
     * Downloads the item's masked slices that are not on disk yet; the agent's slot is given back
     * at the end. A slice that fails maxRequestsPerSlice times ends the item with onError.
     */
    private void download(DpaWorkItem item) throws InterruptedException {
        cancelledItem = null;
        item.dpaWorkerDownload = this;
        Dpa().addActiveDownload(item);
        item.downloadElapsedTimer.start();
        // the agent marks a fyuse active when it is queued, which misses one not in the cache yet
        Dpa().cacheManager.addFyuse(item.fyuse.fyuseId);
        Dpa().cacheManager.markActive(item.fyuse.fyuseId);
        Dpa().initializeItemState(item);

        boolean ok = true;
        for (DpaWorkItem.Slice slice : item.slices) {
            if (!slice.isMasked() || slice.sliceState.getLevel() >= DpaWorkItem.ItemState.DOWNLOADED.getLevel()) {
                continue;
            }
            if (!downloadSlice(item, slice)) {
                ok = false;
                break;
            }
        }
        item.downloadElapsedTimer.stop();

        if (item.dpaWorkerDownload == this) {
            item.dpaWorkerDownload = null;
            Dpa().removeActiveDownload(item);
            Dpa().downloadIsFinished(item);
        }
        if (!ok && !isCancelled(item)) {
            // given up: the item leaves the agent's sets, so queueing it again starts afresh
            Dpa().removeActiveWorkItem(item);
            Dpa().initializeItemState(item);
        } else if (ok && !isCancelled(item)) {
            Dpa().setCacheHasChanged(true);
            // the agent's own bookkeeping: DOWNLOADED items are reported and go to the process queue
            Dpa().initializeItemState(item);
            Dpa().addWorkItemToQueuesAndSets(item);
        }
    }

    private String urlOfSlice(DpaWorkItem item, int index) {
        return item.fyuse.getS3Path() + ((item.resolution == DpaWorkItem.Resolution.LOW)
                ? item.fyuse.lowResolutionDownloadFilename(index)
                : item.fyuse.highResolutionDownloadFilename(index));
    }

    private String pathOfSlice(DpaWorkItem item, int index) {
        return (item.resolution == DpaWorkItem.Resolution.LOW)
                ? item.fyuse.pathToDownloadedLowResolutionSlice(index)
                : item.fyuse.pathToDownloadedHighResolutionSlice(index);
    }

    private boolean downloadSlice(final DpaWorkItem item, final DpaWorkItem.Slice slice) throws InterruptedException {
        final DpaWorkItemListener listener = Dpa().getListener();
        final File file = new File(pathOfSlice(item, slice.index));
        file.getParentFile().mkdirs();
        final Object done = new Object();
        final boolean[] result = new boolean[2]; // answered, succeeded
        final VolleyError[] error = new VolleyError[1];

        while (!isCancelled(item)) {
            result[0] = false;
            result[1] = false;
            slice.requestCount++;
            slice.downloadTimer.start();
            if (listener != null) listener.onDownloadSliceStarted(item, slice.index);
            FyuseRequest request = new FyuseRequest(Request.Method.GET, urlOfSlice(item, slice.index),
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            synchronized (done) {
                                result[0] = true;
                                result[1] = true;
                                done.notifyAll();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            synchronized (done) {
                                error[0] = volleyError;
                                result[0] = true;
                                done.notifyAll();
                            }
                        }
                    }) {
                @Override
                public void saveData(byte[] data) {
                    try {
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(data);
                        }
                    } catch (IOException e) {
                        DLog.e(TAG, "cannot write " + file + ": " + e);
                        file.delete();
                    }
                }
            };
            request.setShouldCache(false);
            request.setProgressListener(new FyuseRequest.ProgressListener() {
                @Override
                public void onProgress(long bytesLoaded, long bytesTotal) {
                    if (listener != null) listener.onDownloadSliceProgress(item, slice.index, bytesLoaded);
                }
            });
            slice.request = request;
            AppController.getInstance().addToRequestQueue(request);
            synchronized (done) {
                while (!result[0] && !isCancelled(item)) {
                    done.wait(50);
                }
            }
            slice.request = null;
            slice.downloadTimer.stop();
            if (result[1] && file.exists()) {
                Dpa().cacheManager.addFile(item.fyuse.fyuseId, file);
                slice.sliceState = DpaWorkItem.ItemState.DOWNLOADED;
                if (listener != null) listener.onDownloadSliceComplete(item, slice.index);
                return true;
            }
            if (isCancelled(item)) {
                request.cancel();
                return false;
            }
            DLog.w(TAG, "request " + slice.requestCount + " of " + urlOfSlice(item, slice.index) + " failed: " + error[0]);
            if (slice.requestCount >= maxRequestsPerSlice) {
                slice.requestCount = 0;
                slice.sliceState = DpaWorkItem.ItemState.INITIAL;
                if (listener != null) {
                    listener.onError(item, DpaWorkItemListener.ErrorCode.NETWORK_ERROR,
                            "download of " + urlOfSlice(item, slice.index) + " failed: " + error[0]);
                }
                return false;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // processing

    /**
     * Decodes each masked, downloaded slice of the item into native images, one a frame, then
     * hands the item back to the agent, which reports it processed.
     */
    private void process(DpaWorkItem item) {
        cancelledItem = null;
        item.dpaWorkerProcess = this;
        Dpa().addActiveProcess(item);
        item.processElapsedTimer.start();
        Dpa().initializeItemState(item);
        DpaWorkItemListener listener = Dpa().getListener();

        boolean ok = true;
        for (DpaWorkItem.Slice slice : item.slices) {
            if (!slice.isMasked() || slice.sliceState != DpaWorkItem.ItemState.PROCESSING) {
                continue;
            }
            if (listener != null) listener.onProcessingSliceStarted(item, slice.index);
            slice.processTimer.start();
            ok = decodeSlice(item, slice, listener);
            slice.processTimer.stop();
            if (!ok) break;
            if (listener != null) listener.onProcessingSliceComplete(item, slice.index);
        }
        item.processElapsedTimer.stop();

        if (item.dpaWorkerProcess == this) {
            item.dpaWorkerProcess = null;
            Dpa().removeActiveProcess(item);
        }
        if (isCancelled(item)) return;
        if (!ok) {
            if (listener != null) {
                listener.onError(item, DpaWorkItemListener.ErrorCode.FILE_ERROR, "cannot decode " + item);
            }
            Dpa().removeActiveWorkItem(item);
            return;
        }
        Dpa().setCacheHasChanged(true);
        Dpa().removeActiveWorkItem(item);
        Dpa().initializeItemState(item);
        Dpa().addWorkItemToQueuesAndSets(item);
    }

    /**
     * Runs the slice file through the device's H.264 decoder; decoded frame k of the slice is
     * frame start + k of the fyuse, up to the slice's final frame.
     */
    private boolean decodeSlice(DpaWorkItem item, DpaWorkItem.Slice slice, DpaWorkItemListener listener) {
        int sliceIndex = item.slices.indexOf(slice);
        int firstFrame = item.fyuse.getMagic().getSliceStartFrame(sliceIndex);
        int lastFrame = item.finalFrameNumber(sliceIndex);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(pathOfSlice(item, slice.index));
            int track = -1;
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) return false;
            extractor.selectTrack(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int frame = firstFrame;
            while (frame <= lastFrame && !isCancelled(item)) {
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(inputIndex);
                        int size = extractor.readSampleData(input, 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (outputIndex >= 0) {
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (info.size > 0) {
                        ByteBuffer output = decoder.getOutputBuffer(outputIndex);
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        ByteBuffer bytes = ByteBuffer.allocate(info.size);
                        bytes.put(output);
                        bytes.rewind();
                        NativeImage image = new NativeImage(bytes, decoder.getOutputFormat());
                        String path = item.fyuse.pathToNativeImage(frame, item.resolution);
                        image.saveNativeImageToFile(path);
                        Dpa().cacheManager.addFile(item.fyuse.fyuseId, new File(path));
                        slice.lastFrameWritten = frame;
                        if (listener != null) listener.onProcessingSliceProgress(item, slice.index, frame);
                        frame++;
                    }
                    decoder.releaseOutputBuffer(outputIndex, false);
                    if (end) break;
                }
            }
            if (frame <= lastFrame && !isCancelled(item)) {
                // the slice holds fewer frames than the magic gives it
                slice.truncatedFrameCount = frame - 1;
            }
            return frame > firstFrame;
        } catch (IOException | RuntimeException e) {
            DLog.e(TAG, "decoding " + pathOfSlice(item, slice.index) + " failed: " + e);
            return false;
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
        }
    }
}
