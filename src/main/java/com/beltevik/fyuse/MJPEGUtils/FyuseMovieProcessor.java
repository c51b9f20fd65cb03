package com.beltevik.fyuse.MJPEGUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.HardwareAbstractionLayer;
import com.beltevik.fyuse.NativeImageDescriptor;
import com.beltevik.fyuse.ProcessingCallback;

import beltevik.vislib.BoolVec;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Turns a recorded capture (the raw H.264 stream) into the MJPEG movie and index table the viewer
 * reads, one JPEG a frame, reporting each frame as it goes.
 */
public class FyuseMovieProcessor {

    private static final String TAG = "FyuseMovieProcessor";
    private static final long TIMEOUT_US = 10000;

    /**
     * Receives each decoded frame, in order.
     */
    public interface FrameListener {
        void onFrame(int frame, Bitmap image) throws IOException;
    }

    /**
     * Decodes dir/fyuseId/h264File into dir/fyuseId/mjpegFile and its index mjpegIndexFile. droppedOffline
     * (always null from FyuseProcessor) is not read. Throws when the capture cannot be read.
     */
    public void extractMpegFrames(Context context, String directory, final String fyuseId, String h264File, String mjpegFile,
                                  String mjpegIndexFile, final BoolVec droppedOffline, Object unused1,
                                  final VisualizationMeshStorage mesh, Object unused2, float globalScale,
                                  boolean flipVertically, boolean unused3, final ProcessingCallback callback) throws IOException {
        String fyuseDirectory = directory + File.separator + fyuseId;
        FyuseClass fyuse = new FyuseClass();
        if (!fyuse.readFromFilePath(fyuseDirectory)) {
            throw new IOException("no magic in " + fyuseDirectory);
        }
        final int width = (int) fyuse.getCameraSize().width;
        final int height = (int) fyuse.getCameraSize().height;
        final int total = fyuse.getNumberOfProcessedFrames();
        final MJPEGUtility utility = new MJPEGUtility(null);
        utility.setImageDimensions(width, height);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        final int quality = (int) (GlobalConstants.g_FYUSE_QUALITY * 100);
        int frames;
        try (final OutputStream movie = new FileOutputStream(fyuseDirectory + File.separator + mjpegFile)) {
            frames = decodeFrames(fyuseDirectory + File.separator + h264File, width, height, flipVertically, new FrameListener() {
                @Override
                public void onFrame(int frame, Bitmap image) throws IOException {
                    jpeg.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
                    jpeg.writeTo(movie);
                    utility.addImage(jpeg.size(), false);
                    callback.onProgress(frame, total, fyuseId, image, mesh, frame);
                }
            });
        }
        if (frames == 0) {
            throw new IOException("no frame decoded from " + h264File);
        }
        MJPEGUtility.saveIndexTable(fyuseDirectory + File.separator + mjpegIndexFile, utility.getIndexTable(), true);
        callback.onProcessingFinished("Success", fyuseId);
    }

    /**
     * Decodes an H.264 stream (Annex B) with the device's decoder; each frame reaches the listener
     * as an ARGB bitmap of the given size. Returns the number of frames.
     */
    public static int decodeFrames(String h264Path, int width, int height, boolean flipVertically, FrameListener listener) throws IOException {
        byte[] stream = readFile(h264Path);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        decoder.configure(format, null, null, 0);
        decoder.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int[] argb = new int[width * height];
        Matrix flip = new Matrix();
        flip.setScale(1, -1);
        int frames = 0;
        int start = nextStartCode(stream, 0);
        boolean inputDone = false;
        try {
            while (true) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(index);
                        input.clear();
                        if (start >= stream.length) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            int end = nextStartCode(stream, start + 3);
                            input.put(stream, start, end - start);
                            decoder.queueInputBuffer(index, 0, end - start, frames, 0);
                            start = end;
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, inputDone ? -1 : TIMEOUT_US);
                if (out >= 0) {
                    if (info.size >= width * height * 3 / 2) {
                        ByteBuffer output = decoder.getOutputBuffer(out);
                        output.position(info.offset);
                        byte[] i420 = new byte[width * height * 3 / 2];
                        toI420(output.slice(), new NativeImageDescriptor(decoder.getOutputFormat()), width, height, i420);
                        i420ToArgb(i420, width, height, argb);
                        Bitmap image = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
                        if (flipVertically) {
                            image = Bitmap.createBitmap(image, 0, 0, width, height, flip, false);
                        }
                        listener.onFrame(frames++, image);
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone) {
                    break;
                }
            }
        } catch (IllegalStateException e) {
            throw new IOException("cannot decode " + h264Path + ": " + e.getMessage());
        } finally {
            decoder.stop();
            decoder.release();
        }
        DLog.d(TAG, "decoded " + frames + " frames from " + h264Path);
        return frames;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        return data;
    }

    private static int nextStartCode(byte[] stream, int from) {
        for (int i = from; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && (stream[i + 2] == 1 || (stream[i + 2] == 0 && stream[i + 3] == 1))) {
                return i;
            }
        }
        return stream.length;
    }

    private static void i420ToArgb(byte[] i420, int width, int height, int[] argb) {
        int uPlane = width * height, vPlane = uPlane + (width / 2) * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (i420[y * width + x] & 0xff) - 16;
                int i = (y / 2) * (width / 2) + x / 2;
                int d = (i420[uPlane + i] & 0xff) - 128;
                int e = (i420[vPlane + i] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Copies a decoded picture into packed I420, reading it in the decoder's layout: its stride,
     * slice height and chroma order (planar U then V, planar V then U, or interleaved UV).
     */
    private static void toI420(ByteBuffer yuv, NativeImageDescriptor layout, int width, int height, byte[] i420) {
        int luma = layout.stride * layout.sliceHeight, chroma = (layout.stride / 2) * (layout.sliceHeight / 2);
        int u = luma, v = luma + chroma, step = 1, row = layout.stride / 2;
        if (layout.colorFormat == HardwareAbstractionLayer.ColorFormatEnum.COLOR_FormatYUV420PlanarVU) {
            u = luma + chroma;
            v = luma;
        } else if (layout.colorFormat != HardwareAbstractionLayer.ColorFormatEnum.COLOR_FormatYUV420Planar) {
            v = luma + 1;
            step = 2;
            row = layout.stride;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                i420[y * width + x] = yuv.get(y * layout.stride + x);
            }
        }
        int k = width * height, quarter = k / 4;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++, k++) {
                i420[k] = yuv.get(u + y * row + x * step);
                i420[k + quarter] = yuv.get(v + y * row + x * step);
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
