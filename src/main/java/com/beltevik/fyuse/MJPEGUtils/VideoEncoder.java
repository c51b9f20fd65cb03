package com.beltevik.fyuse.MJPEGUtils;

import android.graphics.Bitmap;
import android.media.CamcorderProfile;

import com.beltevik.fyuse.VideoEnc;

/**
 * VideoEncoder class is a wrapper for MPEGEncoder and the software encoder VideoEnc.
 */
public class VideoEncoder {

    Bitmap bitmap;
    MPEGEncoder mEncoder = null;
    VideoEnc swEncoder = null;
    private boolean useSwEncoder = false;


    /**
     * forceSwEncode selects the software encoder, which writes to the output name plus ".h264".
     * Otherwise MPEGEncoder gets the name as given. Only one of the two encoders is ever created.
     */
    public VideoEncoder(CamcorderProfile profile, String videoOutputFilename, boolean state, boolean customFPS, boolean forceSwEncode) {
        useSwEncoder = forceSwEncode;
        if (useSwEncoder) {
            /*
             * Software encoder
             */
            swEncoder = new VideoEnc();
            swEncoder.createEncoder(videoOutputFilename + ".h264", profile.videoFrameWidth, profile.videoFrameHeight, profile.videoBitRate, profile.videoFrameRate);
        } else {
            /*
             * Set up the encoder
             */
            mEncoder = new MPEGEncoder(profile, videoOutputFilename, state, customFPS);
        }
    }

    /*
        Renders the logo on the NV12 image passed in.

        image - NV12 input image (full size of the camera preview)
        inputWidth - Width of the input image
        inputHeight - Height of the input image
        inputStride - Stride of the input image
        yuvLogo - logo image
        logoWidth - width of the logo image. Note that width is passed only for Y plane.
        logoHeight - height of the logo image.
        logoStride - stride of the logo image
        posX - x co-ordinate of the location of the top left corner of the logo on the image.
        posY - y co-ordinate of the location of the top left corner of the logo on the image.
     */
    public static void renderLogoIntoFrame(byte[] image, int inputWidth, int inputHeight, int inputStride,
                                           byte[] yuvLogo, int logoWidth, int logoHeight, int logoStride,
                                           int posX, int posY) {

        // Bounds checking.
        for (int logo_y = 0; logo_y < logoHeight; logo_y++) {
            int image_y = logo_y + posY;
            // Rows and columns outside the image are skipped one by one, so a partly off-screen
            // logo is clipped rather than rejected. The bounds stop one short of height and width,
            // so the last row and column are never written.
            if (image_y < 0 || image_y >= inputHeight - 1) {
                // Out of bounds
                continue;
            }
            for (int logo_x = 0; logo_x < logoWidth; logo_x++) {
                int image_x = logo_x + posX;
                if (image_x < 0 || image_x >= inputWidth - 1)
                    continue;
                byte yuv = yuvLogo[logo_y * logoStride + logo_x];
                // Only bytes of the first plane at stride offsets are overwritten. Chroma is left
                // unchanged.
                image[image_y * inputStride + image_x] = yuvLogo[logo_y * logoStride + logo_x];
            }
        }

    }

    /**
     * Convert interleaved YUV input (three bytes per pixel) to semi-planar NV12.
     *
     * @param yuv420sp NV12 encoded output
     * @param yuv420   interleaved YUV input
     * @param width
     * @param height
     * @return true if both buffers were given.
     */
    static boolean YUV420toYUV420sp(byte[] yuv420sp, byte[] yuv420, int width, int height) {
        if (yuv420 == null)
            return false;
        if (yuv420sp == null)
            return false;

        // Output needs frameSize * 3 / 2 bytes: luma first, then interleaved U,V pairs from offset
        // frameSize. For 4x2 that is 8 luma bytes plus 2 pairs, 12 bytes.
        final int frameSize = width * height;

        // The chroma subsampling uses a pixel counter that runs on across rows.
        for (int j = 0, yp = 0, uvp = frameSize, vp = 0, pixel = 0; j < height; j++) {
            // yp moves three bytes per pixel, two increments in the body and one here. Input needs
            // width * height * 3 bytes.
            for (int i = 0; i < width; i++, yp++, pixel++) {
                byte Y = yuv420[yp++];
                byte U = yuv420[yp++];
                byte V = yuv420[yp];

                yuv420sp[vp++] = Y;
                // Chroma is taken from even rows at even pixel counts. pixel is not reset per row,
                // so for odd widths the sampled column alternates between rows.
                if (j % 2 == 0 && pixel % 2 == 0) {
                    yuv420sp[uvp++] = U;
                    yuv420sp[uvp++] = V;
                }
            }
        }
        return true;
    }

