/*
 * A per-pixel shader filter that scales the red, green and blue channels by a power of two set by
 * the exposure value.
 */
package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;

import com.beltevik.fyuse.ErrorHandler;

public class ExposureFilter extends PerPixelFilter {

    private float exposure_ = 0;

    private int exposure_uniform_ = -1;

    public void setExposure(float exposure) {
        // Exposure is expected in [-10, 10].
        ErrorHandler.expectGreaterEqual(exposure, -10.0f);
        ErrorHandler.expectLessEqual(exposure, 10.0f);
        exposure_ = exposure;
    }

    public float getExposure() {
        return exposure_;
    }

    @Override
    public String getFragmentVariableDeclarations() {
        return "uniform highp float exposure;";
    }

    @Override
    public String getFragmentFilterFunctionBody() {
        // Exposure 1 doubles each channel (0.3 becomes 0.6), -1 halves it, and 0 leaves it
        // unchanged.
        return "return vec4 (input_color.rgb * pow (2.0, exposure), input_color.a);";
    }

    @Override
    public void getUniformLocations(int program) {
        exposure_uniform_ = GLES20.glGetUniformLocation(program, "exposure");
    }

    @Override
    public void setupUniforms() {
        GLES20.glUniform1f(exposure_uniform_, exposure_);
    }
}
