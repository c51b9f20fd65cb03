/*
 * A per-pixel shader filter that adds one brightness value to the red, green and blue channels,
 * leaving alpha unchanged.
 */
package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;

import com.beltevik.fyuse.ErrorHandler;

public class BrightnessFilter extends PerPixelFilter {

    private float brightness_ = 0;

    private int brightness_uniform_ = -1;

    public void setBrightness(float brightness) {
        // Brightness is expected in [-1, 1].
        ErrorHandler.expectGreaterEqual(brightness, -1.0f);
        ErrorHandler.expectLessEqual(brightness, 1.0f);
        brightness_ = brightness;
    }

    public float getBrightness() {
        return brightness_;
    }

    @Override
    public String getFragmentVariableDeclarations() {
        return "uniform highp float brightness;";
    }

    @Override
    public String getFragmentFilterFunctionBody() {
        // For example, brightness 0.25 turns red 0.5 into 0.75.
        return "return vec4 ((input_color.rgb + vec3 (brightness)), input_color.a);";
    }

    @Override
    public void getUniformLocations(int program) {
        // Stays -1 until this is called with the linked program; setupUniforms depends on it.
        brightness_uniform_ = GLES20.glGetUniformLocation(program, "brightness");
    }

    @Override
    public void setupUniforms() {
        GLES20.glUniform1f(brightness_uniform_, brightness_);
    }
}
