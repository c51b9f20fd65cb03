/*
 * Builds the GLSL pieces that blend each pixel between its luminance grey and its original color.
 * The blend uses a saturation uniform whose value is range-checked in Java and pushed to the
 * shader each draw. Values above 1 push colors past the original, away from grey.
 */
package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;

import com.beltevik.fyuse.ErrorHandler;

/**
 * Applies the saturation filter in the range 0 .. 2 where 0 means grey scale
 * rendering of the scene and 1 means the original colors.
 */
public class SaturationFilter extends PerPixelFilter {
    private float       saturation_         = 1f;
    private int         saturation_uniform_ = -1;


    public void setSaturation (float s) {
        // Accepts 0 to 2 inclusive; the shader has no clamping of its own.
        ErrorHandler.expectGreaterEqual (s, 0f);
        ErrorHandler.expectLessEqual (s, 2f);
        saturation_ = s;
    }

    public float getSaturation () { return saturation_; }

    @Override
    public String getFragmentVariableDeclarations () {
        return "uniform highp float saturation;"
                + "const highp vec3 saturation_luminance_weighting = vec3 (0.2125, 0.7154, 0.0721);";
    }

    @Override
    public String getFragmentFilterFunctionBody () {
        // mix gives grey + s*(color - grey). With grey 0.4 and channel 0.8, s = 0.5 yields 0.6,
        // and s = 2 yields 1.2. Alpha passes through unchanged.
        return "highp float luminance = dot (input_color.rgb, saturation_luminance_weighting);"
                + "highp vec3 grey_scale_color = vec3 (luminance);"
                + "return vec4 (mix (grey_scale_color, input_color.rgb, saturation), input_color.a);";
    }

    @Override
    public void getUniformLocations (int program) {
        // Must run after the program is linked and before setupUniforms; until then the location
        // stays -1.
        saturation_uniform_ = GLES20.glGetUniformLocation (program, "saturation");
    }

    @Override
    public void setupUniforms() {
        // Needs the linked program to be in use. A location of -1 makes this call a no-op in GL.
        GLES20.glUniform1f (saturation_uniform_, saturation_);
    }
}
