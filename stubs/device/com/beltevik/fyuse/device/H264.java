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
     * The decoder for MediaCodec.createDecoderByType("video/avc"): each input buffer holds NAL
     * units of an Annex B stream; an output buffer gets the I420 picture they complete (empty while
     * none is complete).
     */
    public static ShadowMediaCodec.CodecConfig decoder(int maxWidth, int maxHeight) {
        final int frameSize = maxWidth * maxHeight * 3 / 2;
        return new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            private long decoder;
            private final int[] size = new int[2];
            private final byte[] picture = new byte[frameSize];

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (decoder != 0) {
                    destroyDecoder(decoder);
                }
                decoder = createDecoder();
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] data = new byte[in.remaining()];
                in.get(data);
                if (decoder == 0 || data.length == 0) {
                    return;
                }
                int result = decode(decoder, data, 0, data.length, picture, size);
                if (result < 0) {
                    throw new IllegalStateException("openh264 cannot decode this input");
                }
                if (result == 1) {
                    out.put(picture, 0, size[0] * size[1] * 3 / 2);
                }
            }
        });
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
