/*
 * Per-pixel filter that swaps each pixel's red and blue channels, keeping green and alpha, with no
 * declarations or uniforms.
 */
package com.beltevik.fyuse.filtering;

public class SwapRedBlueFilter extends PerPixelFilter {

    @Override
    public String getFragmentVariableDeclarations () {
        return "";
    }

    @Override
    public String getFragmentFilterFunctionBody () {
        return "return input_color.bgra;";
    }

    @Override
    public void getUniformLocations (int program) { }

    @Override
    public void setupUniforms() {

    }
}
