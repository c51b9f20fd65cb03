package com.beltevik.fyuse.device;

import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's H.264 codec: Robolectric's MediaCodec hands each input buffer to a
 * CodecConfig.Codec but does not encode, so the "video/avc" encoder given here encodes each NV12
 * frame with Debian's openh264 (through the small native library h264standin). The stream is
 * Annex B, the parameter sets before each key frame. decode() reads such a stream back.
 */
public class H264 {

    static {
        System.loadLibrary("h264standin");
    }

    private static native long createEncoder(int width, int height, int bitRate, float frameRate, int keyFrameInterval);

    private static native int encode(long encoder, byte[] nv12, long timestampMs, byte[] out);

    private static native void destroyEncoder(long encoder);

    private static native long createDecoder();

    private static native int decode(long decoder, byte[] data, int offset, int length, byte[] i420, int[] size);

    private static native void destroyDecoder(long decoder);

    /**
     * The encoder for MediaCodec.createEncoderByType("video/avc"), for frames up to the given size.
     */
    public static ShadowMediaCodec.CodecConfig encoder(int maxWidth, int maxHeight) {
        final int frameSize = maxWidth * maxHeight * 3 / 2;
        return new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            private long encoder;
            private int frames;
            private int frameRate;
            private byte[] frame;
            private byte[] out = new byte[frameSize];

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                int keyFrames = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * frameRate;
                frame = new byte[width * height * 3 / 2];
                if (encoder != 0) {
                    destroyEncoder(encoder);
                }
                frames = 0;
                encoder = createEncoder(width, height, format.getInteger(MediaFormat.KEY_BIT_RATE), frameRate, keyFrames);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer outBuffer) {
                if (in.remaining() < frame.length) {
                    // the end of the stream
                    if (encoder != 0) {
                        destroyEncoder(encoder);
                        encoder = 0;
                    }
                    return;
                }
                in.get(frame);
                int size = encode(encoder, frame, frames++ * 1000L / frameRate, out);
                if (size < 0) {
                    throw new IllegalStateException("openh264 failed on frame " + frames);
                }
                outBuffer.put(out, 0, size);
            }
        });
    }

    /**
     * The decoder for MediaCodec.createDecoderByType("video/avc"), for frames up to the given size:
     * each input buffer is one access unit (as MediaExtractor gives it); a decoded picture comes
     * out as YUV420Planar (I420, stride = width).
     */
    public static ShadowMediaCodec.CodecConfig decoder(int maxWidth, int maxHeight) {
        final int frameSize = maxWidth * maxHeight * 3 / 2;
        // one MediaCodec instance a thread at a time: the codec object is shared by all of them
        return new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            private final ThreadLocal<Long> decoders = new ThreadLocal<>();
            private final ThreadLocal<byte[]> pictures = ThreadLocal.withInitial(() -> new byte[frameSize]);
            private final ThreadLocal<int[]> sizes = ThreadLocal.withInitial(() -> new int[2]);

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (decoders.get() != null) {
                    destroyDecoder(decoders.get());
                }
                decoders.set(createDecoder());
                format.setString(MediaFormat.KEY_MIME, "video/raw");
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                format.setInteger(MediaFormat.KEY_STRIDE, format.getInteger(MediaFormat.KEY_WIDTH));
                format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                long decoder = decoders.get();
                byte[] picture = pictures.get();
                int[] size = sizes.get();
                byte[] unit = new byte[in.remaining()];
                in.get(unit);
                int start = nextStartCode(unit, 0);
                boolean decoded = false;
                while (start < unit.length) {
                    int end = nextStartCode(unit, start + 3);
                    if (decode(decoder, unit, start, end - start, picture, size) == 1) {
                        decoded = true;
                    }
                    start = end;
                }
                if (decoded) {
                    out.put(picture, 0, size[0] * size[1] * 3 / 2);
                }
            }
        });
    }

    /**
     * Encodes NV12 frames of the given size into an Annex B stream (the parameter sets before each
     * key frame, a key frame a second at 30 frames a second).
     */
    public static byte[] encode(List<byte[]> nv12Frames, int width, int height) {
        long encoder = createEncoder(width, height, 2000000, 30f, 30);
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        byte[] out = new byte[width * height * 3 / 2];
        int n = 0;
        for (byte[] frame : nv12Frames) {
            int size = encode(encoder, frame, n++ * 1000L / 30, out);
            if (size < 0) {
                throw new IllegalStateException("openh264 failed on frame " + n);
            }
            stream.write(out, 0, size);
        }
        destroyEncoder(encoder);
        return stream.toByteArray();
    }

    /**
     * The width and height of the stream's first picture, or null when none decodes (frames up to
     * 1920x1088).
     */
    public static int[] pictureSize(byte[] stream) {
        long decoder = createDecoder();
        int[] size = new int[2];
        byte[] picture = new byte[1920 * 1088 * 3 / 2];
        try {
            int start = nextStartCode(stream, 0);
            while (start < stream.length) {
                int end = nextStartCode(stream, start + 3);
                if (decode(decoder, stream, start, end - start, picture, size) == 1) {
                    return size;
                }
                start = end;
            }
            return null;
        } finally {
            destroyDecoder(decoder);
        }
    }

    /**
     * The access units of an Annex B stream: each picture's NAL unit with the parameter sets and
     * other NAL units before it.
     */
    public static List<byte[]> accessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int unitStart = nextStartCode(stream, 0);
        int start = unitStart;
        while (start < stream.length) {
            int end = nextStartCode(stream, start + 3);
            int header = stream[start + 2] == 1 ? start + 3 : start + 4;
            int type = header < stream.length ? stream[header] & 0x1f : 0;
            if (type >= 1 && type <= 5) {
                units.add(java.util.Arrays.copyOfRange(stream, unitStart, end));
                unitStart = end;
            }
            start = end;
        }
        return units;
    }

    /**
     * The frames of an Annex B stream, each as I420 (width x height luma, then U, then V).
     */
    public static List<byte[]> decode(byte[] stream, int width, int height) {
        List<byte[]> frames = new ArrayList<>();
        long decoder = createDecoder();
        int[] size = new int[2];
        byte[] picture = new byte[width * height * 3 / 2];
        int start = nextStartCode(stream, 0);
        while (start < stream.length) {
            int end = nextStartCode(stream, start + 3);
            int result = decode(decoder, stream, start, end - start, picture, size);
            if (result < 0) {
                throw new IllegalStateException("openh264 cannot decode the NAL unit at " + start);
            }
            if (result == 1) {
                frames.add(picture.clone());
            }
            start = end;
        }
        destroyDecoder(decoder);
        return frames;
    }

    private static int nextStartCode(byte[] stream, int from) {
        for (int i = from; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && (stream[i + 2] == 1 || (stream[i + 2] == 0 && stream[i + 3] == 1))) {
                return i;
            }
        }
        return stream.length;
    }
}
