package com.beltevik.fyuse;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.beltevik.fyuse.visualization.GLErrorHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the frame of a fyuse with OpenGL ES 2.0: one image, or two images blended, each warped by
 * its own affine transform (about the image centre, as the frame blender gives them) and then
 * placed by the image matrix (image pixels to view pixels; without one the image fills the
 * viewport). With two images, image1 is drawn opaque first so that nothing uncovered by the warped
 * image0 stays black, then image0 opaque, then image1 again at the blend alpha.
 *
 * The set...Pending calls come from any thread and take effect at the next render(), which runs
 * on the GL thread. Images are Bitmaps, or decoded YUV 4:2:0 frames (NativeImage) that the shader
 * turns into RGB. Textures are kept per (fyuse id, frame index), so a frame that stays in the
 * blend is not uploaded again.
 */
public class TweeningRenderer {

    private static final String VERTEX_SHADER = "#version 100\n" +
            "attribute vec2 quad_vertex;" +
            "uniform mat3 transform;" +
            "uniform vec2 texture_scale;" +
            "varying vec2 texture_coordinate;" +
            "void main (){" +
            "    vec3 p = transform * vec3 (quad_vertex, 1.0);" +
            "    gl_Position = vec4 (p.xy, 0.0, p.z);" +
            "    texture_coordinate = quad_vertex * texture_scale;" +
            "}";

