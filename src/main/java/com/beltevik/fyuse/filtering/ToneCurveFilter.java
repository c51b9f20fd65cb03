package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Maps each colour channel through a tone curve (a "look"), mixed with the original by alpha.
 * The curve goes to the GPU as a 256x1 RGB texture: texel i holds the R, G and B outputs for
 * input level i, and the shader looks each channel up at its own value.
 */
public class ToneCurveFilter extends PerPixelFilter {

    private ToneCurveTextureData tone_curve_ = null;
    private boolean tone_curve_changed_ = true;
    private float alpha_ = 1.0f;

    private int texture_ = -1;
    private int texture_unit_ = 1;
    private int tone_curve_uniform_ = -1;
    private int alpha_uniform_ = -1;

    public void setToneCurve(ToneCurveTextureData tone_curve) {
        tone_curve_ = tone_curve;
        tone_curve_changed_ = true;
    }

    public void setAlpha(float alpha) {
        alpha_ = alpha;
    }

    @Override
    String getFragmentVariableDeclarations() {
        return "uniform sampler2D tone_curve;uniform highp float tone_curve_alpha;";
    }

    @Override
    String getFragmentFilterFunctionBody() {
        // Texel centres of a 256-wide texture lie at (i + 0.5) / 256.
        return "highp vec3 level = input_color.rgb * (255.0 / 256.0) + (0.5 / 256.0);" +
                "highp vec3 curve = vec3 (texture2D (tone_curve, vec2 (level.r, 0.5)).r," +
                " texture2D (tone_curve, vec2 (level.g, 0.5)).g," +
                " texture2D (tone_curve, vec2 (level.b, 0.5)).b);" +
                "return vec4 (mix (input_color.rgb, curve, tone_curve_alpha), input_color.a);";
    }

    @Override
    void getUniformLocations(int program) {
        tone_curve_uniform_ = GLES20.glGetUniformLocation(program, "tone_curve");
        alpha_uniform_ = GLES20.glGetUniformLocation(program, "tone_curve_alpha");
    }

    @Override
    void setupUniforms() {
        GLES20.glUniform1i(tone_curve_uniform_, texture_unit_);
        GLES20.glUniform1f(alpha_uniform_, alpha_);
    }

    /**
     * Uploads the curve when it is new or the program was rebuilt, and binds it to texture unit 1
     * (unit 0 holds the image).
     */
    @Override
    public void bindGLResources() {
        if (texture_ == -1) {
            int[] textures = {-1};
            GLES20.glGenTextures(1, textures, 0);
            texture_ = textures[0];
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_unit_);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_);
        if ((tone_curve_changed_ || reinitialization_needed) && tone_curve_ != null) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 1, 0,
                    GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, curveBytes(tone_curve_));
            tone_curve_changed_ = false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void unbindGLResources() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_unit_);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * The curve's 256 R, G, B triples (values 0..255) as texture bytes.
     */
    static ByteBuffer curveBytes(ToneCurveTextureData tone_curve) {
        short[] rgb = tone_curve.getShortArrayRGB();
        ByteBuffer bytes = ByteBuffer.allocateDirect(256 * 3);
        for (int i = 0; i < 256 * 3; i++) {
            bytes.put((byte) Math.max(0, Math.min(255, rgb[i])));
        }
        bytes.position(0);
        return bytes;
    }
}
