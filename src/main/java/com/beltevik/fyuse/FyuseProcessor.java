/*
 * Processes a recorded fyuse away from the caller's thread. processEntry builds a runnable and
 * places it in the app-wide one-slot FyuseProcessingQueue, displacing any unit not yet taken. With
 * a FyuseClass, the runnable copies magic, stabilization and motion files into a temp folder and
 * starts the vislib pipeline there. It then queues a work item on DownloadProcessAgent under a
 * temporary listener, which copies results back, restores the previous listener and reports to the
 * callback. Without a FyuseClass, it extracts MJPEG frames through a relay callback that forwards
 * to mCallback. The fields are written from these worker threads as well as by the caller. A
 * progress dialog is shown and hidden around the work when hasProgressIndicator is set.
 */
package com.beltevik.fyuse;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.MJPEGUtils.FyuseMovieProcessor;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.util.FileUtils;

import beltevik.vislib.BoolVec;
import beltevik.vislib.StabilizationData;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VislibJavaHelper;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class FyuseProcessor {

    private static final String TAG = "FyuseProcessor";
    private static final boolean VERBOSE = false;

    boolean isProcessing;
    boolean wantToStopProcessing_;
    boolean indicatorVisible;
    boolean shouldProcess;
    boolean processingLocalFyuse;
    boolean hasProgressIndicator;
    /**
     * Created by init; cleanup drops the reference.
     */
    Semaphore lock;

    BoolVec droppedOffline;
    boolean[] droppedOnline;
    TransformationParametersVec tpv;
    float[] global_scale;
    ProcessingCallback mCallback;
    StabilizationData sd;
    VisualizationMeshStorage mesh;
    /**
     * Re-read from AppController on every processEntry call.
     */
    FyuseProcessingQueue fpq = null;
    public FyuseMovieProcessor fmp;
    boolean flipVertically = false;

    int cameraOrientation = 90; //assume portrait upright unless properly informed by caller
    private Context context;
    /**
     * Passed as the slice index in every parent onProcessingFinished call; it starts at -1.
     */
    private int mSliceIndex = -1;

    /**
     * init runs first because it sets hasProgressIndicator to false; the assignment after it must
     * stay in that order.
     */
    public FyuseProcessor(Context context, boolean hasProgressIndicator) {
        init();
        this.context = context;
        this.hasProgressIndicator = hasProgressIndicator;
        fmp = new FyuseMovieProcessor();
    }

    /**
     * Only drops references; a later init call recreates the semaphore.
     */
    public void cleanup() {
        if (fmp != null) {
            fmp = null;
        }

        if (lock != null) {
            lock = null;
        }
    }

    /**
     * Several flags are assigned twice and the later value wins, so wantToStopProcessing_,
     * isProcessing and shouldProcess all end false.
     */
    void init() { //initialize default values
        lock = new Semaphore(1);

        shouldProcess = true;
        isProcessing = false;
        wantToStopProcessing_ = true;
        mCallback = null;
        hasProgressIndicator = false;
        wantToStopProcessing_ = false;
        isProcessing = false;
        indicatorVisible = false;
        shouldProcess = false;
        processingLocalFyuse = false;
        global_scale = null;
        droppedOnline = null;
        droppedOffline = null;
        tpv =  null;
        sd = null;
    }

    private ProgressDialog progress;
    /**
     * Called from processEntry on the caller's thread before the work is queued, so that thread
     * must be able to show a dialog.
     */
    public void showProgressIndicator() {
        progress = new ProgressDialog(this.context);
        progress.setTitle("");
        progress.setMessage(context.getResources().getString(R.string.m_PROCESSING));
        progress.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progress.setCancelable(false);
        progress.show();
        indicatorVisible = true;
    }

    public void processEntry(final FyuseClass fyuse, final String inputDirectory, final String fyuseId, final String h264Filename,
                             final String mjpegFilename, final String mjpegIndexFilename, final ProcessingCallback callback) {
        mCallback = callback;
        // A new array holds 0.0f, which is what extractMpegFrames receives on the no-fyuse path
        // unless the element is filled elsewhere.
        if (global_scale == null) {
            global_scale = new float[1];
        }
        wantToStopProcessing_ = false;
        isProcessing = true;

        // Shown at most once while visible; repeated calls reuse the open dialog.
        if (hasProgressIndicator) {
            if (!indicatorVisible) {
                showProgressIndicator();
            }
        }

        final String directory = inputDirectory;

        // This local processor, not the fmp field, is the one the no-fyuse branch uses.
        FyuseMovieProcessor fmp = new FyuseMovieProcessor();

        Runnable runnable = new Runnable(){
            public void run() {
                // Called for its effect before the static lookup; the returned instance is not
                // used.
                AppController.getInstance();
                FeedItem fi = AppController.getFeedItemById(fyuseId);
                if (fi != null) {
                    fi.setProcessing(true);
                }
                if (fyuse != null) {
                    // Flip when recorded with the front camera or at 270, but 90 always cancels
                    // it. For example, front camera at 90 gives false, back camera at 270 gives
                    // true, and front camera at 0 gives true.
                    cameraOrientation = fyuse.getCameraOrientation();
                    flipVertically = fyuse.wasRecordedUsingFrontCamera() || cameraOrientation == 270;
                    if (cameraOrientation == 90) flipVertically = false;
                    // A fresh mesh per run, held in the field so the listener and later runs can
                    // read it.
                    mesh = new VisualizationMeshStorage();

                    String outputDirectory = directory + File.separator + fyuseId;
                    DLog.d("outputDirectory", outputDirectory);

                    // This flag lives in a shared singleton: this branch sets it true and the
                    // other branch sets it false, so the latest run decides.
                    HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(true);
                    FyuseDescriptor fd = new FyuseDescriptor(fyuse, fyuseId,  directory + File.separator);
                    fd.setFlipVertically(flipVertically);
                    //M read the camera size from the file
                    FyuseClass tempFyuse = new FyuseClass();
                    tempFyuse.readFromFilePath(outputDirectory);
                    fd.magic.setCameraWidth((int) tempFyuse.getCameraSize().width);
                    fd.magic.setCameraHeight((int) tempFyuse.getCameraSize().height);

                    // copy the magic, stabilization data and motion data to a temp folder and process from there.

                    //create the temporary folder
                    File tempDir = new File(outputDirectory + File.separator + "temp");
                    // The mkdir result is unchecked; an existing temp folder is reused.
                    tempDir.mkdir();

                    //copy files
                    FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_FYUSE_MAGIC, tempDir + File.separator + GlobalConstants.g_FYUSE_MAGIC);
                    FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA, tempDir + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA);
                    FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_FYUSE_MOTION, tempDir + File.separator + GlobalConstants.g_FYUSE_MOTION);
                    VislibJavaHelper.startPipeline(context, mesh, fd, tempDir.toString(), false, VislibJavaHelper.ZoomMode.FULL);

                    //suspend other processing activities that might be running
                    DownloadProcessAgent.getInstance().suspendAllItems();
                    DownloadProcessAgent.getInstance().resumeAgent();

                    //add a work item
                    DpaWorkItemListener currentListener = DownloadProcessAgent.getInstance().getListener();

                    // Slice 0 at high resolution, forced onto the RGBA processing path.
                    DpaWorkItem work = new DpaWorkItem(fd, 0, DpaWorkItem.Resolution.HIGH);
                    work.overrideUseRGBAProcessingPath = true;
                    DpaWorkItemListener listener = new DpaWorkItemListener() {
                        @Override
                        public void onProcessingComplete(DpaWorkItem work) {
                            //get the h264 path and add it to the cache
                            String h264src = fd.pathToRawSlice();
                            File r264 = new File(h264src);
                            if (r264.exists()) {
                                DownloadProcessAgent.getInstance().cacheManager.addFyuse(fd.fyuseId);
                                DownloadProcessAgent.getInstance().cacheManager.addFile(fd.fyuseId, r264);
                            }

                            //M copy the files from the fyuse temp dir to the fyuse directory
                            FileUtils.copyFile(tempDir.getAbsolutePath() + File.separator + GlobalConstants.g_TWEENING_DATA_FILE,
                                    outputDirectory + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
                            FileUtils.copyFile(tempDir.getAbsolutePath() + File.separator + GlobalConstants.g_FYUSE_MJPEG,
                                    outputDirectory + File.separator + GlobalConstants.g_FYUSE_MJPEG);
                            FileUtils.copyFile(tempDir.getAbsolutePath() + File.separator + GlobalConstants.g_FYUSE_MAGIC,
                                    outputDirectory + File.separator + GlobalConstants.g_FYUSE_MAGIC);
                            FileUtils.copyFile(tempDir.getAbsolutePath() + File.separator + GlobalConstants.g_OUTPUT_STABILIZATION_DATA,
                                    outputDirectory + File.separator + GlobalConstants.g_OUTPUT_STABILIZATION_DATA);
                            FileUtils.copyFile(tempDir.getAbsolutePath() + File.separator + GlobalConstants.g_FYUSE_OFFSETS,
                                    outputDirectory + File.separator + GlobalConstants.g_FYUSE_OFFSETS);

                            //M remove the temp directory
                            new IOHelper().deleteDir(tempDir);

                            // The empty index file is placed under IOHelper.getFyuseDirectory(),
                            // not under directory. createNewFile leaves an existing file alone.
                            File indexfile = new File(IOHelper.getFyuseDirectory() + File.separator + fyuseId + File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX);
                            try {
                                indexfile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            //M go back to old listener
                            hideProgressIndicator();
                            DownloadProcessAgent.getInstance().setListener(currentListener);
                            callback.onProcessingFinished("Success");
                        }

                        @Override
                        public void onDownloadSliceStarted(DpaWorkItem dpaWorkItem, int i) {

                        }

                        @Override
                        public void onDownloadSliceProgress(DpaWorkItem dpaWorkItem, int i, long l) {

                        }

                        @Override
                        public void onDownloadComplete(DpaWorkItem dpaWorkItem) {

                        }

                        @Override
                        public void onDownloadSliceComplete(DpaWorkItem dpaWorkItem, int i) {

                        }

                        @Override
                        public void onProcessingSliceProgress(DpaWorkItem dpaWorkItem, int i, int i1) {

                        }

                        @Override
                        public void onProcessingSliceProgressWithImage(DpaWorkItem work, int sliceIndex, int frameNum, FyuseImage fyuseImage) {
                            //M we're reusing the caller's onProgress
                            callback.onProgress(frameNum, 300, work.fyuse.fyuseId, fyuseImage.bitmapImage(), mesh, frameNum);
                            fyuseImage.bitmapImage().recycle();
                        }

                        @Override
                        public void onProcessingSliceStarted(DpaWorkItem dpaWorkItem, int i) {

                        }

                        @Override
                        public void onProcessingSliceComplete(DpaWorkItem dpaWorkItem, int i) {

                        }

                        @Override
                        public void onFyuseRemoved(String s, ArrayList<DpaWorkItem> arrayList) {
                            // A removed item reports "Removed" after clearing isProcessing and
                            // restoring the listener.
                            hideProgressIndicator();
                            isProcessing = false;
                            DownloadProcessAgent.getInstance().setListener(currentListener);
                            callback.onProcessingFinished("Removed");
                        }

                        @Override
                        public void onWarning(DpaWorkItem dpaWorkItem, ErrorCode errorCode, String s) {
                            // Warnings are only logged; processing continues.
                            DLog.d(TAG, "warning processing work item " + dpaWorkItem);

                        }

                        @Override
                        public void onError(DpaWorkItem dpaWorkItem, ErrorCode errorCode, String s) {
                            DLog.d(TAG, "Failed processing work item " + dpaWorkItem);
                            // Errors clear isProcessing, restore the listener and report
                            // "Failure".
                            hideProgressIndicator();
                            isProcessing = false;
                            DownloadProcessAgent.getInstance().setListener(currentListener);
                            callback.onProcessingFinished("Failure");
                        }
                    };

                    // The listener is installed before the item is queued, so early events reach
                    // it.
                    DownloadProcessAgent.getInstance().setListener(listener);

                    DownloadProcessAgent.getInstance().queueWorkItem(work);

                } else {
                    // No-fyuse path: the shared RGBA override is turned off, no flip is applied,
                    // and mesh keeps whatever an earlier run left, possibly null.
                    HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(false);
                    flipVertically = false;
                    try {
                        // Relays events to mCallback, which is read at call time, so a later
                        // processEntry's callback receives them.
                        ProcessingCallback pcb = new ProcessingCallback() {
                            @Override
                            public void onProcessingFinished(String result, int n) {

                            }

                            @Override
                            public void onProcessingFinished(String result) {
                                DLog.e("onProcessingFinished", "Called callback function, but callback is not expected here");
                            }

                            @Override
                            public void onProgress(int numSlice, int totalSliceCount, String id) {
                                if (mCallback != null) {
                                    mCallback.onProgress(numSlice, totalSliceCount, id);
                                }
                            }

                            // Both branches behave the same apart from the log: clear isProcessing
                            // and forward the result with mSliceIndex. A TabActivity context is
                            // signalled first.
                            @Override
                            public void onProcessingFinished(String result, String id) {
                                DLog.d(TAG, "onProcessingFinished for slice: " + mSliceIndex);
                                if (context instanceof TabActivity) {
                                    TabActivity tabActivity = (TabActivity) context;
                                    tabActivity.signalProcessingFinished(fyuseId);
                                }
                                if (result.equals("Success")) {
                                    isProcessing = false;
                                    if (mCallback != null) {
                                        DLog.d(TAG, "calling onProcessingFinished() on parent with SUCCESS for slice: " + mSliceIndex);
                                        mCallback.onProcessingFinished(result, mSliceIndex);
                                    }
                                } else {
                                    isProcessing = false;
                                    if (mCallback != null) {
                                        DLog.d(TAG, "calling onProcessingFinished() on parent with FAIL");
                                        mCallback.onProcessingFinished(result, mSliceIndex);
                                    }
                                }
                            }

                            @Override
                            public void onProgress(int register, int maxxBit, String id, Bitmap frame, VisualizationMeshStorage mesh, int sliceIndex) {
                                if (mCallback != null) {
                                    mCallback.onProgress(register, maxxBit, id, frame, mesh, sliceIndex);
                                }
                            }

                            @Override
                            public void onProgress(int register, int maxxBit) {
                                if (mCallback != null) {
                                    mCallback.onProgress(register, maxxBit);
                                }
                            }
                        };
                        // droppedOffline is null after init unless it is set elsewhere.
                        fmp.extractMpegFrames(context, directory, fyuseId, h264Filename, mjpegFilename, mjpegIndexFilename, droppedOffline, null, mesh, null, global_scale[0], flipVertically, false, pcb);
                    } catch (Exception e) {
                        DLog.e("processEntry", "Processing entry failed: " + e.toString());
                        e.printStackTrace();
                        if (hasProgressIndicator) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            indicatorVisible = false;
                        }
                        hasProgressIndicator = false;
                        progress = null;

                        isProcessing = false;

                        deleteTempFiles(directory, fyuseId, mjpegFilename, mjpegIndexFilename);

                        if (mCallback != null) {
                            mCallback.onProcessingFinished("Fail", mSliceIndex);
                        }
                    }
                }
            }
        };

        AppController.getInstance();
        fpq = AppController.getFPQ();
        try {
            // The slot is full, so the waiting unit is taken out, its feed item is marked as
            // stopped, and the same object is reused for the new id. For example, if A waits and B
            // arrives, A's runnable never runs. If the worker took A in the meantime, poll returns
            // null and a new unit is made.
            if (fpq.queue.remainingCapacity() < 1) {
                FyuseProcessingQueue.WorkUnit pendingWU = fpq.queue.poll();
                if (pendingWU != null) {
                    resetState(pendingWU.fyuseId);
                    DLog.d(TAG, "Replacing fyuseId: " + pendingWU.fyuseId + " with fyuseId: " + fyuseId);
                } else {
                    pendingWU = new FyuseProcessingQueue.WorkUnit();
                }
                pendingWU.fyuseId = fyuseId;
                pendingWU.runnable = runnable;
                fpq.queue.put(pendingWU);
            } else {
                DLog.d(TAG, "Adding work unit to queue with id: " + fyuseId);
                FyuseProcessingQueue.WorkUnit newWU = new FyuseProcessingQueue.WorkUnit();
                newWU.fyuseId = fyuseId;
                newWU.runnable = runnable;
                fpq.queue.put(newWU);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Marks a displaced item as no longer processing and forced to stop; an unknown id is ignored.
     */
    private void resetState(String prevfyuseId) {
        FeedItem prevfi = AppController.getFeedItemById(prevfyuseId);
        if (prevfi == null) {
            return;
        }
        prevfi.setProcessing(false);
        prevfi.setForcedToStopProcessing(true);
    }

    /**
     * Does nothing unless this processor uses an indicator; an IllegalArgumentException from
     * dismiss is logged rather than thrown.
     */
    public void hideProgressIndicator() {
        if (hasProgressIndicator) {
            if (progress != null && progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (IllegalArgumentException ill) {
                    DLog.w("hideProgressIndicator", ill.getMessage());
                }
            }
            indicatorVisible = false;
            progress = null;
        }
    }

    /**
     * Paths are inputDirectory/fyuseId/name; files that are missing are skipped.
     */
    void deleteTempFiles(String inputDirectory, String fyuseId, String mjpegFilename, String mjpegIndexFilename) {
        File mjpeg = new File(inputDirectory + File.separator + fyuseId + File.separator + mjpegFilename);
        if (mjpeg.exists()) {
            mjpeg.delete();
        }
        File mjpegIndex = new File(inputDirectory + File.separator + fyuseId + File.separator + mjpegIndexFilename);
        if (mjpegIndex.exists()) {
            mjpegIndex.delete();
        }
    }

    void stopProcessing() {
        // processEntry resets this flag to false at its start.
        wantToStopProcessing_ = true;
    }
}
