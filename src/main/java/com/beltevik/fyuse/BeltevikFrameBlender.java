/*
 * Wraps a native frame blender. Given a fyuse's tweening data file and its camera and processed
 * sizes, it reports for a fractional frame id which two frames to mix, with their weights and
 * affine transforms. The constructor gathers the fyuse metadata, sets up the native object and
 * records success in worked_. Native transforms are copied into CGAffineTransform values.
 */
package com.beltevik.fyuse;

import beltevik.vislib.CVTransform;
import beltevik.vislib.FrameBlender;
import beltevik.vislib.FyuseSize;
import beltevik.vislib.TransformationParameters;
import beltevik.vislib.VislibJavaHelper;

import java.io.File;

public class BeltevikFrameBlender {
    static { System.loadLibrary( "vislib_jni" );}

    /**
     * Stays false whenever the constructor returns early; setLoopClosed and loadedSuccessfully
     * read it.
     */
    private boolean worked_ = false;
    private FrameBlender frame_blender_ = new FrameBlender();
    private FyuseClass fyuse_;

    //called with a directory
    BeltevikFrameBlender(String dir, FyuseClass fyuse) {
        String tweening_file_path = dir + File.separator + GlobalConstants.g_TWEENING_DATA_FILE;

        //M use for frameblending
        File tweening_file = new File(tweening_file_path);
        // Without the tweening file the object stays unloaded, with fyuse_ null and worked_ false.
        if (!tweening_file.exists()) {
            DLog.i("BeltevikFrameBlender::initialize", "tweening file didn't exist. Returning null.");
            return;
        }
        if (fyuse == null) {
            fyuse_ = new FyuseClass();
            fyuse_.readFromFilePath(dir);
        } else {
            fyuse_ = fyuse;
        }
        // Sizes are truncated from float to int, e.g. a width of 1920.7 is passed as 1920.
        boolean worked = frame_blender_.setTweeningFileAndSizes(tweening_file_path,
                (int)fyuse_.getCameraSize().width, (int)fyuse_.getCameraSize().height,
                (int)fyuse_.getProcessedSize().width, (int)fyuse_.getProcessedSize().height,
                -1.0f);
        // The native call can succeed while loading still fails: any size of zero or less clears
        // worked, e.g. a processed width of 0.
        worked &= (fyuse_.getProcessedSize().width > 0 && fyuse_.getProcessedSize().height > 0 &&
                fyuse_.getCameraSize().width > 0 && fyuse_.getCameraSize().height > 0);
        if (!worked) {
            DLog.i("BeltevikFrameBlender::initialize", "failed to set directory. Returning null.");
            return;
        }

        worked_ = true;
        frame_blender_.setIndexingOffset(fyuse_.getStabilizationDataFrameOffset());
        frame_blender_.setLoopClosed(fyuse_.isLoopClosed(), fyuse_.getStartFrame(), fyuse_.getEndFrame());
    }

    /**
     * Reads the first six values as two row-major rows, a c tx then b d ty, so a point maps to
     * (a*x + c*y + tx, b*x + d*y + ty).
     */
    public static CGHelpers.CGAffineTransform matToCGAffine(TransformationParameters transform_parameters, FyuseSize camera_size) {
        CGHelpers.CGAffineTransform t = new CGHelpers.CGAffineTransform();
        CVTransform mat = VislibJavaHelper.getTransformForParameters(transform_parameters);

        t.a = mat.getTransform().get(0);
        t.b = mat.getTransform().get(3);
        t.tx = mat.getTransform().get(2);
        t.c = mat.getTransform().get(1);
        t.d = mat.getTransform().get(4);
        t.ty = mat.getTransform().get(5);
        return t;
    }

    /**
     * Single-element arrays serve as out-parameters that the native query fills. The result is
     * null when the query reports failure.
     */
    public BlendingInformation queryBlendingInfoForFrameId(float frame_id) {
        int[]    frame_id_0      = new int[1];
        float[]  alpha_0         = new float[1];
        TransformationParameters transform_0 = new TransformationParameters();
        int[]    frame_id_1      = new int[1];
        float[]  alpha_1         = new float[1];
        TransformationParameters transform_1 = new TransformationParameters();

        boolean worked = frame_blender_.queryBlendingInfoForFrameId(frame_id, frame_id_0, alpha_0, transform_0, frame_id_1,
                                                                    alpha_1, transform_1);
        BlendingInformation b = null;
        if (worked) {
            b = new BlendingInformation();
            b.frame_id_0 = frame_id_0[0];
            b.alpha_0 = alpha_0[0];
            b.transform_0 = matToCGAffine(transform_0, fyuse_.getProcessedSize());
            b.frame_id_1 = frame_id_1[0];
            b.alpha_1 = alpha_1[0];
            b.transform_1 = matToCGAffine(transform_1, fyuse_.getProcessedSize());
        }
        return b;
    }

    public void setStabilizedMJPEG(boolean stabilized_mjpeg) {
        frame_blender_.setStabilizedMJPEG(stabilized_mjpeg);
    }

    /**
     * Guarded because fyuse_ is null when loading stopped early.
     */
    public void setLoopClosed(boolean loop_closed) {
        if ( worked_ ) {
            frame_blender_.setLoopClosed(loop_closed, fyuse_.getStartFrame(), fyuse_.getEndFrame());
        }
    }

    public boolean loadedSuccessfully() {
        return worked_;
    }
}
