/*
 * Turns a MediaFormat into bytes and back. storeMediaFormat writes a 4-byte big-endian length
 * followed by one byte per character of the format's toString text. loadMediaFormat reads that
 * record and rebuilds a format by scanning the text for key=value pairs through extractString and
 * extractInteger. Loaded and rationalized formats are also pushed into the
 * HardwareAbstractionLayer singleton, so other code sees them as the current format.
 * rationalizeMediaFormat adjusts stride and slice height in place so they agree with the byte
 * length of a real captured frame.
 */
package com.beltevik.fyuse;

import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaFormatHelper {
    private static final String TAG = "MediaFormatHelper";
    private static final boolean VERBOSE = false;

    /**
     * Finds key=value in map-style text such as {mime=video/raw, width=640}. An occurrence counts
     * only when it is preceded by a space, brace or comma and directly followed by '='. The value
     * runs to the next comma or, failing that, the next closing brace, so key width gives 640. An
     * occurrence at index 0 is never taken, since start must be positive. Unmatched occurrences
     * are skipped by cutting the string just past them and searching again, and "-" is returned
     * when nothing matches.
     */
    public static String extractString(String s, String key) {
        String end = "}";
        String ignore = "-";
        String working = s;
        while (true) {
            int start = working.indexOf(key);
            if (start > 0) {
                if ( working.charAt(start-1) == ' ' ||
                     working.charAt(start-1) == '{' ||
                     working.charAt(start-1) == ',' ) {
                    int start2 = start + key.length();
                    if (working.charAt(start2) == '=') {
                        start2 = start2 + 1;
                        int end2 = working.indexOf(",",start2);
                        if (end2 == -1) end2 = working.indexOf(end,start2);
                        if (end2 > start2) {
                            return working.substring(start2,end2);
                        }
                    }
                } else {
                    working = working.substring(start+1);
                    continue;
                }
            }
            // A candidate with the right prefix but no '=' or an empty value also lands here and
            // is skipped, while no occurrence at all ends the loop.
            if (start > 0) {
                working = working.substring(start+1);
                continue;
            } else {
                break;
            }
        }
        return ignore;
    }

    /**
     * A missing key gives "-", which fails to parse, so any absent or non-numeric value yields 0.
     */
    public static int extractInteger(String s, String key) {
        try {
            return Integer.parseInt(extractString(s, key));
        } catch(NumberFormatException e) { return 0; }
    }

    public static MediaFormat populateMediaFormat (String mediaFormatString) {
        // whenever we add tags, we need to make sure they get pushed into the stream and
        // extracted off the stream
        MediaFormat mediaFormat = new MediaFormat();
        // Only these six keys are restored from the text: a missing mime comes back as "-" and
        // missing integers come back as 0.
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, extractInteger(mediaFormatString,"width"));
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, extractInteger(mediaFormatString, "height"));
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                               extractInteger(mediaFormatString, "color-format"));
        mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE,
                               extractInteger(mediaFormatString, "capture-rate"));
        mediaFormat.setString(MediaFormat.KEY_MIME, extractString(mediaFormatString, "mime"));
        mediaFormat.setInteger(MediaFormat.KEY_STRIDE,
                               extractInteger(mediaFormatString, MediaFormat.KEY_STRIDE));
        return mediaFormat;
    }

    public static MediaFormat populateMediaFormat (ByteBuffer bb) {
        // Decodes the whole backing array with the platform default charset, so the buffer must
        // hold exactly the format text.
        String mediaFormatString = new String(bb.array());
        MediaFormat mediaFormat = populateMediaFormat(mediaFormatString);
        return mediaFormat;
    }

    /**
     * Returns null when 4 or fewer bytes are available, when the length prefix is negative, or
     * when a read throws. The prefix is read as a big-endian int, matching storeMediaFormat.
     */
    public static MediaFormat loadMediaFormat(FileInputStream fis) {
        MediaFormat mediaFormat = null;
        try {
            if (fis.available() > 4) {
                ByteBuffer b = ByteBuffer.allocate(4);
                fis.read(b.array(), 0, 4);
                int mediaFormatStringLength = b.getInt();
                if (mediaFormatStringLength >= 0) {
                    ByteBuffer bb = ByteBuffer.allocate(mediaFormatStringLength);
                    fis.read(bb.array(), 0, mediaFormatStringLength);
                    mediaFormat = populateMediaFormat(bb);
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            DLog.e(TAG, "read failure in loadMediaFormat");
            e.printStackTrace();
        }
        // Only a successfully parsed format replaces the one held by the HardwareAbstractionLayer
        // singleton.
        if (mediaFormat != null) {
            HardwareAbstractionLayer.getInstance().setMediaFormat(mediaFormat);
        }
        return mediaFormat;
    }

    public static void storeMediaFormat(FileOutputStream fos, MediaFormat mediaFormat) {
        try {
            ByteBuffer b = ByteBuffer.allocate(4);
            // The prefix counts characters and each character is cast to its low byte, so the
            // written length equals the byte count only while every character fits in one byte.
            // Exceptions are logged and swallowed, which can leave a partial record.
            String mediaFormatString = mediaFormat.toString();
            b.putInt(mediaFormatString.length());
            b.rewind();
            fos.write(b.array(), 0, 4);

            ByteBuffer bb = ByteBuffer.allocate(mediaFormatString.length());
            for (int i = 0; i < mediaFormatString.length(); i++) {
                char c = mediaFormatString.charAt(i);
                bb.put((byte) c);
            }
            bb.rewind();
            fos.write(bb.array(), 0, mediaFormatString.length());
        } catch (Exception e) {
            DLog.e(TAG, "write failure in storeMediaFormat");
            e.printStackTrace();
        }
    }

    /**
     * Reconciles mediaFormat with a frame of length bytes, assuming 3/2 bytes per pixel. Stride
     * and slice-height changes are written into mediaFormat itself before it is published to the
     * HardwareAbstractionLayer singleton.
     */
    public static void rationalizeMediaFormat(int length,
                                              MediaFormat mediaFormat,
                                              DpaWorkItem workItem,
                                              int fyuseId) {
        int stride = mediaFormat.getInteger(MediaFormat.KEY_STRIDE);
        int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        HardwareAbstractionLayer.ColorFormatEnum colorFormat = HardwareAbstractionLayer.colorFormat(mediaFormat);
        int sliceHeight = mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        int alignment = NativeImageDescriptor.horizontalAlignment(colorFormat);

        // If the captured length doesn't match the declared stride, use the width when that
        // matches, otherwise round the stride up to the alignment
        int streamStride = stride;
        int newStride = streamStride;
        int capturedLength = streamStride*height*3/2;
        if (capturedLength != length) {
            capturedLength = width*height*3/2;
            if (capturedLength == length) {
                newStride = width;
            } else { // round up stride to next multiple of alignment
                // Example with alignment 16: width 1000, height 100, stride 1000 and length 151200
                // fail both 150000 checks, so the stride becomes 999/16*16+16 = 1008. A stride
                // that is already 1008 stays 1008.
                newStride = (streamStride - 1)/alignment * alignment + alignment;
            }
            streamStride = newStride;
            mediaFormat.setInteger(MediaFormat.KEY_STRIDE, streamStride);
        }
        // When slice height times stride does not account for length, the slice height falls back
        // to the frame height.
        int newHeight = height;
        capturedLength = sliceHeight*streamStride*3/2;
        if (capturedLength != length) {
            newHeight = height;
            mediaFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, newHeight);
        }
        NativeImageDescriptor imageDescriptor = new NativeImageDescriptor(mediaFormat);
        // A buffer shorter than the descriptor expects gets its slice height from the real length,
        // rounded down to the alignment. For example, stride 1008 and length 151200 give
        // 151200/1512 = 100 rows, which becomes 96 with alignment 16.
        if (length < imageDescriptor.expectedFileLength) {
            // use actual length to determine slice Height
            int sliceHeightLength = 3*streamStride/2;
            int len1 = length / sliceHeightLength;
            int len2 = len1 / alignment * alignment;
            mediaFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, len2);
        }

        HardwareAbstractionLayer.getInstance().setMediaFormat(mediaFormat);
    }
}
