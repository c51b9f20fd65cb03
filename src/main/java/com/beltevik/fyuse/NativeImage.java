/*
 * Pairs a frame's raw pixel bytes with the MediaFormat that describes them and a System.nanoTime
 * creation stamp, and moves such frames to and from files. A file holds the MediaFormatHelper
 * record (length-prefixed format text), then a 4-byte length marker, then the pixel bytes. The
 * number of pixel bytes comes from NativeImageDescriptor's expectedFileLength for that format.
 * saveNativeImageToFile writes these parts in that order and loadNativeImageFromFile reads them
 * back in the same order, so the two must change together.
 */
package com.beltevik.fyuse;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NativeImage {
    private static String TAG = "NativeImage";
    private static boolean VERBOSE = false;

    private ByteBuffer mBytes;
    private MediaFormat mMediaFormat;
    private long mBirthTimeNS;

    /**
     * Wraps bb without copying it, so later changes to that buffer are visible through this image.
     */
    public NativeImage(ByteBuffer bb, MediaFormat mediaFormat) {
        mBytes = bb;
        mMediaFormat = mediaFormat;
        mBirthTimeNS = System.nanoTime();
    }

    /**
     * Copies the pixel bytes into a fresh buffer but shares the same MediaFormat object, so edits
     * to the format affect both images.
     */
    public NativeImage(NativeImage sourceImage) {
        mBytes = deepCopy(sourceImage.getBytes(), null);
        mMediaFormat = sourceImage.mediaFormat();
        mBirthTimeNS = System.nanoTime();
    }

    public ByteBuffer getBytes() {
        return mBytes;
    }

    public MediaFormat mediaFormat() { return mMediaFormat; }

    public int getWidth() {
        return mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getHeight() {
        return mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public long birthTimeNS() {
        return mBirthTimeNS;
    }

    /**
     * Copies the bytes between source's position and limit into target, which is a new heap buffer
     * of that size when target is null. It then flips target so it reads from 0 and restores the
     * position and limit of source that put advanced.
     */
    private ByteBuffer deepCopy(ByteBuffer source, ByteBuffer target) {
        int p = source.position();
        int l = source.limit();
        if (target == null) {
            target = ByteBuffer.allocate(source.remaining());
        }
        target.put(source);
        target.flip();
        source.position(p);
        source.limit(l);
        return target;
    }

    /**
     * Writes only the 4-byte big-endian length of s, not its characters. Nothing is written when
     * fos is null, and write errors are printed and ignored.
     */
    private static void saveString(String s, FileOutputStream fos) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(s.length());
        b.rewind();
        if (fos != null) {
            try {
                fos.write(b.array(), 0, 4);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes, decoded with the default charset.
     * Read errors are printed and the partly filled buffer is still used.
     */
    private static String loadString(FileInputStream fis) {
        ByteBuffer b = ByteBuffer.allocate(4);
        try {
            fis.read(b.array(), 0, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int stringSize = b.getInt();
        ByteBuffer bb = ByteBuffer.allocate(stringSize);
        try {
            fis.read(bb.array(), 0, stringSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String s = new String(bb.array());
        return s;
    }

    public static NativeImage loadNativeImageFromFile(String filePath) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(filePath);
            // Calling available here makes an unreadable stream fail inside this try, so the
            // method returns null before any parsing.
            fis.available();
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage() + " Exception opening " + filePath);
            return null;
        }
        MediaFormat mediaFormat = MediaFormatHelper.loadMediaFormat(fis);
        if (mediaFormat == null) {
            DLog.e(TAG, "Error: loadMediaFormat returned invalid format!");
            try { fis.close(); } catch (IOException e) {}
            return null;
        }
        NativeImageDescriptor imageDescriptor = new NativeImageDescriptor(mediaFormat);
        // skip the marker string stored after the media format
        loadString(fis);
        ByteBuffer bb;
        int expectedFileLength = imageDescriptor.expectedFileLength;
        int bytesRead = 0;
        try {
            int before = fis.available();
            // Size mismatches are reported only when VERBOSE is true, and the read still uses
            // expectedFileLength.
            if (before != expectedFileLength && VERBOSE) {
                DLog.w(TAG, "incorrect expectedFileLength " + expectedFileLength
                        + ", available is " + before
                        + " filepath " + filePath
                        + " format " + mediaFormat.toString()
                        + " descriptor " + imageDescriptor);
            }
            bb = ByteBuffer.allocate(expectedFileLength);
            bytesRead = fis.read(bb.array(), 0, expectedFileLength);
            bb.rewind();
            fis.close();
            if (bytesRead != expectedFileLength && VERBOSE) {
                DLog.w(TAG, "error reading " + filePath
                        + " bytesRead " + bytesRead
                        + " expected " + expectedFileLength
                        + " format " + mediaFormat.toString()
                        + " descriptor " + imageDescriptor);
            }
        } catch (IOException e) {
            DLog.e(TAG, e.getMessage() + "failure reading NativeImage from " + filePath);
            e.printStackTrace();
            return null;
        }
        // The buffer always has capacity expectedFileLength, even after a short read, so any
        // unread tail stays zero.
        return new NativeImage(bb, mediaFormat);
    }

    /**
     * Failures to open or write are logged and are not reported to the caller.
     */
    public void saveNativeImageToFile(String filePath) {
        File f = new File(filePath);
        boolean ok = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            DLog.e(TAG, e.getMessage() + "FileNotFoundException writing " + filePath);
            f = null;
            ok = false;
        }
        if (ok) {
            MediaFormatHelper.storeMediaFormat(fos, mMediaFormat);
            String tugboat = "";
            saveString(tugboat, fos);
            NativeImageDescriptor imageDescriptor = nativeImageDescriptor();
            if (fos != null) {
                try {
                    mBytes.rewind();
                    // Writes straight from the backing array, so mBytes must be array-backed and
                    // hold at least expectedFileLength bytes from its array offset.
                    fos.write(mBytes.array(), mBytes.arrayOffset(), imageDescriptor.expectedFileLength);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    DLog.e(TAG, e.getMessage() + "failure in outputStream.write " + filePath);
                }
            }
        }

    }

    public NativeImageDescriptor nativeImageDescriptor() {
        return new NativeImageDescriptor(mMediaFormat);
    }
}
