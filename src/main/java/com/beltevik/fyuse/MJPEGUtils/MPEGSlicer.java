package com.beltevik.fyuse.MJPEGUtils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GlobalConstants;

import beltevik.vislib.FyuseSlice;
import beltevik.vislib.FyuseSliceVec;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/*
 * Class for slicing up a video taken as part of capture.
 */
public class MPEGSlicer {

  /**
   * Latitude must lie in [-90, 90]. 91 is just outside, so MediaMuxer.setLocation is expected to
   * reject it.
   */
  private static final float BAD_LATITUDE = 91f;

    private static final boolean VERBOSE = false;           // lots of logging
    /**
     * One below the lowest valid longitude of -180.
     */
    private static final float BAD_LONGITUDE = -181f;
    private static final float LATITUDE = 0.f;
    /**
     * -180 is the lowest longitude the muxer accepts, so this pair is a valid edge value.
     */
    private static final float LONGITUDE = -180.f;
    private static final float TOLERANCE = 0.0002f;
    private Context mContext;
    /**
     * Capacity of the sample buffer is 262144 bytes. Each sample is read at a fixed offset into
     * it, so the usable space is slightly smaller.
     */
    private static final int MAX_SAMPLE_SIZE = 256 * 1024;


    /**
     * ctor
     */
    public MPEGSlicer(Context ctx) {
        mContext = ctx;
    }

    /**
     * Slices the video file in the specified directory.
     *
     * @param srcDirectory Path to the directory containing the src video.
     * @param slices       A FyuseSliceVec containing information about the slices.
     */
    public void sliceVideoFile(String srcDirectory, FyuseSliceVec slices) {
        for (int idx = 0; idx < slices.size(); idx++) {

            // Fetch slice boundaries
            int startFrame = slices.get(idx).getStart_frame();
            int endFrame = slices.get(idx).getEnd_frame();

            // Create the slice file
            String srcFilepath = srcDirectory + File.separator + GlobalConstants.g_FYUSE_RAW;
            String dstFilepath = srcDirectory + File.separator + slices.get(idx).getH264_file_name();
            // A failure on one slice is logged and the loop moves on to the next one.
            try {
                long startTime = System.nanoTime();
                createSlice(srcFilepath, dstFilepath, startFrame, endFrame);
                long endTime = System.nanoTime();
                // Dividing the nanoTime difference by 1,000,000 gives milliseconds.
                DLog.e("MPEGSlicer", "Time to slice: " + (float) (endTime - startTime) / 1000000);
            } catch (IOException e) {
                e.printStackTrace();    //TODO: Handle error
            }
        }
    }


