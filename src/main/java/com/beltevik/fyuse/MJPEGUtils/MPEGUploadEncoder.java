package com.beltevik.fyuse.MJPEGUtils;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.UploadFyuseTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a processed fyuse's upload files into upload/<fyuseId>: the magic, the tweening data and
 * the thumbnail first (then the task may send the magic), then the H.264 slices (cut from the raw
 * capture by MPEGSlicer when the fyuse has none yet) one after the other, telling the task of
 * each slice as it grows and once it is written fully. UploadFyuseTask reads the slice files
 * under the lock on this class.
 */
public class MPEGUploadEncoder implements Runnable {

    private static final String TAG = "MPEGUploadEncoder";
    private static final int CHUNK = 64 * 1024;

    private final String fyuseId;
    private final UploadFyuseTask task;

    public MPEGUploadEncoder(String fyuseId, UploadFyuseTask task) {
        this.fyuseId = fyuseId;
        this.task = task;
    }

    /**
     * The number of H.264 slices in a processed fyuse directory.
     */
    public static int countSlices(String fyuseId) {
        File src = new File(IOHelper.getFyuseDirectory() + File.separator + fyuseId);
        int n = 0;
        while (new File(src, "fyuse_h264_slice" + n + ".mp4").exists()) n++;
        return n;
    }

    /**
     * Puts the upload files in place and drives the task through its waiting steps.
     */
    @Override
    public void run() {
        File src = new File(IOHelper.getFyuseDirectory() + File.separator + fyuseId);
        File dst = new File(IOHelper.getFyuseDirectory() + File.separator + "upload" + File.separator + fyuseId);
        dst.mkdirs();
        try {
            copy(new File(src, GlobalConstants.g_FYUSE_MAGIC), new File(dst, GlobalConstants.g_FYUSE_MAGIC));
            File tween = new File(src, GlobalConstants.g_TWEENING_DATA_FILE);
            if (tween.exists()) copy(tween, new File(dst, GlobalConstants.g_TWEENING_DATA_FILE));
            File thumb = new File(src, GlobalConstants.g_THUMBNAIL);
            if (thumb.exists()) copy(thumb, new File(dst, GlobalConstants.g_THUMBNAIL));
            task.hasMagic = true;

            int slices = countSlices(fyuseId);
            if (slices == 0) {
                // the raw capture is cut into the upload slices (MPEGSlicer) first
                FyuseClass fyuse = new FyuseClass();
                fyuse.readFromFilePath(src.getPath());
                MPEGSlicer slicer = new MPEGSlicer(AppController.getInstance());
                slicer.sliceVideoFile(src.getPath(), slicer.sliceFyuse(fyuse, null));
                slices = countSlices(fyuseId);
            }
            task.setNumberOfSlices(slices);
            task.setMainSlice(0);
            for (int slice = 0; slice < slices; slice++) {
                File from = new File(src, "fyuse_h264_slice" + slice + ".mp4");
                File to = new File(dst, "fyuse_h264_slice" + slice + ".mp4");
                task.addMissingUploadingSlice(slice, false);
                copy(from, to);
                task.addMissingUploadingSlice(slice, true);
            }
        } catch (IOException e) {
            DLog.e(TAG, "upload files of " + fyuseId + ": " + e);
            task.stopUpload();
        }
    }

    private static void copy(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        try {
            synchronized (MPEGUploadEncoder.class) {
                new FileOutputStream(to).close();
            }
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (MPEGUploadEncoder.class) {
                    FileOutputStream out = new FileOutputStream(to, true);
                    try {
                        out.write(buf, 0, n);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }
}
