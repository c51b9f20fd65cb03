/*
 * Reads one JPEG frame at a time, either from a single movie file located through an index table
 * of offsets and sizes or from a separate file per frame, into the shared byte buffer data. It
 * then passes that buffer to a lazily created JPEGTranscoder, which decodes it into a caller's YUV
 * byte array or into an ARGB bitmap. initWithFileName loads the index table and the decode
 * options, so it has to run before any frame, count or size query. The getImage variants share
 * data, the transcoder and the inGetImage busy flag. An overlapping call returns null at once,
 * except the bitmap variant with forceLoad, which waits on imageLock until the flag clears.
 */
package com.beltevik.fyuse.MJPEGUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JPEGFrameExtractor {
    /**
     * Gates only the debug logging; error logging always runs.
     */
    private static boolean VERBOSE = false;

    Bitmap bitmap;
    int numberOfDecodedFrames = 0;
    long totalDecodingTime = 0;
    /**
     * Whole-millisecond average over the frames decoded by the bitmap getImage, recomputed there
     * after each successful call.
     */
    int avgDecodingTime = 0;
    private String directoryName_;
    Bitmap decodedImage;
    private String movieFileName_;
    JPEGTranscoder jpd;
    BitmapFactory.Options options;
    FyuseDescriptor fyuse;
    MJPEGUtility.MJPEGIndexTable indexTable_;

    /**
     * When true, the bitmap getImage skips decoding and returns the bitmap as passed in or as
     * newly allocated.
     */
    boolean usingImageCache = false;
    /**
     * Busy flag for every getImage variant. It is set on entry and cleared under imageLock with
     * notifyAll, so forceLoad callers blocked in the bitmap variant wake up.
     */
    boolean inGetImage = false;
    /**
     * Reusable read buffer that grows but never shrinks. Readers set it to null after a failed
     * read, and callers test for that to report failure.
     */
    byte[] data = null;
    /**
     * Movie file handle that only getImage(byte[], int) opens, and it stays open across calls.
     */
    RandomAccessFile inputFHMovie_ = null;

    //lock for synchronization
    private Object imageLock = new Object();


    /**
     * Finishes the transcoder before dropping it, so the next decode builds a fresh decompressor.
     * It also drops options, which getWidth, getHeight and createAndAllocateBitmap read, so those
     * depend on initWithFileName running again.
     */
    public void cleanup() {
        if (jpd != null) {
            jpd.finishDecode();
        }
        jpd = null;
        if (bitmap != null) {
            bitmap = null;
        }
        if (decodedImage != null) {
            decodedImage = null;
        }
        if (data != null) {
            data = null;
        }
        if (options != null) {
            options = null;
        }
    }

    /**
     * Exceptions here are printed and swallowed, so the extractor is returned even if the options
     * or the index failed to load; the return value allows chaining.
     */
    public JPEGFrameExtractor initWithFileName(String movieFileName, String directoryName, String indexFileName) {
        directoryName_ = directoryName;
        movieFileName_ = movieFileName;
        String[] splitStrings = directoryName_.split("/");

        if (VERBOSE) {
            DLog.d("initWithFileName", "initWithFilename called for: " + movieFileName);
        }
        try {
            options = new BitmapFactory.Options();
            // Same pixel format as the bitmaps this class allocates itself.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inBitmap = decodedImage;
            options.inMutable = false;

            options.inSampleSize = 1;
            options.inPreferQualityOverSpeed = false;
            options.inDither = false;
            options.inPurgeable = false;
            options.inInputShareable = false;

            // If loadIndexTable throws, this empty table stays in place, so later size and frame
            // checks work against it.
            indexTable_ = new MJPEGUtility.MJPEGIndexTable();
            indexTable_ = MJPEGUtility.loadIndexTable(indexFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public void setFyuseDescriptor(FyuseDescriptor fyuse_) {
        fyuse = fyuse_;
    }

    /**
     * Returns the text between the last separator and the last dot, e.g. "/a/b/clip.mjpeg" gives
     * sep 4 and dot 9, so substring(5, 9) is "clip". A name without a dot makes dot -1 and
     * substring throws.
     */
    public String filename(String str) {
        int dot = str.lastIndexOf(".");
        int sep = str.lastIndexOf(File.separator);
        String substr = str.substring(sep + 1, dot);
        return substr;
    }

    /**
     * The count comes from the index table, cast down to int.
     */
    public int getNumberOfFrames() {
        return (int) indexTable_.numberOfFrames;
    }

    // seek to an offset and read into dst
    public byte[] getImage(String filepath, byte[] dst, int frame, int width, int height) {
        // A concurrent caller gets null straight away instead of waiting.
        if (inGetImage) {
            if (VERBOSE) {
                DLog.d("getImage", "Already in getImage");
            }
            dst = null;
            return dst;
        }
        inGetImage = true;

        if (VERBOSE) {
            DLog.d("getImage", "Opening frame: " + filepath);
        }

        // readFrame uses the movie file when it exists and is non-empty, otherwise filepath.
        readFrame(filepath, frame, width, height);

        // The decompressor is created once and reused by every later decode until cleanup.
        if (jpd == null) {
            jpd = new JPEGTranscoder();
            jpd.CreateDecompressor();
        }

        if (data != null) {
            // decode data directly to YUV
            jpd.decodeYUV(data, dst);
        }

        synchronized (imageLock) {
            inGetImage = false;
            imageLock.notifyAll();
        }

        // The result is null when the read failed or no dst was given; otherwise it is the same
        // dst array the transcoder filled.
        if (data == null) {
            dst = null;
            return dst;
        }
        if (dst == null) {
            dst = null;
            return dst;
        }
        return dst;
    }

    public byte[] getImage(int sliceIndex, byte[] dst, int frame, int width, int height) {

        if (inGetImage) {
            if (VERBOSE) {
                DLog.d("getImage", "Already in getImage");
            }
            dst = null;
            return dst;
        }
        inGetImage = true;
        // Per-frame file name used only when the movie file is absent, e.g. movie "/d/m" and frame
        // 3 give "/d/m_3".
        String filePath = this.movieFileName_ + "_" + frame;
        if (VERBOSE) {
            DLog.d("getImage", "Opening frame: " + filePath);
        }

        readFrame(filePath, frame, width, height);

        if (jpd == null) {
            jpd = new JPEGTranscoder();
            jpd.CreateDecompressor();
        }

        if (data != null) {
            // decode data directly to YUV
            jpd.decodeYUV(data, dst);

        }

        synchronized (imageLock) {
            inGetImage = false;
            imageLock.notifyAll();
        }

        if (data == null) {
            dst = null;
            return dst;
        }
        if (dst == null) {
            dst = null;
            return dst;
        }

        return dst;
    }

    /**
     * A non-empty movie file always wins, so filepath, width and height matter only on the
     * per-frame file path.
     */
    private void readFrame(String filepath, int frame, int width, int height) {
        File mjpegFile = new File(movieFileName_);
        if (mjpegFile.exists() && mjpegFile.length() > 0) {
            readFrameFromMJPEG(frame);
        } else {
            readFrameFromJPEG(filepath, width, height);
        }
    }

    private void readFrameFromMJPEG(int frame) {
        // Out-of-range frames clear both the flag and data here; the calling getImage then sees
        // data null and returns null.
        if (frame < 0 || frame >= indexTable_.entries.size()) {
            inGetImage = false;
            data = null;
            return;
        }
        MJPEGUtility.JPEGEntry entry = indexTable_.entries.get(frame);
        if (entry == null) {
            inGetImage = false;
            data = null;
            return;
        }

        RandomAccessFile mjpegFile = null;
        try {
            mjpegFile = new RandomAccessFile(movieFileName_, "r");
            // frameReadLength returns -1 for an entry that falls outside the file, which is
            // handled just below.
            int frameLength = frameReadLength(entry, mjpegFile.length());
            if (frameLength < 0) {
                mjpegFile.close();
                data = null;
                DLog.e("getImage", "Invalid index entry for frame " + frame + " in: " + movieFileName_);
                return;
            }
            // The buffer is at least width*height bytes from the index, so one allocation usually
            // covers every frame, e.g. 640x480 gives 307200, which beats a frameLength of 50001.
            int size = Math.max((int) indexTable_.width * (int) indexTable_.height * 1, frameLength);
            if (data == null || data.length < size) {
                data = new byte[size];
            }
            mjpegFile.seek(entry.offset);
            // copy raw frame data from the movie file to data buffer
            mjpegFile.read(data, 0, frameLength);
            mjpegFile.close();
        } catch (Exception e) {
            data = null;
            closeQuietly(mjpegFile);
            DLog.e("getImage", "Seek failed in: " + movieFileName_);
        }
    }

    /**
     * Close failures are only logged, so a catch block that calls this still completes.
     */
    private void closeQuietly(RandomAccessFile file) {
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (IOException e) {
            DLog.e("getImage", "Could not close file: " + e.getLocalizedMessage());
        }
    }

    /**
     * Checks the entry against the file and returns size + 1 bytes to read, or -1. E.g. offset
     * 1000, size 5000 and file length 10000 pass and give 5001. The last test keeps the int cast
     * from overflowing.
     */
    private int frameReadLength(MJPEGUtility.JPEGEntry entry, long fileLength) {
        long offset = (long) entry.offset;
        long size = (long) entry.size;
        if (offset < 0 || size < 0 || offset > fileLength || size > fileLength - offset
                || size + 1 > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) (size + 1);
    }

    /**
     * Reads width*height bytes from the start of the file, e.g. 100x50 reads 5000. The buffer is
     * grown first if it is smaller.
     */
    private void readFrameFromJPEG(String filepath, int width, int height) {
        RandomAccessFile frameFile = null;
        try {
            frameFile = new RandomAccessFile(filepath, "r");
            if (VERBOSE) {
                DLog.d("readFrame", "reading frameFile: " + filepath);
            }
            int size = width * height * 1;
            if (data == null || data.length < size) {
                data = new byte[size];
            }
            frameFile.read(data, 0, size);
            frameFile.close();
        } catch (Exception e) {
            data = null;
            closeQuietly(frameFile);
            DLog.e("getImage", "Could not read image data: " + e.getLocalizedMessage());
        }
    }

    /**
     * This variant always reads the per-frame file, even when a movie file exists.
     */
    public byte[] getImage(String filepath, byte[] dst, int width, int height) {
        if (VERBOSE) {
            DLog.d("getImage", "getting image for path " + filepath);
        }
        if (inGetImage) {
            if (VERBOSE) {
                DLog.d("getImage", "Already in getImage");
            }
            dst = null;
            return dst;
        }
        inGetImage = true;
        readFrameFromJPEG(filepath, width, height);

        if (jpd == null) {
            jpd = new JPEGTranscoder();
            jpd.CreateDecompressor();
        }

        if (data != null) {
            // decode data directly to YUV
            jpd.decodeYUV(data, dst);

        }

        synchronized (imageLock) {
            inGetImage = false;
            imageLock.notifyAll();
        }

        if (data == null) {
            dst = null;
            return dst;
        }
        if (dst == null) {
            dst = null;
            return dst;
        }
        return dst;
    }

    /**
     * Allocates a width x height ARGB bitmap when none is passed, and decodes into it only when
     * both sides are positive and frame data was read.
     */
    public Bitmap getJpegFromPath(String path, Bitmap bmp, int width, int height) {

        // If the read fails, data is null and the bitmap is returned undecoded, allocated if none
        // was given.
        readFrameFromJPEG(path, width, height);

        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (bmp != null) {

            if (jpd == null) {
                jpd = new JPEGTranscoder();
                jpd.CreateDecompressor();
            }

            if (bmp.getHeight() > 0 && bmp.getWidth() > 0 && data != null)
                jpd.decodeJPEG(bmp, data);
        }


        return bmp;

    }

    /**
     * Claims the busy flag, resolves the frame path, reads the bytes and allocates a bitmap from
     * the JPEG header if none was given. It then decodes when isJPEG is true and records timing.
     * Each failure path clears the flag and returns null.
     */
    public Bitmap getImage(int sliceIndex, Bitmap bmp, String filepath, int frame, boolean isJPEG, int width, int height, boolean forceLoad) {

        if (VERBOSE) {
            DLog.d("getImage", "getting image for frame " + frame);
        }

        // The flag is tested and claimed inside the lock, and with forceLoad the loop waits again
        // until the flag really reads false before claiming it.
        synchronized (imageLock) {
            if (inGetImage) {
                if (forceLoad) {
                    do {
                        try {
                            DLog.d("getImage", "force load, waiting for image.");
                            imageLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (inGetImage);
                    inGetImage = true;
                } else {
                    if (VERBOSE) {
                        DLog.d("getImage", "Already in getImage");
                    }
                    return null;
                }
            }
            inGetImage = true;
        }

        // An empty path maps to the directory plus frame plus "_H.jpeg", e.g. directory "/d" and
        // frame 7 give "/d/7_H.jpeg".
        if (filepath.equals("")) {
            // rename a frame stored under the old naming scheme to the new path
            filepath = directoryName_ + File.separator + frame + "_H.jpeg";
            File temp = new File(movieFileName_ + "_" + frame);
            if (temp.exists()) {
                temp.renameTo(new File(filepath));
            }
        }

        if (VERBOSE) {
            DLog.d("getImage", "Opening frame: " + filepath);
        }

        readFrame(filepath, frame, width, height);

        if (data == null) {
            synchronized (imageLock) {
                inGetImage = false;
                imageLock.notifyAll();
            }
            return null;
        }

        // Timing covers bitmap allocation as well as decoding.
        long startDecodeMs = System.currentTimeMillis();


        // Without a caller bitmap, the size comes from the frame's JPEG header.
        if (bmp == null) {
            bmp = createAndAllocateBitmap(data, frame);
        }


        if (bmp != null) {
            if (!this.usingImageCache) {
                if (VERBOSE) {
                    DLog.d("getImage", "Decoding image");
                }

                if (jpd == null) {
                    jpd = new JPEGTranscoder();
                    jpd.CreateDecompressor();
                }

                if (bmp.getHeight() > 0 && bmp.getWidth() > 0) {
                    boolean result = false;
                    // With isJPEG false, result stays false, so any bitmap of positive size makes
                    // the method return null.
                    if (isJPEG) {
                        if (VERBOSE)
                            DLog.d("getImage", "Decoding JPEG");
                        result = jpd.decodeJPEG(bmp, data);
                    }

                    if (VERBOSE)
                        DLog.d("getImage", "Image decoded");

                    if (!result) {
                        synchronized (imageLock) {
                            inGetImage = false;
                            imageLock.notifyAll();
                        }
                        return null;
                    }
                }

            }
        }

        // Reached with null only when createAndAllocateBitmap rejected the header.
        if (bmp == null) {
            // Returning null here for an invalid frame.
            DLog.e("getImage", "Decoding image failed!");
            synchronized (imageLock) {
                inGetImage = false;
                imageLock.notifyAll();
            }
            return null;
        }

        long endDecodeMs = System.currentTimeMillis();
        numberOfDecodedFrames++;
        totalDecodingTime += (endDecodeMs - startDecodeMs);
        // The cast applies to the total before integer division, e.g. 250 ms over 4 frames gives
        // 62.
        avgDecodingTime = (int) totalDecodingTime / numberOfDecodedFrames;

        synchronized (imageLock) {
            inGetImage = false;
            imageLock.notifyAll();
        }

        return bmp;
    }

    /**
     * The bounds-only pass writes outWidth and outHeight into the shared options, which getWidth
     * and getHeight report later. An unreadable header returns null.
     */
    Bitmap createAndAllocateBitmap(byte[] data, int frame) {
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        if (imgWidth <= 0 || imgHeight <= 0) {
            DLog.e("createAndAllocateBitmap", "Could not create image. Invalid parameters for frame number: " + frame);
            bmp = null;
            return bmp;
        }
        if (imgWidth > 0 && imgHeight > 0) {
            bmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        }
        // Needed in order to decode the image.
        options.inJustDecodeBounds = false;
        return bmp;
    }

    /**
     * Byte count of a width*height frame from the index, e.g. 1280x720 gives 921600.
     */
    public int getDestImageSize() {
        int destImageSize = (int) indexTable_.width * (int) indexTable_.height * 1;
        if (VERBOSE) {
            DLog.d("getDestImageSize", "" + destImageSize);
        }
        return destImageSize;
    }

    /**
     * Movie-only variant that reads through the persistent handle instead of opening the file on
     * each call, then decodes into dst.
     */
    public byte[] getImage(byte[] dst, int frame) {
        if (inGetImage) {
            if (VERBOSE) {
                DLog.d("getImage", "Already in getImage");
            }
            dst = null;
            return dst;
        }
        inGetImage = true;

        if (frame < 0 || frame >= indexTable_.entries.size()) {
            synchronized (imageLock) {
                inGetImage = false;
                imageLock.notifyAll();
            }
            dst = null;
            return dst;
        }
        MJPEGUtility.JPEGEntry entry = indexTable_.entries.get(frame);
        if (entry == null) {
            DLog.d("getImage", "Invalid frame: " + frame + " requested.");
            synchronized (imageLock) {
                inGetImage = false;
                imageLock.notifyAll();
            }

            dst = null;
            return dst;
        }
        // If opening fails the handle stays null, and the length call below throws into the catch,
        // which returns null.
        if (inputFHMovie_ == null) {
            try {
                inputFHMovie_ = new RandomAccessFile(movieFileName_, "r");
            } catch (FileNotFoundException e) {
                DLog.e("getImage", "File not found: " + movieFileName_);
            }
        }
        // Sized first from the index dimensions and grown below when a frame is longer.
        if (data == null) {
            data = new byte[(int) indexTable_.width * (int) indexTable_.height * 1];
        }

        try {
            int frameLength = frameReadLength(entry, inputFHMovie_.length());
            if (frameLength < 0) {
                DLog.e("getImage", "Invalid index entry for frame " + frame + " in: " + movieFileName_);
                synchronized (imageLock) {
                    inGetImage = false;
                    imageLock.notifyAll();
                }
                dst = null;
                return dst;
            }
            if (data.length < frameLength) {
                data = new byte[frameLength];
            }
            inputFHMovie_.seek(entry.offset);
            // copy raw data from cached input file descriptor to data buffer
            int ret = inputFHMovie_.read(data, 0, frameLength);
            // A negative count means end of file was reached at the seek offset.
            if (ret < 0) {
                DLog.e("getImage", "Error: reading from MJPEG file failed.");
                synchronized (imageLock) {
                    inGetImage = false;
                    imageLock.notifyAll();
                }
                dst = null;
                return dst;
            }


        } catch (Exception e) {
            DLog.e("getImage", "Seek failed in: " + movieFileName_);
            synchronized (imageLock) {
                inGetImage = false;
                imageLock.notifyAll();
            }
            dst = null;
            return dst;
        }


        long startDecode = System.currentTimeMillis();

        if (jpd == null) {
            jpd = new JPEGTranscoder();
            jpd.CreateDecompressor();
        }
        // decode
        jpd.decodeYUV(data, dst);

        synchronized (imageLock) {
            inGetImage = false;
            imageLock.notifyAll();
        }

        if (data == null) {
            dst = null;
            return dst;
        }
        if (dst == null) {
            dst = null;
            return dst;
        }
        return dst;
    }

    /**
     * Only meaningful after createAndAllocateBitmap has probed a frame header.
     */
    public int getWidth() {
        return options.outWidth;
    }

    public int getHeight() {
        return options.outHeight;
    }

    /**
     * Clears only decodedImage, which initWithFileName passes to options.inBitmap; unlike cleanup,
     * the transcoder and buffers stay.
     */
    public void release() {
        decodedImage = null;
    }

}