    /**
     * Create a slice from srcMediaPath.
     *
     * @param srcMediaPath  The media producing the slice from.
     * @param dstMediaPath  The media to store the slice in.
     * @param startFrame    first frame of the slice
     * @param endFrame      last frame of the slice
     * @throws IOException
     */
    private void createSlice(String srcMediaPath, String dstMediaPath, int startFrame, int endFrame) throws IOException {
      /* Set up extractor for source media. */
        MediaExtractor extractor = new MediaExtractor();
        FileInputStream fis = null;
        MediaMuxer muxer = null;
        try {


        File file = new File(srcMediaPath);
        // A missing source returns without an exception, so the caller cannot tell that no slice
        // file was written.
        if (file.exists() == false) {
            DLog.e("MPEGSlicer", "createSlice: Input file does not exist!");
            return;
        }

        fis = new FileInputStream(file);
        FileDescriptor srcFd = fis.getFD();
        if (srcFd == null) {
            DLog.e("MPEGSlicer", "createSlice: File descriptor could not be created!");
            return;
        }


        try {
            extractor.setDataSource(srcFd);
        } catch (IOException e) {
            DLog.e("MPEGSlicer", "Error opening file: " + srcMediaPath);
            e.printStackTrace();
            throw e;
        }

        int trackCount = extractor.getTrackCount();

        // Set up muxer.
        muxer = new MediaMuxer(dstMediaPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        int destinationTrack = 0;
        // Set up the tracks.
        for (int i = 0; i < trackCount; i++) {
            // Only the first video/avc track is selected, and it is the only track handed to
            // the muxer. As the first added track it gets index 0, matching destinationTrack.
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.equals("video/avc")) {
                extractor.selectTrack(i);
                muxer.addTrack(format);
                break;          // break here may need to be changed (TODO).
            } else {
                DLog.e("MPEGSlicer", "Current track: " + i);
            }
        }

        boolean sawEOS = false;
        int frameCount = 0;
        // Samples are written 100 bytes into dstBuf, and bufferInfo.offset carries the same value,
        // so the muxer reads from where the extractor wrote. This leaves 262044 bytes per sample.
        int offset = 100;
        int sampleSize = MAX_SAMPLE_SIZE;
        ByteBuffer dstBuf = ByteBuffer.allocate(sampleSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int iter = 0;

        try {
            // This call and the next check that the muxer rejects out-of-range coordinates. A
            // success is only logged and slicing continues.
            muxer.setLocation(BAD_LATITUDE, LONGITUDE);
            // If we get here, we have a problem
            DLog.e("MPEGSlicer", "setLocation succeeded with bad argument: [" + BAD_LATITUDE + "," + LONGITUDE + "]]");
        } catch (IllegalArgumentException ex) {
            // We want to arrive here, so no effect
        }

        try {
            muxer.setLocation(LATITUDE, BAD_LONGITUDE);
            // If we get here, we have a problem
            DLog.e("MPEGSlicer", "setLocation succeeded with bad argument: [" + LATITUDE + "," + BAD_LONGITUDE + "]");
        } catch (IllegalArgumentException ex) {
            // We want to arrive here, so no effect
        }

        // Good location
        muxer.setLocation(LATITUDE, LONGITUDE);


        // setLocation and addTrack have to come before start, since the muxer accepts neither
        // afterwards.
        muxer.start();


        // Copy the samples from MediaExtractor to MediaMuxer. We will loop
        // for copying each sample and stop when we get to the end of the source
        // sample buffer file.
        while (!sawEOS) {

            bufferInfo.offset = offset;
            if (dstBuf == null)
                DLog.e("MPEGSlicer", "Destination buffer is NULL!");
            // readSampleData returns a negative size once no samples remain.
            bufferInfo.size = extractor.readSampleData(dstBuf, offset);

            if (bufferInfo.size < 0) {
                sawEOS = true;
                bufferInfo.size = 0;
            } else {

                // Frame bounds are inclusive, and frameCount counts every sample read. Frames
                // outside the range are skipped but still read, up to end of file.
                if (frameCount >= startFrame && frameCount <= endFrame) {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();
                    int trackIndex = extractor.getSampleTrackIndex();
                    muxer.writeSampleData(destinationTrack, dstBuf, bufferInfo);
                }
                // Skipped samples are advanced past too; otherwise the same sample would be read
                // forever.
                extractor.advance();
                frameCount++;
            }
            iter++;
        }

      /* Done copying - free up resources and exit. */
        muxer.stop();
        } finally {
        // Release only after stop, which finalizes the MP4 file.
        if (muxer != null) muxer.release();
        if (fis != null) fis.close();
        extractor.release();
        }

    }


    /**
     * Slices the specified Fyuse into N slices, with the slices having a max
     * size.
     *
     * @param fyuse      The Fyuse we want to slice.
     * @param outputFile Output file name; not used.
     * @return a FyuseSliceVec containing the ordered slices and their file names.
     */
    public FyuseSliceVec sliceFyuse(FyuseClass fyuse, String outputFile) {


        // Fall back to the last processed frame when no end frame is set
        int num_frames = fyuse.getNumberOfProcessedFrames();
        // A negative end frame means none was set, so the last processed frame is used instead.
        int endFrame = -1;
        if (fyuse.getEndFrame() >= 0) {
            endFrame = fyuse.getEndFrame();
        } else {
            endFrame = num_frames - 1;
        }

        FyuseSlice center_slice = new FyuseSlice();

        // The center slice spans up to 37 frames either side of the thumbnail, 75 frames in all. A
        // thumbnail at 100 gives 63 to 137.
        int inSliceStartFrame = (int) Math.max((fyuse.getThumbnailIndex() - 37.0), fyuse.getStartFrame());
        int inSliceEndFrame = (int) Math.min((fyuse.getThumbnailIndex() + 37.0), endFrame);

        center_slice.setStart_frame(inSliceStartFrame);
        center_slice.setEnd_frame(inSliceEndFrame);

        // Keep the center slice at full length when it is clamped at either end.
        if (center_slice.getStart_frame() == fyuse.getStartFrame()) {
            // When clamped at the start, the end is pushed out to keep 75 frames: start 0 gives
            // end 74, unless endFrame comes first.
            inSliceEndFrame = Math.min(center_slice.getStart_frame() + 74, endFrame);
            center_slice.setEnd_frame(inSliceEndFrame);
        }

        if (center_slice.getEnd_frame() == endFrame) {
            // The same applies to a clamp at the end: end 200 gives start 126.
            inSliceStartFrame = Math.max(center_slice.getEnd_frame() - 74, fyuse.getStartFrame());
            center_slice.setStart_frame(inSliceStartFrame);
        }


        // A gap of three frames or fewer to either edge is absorbed into this slice, so no tiny
        // slice is left over.
        if (center_slice.getStart_frame() <= fyuse.getStartFrame() + 3) {
            center_slice.setStart_frame(fyuse.getStartFrame());
        }

        if (center_slice.getEnd_frame() >= endFrame - 3) {
            center_slice.setEnd_frame(endFrame);
        }

        // Now add all to the left.
        int currStartLeft = center_slice.getStart_frame();

        // This list saves the slice positions (left + center + right)
        LinkedList<Integer> slicePosition = new LinkedList<Integer>();
        FyuseSliceVec slices = new FyuseSliceVec();
        // Left slices are built right to left, each up to 75 frames and ending one frame before
        // the previous start. The loop ends once a slice reaches the start frame, which the
        // snapping below makes happen.
        while (currStartLeft > fyuse.getStartFrame()) {

            int currEndLeft = currStartLeft - 1;
            int currStartLeftTmp = Math.max(currStartLeft - 75, fyuse.getStartFrame());

            FyuseSlice currSlice = new FyuseSlice();
            currSlice.setEnd_frame(currEndLeft);
            currSlice.setStart_frame(currStartLeftTmp);


            // Snapping can lengthen the leftmost slice to as much as 78 frames.
            if (currSlice.getStart_frame() <= fyuse.getStartFrame() + 3) {
                currSlice.setStart_frame(fyuse.getStartFrame());
            }

            if (currSlice.getEnd_frame() >= endFrame - 3) {
                currSlice.setEnd_frame(endFrame);
            }

            currStartLeft = currSlice.getStart_frame();

            // Left slices are created nearest-first, so their positions go to the front of the
            // list to put the leftmost first.
            slicePosition.addFirst((int) slices.size());
            slices.add(currSlice);

        }

        // We have all the slices to the left. We need to add the center one as well.
        slicePosition.addLast((int) slices.size());
        slices.add(center_slice);
        int currEndRight = center_slice.getEnd_frame();

        // We need to proceed to the right.
        while (currEndRight < endFrame) {

            // Right slices follow with no overlap or gap, each up to 75 frames. After end 137
            // comes 138 to 212.
            int currStartRight = currEndRight + 1;
            int currEndRightTemp = Math.min(currEndRight + 75, endFrame);

            FyuseSlice currSlice = new FyuseSlice();
            currSlice.setStart_frame(currStartRight);
            currSlice.setEnd_frame(currEndRightTemp);


            if (currSlice.getStart_frame() <= fyuse.getStartFrame() + 3) {
                currSlice.setStart_frame(fyuse.getStartFrame());
            }

            if (currSlice.getEnd_frame() >= endFrame - 3) {
                currSlice.setEnd_frame(endFrame);
            }

            currEndRight = currSlice.getEnd_frame();

            slicePosition.addLast((int) slices.size());
            slices.add(currSlice);

        }

        // We need to order them, so we will create a new vector.
        FyuseSliceVec returnList = new FyuseSliceVec();

        // slicePosition maps output order to creation order in slices. Index and file names are
        // numbered in frame order from 0.
        for (int sliceIdx = 0; sliceIdx < slices.size(); sliceIdx++) {
            // Got the position, add
            FyuseSlice currSlice = slices.get(slicePosition.get(sliceIdx));
            currSlice.setIndex(sliceIdx);
            currSlice.setMjpeg_file_name("fyuse_mjpeg_slice" + sliceIdx + ".mp4");
            currSlice.setIndex_file_name("fyuse_mjpeg_slice" + sliceIdx + ".index");
            currSlice.setH264_file_name("fyuse_h264_slice" + sliceIdx + ".mp4");
            returnList.add(currSlice);
        }

        return returnList;
    }

}