    // BT.601 video range for the YUV frames.
    private static final String FRAGMENT_SHADER = "#version 100\n" +
            "precision mediump float;" +
            "uniform sampler2D image;" +
            "uniform sampler2D chroma;" +
            "uniform int yuv;" +
            "uniform float alpha;" +
            "varying vec2 texture_coordinate;" +
            "void main (){" +
            "    vec3 rgb;" +
            "    if (yuv == 1) {" +
            "        float y = 1.1643 * (texture2D (image, texture_coordinate).r - 0.0625);" +
            "        vec2 uv = texture2D (chroma, texture_coordinate).ra - 0.5;" +
            "        rgb = vec3 (y + 1.5958 * uv.y, y - 0.39173 * uv.x - 0.81290 * uv.y, y + 2.017 * uv.x);" +
            "    } else {" +
            "        rgb = texture2D (image, texture_coordinate).rgb;" +
            "    }" +
            "    gl_FragColor = vec4 (rgb, alpha);" +
            "}";

    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    static {
        QUAD.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1}).position(0);
    }

    /** A frame uploaded to the GPU: an RGB texture, or luma and interleaved chroma textures. */
    static class Slot {
        int texture = 0;
        int chroma = 0;
        boolean yuv = false;
        String fyuseId = null;
        int index = -1;
        int width = 0;
        int height = 0;
        float scaleX = 1;
        float scaleY = 1;
    }

    protected final Object lock_ = new Object();

    // set from any thread, taken by render()
    FyuseImage pendingImage0_ = null;
    FyuseImage pendingImage1_ = null;
    int pendingIndex0_ = -1;
    int pendingIndex1_ = -1;
    String pendingFyuseId_ = null;
    CGHelpers.CGAffineTransform pendingTransform0_ = CGHelpers.CGAffineTransformIdentity();
    CGHelpers.CGAffineTransform pendingTransform1_ = CGHelpers.CGAffineTransformIdentity();
    float pendingAlpha_ = 0.0f;
    Matrix pendingImageMatrix_ = null;

    // on the GL thread
    private final Slot[] slots_ = {new Slot(), new Slot()};
    private int program_ = 0;
    private int quad_vertex_attribute_ = -1;
    private int transform_uniform_ = -1;
    private int texture_scale_uniform_ = -1;
    private int image_uniform_ = -1;
    private int chroma_uniform_ = -1;
    private int yuv_uniform_ = -1;
    private int alpha_uniform_ = -1;
    protected int viewport_width_ = 1;
    protected int viewport_height_ = 1;
    protected boolean initialized_ = false;

    public void initialize() {
        program_ = com.beltevik.fyuse.filtering.TextureRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        quad_vertex_attribute_ = GLES20.glGetAttribLocation(program_, "quad_vertex");
        transform_uniform_ = GLES20.glGetUniformLocation(program_, "transform");
        texture_scale_uniform_ = GLES20.glGetUniformLocation(program_, "texture_scale");
        image_uniform_ = GLES20.glGetUniformLocation(program_, "image");
        chroma_uniform_ = GLES20.glGetUniformLocation(program_, "chroma");
        yuv_uniform_ = GLES20.glGetUniformLocation(program_, "yuv");
        alpha_uniform_ = GLES20.glGetUniformLocation(program_, "alpha");

        // A new context has none of the old textures.
        for (int i = 0; i < slots_.length; i++) {
            slots_[i] = new Slot();
            int[] ids = {0, 0};
            GLES20.glGenTextures(2, ids, 0);
            slots_[i].texture = ids[0];
            slots_[i].chroma = ids[1];
            for (int id : ids) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();
        initialized_ = true;
    }

    public void onSurfaceChanged(int width, int height) {
        viewport_width_ = Math.max(width, 1);
        viewport_height_ = Math.max(height, 1);
    }

    /**
     * The blend weight of the second image (FyuseImageBundle sends 1 - alpha0).
     */
    public void setAlphaPending(float alpha) {
        synchronized (lock_) {
            pendingAlpha_ = alpha;
        }
    }

    public void setSourceImagePending(FyuseImage image, int index, String fyuseId) {
        synchronized (lock_) {
            pendingImage0_ = image;
            pendingIndex0_ = index;
            pendingImage1_ = null;
            pendingIndex1_ = -1;
            pendingFyuseId_ = fyuseId;
        }
    }

    public void setSourceAndTargetImagePending(FyuseImage image0, int index0, FyuseImage image1, int index1, String fyuseId) {
        synchronized (lock_) {
            pendingImage0_ = image0;
            pendingIndex0_ = index0;
            pendingImage1_ = image1;
            pendingIndex1_ = index1;
            pendingFyuseId_ = fyuseId;
        }
    }

    public void setSourceTransformationPending(CGHelpers.CGAffineTransform transform0) {
        synchronized (lock_) {
            pendingTransform0_ = transform0;
        }
    }

    public void setSourceAndTargetTransformationPending(CGHelpers.CGAffineTransform transform0, CGHelpers.CGAffineTransform transform1) {
        synchronized (lock_) {
            pendingTransform0_ = transform0;
            pendingTransform1_ = transform1;
        }
    }

    /**
     * Draws the pending frame into the current framebuffer, which is cleared to black first.
     */
    public void render() {
        FyuseImage image0, image1;
        int index0, index1;
        String fyuseId;
        CGHelpers.CGAffineTransform transform0, transform1;
        float alpha;
        Matrix imageMatrix;
        synchronized (lock_) {
            image0 = pendingImage0_;
            image1 = pendingImage1_;
            index0 = pendingIndex0_;
            index1 = pendingIndex1_;
            fyuseId = pendingFyuseId_;
            transform0 = pendingTransform0_;
            transform1 = pendingTransform1_;
            alpha = pendingAlpha_;
            imageMatrix = pendingImageMatrix_ == null ? null : new Matrix(pendingImageMatrix_);
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!initialized_ || image0 == null) {
            return;
        }
        Slot slot0 = upload(image0, index0, fyuseId, null);
        Slot slot1 = image1 == null ? null : upload(image1, index1, fyuseId, slot0);

        GLES20.glUseProgram(program_);
        GLES20.glUniform1i(image_uniform_, 0);
        GLES20.glUniform1i(chroma_uniform_, 1);
        GLES20.glEnableVertexAttribArray(quad_vertex_attribute_);
        GLES20.glVertexAttribPointer(quad_vertex_attribute_, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        if (slot1 != null) {
            draw(slot1, transform1, imageMatrix, 1.0f);
            draw(slot0, transform0, imageMatrix, 1.0f);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            draw(slot1, transform1, imageMatrix, alpha);
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            draw(slot0, transform0, imageMatrix, 1.0f);
        }
        GLES20.glDisableVertexAttribArray(quad_vertex_attribute_);
        GLES20.glUseProgram(0);
        GLErrorHandler.checkOpenGlErrors();
    }

    private void draw(Slot slot, CGHelpers.CGAffineTransform transform, Matrix imageMatrix, float alpha) {
        float[] m = new float[9];
        quadToClipSpace(slot.width, slot.height, transform, imageMatrix).getValues(m);
        // Matrix values are row-major; GLSL takes the columns.
        float[] columns = {m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
        GLES20.glUniformMatrix3fv(transform_uniform_, 1, false, columns, 0);
        GLES20.glUniform2f(texture_scale_uniform_, slot.scaleX, slot.scaleY);
        GLES20.glUniform1i(yuv_uniform_, slot.yuv ? 1 : 0);
        GLES20.glUniform1f(alpha_uniform_, alpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.chroma);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * The map from the unit quad to clip space: quad to image pixels, the image's own warp about
     * its centre, image to view pixels, then view pixels (y down) to clip space (y up).
     */
    Matrix quadToClipSpace(int width, int height, CGHelpers.CGAffineTransform transform, Matrix imageMatrix) {
        Matrix m = new Matrix();
        m.setScale(width, height);
        if (transform != null && !CGHelpers.CGAffineTransformIsIdentity(transform)) {
            float[] values = new float[9];
            CGSize size = new CGSize(width, height);
            CGHelpers.CATransform3DToAndroidMatrix(CGHelpers.CATransform3DMakeAffineTransform(transform), values, size);
            Matrix warp = new Matrix();
            warp.setValues(values);
            warp.preTranslate(-width / 2.0f, -height / 2.0f);
            warp.postTranslate(width / 2.0f, height / 2.0f);
            m.postConcat(warp);
        }
        if (imageMatrix != null) {
            m.postConcat(imageMatrix);
        } else {
            m.postScale((float) viewport_width_ / width, (float) viewport_height_ / height);
        }
        m.postScale(2.0f / viewport_width_, -2.0f / viewport_height_);
        m.postTranslate(-1.0f, 1.0f);
        return m;
    }

    /**
     * The slot holding this frame, uploading it into a free one (not keep) when it is not there.
     */
    private Slot upload(FyuseImage image, int index, String fyuseId, Slot keep) {
        for (Slot slot : slots_) {
            if (fyuseId != null && index >= 0 && fyuseId.equals(slot.fyuseId) && slot.index == index
                    && slot.width == image.getWidth() && slot.height == image.getHeight()) {
                return slot;
            }
        }
        Slot slot = slots_[0] == keep ? slots_[1] : slots_[0];
        slot.fyuseId = fyuseId;
        slot.index = index;
        slot.width = image.getWidth();
        slot.height = image.getHeight();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        Bitmap bitmap = image.bitmapImage();
        if (bitmap != null) {
            slot.yuv = false;
            slot.scaleX = slot.scaleY = 1;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.texture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            uploadYUV(slot, image.nativeImage());
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return slot;
    }

    /**
     * A YUV 4:2:0 frame: the luma plane as one texture, the chroma as U,V pairs in a second.
     * Planar frames (U then V, or V then U) are interleaved first.
     */
    private void uploadYUV(Slot slot, NativeImage image) {
        NativeImageDescriptor descriptor = image.nativeImageDescriptor();
        int stride = descriptor.stride;
        int rows = descriptor.sliceHeight;
        slot.yuv = true;
        slot.scaleX = (float) descriptor.width / stride;
        slot.scaleY = (float) descriptor.height / rows;

        ByteBuffer bytes = image.getBytes().duplicate();
        bytes.position(0);
        byte[] all = new byte[Math.min(bytes.remaining(), descriptor.expectedFileLength)];
        bytes.get(all);
        int lumaSize = stride * rows;
        int chromaSize = (stride / 2) * (rows / 2);
        byte[] uv = new byte[chromaSize * 2];
        HardwareAbstractionLayer.ColorFormatEnum format = descriptor.colorFormat;
        boolean planar = format == HardwareAbstractionLayer.ColorFormatEnum.COLOR_FormatYUV420Planar
                || format == HardwareAbstractionLayer.ColorFormatEnum.COLOR_FormatYUV420PlanarVU;
        if (planar) {
            int first = lumaSize, second = lumaSize + chromaSize;
            if (format == HardwareAbstractionLayer.ColorFormatEnum.COLOR_FormatYUV420PlanarVU) {
                first = lumaSize + chromaSize;
                second = lumaSize;
            }
            for (int i = 0; i < chromaSize && second + i < all.length; i++) {
                uv[2 * i] = all[first + i];
                uv[2 * i + 1] = all[second + i];
            }
        } else {
            System.arraycopy(all, lumaSize, uv, 0, Math.max(0, Math.min(uv.length, all.length - lumaSize)));
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, stride, rows, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(all, 0, Math.min(lumaSize, all.length)));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.chroma);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, stride / 2, rows / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(uv));
    }
}