    /**
     * Convert interleaved YUV input (three bytes per pixel) to planar I420.
     *
     * @param yuv420sp Planar I420 encoded output.
     * @param yuv420 Interleaved input.
     * @param width
     * @param height
     * @return true if both buffers were given.
     */
    static boolean YUV420toI420(byte[] yuv420sp, byte[] yuv420, int width, int height) {
        if (yuv420 == null)
            return false;
        if (yuv420sp == null)
            return false;


        final int frameSize = width * height;
        // The U plane starts at frameSize and the V plane a quarter frame later. For 640x480 that
        // is 307200 and 384000, 460800 bytes in total.
        int uvp = frameSize;
        int vp = frameSize + frameSize / 4;
        int yp = 0;
        int outp = 0;
        int pixel = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++, yp++, pixel++) {
                byte Y = yuv420[yp++];
                byte U = yuv420[yp++];
                byte V = yuv420[yp];

                yuv420sp[outp++] = Y;
                if (j % 2 == 0 && pixel % 2 == 0) {
                    yuv420sp[uvp++] = U;
                    yuv420sp[vp++] = V;
                }

            }
        }
        return true;
    }


    /**
     * Rotate 90 deg CW
     *
     * @param data input image data to rotate.
     * @param yuv output image data.
     * @param imageWidth
     * @param imageHeight
     */
    public static void rotateImageCW(byte[] data, byte[] yuv, int imageWidth, int imageHeight) {
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            // Each source column, read bottom to top, becomes one output row, so the output luma
            // is imageHeight wide.
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }
        // Rotate the interleaved chroma plane
        i = imageWidth * imageHeight * 3 / 2 - 1;
        // Chroma is written backwards from the last byte, one U,V pair per step, taking columns
        // x-1 and x from the rightmost pair leftwards. The byte order within each pair is kept.
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                i--;
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x - 1)];
                i--;
            }
        }
    }


    /**
     * Rotate 180 deg
     *
     * @param data input image data to rotate.
     * @param yuv output image data.
     * @param imageWidth
     * @param imageHeight
     */
    public static void rotateImage180(byte[] data, byte[] yuv, int imageWidth, int imageHeight) {
        int i = 0;
        // Reversing the luma bytes rotates the plane by 180 degrees.
        for (int y = imageHeight - 1; y >= 0; y--) {
            for (int x = imageWidth - 1; x >= 0; x--) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }

        // Rotate the interleaved chroma plane
        i = imageWidth * imageHeight * 3 / 2 - 1;
        // Chroma pairs are reversed in order, but each pair keeps its own byte order, written from
        // the end of the buffer.
        for (int y = 0; y < imageHeight / 2; y++) {
            for (int x = 0; x < imageWidth - 1; x = x + 2) {
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x + 1)];
                i--;
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                i--;
            }
        }
    }


    /**
     * Converts to I420 for the software encoder, otherwise to NV12.
     *
     * @param frameBuffer Frame buffer where the converted data is saved.
     * @param inputData   Camera provided input data.
     * @param inputWidth
     * @param inputHeight
     */
    public boolean colorConvert(byte[] frameBuffer, byte[] inputData, int inputWidth, int inputHeight) {
        boolean status = false;
        // Returns false without touching frameBuffer if either buffer is null.
        if (useSwEncoder) {
            status = YUV420toI420(frameBuffer, inputData, inputWidth, inputHeight);
        } else {
            status = YUV420toYUV420sp(frameBuffer, inputData, inputWidth, inputHeight);
        }
        return status;
    }


    /**
     * Encodes a frame.
     *
     * @param data
     * @param profile
     * @param keyframe
     */
    public void encodeFrame(byte[] data, CamcorderProfile profile, boolean keyframe) {
        if (useSwEncoder) {
            // The software path uses the profile width as stride. The hardware path ignores
            // profile and keyframe.
            swEncoder.encodeFrame(data, profile.videoFrameWidth, profile.videoFrameHeight, profile.videoFrameWidth, keyframe);
        } else {
            mEncoder.encodeFromBuffer(data, false);
        }
    }

    /**
     * Ends the encoding session.
     *
     */
    public void stopEncoding() {
        if (useSwEncoder) {
            swEncoder.destroyEncoder();
            swEncoder = null;
        } else {
            // A null buffer with the end flag tells MPEGEncoder to finish. The encoder reference
            // is then cleared, so neither encodeFrame nor stopEncoding may be called again on this
            // object.
            mEncoder.encodeFromBuffer(null, true);
            mEncoder = null;
        }
    }
}
